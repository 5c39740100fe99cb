/*
 * Exercises SceneAudioPlaybackService and AudioPlaybackService the way a media client would: a
 * MediaBrowserCompat connects, and the resulting MediaControllerCompat sends transport controls
 * and custom actions. Each test first takes the service instance from MediaSessions.bindable, then
 * reads its private players with ScenePlayerTest.field to see which source was handed to the
 * shadow player. States are awaited by polling rather than checked at once, because the
 * SpeedKeepingPlayer shadow delays preparation off the main thread.
 */
package com.teltania.android.app_core.scene;

import static com.teltania.android.app_core.scene.ScenePlayerTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.LocationManager;
import android.content.ComponentName;
import android.media.MediaPlayer;
import android.app.Notification;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.MediaSessions;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.api.SiteApi;
import com.teltania.android.app_core.audio.AudioPlaybackService;
import com.teltania.android.app_core.audio.SceneAudioPlaybackService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;


/**
 * The two media-browser services for scene audio, reached as any media browser reaches them: connect, then the
 * session's transport controls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScenePlayerTest.SpeedKeepingPlayer.class)
public class SceneAudioServicesTest {
    @Before
    public void setUp() throws Exception {
        // Shared preparation from ScenePlayerTest, plus site 102's metadata so its scenes can be
        // played by media id.
        new ScenePlayerTest().setUp();
        SiteApi.loadSiteMeta(102, null);
    }

    /** Connects a media browser to the service, as a client would, and returns its controller. */
    static MediaControllerCompat connect(Class<? extends MediaBrowserServiceCompat> type) {
        Application app = AppContext.getInstance().getApp();
        // No root hints are passed; connection is detected by polling isConnected, so the callback
        // is left empty.
        MediaBrowserCompat browser = new MediaBrowserCompat(app, new ComponentName(app, type), new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // connect() is asynchronous and the session token is only available once connected, so the
        // controller is built after this wait.
        TestSupport.await("connected", browser::isConnected);
        return new MediaControllerCompat(app, browser.getSessionToken());
    }

    /**
     * A null playback state counts as not yet reached, so the condition never throws before the
     * session's first report arrives.
     */
    static void awaitState(MediaControllerCompat c, int state) {
        TestSupport.await("state " + state,
                () -> c.getPlaybackState() != null && c.getPlaybackState().getState() == state);
    }

    @Test
    public void theSceneAudioPlaybackServiceStreamsASceneAtTheChosenSpeed() throws Exception {
        // The private fields of this returned instance are what the checks below inspect.
        SceneAudioPlaybackService service = MediaSessions.bindable(SceneAudioPlaybackService.class);
        MediaControllerCompat c = connect(SceneAudioPlaybackService.class);
        // The media id SCENE_102_1 corresponds to the /audio/102/1 path checked in the stream URL.
        c.getTransportControls().playFromMediaId("SCENE_102_1", null);
        awaitState(c, PlaybackStateCompat.STATE_PLAYING);
        // The player is private to the service, and the shadow's data source object keeps the URL
        // in its own private dataSource field, hence two reflective reads.
        MediaPlayer player = field(service, "sceneMediaPlayer");
        String url = field(shadowOf(player).getDataSource(), "dataSource");
        assertTrue(url, url.startsWith("http://site-res.example/audio/102/1?auth_key="));
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("塔基", shown.extras.getString(Notification.EXTRA_TITLE));

        // The notification's pause button goes through the media button receiver to the session.
        shown.actions[1].actionIntent.send();
        awaitState(c, PlaybackStateCompat.STATE_PAUSED);

        Bundle speed = new Bundle();
        speed.putFloat("SPEED", 1.5f);
        // The speed travels in the SPEED extra of the custom action; after play, the session's
        // state must report exactly 1.5, with zero tolerance.
        c.getTransportControls().sendCustomAction("SET_PLAYBACK_SPEED", speed);
        c.getTransportControls().play();
        awaitState(c, PlaybackStateCompat.STATE_PLAYING);
        assertEquals(1.5f, c.getPlaybackState().getPlaybackSpeed(), 0f);
    }

    @Test
    public void itsAutoPlayPlaysTheNearestSceneInsideTheRadiusOfWhereTheUserIs() throws Exception {
        // Turns location on and returns the manager whose shadow supplies the position below.
        LocationManager lm = TestSupport.locationOn();
        SceneAudioPlaybackService service = MediaSessions.bindable(SceneAudioPlaybackService.class);
        MediaControllerCompat c = connect(SceneAudioPlaybackService.class);
        Bundle site = new Bundle();
        site.putInt("SITE_ID", 102);
        // AUTO_PLAY_START takes the site in SITE_ID; idling runs the work it posts before any
        // location arrives.
        c.getTransportControls().sendCustomAction("AUTO_PLAY_START", site);
        shadowOf(Looper.getMainLooper()).idle();
        // At the Bell Room (2); the Tower Base (1) is 19 m away, the tower itself (0) 31 m.
        shadowOf(lm).simulateLocation(AutoPlayTest.at(45.4633, 9.1915));
        awaitState(c, PlaybackStateCompat.STATE_PLAYING);
        String url = field(shadowOf((MediaPlayer) field(service, "sceneMediaPlayer")).getDataSource(), "dataSource");
        // Scene 2 is the nearest of the three, so its audio path is the one loaded.
        assertTrue(url, url.contains("/audio/102/2?"));
    }

    @Test
    public void theOlderAudioPlaybackServiceStreamsASceneToo() {
        // The older service keeps its scene player in mMediaPlayer rather than sceneMediaPlayer.
        AudioPlaybackService service = MediaSessions.bindable(AudioPlaybackService.class);
        MediaControllerCompat c = connect(AudioPlaybackService.class);
        // An empty Bundle of extras, where the newer service was given null.
        c.getTransportControls().playFromMediaId("SCENE_102_1", new Bundle());
        awaitState(c, PlaybackStateCompat.STATE_PLAYING);
        String url = field(shadowOf((MediaPlayer) field(service, "mMediaPlayer")).getDataSource(), "dataSource");
        assertTrue(url, url.startsWith("http://site-res.example/audio/102/1?auth_key="));
    }

    @Test
    public void aPauseWhileTheOlderServicesNoticeSoundPlaysHoldsTheSceneUntilPlay() {
        AudioPlaybackService service = MediaSessions.bindable(AudioPlaybackService.class);
        MediaControllerCompat c = connect(AudioPlaybackService.class);
        Bundle notice = new Bundle();
        // PLAY_NOTICE makes the older service play its notice on notificationPlayer while the
        // scene prepares behind it.
        notice.putBoolean("PLAY_NOTICE", true);
        c.getTransportControls().playFromMediaId("SCENE_102_1", notice);
        MediaPlayer noticePlayer = field(service, "notificationPlayer");
        // The pause is sent only once the notice plays and the service's state reads PREPARED;
        // String.valueOf lets any type held in state be compared as text.
        TestSupport.await("the scene prepared behind the notice",
                () -> noticePlayer.isPlaying() && "PREPARED".equals(String.valueOf((Object) field(service, "state"))));
        c.getTransportControls().pause();
        awaitState(c, PlaybackStateCompat.STATE_PAUSED);

        // The notice (60 s here) ends; the paused scene does not start by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // Sixty-one seconds runs past the 60 s length that setUp's media info provider gives every
        // source, so the notice has ended.
        assertFalse(noticePlayer.isPlaying());
        // Both the service's handler thread and the main looper are drained, so any work queued
        // when the notice ended has run before the scene player is checked.
        shadowOf(((HandlerThread) field(service, "handlerThread")).getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((MediaPlayer) field(service, "mMediaPlayer")).isPlaying());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, c.getPlaybackState().getState());

        // Only an explicit play resumes the held scene.
        c.getTransportControls().play();
        awaitState(c, PlaybackStateCompat.STATE_PLAYING);
        assertTrue(((MediaPlayer) field(service, "mMediaPlayer")).isPlaying());
    }
}
