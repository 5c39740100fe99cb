// Stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud, not served by any registry):
// the cloud synthesizer. It plays no sound: a session begins and completes at once through the
// listener; pause and stop end it early.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class SpeechSynthesizer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HashMap<String, String> params = new HashMap<String, String>();
    private SynthesizerListener current;

    private SpeechSynthesizer(final InitListener initListener) {
        if (initListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    initListener.onInit(0);
                }
            });
        }
    }

    public static SpeechSynthesizer createSynthesizer(Context context, InitListener initListener) {
        return new SpeechSynthesizer(initListener);
    }

    public boolean setParameter(String key, String value) {
        if ("params".equals(key) && value == null) {
            params.clear();
        } else {
            params.put(key, value);
        }
        return true;
    }

    public int startSpeaking(String text, final SynthesizerListener listener) {
        current = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (current != listener) return;
                listener.onSpeakBegin();
                listener.onSpeakProgress(100, 0, 0);
                current = null;
                listener.onCompleted(null);
            }
        });
        return 0;
    }

    public boolean isSpeaking() {
        return current != null;
    }

    public void pauseSpeaking() {
        SynthesizerListener listener = current;
        current = null;
        if (listener != null) {
            listener.onSpeakPaused();
        }
    }

    public void stopSpeaking() {
        current = null;
    }

    public boolean destroy() {
        current = null;
        return true;
    }
}
