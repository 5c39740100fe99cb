// Stand-in for the HMS 2.x product pay API (HMS SDK + HMSAgent, not served by any registry):
// the products (numbers separated by "|") that a details query asks for.
package com.huawei.hms.support.api.entity.pay;

public class ProductDetailRequest {
    public String requestId;
    public String productNos;
}
