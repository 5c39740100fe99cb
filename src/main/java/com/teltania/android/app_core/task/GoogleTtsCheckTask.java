/*
 * Checks off the main thread, through GoogleTtsChecker, whether Google TTS can be reached, and
 * hands the boolean to the listener on the main thread.
 */
package com.teltania.android.app_core.task;

import android.os.AsyncTask;

import com.teltania.android.app_core.api.GoogleTtsChecker;
import com.teltania.android.app_core.util.Logger;

public class GoogleTtsCheckTask extends AsyncTask<Object, Object, GoogleTtsCheckTask.TtsCheckResult>  {
    class TtsCheckResult extends  TaskResult<Object> {
        boolean available=false;
    }

    /**
     * Held strongly, unlike the login tasks' listeners, and may be null, in which case the result
     * is dropped.
     */
    TtsCheckListener listener = null;
    public interface TtsCheckListener {
        void onResult(boolean result);
    }

    protected GoogleTtsCheckTask(TtsCheckListener listener) {
        this.listener = listener;
    }


    /**
     * The task is not returned, so callers cannot cancel it or keep a handle to it.
     */
    public static void start(TtsCheckListener listener) {
        GoogleTtsCheckTask task = new GoogleTtsCheckTask(listener);

        task.execute();
    }
    @Override
    protected TtsCheckResult doInBackground(Object[] params) {
        TtsCheckResult result = new TtsCheckResult();

        Logger.log("GoogleAccessibilityCheckTask", "start checking google tts availability");
        result.available = GoogleTtsChecker.isGoogleTtsReachable();
        Logger.log("GoogleAccessibilityCheckTask", "google tts availability:" + result.available);

        return result;
    }

    @Override
    protected void onPostExecute(TtsCheckResult result) {
        if (listener != null) {
            listener.onResult(result.available);
        }
    }
}
