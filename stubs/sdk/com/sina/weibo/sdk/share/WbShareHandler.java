// Stand-in for the Sina Weibo SDK 4.x (com.sina.weibo.sdk, not served by any registry):
// sharing through the Weibo client. With a client installed (WbSdk.isWbInstall) the message goes to it as an intent
// (package com.sina.weibo: extras "text", "url", "title" and the sharing activity "caller"); the client answers by
// starting that activity again with "_weibo_resp_errcode" (0 shared, 1 cancelled, else failed), which the app hands to
// doResultIntent. Without a client nothing is shared.
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WbShareHandler {
    private final Activity activity;
    private int progressColor;

    public WbShareHandler(Activity activity) {
        this.activity = activity;
    }

    public boolean registerApp() {
        return true;
    }

    public void setProgressColor(int color) {
        this.progressColor = color;
    }

    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
        if (!com.sina.weibo.sdk.WbSdk.isWbInstall(activity)) return;
        activity.startActivity(new Intent("com.sina.weibo.sdk.action.ACTION_WEIBO_ACTIVITY").setPackage("com.sina.weibo")
                .putExtra("caller", activity.getComponentName()).putExtra("text", message.textObject.text)
                .putExtra("url", message.mediaObject.actionUrl).putExtra("title", message.mediaObject.title));
    }

    public void doResultIntent(Intent intent, WbShareCallback callback) {
        if (intent == null || callback == null) return;
        int code = intent.getIntExtra("_weibo_resp_errcode", 2);
        if (code == 0) callback.onWbShareSuccess();
        else if (code == 1) callback.onWbShareCancel();
        else callback.onWbShareFail();
    }
}
