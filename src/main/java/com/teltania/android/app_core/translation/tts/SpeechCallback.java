/*
 * Receiver for speech playback events from a synthesizer: start, voice begin, pause, resume,
 * finish, and failure with a code and message.
 */
package com.teltania.android.app_core.translation.tts;

public interface SpeechCallback {
    public void onSpeechFinished();
    public void onSpeechFailed(int code, String msg);
    public void onVoiceResumed();
    public void onSpeechStarted();
    public void onVoicePaused();
    public void onVoiceBegin();
}
