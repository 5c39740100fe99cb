/*
 * Handles Firebase Cloud Messaging callbacks: incoming messages get only the base class handling,
 * while each refreshed registration token is logged and stored through PushManager under a fixed
 * name.
 */
package com.teltania.android.firebase;

import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import com.teltania.android.app_core.push.PushTokenInfo;
import com.teltania.android.app_core.push.PushManager;

import com.teltania.android.app_core.util.Logger;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
    }

    @Override
    public void onNewToken(String s) {
        Logger.log("MyFirebaseMessagingService", "Refreshed token: " + s);
        // Empty tokens are dropped; a non-empty one is saved and then committed, so the commit
        // call must follow the save.
        if (!TextUtils.isEmpty(s)) {
            PushTokenInfo pushMessage = new PushTokenInfo();
            pushMessage.setName("push_token_google");
            pushMessage.setValue(s);
            PushManager.getInstance().save(pushMessage);
            PushManager.getInstance().commit();
        }
    }
}
