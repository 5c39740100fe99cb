package com.teltania.android.app_core.translation.stt;

/**
 * Receives the events of one speech-to-text session: recording (listening) first, then
 * recognition (processing).
 */
public interface SpeechListener {
    void onSTTListeningStart();

    void onSTTListeningSucc();

    void onSTTListeningFail(String errorMessage, int errorCode);

    void onSTTVolumeChanged(int level);

    void onSTTProcessStart();

    void onSTTProcessSucc(String result);

    void onSTTProcessFail(int errorCode, String errorMessage, int detailCode);
}
