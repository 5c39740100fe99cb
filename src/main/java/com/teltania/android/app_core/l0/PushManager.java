package com.teltania.android.app_core.l0;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.b0.PushTokenInfo;
import com.teltania.android.app_core.util.Logger;

import java.util.ArrayList;

/**
 * The one store of push tokens. The push receivers save a token record and commit it; the backend
 * has no endpoint for push tokens, so commit keeps them in the "push_tokens" preferences, one key
 * per push service.
 */
public class PushManager {
    private static final String TAG_LOG = "PushManager";
    private static final String PREFS_NAME = "push_tokens";

    private static PushManager instance;

    private final ArrayList<PushTokenInfo> pending = new ArrayList<>();

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public synchronized void save(PushTokenInfo info) {
        if (info != null && info.getName() != null) {
            pending.add(info);
        }
    }

    public synchronized void commit() {
        if (pending.isEmpty()) {
            return;
        }
        Context context = AppContext.getInstance().getApp();
        if (context == null) {
            Logger.warn(TAG_LOG, "commit: no context, tokens kept pending");
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        for (PushTokenInfo info : pending) {
            editor.putString(info.getName(), info.getValue());
        }
        editor.apply();
        pending.clear();
    }
}
