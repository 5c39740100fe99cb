/*
 * Receives HeyTap push data messages through the SDK callback service, logs each one, lets the
 * base class process it, then hands its content to the shared pass-through push helper.
 */
package com.teltania.android.oppo;

import android.content.Context;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.DataMessageCallbackService;

import com.teltania.android.app_core.broadcastreceiver.PushThroughMessageHelper;

import com.teltania.android.app_core.util.Logger;

public class AppPushService extends DataMessageCallbackService{

    @Override
    public void processMessage(Context context, DataMessage dataMessage) {
        Logger.log("AppPushService", "processMessage");
        // The base class gets the application context rather than the service context, and runs
        // before the helper sees the content.
        super.processMessage(context.getApplicationContext(), dataMessage);

        // 处理消息
        PushThroughMessageHelper.handlePushMessage(dataMessage.getContent());
    }
}
