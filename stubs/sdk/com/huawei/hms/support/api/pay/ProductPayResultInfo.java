// Stand-in for the HMS 2.x product pay API (HMS SDK + HMSAgent, not served by any registry):
// the outcome of one product payment.
package com.huawei.hms.support.api.pay;

public class ProductPayResultInfo {
    private final int returnCode;
    private final String productNo;
    private final String orderID;

    public ProductPayResultInfo(int returnCode, String productNo, String orderID) {
        this.returnCode = returnCode;
        this.productNo = productNo;
        this.orderID = orderID;
    }
}
