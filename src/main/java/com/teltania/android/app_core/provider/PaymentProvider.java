package com.teltania.android.app_core.provider;

import com.teltania.android.app_core.payment.PurchaseOrderList;

/**
 * An interface for entries which can provide payment.
 *
 */
public interface PaymentProvider {
    /**
     * Returns the purchase order list held by this entry.
     */
    PurchaseOrderList getPayment();
}
