// Stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud, not served by any registry):
// the cloud synthesizer. It plays no sound: a session begins and completes at once through the
// listener; pause and stop end it early.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechSynthesizer extends SpeechEngine {
    private SynthesizerListener current;

    private SpeechSynthesizer(InitListener initListener) {
        super(initListener);
    }

    public static SpeechSynthesizer createSynthesizer(Context context, InitListener initListener) {
        return new SpeechSynthesizer(initListener);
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
