/*
 * Builds a text translator: the language arguments are not consulted, so every call returns a new
 * CloudTextTranslator wired to the given callback.
 */
package com.teltania.android.app_core.translation.text;

import com.teltania.android.app_core.translation.text.cloud.CloudTextTranslator;

public class TextTranslatorFactory {

    public static TextTranslator create(int lang, int fromLang, TranslationCallback callback)
    {
        TextTranslator trans = new CloudTextTranslator();
        trans.setCallback(callback);
        return trans;
    }
}
