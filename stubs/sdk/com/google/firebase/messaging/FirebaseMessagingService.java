// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (the served AAR needs Google
// Play services to register): a plain Service; onNewToken/onMessageReceived are called by whoever
// delivers a token or a message (a test).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
