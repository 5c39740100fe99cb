/*
 * Turns scene-audio status broadcasts into calls on registered SceneAudioListener objects. The
 * constructor makes one receiver. register subscribes it through LocalBroadcastManager to six
 * report actions and unregister removes it, so events only arrive between those two calls. The
 * receiver reads each action's extras and hands them to the matching notify method, which calls
 * every listener in turn. Listeners may be added or removed at any time, including from inside a
 * callback.
 */
package com.teltania.android.app_core.sceneaudio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

public class SceneAudioManager {
    /**
     * Inner class so it can reach the manager's notify methods and listener list.
     */
    class SceneAudioReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Only the six actions in register's filter reach here, and each has its own branch; a
            // missing extra reads as 0 or false, so a broadcast without ids reports site 0 and
            // scene 0.
            String action = intent.getAction();
            if ("ACTION_REPORT_SCENEAUDIO_PLAY_ERROR".equals(action)) {
                int siteId = intent.getIntExtra("EXTRA_AUDIO_SITE_ID", 0);
                int sceneId = intent.getIntExtra("EXTRA_AUDIO_SCENE_ID", 0);
                notifyPlayError(siteId, sceneId);
            } else if ("ACTION_REPORT_SCENEAUDIO_PLAY_TO_END".equals(action)) {
                int siteId = intent.getIntExtra("EXTRA_AUDIO_SITE_ID", 0);
                int sceneId = intent.getIntExtra("EXTRA_AUDIO_SCENE_ID", 0);
                notifyPlayToEnd(siteId, sceneId);
            } else if ("ACTION_REPORT_SCENEAUDIO_STOP".equals(action)) {
                int siteId = intent.getIntExtra("EXTRA_AUDIO_SITE_ID", 0);
                int sceneId = intent.getIntExtra("EXTRA_AUDIO_SCENE_ID", 0);
                notifyStop(siteId, sceneId);

            } else if ("ACTION_REPORT_SCENEAUDIO_START_PREPARING".equals(action)) {
                int siteId = intent.getIntExtra("EXTRA_AUDIO_SITE_ID", 0);
                int sceneId = intent.getIntExtra("EXTRA_AUDIO_SCENE_ID", 0);
                boolean isLocal = intent.getBooleanExtra("EXTRA_AUDIO_IS_LOCAL", false);

                notifyStartPreparing(siteId, sceneId, isLocal);
            } else if ("ACTION_REPORT_SCENEAUDIO_START_PLAYING".equals(action)) {
                int siteId = intent.getIntExtra("EXTRA_AUDIO_SITE_ID", 0);
                int sceneId = intent.getIntExtra("EXTRA_AUDIO_SCENE_ID", 0);
                // Duration is only carried by the start-playing and position reports.
                int duration = intent.getIntExtra("EXTRA_AUDIO_DURATION", 0);

                notifyStartPlaying(siteId, sceneId, duration);

            } else if ("ACTION_REPORT_SCENEAUDIO_POSITION".equals(action)) {
                int siteId = intent.getIntExtra("EXTRA_AUDIO_SITE_ID", 0);
                int sceneId = intent.getIntExtra("EXTRA_AUDIO_SCENE_ID", 0);
                int position = intent.getIntExtra("EXTRA_AUDIO_POSITION", 0);
                int duration = intent.getIntExtra("EXTRA_AUDIO_DURATION", 0);

                notifyPosition(siteId, sceneId, position, duration);
            }
        }
    }

    SceneAudioReceiver receiver = null;
    /**
     * A plain list: adding the same listener twice makes it be called twice per event, and
     * removeListener drops only the first occurrence.
     */
    ArrayList<SceneAudioListener> listeners = new ArrayList<>();
    public SceneAudioManager() {
        receiver = new SceneAudioReceiver();

    }
    public void addListener(SceneAudioListener listener) {
        listeners.add(listener);

    }
    void notifyPlayError(int siteId, int sceneId) {
        // Iterates over a copy, so a listener that adds or removes listeners during its callback
        // does not disturb this loop; the change takes effect from the next event. The other
        // notify methods use the same pattern.
        ArrayList<SceneAudioListener> array2 = (ArrayList<SceneAudioListener>) listeners.clone();
        for(SceneAudioListener listener: array2) {
            listener.onPlayError(siteId, sceneId);
        }
    }
    void notifyPlayToEnd(int siteId, int sceneId) {
        ArrayList<SceneAudioListener> array2 = (ArrayList<SceneAudioListener>) listeners.clone();
        for(SceneAudioListener listener: array2) {
            listener.onPlayToEnd(siteId, sceneId);
        }
    }
    void notifyPosition(int siteId, int sceneId, int position, int duration) {
        ArrayList<SceneAudioListener> array2 = (ArrayList<SceneAudioListener>) listeners.clone();
        for(SceneAudioListener listener: array2) {
            listener.onPosition(siteId, sceneId, position, duration);
        }
    }
    void notifyStartPlaying(int siteId, int sceneId, int duration) {
        ArrayList<SceneAudioListener> array2 = (ArrayList<SceneAudioListener>) listeners.clone();
        for(SceneAudioListener listener: array2) {
            listener.onStartPlaying(siteId, sceneId, duration);
        }
    }
    void notifyStartPreparing(int siteId, int sceneId, boolean isLocal) {
        ArrayList<SceneAudioListener> array2 = (ArrayList<SceneAudioListener>) listeners.clone();
        for(SceneAudioListener listener: array2) {
            listener.onStartPreparing(siteId, sceneId, isLocal);
        }
    }
    void notifyStop(int siteId, int sceneId) {
        ArrayList<SceneAudioListener> array2 = (ArrayList<SceneAudioListener>) listeners.clone();
        for(SceneAudioListener listener: array2) {
            // A stop broadcast is delivered through onStop2.
            listener.onStop2(siteId, sceneId);
        }
    }
    public void register(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_REPORT_SCENEAUDIO_START_PREPARING");
        intentFilter.addAction("ACTION_REPORT_SCENEAUDIO_PLAY_ERROR");
        intentFilter.addAction("ACTION_REPORT_SCENEAUDIO_PLAY_TO_END");
        intentFilter.addAction("ACTION_REPORT_SCENEAUDIO_START_PLAYING");
        intentFilter.addAction("ACTION_REPORT_SCENEAUDIO_STOP");
        intentFilter.addAction("ACTION_REPORT_SCENEAUDIO_POSITION");

        // Senders must use these action names and the extra keys read in onReceive for their
        // reports to arrive.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
    }
    public void removeListener(SceneAudioListener listener) {
        listeners.remove(listener);
    }
    public void unregister(Context context) {
        // Stops delivery only; the listeners stay in the list and receive events again after a new
        // register.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }
}
