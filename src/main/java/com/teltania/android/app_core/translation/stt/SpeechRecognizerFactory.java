package com.teltania.android.app_core.translation.stt;

import android.text.TextUtils;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.api.LanguageCodes;
import com.teltania.android.app_core.translation.stt.engine.GoogleBridgeSttEngine;
import com.teltania.android.app_core.translation.stt.engine.GoogleSttEngine;

/**
 * Picks the recognizer for a language the way TtsEngineFactory picks the synthesizer: the Google
 * service when it is reachable (loadQueryFlag), otherwise the bridge.
 */
public class SpeechRecognizerFactory {

    public static boolean isSupported(int languageIndex) {
        return !TextUtils.isEmpty(LanguageCodes.languageCode(languageIndex));
    }

    public static AbstractSttEngine create(int languageIndex, SpeechListener listener) {
        if (!isSupported(languageIndex)) {
            return null;
        }
        AbstractSttEngine engine;
        if (AppContext.getInstance().loadQueryFlag()) {
            engine = new GoogleSttEngine();
        } else {
            engine = new GoogleBridgeSttEngine();
        }
        engine.listener = listener;
        engine.initialize();
        return engine;
    }
}
