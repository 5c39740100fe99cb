/*
 * Receiver for translation outcomes: a start, then either the target language and text or an error
 * code and message.
 */
package com.teltania.android.app_core.translation.text;

public interface TranslationCallback {
    public void onTranslationFailed(int code, String msg);
    public void onTranslationFinished(int fromLang, String text);
    public void onTranslationStart();
}
