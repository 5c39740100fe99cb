/*
 * Maps the app's integer language index to a language tag string.
 */
package com.teltania.android.app_core.api;

public class LanguageCodes extends RestApiBase {
    /**
     * Indices 0 to 11 map in order to zh-CN, en, ja, fr, ru, es, vi, hi, it, ko, de and th. Any
     * other value, for example 12 or -1, returns "", which callers should treat as unsupported.
     */
    public static String languageCode(int languageType) {
        String languageCode = "";

        switch (languageType)
        {
            case 0:
                languageCode = "zh-CN";
                break;
            case 1:
                languageCode = "en";
                break;
            case 2:
                languageCode = "ja";
                break;
            case 3:
                languageCode = "fr";
                break;
            case 4:
                languageCode = "ru";
                break;
            case 5:
                languageCode = "es";
                break;
            case 6:
                languageCode ="vi";
                break;
            case 7:
                languageCode = "hi";
                break;
            case 8:
                languageCode = "it";
                break;
            case 9:
                languageCode = "ko";
                break;
            case 10:
                languageCode = "de";
                break;
            case 11:
                languageCode = "th";
                break;
        }

        return languageCode;
    }
}
