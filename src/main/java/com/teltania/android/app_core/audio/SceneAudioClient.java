package com.teltania.android.app_core.audio;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.lifecycle.MutableLiveData;

import com.teltania.android.app_core.sceneaudio.SceneAudioListener;
import com.teltania.android.app_core.sceneaudio.SceneAudioManager;
import com.teltania.android.app_core.service.SceneAudioPlayerService;
import com.teltania.android.app_core.site.activity.meta.MetaSite;
import com.teltania.android.app_core.site.model.Scene;

import java.util.HashSet;

import kotlin.Pair;

/**
 * The scene page's handle on the scene audio player (SceneAudioPlayerService): it sends the
 * commands and turns the player's reports for this site into media-session style state
 * (playback state with its allowed actions, metadata with media id and duration, position,
 * speed). Auto play: while on, the nearest scene not yet played within AUTO_PLAY_RADIUS_M
 * metres (by the scenes' distances that the page keeps up to date) is played after the
 * current one, announced as STATE_SKIPPING_TO_NEXT with SITE_ID / SCENE_ID extras.
 */
public class SceneAudioClient implements SceneAudioListener {
    public static final float AUTO_PLAY_RADIUS_M = 50f;
    private static final long AUTO_PLAY_CHECK_MS = 5000;
    private static final int SKIP_SECONDS = 15;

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
    private final SceneAudioManager manager = new SceneAudioManager();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected = false;
    private int currentSceneId = -1;
    private boolean playing = false;
    private boolean autoPlay = false;
    private final HashSet<Integer> autoPlayed = new HashSet<>();
    private final Runnable autoPlayCheck = new Runnable() {
        @Override
        public void run() {
            if (!autoPlay) {
                return;
            }
            if (!playing) {
                playNearest();
            }
            handler.postDelayed(this, AUTO_PLAY_CHECK_MS);
        }
    };

    public SceneAudioClient(Activity activity, int siteId, Runnable onConnected) {
        this.activity = activity;
        this.siteId = siteId;
        this.onConnected = onConnected;
    }

    /** "SCENE_12_345" gives (12, 345); anything else gives null. */
    public static Pair<Integer, Integer> parseMediaId(String mediaId) {
        if (mediaId == null) {
            return null;
        }
        String[] parts = mediaId.split("_");
        if (parts.length != 3) {
            return null;
        }
        return new Pair<>(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
    }

    public void connect() {
        if (connected) {
            return;
        }
        connected = true;
        manager.addListener(this);
        manager.register(activity);
        playerState.speed.setValue(1.0f);
        setState(PlaybackStateCompat.STATE_NONE, PlaybackStateCompat.ACTION_PLAY, null);
        handler.post(onConnected);
    }

    public void disconnect() {
        if (!connected) {
            return;
        }
        connected = false;
        handler.removeCallbacks(autoPlayCheck);
        manager.removeListener(this);
        manager.unregister(activity);
    }

    /** Publishes the current state again, so observers that came back see it. */
    public void refresh() {
        if (playerState.playbackState.getValue() != null) {
            playerState.playbackState.setValue(playerState.playbackState.getValue());
        }
    }

    public void playScene(int sceneId) {
        currentSceneId = sceneId;
        SceneAudioPlayerService.play(siteId, sceneId);
    }

    /** Plays the current scene again (the player has no pause). */
    public void play() {
        if (currentSceneId >= 0) {
            playScene(currentSceneId);
        }
    }

    public void pause() {
        stop();
    }

    public void stop() {
        if (playing && currentSceneId >= 0) {
            SceneAudioPlayerService.stopScene(siteId, currentSceneId);
        }
    }

    public void setSpeed(float speed) {
        SceneAudioPlayerService.setPlaybackSpeed(speed);
        playerState.speed.setValue(speed);
    }

    public void fastForward() {
        SceneAudioPlayerService.forward(SKIP_SECONDS);
    }

    public void rewind() {
        SceneAudioPlayerService.forward(-SKIP_SECONDS);
    }

    public void startAutoPlay() {
        autoPlay = true;
        autoPlayed.clear();
        // A scene's distance is 0 until the page has a location: count it unknown until then.
        MetaSite meta = MetaSite.get(siteId);
        if (meta != null) {
            for (Scene scene : meta.allScenes) {
                scene.setDistance(-1);
            }
        }
        handler.removeCallbacks(autoPlayCheck);
        handler.post(autoPlayCheck);
    }

    public void stopAutoPlay() {
        autoPlay = false;
        handler.removeCallbacks(autoPlayCheck);
    }

    private void playNearest() {
        MetaSite meta = MetaSite.get(siteId);
        if (meta == null) {
            return;
        }
        Scene nearest = null;
        for (Scene scene : meta.allScenes) {
            if (scene.getDistance() < 0 || scene.getDistance() > AUTO_PLAY_RADIUS_M || autoPlayed.contains(scene.getId())) {
                continue;
            }
            if (nearest == null || scene.getDistance() < nearest.getDistance()) {
                nearest = scene;
            }
        }
        if (nearest == null) {
            return;
        }
        autoPlayed.add(nearest.getId());
        Bundle extras = new Bundle();
        extras.putInt("SITE_ID", siteId);
        extras.putInt("SCENE_ID", nearest.getId());
        setState(PlaybackStateCompat.STATE_SKIPPING_TO_NEXT, PlaybackStateCompat.ACTION_STOP, extras);
        currentSceneId = nearest.getId();
        SceneAudioPlayerService.startPlayback(siteId, nearest.getId(), true);
    }

    private void setState(int state, long actions, Bundle extras) {
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, playerState.position.getValue() == null ? 0 : playerState.position.getValue(), playerState.speed.getValue() == null ? 1.0f : playerState.speed.getValue());
        if (extras != null) {
            builder.setExtras(extras);
        }
        playerState.playbackState.setValue(builder.build());
    }

    private void setMetadata(int sceneId, long duration) {
        playerState.metadata.setValue(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "SCENE_" + siteId + "_" + sceneId)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                .build());
    }

    @Override
    public void onStartPreparing(int siteId, int sceneId, boolean isLocal) {
        if (siteId != this.siteId) {
            return;
        }
        currentSceneId = sceneId;
        playing = true;
        setMetadata(sceneId, 0);
        setState(PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.ACTION_STOP, null);
    }

    @Override
    public void onStartPlaying(int siteId, int sceneId, int duration) {
        if (siteId != this.siteId) {
            return;
        }
        currentSceneId = sceneId;
        playing = true;
        setMetadata(sceneId, duration);
        setState(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP
                | PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_REWIND, null);
    }

    @Override
    public void onPosition(int siteId, int sceneId, int position, int duration) {
        if (siteId != this.siteId) {
            return;
        }
        playerState.position.setValue((long) position);
    }

    @Override
    public void onPlayToEnd(int siteId, int sceneId) {
        if (siteId != this.siteId) {
            return;
        }
        playing = false;
        setState(PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.ACTION_PLAY, null);
        if (autoPlay) {
            playNearest();
        }
    }

    @Override
    public void onStop2(int siteId, int sceneId) {
        if (siteId != this.siteId) {
            return;
        }
        playing = false;
        setState(PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.ACTION_PLAY, null);
    }

    @Override
    public void onPlayError(int siteId, int sceneId) {
        if (siteId != this.siteId) {
            return;
        }
        playing = false;
        setState(PlaybackStateCompat.STATE_ERROR, PlaybackStateCompat.ACTION_PLAY, null);
    }
}
