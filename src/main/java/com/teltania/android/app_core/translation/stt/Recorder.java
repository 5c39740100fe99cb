package com.teltania.android.app_core.translation.stt;

import java.io.File;

/**
 * Records one utterance to a file for an SttEngine. finish(true) ends the recording and hands the
 * file to startRecognition; stopRecording ends it without recognition.
 */
public interface Recorder {

    interface SttEngine {
        /** A message from the recorder about a recording that gave nothing to recognize. */
        void deliverText(String text);

        void onError(int error);

        void startRecognition(File audioFile);

        void onRecordStart();

        /** The loudness heard just now while recording (the recording dialog shows it). */
        void onVolume(int level);
    }

    int ERROR_START = 1;
    int ERROR_RECORD = 2;

    void startRecording();

    void finish(boolean recognize);

    void stopRecording();

    void release();
}
