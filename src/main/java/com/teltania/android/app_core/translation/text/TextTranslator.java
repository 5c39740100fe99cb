/*
 * Base for text translators. A subclass's translate does the work and reports back through
 * onTranslationStart, then either onTranslationFinished or onTranslationFailed. Those hooks log a
 * usage event tagged with the engine name and the language pair. They time the request from the
 * instant onTranslationStart recorded, and they forward the outcome to the TranslationCallback
 * when one is set. The start time is a single field per instance, so onTranslationStart must run
 * before the matching finish or failure for the recorded time to mean anything.
 */
package com.teltania.android.app_core.translation.text;

import android.util.Log;

import com.teltania.android.app_core.model.UserEvent;
import com.teltania.android.app_core.translation.LanguageUtil;
import com.teltania.android.app_core.userevent.UserEventManager;

import java.util.Hashtable;

public abstract class TextTranslator {
    public TranslationCallback getCallback() {
        return callback;
    }

    /**
     * Optional. Each hook checks it for null before forwarding, so a translator with no callback
     * still logs its events.
     */
    TranslationCallback callback;
    public abstract void translate(int from, int to, String text);
    public abstract String getEngineName();

    public void setCallback(TranslationCallback callback) {
        this.callback = callback;
    }

    static final String TAG = "a";

    /**
     * Stays zero until onTranslationStart runs, so a result reported without a start would log the
     * full current epoch time in milliseconds.
     */
    long startTime = 0;
    public void onTranslationFailed(int code, String msg, int fromLang, String text, int toLang) {
        Log.d(TAG,"onTranslationFailed, code:"+code+",msg:"+msg);
        UserEvent event = new UserEvent();
        event.setEventName("translation_t2t_failed");
        event.setTarget(getEngineName());
        event.setTarget2(LanguageUtil.getLanguageName(fromLang)+"/"+ LanguageUtil.getLanguageName(toLang));

        Hashtable<String, Object> extra = new Hashtable<String, Object>();

        extra.put("error_msg", msg);
        extra.put("original_text", text);

        // Elapsed milliseconds since onTranslationStart; e.g. a start at 1000 and a failure at
        // 1800 record 800.
        long time = System.currentTimeMillis() - startTime;
        extra.put("time", new Long(time));

        event.setTarget3FromMap(extra);

        UserEventManager.getInstance().addEvent(event);

        if (getCallback()!=null)
        {
            getCallback().onTranslationFailed(code, msg);
        }

    }

    public void onTranslationFinished(int fromLang, String originalText, int lang, String text) {
        Log.d(TAG,"onTranslationFinishedint");
        UserEvent event = new UserEvent();
        event.setEventName("translation_t2t");
        event.setTarget(getEngineName());
        event.setTarget2(LanguageUtil.getLanguageName(fromLang)+"/"+ LanguageUtil.getLanguageName(lang));

        Hashtable<String, Object> extra = new Hashtable<String, Object>();
        extra.put("original_text", originalText);
        extra.put("translated_text", text);

        long time = System.currentTimeMillis() - startTime;
        extra.put("time", new Long(time));

        event.setTarget3FromMap(extra);

        UserEventManager.getInstance().addEvent(event);

        if (getCallback()!=null)
        {
            // Only the target language and the translated text go to the callback; the source
            // language and original text appear only in the logged event.
            getCallback().onTranslationFinished(lang, text);
        }
    }

    public void onTranslationStart() {
        Log.d(TAG,"onTranslationStart");

        startTime = System.currentTimeMillis();

        if (getCallback()!=null)
        {
            getCallback().onTranslationStart();
        }
    }
}
