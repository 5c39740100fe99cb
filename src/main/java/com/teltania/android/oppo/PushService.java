/*
 * Same flow as AppPushService but built on the SDK's compatible data-message callback base class:
 * log, base processing with the application context, then content to the pass-through helper.
 */
package com.teltania.android.oppo;

import android.content.Context;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.CompatibleDataMessageCallbackService;

import com.teltania.android.app_core.broadcastreceiver.PushThroughMessageHelper;

import com.teltania.android.app_core.util.Logger;

public class PushService extends CompatibleDataMessageCallbackService{

    @Override
    public void processMessage(Context context, DataMessage dataMessage) {
        Logger.log("PushService", "processMessage");
        super.processMessage(context.getApplicationContext(), dataMessage);

        // Only the message content is forwarded; other fields of the DataMessage go no further
        // than the base class call.
        PushThroughMessageHelper.handlePushMessage(dataMessage.getContent());

    }

}
