// Stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud, not served by any registry):
// recognition session callbacks.
package com.iflytek.cloud;

import android.os.Bundle;

public interface RecognizerListener {
    void onBeginOfSpeech();

    void onEndOfSpeech();

    void onResult(RecognizerResult results, boolean isLast);

    void onVolumeChanged(int volume, byte[] data);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);

    void onError(SpeechError error);
}
