// Stand-in for the HMS 2.x product pay API (HMS SDK + HMSAgent, not served by any registry):
// receives the outcome of a product payment.
package com.huawei.android.hms.agent.pay.handler;

import com.huawei.hms.support.api.pay.ProductPayResultInfo;

public interface ProductPayHandler {
    void onResult(int retCode, ProductPayResultInfo result);
}
