/*
 * Reports the device's connectivity, using the application context held by AppContext: whether a
 * network is connected, its kind as a small code, the Wi-Fi name, and the cellular operator with
 * its subtype. isNetworkAvailable, getNetworkType and getMobileNetworkName all go through
 * activeNetwork. It returns null when there is no context, no connectivity service or no active
 * network, and callers treat that null as "not connected". Only getWifiName takes its Context from
 * the caller.
 */
package com.teltania.android.app_core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.teltania.android.app_core.AppContext;

public class NetworkUtils {

    private static NetworkInfo activeNetwork() {
        Context ctx = AppContext.getInstance().getApp();
        if (ctx == null) return null;
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** True when the active network is connected. */
    public static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /** 0 no connection, 1 Wi-Fi, 2 cellular, 10 another kind. */
    public static int getNetworkType() {
        NetworkInfo info = activeNetwork();
        // An active network that is not yet connected gives 0, the same as having no network.
        if (info == null || !info.isConnected()) return 0;
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return 1;
            case ConnectivityManager.TYPE_MOBILE:
                return 2;
            default:
                // Any other connection type, such as ethernet or VPN, maps to 10.
                return 10;
        }
    }

    /** SSID of the connected Wi-Fi, or "n/a". */
    public static String getWifiName(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wi = wm == null ? null : wm.getConnectionInfo();
        if (wi == null || wi.getSSID() == null) return "n/a";
        return wi.getSSID();
    }

    /** Operator name and subtype of the cellular network, e.g. "CMCC LTE". */
    public static String getMobileNetworkName() {
        Context ctx = AppContext.getInstance().getApp();
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? "" : tm.getNetworkOperatorName();
        NetworkInfo info = activeNetwork();
        String sub = info == null ? "" : info.getSubtypeName();
        // The trim drops the joining space when one part is empty: no operator with subtype "LTE"
        // gives "LTE", and both empty gives "".
        return ((operator == null ? "" : operator) + " " + (sub == null ? "" : sub)).trim();
    }
}
