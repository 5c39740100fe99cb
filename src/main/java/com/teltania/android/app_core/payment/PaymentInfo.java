/*
 * Plain data holder for an order's contact, note, status and creation-time details.
 */
package com.teltania.android.app_core.payment;

public class PaymentInfo {
    public String name;
    public String remark;
    public String note;
    public String status;
    public long createdTime;
    public String address;
    public String phone;
}
