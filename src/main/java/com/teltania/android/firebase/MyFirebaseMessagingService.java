package com.teltania.android.firebase;

import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import gf.PushManager;

import jd.AppLog;

import td.PushMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
    }

    @Override
    public void onNewToken(String s) {
        AppLog.log("MyFirebaseMessagingService", "Refreshed token: " + s);
        if (!TextUtils.isEmpty(s)) {
            PushMessage pushMessage = new PushMessage();
            pushMessage.setType("push_token_google");
            pushMessage.setContent(s);
            PushManager.getInstance().enqueue(pushMessage);
            PushManager.getInstance().flush();
        }
    }
}
