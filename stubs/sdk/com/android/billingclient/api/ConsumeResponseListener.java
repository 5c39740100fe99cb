// Stand-in for Google Play Billing (com.android.billingclient:billing, not served by any registry):
// receives the outcome of consuming a purchase.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
