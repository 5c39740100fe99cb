package com.teltania.android.app_core;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import androidx.work.Configuration;

import com.teltania.android.app_core.broadcastreceiver.ConnectivityChangeReceiver;
import com.teltania.android.app_core.login.LoginLauncher;
import com.teltania.android.app_core.site.activity.PointPurchaseActivity;
import com.teltania.android.app_core.site.activity.SitePurchaseActivity;
import com.teltania.android.app_core.site.model.City;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.huawei.HuaweiLoginManager;
import com.teltania.android.huawei.SiteMapHuaweiActivity;

import java.lang.ref.WeakReference;

/**
 * The application: sets the feature flags of this build, then initializes AppContext. It also
 * names the screens and sign-in launchers of this (Huawei) build, and gives WorkManager its
 * configuration, so that WorkManager can start on first use (AppContext.initialize already
 * queues work).
 */
public class KDApplication extends Application implements Configuration.Provider {

    private WeakReference<Activity> mainActivity = null;
    private LoginLauncher huaweiLoginLauncher = null;

    @Override
    public void onCreate() {
        super.onCreate();
        AppContext context = AppContext.getInstance();
        context.setFlag(1);  // private messages
        context.setFlag(2);  // points, red packs and account
        context.setFlag(5);  // WeChat Pay
        context.setFlag(6);  // paying a city with points
        context.setFlag(8);  // speech, set up in initialize
        context.setFlag(9);  // hot cities in the city search
        context.setFlag(10); // sharing
        context.setFlag(11); // rating prompt
        context.setFlag(12); // scene comments
        context.setFlag(13); // commercial data and tags
        context.setFlag(15); // mobile coupons
        // Flag 7 (list only purchased cities) stays clear in this build.
        context.initialize(this);
        // From Android 7 CONNECTIVITY_CHANGE reaches only receivers registered at run time.
        registerReceiver(new ConnectivityChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // The channel of the foreground services' notifications (scene audio, location).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("SCENE_AUDIO", getString(R.string.push_channel_scene_audio), NotificationManager.IMPORTANCE_LOW));
        }
    }

    /** Speech set-up (flag 8): starts the check of the Google speech service. */
    public void initSpeech() {
        AppContext.getInstance().loadQueryFlag();
    }

    /** The launcher's main screen, kept while it lives. */
    public void attachActivity(Activity activity) {
        mainActivity = new WeakReference<Activity>(activity);
    }

    public LoginLauncher getHuaweiLoginLauncher() {
        if (huaweiLoginLauncher == null) {
            huaweiLoginLauncher = new HuaweiLoginManager();
        }
        return huaweiLoginLauncher;
    }

    /** Null: this build has no Google sign-in, so the login screen hides it. */
    public LoginLauncher getGoogleLoginLauncher() {
        return null;
    }

    /** Unlocking a city with money (extra "bundle": CITY, SITE_ID, PRICE in fen). */
    public Intent createPurchaseIntent(Context context) {
        return new Intent(context, SitePurchaseActivity.class);
    }

    public Intent getPurchaseIntent(Context context) {
        return createPurchaseIntent(context);
    }

    /** Unlocking with points (extra "bundle": CITY, SITE_ID, PRICE). */
    public Intent createUnlockIntent(Context context) {
        return new Intent(context, PointPurchaseActivity.class);
    }

    /** The site map (extra "bundle": SITE_ID, CITY, LOCK). */
    public Intent createSiteMapIntent(Context context, City city, Site site) {
        return new Intent(context, SiteMapHuaweiActivity.class);
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
