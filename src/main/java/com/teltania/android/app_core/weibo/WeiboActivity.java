/*
 * Runs one Weibo action per launch, chosen by the ACTION entry in the intent's "bundle" extra:
 * LOGIN starts client SSO authorization, SHARE posts a text, webpage and image message, and any
 * other value closes the screen at once. Login passes from authorizeClientSso through
 * onActivityResult into the SDK, which calls onSuccess, cancel or onFailure; a valid token then
 * starts WeiboLoginTask, whose listener methods end the activity. Share results come back through
 * onNewIntent to the WbShareCallback methods. Each outcome is reported with setResult before
 * finish: 1 login done, 2 authorization cancelled, 3 failure, 4 to 6 share success, cancel and
 * fail, 100 when the Weibo client is absent.
 */
package com.teltania.android.app_core.weibo;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.teltania.android.app_core.BaseAppCompatActivity;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.privatemessager.PrivateMessageManager;
import com.teltania.android.app_core.task.WeiboLoginTask;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;

import java.util.UUID;

/**
 * 已经废除。 用WeiboManager代替
 */
@Deprecated
public class WeiboActivity extends BaseAppCompatActivity
        implements WbShareCallback, WbAuthListener, WeiboLoginTask.WeiboLoginListener {
    /**
     * Created only for LOGIN; while it is set, onActivityResult hands results to the SDK's
     * authorization callback.
     */
    private SsoHandler ssoHandler;
    /**
     * Created only for SHARE; when it is set and ssoHandler is not, any activity result just
     * closes the screen.
     */
    private WbShareHandler shareHandler;
    ProgressDialog progressDialog;
    /**
     * Message for the progress dialog shown in onResume; it stays empty when the action is neither
     * LOGIN nor SHARE.
     */
    String statusText="";
    /**
     * Read from TOAST_RESULT; only the three share callbacks consult it.
     */
    boolean showToast = false;
    /**
     * The user dismissed authorization, reported as code 2 so the caller can tell it apart from a
     * failure (3).
     */
    @Override
    public void cancel() {
        Log.d("WeiboActivity", "AuthListener.onCancel");
        setResult(2);
        finish();
    }

    @Override
    public void onFailure(WbConnectErrorMessage errorMessage) {
        Log.d("WeiboActivity", "Weibo autho failed:"+errorMessage.getErrorMessage());
        setResult(3);
        finish();
    }

    /**
     * A valid session hands uid and token to WeiboLoginTask with this activity as listener, so the
     * screen stays open until onLoginSucceeded or onLoginFailed runs; an invalid session ends at
     * once with code 3. Token and refresh token are masked in the log.
     */
    @Override
    public void onSuccess(Oauth2AccessToken oauth2AccessToken) {
        Log.d("WeiboActivity", "AuthListener.onSuccess");
        if (oauth2AccessToken.isSessionValid()){
            Log.d("WeiboActivity", "========== weibo token ==========");
            Log.d("WeiboActivity", "uid:"+oauth2AccessToken.getUid());
            Log.d("WeiboActivity", "token:***");
            Log.d("WeiboActivity", "refresh token:***");
            Log.d("WeiboActivity", "exp time:"+oauth2AccessToken.getExpiresTime());
            Log.d("WeiboActivity", "phonenum:"+oauth2AccessToken.getPhoneNum());
            Log.d("WeiboActivity", "========== end weibo token ==========");
            // do login, and wait for response.
            WeiboLoginTask.start(WeiboActivity.this, oauth2AccessToken.getUid(), oauth2AccessToken.getToken());
        } else {
            setResult(3);
            finish();
        }
        Log.d("WeiboActivity", "AuthListener.onComplete");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The SSO handler has to receive this result to fire the WbAuthListener callbacks; without
        // the forward the login never reaches onSuccess, cancel or onFailure.
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        } else if (shareHandler!=null) {
            finish();
        }
        Log.d("WeiboActivity", "onActivityResult");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weibo);

        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("bundle");
        String action = bundle.getString("ACTION");
        showToast = bundle.getBoolean("TOAST_RESULT", false);

        // The SDK is installed with the app key, redirect URL and permission scopes before the
        // client check and before any handler is built.
        WbSdk.install(this, new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write"));
        // Without the Weibo client neither flow can run, so the activity returns code 100 before
        // creating a handler.
        if (!WbSdk.isWbInstall(this)){
            Toast.makeText(this, "微博App没有安装", Toast.LENGTH_SHORT).show();
            setResult(100);
            finish();
            return;
        }
        if ("LOGIN".equals(action) ){
            statusText = "登录中， 请稍后...";
            ssoHandler =  new SsoHandler(this);
            loginWithSso();
        } else if ("SHARE".equals(action)){
            shareHandler =new WbShareHandler(this);
            shareHandler.registerApp();
            shareHandler.setProgressColor(0xff33b5e5);

            statusText = "分享中， 请稍后...";
            // Missing content or link arrive as empty strings and are replaced by defaults inside
            // shareWebpage.
            String content = bundle.getString("SHARE_CONTENT","");
            String link = bundle.getString("SHARE_LINK","");
            shareWebpage(content, link);
        } else{
            finish();
        }
    }
    /**
     * The SDK delivers the share outcome as a new intent to this activity; doResultIntent reads it
     * and calls onWbShareSuccess, onWbShareFail or onWbShareCancel.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        shareHandler.doResultIntent(intent, this);
    }



    /**
     * 通过微博客户端进行SSO授权
     */
    void loginWithSso() {
        if (ssoHandler != null) {
            ssoHandler.authorizeClientSso(this);
        }
    }

    /**
     * 默认分享图文信息
     */
    void shareWebpage(String shareContent, String shareLink) {
        // Null or empty content and link fall back to fixed defaults, so a SHARE launch with no
        // extras still posts a full message.
        shareContent = TextUtils.isEmpty(shareContent)?"旅途助手app, 全球景点中文语音讲解，外出旅行必备神器，聆听景点背后的故事 @旅途助手App ":shareContent;
        shareLink = TextUtils.isEmpty(shareLink)? "http://m.tourguide.example":shareLink;

        WebpageObject mediaObject = new WebpageObject();
        mediaObject.setThumbImage(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        mediaObject.title = "点击打开";
        mediaObject.actionUrl = shareLink;
        mediaObject.description = "";
        // A fresh random UUID per call gives each shared webpage object its own identifier.
        mediaObject.identify = UUID.randomUUID().toString();
        mediaObject.defaultText = "旅途助手";

        TextObject textObject = new TextObject();
        textObject.text = shareContent;

        ImageObject imageObject = new ImageObject();
        imageObject.setImageObject(BitmapFactory.decodeResource(getResources(), R.drawable.image_weibo_share));


        // Text, webpage card and image are sent together as one multi message.
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        weiboMessage.textObject = textObject;
        weiboMessage.mediaObject = mediaObject;
        weiboMessage.imageObject = imageObject;
        shareHandler.shareMessage(weiboMessage, true);
    }

    /**
     * @see WbShareCallback#onWbShareSuccess()
     */
    @Override
    public void onWbShareSuccess() {
        Log.d("WeiboActivity", "onWbShareSuccess");
        if (showToast){
            Toast.makeText(this, "微博分享成功", Toast.LENGTH_SHORT).show();
        }
        setResult(4);
        finish();
    }


    /**
     * @see WbShareCallback#onWbShareFail()
     */
    @Override
    public void onWbShareFail() {
        Log.d("WeiboActivity", "onWbShareFail");
        if (showToast){
            Toast.makeText(this, "微博分享失败， 请重试", Toast.LENGTH_SHORT).show();
        }
        setResult(6);
        finish();
    }

    /**
     * @see WbShareCallback#onWbShareCancel()
     */
    @Override
    public void onWbShareCancel() {
        Log.d("WeiboActivity", "onWbShareCancel");
        if (showToast){
            Toast.makeText(this, "微博分享取消", Toast.LENGTH_SHORT).show();
        }
        setResult(5);
        finish();
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Pairs with the new dialog built on every resume, so the old dialog is gone before
        // another one appears.
        if (progressDialog!=null)
            progressDialog.dismiss();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Shown again on each resume, including when the Weibo client hands control back, until
        // the activity finishes.
        progressDialog = ProgressDialog.show(this, "", statusText, true);
    }

    @Override
    public void onLoginSucceeded() {
        // Private messaging resumes only after the server-side login succeeds; the caller then
        // gets code 1.
        PrivateMessageManager.getInstance().resume();

        setResult(1);
        finish();
    }

    @Override
    public void onLoginFailed() {
        // A failed server login clears the current user before reporting code 3.
        AppContext.getInstance().setUser(null);

        setResult(3);
        finish();
    }
}
