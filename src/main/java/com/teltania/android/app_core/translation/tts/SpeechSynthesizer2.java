/*
 * Base for text-to-speech engines. Subclasses implement speak and stop, and call the public on*
 * hooks as playback progresses. The hooks keep the speaking flag that TtsEngineFactory reads when
 * deciding whether a cached engine can be reused. They also log finish and failure events with the
 * engine name, language and elapsed time, and forward each event to the SpeechCallback when one is
 * set. onSpeechStarted records the start time, so it must precede the matching finish or failure.
 */
package com.teltania.android.app_core.translation.tts;

import android.widget.Toast;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.model.UserEvent;
import com.teltania.android.app_core.translation.LanguageUtil;
import com.teltania.android.app_core.userevent.UserEventManager;
import com.teltania.android.app_core.util.Logger;

import java.util.Hashtable;

public abstract class SpeechSynthesizer2 {
    /**
     * True from onSpeechStarted or onVoiceResumed until onSpeechFinished, onSpeechFailed or
     * onVoicePaused; onVoiceBegin leaves it unchanged.
     */
    boolean speaking = false;

    public SpeechCallback getCallback() {
        return callback;
    }

    SpeechCallback callback;

    /**
     * Subclasses override this to build their engine and then call it through super, which clears
     * the speaking flag.
     */
    public void init2() {
        speaking = false;
    }

    public boolean isSpeaking()
    {
        return speaking;
    }

    public abstract void speak(int lang, String text);
    public abstract void stop();
    public abstract String getEngineName();

    public void setCallback(SpeechCallback callback) {
        this.callback = callback;
    }

    static final String TAG = "a";

    /**
     * Set by onSpeechStarted. Finish and failure events report now minus this value; e.g. a start
     * at 5000 and a finish at 7200 log 2200 ms.
     */
    long startTime = 0;


    public void onSpeechStarted(int lang, String text) {
        Logger.debug(TAG,"onTTSStart:"+getEngineName());
        startTime = System.currentTimeMillis();
        speaking = true;

        if (getCallback()!=null)
        {
            getCallback().onSpeechStarted();
        }

        // Only in the app's special mode is the engine name also shown as a short toast.
        if (AppContext.getInstance().isSpecialMode())
        {
            Toast.makeText(AppContext.getInstance().getApp(), "TTS Engine:"+getEngineName(), Toast.LENGTH_SHORT).show();
        }
    }

    public void onSpeechFailed(int code, String msg, int lang, String text) {
        Logger.debug(TAG,"onTTSFailed, code:"+code+",msg:"+msg+","+
              getEngineName()+", language:"+lang);
        speaking = false;

        // Failure is logged even when it happens before any audio plays, such as for an
        // unsupported language.
        UserEvent event = new UserEvent();
        event.setEventName("translation_t2s_failed");
        event.setTarget(getEngineName());
        event.setTarget2(LanguageUtil.getLanguageName(lang));

        Hashtable<String, Object> extra = new Hashtable<String, Object>();

        extra.put("error_msg", msg);

        long time = System.currentTimeMillis() - startTime;
        extra.put("time", new Long(time));

        event.setTarget3FromMap(extra);

        UserEventManager.getInstance().addEvent(event);

        if (getCallback()!=null)
        {
            getCallback().onSpeechFailed(code, msg);
        }
    }

    public void onSpeechFinished(int lang, String text) {
        Logger.debug(TAG,"onTTSFinished"+ getEngineName());
        speaking = false;
        UserEvent event = new UserEvent();
        event.setEventName("translation_t2s");
        event.setTarget(getEngineName());
        event.setTarget2(LanguageUtil.getLanguageName(lang));

        Hashtable<String, Object> extra = new Hashtable<String, Object>();
        // Success events carry the spoken text; failure events carry only the error message.
        extra.put("text", text);

        long time = System.currentTimeMillis() - startTime;
        extra.put("time", new Long(time));

        event.setTarget3FromMap(extra);

        UserEventManager.getInstance().addEvent(event);

        if (getCallback()!=null)
        {
            getCallback().onSpeechFinished();
        }
    }

    public void onVoiceBegin() {
        Logger.debug(TAG,"onTTSVoiceBegin"+getEngineName());
        if (getCallback()!=null)
        {
            getCallback().onVoiceBegin();
        }
    }

    public void onVoicePaused() {
        Logger.debug(TAG,"onTTSVoicePaused"+getEngineName());
        speaking = false;

        if (getCallback()!=null)
        {
            getCallback().onVoicePaused();
        }
    }

    public void onVoiceResumed() {
        Logger.debug(TAG,"onTTSVoiceResume"+getEngineName());
        speaking = true;

        if (getCallback()!=null)
        {
            getCallback().onVoiceResumed();
        }
    }
}
