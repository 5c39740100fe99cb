// Stand-in for the HMS 2.x product pay API (HMS SDK + HMSAgent, not served by any registry):
// receives the answer of a product details query.
package com.huawei.android.hms.agent.pay.handler;

import com.huawei.hms.support.api.pay.ProductDetailResult;

public interface GetProductDetailsHandler {
    void onResult(int retCode, ProductDetailResult result);
}
