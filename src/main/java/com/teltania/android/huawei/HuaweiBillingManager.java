/*
 * A lazily created singleton talks to HMSAgent.Pay. queryProductDetails fills a cache of
 * ProductDetail keyed by product number, and getProductDetail and needsProductDetailQuery read
 * from it. pay sends one product number, and its handler reads the listener set by attach at the
 * moment the result arrives, splitting the result into success, cancel and failure. Each request
 * carries a requestId made from the current time in milliseconds.
 */
package com.teltania.android.huawei;

import android.app.Activity;
import android.text.TextUtils;

import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.pay.handler.GetProductDetailsHandler;
import com.huawei.android.hms.agent.pay.handler.ProductPayHandler;
import com.huawei.hms.support.api.entity.pay.ProductDetail;
import com.huawei.hms.support.api.entity.pay.ProductDetailRequest;
import com.huawei.hms.support.api.entity.pay.ProductPayRequest;
import com.huawei.hms.support.api.pay.ProductDetailResult;
import com.huawei.hms.support.api.pay.ProductPayResultInfo;
import com.teltania.android.app_core.payment.PaymentOption;
import com.teltania.android.app_core.util.Logger;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Huawei product pay of the coin products: product prices and the payment itself. The outcome
 * goes to the one PayResultListener attached, on the main thread.
 */
public class HuaweiBillingManager {
    public interface SkuQueryCallback {
        void onQuerySuccess();

        void onQueryFailed();
    }

    public interface PayResultListener {
        /** The payment went through. */
        void onPayResult(ProductPayResultInfo payResultInfo);

        /** The user left the payment. */
        void dismissProgressDialog();

        void showPaymentFailed();
    }

    private static HuaweiBillingManager instance = null;

    private PayResultListener listener;
    /**
     * Filled only on a successful query. Entries are added or replaced but never removed.
     */
    private final Hashtable<String, ProductDetail> productDetails = new Hashtable<String, ProductDetail>();

    public static synchronized HuaweiBillingManager getInstance() {
        if (instance == null) {
            instance = new HuaweiBillingManager();
        }
        return instance;
    }

    /**
     * The last listener attached wins, including for a payment already in progress, since the
     * handler reads the field only when the result comes back.
     */
    public void attach(PayResultListener listener) {
        this.listener = listener;
    }

    /**
     * True while the price of one of the products is not known yet.
     */
    public boolean needsProductDetailQuery(ArrayList<PaymentOption> products) {
        // An empty list returns false. A single product number missing from the cache is enough to
        // return true.
        for (PaymentOption p : products) {
            if (!productDetails.containsKey(p.getId())) {
                return true;
            }
        }
        return false;
    }

    public ProductDetail getProductDetail(String productNo) {
        return productDetails.get(productNo);
    }

    public void queryProductDetails(ArrayList<PaymentOption> products, final SkuQueryCallback callback) {
        ArrayList<String> numbers = new ArrayList<String>();
        for (PaymentOption p : products) {
            numbers.add(p.getId());
        }
        ProductDetailRequest request = new ProductDetailRequest();
        // Two requests in the same millisecond get the same requestId.
        request.requestId = Long.toString(System.currentTimeMillis());
        // Product numbers are sent as one string joined by "|", so ids c10 and c50 become
        // "c10|c50".
        request.productNos = TextUtils.join("|", numbers);
        HMSAgent.Pay.getProductDetails(request, new GetProductDetailsHandler() {
            @Override
            public void onResult(int retCode, ProductDetailResult result) {
                // A null result counts as a failure even when the code reports success, and only
                // then is the cache left untouched.
                if (retCode != HMSAgent.AgentResultCode.HMSAGENT_SUCCESS || result == null) {
                    Logger.debug("HuaweiBillingManager", "product detail query failed:" + retCode);
                    callback.onQueryFailed();
                    return;
                }
                for (ProductDetail detail : result.getProductList()) {
                    productDetails.put(detail.getProductNo(), detail);
                }
                callback.onQuerySuccess();
            }
        });
    }

    public void pay(Activity activity, ProductDetail detail) {
        ProductPayRequest request = new ProductPayRequest();
        request.requestId = Long.toString(System.currentTimeMillis());
        request.productNo = detail.getProductNo();
        HMSAgent.Pay.productPay(request, new ProductPayHandler() {
            @Override
            public void onResult(int retCode, ProductPayResultInfo result) {
                Logger.debug("HuaweiBillingManager", "product pay result:" + retCode);
                // With no listener attached, the result is only logged.
                if (listener == null) {
                    return;
                }
                if (retCode == HMSAgent.AgentResultCode.HMSAGENT_SUCCESS) {
                    listener.onPayResult(result);
                } else if (retCode == HMSAgent.Pay.PAY_STATE_CANCEL) {
                    listener.dismissProgressDialog();
                } else {
                    listener.showPaymentFailed();
                }
            }
        });
    }
}
