// Stand-in for the HMS 2.x product pay API (HMS SDK + HMSAgent, not served by any registry):
// the answer of a product details query.
package com.huawei.hms.support.api.pay;

import com.huawei.hms.support.api.entity.pay.ProductDetail;

import java.util.List;

public class ProductDetailResult {
    private final List<ProductDetail> productList;

    public ProductDetailResult(List<ProductDetail> productList) {
        this.productList = productList;
    }

    public List<ProductDetail> getProductList() {
        return productList;
    }
}
