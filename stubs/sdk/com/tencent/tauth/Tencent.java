// Stand-in for the Tencent QQ Connect SDK (com.tencent.tauth / com.tencent.connect, not served by any registry):
// the SDK entry. Without a QQ client (package com.tencent.mobileqq) login and share answer onError (UiError
// code -1) on the main thread. With one, a share goes to the client (request code 10103) and login asks
// the client (request code 11101); its result, handed to onActivityResultData, is RESULT_OK with extras
// "openid", "access_token", "expires_in", "nickname", "figureurl_qq" (the signed-in user), or RESULT_CANCELED.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

public class Tencent {
    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /** What the client told about each signed-in user (by access token), for UserInfo. */
    static final java.util.Map<String, org.json.JSONObject> profiles = new java.util.HashMap<>();

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != 11101 || listener == null) return false;
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
        } else if (data == null || data.getStringExtra("openid") == null) {
            listener.onError(new UiError(-1, "no authorization", null));
        } else {
            try {
                profiles.put(data.getStringExtra("access_token"), new org.json.JSONObject().put("ret", 0)
                        .put("nickname", data.getStringExtra("nickname")).put("figureurl_qq", data.getStringExtra("figureurl_qq")));
                listener.onComplete(new org.json.JSONObject().put("ret", 0).put("openid", data.getStringExtra("openid"))
                        .put("access_token", data.getStringExtra("access_token")).put("expires_in", data.getStringExtra("expires_in")));
            } catch (org.json.JSONException e) {
                listener.onError(new UiError(-1, e.getMessage(), null));
            }
        }
        return true;
    }

    public static org.json.JSONObject profile(String accessToken) {
        return profiles.get(accessToken);
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        try {
            activity.getPackageManager().getPackageInfo("com.tencent.mobileqq", 0);
            activity.startActivityForResult(new Intent("com.tencent.mobileqq.action.LOGIN").setPackage("com.tencent.mobileqq"), 11101);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            notAvailable(listener);
        }
        return 0;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        try {
            activity.getPackageManager().getPackageInfo("com.tencent.mobileqq", 0);
            // the client takes the message (request code 10103)
            activity.startActivityForResult(new Intent("com.tencent.mobileqq.action.SHARE").setPackage("com.tencent.mobileqq").putExtras(params), 10103);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            notAvailable(listener);
        }
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public String getOpenId() {
        return token.getOpenId();
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public QQToken getQQToken() {
        return token;
    }

    static void notAvailable(final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(new UiError(-1, "QQ is not available", null));
            }
        });
    }
}
