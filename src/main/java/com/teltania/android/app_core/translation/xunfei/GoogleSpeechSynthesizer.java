/*
 * Speaks text by streaming synthesized audio over HTTPS through a MediaPlayer. It follows the same
 * steps as GoogleBridgeSpeechSynthesizer but uses a different endpoint and the engine name GOOGLE.
 * state is 0 when idle, 1 while the player prepares the URL, and 2 once playback has started. The
 * player's listeners move state back to 0 on completion or error and call the base class hooks.
 */
package com.teltania.android.app_core.translation.xunfei;

import android.media.MediaPlayer;

import com.teltania.android.app_core.api.LanguageCodes;
import com.teltania.android.app_core.translation.tts.SpeechSynthesizer2;
import com.teltania.android.app_core.util.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class GoogleSpeechSynthesizer extends SpeechSynthesizer2 {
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
                Logger.debug("TTSGoogle","MediaPlayer onError");
				state = 0;
				onSpeechFailed(1, "error playing audio:"+currentUrl, language, text);
				// Returning true marks the error as handled, so the completion listener is not
				// also invoked.
				return true;
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
                Logger.debug("TTSGoogle","MediaPlayer onCompletion");
				state = 0;
				onSpeechFinished(language, text);
			}
		});

        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                    Logger.debug("TTSGoogle","MediaPlayer.OnPrepared");
                    state = 2;
                    onVoiceBegin();
                    player.start();
            }
        });

		super.init2();
		
		state = 0;
	}
	@Override
	public void speak(int lang, String text) {
		// The start hook fires before anything else, so even a URL failure below is preceded by a
		// start event and timed from here.
		onSpeechStarted(lang, text);

        Logger.debug("TTSGoogle","speak");

        // A request still preparing or playing is stopped first, which reports it as paused.
        if (state!=0)
		{
			stop();
		}
		
		this.language = lang;
		this.text = text;

		String url = null;
		try {
			// Text is URL-encoded as UTF-8 and followed by the language code from LanguageCodes;
			// an encoding failure ends the request before the player is touched.
			url = "https://www.google.com/speech-api/v1/synthesize?text="+URLEncoder.encode(text, "utf8")+"&lang="+LanguageCodes.languageCode(lang);
		} catch (UnsupportedEncodingException e) {
            onSpeechFailed(1, "UnsupportedEncodingException", language, text);
			return;
		}
		
		currentUrl = url;
		// reset puts the player back in the idle state that setDataSource needs.
		player.reset();

		try {
			player.setDataSource(url);
		} catch (IOException e) {
            Logger.error("TTSGoogle", "exception", e);
			state = 0;

            onSpeechFailed(1, "Fail to TTS audio:"+url, language, text);
			return;
		}
		
		state = 1;
		// Playback begins later, from onPrepared, which sets state 2 and fires onVoiceBegin.
		player.prepareAsync();

	}

	@Override
	public void stop() {
        Logger.debug("TTSGoogle","stop");

        // In state 1 the load is abandoned with reset. In state 2 the player is stopped if it is
        // still playing. In state 0 nothing happens and no hook fires.
        if (state==1)
		{
			// in progress of getting audio file
            Logger.debug("TTSGoogle","reset mediaplayer");

            player.reset();
			state = 0;
            onVoicePaused();
		}
		else if (state==2)
		{
			// playing
            Logger.debug("TTSGoogle","stop player");

            if (player.isPlaying()) {
                player.stop();
            }
            onVoicePaused();

			state = 0;
		}
		else
		{
            Logger.debug("TTSGoogle","nothing to stop");
        }
	}

	@Override
	public String getEngineName() {
		return "GOOGLE";
	}

}
