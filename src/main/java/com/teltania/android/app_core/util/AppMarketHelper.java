/*
 * Finds an app-store client installed on the device and opens the main app's details page in it.
 * detectAvailableMarket checks three known market packages in a fixed order, keeps the first one
 * found in marketPackage, and caches the outcome in cachedState so later calls skip the package
 * lookups. openMarket relies on that earlier detection: it picks a market from marketPackage and
 * does nothing while it is still empty. getInstalledMarkets checks on its own, without the cache,
 * and returns a short label for every market present.
 */
package com.teltania.android.app_core.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.teltania.android.app_core.AppContext;

import java.util.ArrayList;

public class AppMarketHelper {
    /**
     * Set only by a successful detectAvailableMarket; while it stays null, openMarket does
     * nothing.
     */
    static String marketPackage;
    // -1: not yet detected, 0: no market available, 1: market available
    static int cachedState = -1;

    /**
     * Uses whether getPackageInfo succeeds as the test; a NameNotFoundException leaves packageInfo
     * null, so a missing package yields false.
     */
    private static boolean isPackageInstalled(Context context, String pkgName) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return (packageInfo != null);
    }

    static boolean isHuaweiMarketInstalled(Context context) {
        return isPackageInstalled(context, "com.huawei.appmarket");
    }

    static boolean isXiaomiMarketInstalled(Context context) {
        return isPackageInstalled(context, "com.xiaomi.market");
    }

    /**
     * Returns the cached answer once one exists, so a market installed after the first check is
     * not seen again by this class.
     */
    public static boolean detectAvailableMarket() {
        if (cachedState == 0) {
            return false;
        } else if (cachedState == 1) {
            return true;
        }

        // Any other package name caches 0 at once, so no market is offered.
        if (!"com.teltania.android".equals(AppContext.getInstance().getApp().getPackageName())) {
            Log.d("AppMarketHelper", "Not the main teltania app");
            cachedState = 0;
            return false;
        }

        // The first two markets are tried in this order, and the first hit sets both the flag and
        // the package that openMarket uses.
        if (isHuaweiMarketInstalled(AppContext.getInstance().getApp())) {
            cachedState = 1;
            marketPackage = "com.huawei.appmarket";
            return true;
        } else if (isXiaomiMarketInstalled(AppContext.getInstance().getApp())) {
            cachedState = 1;
            marketPackage = "com.xiaomi.market";
            return true;
        }
        else {
            cachedState = 0;
        }

        // cachedState was just set to 0, but the third market is still checked here and can
        // overwrite it with 1.
        if (isTencentMarketInstalled(AppContext.getInstance().getApp())) {
            cachedState = 1;
            marketPackage = "com.tencent.android.qqdownloader";
            return true;
        }
        cachedState = 0;
        return false;
    }

    static boolean isTencentMarketInstalled(Context context) {
        return isPackageInstalled(context, "com.tencent.android.qqdownloader");
    }

    private static void openMarketDetail(Activity app, String appPackage, String marketPackage) {
        try {
            if (TextUtils.isEmpty(appPackage)){
                return;
            }
            // The market details URI names the app; setPackage limits the intent to the chosen
            // store, and an empty marketPackage leaves it to any handler.
            Uri uri = Uri.parse("market://details?id=" + appPackage);
            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
            if (!TextUtils.isEmpty(marketPackage)) {
                intent.setPackage(marketPackage);
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            app.startActivity(intent);
        } catch (Exception e) {
            // Failures such as no activity handling the intent are only logged, so callers get no
            // signal.
            Log.d("AppMarketHelper", "error", e);
        }
    }

    static void openHuaweiMarket(Activity app) {
        openMarketDetail(app, "com.teltania.android", "com.huawei.appmarket");
    }

    static void openXiaomiMarket(Activity app) {
        openMarketDetail(app, "com.teltania.android", "com.xiaomi.market");
    }


    public static void openMarket(Activity app) {

        // Needs an earlier successful detectAvailableMarket; before that, nothing opens.
        if (TextUtils.isEmpty(marketPackage)) {
            return;
        }


        if ("com.huawei.appmarket".equals(marketPackage)) {
            openHuaweiMarket(app);
        } else if ("com.xiaomi.market".equals(marketPackage)) {
            openXiaomiMarket(app);
        } else if ("com.tencent.android.qqdownloader".equals(marketPackage)) {
            openTencentMarket(app);
        }
    }

    static void openTencentMarket(Activity app) {
        openMarketDetail(app, "com.teltania.android", "com.tencent.android.qqdownloader");
    }

    /**
     * Checks on every call, ignores the cache and the package-name check, and lists labels in a
     * different order (third, first, second market); the list is empty when none is found.
     */
    public static ArrayList<String> getInstalledMarkets() {
        ArrayList<String> res = new ArrayList<String>();
        if (isTencentMarketInstalled(AppContext.getInstance().getApp())) {
            res.add("YYB");
        }

        if (isHuaweiMarketInstalled(AppContext.getInstance().getApp())) {
            res.add("HW");
        }

        if (isXiaomiMarketInstalled(AppContext.getInstance().getApp())) {
            res.add("MI");
        }


        return res;

    }
}
