/*
 * Relays the audio player service's local state broadcasts to listener callbacks. register builds
 * a receiver subscribed to the five report actions through LocalBroadcastManager, and callers then
 * add listeners. Each received intent is matched by its action, and its audio path goes to every
 * listener's matching method. Callers must keep the returned receiver and pass it to unregister
 * when done, since LocalBroadcastManager holds it until then.
 */
package com.teltania.android.app_core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltania.android.app_core.service.AudioFilePlayerService;

import java.util.ArrayList;

/**
 * Hears the state reports of AudioFilePlayerService and passes them to its listeners.
 */
public class AudioPlayerBroadcastReceiver extends BroadcastReceiver {

    /**
     * Every method gets the path from the intent's EXTRA_AUDIO_PATH extra, which is null when the
     * intent lacks it.
     */
    public interface PlaybackListener {
        void onStartPreparing(String path);
        void onStartPlaying(String path);
        void onPlayToEnd(String path);
        void onStop(String path);
        void onPlayError(String path);
    }

    /**
     * Kept in add order with no duplicate check, so a listener added twice is called twice for
     * each report.
     */
    final ArrayList<PlaybackListener> listeners = new ArrayList<>();

    public static AudioPlayerBroadcastReceiver register(Context context) {
        AudioPlayerBroadcastReceiver receiver = new AudioPlayerBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioFilePlayerService.ACTION_REPORT_AUDIOFILE_START_PREPARING);
        filter.addAction(AudioFilePlayerService.ACTION_REPORT_AUDIOFILE_START_PLAYING);
        filter.addAction(AudioFilePlayerService.ACTION_REPORT_AUDIOFILE_PLAY_TO_END);
        filter.addAction(AudioFilePlayerService.ACTION_REPORT_AUDIOFILE_STOP);
        filter.addAction(AudioFilePlayerService.ACTION_REPORT_AUDIOFILE_PLAY_ERROR);
        // Local registration delivers only broadcasts sent inside this app's process through
        // LocalBroadcastManager, and only the five actions added above.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        return receiver;
    }

    public static void unregister(Context context, AudioPlayerBroadcastReceiver receiver) {
        // A null receiver, for example when register never ran, is ignored.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
    }

    public void addListener(PlaybackListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String path = intent.getStringExtra(AudioFilePlayerService.EXTRA_AUDIO_PATH);
        // Iterates over a copy, so a listener added from inside a callback causes no
        // ConcurrentModificationException; that listener first hears the next report. An intent
        // with any other action calls nothing.
        for (PlaybackListener l : new ArrayList<>(listeners)) {
            if (AudioFilePlayerService.ACTION_REPORT_AUDIOFILE_START_PREPARING.equals(action)) {
                l.onStartPreparing(path);
            } else if (AudioFilePlayerService.ACTION_REPORT_AUDIOFILE_START_PLAYING.equals(action)) {
                l.onStartPlaying(path);
            } else if (AudioFilePlayerService.ACTION_REPORT_AUDIOFILE_PLAY_TO_END.equals(action)) {
                l.onPlayToEnd(path);
            } else if (AudioFilePlayerService.ACTION_REPORT_AUDIOFILE_STOP.equals(action)) {
                l.onStop(path);
            } else if (AudioFilePlayerService.ACTION_REPORT_AUDIOFILE_PLAY_ERROR.equals(action)) {
                l.onPlayError(path);
            }
        }
    }
}
