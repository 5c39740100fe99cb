// Stand-in for Xiaomi MiPush's PushMessageReceiver (not served by any registry): a
// BroadcastReceiver that hands the Serializable extra "key_message" (MiPushMessage) or
// "key_command" (MiPushCommandMessage) to the callbacks, by the MiPush action names.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.xiaomi.mipush.RECEIVE_MESSAGE".equals(action)) {
            MiPushMessage message = (MiPushMessage) intent.getSerializableExtra("key_message");
            if (message != null) {
                onReceivePassThroughMessage(context, message);
            } else {
                MiPushCommandMessage command = (MiPushCommandMessage) intent.getSerializableExtra("key_command");
                if (command != null) {
                    onCommandResult(context, command);
                    onReceiveRegisterResult(context, command);
                }
            }
        } else if ("com.xiaomi.mipush.MESSAGE_ARRIVED".equals(action)) {
            MiPushMessage message = (MiPushMessage) intent.getSerializableExtra("key_message");
            if (message != null) {
                onNotificationMessageArrived(context, message);
            }
        } else if ("com.xiaomi.mipush.NOTIFICATION_CLICKED".equals(action)) {
            MiPushMessage message = (MiPushMessage) intent.getSerializableExtra("key_message");
            if (message != null) {
                onNotificationMessageClicked(context, message);
            }
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
