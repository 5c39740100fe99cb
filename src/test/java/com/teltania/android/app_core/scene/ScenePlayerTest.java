/*
 * Tests SceneActivity and SceneAudioPlaybackService together against the backend Store, and
 * provides helpers the other scene tests reuse. setUp loads metadata, makes every media source a
 * 60 s track and binds the service into a static field; open builds the scene page from a bundle,
 * awaitState polls the page's audio client, and field reaches private state by reflection. The
 * SpeedKeepingPlayer shadow, installed by each class's Config, keeps the playback speed and delays
 * preparation off the main thread, so state changes arrive in a realistic order. The tests cover
 * packaged and streamed audio, speed, locked sites, the notification, favourites, check-in and the
 * scene card pager.
 */
package com.teltania.android.app_core.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Bundle;
import android.os.Looper;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.TextView;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.MediaSessions;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.adapter.ScenePagerAdapter;
import com.teltania.android.app_core.api.FileDownloader;
import com.teltania.android.app_core.audio.SceneAudioClient;
import com.teltania.android.app_core.audio.SceneAudioPlaybackService;
import com.teltania.android.app_core.api.SiteApi;
import com.teltania.android.app_core.dao.CityDao;
import com.teltania.android.app_core.dao.DaoScene;
import com.teltania.android.app_core.dao.SiteDao;
import com.teltania.android.app_core.download.SitePackageWorker;
import com.teltania.android.app_core.site.activity.SceneActivity;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.util.filter.ContentFlags;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

