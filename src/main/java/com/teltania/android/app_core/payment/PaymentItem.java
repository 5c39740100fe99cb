package com.teltania.android.app_core.payment;

/**
 * What one payment is for, as the order request to the server takes it (PurchaseApi). type: 1
 * city unlock, 2 custom order (order), 4 points. Plain field holder.
 */
public class PaymentItem {
    public int type;
    public PurchaseOrder order;
    public String productId;
    public int productType;
    public int fee;
    public String title;
    public String description;
    public String attach;
    public String intentCityName;
    public int intentCityPoints;
}
