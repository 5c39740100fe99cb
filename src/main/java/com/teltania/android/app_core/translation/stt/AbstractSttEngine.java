package com.teltania.android.app_core.translation.stt;

import com.teltania.android.app_core.util.Logger;

import java.io.File;

/**
 * Base of the speech-to-text engines. startListening records in the given language,
 * stopListening ends the recording and recognizes it, cancel drops it, destroy frees the engine.
 * The engines report through the notify methods, which reach the SpeechListener.
 */
public abstract class AbstractSttEngine {

    SpeechListener listener;

    public void initialize() {
    }

    public void destroy() {
        listener = null;
    }

    public abstract void startListening(int languageIndex);

    public abstract void stopListening();

    public abstract void cancel();

    public abstract String getEngineName();

    public void onVolume(int level) {
        if (listener != null) {
            listener.onSTTVolumeChanged(level);
        }
    }

    protected void notifyRecordStart() {
        if (listener != null) {
            listener.onSTTListeningStart();
        }
    }

    protected void notifyRecordStop() {
        if (listener != null) {
            listener.onSTTListeningSucc();
        }
    }

    protected void notifyError(String message, int code) {
        if (listener != null) {
            listener.onSTTListeningFail(message, code);
        }
    }

    protected void notifyRecorderError(int error) {
        if (listener != null) {
            listener.onSTTListeningFail("recorder error:" + error, error);
        }
    }

    protected void notifyRecognitionStart() {
        if (listener != null) {
            listener.onSTTProcessStart();
        }
    }

    protected void notifyResult(int languageIndex, String text) {
        if (listener != null) {
            listener.onSTTProcessSucc(text);
        }
    }

    protected void notifyFailure(int errorCode, String message, int detailCode) {
        if (listener != null) {
            listener.onSTTProcessFail(errorCode, message, detailCode);
        }
    }

    protected void reportLog(String message, File audioFile) {
        Logger.info("STT" + getEngineName(), message + (audioFile == null ? "" : ", file:" + audioFile.getName() + "(" + audioFile.length() + ")"));
    }
}
