/*
 * Plays scene audio for a site as a media-browser service: media-session transport callbacks
 * become messages for a background handler thread, which drives one MediaPlayer through a tracked
 * PlaybackState and publishes each change as a session playback state. A play request looks up the
 * site and scene, decrypts a local audio file into a cache file or builds a remote URL, sets
 * metadata and prepares asynchronously. The prepared listener then posts a message that waits for
 * an optional notice sound, requests audio focus, applies the app's speed and starts. While
 * playing, a self-reposting message publishes the position each second. A foreground notification
 * carrying the scene picture starts once the image load succeeds or fails, and completion, error
 * and stop remove it. onCreate builds the session, builders, players and handler, so it must run
 * before any callback arrives.
 */
package com.teltania.android.app_core.audio;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.AudioAttributesCompat;
import androidx.media.AudioFocusRequestCompat;
import androidx.media.AudioManagerCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.site.activity.SceneActivity;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.dao.DaoScene;
import com.teltania.android.app_core.dao.SiteDao;
import com.teltania.android.app_core.util.Crypto;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.util.PostFiles;
import com.teltania.android.app_core.util.ResourcePaths;

import java.io.File;
import java.io.IOException;
import java.util.List;


/**
 * Media-browser service whose session exposes no browsable items; clients control playback only
 * through the session's transport controls, and every command is serialized onto one handler
 * thread.
 */
@Deprecated
public class AudioPlaybackService extends MediaBrowserServiceCompat {
    /**
     * Message codes handled by MessageHandler. cancelPendingMessages removes every code except
     * MESSAGE_WHAT_SCENE_PLAYER_PREPARED, which instead guards itself with a state check.
     */
    private static final int MESSAGE_WHAT_SCENE_AUDIO_ON_PLAY = 1;
    private static final int MESSAGE_WHAT_SCENE_AUDIO_ON_STOP = 2;
    private static final int MESSAGE_WHAT_SCENE_AUDIO_ON_PAUSE = 3;
    private static final int MESSAGE_WHAT_SCENE_AUDIO_ON_RESUME = 4;
    private static final int MESSAGE_WHAT_SCENE_AUDIO_ON_FAST_FORWARD = 5;
    private static final int MESSAGE_WHAT_SCENE_AUDIO_ON_REWIND = 6;
    private static final int MESSAGE_WHAT_SCENE_AUDIO_ON_SPEED = 7;
    private static final int MESSAGE_WHAT_SCENE_PLAYER_PREPARED = 8;
    /**
     * Self-reposting progress message: each time it is handled it publishes the position and
     * queues itself again 1000 ms later.
     */
    private static final int MESSAGE_WHAT_SCENE_AUDIO_PLAYING_PROGRESS_CHANGED = 1000;

    /**
     * Compared with site.getSiteType() to choose between decrypting a local audio file and
     * streaming from a URL built by ResourcePaths.
     */
    private static final int SITE_TYPE_LOCAL = 10;
    /**
     * The same ID is passed to each startForeground call, so a later play replaces the shown
     * notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID_FOREGROUND_SERVICE = 10000;
    private static final String NOTIFICATION_AUDIO_CHANNEL_ID_SCENE_AUDIO = "SCENE_AUDIO";
    /**
     * The only custom action onCustomAction acts on; its extras must carry a float under
     * BUNDLE_EXTRA_KEY_SPEED.
     */
    private static final String ACTION_SCENE_AUDIO_CUSTOM_PLAYBACK_SPEED = "SET_PLAYBACK_SPEED";
    private static final String BUNDLE_EXTRA_KEY_SPEED = "SPEED";

    /**
     * Tracks where the MediaPlayer is in its own state machine. The handler checks this value
     * before calling pause, stop, seekTo, start or setPlaybackParams, and skips the call with a
     * log line when the state does not allow it.
     */
    enum PlaybackState {
        IDLE,
        INITIALIZED,
        PREPARED,
        STARTED,
        STOPPED,
        PAUSED,
        PLAY_BACK_COMPLETED,
        PREPARING,
        END,
        ERROR,
    }

