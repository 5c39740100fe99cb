/*
 * A text view that shows a voice message's length and, while it plays, the seconds played so far.
 * updateText redraws it from the fields. setStatus switches between stopped (any non-zero value,
 * which also clears playing) and status 0. setPlaying records the start time and posts ticker,
 * which redraws every 500 ms while status is 0 and playing is true. setStatus cancels any pending
 * tick, so the count only runs if setStatus(0) comes before setPlaying(true).
 */
package com.teltania.android.app_core.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Voice message button: shows the length of the recording, a play mark when stopped (status 1)
 * and a stop mark with the seconds played while playing (status 0).
 */
public class AudioMessageButton extends AppCompatTextView {
    int status = 1;
    boolean playing = false;
    long playStartTime = 0;
    int audioLengthInSeconds = 0;

    final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            updateText();
            // In any other state the tick redraws once and does not reschedule itself.
            if (status == 0 && playing) {
                postDelayed(this, 500);
            }
        }
    };

    public AudioMessageButton(Context context) {
        super(context);
        updateText();
    }

    public AudioMessageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateText();
    }

    public AudioMessageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        updateText();
    }

    public void setStatus(int status) {
        this.status = status;
        if (status != 0) {
            playing = false;
        }
        removeCallbacks(ticker);
        updateText();
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
        if (playing) {
            // setPlaying(false) keeps the old start time; the posted tick then draws the stopped
            // text.
            playStartTime = System.currentTimeMillis();
        }
        removeCallbacks(ticker);
        post(ticker);
    }

    public void setPlayStartTime(long time) {
        this.playStartTime = time;
        updateText();
    }

    public void setAudioLengthInSeconds(int seconds) {
        this.audioLengthInSeconds = seconds;
        updateText();
    }

    void updateText() {
        if (status == 0 && playing) {
            long played = (System.currentTimeMillis() - playStartTime) / 1000;
            if (audioLengthInSeconds > 0) {
                // This wraps the count so it stays between 0 and the length. With a 10-second
                // recording, 11 s after the start shows 0 and 12 s shows 1. A length of 0 leaves
                // the count unwrapped.
                played = played % (audioLengthInSeconds + 1);
            }
            setText("■ " + played + "\" / " + audioLengthInSeconds + "\"");
        } else if (status == 0) {
            setText("■ " + audioLengthInSeconds + "\"");
        } else {
            setText("▶ " + audioLengthInSeconds + "\"");
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the pending tick so it does not go on redrawing a view that is off screen.
        removeCallbacks(ticker);
        super.onDetachedFromWindow();
    }
}
