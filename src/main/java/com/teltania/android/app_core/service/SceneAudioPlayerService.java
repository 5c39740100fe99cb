/*
 * Plays a scene's audio guide from an Android started service that is driven by static helpers,
 * each of which sends an action intent to onStartCommand. onStartCommand turns each request into
 * messages for PlaybackHandler, which runs them one at a time on its own HandlerThread. A play
 * request becomes an ordered chain: switch scene and post a foreground notification, optionally
 * play a chime, prepare (decrypting a local file when needed), wait, then give the MediaPlayer a
 * file path or URL and prepare it asynchronously. The MediaPlayer listeners start playback once it
 * is prepared and report completion or errors. The fields site, scene, resourcePath, hasError and
 * cachedFile carry state between these steps, and every outcome is reported as a local broadcast
 * and, for some, a user event.
 */
package com.teltania.android.app_core.service;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.core.app.NotificationCompat;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.dao.DaoScene;
import com.teltania.android.app_core.dao.SiteDao;
import com.teltania.android.app_core.model.UserEvent;
import com.teltania.android.app_core.userevent.UserEventManager;
import com.teltania.android.app_core.site.activity.SceneActivity;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.util.Crypto;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.util.PostFiles;
import com.teltania.android.app_core.util.ResourcePaths;

import java.io.File;
import java.io.IOException;

/**
 * Nothing binds to this service; all control comes through startService intents, and onCreate must
 * have built the handler before any command is handled.
 */
public class SceneAudioPlayerService extends Service {
    /**
     * Message codes for PlaybackHandler; the switch in handleMessage needs them to be distinct,
     * and their values mean nothing beyond that.
     */
    private static final int MESSAGE_WHAT_PLAY_SESSION_PREPARE = 1002;
    private static final int MESSAGE_WHAT_PLAY_SESSION_START = 1003;
    private static final int MESSAGE_WHAT_PLAY_SESSION_STOP = 1005;
    private static final int MESSAGE_WHAT_PLAY_SLEEP = 1006;
    private static final int MESSAGE_WHAT_PLAY_NOTIFICATION = 1008;
    private static final int MESSAGE_WHAT_DO_SWITCH_PLAYING_SCENE = 1009;
    private static final int MESSAGE_WHAT_SLEEP_100MS = 1010;
    private static final int MESSAGE_WHAT_SET_PLAYBACK_SPEED = 1011;
    private static final int MESSAGE_WHAT_FORWARD_PLAYBACK_POS = 1012;
    private static final int MESSAGE_WHAT_REP0RT_PLAYBACK_POS = 1013;

    /**
     * Broadcast actions go out through LocalBroadcastManager, so only receivers registered with it
     * in this process get them; the EXTRA keys are shared by the command intents and the
     * broadcasts.
     */
    public static final String ACTION_REPORT_SCENEAUDIO_PLAY_TO_END = "ACTION_REPORT_SCENEAUDIO_PLAY_TO_END";
    public static final String ACTION_REPORT_SCENEAUDIO_PLAY_ERROR = "ACTION_REPORT_SCENEAUDIO_PLAY_ERROR";
    public static final String ACTION_REPORT_SCENEAUDIO_STOP = "ACTION_REPORT_SCENEAUDIO_STOP";
    public static final String ACTION_REPORT_SCENEAUDIO_START_PLAYING = "ACTION_REPORT_SCENEAUDIO_START_PLAYING";
    public static final String ACTION_REPORT_SCENEAUDIO_START_PREPARING = "ACTION_REPORT_SCENEAUDIO_START_PREPARING";
    public static final String ACTION_REPORT_SCENEAUDIO_POSITION = "ACTION_REPORT_SCENEAUDIO_POSITION";
    public static final String EXTRA_AUDIO_SITE_ID = "EXTRA_AUDIO_SITE_ID";
    public static final String EXTRA_AUDIO_SCENE_ID = "EXTRA_AUDIO_SCENE_ID";
    public static final String EXTRA_AUDIO_POSITION = "EXTRA_AUDIO_POSITION";
    public static final String EXTRA_AUDIO_DURATION = "EXTRA_AUDIO_DURATION";
    public static final String EXTRA_AUDIO_PLAYBACK_SPEED = "EXTRA_AUDIO_PLAYBACK_SPEED";
    public static final String EXTRA_AUDIO_FORWARD_SEC = "EXTRA_AUDIO_FORWARD_SEC";
    public static final String EXTRA_AUDIO_IS_LOCAL = "EXTRA_AUDIO_IS_LOCAL";

