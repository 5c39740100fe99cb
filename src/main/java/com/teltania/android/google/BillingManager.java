/*
 * A lazily created singleton owns one BillingClient, built from the application and registered as
 * its own purchase listener. Callers check needsSkuDetailsQuery, fill the price cache with
 * querySkuDetails, read from it with getProductDetails, and start a purchase with
 * launchBillingFlow. The store's answer comes back through onPurchasesUpdated, which passes each
 * purchase to handlePurchase. A purchased item is reported and then consumed, a pending one is
 * reported, and any other state counts as a failure. Every callback reads the single listener
 * field at the moment it fires, and when that field is null the outcome is dropped.
 */
package com.teltania.android.google;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.payment.PaymentOption;
import com.teltania.android.app_core.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/**
 * Google Play in-app purchase of the coin products: product prices, the purchase flow, and the
 * consume that follows each purchase (coins are bought again and again). Outcomes go to the one
 * BillingListener set, on the main thread.
 */
public class BillingManager implements PurchasesUpdatedListener {
    public interface BillingListener {
        void onPaymentSuccess(Purchase purchase);

        void onPaymentConsumeSuccess(Purchase purchase);

        void onPaymentFailed();

        void onPaymentPending(Purchase purchase);

        void onPaymentCancel();

        void onPaymentConsumeFailed();
    }

    public interface SkuDetailsCallback {
        void onSkuDetailsQuerySuccess();

        void onSkuDetailsQueryFailed();
    }

    /**
     * Created on first use inside a method synchronized on the class, so concurrent first calls
     * still build only one BillingClient.
     */
    private static BillingManager instance = null;

    private BillingClient billingClient;
    private BillingListener listener;
    /**
     * Keyed by product id and filled only from a successful details response. This code adds or
     * replaces entries but never removes any, so prices stay cached for the life of the process.
     */
    private final Hashtable<String, ProductDetails> productDetails = new Hashtable<String, ProductDetails>();

    public static synchronized BillingManager getInstance() {
        if (instance == null) {
            instance = new BillingManager();
        }
        return instance;
    }

    /**
     * enablePendingPurchases lets purchases in the PENDING state reach onPurchasesUpdated, where
     * handlePurchase reports them.
     */
    private BillingManager() {
        billingClient = BillingClient.newBuilder(AppContext.getInstance().getApp())
                .setListener(this)
                .enablePendingPurchases()
                .build();
    }

    /**
     * Callbacks for consumes already in flight read this field when they complete, so a new
     * listener also gets outcomes of purchases started earlier.
     */
    public void setListener(BillingListener listener) {
        this.listener = listener;
    }

    /**
     * True while the price of one of the products is not known yet.
     */
    public boolean needsSkuDetailsQuery(ArrayList<PaymentOption> products) {
        // An empty list returns false. A single id missing from the cache is enough to return
        // true.
        for (PaymentOption p : products) {
            if (!productDetails.containsKey(p.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for any id that no successful query has returned.
     */
    public ProductDetails getProductDetails(String productId) {
        return productDetails.get(productId);
    }

    /**
     * Connects to the store when needed, then asks for the details of the products.
     */
    public void querySkuDetails(final ArrayList<PaymentOption> products, final SkuDetailsCallback callback) {
        // A client that is already connected goes straight to the query. Otherwise the query runs
        // only after setup reports OK.
        if (billingClient.isReady()) {
            queryProducts(products, callback);
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryProducts(products, callback);
                } else {
                    Logger.log("BillingManager", "billing setup failed:" + billingResult.getResponseCode());
                    callback.onSkuDetailsQueryFailed();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Logger.log("BillingManager", "billing service disconnected");
            }
        });
    }

    /**
     * All ids are asked for as one-time (INAPP) products in a single request.
     */
    private void queryProducts(ArrayList<PaymentOption> products, final SkuDetailsCallback callback) {
        ArrayList<QueryProductDetailsParams.Product> list = new ArrayList<QueryProductDetailsParams.Product>();
        for (PaymentOption p : products) {
            list.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(p.getId())
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(list).build();
        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> detailsList) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    callback.onSkuDetailsQueryFailed();
                    return;
                }
                // Ids the store does not return get no entry, yet success is still reported, so
                // needsSkuDetailsQuery stays true for those ids.
                for (ProductDetails details : detailsList) {
                    productDetails.put(details.getProductId(), details);
                }
                callback.onSkuDetailsQuerySuccess();
            }
        });
    }

    public void launchBillingFlow(Activity activity, ProductDetails details) {
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(
                        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build()))
                .build();
        // The call returns once the flow is launched. A non-OK code here means it never started,
        // and the real outcome of a started flow arrives later in onPurchasesUpdated.
        BillingResult result = billingClient.launchBillingFlow(activity, params);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK && listener != null) {
            listener.onPaymentFailed();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int code = billingResult.getResponseCode();
        // OK with a null list fails this test and is not USER_CANCELED, so it ends in
        // onPaymentFailed.
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            if (listener != null) {
                listener.onPaymentCancel();
            }
        } else {
            if (listener != null) {
                listener.onPaymentFailed();
            }
        }
    }

    private void handlePurchase(final Purchase purchase) {
        // Success is reported before the consume, so the listener sees onPaymentSuccess first and
        // then either onPaymentConsumeSuccess or onPaymentConsumeFailed.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (listener != null) {
                listener.onPaymentSuccess(purchase);
            }
            // Consuming by purchase token frees the product to be bought again.
            ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            billingClient.consumeAsync(params, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    if (listener == null) {
                        return;
                    }
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        listener.onPaymentConsumeSuccess(purchase);
                    } else {
                        listener.onPaymentConsumeFailed();
                    }
                }
            });
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            if (listener != null) {
                listener.onPaymentPending(purchase);
            }
        } else {
            // Any state other than PURCHASED or PENDING is reported as a failure.
            if (listener != null) {
                listener.onPaymentFailed();
            }
        }
    }
}
