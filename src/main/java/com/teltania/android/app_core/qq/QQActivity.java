/*
 * Runs one QQ login or share request, chosen by the ACTION string in the intent's "bundle" extra,
 * and reports the outcome to the caller through setResult before finishing. Login has three
 * stages: the SDK login dialog, whose result comes through onActivityResult into loginListener; a
 * user-info request handled by userInfoListener; and QQLoginTask, which calls back
 * onQQLoginSucceeded or onQQLoginFailed. Shares go straight to the SDK and end in qqShareListener
 * or qzoneShareListener. Each terminal callback sets a result code and then finishes the activity.
 */
package com.teltania.android.app_core.qq;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.BaseAppCompatActivity;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.privatemessager.PrivateMessageManager;
import com.teltania.android.app_core.task.QQLoginTask;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result codes: 1 login succeeded, 2 login cancelled, 3 login failed; 4, 5 and 6 QQ share done,
 * cancelled or failed; 7, 8 and 9 QZone share done, cancelled or failed; 100 QQ client not
 * installed.
 */
@Deprecated
public class QQActivity extends BaseAppCompatActivity implements QQLoginTask.QQLoginListener {
    /**
     * SDK handle created in onCreate only after the install check passes. It stays null when QQ is
     * missing, and the login listener treats null as a failure.
     */
    Tencent tencent;
    /**
     * Set from the TOAST_RESULT flag. Gates every Toast shown for a missing client and for share
     * success or failure.
     */
    boolean showToast = false;

    /**
     * Linear scan of every installed package for the QQ client package name. A null list counts as
     * not installed. Called from onCreate before any SDK work.
     */
    static boolean isQQInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> pinfo = pm.getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equals("com.tencent.mobileqq")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * QQ登录请求的接口回调类。
     */
    IUiListener loginListener = new IUiListener() {
        /**
         * 请求被取消的回调。
         */
        @Override
        public void onCancel() {
            // Login cancelled: result 2 rather than 3 lets the caller tell a cancel apart from a
            // failure.
            Log.d("QQActivity", "qq login cancel");
            setResult(2);
            finish();
        }

        // First login stage. The response must be a JSONObject with ret 0 and must carry openid,
        // access_token and expires_in. Any missing key throws JSONException and ends in result 3.
        @Override
        public void onComplete(Object response) {
            Log.d("QQActivity", "qq login complete");

            if (! (response instanceof JSONObject) || tencent == null)  {
                setResult(3);
                finish();
                return;
            }
            JSONObject jsonResponse = (JSONObject) response;
            try {
                int ret = jsonResponse.getInt("ret");
                // Any non-zero ret is treated as failure before the credentials are read.
                if (ret != 0) {
                    setResult(3);
                    finish();
                    return;
                }
                String openID = jsonResponse.getString("openid");
                // Open ID and token are stored on the shared tencent handle, so the UserInfo
                // request below and userInfoListener's getOpenId both see them.
                tencent.setOpenId(openID);
                String accessToken = jsonResponse.getString("access_token");
                String expires = jsonResponse.getString("expires_in");
                tencent.setAccessToken(accessToken, expires);
                // Second stage fetches the profile with the new token. The chain continues in
                // userInfoListener, so the activity stays open here.
                UserInfo qqUserInfo = new UserInfo(QQActivity.this,  tencent.getQQToken());
                qqUserInfo.getUserInfo(userInfoListener);
            } catch (JSONException e) {
                Log.d("QQActivity", "error get login info", e);
                setResult(3);
                finish();
            }
        }

        /**
         * 请求发生错误的回调。
         */
        @Override
        public void onError(UiError error) {
            Log.d("QQActivity", "qq login error");
            setResult(3);
            finish();
        }
    };

