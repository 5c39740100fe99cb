package com.teltania.android.app_core.util;

/**
 * Ids of the analytics events that the app reports through MobclickAgent.onEvent.
 */
public class AnalyticsEvents {
    public static final String openTranslationWindow = "openTranslationWindow";
    public static final String translateTextInput = "translateTextInput";
    public static final String translateAudioInput = "translateAudioInput";
    public static final String siteSceneFavorite = "siteSceneFavorite";
    public static final String reviewPopup = "reviewPopup";
    public static final String reviewGo = "reviewGo";
    public static final String reviewDeny = "reviewDeny";
    public static final String reviewPostpone = "reviewPostpone";
}
