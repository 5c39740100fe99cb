/*
 * Speaks text by streaming audio from a remote synthesis service through a MediaPlayer. state is 0
 * when idle, 1 while the player prepares the URL, and 2 once playback starts. The player's
 * prepared, completion and error listeners advance state and call the base class hooks. speak
 * stops any request in progress, builds the URL from the encoded text and the language code, and
 * starts asynchronous preparation. stop undoes whichever stage is active.
 */
package com.teltania.android.app_core.translation.xunfei;

import android.media.MediaPlayer;

import com.teltania.android.app_core.api.LanguageCodes;
import com.teltania.android.app_core.translation.tts.SpeechSynthesizer2;
import com.teltania.android.app_core.util.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class GoogleBridgeSpeechSynthesizer extends SpeechSynthesizer2 {
	MediaPlayer player = null;
	String currentUrl = "";
	int language = 0;
	String text = "";
	int state = 0;
	
	@Override
	public void init2()
	{
		player = new MediaPlayer();
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.debug("TTSGoogleBridge","MediaPlayer onError");

				state = 0;
                onSpeechFailed(1, "error playing audio:"+currentUrl, language, text);
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener and report success.
				return true;
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
                Logger.debug("TTSGoogleBridge","MediaPlayer onCompletion");

                state = 0;
				onSpeechFinished(language, text);
			}
		});

        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Logger.debug("TTSGoogleBridge","MediaPlayer.OnPrepared");
                state = 2;
                onVoiceBegin();
                player.start();
            }
        });

		// Clears the speaking flag after the listeners are attached; state is reset to idle last.
		super.init2();
		
		this.state = 0;
	}
	@Override
	public void speak(int lang, String text) {
		onSpeechStarted(lang, text);

        Logger.debug("TTSGoogleBridge","speak");

        // A request still preparing or playing is stopped first, which reports it as paused.
        if (state!=0)
		{
			stop();
		}
		
		this.language = lang;
		this.text = text;

		String url = null;
		try {
			// The text is URL-encoded as UTF-8, e.g. "good day" becomes "good+day"; the language
			// is sent as the code LanguageCodes gives for it.
			url = "http://bridgetts.example/synthesize?text="+URLEncoder.encode(text, "utf8")+"&lang="+LanguageCodes.languageCode(lang);
		} catch (UnsupportedEncodingException e) {
			onSpeechFailed(1, "UnsupportedEncodingException", language, text);
			return;
		}
		
		currentUrl = url;
		// reset returns the player to its idle state, which setDataSource needs after an earlier
		// request.
		player.reset();

		try {
			player.setDataSource(url);
		} catch (IOException e) {
            Logger.error("TTSGoogleBridge", "exception", e);

			state = 0;
            onSpeechFailed(1, "Fail to TTS audio:"+url, language, text);
			return;
		}
		
		state = 1;
		// Preparation runs in the background; onPrepared later sets state 2, fires onVoiceBegin
		// and starts playback.
		player.prepareAsync();

	}

	@Override
	public void stop() {
        Logger.debug("TTSGoogleBridge","stop");
        // While the player is preparing, reset is what abandons the pending load.
        if (state==1)
		{
			// in progress of getting audio file
            Logger.debug("TTSGoogleBridge","reset mediaplayer");
            player.reset();
			state = 0;
            onVoicePaused();
		}
		else if (state==2)
		{
			// playing
            Logger.debug("TTSGoogleBridge","stop player");
            // Playback may already have completed, so the player is stopped only if it is still
            // playing, but the pause is reported either way.
            if (player.isPlaying()) {
                player.stop();
            }
            onVoicePaused();
			state = 0;
		}
		else
		{
            Logger.debug("TTSGoogleBridge","nothing to stop");
        }
	}

	@Override
	public String getEngineName() {
		return "GOOGLE_BRIDGE";
	}

}
