package com.teltania.android.app_core;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;

import com.teltania.android.app_core.dao.CityDao;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import com.teltania.android.app_core.site.model.City;

/**
 * Start-up helpers for the launcher: the privacy gate, the splash load (AppInitTask) and the
 * version texts.
 */
public class AppHelper {

    /**
     * Called when the splash load ends: onDataReady when cities are available, onConfigReady when
     * they are not.
     */
    public interface ReadyCallback {
        void onConfigReady();

        void onDataReady();
    }

    /** The privacy notice on screen, so that a second load of its activity (retry, new intent) doesn't stack another. */
    private static WeakReference<AlertDialog> privacyDialog = null;

    /**
     * Runs AppInitTask in the background; the result comes back on the main thread. Until privacy
     * is accepted, an activity callback also gets the privacy notice over its splash: agreeing
     * records the acceptance, declining finishes the activity.
     */
    public static void loadSplashData(ReadyCallback callback) {
        new AppInitTask(callback).execute(new AppInitTask.InitParams());
        AlertDialog shown = privacyDialog == null ? null : privacyDialog.get();
        if (!isPrivacyAccepted() && callback instanceof Activity
                && (shown == null || !shown.isShowing() || shown.getOwnerActivity() != callback)) {
            final Activity activity = (Activity) callback;
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.privacy_title)
                    .setMessage(R.string.privacy_notice)
                    .setCancelable(false)
                    .setPositiveButton(R.string.privacy_agree, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppContext.getInstance().getPrefs().setPrivacyAccepted();
                        }
                    })
                    .setNegativeButton(R.string.privacy_decline, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                        }
                    })
                    .show();
            privacyDialog = new WeakReference<AlertDialog>(dialog);
        }
    }

    public static boolean isPrivacyAccepted() {
        return AppContext.getInstance().getPrefs().isPrivacyAccepted();
    }

    /** Cities stored on the device (from metaV2). */
    public static boolean hasCachedCities() {
        ArrayList<City> cities = CityDao.listCities();
        return cities != null && cities.size() > 0;
    }

    /** Cities the city list can show: only purchased ones when flag 7 is set. */
    public static boolean hasCitiesAvailable() {
        ArrayList<City> cities = AppContext.getInstance().isFlagSet(7)
                ? CityDao.listPurchasedCities() : CityDao.listCities();
        return cities != null && cities.size() > 0;
    }

    /** The package's version name, e.g. "3.2.0"; "N/A" when it cannot be read. */
    public static String getVersionName() {
        try {
            KDApplication app = AppContext.getInstance().getApp();
            String name = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
            return name == null ? "N/A" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "N/A";
        }
    }

    /** Version name and code, e.g. "版本 3.2.0 (320)". */
    public static String getVersionLabel() {
        return "版本 " + getVersionName() + " (" + AppContext.getInstance().getVersionName() + ")";
    }
}
