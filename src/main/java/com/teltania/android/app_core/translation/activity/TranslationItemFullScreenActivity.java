/*
 * Shows an original text and its translation full-screen, taken from the intent's "bundle" extra,
 * and offers a speak button that reads the translation aloud when the TTS factory recognizes the
 * translated language. The speak button toggles: a start click asks TtsEngineFactory for an
 * engine, attaches the shared ttsListener and speaks, and a click while speaking stops it. The
 * speaking flag and the icon change only in the handler, on messages 1023 and 1024. The click
 * listener, the engine callbacks and onPause all post those messages. onPause stops any engine so
 * speech ends when the screen leaves the foreground.
 */
package com.teltania.android.app_core.translation.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.translation.tts.SpeechCallback;
import com.teltania.android.app_core.translation.tts.SpeechSynthesizer2;
import com.teltania.android.app_core.translation.tts.TtsEngineFactory;

public class TranslationItemFullScreenActivity extends AppCompatActivity {
    static final String TAG = TranslationItemFullScreenActivity.class.getSimpleName();

    String originalText;
    String translatedText;
    int translatedLanguage;
    /**
     * Set only inside handleMessage; the speak button reads it to choose between stopping and
     * starting speech.
     */
    boolean speaking = false;

    ImageView speakImage;
    /**
     * Holds the engine from the most recent start click and stays null until then, so the stop
     * branch and onPause must check it before calling stop.
     */
    SpeechSynthesizer2 ttsEngine = null;

    /**
     * Created with no looper argument, so it binds to the looper of the thread that builds the
     * activity (the main thread), and messages posted from callbacks are handled there.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case 1023: // 开始说话
                    speaking = true;
                    // The animated drawable must be set first, because the next line casts
                    // getDrawable() to AnimationDrawable to start it.
                    speakImage.setImageResource(R.drawable.icon_voice_red_animation);
                    ((AnimationDrawable) speakImage.getDrawable()).start();
                    break;
                case 1024: // 结束说话
                    speaking = false;
                    speakImage.setImageResource(R.drawable.icon_voice_red);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_translation_item_full_screen);

        Intent intent= getIntent();
        // The text values fall back to empty strings and the language to 0 when their keys are
        // absent.
        Bundle bundle = intent.getBundleExtra("bundle");
        originalText = bundle.getString("ORIGINAL_TEXT", "");
        translatedText = bundle.getString("TRANSLATED_TEXT", "");
        bundle.getInt("ORIGINAL_LANGUAGE", 0);
        translatedLanguage = bundle.getInt("TRANSLATED_LANGUAGE", 0);

        TextView originalTextView = (TextView)findViewById(R.id.textViewOriginal);
        originalTextView.setText(originalText);
        TextView translatedTextView = (TextView)findViewById(R.id.textViewTranslated);
        translatedTextView.setText(translatedText);

        // 关闭按钮
        View closeView = findViewById(R.id.imageViewClose);
        closeView.setClickable(true);
        closeView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                TranslationItemFullScreenActivity.this.finish();
            }
        });

        speakImage = (ImageView)findViewById(R.id.imageViewSpeak);
        // Speech is offered only for languages the factory knows; otherwise the button is hidden
        // and never gets a listener.
        if(TtsEngineFactory.isKnownLanguage(translatedLanguage)) {
            speakImage.setClickable(true);
            speakImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (speaking) {
                        handler.sendEmptyMessage(1024);
                        if (ttsEngine != null)
                            ttsEngine.stop();

                    } else {
                        ttsEngine = TtsEngineFactory.getEngine(translatedLanguage);
                        if (ttsEngine != null) {

                            // Any earlier utterance on the returned engine is stopped before the
                            // listener is attached, so old callbacks do not overlap the new run.
                            ttsEngine.stop();
                            ttsEngine.setCallback(ttsListener);
                            // Message 1023 is queued before speak is called, so a finish or
                            // failure reported at once queues its 1024 after it, and the icon ends
                            // idle.
                            handler.sendEmptyMessage(1023);
                            ttsEngine.speak(translatedLanguage, translatedText);
                        } else {
                            // With no engine, the icon is reset to idle so the button does not
                            // stay animated.
                            handler.sendEmptyMessage(1024);
                            Log.d(TAG, "no tts engine found, ignore");
                        }

                    }
                }
            });
            speakImage.setVisibility(View.VISIBLE);
        }
        else
        {
            speakImage.setVisibility(View.GONE);
        }


    }

    @Override
    protected void onPause() {
        // The idle message is queued before stopping, so the icon resets even when no engine was
        // ever created.
        handler.sendEmptyMessage(1024);
        if (ttsEngine != null)
            ttsEngine.stop();
        super.onPause();
    }

    /**
     * Finish, failure and pause all return the UI to idle through message 1024; start, voice-begin
     * and resume change nothing, leaving the state set by the click.
     */
    SpeechCallback ttsListener = new SpeechCallback() {

        @Override
        public void onSpeechFinished(){

            handler.sendEmptyMessage(1024);
        }
        @Override
        public void onSpeechFailed(int code, String message)
        {
            handler.sendEmptyMessage(1024);
        }

        @Override
        public void onSpeechStarted()
        {

        }

        @Override
        public void onVoiceBegin()
        {

        }

        @Override
        public void onVoicePaused()
        {
            handler.sendEmptyMessage(1024);
        }

        @Override
        public void onVoiceResumed()
        {

        }

    };
}
