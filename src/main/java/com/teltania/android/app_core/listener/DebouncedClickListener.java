package com.teltania.android.app_core.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * Passes a click on unless the previous one passed less than the interval ago (500 ms by
 * default), so a double tap starts an action once.
 */
public class DebouncedClickListener implements View.OnClickListener {
    private final long intervalMs;
    private final View.OnClickListener listener;
    private long lastClick = 0;

    public DebouncedClickListener(View.OnClickListener listener) {
        this(500, listener);
    }

    public DebouncedClickListener(long intervalMs, View.OnClickListener listener) {
        this.intervalMs = intervalMs;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (lastClick != 0 && now - lastClick < intervalMs) {
            return;
        }
        lastClick = now;
        listener.onClick(v);
    }
}
