/*
 * Speaks text through the platform TextToSpeech engine. init2 creates the engine, whose
 * asynchronous onInit moves state from 0 to 1 or 2. A speak call that arrives while state is 0 is
 * parked through the pending flag, then replayed from onInit, or failed there if initialization
 * fails. Once the engine is ready, speak looks up the locale registered for the language, sets it
 * and queues the text. The utterance listener turns the engine's start, done and error reports
 * into the base class hooks.
 */
package com.teltania.android.app_core.translation.xunfei;

import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.translation.tts.SpeechSynthesizer2;
import com.teltania.android.app_core.util.Logger;

import java.util.Hashtable;
import java.util.Locale;

public class AndroidSpeechSynthesizer extends SpeechSynthesizer2 {
	TextToSpeech tts;
	
	int language;
	String text;
	
	/**
	 * Shared by all instances and filled by TtsEngineFactory; a language without an entry cannot
	 * be spoken here.
	 */
	static Hashtable<Integer, Locale> localeMap = new Hashtable<Integer,Locale>();

	int state = 0; // 0: not init, 1: initialized, 2: init failed

    /**
     * Set when speak arrives before initialization finishes. It also keeps onSpeechStarted from
     * firing a second time when onInit replays the call.
     */
    boolean pending = false;

	public static void registerLocale(int lang, Locale locale)
	{
		localeMap.put(lang, locale);
	}

    UtteranceProgressListener progressListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
            onVoiceBegin();
        }

        @Override
        public void onDone(String utteranceId) {

            // Language and text come from the fields set by the latest speak call, not from the
            // utterance id.
            onSpeechFinished(language, text);
        }

        @Override
        public void onError(String utteranceId) {
            onSpeechFailed(1, "TTS failed", language, text);
        }
    };


    @Override
    public void init2()
    {
        Log.d("TTSAndroid","init");
        state = 0;
        tts = new TextToSpeech(AppContext.getInstance().getApp(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                Log.d("TTSAndroid","onInit");
                if (status != TextToSpeech.ERROR)
                {
                    // Below LOLLIPOP the engine is treated as failed, since the four-argument
                    // speak used below needs that API level.
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                    {
                        state = 1;
                        tts.setOnUtteranceProgressListener(progressListener);
                        if (pending)
                        {
                            // Replays the parked request. pending is still true at this point, so
                            // speak skips onSpeechStarted and then clears the flag.
                            speak(language, text);
                        }

                        Log.d("TTSAndroid","TextToSpeech init succ;");
                    }
                    else
                    {
                        state = 2;
                        if (pending)
                        {
                            pending = false;
                            onSpeechFailed(1, "TTS init failed", language, text);
                        }

                        Log.d("TTSAndroid","TextToSpeech init fail;");

                    }
                }
                else
                {
                    state = 2;
                    if (pending)
                    {
                        pending = false;
                        onSpeechFailed(1, "TTS init failed", language, text);
                    }

                    Log.d("TTSAndroid","TextToSpeech init fail;");
                }
            }
        });

        // Clears the speaking flag once the engine object exists; onInit is delivered later by the
        // platform.
        super.init2();
    }

	@Override
	public void speak(int lang, String text) {
		this.text = text;
		this.language = lang;

        // Fires the start hook only for a fresh request; a replay from onInit already fired it
        // when the request was first parked.
        if (!pending)
        {
            onSpeechStarted(lang, text);
        }
		
		// After a failed init, the caller sees the start hook immediately followed by the failure.
		if (state == 2)
		{
            onSpeechFailed(1, "TTS init failed", language, text);
			return;
		}
        else if (state == 0)
        {
            // not initialized yet
            pending = true;
            return;
        }

        pending = false;
		
		Locale locale = getLocale(language);
		if (locale==null)
		{
            onSpeechFailed(1, "TTS failed, unsupported language", language, text);
			return;
		}
		
		int result = tts.setLanguage(locale);
		Logger.debug("TTSAndroid","set language, locale:"+locale.toString()+", lang:"+lang+", voice:"+tts.getVoice());
		
		// Missing voice data and an unsupported language both end the request before anything is
		// queued.
		if (result == TextToSpeech.LANG_MISSING_DATA
				|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
            onSpeechFailed(1, "TTS language is not supported", language, text);
			return;
		}
		
		// QUEUE_FLUSH drops anything still queued or playing. The fixed utterance id is not
		// checked by the listener.
		result = tts.speak(this.text, TextToSpeech.QUEUE_FLUSH, null, "exampleapp");
		if (result!=TextToSpeech.SUCCESS)
		{
            onSpeechFailed(1, "TTS failed", language, text);
			return;
		}
	}

	@Override
	public void stop() {
		// A parked request is cancelled by clearing the flag, so onInit will not replay it, and
		// the cancellation is reported as a pause.
		if (pending)
		{
			pending = false;
			onVoicePaused();
		}
		if (tts!=null)
		{
			if (state==1)
			{
				try
				{
					// Only an engine that is initialized and actually speaking is stopped and
					// reported paused; exceptions here are ignored.
					if (tts.isSpeaking())
					{
						tts.stop();
                        onVoicePaused();
					}
				}
				catch (Exception e)
				{
					
				}
			}
		}
	}

	Locale getLocale(int lang)
	{
		return localeMap.get(lang);
	}

	@Override
	public String getEngineName() {
		return "ANDROID";
	}

}
