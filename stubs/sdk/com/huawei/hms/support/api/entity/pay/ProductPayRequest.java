// Stand-in for the HMS 2.x product pay API (HMS SDK + HMSAgent, not served by any registry):
// what one product payment is for.
package com.huawei.hms.support.api.entity.pay;

public class ProductPayRequest {
    public String requestId;
    public String productNo;
}
