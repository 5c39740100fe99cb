// Stand-in for vivo Push's OpenClientPushMessageReceiver (not served by any registry): a
// BroadcastReceiver that hands extra "reg_id" to onReceiveRegId, extra "clicked" to
// onNotificationMessageClicked and anything else to onTransmissionMessage.
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.model.UnvarnishedMessage;

public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("reg_id")) {
            onReceiveRegId(context, intent.getStringExtra("reg_id"));
        } else if (intent.hasExtra("clicked")) {
            onNotificationMessageClicked(context, new UPSNotificationMessage());
        } else {
            onTransmissionMessage(context, new UnvarnishedMessage());
        }
    }

    public abstract void onTransmissionMessage(Context context, UnvarnishedMessage message);

    public abstract void onNotificationMessageClicked(Context context, UPSNotificationMessage message);

    public abstract void onReceiveRegId(Context context, String regId);
}
