/*
 * Commands only reach the service after connect has finished. Until its connection callback sets
 * the controller, every transport and custom command is dropped silently. setSpeed is the
 * exception: it still updates the speed live data. Session callbacks and a self-reposting position
 * tick both run on one main-looper handler and publish into playerState. disconnect tears
 * everything down, and connect may then be called again.
 */
package com.teltania.android.app_core.audio;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.lifecycle.MutableLiveData;

import kotlin.Pair;

/**
 * The scene page's handle on the scene audio service (SceneAudioPlaybackService): a media browser
 * that connects to it, sends the page's commands through the session's transport controls and
 * custom actions (SET_PLAYBACK_SPEED, AUTO_PLAY_START / AUTO_PLAY_STOP with SITE_ID), and hands
 * the session's playback state, metadata, speed and, while playing, the position on as live data.
 */
public class SceneAudioClient {
    /**
     * While playing, the position live data advances twice a second.
     */
    private static final long POSITION_UPDATE_MS = 500;

    public static class PlayerState {
        public final MutableLiveData<Float> speed = new MutableLiveData<>();
        public final MutableLiveData<MediaMetadataCompat> metadata = new MutableLiveData<>();
        public final MutableLiveData<Long> position = new MutableLiveData<>();
        public final MutableLiveData<PlaybackStateCompat> playbackState = new MutableLiveData<>();
    }

    public final PlayerState playerState = new PlayerState();

    private final Activity activity;
    private final int siteId;
    private final Runnable onConnected;
    /**
     * Controller callbacks and position ticks run on the main thread, which
     * MutableLiveData.setValue requires.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaBrowserCompat browser;
    private MediaControllerCompat controller;

    private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            if (state == null) {
                return;
            }
            playerState.playbackState.setValue(state);
            // Speed is only taken from a playing state with positive speed, so a pause that
            // reports speed 0 leaves the last speed shown.
            if (state.getState() == PlaybackStateCompat.STATE_PLAYING && state.getPlaybackSpeed() > 0) {
                playerState.speed.setValue(state.getPlaybackSpeed());
            }
            // Removing before posting keeps a single tick chain; otherwise each state change would
            // start another chain and multiply the update rate.
            handler.removeCallbacks(positionUpdate);
            handler.post(positionUpdate);
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            playerState.metadata.setValue(metadata);
        }
    };

    private final Runnable positionUpdate = new Runnable() {
        @Override
        public void run() {
            PlaybackStateCompat state = controller == null ? null : controller.getPlaybackState();
            if (state == null) {
                return;
            }
            long position = state.getPosition();
            if (state.getState() == PlaybackStateCompat.STATE_PLAYING) {
                // Extrapolates from the last report. For example, a position of 10000 ms reported
                // 2000 ms ago at speed 1.5 gives 10000 + 3000 = 13000 ms.
                position += (long) ((SystemClock.elapsedRealtime() - state.getLastPositionUpdateTime()) * state.getPlaybackSpeed());
                // Reposts only while playing; in any other state the chain ends after publishing
                // the stored position once.
                handler.postDelayed(this, POSITION_UPDATE_MS);
            }
            playerState.position.setValue(position);
        }
    };

    public SceneAudioClient(Activity activity, int siteId, Runnable onConnected) {
        this.activity = activity;
        this.siteId = siteId;
        this.onConnected = onConnected;
        // Speed starts at 1.0, so the speed text has a value before the session reports one.
        playerState.speed.setValue(1.0f);
    }

    /** "SCENE_12_345" gives (12, 345); anything else gives null. */
    public static Pair<Integer, Integer> parseMediaId(String mediaId) {
        return SceneAudioPlaybackService.Companion.parseMediaId(mediaId);
    }

    public void connect() {
        // Repeated calls while a browser exists do nothing; after disconnect a fresh browser is
        // built.
        if (browser != null) {
            return;
        }
        browser = new MediaBrowserCompat(activity, new ComponentName(activity, SceneAudioPlaybackService.class),
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        controller = new MediaControllerCompat(activity, browser.getSessionToken());
                        controller.registerCallback(controllerCallback, handler);
                        // Publishes the current metadata and state at once instead of waiting for
                        // the next change; the state call also starts the position ticks.
                        playerState.metadata.setValue(controller.getMetadata());
                        if (controller.getPlaybackState() != null) {
                            controllerCallback.onPlaybackStateChanged(controller.getPlaybackState());
                        }
                        // Runs last, so commands the caller issues from it find the controller
                        // already set.
                        onConnected.run();
                    }
                }, null);
        browser.connect();
    }

    public void disconnect() {
        // Cancels any pending tick; a tick that still runs sees a null controller and publishes
        // nothing.
        handler.removeCallbacks(positionUpdate);
        if (controller != null) {
            controller.unregisterCallback(controllerCallback);
            controller = null;
        }
        if (browser != null) {
            browser.disconnect();
            browser = null;
        }
    }

    /** Publishes the session's current state again, so observers that came back see it. */
    public void refresh() {
        // Does nothing before connection or while the session has no playback state yet.
        if (controller != null && controller.getPlaybackState() != null) {
            playerState.metadata.setValue(controller.getMetadata());
            controllerCallback.onPlaybackStateChanged(controller.getPlaybackState());
        }
    }

    public void playScene(int sceneId) {
        if (controller != null) {
            // Uses the same id format that parseMediaId reads: site 12 and scene 345 give
            // "SCENE_12_345".
            controller.getTransportControls().playFromMediaId("SCENE_" + siteId + "_" + sceneId, null);
        }
    }

    public void play() {
        if (controller != null) {
            controller.getTransportControls().play();
        }
    }

    public void pause() {
        if (controller != null) {
            controller.getTransportControls().pause();
        }
    }

    public void stop() {
        if (controller != null) {
            controller.getTransportControls().stop();
        }
    }

    public void setSpeed(float speed) {
        Bundle extras = new Bundle();
        extras.putFloat("SPEED", speed);
        sendCustomAction("SET_PLAYBACK_SPEED", extras);
        // The shown speed changes immediately, even when the action was dropped for lack of a
        // connection; the next playing state from the session overwrites it.
        playerState.speed.setValue(speed);
    }

    public void fastForward() {
        if (controller != null) {
            controller.getTransportControls().fastForward();
        }
    }

    public void rewind() {
        if (controller != null) {
            controller.getTransportControls().rewind();
        }
    }

    public void startAutoPlay() {
        Bundle extras = new Bundle();
        // The site id given at construction goes with the start command; the stop command carries
        // no extras.
        extras.putInt("SITE_ID", siteId);
        sendCustomAction("AUTO_PLAY_START", extras);
    }

    public void stopAutoPlay() {
        sendCustomAction("AUTO_PLAY_STOP", null);
    }

    /**
     * Every custom action is dropped while not connected.
     */
    private void sendCustomAction(String action, Bundle extras) {
        if (controller != null) {
            controller.getTransportControls().sendCustomAction(action, extras);
        }
    }
}
