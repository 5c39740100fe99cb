/*
 * Keeps a binding to LocationUpdateService for as long as this started service runs.
 * onStartCommand binds once on the start action, and onDestroy releases that binding, so the stop
 * action only has to end the service.
 */
package com.teltania.android.app_core.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.teltania.android.app_core.util.Logger;

/**
 * Auto play switch of the debug screen. START_AUTO_PLAY (extra SITE_TITLE) keeps ongoing location
 * updates running by binding LocationUpdateService, which shows its own ongoing notification;
 * STOP_AUTO_PLAY unbinds it and stops this service.
 */
public class AutoPlayService extends Service {
    private static final String TAG = "AutoPlayService";

    /**
     * Holds the result of bindService, so a failed bind stays false and onDestroy has nothing to
     * unbind. Repeated start actions bind only once.
     */
    private boolean bound = false;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.debug(TAG, "location updates on");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.debug(TAG, "location updates off");
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one with any other action, matches neither branch and changes nothing.
        String action = intent == null ? null : intent.getAction();
        if ("START_AUTO_PLAY".equals(action)) {
            Logger.debug(TAG, "start auto play: " + intent.getStringExtra("SITE_TITLE"));
            if (!bound) {
                bound = bindService(new Intent(this, LocationUpdateService.class), connection, BIND_AUTO_CREATE);
            }
        } else if ("STOP_AUTO_PLAY".equals(action)) {
            Logger.debug(TAG, "stop auto play");
            // stopSelf leads to onDestroy, which drops the binding.
            stopSelf();
        }
        // If the process is killed, the service is not recreated, so the binding returns only with
        // a new start action.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (bound) {
            unbindService(connection);
            bound = false;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients can only start this service, never bind to it.
        return null;
    }
}
