/*
 * Handles Huawei push callbacks. A new device token is stored through PushManager under the name
 * push_token_hmw and then committed. Pass-through message bytes are decoded as UTF-8 text and
 * handed to PushThroughMessageHelper. The state and event callbacks only log.
 */
package com.teltania.android.huawei;

import android.content.Context;
import android.os.Bundle;

import com.huawei.hms.support.api.push.PushReceiver;
import com.teltania.android.app_core.push.PushTokenInfo;
import com.teltania.android.app_core.broadcastreceiver.PushThroughMessageHelper;
import com.teltania.android.app_core.push.PushManager;
import com.teltania.android.app_core.util.Logger;

import java.io.UnsupportedEncodingException;

public class HWPushReceiver extends PushReceiver {
    @Override
    public void onToken(Context context, String token, Bundle extras) {
        Logger.debug("HWPushReceiver", "onToken,"+token);
        PushTokenInfo info = new PushTokenInfo();
        info.setName("push_token_hmw");
        info.setValue(token);
        PushManager.getInstance().save(info);
        PushManager.getInstance().commit();
    }

    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        Logger.debug("HWPushReceiver", "onPushMsg");
        try {
            // Every Java platform must support UTF-8, so the empty catch below is not reached in
            // practice, and the method reports true whatever the handler does.
            String content = new String(msg,"UTF-8");
            PushThroughMessageHelper.handlePushMessage(content);
        } catch (UnsupportedEncodingException e) {
        }
        return true;
    }

    @Override
    public void onPushState(Context context, boolean pushState) {
        Logger.debug("HWPushReceiver", "onPushState");
    }

    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        Logger.debug("HWPushReceiver", "onEvent");
    }
}
