// Stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud, not served by any registry):
// what the recognizer and the synthesizer share: the engine reports its start to the
// InitListener on the main thread and keeps the parameters it is given.
package com.iflytek.cloud;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

class SpeechEngine {
    final Handler handler = new Handler(Looper.getMainLooper());
    private final HashMap<String, String> params = new HashMap<String, String>();

    SpeechEngine(final InitListener initListener) {
        if (initListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    initListener.onInit(0);
                }
            });
        }
    }

    public boolean setParameter(String key, String value) {
        if ("params".equals(key) && value == null) {
            params.clear();
        } else {
            params.put(key, value);
        }
        return true;
    }
}
