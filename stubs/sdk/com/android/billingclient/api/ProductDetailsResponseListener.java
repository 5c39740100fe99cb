// Stand-in for Google Play Billing (com.android.billingclient:billing, not served by any registry):
// receives the product details of a query.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
