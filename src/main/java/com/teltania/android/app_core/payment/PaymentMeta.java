package com.teltania.android.app_core.payment;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltania.android.app_core.AppContext;

/**
 * The payment meta last answered by the server: the query string it was asked with and the data
 * it answered. Kept in the "payment_meta" preferences; get returns null until one was stored.
 */
public class PaymentMeta {
    public String queryString;
    public String data;

    private static SharedPreferences prefs() {
        return AppContext.getInstance().getApp().getSharedPreferences("payment_meta", Context.MODE_PRIVATE);
    }

    public static PaymentMeta get() {
        SharedPreferences prefs = prefs();
        if (!prefs.contains("data")) {
            return null;
        }
        PaymentMeta meta = new PaymentMeta();
        meta.queryString = prefs.getString("query_string", "");
        meta.data = prefs.getString("data", "");
        return meta;
    }

    public static void set(PaymentMeta meta) {
        SharedPreferences.Editor editor = prefs().edit();
        if (meta == null) {
            editor.clear();
        } else {
            editor.putString("query_string", meta.queryString);
            editor.putString("data", meta.data);
        }
        editor.apply();
    }
}
