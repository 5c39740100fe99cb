package com.teltania.android.app_core.push;

import com.teltania.android.app_core.api.ApiErrors;
import com.teltania.android.app_core.api.PushApi;
import com.teltania.android.app_core.util.Logger;

import java.util.ArrayList;

/**
 * The one store of push tokens. The push receivers save a token record and commit it; commit posts
 * the saved records to the backend on a background thread, since receivers run on the main thread.
 */
public class PushManager {
    private static final String TAG_LOG = "PushManager";

    private static PushManager instance;

    private final ArrayList<PushTokenInfo> pending = new ArrayList<>();

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    /**
     * A record without a token (a register result without arguments) is not kept.
     */
    public synchronized void save(PushTokenInfo info) {
        if (info.getValue() != null) {
            pending.add(info);
        }
    }

    public synchronized void commit() {
        final ArrayList<PushTokenInfo> records = new ArrayList<>(pending);
        pending.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (PushTokenInfo info : records) {
                    try {
                        PushApi.registerPushToken(info.getName(), info.getValue());
                    } catch (ApiErrors.ApiException2 e) {
                        Logger.error(TAG_LOG, "register push token failed: " + info.getName(), e);
                    }
                }
            }
        }, "PushManager").start();
    }
}
