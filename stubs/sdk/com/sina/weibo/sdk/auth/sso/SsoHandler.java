// Stand-in for the Sina Weibo SDK 4.x (com.sina.weibo.sdk, not served by any registry):
// client (SSO) authorization. Without a Weibo client it answers onFailure on the main thread; with one it
// asks the client (request code 32973), whose result the app hands to authorizeCallBack: RESULT_OK with
// extras "uid", "access_token", "expires_in" (seconds) is an authorization, RESULT_CANCELED a cancel.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;

public class SsoHandler {
    private final Activity activity;

    public SsoHandler(Activity activity) {
        this.activity = activity;
    }

    private WbAuthListener listener;

    public void authorizeClientSso(final WbAuthListener listener) {
        this.listener = listener;
        if (com.sina.weibo.sdk.WbSdk.isWbInstall(activity)) {
            activity.startActivityForResult(new Intent("com.sina.weibo.action.sdkidentity").setPackage("com.sina.weibo"), 32973);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(new WbConnectErrorMessage("-1", "Weibo is not available"));
            }
        });
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != 32973 || listener == null) return;
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.cancel();
        } else if (data == null || data.getStringExtra("access_token") == null) {
            listener.onFailure(new WbConnectErrorMessage("-1", "no authorization"));
        } else {
            listener.onSuccess(new com.sina.weibo.sdk.auth.Oauth2AccessToken(data.getStringExtra("uid"), data.getStringExtra("access_token"),
                    System.currentTimeMillis() + 1000L * data.getLongExtra("expires_in", 0)));
        }
    }
}
