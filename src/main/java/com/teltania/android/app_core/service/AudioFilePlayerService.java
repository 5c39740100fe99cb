/*
 * Plays one audio source at a time in a started service and reports each change by local
 * broadcast: preparing, playing, played to end, stopped or error. The static play and stop helpers
 * send intents to onStartCommand. Starting a new file first stops the current one, and every
 * report carries the path of the file it concerns.
 */
package com.teltania.android.app_core.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltania.android.app_core.util.Logger;

/**
 * Plays one audio file (local path or URL) at a time and reports its state by local broadcast,
 * with the path under EXTRA_AUDIO_PATH. AudioPlayerBroadcastReceiver hears the reports.
 */
public class AudioFilePlayerService extends Service {
    public static final String ACTION_PLAY = "ACTION_AUDIOFILE_PLAY";
    public static final String ACTION_STOP = "ACTION_AUDIOFILE_STOP";

    public static final String ACTION_REPORT_AUDIOFILE_START_PREPARING = "ACTION_REPORT_AUDIOFILE_START_PREPARING";
    public static final String ACTION_REPORT_AUDIOFILE_START_PLAYING = "ACTION_REPORT_AUDIOFILE_START_PLAYING";
    public static final String ACTION_REPORT_AUDIOFILE_PLAY_TO_END = "ACTION_REPORT_AUDIOFILE_PLAY_TO_END";
    public static final String ACTION_REPORT_AUDIOFILE_STOP = "ACTION_REPORT_AUDIOFILE_STOP";
    public static final String ACTION_REPORT_AUDIOFILE_PLAY_ERROR = "ACTION_REPORT_AUDIOFILE_PLAY_ERROR";
    public static final String EXTRA_AUDIO_PATH = "EXTRA_AUDIO_PATH";

    MediaPlayer player;
    String currentPath;

    public static void play(Context context, String path) {
        Intent intent = new Intent(context, AudioFilePlayerService.class);
        intent.setAction(ACTION_PLAY);
        intent.putExtra(EXTRA_AUDIO_PATH, path);
        context.startService(intent);
    }

    public static void stop(Context context) {
        Intent intent = new Intent(context, AudioFilePlayerService.class);
        intent.setAction(ACTION_STOP);
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any other intent, including a null one, stops playback and the service.
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            startPlayback(intent.getStringExtra(EXTRA_AUDIO_PATH));
        } else {
            stopPlayback();
            stopSelf();
        }
        // The service is not restarted after being killed, so playback does not resume on its own.
        return START_NOT_STICKY;
    }

    void startPlayback(final String path) {
        // Stopping before currentPath changes makes the STOP report name the old file.
        stopPlayback();
        currentPath = path;
        report(ACTION_REPORT_AUDIOFILE_START_PREPARING, path);
        player = new MediaPlayer();
        // Listeners use the captured path, not currentPath, so late callbacks still name their own
        // file.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                report(ACTION_REPORT_AUDIOFILE_START_PLAYING, path);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                releasePlayer();
                report(ACTION_REPORT_AUDIOFILE_PLAY_TO_END, path);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                releasePlayer();
                report(ACTION_REPORT_AUDIOFILE_PLAY_ERROR, path);
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            player.setDataSource(path);
            // Preparation runs asynchronously; playback starts in onPrepared.
            player.prepareAsync();
        } catch (Exception e) {
            Logger.exception("AudioFilePlayerService", "cannot play " + path, e);
            releasePlayer();
            report(ACTION_REPORT_AUDIOFILE_PLAY_ERROR, path);
        }
    }

    void stopPlayback() {
        // Only a live player is reported as stopped; after completion or an error the player is
        // already null, so no STOP follows.
        if (player != null) {
            releasePlayer();
            report(ACTION_REPORT_AUDIOFILE_STOP, currentPath);
        }
    }

    void releasePlayer() {
        if (player != null) {
            try {
                // stop throws IllegalStateException in states that do not allow it, such as Idle
                // or Error; release still runs.
                player.stop();
            } catch (IllegalStateException e) {
                // not started yet
            }
            player.release();
            player = null;
        }
    }

    void report(String action, String path) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_AUDIO_PATH, path);
        // Local broadcasts stay inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Frees the player without sending a STOP report.
        releasePlayer();
        super.onDestroy();
    }
}