/** The scene player (SceneActivity) and the scene audio service behind it, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScenePlayerTest.SpeedKeepingPlayer.class)
public class ScenePlayerTest {
    /** Robolectric's player keeps no playback speed: this one keeps what the app sets, and starts at a speed above 0 as the platform does. */
    @Implements(MediaPlayer.class)
    public static class SpeedKeepingPlayer extends ShadowMediaPlayer {
        /**
         * Starts at speed 1, so a player never given params reports a speed above 0; each set
         * replaces the whole object.
         */
        PlaybackParams params = new PlaybackParams().setSpeed(1f);

        /** A source takes a moment to prepare off the main thread, as a stream does (the app's state posts come first). */
        @Implementation
        protected void prepare() {
            // Only calls from a worker thread wait 150 ms; a prepare on the main thread runs at
            // once, so it cannot stall the looper the tests drive.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    // An interrupt becomes a test failure rather than a prepare that silently
                    // skipped its delay.
                    throw new AssertionError(e);
                }
            }
            super.prepare();
        }

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            this.params = params;
            // A positive speed also starts a player that isn't playing; a speed of 0 only stores
            // the params.
            if (params.getSpeed() > 0 && !isPlaying()) start();
        }
    }

    /**
     * Static so the helpers, including dataSource called from other test classes, reach the
     * service bound by the latest setUp.
     */
    static SceneAudioPlaybackService service;

    @Before
    public void setUp() throws Exception {
        // The returned Store isn't kept; classes that reuse this setUp call TestSupport.backend()
        // themselves to get one.
        TestSupport.backend();
        SiteApi.loadMetaV2();
        SiteApi.loadCityMeta(CityDao.findCityByTitle("Lumora"));
        // The shadow player takes any source the app hands it, as a 60 s track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Bound after the metadata loads and kept in the static field for dataSource and the
        // tests.
        service = MediaSessions.bindable(SceneAudioPlaybackService.class);
    }

    /** Installs the served package of a site through the app's package worker. */
    static void install(int siteId) throws Exception {
        // The signed package URL is fetched into a temp zip, which the worker receives as a file
        // URI in LOCAL_URI.
        File zip = File.createTempFile("site", ".zip");
        FileDownloader.download(SiteApi.getSignedSiteUrl(siteId), zip, null);
        UUID work = UUID.randomUUID();
        // The download id is 70 plus the site id, 171 for site 101; the work UUID is registered
        // under that same id, and the worker runs with setId(work), so the worker and the site are
        // linked through it.
        SiteDao.setDownloading(siteId, 70 + siteId);
        SiteDao.setDownloadWorkId(70 + siteId, work.toString());
        ListenableWorker worker = TestWorkerBuilder.from(AppContext.getInstance().getApp(), SitePackageWorker.class, Executors.newSingleThreadExecutor())
                .setId(work).setInputData(new Data.Builder().putString("LOCAL_URI", zip.toURI().toString()).build()).build();
        // doWork runs on the calling thread; any result other than success fails the install.
        assertEquals(ListenableWorker.Result.success(), ((SitePackageWorker) worker).doWork());
    }

    /** Opens the scene page as the site page does (SceneListActivity.openSceneActivity). */
    static ActivityController<SceneActivity> open(int siteId, int sceneId, boolean play, boolean autoPlay, boolean locked) throws Exception {
        // Site metadata is fetched only when the DAO holds no scenes for the site yet, so repeated
        // opens skip the reload.
        if (DaoScene.getSceneList(SiteDao.getSite(siteId)).isEmpty()) SiteApi.loadSiteMeta(siteId, null);
        Site site = SiteDao.getSite(siteId);
        Bundle b = new Bundle();
        b.putParcelable("SITE", site);
        b.putParcelableArrayList("SCENE_LIST", DaoScene.getSceneList(site));
        b.putInt("SCENE_ID", sceneId);
        b.putBoolean("AUTOPLAY", autoPlay);
        b.putBoolean("PLAY_AFTER_OPEN", play);
        b.putBoolean("LOCKED", locked);
        // setup() takes the page through create, start and resume; callers use get() for the
        // activity or keep the controller.
        return Robolectric.buildActivity(SceneActivity.class, new Intent().putExtra("bundle", b)).setup();
    }

    static PlaybackStateCompat awaitState(SceneActivity a, int state) {
        TestSupport.await("playback state " + state, () -> {
            PlaybackStateCompat s = audioState(a);
            return s != null && s.getState() == state;
        });
        return audioState(a);
    }

    /** A field that the screen or the service keeps to itself. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) {
        try {
            // Only the runtime class's own declared fields are searched, so a field inherited from
            // a superclass is not found and the lookup fails with an AssertionError.
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static SceneAudioClient client(SceneActivity a) {
        return field(a, "audioClient");
    }

    static PlaybackStateCompat audioState(SceneActivity a) {
        // Null until the client receives its first state, which awaitState treats as not yet
        // reached.
        return client(a).playerState.playbackState.getValue();
    }

    static String dataSource() {
        // Two reflective reads: the service's private player, then the private dataSource kept by
        // the shadow's data source object.
        return field(shadowOf((MediaPlayer) field(service, "sceneMediaPlayer")).getDataSource(), "dataSource");
    }

    @Test
    public void aDownloadedSceneIsPlayedFromItsDecryptedPackageAudio() throws Exception {
        // Site 101 is installed first, so its scene plays from the package rather than a stream.
        install(101);
        SceneActivity a = open(101, 2, true, false, false).get();
        awaitState(a, PlaybackStateCompat.STATE_PLAYING);
        // The decrypted audio is written to kdcache.dat in the cache dir, and that path is the
        // player's source; its first four bytes reading RIFF show a WAV header came out of
        // decryption.
        File played = new File(AppContext.getInstance().getApp().getCacheDir(), "kdcache.dat");
        assertEquals(played.getAbsolutePath(), dataSource());
        assertEquals("RIFF", new String(Files.readAllBytes(played.toPath()), 0, 4, "ISO-8859-1"));
        assertEquals("Hall of Mirrors", ((TextView) a.findViewById(R.id.textTitleEn)).getText().toString());
    }

    @Test
    public void aSceneOfASiteNotDownloadedIsStreamedFromTheSignedAudioUrl() throws Exception {
        SceneActivity a = open(102, 1, true, false, false).get();
        awaitState(a, PlaybackStateCompat.STATE_PLAYING);
        String url = dataSource();
        assertTrue(url, url.startsWith("http://site-res.example/audio/102/1?auth_key="));
        File got = File.createTempFile("stream", ".wav");
        // The signed URL is fetched to show it serves audio, again checked by the RIFF header.
        FileDownloader.download(url, got, null);
        assertEquals("RIFF", new String(Files.readAllBytes(got.toPath()), 0, 4, "ISO-8859-1"));
    }
    @Test
    public void speedStepsThroughOneOneAndAHalfAndTwoAndTheRemainingTimeCountsDown() throws Exception {
        SceneActivity a = open(102, 1, true, false, false).get();
        awaitState(a, PlaybackStateCompat.STATE_PLAYING);
        TextView speed = a.findViewById(R.id.textSpeed);
        // Starting at 1.0, each tap steps 1.5, 2.0, then back to 1.0; four taps end on 1.5, the
        // speed then awaited on the player.
        for (String step : new String[] {"1.5", "2.0", "1.0", "1.5"}) {
            speed.performClick();
            // A second on the main looper lets the label update after each tap.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals("播放速度:" + step + "X", speed.getText().toString());
        }
        TestSupport.await("the speed reaches the player", () -> ((MediaPlayer) field(service, "sceneMediaPlayer")).getPlaybackParams().getSpeed() == 1.5f);

        // 60 s of audio: the remaining time counts down second by second (reports may skip one under load).
        TextView remaining = a.findViewById(R.id.textDuration);
        // Each poll advances one second; the accepted 0:46 to 0:50 window on the 60 s track allows
        // for how far playback got before polling began.
        TestSupport.await("remaining time", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return remaining.getText().toString().matches("0:(4[6-9]|50)");
        });
    }

    @Test
    public void aLockedSiteAsksForThePurchaseInsteadOfAutoPlaying() throws Exception {
        // Opened from the site page's auto-play button, as a guest.
        ActivityController<SceneActivity> c = open(101, 1, false, true, true);
        // Opening alone, with no click, shows the dialog, since LOCKED and AUTOPLAY are both set.
        AlertDialog asked = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("解锁提示", shadowOf(asked).getTitle().toString());
        asked.dismiss();

        // The page's own auto-play button asks the same; "立即解锁" goes back to the site page with result 100.
        c.get().findViewById(R.id.buttonAutoPlay).performClick();
        asked = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(asked.isShowing());
        asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Result code 100 plus finishing hands the purchase back to the page that opened this one.
        assertEquals(100, shadowOf(c.get()).getResultCode());
        assertTrue(c.get().isFinishing());
        // No scene player was ever created, so nothing played for the locked site.
        assertEquals(null, field(service, "sceneMediaPlayer"));
    }
    @Test
    public void theAudioNotificationReopensThePlayingSceneAndTheMapsPageHasNoToolbar() throws Exception {
        SceneActivity a = open(102, 2, true, false, false).get();
        awaitState(a, PlaybackStateCompat.STATE_PLAYING);
        // The audio notification opens the page, which shows the scene that plays.
        Intent fromNotification = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        SceneActivity again = Robolectric.buildActivity(SceneActivity.class, fromNotification).setup().get();
        // Bell Room is the title of scene 2, the one started above.
        assertEquals("Bell Room", ((TextView) again.findViewById(R.id.textTitleEn)).getText().toString());

        // The site map opens one scene with DISABLE_CONTROL (AbstractSiteMapActivity).
        Bundle b = new Bundle();
        b.putParcelable("SITE", SiteDao.getSite(102));
        // subList(1, 2) leaves a list of exactly one scene, as a map page hands over.
        b.putParcelableArrayList("SCENE_LIST", new java.util.ArrayList<>(DaoScene.getSceneList(SiteDao.getSite(102)).subList(1, 2)));
        b.putInt("SCENE_ID", 1);
        b.putBoolean("DISABLE_CONTROL", true);
        SceneActivity fromMap = Robolectric.buildActivity(SceneActivity.class, new Intent().putExtra("bundle", b)).setup().get();
        assertEquals(android.view.View.GONE, fromMap.findViewById(R.id.layoutToolbar).getVisibility());
    }

    @Test
    public void theFavouriteTogglesAndAGuestIsAskedToSignInBeforeCheckingIn() throws Exception {
        SceneActivity a = open(102, 1, false, false, false).get();
        a.findViewById(R.id.buttonFavorite).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The heart is checked by the drawable resource it was created from.
        assertEquals(R.drawable.icon_heart_solid_red, shadowOf(((android.widget.ImageView) a.findViewById(R.id.imageFavorite)).getDrawable()).getCreatedFromResId());
        assertTrue(ContentFlags.isVisible(102, 1)); // what the site page's favourites filter reads

        // No user is set in this class, so check-in prompts with a dialog instead of marking the
        // scene.
        a.findViewById(R.id.buttonCheckIn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        assertEquals(android.view.View.GONE, a.findViewById(R.id.badgeCheckedIn).getVisibility());
    }

    @Test
    public void theSceneCardPagerPutsTheSiteFirstThenTheNearestAndItsStarKeepsTheFavourite() throws Exception {
        SiteApi.loadSiteMeta(102, null);
        // A bare FragmentActivity hosts the pager so the adapter's fragments can be attached; the
        // pager needs a generated view id for its fragments to be added.
        androidx.fragment.app.FragmentActivity host = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity.class).setup().get();
        androidx.viewpager.widget.ViewPager pager = new androidx.viewpager.widget.ViewPager(host);
        pager.setId(android.view.View.generateViewId());
        host.setContentView(pager);
        ScenePagerAdapter adapter = new ScenePagerAdapter(host.getSupportFragmentManager(), SiteDao.getSite(102), DaoScene.getSceneList(SiteDao.getSite(102)));
        // Sorting from the Bell Room position yields 0, 2, 1: the site card stays first, then
        // scene 2 where the user stands, then scene 1.
        adapter.sortByLocation(AutoPlayTest.at(45.4633, 9.1915));
        pager.setAdapter(adapter);
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) order.add(adapter.getScene(i).getId());
        assertEquals(List.of(0, 2, 1), order);
        // indexOfSceneId(1) is position 2 in that order.
        pager.setCurrentItem(adapter.indexOfSceneId(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TestSupport.texts(pager).contains("塔基"));
        // Position 2 is scene 1's card, whose star is clicked.
        android.view.View card = ((androidx.fragment.app.Fragment) adapter.instantiateItem(pager, 2)).getView();
        card.findViewById(R.id.imageViewFav).performClick();
        assertTrue(ContentFlags.isFavorite(102, 1));
    }
}