    /**
     * Second login stage: checks the profile response and hands it to QQLoginTask. Cancel returns
     * 2; an error, a non-JSON response or a non-zero ret returns 3, as in loginListener.
     */
    IUiListener userInfoListener = new IUiListener() {
        /**
         * 请求被取消的回调。
         */
        @Override
        public void onCancel() {
            Log.d("QQActivity", "qq login cancel");
            setResult(2);
            finish();
        }

        @Override
        public void onComplete(Object response) {
            Log.d("QQActivity", "qq login complete:" + response.toString());

            if (! (response instanceof JSONObject) )  {
                setResult(3);
                finish();
                return;
            }
            JSONObject jsonResponse = (JSONObject) response;
            try {
                int ret = jsonResponse.getInt("ret");
                if (ret != 0) {
                    setResult(3);
                    finish();
                    return;
                }
                // Adds an "avatar" key copied from figureurl_qq, or an empty string when that key
                // is absent, to the profile JSON passed on.
                jsonResponse.put("avatar", jsonResponse.optString("figureurl_qq", ""));
                // Third stage: QQLoginTask gets this activity as its listener and the open ID
                // saved in the first stage. It reports back through onQQLoginSucceeded or
                // onQQLoginFailed, which set the final result.
                QQLoginTask.start(QQActivity.this, tencent.getOpenId(), jsonResponse);
            } catch (JSONException e) {
                Log.d("QQActivity", "invalid qq user info", e);
                setResult(3);
                finish();
            }
        }

        /**
         * 请求发生错误的回调。
         */
        @Override
        public void onError(UiError error) {
            Log.d("QQActivity", "qq login error");
            setResult(3);
            finish();
        }
    };

    /**
     * QQ share outcome: 4 on success, 5 on cancel, 6 on error. Toasts appear only when showToast
     * is set.
     */
    IUiListener qqShareListener = new IUiListener() {
        /**
         * 请求被取消的回调。
         */
        @Override
        public void onCancel() {
            Log.d("QQActivity", "qq share cancel");
            setResult(5);
            finish();
        }

        @Override
        public void onComplete(Object response) {
            Log.d("QQActivity", "qq share complete");
            if (showToast) {
                Toast.makeText(QQActivity.this, "QQ分享成功", Toast.LENGTH_SHORT).show();
            }
            setResult(4);
            finish();
        }

        /**
         * 请求发生错误的回调。
         */
        @Override
        public void onError(UiError error) {
            Log.d("QQActivity", "qq share error");
            if (showToast) {
                Toast.makeText(QQActivity.this, "QQ分享失败， 请重试", Toast.LENGTH_SHORT).show();
            }
            setResult(6);
            finish();

        }
    };

    /**
     * QZone share outcome: 7, 8 and 9 for success, cancel and error, following the QQ share codes
     * shifted by three.
     */
    IUiListener qzoneShareListener = new IUiListener() {
        /**
         * 请求被取消的回调。
         */
        @Override
        public void onCancel() {
            Log.d("QQActivity", "qzone share cancel");
            setResult(8);
            finish();
        }

        @Override
        public void onComplete(Object response) {
            Log.d("QQActivity", "qzone share complete");
            if (showToast) {
                Toast.makeText(QQActivity.this, "QZone分享成功", Toast.LENGTH_SHORT).show();
            }
            setResult(7);
            finish();
        }

        /**
         * 请求发生错误的回调。
         */
        @Override
        public void onError(UiError error) {
            Log.d("QQActivity", "qzone share error");
            if (showToast) {
                Toast.makeText(QQActivity.this, "QZone分享失败， 请重试", Toast.LENGTH_SHORT).show();
            }
            setResult(9);
            finish();
        }
    };

    /**
     * Final login failure reported by QQLoginTask: clears the app's current user before returning
     * 3.
     */
    @Override
    public void onQQLoginFailed()  {
        Log.d("QQActivity", "loginQQ fail");
        AppContext.getInstance().setUser(null);
        setResult(3);
        finish();
    }

