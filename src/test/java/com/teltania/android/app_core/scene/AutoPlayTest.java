/*
 * Opens the scene page with Robolectric, turns on auto play, feeds locations and records which
 * scene audio the media player is handed. setUp runs ScenePlayerTest's setup, then installs a
 * media info provider that gives every source 3 s and appends its audio id to played; run()
 * advances the main clock in half-second steps so playback can finish and the next scene start.
 * The second test binds a real LocationUpdateService instance and drives AutoPlayService's start
 * and stop commands directly, checking the binding, the location flow and the unbinding.
 */
package com.teltania.android.app_core.scene;

import static com.teltania.android.app_core.scene.ScenePlayerTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.service.AutoPlayService;
import com.teltania.android.app_core.service.LocationUpdateService;
import com.teltania.android.app_core.site.activity.SceneActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Auto play by location on the scene page: the scenes inside their radius play, nearest first, each once. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScenePlayerTest.SpeedKeepingPlayer.class)
public class AutoPlayTest {
    /**
     * Audio ids in the order sources reached a player; JUnit builds a new instance per test, so
     * each test starts empty.
     */
    final List<String> played = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Runs ScenePlayerTest's setup on a throwaway instance, then replaces its media info
        // provider.
        new ScenePlayerTest().setUp();
        // Scene audio lasts 3 s; the sources that the player is given are kept in order.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String s = field(source, "dataSource");
            // Keeps the two numbers between /audio/ and the query: a source ending in
            // /audio/102/2?x becomes 102/2; one without a query string would not match and be
            // stored whole.
            if (s != null && s.contains("/audio/")) played.add(s.replaceAll(".*/audio/(\\d+/\\d+)\\?.*", "$1"));
            // ShadowMediaPlayer.MediaInfo(3000, 0): a 3000 ms duration and no preparation delay.
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
    }

    /**
     * A GPS fix for simulateLocation on the shadow LocationManager, with 5 m accuracy and the
     * current time.
     */
    static Location at(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** Runs the screen, the audio service and the main clock for the given seconds. */
    static void run(int seconds) {
        // Each step advances the main clock 500 ms, then sleeps 10 ms of real time so work on
        // other threads can post back; run(6) makes 12 steps.
        for (int i = 0; i < seconds * 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void autoPlayPlaysTheNearestUnplayedScenesInsideTheRadius() throws Exception {
        LocationManager lm = TestSupport.locationOn();

        SceneActivity a = ScenePlayerTest.open(102, 1, false, false, false).get();
        a.findViewById(R.id.buttonAutoPlay).performClick();
        run(6);
        assertEquals("nothing plays before the page knows where it is", List.of(), played);
        // At the Bell Room (2): the Tower Base (1) is 19 m away, inside its 50 m; the tower itself (0) 31 m, inside
        // its 200 m.
        shadowOf(lm).simulateLocation(at(45.4633, 9.1915));
        // run(1) inside the await keeps the clock moving while waiting; at 3 s a scene, three
        // plays need at least 9 s of main-clock time.
        TestSupport.await("three scenes auto-played", () -> {
            run(1);
            return played.size() >= 3;
        });
        // Twelve more seconds would give a fourth play or a replay time to show; the exact list
        // proves each scene played once, nearest first.
        run(12);
        assertEquals(List.of("102/2", "102/1", "102/0"), played);
        assertEquals("the page follows the scene that plays", "Clock Tower", currentTitle(a));
    }

    /**
     * ViewPager2's first child is its internal RecyclerView; the current item's view holder
     * supplies the title, and is null, so the call throws, if that position is not laid out.
     */
    static String currentTitle(SceneActivity a) {
        androidx.viewpager2.widget.ViewPager2 pager = a.findViewById(R.id.viewPager);
        androidx.recyclerview.widget.RecyclerView rv = (androidx.recyclerview.widget.RecyclerView) pager.getChildAt(0);
        return ((TextView) rv.findViewHolderForAdapterPosition(pager.getCurrentItem()).itemView.findViewById(R.id.textTitleEn)).getText().toString();
    }
    @Test
    public void theDebugScreensAutoPlayKeepsLocationUpdatesComingWhileItRuns() {
        Application app = AppContext.getInstance().getApp();
        LocationManager lm = TestSupport.locationOn();
        LocationUpdateService updates = Robolectric.buildService(LocationUpdateService.class).create().get();
        // Robolectric binds no services on its own; registering the binder from updates.onBind
        // makes a bindService for this component connect to that very instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationUpdateService.class),
                updates.onBind(new Intent(app, LocationUpdateService.class)));

        // As LocationDebugActivity's buttons send them.
        AutoPlayService autoPlay = Robolectric.buildService(AutoPlayService.class).create().get();
        autoPlay.onStartCommand(new Intent(app, AutoPlayService.class).setAction("START_AUTO_PLAY").putExtra("SITE_TITLE", "测试"), 0, 1);
        // Idling delivers the service connection, so the binding is counted below.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        Location here = at(45.4660, 9.1871);
        // The provider is set to the best enabled one, so the fix reaches listeners registered for
        // that provider.
        here.setProvider(lm.getBestProvider(new android.location.Criteria(), true));
        shadowOf(lm).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        // The fix reached the sync manager through the bound location service.
        assertEquals(45.4660, AppContext.getInstance().getSyncManager().getLatestLocation().getLatitude(), 1e-9);
        // Its ongoing notification leads to the scene page.
        assertEquals(SceneActivity.class.getName(), shadowOf(shadowOf(updates).getLastForegroundNotification().contentIntent).getSavedIntent().getComponent().getClassName());

        autoPlay.onStartCommand(new Intent(app, AutoPlayService.class).setAction("STOP_AUTO_PLAY"), 0, 2);
        assertTrue(shadowOf(autoPlay).isStoppedBySelf());
        // Stopping marks the service as stopped by itself; the test calls onDestroy by hand, and
        // only then is the connection counted as unbound.
        autoPlay.onDestroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
