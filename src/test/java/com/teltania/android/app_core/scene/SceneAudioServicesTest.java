package com.teltania.android.app_core.scene;

import static com.teltania.android.app_core.scene.ScenePlayerTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.app.Notification;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.view.KeyEvent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.api.SiteApi;
import com.teltania.android.app_core.audio.AudioPlaybackService;
import com.teltania.android.app_core.audio.SceneAudioPlaybackService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;

import java.util.function.Consumer;

/**
 * The two media-browser services for scene audio. The scene page talks to SceneAudioPlayerService; these two are
 * reached as any media browser reaches them: connect, then the session's transport controls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScenePlayerTest.SpeedKeepingPlayer.class, SceneAudioServicesTest.RoutedSession.class, SceneAudioServicesTest.RoutedControls.class, SceneAudioServicesTest.RoutedController.class})
public class SceneAudioServicesTest {
    /** The system's session service, which Robolectric leaves out: it hands a controller's commands to the session. */
    @Implements(MediaSession.class)
    public static class RoutedSession extends ShadowMediaSession {
        static MediaSession.Callback callback;
        static Handler handler;
        @RealObject MediaSession real;

        @Implementation
        protected void setCallback(MediaSession.Callback c, Handler h) {
            Shadow.directlyOn(real, MediaSession.class, "setCallback", ClassParameter.from(MediaSession.Callback.class, c), ClassParameter.from(Handler.class, h));
            callback = c;
            handler = h != null ? h : new Handler(Looper.getMainLooper());
        }

        static void send(Consumer<MediaSession.Callback> command) {
            MediaSession.Callback c = callback;
            if (c != null) handler.post(() -> command.accept(c));
        }
    }

    @Implements(MediaController.class)
    public static class RoutedController extends ShadowMediaController {
        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent e) {
            RoutedSession.send(c -> c.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, e)));
            return true;
        }
    }

    @Implements(className = "android.media.session.MediaController$TransportControls")
    public static class RoutedControls {
        @Implementation protected void play() { RoutedSession.send(MediaSession.Callback::onPlay); }
        @Implementation protected void pause() { RoutedSession.send(MediaSession.Callback::onPause); }
        @Implementation protected void stop() { RoutedSession.send(MediaSession.Callback::onStop); }
        @Implementation protected void skipToNext() { RoutedSession.send(MediaSession.Callback::onSkipToNext); }
        @Implementation protected void fastForward() { RoutedSession.send(MediaSession.Callback::onFastForward); }
        @Implementation protected void playFromMediaId(String id, Bundle b) { RoutedSession.send(c -> c.onPlayFromMediaId(id, b)); }
        @Implementation protected void sendCustomAction(String a, Bundle b) { RoutedSession.send(c -> c.onCustomAction(a, b)); }
    }

    @Before
    public void setUp() throws Exception {
        new ScenePlayerTest().setUp();
        SiteApi.loadSiteMeta(102, null);
    }

    /** Connects a media browser to the service, as a client would, and returns its controller. */
    static MediaControllerCompat connect(MediaBrowserServiceCompat service) {
        Application app = AppContext.getInstance().getApp();
        ComponentName name = new ComponentName(app, service.getClass());
        shadowOf(app).setComponentNameAndServiceForBindService(name,
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(name)));
        MediaBrowserCompat browser = new MediaBrowserCompat(app, name, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        TestSupport.await("connected", browser::isConnected);
        return new MediaControllerCompat(app, browser.getSessionToken());
    }

    static void awaitState(MediaControllerCompat c, int state) {
        TestSupport.await("state " + state,
                () -> c.getPlaybackState() != null && c.getPlaybackState().getState() == state);
    }

    @Test
    public void theSceneAudioPlaybackServiceStreamsASceneAtTheChosenSpeed() throws Exception {
        SceneAudioPlaybackService service = Robolectric.buildService(SceneAudioPlaybackService.class).create().get();
        MediaControllerCompat c = connect(service);
        c.getTransportControls().playFromMediaId("SCENE_102_1", null);
        awaitState(c, PlaybackStateCompat.STATE_PLAYING);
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
        c.getTransportControls().sendCustomAction("SET_PLAYBACK_SPEED", speed);
        c.getTransportControls().play();
        awaitState(c, PlaybackStateCompat.STATE_PLAYING);
        assertEquals(1.5f, c.getPlaybackState().getPlaybackSpeed(), 0f);
    }

    @Test
    public void itsAutoPlayPlaysTheNearestSceneInsideTheRadiusOfWhereTheUserIs() throws Exception {
        Application app = AppContext.getInstance().getApp();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        SceneAudioPlaybackService service = Robolectric.buildService(SceneAudioPlaybackService.class).create().get();
        MediaControllerCompat c = connect(service);
        Bundle site = new Bundle();
        site.putInt("SITE_ID", 102);
        c.getTransportControls().sendCustomAction("AUTO_PLAY_START", site);
        shadowOf(Looper.getMainLooper()).idle();
        // At the Bell Room (2); the Tower Base (1) is 19 m away, the tower itself (0) 31 m.
        shadowOf(lm).simulateLocation(AutoPlayTest.at(45.4633, 9.1915));
        awaitState(c, PlaybackStateCompat.STATE_PLAYING);
        String url = field(shadowOf((MediaPlayer) field(service, "sceneMediaPlayer")).getDataSource(), "dataSource");
        assertTrue(url, url.contains("/audio/102/2?"));
    }

    @Test
    public void theOlderAudioPlaybackServiceStreamsASceneToo() {
        AudioPlaybackService service = Robolectric.buildService(AudioPlaybackService.class).create().get();
        MediaControllerCompat c = connect(service);
        c.getTransportControls().playFromMediaId("SCENE_102_1", new Bundle());
        awaitState(c, PlaybackStateCompat.STATE_PLAYING);
        String url = field(shadowOf((MediaPlayer) field(service, "mMediaPlayer")).getDataSource(), "dataSource");
        assertTrue(url, url.startsWith("http://site-res.example/audio/102/1?auth_key="));
    }
}
