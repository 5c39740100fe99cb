/*
 * Receives vivo push SDK callbacks: message and click callbacks only log, while a non-empty
 * registration ID is saved through the shared PushManager as a named token entry.
 */
package com.teltania.android.vivo;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.model.UnvarnishedMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

import com.teltania.android.app_core.push.PushTokenInfo;
import com.teltania.android.app_core.push.PushManager;

import com.teltania.android.app_core.util.Logger;

public class PushMessageReceiverImpl extends OpenClientPushMessageReceiver {
    private static final String TAG_LOG = "PushMessageReceiverImpl";

    @Override
    public void onTransmissionMessage(Context context, UnvarnishedMessage unvarnishedMessage) {
        // The transmission and click callbacks only log; their message arguments are never read.
        Logger.debug(TAG_LOG, "onTransmissionMessage");
    }

    @Override
    public void onNotificationMessageClicked(Context context, UPSNotificationMessage upsNotificationMessage) {
        Logger.debug(TAG_LOG, "onNotificationMessageClicked");
    }

    @Override
    public void onReceiveRegId(Context context, String s) {
        Logger.debug(TAG_LOG, "onReceiveRegId, token:" + s);
        // A null or empty registration ID is skipped, so nothing is saved or committed for it.
        if (!TextUtils.isEmpty(s)) {
            // Forward the vivo push token as a key/value message
            PushTokenInfo giveTokenMessage = new PushTokenInfo();
            // The fixed name "push_token_vivo" is the key this token is stored under.
            giveTokenMessage.setName("push_token_vivo");
            giveTokenMessage.setValue(s);

            // The entry is saved and then committed on the same singleton.
            PushManager.getInstance().save(giveTokenMessage);
            PushManager.getInstance().commit();
        }
    }

}
