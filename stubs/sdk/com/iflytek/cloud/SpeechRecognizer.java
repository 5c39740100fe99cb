// Stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud, not served by any registry):
// the cloud recognizer. There is no iFlytek service here: the engine initializes, and every
// session ends at once with ERROR_NO_SERVICE through the listener's onError.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechRecognizer extends SpeechEngine {
    public static final int ERROR_NO_SERVICE = 21001;

    private boolean listening;

    private SpeechRecognizer(InitListener initListener) {
        super(initListener);
    }

    public static SpeechRecognizer createRecognizer(Context context, InitListener initListener) {
        return new SpeechRecognizer(initListener);
    }

    public int startListening(final RecognizerListener listener) {
        listening = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listening) {
                    listening = false;
                    listener.onError(new SpeechError(ERROR_NO_SERVICE, "speech service not available"));
                }
            }
        });
        return 0;
    }

    public void stopListening() {
        listening = false;
    }

    public void cancel() {
        listening = false;
    }

    public boolean destroy() {
        listening = false;
        return true;
    }
}
