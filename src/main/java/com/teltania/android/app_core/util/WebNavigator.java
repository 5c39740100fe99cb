/*
 * Starts screens with an Intent whose extras are packed into one Bundle stored under the extra
 * "bundle". The target screen reads TITLE, URL and the SHARE_* keys from that Bundle. Every public
 * method fills a Bundle and hands it to start, which names the screen class and launches it.
 * openWeb is a second name for openWebPage. openCommissionPage builds its URL by appending
 * loginToken to the commission path, and openPointStatement passes PointStatementActivity an empty
 * Bundle.
 */
package com.teltania.android.app_core.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.teltania.android.app_core.activity.WebBrowserActivity;
import com.teltania.android.app_core.user.PointStatementActivity;

/**
 * Opens web pages in WebBrowserActivity; its extras travel in the Bundle extra "bundle".
 */
public class WebNavigator {

    private static void start(Context context, Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(context, cls);
        intent.putExtra("bundle", bundle);
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not
        // an Activity, such as the application. An Activity context keeps the new screen in the
        // caller's task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void openWebPage(Context context, String title, String url) {
        Bundle bundle = new Bundle();
        bundle.putString("TITLE", title);
        bundle.putString("URL", url);
        start(context, WebBrowserActivity.class, bundle);
    }

    public static void openWeb(Context context, String title, String url) {
        openWebPage(context, title, url);
    }

    /** A page that the user can share: link = url, with the given texts and icon. */
    public static void openShareWebPage(Context context, String title, String url, String shareTitle,
                                        String shareContent, String shareContentWeibo,
                                        String shareIconFilePath, String shareIconUrl) {
        Bundle bundle = new Bundle();
        bundle.putString("TITLE", title);
        bundle.putString("URL", url);
        // openWebPage never puts SHARE_ENABLE, so only pages opened through this method carry it.
        bundle.putBoolean("SHARE_ENABLE", true);
        // The shared link is the same page that is being shown.
        bundle.putString("SHARE_LINK", url);
        bundle.putString("SHARE_TITLE", shareTitle);
        bundle.putString("SHARE_CONTENT", shareContent);
        bundle.putString("SHARE_CONTENT_WEIBO", shareContentWeibo);
        bundle.putString("SHARE_ICON_FILE_PATH", shareIconFilePath);
        bundle.putString("SHARE_ICON_URL", shareIconUrl);
        start(context, WebBrowserActivity.class, bundle);
    }

    /** The signed-in user's point statement (PointStatementActivity builds its URL). */
    public static void openPointStatement(Activity activity, String loginToken) {
        start(activity, PointStatementActivity.class, new Bundle());
    }

    /** The signed-in user's commission page. */
    public static void openCommissionPage(Activity activity, String loginToken) {
        openWebPage(activity, "我的佣金", "https://m.tourapp.example/app/commission/" + loginToken);
    }
}
