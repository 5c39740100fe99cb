// Stand-in for the HMS 2.x product pay API (HMS SDK + HMSAgent, not served by any registry):
// one product of the store with its price text.
package com.huawei.hms.support.api.entity.pay;

public class ProductDetail {
    public String productNo;
    public String price;

    public String getProductNo() {
        return productNo;
    }

    public String getPrice() {
        return price;
    }
}