    /**
     * The same player is reused for every scene; each new source is loaded after reset() rather
     * than on a new instance.
     */
    MediaPlayer player;

    // Plays the auto-play notification sound before the scene audio
    MediaPlayer notificationPlayer;

    /**
     * The encrypted source file whose decrypted content is currently in kdcache.dat; when it
     * matches the next local file, the prepare step skips decrypting again.
     */
    File cachedFile;

    long playStartTime; // records the time when start playing, in ms

    Handler handler;
    LocalBroadcastManager broadcaster;

    /**
     * Set by the switch step and cleared by stop, completion and error; the prepare and start
     * steps treat a null value as an error.
     */
    Site site;
    Scene scene;
    /**
     * Kept only so error messages can name the file path or URL that was being played.
     */
    String resourcePath;

    /**
     * Set by any failing step so that the later queued prepare/start steps of the same chain
     * return at once; only the switch step clears it.
     */
    boolean hasError;

    /**
     * Only the player is created here; its listeners, the handler and the broadcaster are set up
     * in onCreate.
     */
    public SceneAudioPlayerService() {
        player = new MediaPlayer();

        notificationPlayer = null;
        cachedFile = null;
        playStartTime = 0;

        site = null;
        scene = null;
        resourcePath = null;
        hasError = false;
    }

    /**
     * Removes the queued steps of an earlier play or stop chain; speed, forward and
     * position-report messages are left in the queue.
     */
    private void cancelPendingMessages() {
        handler.removeMessages(MESSAGE_WHAT_PLAY_SESSION_PREPARE);
        handler.removeMessages(MESSAGE_WHAT_PLAY_SESSION_START);
        handler.removeMessages(MESSAGE_WHAT_PLAY_SESSION_STOP);
        handler.removeMessages(MESSAGE_WHAT_PLAY_SLEEP);
        handler.removeMessages(MESSAGE_WHAT_PLAY_NOTIFICATION);
        handler.removeMessages(MESSAGE_WHAT_DO_SWITCH_PLAYING_SCENE);
        handler.removeMessages(MESSAGE_WHAT_SLEEP_100MS);
    }

    public static void play(int siteId, int sceneId) {
        startPlayback(siteId, sceneId, false);
    }

    /**
     * The extra key "EXTRA_AUTO_PLAY_NOTIFICAITON" is written as a literal here and read back by
     * the same literal in onStartCommand, so both spellings must stay identical.
     */
    public static void startPlayback(int siteId, int sceneId, boolean autoPlayNotification) {
        Intent i = new Intent(AppContext.getInstance().getApp(), SceneAudioPlayerService.class);
        i.putExtra(EXTRA_AUDIO_SITE_ID, siteId);
        i.putExtra(EXTRA_AUDIO_SCENE_ID, sceneId);
        i.putExtra("EXTRA_AUTO_PLAY_NOTIFICAITON", autoPlayNotification);
        i.setAction("scene_audio_play");
        AppContext.getInstance().getApp().startService(i);
    }


    /**
     * The speed is stored in AppContext before the intent is sent, so onPrepared applies it to
     * later tracks even when nothing is playing now.
     */
    public static void setPlaybackSpeed(float speed) {
        AppContext.getInstance().setScale(speed);

        Intent i = new Intent(AppContext.getInstance().getApp(), SceneAudioPlayerService.class);
        i.putExtra(EXTRA_AUDIO_PLAYBACK_SPEED, speed);
        i.setAction("scene_audio_speed");
        AppContext.getInstance().getApp().startService(i);
    }

    public static void stop() {
        Intent i = new Intent(AppContext.getInstance().getApp(), SceneAudioPlayerService.class);
        i.setAction("scene_audio_stop");
        AppContext.getInstance().getApp().startService(i);
    }