    /**
     * Final login success: PrivateMessageManager is resumed, then 1 is returned.
     */
    @Override
    public void onQQLoginSucceeded() {
        Log.d("QQActivity", "loginQQ succ");
        PrivateMessageManager.getInstance().resume();
        setResult(1);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // The SDK login dialog reports back through this callback. Tencent.onActivityResultData
        // routes the data into loginListener, which starts the rest of the chain.
        super.onActivityResult(requestCode, resultCode, data);
        // invoking qq api
        Tencent.onActivityResultData(requestCode, resultCode,
                data, loginListener);
        Log.d("QQActivity", "onActivityResult");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qq);

        Intent intent = getIntent();
        // Expects an extra "bundle" holding ACTION plus an optional TOAST_RESULT flag and SHARE_*
        // strings. Missing share strings default to "", and the share methods then swap in
        // built-in defaults.
        Bundle bundle = intent.getBundleExtra("bundle");
        String action = bundle.getString("ACTION");

        showToast = bundle.getBoolean("TOAST_RESULT", false);

        // Checked before the SDK instance is created, so a device without QQ gets result 100 and
        // the activity finishes without touching the SDK.
        if (QQActivity.isQQInstalled(this) == false) {
            if (showToast) {
                Toast.makeText(this, "QQ客户端没有安装", Toast.LENGTH_SHORT).show();
            }
            setResult(100);
            finish();
            return;
        }

        // Created with the application context rather than this activity; calls that need an
        // activity pass this.
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", AppContext.getInstance().getApp());

        if ("LOGIN".equals(action)) {
            login();
        } else if ("SHARE_QQ".equals(action)) {
            String title = bundle.getString("SHARE_TITLE","");
            String summary = bundle.getString("SHARE_DESC","");
            String targetUrl = bundle.getString("SHARE_LINK","");
            String imageUrl = bundle.getString("SHARE_IMAGE_URL","");

            shareToQQ(title, summary, targetUrl, imageUrl);
        } else if ("SHARE_QZONE".equals(action)) {
            String title = bundle.getString("SHARE_TITLE","");
            String summary = bundle.getString("SHARE_DESC","");
            String targetUrl = bundle.getString("SHARE_LINK","");
            String imageUrl = bundle.getString("SHARE_IMAGE_URL","");

            shareToQZone(title, summary, targetUrl, imageUrl);
        } else {
            // An unknown or missing ACTION finishes without setResult, so the caller sees
            // Android's default RESULT_CANCELED (0).
            finish();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.d("QQActivity", "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("QQActivity", "onResume");
    }

    /**
     * Starts stage one. The SDK delivers its answer via onActivityResult to loginListener.
     */
    void login() {
        Log.d("QQActivity", "login with QQ");
        tencent.login(this, "all", loginListener);
    }
    /**
     * Each empty argument (null or "") is replaced by a default: an app-name title, a fixed
     * promotional summary, the site link and the logo image. Example: shareToQQ("", null, link,
     * img) sends the default title and summary with the given link and image.
     */
    void shareToQQ(String title, String desc, String target, String imgSmall) {
        final String appName = getResources().getString(R.string.app_name);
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
        // req_type 1 with title, summary, targetUrl and imageUrl is the SDK's default link-share
        // request. appName is shown as the source.
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", desc);
        params.putString("targetUrl", target);
        params.putString("imageUrl", imgSmall);
        params.putString("appName", appName);
        tencent.shareToQQ(this, params, qqShareListener);
    }

    /**
     * Same defaults and bundle as shareToQQ. The only differences are cflag 1 and the QZone
     * listener; it still goes through tencent.shareToQQ.
     */
    void shareToQZone(String title, String desc, String target, String imgSmall) {
        final String appName = getResources().getString(R.string.app_name);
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
        // Results land in qzoneShareListener, so the caller gets codes 7 to 9 instead of 4 to 6.
        tencent.shareToQQ(this, params, qzoneShareListener);
    }
}
