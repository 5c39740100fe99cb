/*
 * Routes custom push strings. "PUSH_CUSTOM_NEW_MESSAGE" refreshes private messages only when app
 * flag 1 is set, and "PUSH_CUSTOM_POINT_UPDATE" starts a user-point query only when flag 2 is set.
 * Any other string is only logged.
 */
package com.teltania.android.app_core.broadcastreceiver;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.privatemessager.PrivateMessageManager;
import com.teltania.android.app_core.task.UserPointQueryTask;
import com.teltania.android.app_core.util.Logger;

public class PushThroughMessageHelper {
    public static void handlePushMessage(final String message){
        Logger.debug("PushThroughMessageHelper","handle push message:" + message);

        // The constant is on the left of equals, so a null message matches neither branch instead
        // of throwing.
        if("PUSH_CUSTOM_NEW_MESSAGE".equals(message)){
            if (AppContext.getInstance().isFlagSet(1)) {
                PrivateMessageManager.getInstance().refresh();
            }
        }
        else if("PUSH_CUSTOM_POINT_UPDATE".equals(message)){
            if (AppContext.getInstance().isFlagSet(2)) {
                UserPointQueryTask.start(null);
            }
        }
    }
}