    public static void stopScene(int siteId, int sceneId) {
        Intent i = new Intent(AppContext.getInstance().getApp(), SceneAudioPlayerService.class);
        i.putExtra(EXTRA_AUDIO_SITE_ID, siteId);
        i.putExtra(EXTRA_AUDIO_SCENE_ID, sceneId);
        i.setAction("scene_audio_stop");
        AppContext.getInstance().getApp().startService(i);
    }

    /**
     * Negative seconds seek backwards; zero is ignored by the handler.
     */
    public static void forward(int seconds) {
        Intent i = new Intent(AppContext.getInstance().getApp(), SceneAudioPlayerService.class);
        i.putExtra(EXTRA_AUDIO_FORWARD_SEC, seconds);
        i.setAction("scene_audio_forward");
        AppContext.getInstance().getApp().startService(i);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This is the default interface for service, not supported currently
        Logger.debug("SceneAudioPlayerService", "onBind");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug("SceneAudioPlayerService", "onCreate, threadid:"+Thread.currentThread().getId());
        HandlerThread mInternalHandlerThread = new HandlerThread("com.teltania.android.app_core.service.SceneAudioPlayerService");
        mInternalHandlerThread.start();
        // Every message step runs on this background looper in the order it was queued, so the
        // sleeps in the handler block only this thread and hold back the steps queued after them.
        handler = new PlaybackHandler(mInternalHandlerThread.getLooper());

        player.setScreenOnWhilePlaying(true);
        // On a player error, the current scene is reported when known, or 0/0 otherwise, and the
        // scene state is cleared.
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (site != null && scene != null) {
                    reportPlayError(site.getSiteId(), scene.getId(), "Media Player onError, site:" + scene.getType() + ", scene:" + scene.getId() + ",what:" + what + ",extra:"+extra+",resource:"+resourcePath);
                } else {
                    reportPlayError(0, 0, "Media Player onError,null site / scene, what:" + what + ",extra:" + extra + ",resource:"+resourcePath);
                }
                site = null;
                scene = null;
                resourcePath =  null;
                // Returning true marks the error as handled, which keeps MediaPlayer from also
                // calling the completion listener.
                return true;
            }
        });

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (site != null && scene != null) {
                    // The duration is wall-clock time in ms since player.start(), not the length
                    // of the audio.
                    reportPlayToEnd(site.getSiteId(), scene.getId(), System.currentTimeMillis() - playStartTime);
                } else {
                    reportPlayToEnd(0, 0, System.currentTimeMillis() - playStartTime);
                }
                site = null;
                scene = null;
                resourcePath =  null;
            }
        });

        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Reports the audio length in ms and starts the once-a-second position reports
                // (see reportStartPlaying).
                if (site != null && scene != null) {
                    reportStartPlaying(site.getSiteId(), scene.getId(), player.getDuration());
                } else {
                    reportPlayError(0, 0, "null site / scene after prepare");
                }

                // setPlaybackParams exists only from API level 23, so older devices always play at
                // normal speed.
                if (Build.VERSION.SDK_INT >= 23) {
                    float speed = AppContext.getInstance().getScale();
                    try {
                        // For example, a stored scale of 1.5 plays the new track at 1.5x; any
                        // exception here leaves the default speed.
                        player.setPlaybackParams(player.getPlaybackParams().setSpeed(speed));
                    }   catch (Exception e) {
                        // keep the default speed if it can't be set
                    }
                }

                // Recorded just before start() so that stop and completion can measure the time
                // spent listening.
                playStartTime = System.currentTimeMillis();
                player.start();
            }
        });


        broadcaster = LocalBroadcastManager.getInstance(this);

        // The chime is loaded once per service instance and rewound with seekTo(0) each time it is
        // played.
        notificationPlayer = MediaPlayer.create(AppContext.getInstance().getApp(), R.raw.audio_auto_play_notification);
    }

    @Override
    public void onDestroy() {
        Logger.debug("SceneAudioPlayerService", "onDestroy");
        // Quitting the looper ends the playback thread and drops any messages still queued.
        handler.getLooper().quit();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Logger.debug("SceneAudioPlayerService", "onStartCommand, threadid: "+Thread.currentThread().getId() + " flags" + flags + ",startID:" + startId);
        if (intent != null) {
            String action = intent.getAction();
            Logger.debug("SceneAudioPlayerService", "start command intent action:" + action);
            if ("scene_audio_play".equals(action)) {
                // Cancelling first makes a new play request replace an unfinished earlier chain
                // instead of running after it.
                cancelPendingMessages();

                int siteID = intent.getIntExtra(EXTRA_AUDIO_SITE_ID, 0);
                int sceneID = intent.getIntExtra(EXTRA_AUDIO_SCENE_ID, 0);
                boolean autoPlayNotification = intent.getBooleanExtra("EXTRA_AUTO_PLAY_NOTIFICAITON", false);

                // Queue order is the play sequence: switch, optional chime, prepare, optional
                // premium wait, optional chime wait, start.
                Message sceneSwitchMessage = handler.obtainMessage(MESSAGE_WHAT_DO_SWITCH_PLAYING_SCENE);
                sceneSwitchMessage.arg1 = siteID;
                sceneSwitchMessage.arg2 = sceneID;
                handler.sendMessage(sceneSwitchMessage);

                if (autoPlayNotification) {
                    Message notificaitonMsg = handler.obtainMessage(MESSAGE_WHAT_PLAY_NOTIFICATION);
                    handler.sendMessage(notificaitonMsg);
                }

                Message msg1 = handler.obtainMessage(MESSAGE_WHAT_PLAY_SESSION_PREPARE);
                // arg1 carries the chime flag (1 or 0) into prepare, which passes it on as the
                // sceneIndex part of the play event.
                msg1.arg1 = autoPlayNotification ? 1 : 0;
                handler.sendMessage(msg1);


                // Premium accounts queue 5 to 65 half-second sleeps, since
                // Math.round(Math.random() * 60) gives 0..60, delaying the start step by 2.5 to
                // 32.5 seconds.
                if(AppContext.getInstance().isPremium()) {
                    int sleepMoreSec = (int)(5 + (Math.round(Math.random() * 60)));
                    for (int i = 0; i < sleepMoreSec; i++) {
                        Message waitMessage = handler.obtainMessage(MESSAGE_WHAT_PLAY_SLEEP);
                        waitMessage.arg1 = 500;  // sleep 500ms
                        handler.sendMessage(waitMessage);
                    }
                }

                // Ten chime waits, each sleeping 500 ms only while the chime is still playing,
                // hold the start step until the chime ends or 5 seconds pass.
                if (autoPlayNotification) {
                    for (int i = 0; i < 10; i++) {
                        Message waitMessage = handler.obtainMessage(MESSAGE_WHAT_SLEEP_100MS);;
                        handler.sendMessage(waitMessage);
                    }
                }

                Message msg2 = handler.obtainMessage(MESSAGE_WHAT_PLAY_SESSION_START);
                handler.sendMessage(msg2);
            } else if ("scene_audio_stop".equals(action)) {
                // Stop also cancels any pending play chain, so a queued start cannot run after the
                // stop.
                cancelPendingMessages();
                Message msg = handler.obtainMessage(MESSAGE_WHAT_PLAY_SESSION_STOP);
                handler.sendMessage(msg);
            } else if ("scene_audio_speed".equals(action)) {
                Message msg = handler.obtainMessage(MESSAGE_WHAT_SET_PLAYBACK_SPEED);
                // A missing extra gives 1f; the handler clamps the value later.
                float speed = intent.getFloatExtra(EXTRA_AUDIO_PLAYBACK_SPEED, 1f);
                Logger.debug("SceneAudioPlayerService", "startService, set playback speed:" + speed);
                msg.obj = speed;
                handler.sendMessage(msg);
            } else if ("scene_audio_forward".equals(action)) {
                Message msg = handler.obtainMessage(MESSAGE_WHAT_FORWARD_PLAYBACK_POS);
                int seconds = intent.getIntExtra(EXTRA_AUDIO_FORWARD_SEC, 0);
                msg.obj = seconds;
                handler.sendMessage(msg);
            }
        }

        // START_NOT_STICKY keeps the system from restarting the service after it is killed; a null
        // intent is still ignored above.
        return START_NOT_STICKY;
    }

    class PlaybackHandler extends Handler {
        public PlaybackHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Logger.debug("SceneAudioPlayerService", "handleMessage, threadid: "+Thread.currentThread().getId());

            switch (msg.what) {
                case MESSAGE_WHAT_PLAY_SESSION_PREPARE: {
                    // A failed switch step sets hasError, so the prepare step does nothing for
                    // that chain.
                    if (hasError) {
                        // if error, just return
                        return;
                    }

                    if (site == null || scene == null) {
                        hasError = true;
                        reportPlayError(0, 0, "Null site or scene object");
                        return;
                    }

                    // The id reported as site id is read from scene.getType(); the placeholder
                    // scene sets it to the requested site id.
                    int siteID = scene.getType();
                    int sceneID = scene.getId();

                    // The play event's extra joins the local flag and msg.arg1, e.g. a local site
                    // with the chime gives "1/1", and a streamed one without it gives "0/0".
                    reportStartPreparing(siteID, sceneID, site.getRating() == 10, msg.arg1);


                    // Downloaded sites (rating 10) play a decrypted local file, and other sites stream from a
                    // URL. This test must match the one in the start step.
                    if (site.getRating() == 10) {
                        File fEncrypt = ResourcePaths.getLocalAudioFile(site, scene.getRegion());

                        // When the same encrypted file was decrypted last time, kdcache.dat
                        // already holds its audio and is reused.
                        if (fEncrypt.equals(cachedFile)) {
                            // already cached
                        } else {
                            // Cleared before the checks and the decryption, so a failure never
                            // leaves a stale match for the next request.
                            cachedFile = null;
                            if (fEncrypt == null || !fEncrypt.exists() || !fEncrypt.isFile()) {
                                hasError = true;
                                reportPlayError(siteID, sceneID, "local scene audio file not found:" + fEncrypt.getAbsolutePath());
                                return;
                            }

                            // decode file to kdcache.dat
                            File dst = new File(PostFiles.getCacheDir(), "kdcache.dat");
                            // Decrypts into the fixed cache file kdcache.dat, replacing what it
                            // held; the start step reads the same path.
                            boolean success = Crypto.decryptFile(fEncrypt, dst);
                            if (!success) {
                                hasError = true;
                                reportPlayError(siteID, sceneID,  "Failed to decrypt scene audio file:" + fEncrypt.toString());
                                return;
                            }
                            // A reported success is only trusted once the output file also exists.
                            if (!dst.exists()) {
                                hasError = true;
                                reportPlayError(siteID, sceneID,  "Failed to decrypt scene audio file:" + fEncrypt.toString());
                                return;
                            }

                            // Recorded only after the output is confirmed, which keeps cachedFile
                            // and kdcache.dat in step.
                            cachedFile = fEncrypt; // Cache current decoded file
                        }
                    }
                }
                break;
                case MESSAGE_WHAT_PLAY_SESSION_START: {

                    if (hasError) {
                        // if error, just return
                        return;
                    }

                    if (site == null || scene == null) {
                        hasError = true;
                        reportPlayError(0, 0, "Null site or scene object");
                        return;
                    }

                    int siteID = scene.getType();
                    int sceneID = scene.getId();

                    String resource = "";

                    if (site.getRating() == 10) {
                        File dest = new File(PostFiles.getCacheDir(), "kdcache.dat");
                        resource = dest.getAbsolutePath();
                    } else {
                        // Non-local sites stream from a URL built from the ids and 60 * 60.
                        resource = ResourcePaths.getAudioUrl(siteID, sceneID, 60 * 60);
                    }

                    resourcePath = resource;


                    // continue to play
                    try {
                        // reset() returns the player to the idle state, which setDataSource
                        // requires whatever the previous state was.
                        player.reset();
                        player.setDataSource(resource);
                        // prepareAsync returns at once; playback goes on in the onPrepared
                        // listener, and failures come through onError.
                        player.prepareAsync();
                    } catch (IOException e) {
                        hasError = true;
                        reportPlayError(siteID, sceneID, "Failed to prepare audio resource:" + resource);
                    }
                    break;
                }
                case MESSAGE_WHAT_PLAY_SESSION_STOP:
                {
                    // Stopping resets the player, which also halts it, and rewinds the chime if it
                    // is still playing.
                    player.reset();

                    if (notificationPlayer.isPlaying()) {
                        notificationPlayer.pause();
                        notificationPlayer.seekTo(0);
                    }

                    // A stop with no current scene clears state but sends no stop report or event.
                    if (site != null && scene != null) {
                        reportStop(site.getSiteId(), scene.getId(), System.currentTimeMillis() - playStartTime);
                    }
                    site = null;
                    scene = null;
                    resourcePath =  null;
                }
                break;
                case MESSAGE_WHAT_PLAY_SLEEP:
                    try {
                        // Blocks the playback thread for msg.arg1 ms, 500 for the premium waits,
                        // holding back every message queued after it.
                        Thread.currentThread().sleep(msg.arg1);
                    } catch (InterruptedException e) {
                    }
                    break;
                case MESSAGE_WHAT_PLAY_NOTIFICATION:
                    try {
                        // Errors from the chime player are ignored so that a failed chime does not
                        // stop the scene audio.
                        notificationPlayer.seekTo(0);
                        notificationPlayer.start();
                    } catch (RuntimeException e) {

                    }
                    break;
                case MESSAGE_WHAT_SLEEP_100MS:
                    try {
                        // Each wait sleeps 500 ms only if the chime is still playing, so once the
                        // chime ends the remaining waits pass at once.
                        if (notificationPlayer.isPlaying()) {
                            Thread.currentThread().sleep(500);
                        }
                    } catch (InterruptedException e) {
                    } catch (RuntimeException e) {

                    }
                    break;
                case MESSAGE_WHAT_DO_SWITCH_PLAYING_SCENE:
                {
                    Logger.debug("SceneAudioPlayerService", "handleMessage MESSAGE_WHAT_PLAY_SESSION_START");
                    // A new chain starts with no error, so its prepare and start steps can run.
                    hasError = false;

                    if (notificationPlayer.isPlaying()) {
                        notificationPlayer.pause();
                        notificationPlayer.seekTo(0);
                    }
                    player.reset();
                    // The scene being replaced is reported as stopped, with its listening time,
                    // before the new one is loaded.
                    if (scene != null) {
                        reportStop(scene.getType(), scene.getId(), System.currentTimeMillis() - playStartTime);
                    }


                    int siteID = msg.arg1;
                    int sceneID = msg.arg2;

                    // Both objects are read from the local database; a missing site aborts the
                    // chain, but a missing scene does not.
                    site = SiteDao.getSite(siteID);
                    scene = DaoScene.getScene(siteID, sceneID);

                    if (site == null) {
                        hasError = true;
                        reportPlayError(siteID, sceneID, "can't get site or scene from local db");
                        return;
                    }

                    if (scene == null) {
                        // scene not in local db, continue with a placeholder scene
                        site.setPhotoCount(0);
                        // The placeholder holds only the requested id and site id, which is enough
                        // for the prepare and start steps.
                        scene = new Scene();
                        scene.setId(sceneID);
                        scene.setType(siteID);
                    }

                    // Tapping the notification opens SceneActivity as single-top in a new task;
                    // FLAG_IMMUTABLE keeps the PendingIntent from being changed.
                    Intent targetIntent = new Intent(SceneAudioPlayerService.this,SceneActivity.class);
                    targetIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent pIntent = PendingIntent.getActivity(SceneAudioPlayerService.this, 0, targetIntent, PendingIntent.FLAG_IMMUTABLE);
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(SceneAudioPlayerService.this, "SCENE_AUDIO")
                                    .setSmallIcon(R.drawable.logo)
                                    .setContentTitle("正在播放:" + scene.getNameCn())
                                    .setContentText(site.getName() + "语音讲解")
                                    .setSound(null)
                                    .setVibrate(null)
                                    .setPriority(-1)
                                    .setAutoCancel(false)
                                    .setContentIntent(pIntent)
                                    .setOngoing(true)
                                    .setOnlyAlertOnce(true);
                    Notification notification = mBuilder.build();

                    // Going foreground with this ongoing notification keeps playback running in
                    // the background; each report method removes it again with
                    // stopForeground(true).
                    startForeground(10000, notification);
                }
                break;
                case MESSAGE_WHAT_SET_PLAYBACK_SPEED:
                {
                    if (Build.VERSION.SDK_INT >= 23) {
                        // Clamps the speed to (0, 2]: 3.0 becomes 2.0, while 0 or -1 becomes 1.0.
                        float speed = (float)msg.obj;
                        if (speed <= 0) {
                            speed = 1.f;
                        } else if (speed > 2) {
                            speed = 2.f;
                        }

                        // The speed is applied only while audio is playing; otherwise the scale
                        // stored by setPlaybackSpeed takes effect in the next onPrepared.
                        if (player != null && player.isPlaying()) {
                            Logger.debug("SceneAudioPlayerService", "set playback speed:" + speed);
                            player.setPlaybackParams(player.getPlaybackParams().setSpeed(speed));
                        }
                    }
                }
                break;
                case MESSAGE_WHAT_FORWARD_PLAYBACK_POS:
                {
                    int seconds = (int)msg.obj;
                    if (seconds != 0) {
                        if (player != null && player.isPlaying()) {
                            // For example, at 30,000 ms, forward(15) seeks to 45,000 ms and
                            // forward(-10) seeks to 20,000 ms.
                            int newPosition = player.getCurrentPosition() + seconds * 1000;
                            player.seekTo(newPosition);
                        }
                    }
                }
                break;
                case MESSAGE_WHAT_REP0RT_PLAYBACK_POS:
                {
                    // Each report schedules the next one a second later; the chain ends by itself
                    // once the scene is cleared or the player stops playing.
                    if (scene != null && site != null) {
                        if (player != null && player.isPlaying()) {
                            reportPlaybackPosition(site.getSiteId(), scene.getId(), player.getCurrentPosition(), player.getDuration());

                            Message msgNext = handler.obtainMessage(MESSAGE_WHAT_REP0RT_PLAYBACK_POS);
                            handler.sendMessageDelayed(msgNext, 1000);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Called from the completion listener; it drops the foreground notification, adds the
     * listening time, counts a launch and logs a playtoend event.
     */
    void reportPlayToEnd(int siteID, int sceneID, long duration) {
        Logger.debug("SceneAudioPlayerService", "onAudioPlayToEnd, siteId:"+siteID+",sceneId:" + sceneID + ",duration:" + duration);
        stopForeground(true);

        // Milliseconds are rounded to whole seconds, e.g. 12,600 ms adds 13 and 12,400 ms adds 12.
        AppContext.getInstance().addTotalTime(Math.round(duration / 1000.));
        AppContext.getInstance().incrementLaunchCount();

        UserEvent event = new UserEvent();
        event.setEventName("playtoend");
        event.setTarget(Integer.toString(siteID));
        event.setTarget2(Integer.toString(sceneID));
        UserEventManager.getInstance().addEvent(event);

        if (broadcaster != null) {
            Intent intent = new Intent(ACTION_REPORT_SCENEAUDIO_PLAY_TO_END);
            intent.putExtra(EXTRA_AUDIO_SITE_ID, siteID);
            intent.putExtra(EXTRA_AUDIO_SCENE_ID, sceneID);
            broadcaster.sendBroadcast(intent);
        }
    }

    void reportPlaybackPosition(int siteID, int sceneID, int pos, int duration)
    {
        Logger.debug("SceneAudioPlayerService", "onAudioReportPlaybackPosition, siteId:"+siteID+",sceneId:" + sceneID + ",pos:" + pos + ",duration:" + duration);
        if (broadcaster != null) {
            Intent intent = new Intent(ACTION_REPORT_SCENEAUDIO_POSITION);
            intent.putExtra(EXTRA_AUDIO_SITE_ID, siteID);
            intent.putExtra(EXTRA_AUDIO_SCENE_ID, sceneID);
            intent.putExtra(EXTRA_AUDIO_POSITION, pos);
            intent.putExtra(EXTRA_AUDIO_DURATION, duration);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Errors drop the foreground notification and are broadcast without the message text, which
     * goes only to the log.
     */
    void reportPlayError(int siteID, int sceneID, String msg)
    {
        Logger.debug("SceneAudioPlayerService", "onAudioPlayError, siteId:"+siteID+",sceneId:" + sceneID + ",msg:" + msg);
        stopForeground(true);

        if (broadcaster != null) {
            Intent intent = new Intent(ACTION_REPORT_SCENEAUDIO_PLAY_ERROR);
            intent.putExtra(EXTRA_AUDIO_SITE_ID, siteID);
            intent.putExtra(EXTRA_AUDIO_SCENE_ID, sceneID);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Like reportPlayToEnd, but it logs a stop event and does not count a launch.
     */
    void reportStop(int siteID, int sceneID, long duration)
    {
        Logger.debug("SceneAudioPlayerService", "onAudioStop, siteId:"+siteID+",sceneId:" + sceneID + ",duration:" + duration);
        stopForeground(true);
        AppContext.getInstance().addTotalTime(Math.round(duration / 1000.));

        UserEvent event = new UserEvent();
        event.setEventName("stop");
        event.setTarget(Integer.toString(siteID));
        event.setTarget2(Integer.toString(sceneID));
        UserEventManager.getInstance().addEvent(event);

        if (broadcaster != null) {
            Intent intent = new Intent(ACTION_REPORT_SCENEAUDIO_STOP);
            intent.putExtra(EXTRA_AUDIO_SITE_ID, siteID);
            intent.putExtra(EXTRA_AUDIO_SCENE_ID, sceneID);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Logs the play event and broadcasts whether the audio is local, before any file is decrypted
     * or URL loaded.
     */
    void reportStartPreparing(int siteID, int sceneID, boolean isLocal, int sceneIndex)
    {
        Logger.debug("SceneAudioPlayerService", "onAudioStartPreparing, siteId:"+siteID+",sceneId:" + sceneID + ",isLocal:" + isLocal);

        UserEvent event = new UserEvent();
        event.setEventName("play");
        event.setTarget(Integer.toString(siteID));
        event.setTarget2(Integer.toString(sceneID));
        event.setExtra((isLocal ? "1" : "0") + "/" + Integer.toString(sceneIndex));
        UserEventManager.getInstance().addEvent(event);


        if (broadcaster != null) {
            Intent intent = new Intent(ACTION_REPORT_SCENEAUDIO_START_PREPARING);
            intent.putExtra(EXTRA_AUDIO_SITE_ID, siteID);
            intent.putExtra(EXTRA_AUDIO_SCENE_ID, sceneID);
            intent.putExtra(EXTRA_AUDIO_IS_LOCAL, isLocal);
            broadcaster.sendBroadcast(intent);
        }
    }

    void reportStartPlaying(int siteID, int sceneID, int duration)
    {
        Logger.debug("SceneAudioPlayerService", "onAudioStartPlaying, siteId:"+siteID+",sceneId:" + sceneID + ",audio length:" + duration);
        if (broadcaster != null) {
            Intent intent = new Intent(ACTION_REPORT_SCENEAUDIO_START_PLAYING);
            intent.putExtra(EXTRA_AUDIO_SITE_ID, siteID);
            intent.putExtra(EXTRA_AUDIO_SCENE_ID, sceneID);
            intent.putExtra(EXTRA_AUDIO_DURATION, duration);
            broadcaster.sendBroadcast(intent);
        }

        // Starts the position-report chain one second after playback begins; later reports are
        // scheduled by the handler itself.
        Message msgRerportPlaybackPos = handler.obtainMessage(MESSAGE_WHAT_REP0RT_PLAYBACK_POS);
        handler.sendMessageDelayed(msgRerportPlaybackPos, 1000);
    }
}
