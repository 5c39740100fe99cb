// Stand-in for Google Play Billing (com.android.billingclient:billing, not served by any registry):
// there is no Play store here, so the service answers BILLING_UNAVAILABLE and nothing can be
// bought, unless a test has offered a product (setTestProduct) and set the answer of the next
// purchase (setTestPurchaseResult). Listeners are called on the main thread, as the library does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    // what the test store offers (product id -> formatted price) and answers
    private static final Map<String, String> testProducts = new LinkedHashMap<String, String>();
    private static int testPurchaseCode = BillingResponseCode.USER_CANCELED;
    private static int testPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
    private static int testConsumeCode = BillingResponseCode.OK;

    /** For tests: the store offers this product (and so becomes available). */
    public static synchronized void setTestProduct(String productId, String formattedPrice) {
        testProducts.put(productId, formattedPrice);
    }

    /** For tests: the answer of the next purchase flow and of the consume that may follow. */
    public static synchronized void setTestPurchaseResult(int responseCode, int purchaseState, int consumeResponseCode) {
        testPurchaseCode = responseCode;
        testPurchaseState = purchaseState;
        testConsumeCode = consumeResponseCode;
    }

    /** For tests: back to the unavailable store. */
    public static synchronized void resetTestStore() {
        testProducts.clear();
        testPurchaseCode = BillingResponseCode.USER_CANCELED;
        testPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
        testConsumeCode = BillingResponseCode.OK;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * The context is ignored, and build() accepts a missing listener, where the library's
         * build() throws IllegalArgumentException without one.
         */
        Builder(Context context) {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    private final PurchasesUpdatedListener purchasesListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesListener = listener;
    }

    private static synchronized boolean storeAvailable() {
        return !testProducts.isEmpty();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        final boolean available = storeAvailable();
        // Readiness is settled at once, from whether any product was offered, and before the setup
        // listener runs; the library connects to the Play Store service and is ready only once
        // that service answers.
        ready = available;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(new BillingResult(
                        available ? BillingResponseCode.OK : BillingResponseCode.BILLING_UNAVAILABLE,
                        available ? "" : "Billing service unavailable on device."));
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final List<ProductDetails> found = new ArrayList<ProductDetails>();
        final int code;
        synchronized (BillingClient.class) {
            if (!ready) {
                code = BillingResponseCode.SERVICE_DISCONNECTED;
            } else {
                code = BillingResponseCode.OK;
                for (QueryProductDetailsParams.Product p : params.getProductList()) {
                    String price = testProducts.get(p.getProductId());
                    if (price != null) {
                        found.add(new ProductDetails(p.getProductId(), p.getProductType(), price));
                    }
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDetailsResponse(new BillingResult(code, ""), found);
            }
        });
    }

    /**
     * No purchase screen is shown and the activity is ignored: the answer preset by
     * setTestPurchaseResult is posted straight to the purchases listener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "");
        }
        final int code;
        final int state;
        synchronized (BillingClient.class) {
            code = testPurchaseCode;
            state = testPurchaseState;
            testPurchaseCode = BillingResponseCode.USER_CANCELED;
            testPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
        }
        final List<Purchase> purchases = new ArrayList<Purchase>();
        if (code == BillingResponseCode.OK) {
            for (BillingFlowParams.ProductDetailsParams p : params.getProductDetailsParamsList()) {
                purchases.add(new Purchase(p.getProductDetails().getProductId(), state,
                        "test-token-" + System.nanoTime()));
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (purchasesListener != null) {
                    purchasesListener.onPurchasesUpdated(new BillingResult(code, ""),
                            code == BillingResponseCode.OK ? purchases : null);
                }
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final int code;
        synchronized (BillingClient.class) {
            // The purchase token is not checked, so any token gets the preset code, where the
            // library answers ITEM_NOT_OWNED for a purchase it does not know.
            code = ready ? testConsumeCode : BillingResponseCode.SERVICE_DISCONNECTED;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(new BillingResult(code, ""), params.getPurchaseToken());
            }
        });
    }
}
