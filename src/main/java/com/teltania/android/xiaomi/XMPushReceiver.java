/*
 * Receives callbacks from the Xiaomi MiPush SDK. Pass-through message content is logged and handed
 * to a shared helper. A successful registration result yields a token that is saved under a fixed
 * name and committed through the PushManager singleton. The notification and command callbacks log
 * and read message fields.
 */
package com.teltania.android.xiaomi;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import com.teltania.android.app_core.push.PushTokenInfo;
import com.teltania.android.app_core.broadcastreceiver.PushThroughMessageHelper;
import com.teltania.android.app_core.push.PushManager;
import com.teltania.android.app_core.util.Logger;

import java.util.List;

public class XMPushReceiver extends PushMessageReceiver {

    /**
     * Tag passed to every Logger.debug call in this receiver.
     */
    static final String TAG_LOG = "XMPushReceiver";

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage miPushMessage) {
        // The content string is the raw payload; this receiver does not parse it.
        String message=miPushMessage.getContent();
        Logger.debug(TAG_LOG, "onReceivePassThroughMessage:"+message);


        // Each pass-through message reaches the helper, with nothing filtered first.
        PushThroughMessageHelper.handlePushMessage(message);


    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {
        Logger.debug(TAG_LOG, "onNotificationMessageClicked");
        String message=miPushMessage.getContent();
        String topic = "";
        String alias = "";
        // Topic takes precedence: the alias is read only when the topic is null or empty.
        if (!TextUtils.isEmpty(miPushMessage.getTopic())) {
            topic = miPushMessage.getTopic();
        } else if (!TextUtils.isEmpty(miPushMessage.getAlias())) {
            alias = miPushMessage.getAlias();
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {
        Logger.debug(TAG_LOG, "onNotificationMessageArrived");
        String message=miPushMessage.getContent();
        String topic = "";
        String alias = "";
        if (!TextUtils.isEmpty(miPushMessage.getTopic())) {
            topic = miPushMessage.getTopic();
        } else if (!TextUtils.isEmpty(miPushMessage.getAlias())) {
            alias = miPushMessage.getAlias();
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        Logger.debug(TAG_LOG, "onCommandResult");
        String command = miPushCommandMessage.getCommand();
        List<String> arguments = miPushCommandMessage.getCommandArguments();
        // The branch is entered only for the "register" command with a result code of 0.
        if ("register".equals(command) && miPushCommandMessage.getResultCode() == 0L) {
            String cmdArg = arguments.get(0);
        }

    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        Logger.debug(TAG_LOG, "onReceiveRegisterResult");
        String command = miPushCommandMessage.getCommand();
        List<String> arguments = miPushCommandMessage.getCommandArguments();
        // The first argument is the token, and a second one, if present, is the subtoken. A null
        // list or too few entries give null rather than an index error: arguments ["abc"] give
        // token "abc" and subtoken null.
        String token = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String subtoken =((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            // Only a zero result code stores the token; any other code leaves the saved token as
            // it was.
            if (miPushCommandMessage.getResultCode() == 0L) {
                Logger.debug(TAG_LOG, "token:"+token);

                // store the Xiaomi push token and submit it
                PushTokenInfo reg = new PushTokenInfo();
                // After concatenation the entry name is "push_token_xm".
                reg.setName("push_" + "token_xm");
                reg.setValue(token);

                PushManager.getInstance().save(reg);
                // Commit is called right after save on the same PushManager instance, so every
                // successful registration ends with a commit.
                PushManager.getInstance().commit();
            }

        }
    }
}
