/*
 * Maps integer language codes to flag drawables and display names, and supplies a fixed display
 * order of those codes. The order list is built once on first request and cached in a static
 * field; the two lookup methods are plain switches over the same code values.
 */
package com.teltania.android.app_core.translation;

import com.teltania.android.app_core.R;

import java.util.ArrayList;

public class LanguageUtil {
    /**
     * Shared cache for getLanguageOrder; stays null until that method is first called, then holds
     * the same list for the life of the process.
     */
    static ArrayList<Integer> languageOrder = null;

    /**
     * Returns the cached list itself rather than a copy, so a caller that edits it changes the
     * order every later caller sees.
     */
    public static ArrayList<Integer> getLanguageOrder() {
        if (languageOrder == null) {
            languageOrder = new ArrayList<Integer>();
            // Insertion order is the display order and differs from the numeric codes; for example
            // Korean is fourth in the list but has code 9.
            languageOrder.add(LANGUAGE_CHINESE);
            languageOrder.add(LANGUAGE_ENGLISH);
            languageOrder.add(LANGUAGE_JAPAN);
            languageOrder.add(LANGUAGE_KOREAN);
            languageOrder.add(LANGUAGE_FRENCH);
            languageOrder.add(LANGUAGE_ITALY);
            languageOrder.add(LANGUAGE_GERMAN);
            languageOrder.add(LANGUAGE_RUSSIA);
            languageOrder.add(LANGUAGE_SPANISH);
            languageOrder.add(LANGUAGE_VIETNAME);
            languageOrder.add(LANGUAGE_THAI);
        }
        return languageOrder;
    }

    /**
     * Codes are not numbered in declaration order; they are the values the switches below match
     * on, so LANGUAGE_KOREAN (9) resolves to flag_korea.
     */
    public static final int LANGUAGE_CHINESE = 0;
    public static final int LANGUAGE_ENGLISH = 1;
    public static final int LANGUAGE_JAPAN = 2;
    public static final int LANGUAGE_KOREAN = 9;
    public static final int LANGUAGE_FRENCH = 3;
    public static final int LANGUAGE_ITALY = 8;
    public static final int LANGUAGE_SPANISH = 5;
    public static final int LANGUAGE_GERMAN = 10;
    public static final int LANGUAGE_RUSSIA = 4;
    public static final int LANGUAGE_VIETNAME = 6;
    public static final int LANGUAGE_THAI = 11;


    /**
     * Matches on literal values equal to the constants above; value 7 also has an entry here
     * although no constant names it.
     */
    public static int getFlagResource(int language) {
        switch (language) {
            case 0:
                return R.drawable.flag_china;
            case 1:
                return R.drawable.flag_england;
            case 2:
                return R.drawable.flag_japan;
            case 3:
                return R.drawable.flag_france;
            case 4:
                return R.drawable.flag_russia;
            case 5:
                return R.drawable.flag_spain;
            case 6:
                return R.drawable.flag_vietnam;
            case 7:
                return R.drawable.flag_england;
            case 8:
                return R.drawable.flag_italy;
            case 9:
                return R.drawable.flag_korea;
            case 10:
                return R.drawable.flag_german;
            case 11:
                return R.drawable.flag_thailand;
            default:
                // Unknown codes give 0 rather than a drawable id, so callers must check before
                // passing the result to an image setter.
                return 0;
        }
    }
    /**
     * Returns a Chinese display name for each code, and an empty string for any code not listed.
     */
    public static String getLanguageName(int language) {
        switch (language) {
            case 0:
                return "中文";
            case 1:
                return "英语";
            case 2:
                return "日语";
            case 3:
                return "法语";
            case 4:
                return "俄语";
            case 5:
                return "西班牙语";
            case 6:
                return "越南语";
            case 7:
                return "印地语";
            case 8:
                return "意大利语";
            case 9:
                return "韩语";
            case 10:
                return "德语";
            case 11:
                return "泰语";
            default:
                return "";
        }
    }

    public static boolean isVoiceAvailable(int language) {
        return false;
    }
}
