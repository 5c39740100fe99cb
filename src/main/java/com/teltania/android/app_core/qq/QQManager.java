/*
 * Process-wide singleton that runs QQ login and QQ/QZone sharing for any activity and reports each
 * outcome as a local broadcast instead of an activity result. Login passes through the SDK login
 * call, loginListener, a user-info request in userInfoListener and finally QQLoginTask, which
 * calls back onQQLoginSucceeded or onQQLoginFailed on this object. The hosting activity must
 * forward its onActivityResult here for the login result to reach loginListener. One Tencent
 * handle is shared by every stage, so the open ID and token set during login are read later by the
 * user-info stage.
 */
package com.teltania.android.app_core.qq;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.privatemessager.PrivateMessageManager;
import com.teltania.android.app_core.task.QQLoginTask;
import com.teltania.android.app_core.util.Logger;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QQManager implements QQLoginTask.QQLoginListener {
    private static String TAG = "QQManager";
    /**
     * Created on the first getInstance call; later calls return the same object.
     */
    private static QQManager instance = null;

    /**
     * Broadcasts stay within this app. Receivers register for the ACTION_REPORT_QQ_* actions to
     * learn each outcome.
     */
    LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(AppContext.getInstance().getApp());

    private QQManager() {
    }

    public static QQManager getInstance() {
        if (instance == null) {
            instance = new QQManager();
        }

        return instance;
    }

    /**
     * Final login failure: clears the current user, then broadcasts ACTION_REPORT_QQ_LOGIN_FAIL.
     */
    @Override
    public void onQQLoginFailed()  {
        AppContext.getInstance().setUser(null);

        Intent intent = new Intent("ACTION_REPORT_QQ_LOGIN_FAIL");
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onQQLoginSucceeded() {

        // Private messaging is resumed before ACTION_REPORT_QQ_LOGIN_SUCCESS is sent, so that step
        // has already run when receivers get the broadcast.
        PrivateMessageManager.getInstance().resume();

        Intent intent = new Intent("ACTION_REPORT_QQ_LOGIN_SUCCESS");
        broadcaster.sendBroadcast(intent);
    }

    public boolean onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

        // Routes the SDK login result into loginListener and passes back the SDK's boolean to the
        // calling activity.
        return Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
    }

    public boolean isQQInstalled() {
        // Uses the application context, so no activity is needed to check for the QQ client.
        PackageManager pm = AppContext.getInstance().getApp().getPackageManager();
        List<PackageInfo> pinfo = pm.getInstalledPackages(0);
        for (int i = 0; i < pinfo.size(); i++) {
            String pn = pinfo.get(i).packageName;
            if (pn.equals("com.tencent.mobileqq")) {
                return true;
            }
        }
        return false;
    }

    /**
     * QQ登录请求的接口回调类。
     */
    private IUiListener loginListener = new IUiListener() {
        /**
         * 请求被取消的回调。
         */
        @Override
        public void onCancel() {
            // A cancel in either login stage sends ACTION_REPORT_QQ_LOGIN_CANCEL. Every other
            // login problem sends ACTION_REPORT_QQ_LOGIN_FAIL.
            Logger.log(TAG, "qq login cancel");

            Intent intent = new Intent("ACTION_REPORT_QQ_LOGIN_CANCEL");
            broadcaster.sendBroadcast(intent);
        }

        @Override
        public void onComplete(Object response) {
            Logger.log(TAG, "qq login complete");

            // First stage needs a JSONObject with ret 0 plus openid, access_token and expires_in.
            // A missing key throws and becomes a FAIL broadcast.
            if (! (response instanceof JSONObject) || tencent == null)  {
                Intent intent = new Intent("ACTION_REPORT_QQ_LOGIN_FAIL");
                broadcaster.sendBroadcast(intent);
                return;
            }
            JSONObject jsonResponse = (JSONObject) response;
            try {
                int ret = jsonResponse.getInt("ret");
                if (ret != 0) {
                    Intent intent = new Intent("ACTION_REPORT_QQ_LOGIN_FAIL");
                    broadcaster.sendBroadcast(intent);
                    return;
                }
                String openID = jsonResponse.getString("openid");
                // Credentials go on the shared tencent handle. userInfoListener later reads
                // getOpenId from it.
                tencent.setOpenId(openID);
                String accessToken = jsonResponse.getString("access_token");
                String expires = jsonResponse.getString("expires_in");
                tencent.setAccessToken(accessToken, expires);
                // The application context is used because the manager holds no activity. The chain
                // continues in userInfoListener.
                UserInfo qqUserInfo = new UserInfo(AppContext.getInstance().getApp(),  tencent.getQQToken());
                qqUserInfo.getUserInfo(userInfoListener);
            } catch (JSONException e) {
                Logger.logException(TAG, "error get login info", e);
                Intent intent = new Intent("ACTION_REPORT_QQ_LOGIN_FAIL");
                broadcaster.sendBroadcast(intent);
            }
        }

        /**
         * 请求发生错误的回调。
         */
        @Override
        public void onError(UiError error) {
            Logger.log(TAG, "qq login error");

            Intent intent = new Intent("ACTION_REPORT_QQ_LOGIN_FAIL");
            broadcaster.sendBroadcast(intent);
        }
    };

    private IUiListener userInfoListener = new IUiListener() {
        /**
         * 请求被取消的回调。
         */
        @Override
        public void onCancel() {
            Logger.log(TAG, "qq login cancel");

            Intent intent = new Intent("ACTION_REPORT_QQ_LOGIN_CANCEL");
            broadcaster.sendBroadcast(intent);
        }

        @Override
        public void onComplete(Object response) {
            Logger.log(TAG, "qq user info requimre complete:" + response.toString());

            if (! (response instanceof JSONObject) )  {
                Intent intent = new Intent("ACTION_REPORT_QQ_LOGIN_FAIL");
                broadcaster.sendBroadcast(intent);
                return;
            }
            JSONObject jsonResponse = (JSONObject) response;
            try {
                int ret = jsonResponse.getInt("ret");
                if (ret != 0) {
                    Intent intent = new Intent("ACTION_REPORT_QQ_LOGIN_FAIL");
                    broadcaster.sendBroadcast(intent);
                    return;
                }
                // Adds an "avatar" key copied from figureurl_qq, or "" if absent, before the
                // profile goes to QQLoginTask.
                jsonResponse.put("avatar", jsonResponse.optString("figureurl_qq", ""));
                // QQLoginTask reports to this singleton, whose onQQLoginSucceeded or
                // onQQLoginFailed sends the final login broadcast.
                QQLoginTask.start(QQManager.this, tencent.getOpenId(), jsonResponse);
            } catch (JSONException e) {
                Logger.logException(TAG, "invalid qq user info", e);
                Intent intent = new Intent("ACTION_REPORT_QQ_LOGIN_FAIL");
                broadcaster.sendBroadcast(intent);
            }
        }

        /**
         * 请求发生错误的回调。
         */
        @Override
        public void onError(UiError error) {
            Logger.log(TAG, "qq login error");

            Intent intent = new Intent("ACTION_REPORT_QQ_LOGIN_FAIL");
            broadcaster.sendBroadcast(intent);
        }
    };

    /**
     * QQ share outcomes map to the ACTION_REPORT_QQ_SHARE_SUCCESS, _CANCEL and _FAIL broadcasts.
     */
    private IUiListener qqShareListener = new IUiListener() {
        /**
         * 请求被取消的回调。
         */
        @Override
        public void onCancel() {
            Logger.log(TAG, "qq share cancel");

            Intent intent = new Intent("ACTION_REPORT_QQ_SHARE_CANCEL");
            broadcaster.sendBroadcast(intent);
        }

        @Override
        public void onComplete(Object response) {
            Logger.log(TAG, "qq share complete");

            Intent intent = new Intent("ACTION_REPORT_QQ_SHARE_SUCCESS");
            broadcaster.sendBroadcast(intent);
        }

        /**
         * 请求发生错误的回调。
         */
        @Override
        public void onError(UiError error) {
            Logger.log(TAG, "qq share error");

            Intent intent = new Intent("ACTION_REPORT_QQ_SHARE_FAIL");
            broadcaster.sendBroadcast(intent);

        }
    };

    /**
     * QZone outcomes use the ACTION_REPORT_QQZONE_SHARE_* actions, so receivers can tell them
     * apart from plain QQ shares.
     */
    private IUiListener qzoneShareListener = new IUiListener() {
        /**
         * 请求被取消的回调。
         */
        @Override
        public void onCancel() {
            Logger.log(TAG, "qzone share cancel");

            Intent intent = new Intent("ACTION_REPORT_QQZONE_SHARE_CANCEL");
            broadcaster.sendBroadcast(intent);
        }

        @Override
        public void onComplete(Object response) {
            Logger.log(TAG, "qzone share complete");

            Intent intent = new Intent("ACTION_REPORT_QQZONE_SHARE_SUCCESS");
            broadcaster.sendBroadcast(intent);
        }

        /**
         * 请求发生错误的回调。
         */
        @Override
        public void onError(UiError error) {
            Logger.log(TAG, "qzone share error");

            Intent intent = new Intent("ACTION_REPORT_QQZONE_SHARE_FAIL");
            broadcaster.sendBroadcast(intent);
        }
    };

    /**
     * Created when the singleton is constructed. It is declared after the listeners, but they read
     * it only inside their callbacks, which run after construction.
     */
    private Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID", AppContext.getInstance().getApp());

    /**
     * Starts login from the given activity. That activity must pass its onActivityResult to this
     * manager.
     */
    public void login(Activity activity) {
        Logger.log(TAG, "login with QQ");
        tencent.login(activity, "all", loginListener);
    }
    public void shareToQQ(Activity activity, String title, String desc, String target, String imgSmall) {
        // The app name comes from the application's resources. Empty arguments get the same
        // defaults as in QQActivity: app-name title, fixed summary, site link and logo image.
        final String appName = AppContext.getInstance().getApp().getResources().getString(R.string.app_name);
        if (TextUtils.isEmpty(title)) {
            title = appName + ":全球景点中文语音讲解";
        }
        if (TextUtils.isEmpty(desc)) {
            desc = "强力推荐！外出旅行必备神器，聆听景点背后的故事，点击立即下载";
        }
        if (TextUtils.isEmpty(target)) {
            target = "http://m.travelguide.example";
        }
        if (TextUtils.isEmpty(imgSmall)) {
            imgSmall = "http://static.travelguide.example/images/logo_v2_512.png";
        }

        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", desc);
        params.putString("targetUrl", target);
        params.putString("imageUrl", imgSmall);
        params.putString("appName", appName);
        // The result arrives in qqShareListener and becomes a broadcast; nothing is returned to
        // the caller.
        tencent.shareToQQ(activity, params, qqShareListener);
    }

    /**
     * Builds the same bundle as shareToQQ plus cflag 1, and sends it through tencent.shareToQQ
     * with the QZone listener.
     */
    public void shareToQZone(Activity activity, String title, String desc, String target, String imgSmall) {
        final String appName = AppContext.getInstance().getApp().getResources().getString(R.string.app_name);
        if (TextUtils.isEmpty(title)) {
            title = appName + ":全球景点中文语音讲解";
        }
        if (TextUtils.isEmpty(desc)) {
            desc = "强力推荐！外出旅行必备神器，聆听景点背后的故事，点击立即下载";
        }
        if (TextUtils.isEmpty(target)) {
            target = "http://m.travelguide.example";
        }
        if (TextUtils.isEmpty(imgSmall)) {
            imgSmall = "http://static.travelguide.example/images/logo_v2_512.png";
        }
        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", desc);
        params.putString("targetUrl", target);
        params.putString("imageUrl", imgSmall);
        params.putString("appName", appName);
        // open the QZone share dialog automatically
        params.putInt("cflag", 1);
        // The outcome is broadcast with the QQZONE actions through qzoneShareListener.
        tencent.shareToQQ(activity, params, qzoneShareListener);
    }
}