    /**
     * Only logs focus changes; no shown code pauses, ducks or resumes playback when focus is lost
     * or regained.
     */
    class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Logger.debug("AudioPlaybackService.AudioManagerOnAudioFocusChangeListener", "AudioManager.OnAudioFocusChangeListener.onAudioFocusChange," + focusChange);

        }
    }

    class CompletionListener implements MediaPlayer.OnCompletionListener {
        // Called to indicate the completion of a stream.
        @Override
        public void onCompletion(MediaPlayer mp) {
            Logger.debug("AudioPlaybackService.MediaPlayerOnCompletionListener", "MediaPlayer onCompletion");
            // Removing queued messages stops the progress loop, which would otherwise keep
            // publishing STATE_PLAYING after the track ended.
            cancelPendingMessages();
            state = PlaybackState.PLAY_BACK_COMPLETED;
            Bundle extra = new Bundle();
            // Both a natural end and a user stop publish STATE_STOPPED; this extra lets
            // controllers tell the end of the track apart. The stop handler later skips
            // republishing from PLAY_BACK_COMPLETED, so the flag stays visible.
            extra.putBoolean("PLAYBACK_COMPLETION",true);
            playbackStateBuilder.setExtras(extra).setState(PlaybackStateCompat.STATE_STOPPED, 0L, 0);
            mediaSession.setPlaybackState(playbackStateBuilder.build());

            stopForeground(true);
        }
    }

    /**
     * Returning true tells MediaPlayer the error was handled, so the completion listener is not
     * called as well. The ERROR state makes a later stop reset the player rather than call stop().
     */
    class ErrorListener implements MediaPlayer.OnErrorListener{
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Logger.debug("AudioPlaybackService.MediaPlayerOnErrorListener", "MediaPlayer onError");
            cancelPendingMessages();
            state = PlaybackState.ERROR;
            playbackStateBuilder.setExtras(null).setState(PlaybackStateCompat.STATE_ERROR, 0L, 0);
            mediaSession.setPlaybackState(playbackStateBuilder.build());

            stopForeground( true);

            return true;
        }
    }

    /**
     * Each callback only posts a message, so every player call runs on the handler thread in
     * arrival order. Play, pause, stop and resume first cancel queued commands so the newest one
     * wins; fast forward, rewind and speed are queued behind whatever is pending.
     */
    class MediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {

            cancelPendingMessages();
            // The media id is split on underscores: index 1 is the site id and index 2 the scene
            // id, so "x_12_34" gives site 12 and scene 34. Fewer than three parts throws
            // ArrayIndexOutOfBoundsException and a non-numeric part throws NumberFormatException,
            // both on the caller's thread before anything is queued.
            String[] mediaArgs = mediaId.split("_");

            Message message = handler.obtainMessage(MESSAGE_WHAT_SCENE_AUDIO_ON_PLAY);
            int siteId = Integer.parseInt(mediaArgs[1]);
            int sceneId = Integer.parseInt(mediaArgs[2]);
            message.arg1 = siteId;
            message.arg2 = sceneId;
            // The handler reads the PLAY_NOTICE flag from these extras, so callers must pass a
            // non-null bundle.
            message.obj = extras;
            handler.sendMessage(message);
        }
        @Override
        public void onPlay() {
            // 恢复场景音频播放
            Logger.debug("AudioPlaybackService", "MediaSessionCompat.Callback.onPlay");
            // onPlay maps to resume, which only acts from PAUSED; it never starts a new scene,
            // which needs onPlayFromMediaId.
            cancelPendingMessages();
            Message message = handler.obtainMessage(MESSAGE_WHAT_SCENE_AUDIO_ON_RESUME);
            handler.sendMessage(message);
        }
        @Override
        public void onPause() {
            // 暂停场景音频播放
            Logger.debug("AudioPlaybackService", "MediaSessionCompat.Callback.onPause");
            cancelPendingMessages();
            Message message = handler.obtainMessage(MESSAGE_WHAT_SCENE_AUDIO_ON_PAUSE);
            handler.sendMessage(message);

        }
        @Override
        public void onStop() {
            // 结束场景音频播放
            Logger.debug("AudioPlaybackService", "MediaSessionCompat.Callback.onStop");
            cancelPendingMessages();
            Message message = handler.obtainMessage(MESSAGE_WHAT_SCENE_AUDIO_ON_STOP);
            handler.sendMessage(message);
        }
        @Override
        public void onFastForward() {
            Logger.debug("AudioPlaybackService", "MediaSessionCompat.Callback.onFastForward");

            // Unlike play, pause and stop, seeking does not cancel queued messages, so a running
            // progress loop keeps going.
            Message message = handler.obtainMessage(MESSAGE_WHAT_SCENE_AUDIO_ON_FAST_FORWARD);
            handler.sendMessage(message);
        }
        @Override
        public void onRewind() {
            Logger.debug("AudioPlaybackService", "MediaSessionCompat.Callback.onRewind");

            Message message = handler.obtainMessage(MESSAGE_WHAT_SCENE_AUDIO_ON_REWIND);
            handler.sendMessage(message);
        }
        @Override
        public void onCustomAction(String action, Bundle extras) {
            Logger.debug("AudioPlaybackService", "MediaSessionCompat.Callback.onCustomAction");

            // Any other action name is ignored without a message being posted.
            if (ACTION_SCENE_AUDIO_CUSTOM_PLAYBACK_SPEED.equals(action)) {

                Message message = handler.obtainMessage(MESSAGE_WHAT_SCENE_AUDIO_ON_SPEED);
                message.obj = extras;
                handler.sendMessage(message);
            }
        }

    }
    /**
     * Builders are kept and reused for every publish. A builder keeps its extras between builds,
     * which is why each setState call sets extras explicitly, to null everywhere except on
     * completion.
     */
    private PlaybackStateCompat.Builder playbackStateBuilder;
    /**
     * Keeps fields from earlier plays; each play overwrites artist, album, title, duration and
     * album art so nothing of the previous scene remains.
     */
    private MediaMetadataCompat.Builder metadataBuilder;
    private NotificationCompat.Builder notificationBuilder;

    private AudioManager audioManager;
    private MediaSessionCompat mediaSession;

    /**
     * Holds the focus request from when a prepared track first starts until a stop abandons it and
     * sets it back to null; resume asks for focus again only while it is non-null.
     */
    AudioFocusRequestCompat audioFocusRequest;


    /**
     * Registered in onCreate and unregistered in onDestroy; its onReceive only logs, so unplugging
     * headphones does not change playback here.
     */
    private IntentFilter becomingNoisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private BecomingNoisyReceiver becomingNoisyReceiver = new BecomingNoisyReceiver();
    class BecomingNoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug("AudioPlaybackService.BecomingNoisyReceiver", "BecomingNoisyReceiver.onReceive");
        }
    }

    /**
     * Short notice sound built from a raw resource in onCreate. When a play request sets
     * PLAY_NOTICE, it starts at once, and the prepared step polls isPlaying() so the scene audio
     * begins only after it ends.
     */
    MediaPlayer notificationPlayer;

    /**
     * Started in onCreate and quit in onDestroy; its looper runs every MessageHandler message, one
     * at a time.
     */
    HandlerThread handlerThread;
    MessageHandler handler;
    class MessageHandler extends Handler {
        MessageHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage( Message msg) {

            switch( msg.what) {
                case MESSAGE_WHAT_SCENE_AUDIO_ON_PLAY: {
                    // Starting the service keeps it alive after media-browser clients unbind,
                    // which a bound-only service would not survive.
                    startService(new Intent(AudioPlaybackService.this, AudioPlaybackService.class));

                    // reset() returns the player to the idle state from any state, which
                    // setDataSource requires; a previous track is dropped here whether it was
                    // playing, paused or failed.
                    mMediaPlayer.reset();
                    state = PlaybackState.IDLE;


                    Logger.debug("AudioPlaybackService.MyHandler", "MESSAGE_WHAT_SCENE_AUDIO_ON_PLAY");

                    Bundle extras = (Bundle)msg.obj;
                    int siteId = msg.arg1;
                    int sceneId = msg.arg2;
                    Site site = SiteDao.getSite(siteId);
                    Scene scene = DaoScene.getScene(siteId, sceneId);
                    // A missing site or scene publishes STATE_ERROR and leaves the player idle; no
                    // notification is started.
                    if (site==null || scene==null) {
                        Logger.error("AudioPlaybackService.MyHandler", "site id or scene id doesn't exist");
                        playbackStateBuilder.setExtras(null).setState(PlaybackStateCompat.STATE_ERROR, 0L, 0);
                        mediaSession.setPlaybackState(playbackStateBuilder.build());

                        return;
                    }

                    // A bundle without the key yields false, so no notice sound is played.
                    boolean playNotice = extras.getBoolean("PLAY_NOTICE");
                    String siteName =site.getName();
                    // The scene's NameCn value becomes the title, its address value is used as the
                    // picture file name and its region value as the local audio file name.
                    String sceneName = scene.getNameCn();
                    boolean isLocalSite = (site.getSiteType()==SITE_TYPE_LOCAL);
                    String sceneImageFile = scene.getAddress();
                    String sceneImageFileDir = ResourcePaths.getSiteDir(site).getAbsolutePath();
                    String localSceneAudioFile = scene.getRegion();

                    // The notice starts right away and overlaps decryption and preparation; the
                    // prepared step waits for it to finish before scene audio starts.
                    if (playNotice) {
                        notificationPlayer.seekTo(0);
                        notificationPlayer.start();
                    }
                    String currentUri = null;

                    Logger.debug("AudioPlaybackService.MyHandler","site title:" + siteName +", scene title:" + sceneName +", isMainThread:" + Looper.getMainLooper().isCurrentThread() + ", isLocal:"+isLocalSite+", audioUri:" + localSceneAudioFile);


                    if (isLocalSite) {
                        // local site scene audio needs decryption
                        String decryptedFileName = "kdcache.dat";
                        // BUFFERING is published while the local file is decrypted, whereas the
                        // remote branch publishes CONNECTING, so controllers can tell the two
                        // waits apart.
                        playbackStateBuilder.setExtras(null).setState(PlaybackStateCompat.STATE_BUFFERING, 0L, 0);
                        mediaSession.setPlaybackState(playbackStateBuilder.build());

                        File encryptedLocalSceneAudioFile = ResourcePaths.getLocalAudioFile(site, localSceneAudioFile);

                        // A missing path, a missing file or a directory in its place ends the play
                        // with STATE_ERROR before any decryption is tried.
                        if (encryptedLocalSceneAudioFile == null || !encryptedLocalSceneAudioFile.exists() || !encryptedLocalSceneAudioFile.isFile()) {
                            Logger.error("AudioPlaybackService.MyHandler","local scene audio file not exist:" + encryptedLocalSceneAudioFile.getAbsolutePath());
                            playbackStateBuilder.setExtras(null).setState(PlaybackStateCompat.STATE_ERROR, 0L, 0);
                            mediaSession.setPlaybackState(playbackStateBuilder.build());

                            return;
                        }

                        File cachePath = PostFiles.getCacheDir();
                        // Every local play decrypts into this same fixed cache file name, so each
                        // one overwrites the previous decrypted track; the player was reset above,
                        // before this overwrite happens.
                        File cacheFile = new File(cachePath, decryptedFileName);


                        // A false result from decryptFile ends the play with STATE_ERROR; the next
                        // check also rejects a reported success that left no file behind.
                        if (!Crypto.decryptFile(encryptedLocalSceneAudioFile, cacheFile)){
                            Logger.error("AudioPlaybackService.MyHandler","error decrypting local audio file");
                            playbackStateBuilder.setExtras(null).setState(PlaybackStateCompat.STATE_ERROR, 0L, 0);
                            mediaSession.setPlaybackState(playbackStateBuilder.build());

                            return;
                        }

                        if (!cacheFile.exists()) {
                            Logger.error("AudioPlaybackService.MyHandler","can't find decrypted local audio file");
                            playbackStateBuilder.setExtras(null).setState(PlaybackStateCompat.STATE_ERROR, 0L, 0);
                            mediaSession.setPlaybackState(playbackStateBuilder.build());

                            return;
                        }
                        currentUri = new File(PostFiles.getCacheDir(), decryptedFileName).getAbsolutePath();
                    } else {
                        playbackStateBuilder.setExtras(null).setState(PlaybackStateCompat.STATE_CONNECTING, 0L, 0);
                        mediaSession.setPlaybackState(playbackStateBuilder.build());

                        // Remote scenes stream from a URL that ResourcePaths builds from the site
                        // id and scene id.
                        currentUri = ResourcePaths.getAudioUrl(siteId, sceneId, 3600);

                    }
                    Logger.debug("AudioPlaybackService.MyHandler","scene audio resource:" + currentUri);
                    try {
                        mMediaPlayer.setDataSource(currentUri);
                        state = PlaybackState.INITIALIZED;

                        Logger.debug("AudioPlaybackService.MyHandler", "MediaSessionCompat.Callback.onPlayFromMediaId, player setDataSource");


                        // Duration is -1 until PreparedListener fills in the real length, and the
                        // album art is cleared so the previous scene's picture is not shown while
                        // the new one loads.
                        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, siteName)
                                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, siteName)
                                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, sceneName)
                                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1)
                                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, null)
                        ;
                        mediaSession.setMetadata(metadataBuilder.build());
                        // PREPARING is set before prepareAsync so that a stop arriving during
                        // preparation takes the reset branch. prepareAsync returns at once;
                        // PreparedListener or ErrorListener reports the outcome later.
                        state = PlaybackState.PREPARING;
                        mMediaPlayer.prepareAsync();

                    } catch (IOException e) {
                        // A failed setDataSource publishes STATE_ERROR and returns before the
                        // notification and image load, so no foreground notification is shown for
                        // this play.
                        Logger.exception("AudioPlaybackService.MyHandler", "mMediaPlayer.setDataSource failed", e);
                        playbackStateBuilder.setExtras(null).setState(PlaybackStateCompat.STATE_ERROR, 0L, 0);
                        mediaSession.setPlaybackState(playbackStateBuilder.build());
                        return;
                    }
                    notificationBuilder.setContentTitle("正在播放:"+sceneName)
                            .setContentText(siteName+"语音讲解");

                    // The picture comes from the site's local file when one exists; otherwise it
                    // is fetched by URL with the memory cache skipped.
                    RequestBuilder<Bitmap> requestBuilder = Glide.with(AudioPlaybackService.this)
                            .asBitmap();
                    File localImageFile = ResourcePaths.getSceneFileInSite(site, sceneImageFile);
                    if (localImageFile.exists() && localImageFile.isFile()) {
                        Logger.debug("AudioPlaybackService.MyHandler", "try to use local scene pic for foreground notification, file:"+ localImageFile.getAbsolutePath());
                        requestBuilder = requestBuilder.load(localImageFile);

                    } else {
                        Logger.debug("AudioPlaybackService.MyHandler", "try to use local scene pic for foreground notification, uri:" + sceneImageFile);
                        requestBuilder = requestBuilder.load(ResourcePaths.getScenePicUrl(sceneImageFile, 3600))
                                .skipMemoryCache(true);
                    }

                    // The image is center-cropped into a 200 by 200 target. Foreground mode starts
                    // in either the ready or the failed callback, so the notification appears only
                    // after the image load finishes one way or the other.
                    requestBuilder.apply(RequestOptions.centerCropTransform()).into( new
                            CustomTarget<Bitmap>(200,200) {

                        @Override
                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                            Logger.debug("AudioPlaybackService.GlideCustomTarget", "onResourceReady");

                            notificationBuilder.setLargeIcon(bitmap);

                            startForeground(NOTIFICATION_ID_FOREGROUND_SERVICE, notificationBuilder.build());

                            // The loaded picture is also put into the session metadata, replacing
                            // the null album art set when playback began.
                            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap);
                            mediaSession.setMetadata(metadataBuilder.build());
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            Logger.debug("AudioPlaybackService.GlideCustomTarget", "onLoadFailed");
                            // Clearing the large icon keeps an earlier scene's picture from
                            // staying on the reused builder.
                            notificationBuilder.setLargeIcon((Bitmap) null);
                            startForeground(NOTIFICATION_ID_FOREGROUND_SERVICE, notificationBuilder.build());

                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                            // Only logs; the bitmap set on the notification builder and in the
                            // metadata is left in place.
                            Logger.debug("AudioPlaybackService.GlideCustomTarget", "onLoadCleared");
                        }
                    });



                    break;
                }
                case MESSAGE_WHAT_SCENE_AUDIO_ON_PAUSE: {
                    // Pause is only valid from STARTED, or from PREPARED while the player waits
                    // for the notice sound: it has not started yet, so it is only marked paused
                    // and the resume starts it. The position is published so controllers show
                    // where playback stopped.
                    if (state==PlaybackState.STARTED || state==PlaybackState.PREPARED) {
                        if (state==PlaybackState.STARTED) {
                            mMediaPlayer.pause();
                        }
                        state = PlaybackState.PAUSED;

                        playbackStateBuilder.setExtras(null).setState(PlaybackStateCompat.STATE_PAUSED, mMediaPlayer.getCurrentPosition(), 0);
                        mediaSession.setPlaybackState(playbackStateBuilder.build());
                    } else {
                        Logger.debug("AudioPlaybackService.MyHandler", "Can't pause media player when it is in the state:" + state);
                    }
                    break;
                }
                case MESSAGE_WHAT_SCENE_AUDIO_ON_STOP: {
                    Logger.debug("AudioPlaybackService.MyHandler", "MESSAGE_WHAT_SCENE_AUDIO_ON_STOP, current status:"+state);
                    // These states accept MediaPlayer.stop(), and STOPPED to STOPPED is allowed.
                    // The session state is republished only when it is not already STOPPED, which
                    // also keeps the completion flag from CompletionListener.
                    if (state==PlaybackState.PREPARED ||
                            state == PlaybackState.STARTED ||
                            state == PlaybackState.STOPPED ||
                            state == PlaybackState.PAUSED||
                            state == PlaybackState.PLAY_BACK_COMPLETED) {
                        mMediaPlayer.stop();
                        if (state !=PlaybackState.STOPPED && state!=PlaybackState.PLAY_BACK_COMPLETED) {
                            playbackStateBuilder.setExtras(null).setState(PlaybackStateCompat.STATE_STOPPED, 0, 0);
                            mediaSession.setPlaybackState(playbackStateBuilder.build());
                        }
                        state = PlaybackState.STOPPED;

                        stopForeground( true);
                    } else if (state==PlaybackState.IDLE ||
                            state == PlaybackState.INITIALIZED ||
                            state == PlaybackState.PREPARING ||
                            state == PlaybackState.ERROR
                            ) {
                        // stop() is not valid in these states, so the player is reset to idle
                        // instead; this branch does not call stopForeground.
                        mMediaPlayer.reset();
                        state = PlaybackState.IDLE;

                        playbackStateBuilder.setExtras(null).setState(PlaybackStateCompat.STATE_STOPPED, 0, 0);
                        mediaSession.setPlaybackState(playbackStateBuilder.build());
                    }
                    // Focus is abandoned after both branches, whatever state the stop came from.
                    if (audioFocusRequest!=null) {
                        AudioManagerCompat.abandonAudioFocusRequest(audioManager, audioFocusRequest);
                        audioFocusRequest = null;
                    }
                    break;
                }

                case MESSAGE_WHAT_SCENE_AUDIO_ON_FAST_FORWARD:
                case MESSAGE_WHAT_SCENE_AUDIO_ON_REWIND: {
                    // Seeks move 5000 ms from the current position: at 12,000 ms fast forward
                    // seeks to 17,000 and rewind to 7,000.
                    if (state==PlaybackState.STARTED ||
                            state==PlaybackState.PAUSED) {
                        if (msg.what == MESSAGE_WHAT_SCENE_AUDIO_ON_FAST_FORWARD) {
                            Logger.debug("AudioPlaybackService.MyHandler", "MESSAGE_WHAT_SCENE_AUDIO_ON_FAST_FORWARD");
                            mMediaPlayer.seekTo(mMediaPlayer.getCurrentPosition() + 5000);
                        } else {
                            Logger.debug("AudioPlaybackService.MyHandler", "MESSAGE_WHAT_SCENE_AUDIO_ON_REWIND");
                            mMediaPlayer.seekTo(mMediaPlayer.getCurrentPosition() - 5000);
                        }
                    } else {
                        Logger.debug("AudioPlaybackService.MyHandler", "Can't fast forward/rewind media player when it is in the state:" + state);
                    }
                    // A seek from PAUSED also posts resume, so seeking while paused restarts
                    // playback.
                    if (state == PlaybackState.PAUSED) {
                        Message message = handler.obtainMessage(MESSAGE_WHAT_SCENE_AUDIO_ON_RESUME);
                        handler.sendMessage(message);
                    }
                    break;
                }
                case MESSAGE_WHAT_SCENE_AUDIO_ON_SPEED: {
                    // setPlaybackParams is supported API level 23
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        // setPlaybackParams needs API 23, so below that the speed message does
                        // nothing; this line logs on every call that reaches the API 23 branch.
                        Logger.debug("AudioPlaybackService.MyHandler", "Can't change speed of media player for sdk version smaller than 23");
                        if (state==PlaybackState.STARTED ||
                                state==PlaybackState.PAUSED) {
                            Bundle extra = (Bundle)msg.obj;
                            // A bundle without the speed key yields 0.0f.
                            float speed = extra.getFloat(BUNDLE_EXTRA_KEY_SPEED);

                            Logger.debug("AudioPlaybackService.MyHandler", "MESSAGE_WHAT_SCENE_AUDIO_ON_SPEED, speed:" + speed);
                            // setPlaybackParams can throw for a bad speed or player state;
                            // exceptions and errors alike are logged and the state stays
                            // unchanged.
                            try {
                                mMediaPlayer.setPlaybackParams(mMediaPlayer.getPlaybackParams().setSpeed(speed));
                                // Changing speed while paused also resumes playback, the same way
                                // seeking does.
                                if (state==PlaybackState.PAUSED) {

                                    Message message = handler.obtainMessage(MESSAGE_WHAT_SCENE_AUDIO_ON_RESUME);
                                    handler.sendMessage(message);
                                }
                            }
                            catch (Exception exc) {
                                Logger.exception("AudioPlaybackService.MyHandler", "Failed set speed of player", exc);
                            } catch (Error error) {
                                Logger.exception("AudioPlaybackService.MyHandler", "Failed set speed of player", error);
                            }
                        } else {
                            Logger.debug("AudioPlaybackService.MyHandler", "Can't change speed of media player when it is in the state:" + state);
                        }
                    }
                    break;
                }
                case MESSAGE_WHAT_SCENE_AUDIO_ON_RESUME: {
                    // Resume acts only from PAUSED, including a pause taken in PREPARED while the
                    // notice sound played, where start() here is the first start of the track.
                    if (state==PlaybackState.PAUSED) {
                        mMediaPlayer.start();

                        state = PlaybackState.STARTED;

                        playbackStateBuilder.setExtras(null).setState(PlaybackStateCompat.STATE_PLAYING, mMediaPlayer.getCurrentPosition(), 0);
                        mediaSession.setPlaybackState(playbackStateBuilder.build());

                        // Restarts the progress loop, which the pause command's
                        // cancelPendingMessages had removed.
                        Message message = handler.obtainMessage(MESSAGE_WHAT_SCENE_AUDIO_PLAYING_PROGRESS_CHANGED);
                        handler.sendMessage(message);
                        if (audioFocusRequest!=null) {
                            AudioManagerCompat.requestAudioFocus(audioManager, audioFocusRequest);
                        }

                    } else {
                        Logger.debug("AudioPlaybackService.MyHandler", "Can't resume media player when it is in the state:" + state);
                    }
                    break;
                }
                case MESSAGE_WHAT_SCENE_AUDIO_PLAYING_PROGRESS_CHANGED: {
                    // Speed defaults to 1.0 below API 23 or when reading the params fails.
                    // Controllers extrapolate position from this value: 30,000 ms at speed 1.5
                    // reads as 31,500 ms half a second later.
                    float speed=1.0f;

                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        try {
                            speed = mMediaPlayer.getPlaybackParams().getSpeed();
                        } catch (Error | Exception e) {}
                    }
                    // Publishes STATE_PLAYING with no state check; the loop ends only when
                    // cancelPendingMessages removes it, which pause, stop, both play callbacks,
                    // completion and error all do.
                    playbackStateBuilder.setExtras(null).setState(PlaybackStateCompat.STATE_PLAYING, mMediaPlayer.getCurrentPosition(), speed);
                    mediaSession.setPlaybackState(playbackStateBuilder.build());
                    Message message = handler.obtainMessage(MESSAGE_WHAT_SCENE_AUDIO_PLAYING_PROGRESS_CHANGED);
                    handler.sendMessageDelayed(message, 1000);
                    break;
                }
                case MESSAGE_WHAT_SCENE_PLAYER_PREPARED: {
                    float speed = 1.0f;
                    // While the notice sound plays, this message is re-posted every 500 ms. Scene
                    // audio starts only once the notice has finished, and only if no pause, stop
                    // or new play has moved the player on from PREPARED meanwhile.
                    if (state != PlaybackState.PREPARED) {
                        break;
                    }
                    // The waiting branch has no break of its own and reaches the default case's
                    // break.
                    if (notificationPlayer.isPlaying()) {
                        // wait for the notification sound to finish
                        handler.sendEmptyMessageDelayed(MESSAGE_WHAT_SCENE_PLAYER_PREPARED, 500);
                    } else {
                        // request focus to play
                        audioFocusRequest = audioFocusRequestBuilder.build();
                        // Focus is requested on each start from PREPARED; the result of the
                        // request is not checked before start().
                        AudioManagerCompat.requestAudioFocus(audioManager, audioFocusRequest);
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                            // Each new track starts at the app-wide value from
                            // AppContext.getScale() applied as the playback speed, not at the
                            // speed last set through the custom action.
                            float aSpeed = AppContext.getInstance().getScale();
                            try {
                                mMediaPlayer.setPlaybackParams(mMediaPlayer.getPlaybackParams().setSpeed(aSpeed));
                            } catch (Exception exc) {
                                Logger.exception("AudioPlaybackService.MyHandler", "error set playback speed", exc);
                            } catch (Error error) {

                            }
                        }
                        mMediaPlayer.start();
                        state = PlaybackState.STARTED;
                        Logger.debug("AudioPlaybackService.MyHandler", "MediaSessionCompat.Callback.onPlayFromMediaId, player started");

                        try {
                            // The speed is read back after start because setting it may have
                            // failed, so the published state carries the player's actual speed.
                            speed = mMediaPlayer.getPlaybackParams().getSpeed();
                        } catch (Error | Exception e) {}

                        playbackStateBuilder.setExtras(null).setState(PlaybackStateCompat.STATE_PLAYING, mMediaPlayer.getCurrentPosition(), speed);
                        mediaSession.setPlaybackState(playbackStateBuilder.build());
                        // STATE_PLAYING was just published, so the first progress update is
                        // delayed by 1000 ms.
                        AudioPlaybackService.this.handler.sendMessageDelayed(AudioPlaybackService.this.handler.obtainMessage(MESSAGE_WHAT_SCENE_AUDIO_PLAYING_PROGRESS_CHANGED), 1000);
                        break;
                    }
                }
                default:
                    break;
            }
        }
    }
    /**
     * Only messages still queued are removed; a message already being handled runs to its end.
     * PLAYER_PREPARED stays queued and leaves on its own once the state is no longer PREPARED.
     */
    private void cancelPendingMessages() {
        // There can be pending messages in the queue
        handler.removeMessages(MESSAGE_WHAT_SCENE_AUDIO_ON_PLAY);
        handler.removeMessages(MESSAGE_WHAT_SCENE_AUDIO_ON_STOP);
        handler.removeMessages(MESSAGE_WHAT_SCENE_AUDIO_ON_PAUSE);
        handler.removeMessages(MESSAGE_WHAT_SCENE_AUDIO_ON_RESUME);
        handler.removeMessages(MESSAGE_WHAT_SCENE_AUDIO_PLAYING_PROGRESS_CHANGED);
        handler.removeMessages(MESSAGE_WHAT_SCENE_AUDIO_ON_FAST_FORWARD);
        handler.removeMessages(MESSAGE_WHAT_SCENE_AUDIO_ON_REWIND);
        handler.removeMessages(MESSAGE_WHAT_SCENE_AUDIO_ON_SPEED);

    }

    /**
     * Built once in onCreate; each start from PREPARED builds a new request from it.
     */
    AudioFocusRequestCompat.Builder audioFocusRequestBuilder;

    /**
     * One player is reused for every scene through reset(). It is created while the service object
     * is constructed, so its listeners run on that thread's looper rather than on the handler
     * thread, and both threads write state.
     */
    MediaPlayer mMediaPlayer = new MediaPlayer();
    /**
     * Starts as IDLE to match a freshly constructed player.
     */
    PlaybackState state = PlaybackState.IDLE;

    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle bundle) {
        Logger.debug("AudioPlaybackService", "onGetRoot");
        // Returns the same root to every client package, so any client can connect and send
        // transport commands.
        return new MediaBrowserServiceCompat.BrowserRoot("empty_root_id", null);
    }

    @Override
    public void onLoadChildren(String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        Logger.debug("AudioPlaybackService", "onLoadChildren");

        // Sending null means no browsable items; playback is started only by media id through
        // onPlayFromMediaId.
        result.sendResult(null);
    }

    @Override
    public void onCreate() {
        // Order matters: the session, builders and players are set up before the token is
        // published, and the handler is created last, before any message can be posted.
        super.onCreate();

        Logger.debug("AudioPlaybackService", "onCreate");
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        metadataBuilder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_AUTHOR, getString(R.string.app_name))
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, getString(R.string.app_name))
                ;

        mediaSession = new MediaSessionCompat(this, "AudioPlaybackService");
        // Handle media buttons and transport controls
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Only play and play/pause are advertised, and every later state built from this builder
        // keeps these actions.
        playbackStateBuilder = new PlaybackStateCompat.Builder()
                .setActions(  PlaybackStateCompat.ACTION_PLAY  | PlaybackStateCompat.ACTION_PLAY_PAUSE);
        mediaSession.setPlaybackState(playbackStateBuilder.build());

        mediaSession.setCallback(new MediaSessionCallback());

        AudioAttributesCompat playbackAttributes = new AudioAttributesCompat.Builder()
                    .setContentType(2)
                    .build();
        // Focus is requested as AUDIOFOCUS_GAIN with a listener that only logs.
        audioFocusRequestBuilder = new AudioFocusRequestCompat.Builder(
                        AudioManager.AUDIOFOCUS_GAIN)
                        .setOnAudioFocusChangeListener(new AudioFocusListener())
                        .setAudioAttributes(playbackAttributes);


        // Publishing the session token lets media-browser clients connect to this session.
        setSessionToken(mediaSession.getSessionToken());
        mMediaPlayer.setScreenOnWhilePlaying(true);
        mMediaPlayer.setOnErrorListener(new AudioPlaybackService.ErrorListener());

        mMediaPlayer.setOnCompletionListener(new AudioPlaybackService.CompletionListener());
        mMediaPlayer.setOnPreparedListener(new AudioPlaybackService.PreparedListener());

        // MediaPlayer.create returns a player already prepared from the raw resource, so the play
        // handler can seekTo(0) and start() it directly.
        notificationPlayer = MediaPlayer.create(AppContext.getInstance().getApp(), R.raw.audio_auto_play_notification);

        // The session must be active to receive media buttons and transport commands.
        mediaSession.setActive(true);

        Intent notificationIntent = new Intent(this, SceneActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings back an existing SceneActivity when the notification is
        // tapped instead of stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
        // Linking MediaStyle to the session token lets the system show the session's controls in
        // the notification.
        mediaStyle.setMediaSession(mediaSession.getSessionToken());

        // Kept and reused: each play sets the title, text and large icon, and startForeground
        // builds it. Silent, ongoing and alerting only once, so updates for later scenes do not
        // sound.
        notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_AUDIO_CHANNEL_ID_SCENE_AUDIO)
                .setSmallIcon(R.drawable.ic_notification)
                .setAutoCancel(true)
                .setStyle(mediaStyle)
                .setSound(null)
                .setVibrate(null)
                .setPriority(0)
                .setShowWhen(false)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
        ;

        registerReceiver(becomingNoisyReceiver, becomingNoisyFilter);

        // The thread is named after this class.
        handlerThread = new HandlerThread(AudioPlaybackService.class.getName());
        handlerThread.start();
        handler = new MessageHandler(handlerThread.getLooper());
    }

    @Override
    public void onDestroy() {
        Logger.debug("AudioPlaybackService", "onDestroy");
        // quitSafely lets messages already due finish, then stops the looper; delayed messages
        // such as the progress loop are dropped.
        handlerThread.quitSafely();
        // STATE_NONE is published and the callback detached before the players are released, so no
        // new commands are queued for released players.
        playbackStateBuilder.setExtras(null).setState(PlaybackStateCompat.STATE_NONE, 0L, 0);
            mediaSession.setPlaybackState(playbackStateBuilder.build());

            mediaSession.setCallback(null);
            mediaSession.setActive(false);
            mMediaPlayer.release();
            state = PlaybackState.END;
            notificationPlayer.release();
            unregisterReceiver(becomingNoisyReceiver);
            super.onDestroy();
    }
    /**
     * Runs once prepareAsync finishes: it marks PREPARED, publishes the real duration in
     * milliseconds (a 95-second track gives 95000) and posts PLAYER_PREPARED, which waits for the
     * notice sound before starting.
     */
    class PreparedListener implements MediaPlayer.OnPreparedListener {
        @Override
        public void onPrepared(MediaPlayer player) {
            Logger.debug("AudioPlaybackService.MediaPlayerOnPreparedListener", "MediaPlayer onPrepared");
            state = PlaybackState.PREPARED;

            metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mMediaPlayer.getDuration());
            mediaSession.setMetadata(metadataBuilder.build());
            Logger.debug("AudioPlaybackService.MediaPlayerOnPreparedListener", "MediaSessionCompat.Callback.onPlayFromMediaId, player prepared");
            handler.sendEmptyMessage(MESSAGE_WHAT_SCENE_PLAYER_PREPARED);
        }
    }
}
