// Stand-in for the HMS 2.x product pay API (HMS SDK + HMSAgent, not served by any registry):
// there is no HMS here, so the store answers "HMS not available" and nothing can be bought,
// unless a test has offered a product (Pay.setTestProduct) and set the code of the next payment
// (Pay.setTestPayResult). Handlers are called on the main thread, as the agent does.
package com.huawei.android.hms.agent;

import android.os.Handler;
import android.os.Looper;

import com.huawei.android.hms.agent.pay.handler.GetProductDetailsHandler;
import com.huawei.android.hms.agent.pay.handler.ProductPayHandler;
import com.huawei.hms.support.api.entity.pay.ProductDetail;
import com.huawei.hms.support.api.entity.pay.ProductDetailRequest;
import com.huawei.hms.support.api.entity.pay.ProductPayRequest;
import com.huawei.hms.support.api.pay.ProductDetailResult;
import com.huawei.hms.support.api.pay.ProductPayResultInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class HMSAgent {
    public static final class AgentResultCode {
        public static final int HMSAGENT_SUCCESS = 0;
        public static final int HMS_NOT_AVAILABLE = -1005;
    }

    private HMSAgent() {
    }

    public static final class Pay {
        /** The user left the payment. */
        public static final int PAY_STATE_CANCEL = 30000;
        /** The payment failed. */
        public static final int PAY_STATE_ERROR = 30099;

        private static final Map<String, String> testProducts = new LinkedHashMap<String, String>();
        private static int testPayCode = PAY_STATE_CANCEL;
        private static final Handler mainHandler = new Handler(Looper.getMainLooper());

        private Pay() {
        }

        /** For tests: the store offers this product (and so becomes available). */
        public static synchronized void setTestProduct(String productNo, String price) {
            testProducts.put(productNo, price);
        }

        /** For tests: the code of the next payment only (0 paid). */
        public static synchronized void setTestPayResult(int retCode) {
            testPayCode = retCode;
        }

        public static void getProductDetails(ProductDetailRequest request, final GetProductDetailsHandler handler) {
            final int code;
            final List<ProductDetail> list = new ArrayList<ProductDetail>();
            synchronized (Pay.class) {
                if (testProducts.isEmpty()) {
                    code = AgentResultCode.HMS_NOT_AVAILABLE;
                } else {
                    code = AgentResultCode.HMSAGENT_SUCCESS;
                    for (String no : request.productNos.split("\\|")) {
                        String price = testProducts.get(no);
                        if (price != null) {
                            ProductDetail detail = new ProductDetail();
                            detail.productNo = no;
                            detail.price = price;
                            list.add(detail);
                        }
                    }
                }
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handler.onResult(code, code == AgentResultCode.HMSAGENT_SUCCESS ? new ProductDetailResult(list) : null);
                }
            });
        }

        public static void productPay(final ProductPayRequest request, final ProductPayHandler handler) {
            final int code;
            synchronized (Pay.class) {
                code = testProducts.isEmpty() ? AgentResultCode.HMS_NOT_AVAILABLE : testPayCode;
                testPayCode = PAY_STATE_CANCEL;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handler.onResult(code, new ProductPayResultInfo(code, request.productNo,
                            code == 0 ? "test-order-" + System.nanoTime() : ""));
                }
            });
        }
    }
}
