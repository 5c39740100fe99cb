/*
 * Chooses and caches a text-to-speech engine per language. On LOLLIPOP and later, a static
 * initializer starts the platform TextToSpeech. Once it reports success, the initializer records
 * language 0 as supported and registers each available locale whose language is "zh" with
 * AndroidSpeechSynthesizer. getEngine maps a language to an engine key through getEngineName and
 * reuses the cached engine for that key unless it is mid-speech. Otherwise it creates, initializes
 * and caches a new engine. When no engine results, it logs an unavailable event and returns null.
 */
package com.teltania.android.app_core.translation.tts;

import android.os.Build;
import android.speech.tts.TextToSpeech;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.model.UserEvent;
import com.teltania.android.app_core.translation.LanguageUtil;
import com.teltania.android.app_core.translation.xunfei.AndroidSpeechSynthesizer;
import com.teltania.android.app_core.translation.xunfei.GoogleBridgeSpeechSynthesizer;
import com.teltania.android.app_core.translation.xunfei.GoogleSpeechSynthesizer;
import com.teltania.android.app_core.translation.xunfei.XunfeiTtsEngine;
import com.teltania.android.app_core.userevent.UserEventManager;
import com.teltania.android.app_core.util.Logger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;

public class TtsEngineFactory {
	/**
	 * Holds one cached engine per key such as "ANDROID" or "GOOGLE"; an engine that is still
	 * speaking is dropped from here rather than interrupted.
	 */
	static Hashtable<String, SpeechSynthesizer2> engines = new Hashtable<String, SpeechSynthesizer2>();
    static TextToSpeech ttsEngine=null;
	/**
	 * Filled asynchronously by the initializer's onInit. Until then it is empty, so every language
	 * is routed to GOOGLE or GOOGLE_BRIDGE.
	 */
	static ArrayList<Integer> supportedLangs = new ArrayList<Integer>();

    public static boolean isKnownLanguage(int lang)
    {
        switch (lang)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                return true;
            default:
                return false;
        }
    }
	static
	{
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
        {
            ttsEngine = new TextToSpeech(AppContext.getInstance().getApp(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if(status== TextToSpeech.SUCCESS)
                    {
                        if (TtsEngineFactory.ttsEngine!=null)
                        {
                            // Any exception while listing locales is caught and ignored, leaving
                            // supportedLangs as far as it had been filled.
                            try
                            {
                                Set<Locale> locales = TtsEngineFactory.ttsEngine.getAvailableLanguages();
                                if (locales!=null)
                                {
                                    for (Locale locale:locales)
                                    {
                                        Logger.debug("TTSEngineFactory","supported locale,lang:"+locale.getLanguage()+",country:"+locale.getCountry()+",str:"+locale.toString());
                                        // Each matching locale adds another 0 and overwrites the
                                        // previous registration, so the last "zh" locale listed is
                                        // the one AndroidSpeechSynthesizer uses. The repeated 0
                                        // entries do not change the contains check in
                                        // getEngineName.
                                        if (locale.getLanguage().equalsIgnoreCase("zh"))
                                        {
                                            supportedLangs.add(0);
                                            AndroidSpeechSynthesizer.registerLocale(0, locale);
                                        }
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                            }

                        }
                    }
                }
            });
        }
	}

    public static SpeechSynthesizer2 getEngine(int lang)
    {
        SpeechSynthesizer2 engine = null;

        String useEngine = getEngineName(lang);
        if (useEngine==null)
        {
            reportUnavailable(lang);
            return null;
        }

        engine = engines.get(useEngine);

        // A cached engine that is still speaking is evicted and replaced, so the new request gets
        // its own instance and the old one can keep playing; e.g. two quick requests for the same
        // key yield two engines.
        if (engine!=null&&engine.isSpeaking())
        {
            engines.remove(useEngine);
            engine = null;
        }

        if (engine==null)
        {
            // init engine
            if ("ANDROID".equals(useEngine))
            {
                engine  = new AndroidSpeechSynthesizer();
                engine.init2();;
            }
            else if ("XUNFEI".equals(useEngine))
            {
                engine = new XunfeiTtsEngine();
                engine.init2();
            }
            else if ("GOOGLE".equals(useEngine))
            {
                engine = new GoogleSpeechSynthesizer();
                engine.init2();
            }
            else if ("GOOGLE_BRIDGE".equals(useEngine))
            {
                engine = new GoogleBridgeSpeechSynthesizer();
                engine.init2();
            }

            // Reached only when the key matches none of the branches above.
            if (engine==null)
            {
                reportUnavailable(lang);
                return null;
            }

            // add for TTS
            engines.put(useEngine, engine);
        }

        return engine;
    }

    /**
     * Languages registered from the platform engine use ANDROID. Any other language goes to GOOGLE
     * or GOOGLE_BRIDGE, depending on the app's stored query flag.
     */
    static String getEngineName(int lang)
    {
        if (supportedLangs.contains(lang))
        {
            return "ANDROID";
        }
        else
        {
            boolean useGoogle = AppContext.getInstance().loadQueryFlag();
            if (useGoogle)
            {
                return "GOOGLE";

            }
            else
            {
                return "GOOGLE_BRIDGE";
            }

        }
    }

    /**
     * Logs a failure event with target "NA" and a time of zero, since no engine ran.
     */
    static void reportUnavailable(int lang)
    {
        UserEvent event = new UserEvent();
        event.setEventName("translation_t2s_failed");
        event.setTarget("NA");
        event.setTarget2(LanguageUtil.getLanguageName(lang));

        Hashtable<String, Object> extra = new Hashtable<String, Object>();

        extra.put("error_msg","TTS Engine is not avalaible for language");

        extra.put("time", 0);

        event.setTarget3FromMap(extra);

        UserEventManager.getInstance().addEvent(event);
    }
}
