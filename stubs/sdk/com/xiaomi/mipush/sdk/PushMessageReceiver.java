// Stand-in for Xiaomi MiPush's PushMessageReceiver (not served by any registry): a
// BroadcastReceiver. Action RECEIVE_MESSAGE hands the Serializable extra "key_message"
// (MiPushMessage; with boolean extra "clicked" as a notification click) or "key_command"
// (MiPushCommandMessage) to the callbacks; MESSAGE_ARRIVED hands "key_message" to
// onNotificationMessageArrived.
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
            if (message != null && intent.getBooleanExtra("clicked", false)) {
                onNotificationMessageClicked(context, message);
            } else if (message != null) {
                onReceivePassThroughMessage(context, message);
            } else {
                MiPushCommandMessage command = (MiPushCommandMessage) intent.getSerializableExtra("key_command");
                if (command != null) {
                    onCommandResult(context, command);
                    // In this stub every command result, whatever its command name, also reaches
                    // onReceiveRegisterResult, unlike MiPush, which calls that method only for the
                    // register command.
                    onReceiveRegisterResult(context, command);
                }
            }
        } else if ("com.xiaomi.mipush.MESSAGE_ARRIVED".equals(action)) {
            MiPushMessage message = (MiPushMessage) intent.getSerializableExtra("key_message");
            if (message != null) {
                onNotificationMessageArrived(context, message);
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
