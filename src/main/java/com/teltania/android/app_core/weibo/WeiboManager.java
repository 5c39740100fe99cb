/*
 * Provides one shared Weibo helper: callers pass their own Activity to login or shareWebpage and
 * receive login outcomes as local broadcasts. Login starts client SSO, the host activity forwards
 * its onActivityResult to handleAuthResult, and the SDK then calls cancel, onFailure or onSuccess.
 * A valid token starts WeiboLoginTask, whose listener methods send
 * ACTION_REPORT_WEIBO_LOGIN_SUCCESS or ACTION_REPORT_WEIBO_LOGIN_FAIL, while cancel sends
 * ACTION_REPORT_WEIBO_LOGIN_CANCEL. The share callbacks do nothing.
 */
package com.teltania.android.app_core.weibo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.privatemessager.PrivateMessageManager;
import com.teltania.android.app_core.task.WeiboLoginTask;
import com.teltania.android.app_core.util.Logger;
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

public class WeiboManager implements WbShareCallback, WbAuthListener, WeiboLoginTask.WeiboLoginListener{
    /**
     * Created lazily by getInstance, so the constructor's SDK install runs once for the instance.
     */
    private static WeiboManager instance= null;
    /**
     * Holds the pending authorization between login and handleAuthResult; null means no login is
     * waiting for a result.
     */
    private SsoHandler ssoHandler = null;
    /**
     * Bound to the application context when the instance is built, so broadcasts do not depend on
     * any single activity.
     */
    LocalBroadcastManager broadcaster =LocalBroadcastManager.getInstance(AppContext.getInstance().getApp());

    public static WeiboManager getInstance(){
        if (instance==null){
            instance = new WeiboManager();
        }

        return instance;
    }

    private WeiboManager(){
        WbSdk.install(AppContext.getInstance().getApp(), new AuthInfo(AppContext.getInstance().getApp(),
                "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write"));
    }

    /**
     * Forwards one result and then clears the handler, so later activity results are ignored until
     * login is called again.
     */
    public void handleAuthResult(int requestCode, int resultCode, Intent data){
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
            ssoHandler = null;
        }
    }

    public boolean isWeiboInstalled(){
        return WbSdk.isWbInstall(AppContext.getInstance().getApp());
    }

    /**
     * The handler is tied to the given activity, which must pass its results to handleAuthResult;
     * a second call replaces any pending handler.
     */
    public void login(Activity activity){
        ssoHandler = new SsoHandler(activity);
        ssoHandler.authorizeClientSso(this);
    }

    /**
     * 分享到weibo
     */
    public void  shareWebpage(Activity activity, String shareContent, String shareLink) {
        // Null or empty arguments fall back to the same defaults the activity uses.
        shareContent = TextUtils.isEmpty(shareContent)?"旅途助手app, 全球景点中文语音讲解，外出旅行必备神器，聆听景点背后的故事 @旅途助手App ":shareContent;
        shareLink = TextUtils.isEmpty(shareLink)? "http://m.tourguide.example":shareLink;

        WebpageObject mediaObject = new WebpageObject();
        mediaObject.setThumbImage(BitmapFactory.decodeResource(AppContext.getInstance().getApp().getResources(), R.mipmap.ic_launcher));
        mediaObject.title = "点击打开";
        mediaObject.actionUrl = shareLink;
        mediaObject.description = "";
        mediaObject.identify = UUID.randomUUID().toString();
        mediaObject.defaultText = "旅途助手";

        TextObject textObject = new TextObject();
        textObject.text = shareContent;

        ImageObject imageObject = new ImageObject();
        imageObject.setImageObject(BitmapFactory.decodeResource(AppContext.getInstance().getApp().getResources(), R.drawable.image_weibo_share));

        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        weiboMessage.textObject = textObject;
        weiboMessage.mediaObject = mediaObject;
        weiboMessage.imageObject = imageObject;

        // A new handler is built and registered for each share, bound to the caller's activity.
        WbShareHandler shareHandler =new WbShareHandler(activity);
        shareHandler.registerApp();
        shareHandler.shareMessage(weiboMessage, true);
    }

    public void cancel() {
        Intent intent = new Intent("ACTION_REPORT_WEIBO_LOGIN_CANCEL");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Authorization errors take the same path as a failed server login: the user is cleared and
     * the fail broadcast is sent.
     */
    public void onFailure(WbConnectErrorMessage wbConnectErrorMessage) {
        onLoginFailed();
    }

    /**
     * Only a valid session goes on to WeiboLoginTask with this manager as listener; tokens are
     * masked in the log.
     */
    public void onSuccess(Oauth2AccessToken oauth2AccessToken) {
        Log.d("WBManager", "onSuccess");
        if (oauth2AccessToken.isSessionValid()){
            Log.d("WBManager", "========== weibo token ==========");
            Log.d("WBManager", "uid:"+oauth2AccessToken.getUid());
            Log.d("WBManager", "token:***");
            Log.d("WBManager", "refresh token:***");
            Log.d("WBManager", "exp time:"+oauth2AccessToken.getExpiresTime());
            Log.d("WBManager", "phonenum:"+oauth2AccessToken.getPhoneNum());
            Log.d("WBManager", "========== end weibo token ==========");
            // do login, and wait for response.
            WeiboLoginTask.start(WeiboManager.this, oauth2AccessToken.getUid(), oauth2AccessToken.getToken());
        } else {
            onLoginFailed();
        }
    }

    @Override
    public void onLoginSucceeded() {
        Logger.info("WBManager", "onWeiboLoginSuccess");

        // Private messaging is resumed before the success broadcast goes out.
        PrivateMessageManager.getInstance().resume();

        Intent intent = new Intent("ACTION_REPORT_WEIBO_LOGIN_SUCCESS");
        broadcaster.sendBroadcast(intent);
    }


    @Override
    public void onLoginFailed() {
        Logger.info("WBManager", "onWeiboLoginFailed");

        // SDK errors, invalid sessions and failed server logins all pass through here and clear
        // the current user.
        AppContext.getInstance().setUser(null);

        Intent intent = new Intent("ACTION_REPORT_WEIBO_LOGIN_FAIL");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Share outcomes are not reported by this manager; all three share callbacks are empty.
     */
    @Override
    public void onWbShareSuccess() {
    }

    @Override
    public void onWbShareCancel() {
    }

    @Override
    public void onWbShareFail() {
    }
}
