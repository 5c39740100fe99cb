/*
 * Holds one translated message, meaning its source text, translation, languages, side and status,
 * and drives both text translation and speech for it. retryTranslate asks TextTranslatorFactory
 * for a translator; that translator's callbacks flow through t2tListener into onTranslateSucceeded
 * or onTranslateFailed. On success the text is stored, optionally saved through TranslationDao,
 * and spoken right away if TtsEngineFactory knows the target language. Each state change updates
 * the status or speaking field first and only then notifies the single Listener, which a view
 * registers to redraw itself.
 */
package com.teltania.android.app_core.translation;

import android.util.Log;

import com.teltania.android.app_core.dao.TranslationDao;
import com.teltania.android.app_core.translation.tts.SpeechCallback;
import com.teltania.android.app_core.translation.tts.TtsEngineFactory;

//每次翻译相关的内容的抽象对象，包括翻译的文字和语音
public class TranslationItem {
    public static final String TAG = "b";

    /**
     * Lifecycle runs CREATED until retryTranslate, then TRANSLATING, then FAILED or TRANSLATED;
     * playVoice only speaks in TRANSLATED.
     */
    public static final int STATUS_CREATED = 0;
    public static final int STATUS_TRANSLATING = 1;
    public static final int STATUS_FAILED = 2;
    public static final int STATUS_TRANSLATED = 3;

    public String text;
    public String translatedText;
    public int historyId = 0;  //历史记录id，大于0时保存翻译结果
    public boolean isLeft = true;   //是否左消息，如果是左消息，则内容靠左，否则气泡内容靠右
    /**
     * Both default to Chinese, so callers must set them before retryTranslate, which hands them to
     * the translator factory.
     */
    public int fromLang = LanguageUtil.LANGUAGE_CHINESE, toLang = LanguageUtil.LANGUAGE_CHINESE;
    /**
     * True from onVoiceStarted until onVoiceFinished or onVoiceFailed; the message view reads it
     * to decide whether a click stops or plays speech.
     */
    public boolean speaking = false;
    public int status = STATUS_CREATED;

    public interface  Listener {
        void onTranslateStarted();
        void onTranslateSucceeded(String translatedText);
        void onTranslateFailed(int errorCode, String errorMessage);

        void onVoiceStarted();
        void onVoiceFinished();
        void onVoiceFailed(int errorCode, String errorMessage);
    }
    /**
     * Only one listener is held; setListener replaces it, and with null the callbacks still update
     * status and speaking but notify no one.
     */
    Listener listener = null;

    /**
     * The engine obtained by the most recent playVoice; stopVoice acts on this instance only.
     */
    com.teltania.android.app_core.translation.tts.SpeechSynthesizer2 ttsEngine;
    /**
     * Only finish, failure and pause reach the item, and a pause is reported as finished so
     * speaking is cleared; start events are ignored because playVoice already called
     * onVoiceStarted.
     */
    SpeechCallback ttsListener = new com.teltania.android.app_core.translation.tts.SpeechCallback() {
        @Override
        public void onSpeechFinished() {
            onVoiceFinished();
        }

        @Override
        public void onSpeechFailed(int errorCode, String errorReason) {
            onVoiceFailed(errorCode, errorReason);
        }

        @Override
        public void onSpeechStarted() {
        }

        @Override
        public void onVoiceBegin() {
        }

        @Override
        public void onVoicePaused() {
            onVoiceFinished();
        }

        @Override
        public void onVoiceResumed() {
        }
    };

    public TranslationItem(){

    }


    void onTranslateStarted() {
        status = STATUS_TRANSLATING;
        if (listener != null) {
            listener.onTranslateStarted();
        }
    }

    void onTranslateFailed(int errorCode, String errorMessage) {
        status = STATUS_FAILED;
        if (listener != null) {
            listener.onTranslateFailed(errorCode, errorMessage);
        }

    }

    /**
     * Fields are set before the listener runs, so it sees STATUS_TRANSLATED. Persisting and
     * auto-play follow, and auto-play fires a second round of voice callbacks after the success
     * callback.
     */
    void onTranslateSucceeded(int resultType, String translatedText) {
        this.translatedText = translatedText;
        status = STATUS_TRANSLATED;

        if (listener != null) {
            listener.onTranslateSucceeded(translatedText);
        }
        // History is saved only for ids above zero; the default 0 means the item is not stored.
        if (historyId > 0) {
            TranslationDao.updateTranslatedText(historyId, this.translatedText);
        }
        if (TtsEngineFactory.isKnownLanguage(toLang)) {
            playVoice();
        }
    }

    void onVoiceStarted() {
        speaking = true;
        if (listener != null) {
            listener.onVoiceStarted();
        }
    }

    void onVoiceFinished() {
        speaking = false;
        if (listener != null) {
            listener.onVoiceFinished();
        }
    }

    void onVoiceFailed(int errorCode, String errorMessage) {
        speaking = false;
        if (listener != null) {
            listener.onVoiceFailed(errorCode, errorMessage);
        }
    }

    /**
     * Start is ignored because retryTranslate already moved the status to TRANSLATING before the
     * translator was created.
     */
    com.teltania.android.app_core.translation.text.TranslationCallback t2tListener = new com.teltania.android.app_core.translation.text.TranslationCallback() {
        @Override
        public void onTranslationFinished(int resultCode, String resultText) {
            onTranslateSucceeded(resultCode, resultText);
        }

        @Override
        public void onTranslationStart() {
        }

        @Override
        public void onTranslationFailed(int errorCode, String errorReason) {
            onTranslateFailed(errorCode, errorReason);

        }
    };

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * onVoiceStarted fires before any check, so a call in the wrong state or with no engine
     * produces a started callback followed by a failed one with code 1, leaving speaking false.
     */
    public void playVoice() {
        onVoiceStarted();
        if (status != STATUS_TRANSLATED) {
            onVoiceFailed(1, "status is not right");
            return ;
        }
        ttsEngine = TtsEngineFactory.getEngine(toLang);
        if (ttsEngine != null) {
            // Stops whatever that engine is currently saying, then points its callback at this
            // item before speaking the stored translation.
            ttsEngine.stop();
            ttsEngine.setCallback(ttsListener);
            ttsEngine.speak(toLang, translatedText);
        }
        else {
            Log.d(TAG, "no tts engine found, ignore");
            onVoiceFailed(1, "no tts engine is avaiable for this language");
        }
    }
    /**
     * Does nothing if playVoice never obtained an engine; speaking is only cleared later through
     * the engine's callbacks.
     */
    public void stopVoice() {
        if (ttsEngine != null) {
            ttsEngine.stop();
        }

    }

    /**
     * Serves as both the first translation and the retry. Each call creates a fresh translator,
     * and if the factory returns null the item fails at once with code 1.
     */
    public void retryTranslate() {
        onTranslateStarted();
        com.teltania.android.app_core.translation.text.TextTranslator translator = com.teltania.android
                .app_core.translation.text.TextTranslatorFactory
                .create(fromLang, toLang, t2tListener);
        if (translator == null) {
            onTranslateFailed(1, "no T2T engine is available");
            return ;
        }
        translator.translate(fromLang, toLang, text);
    }

}
