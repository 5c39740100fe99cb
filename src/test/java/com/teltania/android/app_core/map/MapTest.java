/*
 * Robolectric tests that drive the site map screens. The first is the osmdroid MapActivity,
 * covering its auto-play list, the clustering of scenes by zoom and the halo and pulse animators.
 * The second is the Huawei-based AbstractSiteMapActivity, reached through the app's site-map
 * intent, covering marker taps, the card pager, camera bounds, the locate button and scene audio.
 * The location tracker and the point picker are also tested. The helpers siteMap, siteMapIntent
 * and openSiteMap fetch a site's metadata only when the local DAO holds no scenes for it, then
 * start the activity with extras nested under "bundle". The helpers map, tapMarker and currentCard
 * reach private map and pager state by reflection. Because map setup is posted, each test idles
 * the main looper before it asserts.
 */
package com.teltania.android.app_core.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.api.SiteApi;
import com.teltania.android.app_core.dao.CityDao;
import com.teltania.android.app_core.dao.DaoScene;
import com.teltania.android.app_core.dao.SiteDao;
import com.teltania.android.app_core.scene.ScenePlayerTest;
import com.teltania.android.app_core.service.SceneAudioPlayerService;
import com.teltania.android.app_core.site.activity.PointPurchaseActivity;
import com.teltania.android.app_core.site.activity.SceneListActivity;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.huawei.SiteMapHuaweiActivity;
import com.huawei.hms.maps.HuaweiMap;
import com.huawei.hms.maps.model.CameraPosition;
import com.huawei.hms.maps.model.LatLngBounds;
import com.huawei.hms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/** The osmdroid site map with auto-guide, the scene clusters, and the GPS tracker. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /**
     * The shadowed LocationManager that setUp gets from TestSupport.locationOn; tests feed it
     * fixes and count the listeners registered on it.
     */
    LocationManager lm;

    @Before
    public void setUp() throws Exception {
        // Reuses ScenePlayerTest's setup so these tests start from the same prepared state, then
        // turns location on.
        new ScenePlayerTest().setUp();
        lm = TestSupport.locationOn();
    }

    @Test
    public void theSiteMapAutoPlaysTheUnplayedSceneInsideItsRadius() throws Exception {
        MapActivity a = siteMap(101);
        // Runs the posted startup work, so the location update below reaches a map that is already
        // initialised.
        shadowOf(Looper.getMainLooper()).idle();

        // Following the location 19 m from the Hall of Mirrors (2) and 73 m from the palace (0); the Garden (3, 32 m)
        // and the Main Gate (1, 59 m) are farther than 20 m.
        a.followLocation = true;
        // Only with followLocation set does this update start an auto-play list, which the test
        // then reads back.
        a.updateLocationOverlay(new GeoPoint(45.4660, 9.1871), 5, -1);
        assertNotNull("an auto-play list was started", a.autoPlayList);
        ArrayList<Integer> ids = new ArrayList<>();
        while (a.autoPlayList.hasNext()) ids.add(a.autoPlayList.next().getId());
        assertEquals(java.util.List.of(2, 0), ids);

        // The site's scenes lie within ~100 m: one marker each from zoom 18, one cluster far out.
        a.mapView.getController().setZoom(18.0);
        // At zoom 18 the clustering distance is small enough that no two scenes merge, giving one
        // marker per scene.
        assertEquals(a.scenes.size(), a.getMarkers().size());
        a.mapView.getController().setZoom(10.0);
        // At zoom 10 the same scenes all fall within one cluster's distance.
        assertEquals(1, a.getMarkers().size());
        // Finishing stops the activity, so its map work does not run on into later tests.
        a.finish();
    }

    @Test
    public void aSelectedScenesMarkerShrinksItsHaloBeforeItsDotStartsToPulse() throws Exception {
        MapActivity a = siteMap(101);
        // Idling 600 ms lets the map's delayed startup work run before the selection.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        a.mapView.getController().setZoom(18.0);
        Scene hall = null;
        // Scene 2 must exist in the site's scenes; otherwise hall stays null when it is passed to
        // selectScene.
        for (Scene s : a.scenes) if (s.getId() == 2) hall = s;
        // Selecting the Hall of Mirrors (2) starts its marker's halo; the dot pulses only once the halo has shrunk.
        a.selectScene(hall);

        // Both animators are private fields of pulseOverlay, read by reflection, so renaming
        // either field breaks this test.
        ValueAnimator halo = ReflectionHelpers.getField(a.pulseOverlay, "radiusAnimator");
        ValueAnimator pulse = ReflectionHelpers.getField(a.pulseOverlay, "alphaAnimator");
        assertTrue("the halo shrinks", halo.isStarted());
        assertFalse("the dot waits for the halo", pulse.isStarted());
        a.finish();
    }

    /** The map of one site, its scenes loaded first if they are not stored yet. */
    static MapActivity siteMap(int siteId) throws Exception {
        // Fetches the site's metadata only when the DAO has no scenes for it, so tests that follow
        // reuse the stored scenes.
        if (DaoScene.getSceneList(SiteDao.getSite(siteId)).isEmpty()) SiteApi.loadSiteMeta(siteId, null);
        Bundle b = new Bundle();
        b.putInt(MapActivity.EXTRA_TYPE, MapActivity.TYPE_SITE);
        b.putInt(MapActivity.EXTRA_SITE_ID, siteId);
        // The activity reads its type and site id from the bundle nested under "bundle"; setup()
        // takes it through create, start and resume.
        return Robolectric.buildActivity(MapActivity.class, new Intent().putExtra("bundle", b)).setup().get();
    }

    /**
     * Builds a bare Scene holding only an id and coordinates, which is all clusterScenes reads in
     * the test below.
     */
    static Scene scene(int id, double lat, double lng) {
        Scene s = new Scene();
        s.setId(id);
        s.setLatitude(lat);
        s.setLongitude(lng);
        return s;
    }

    @Test
    public void scenesClusterByTheGivenDistanceFromTheSceneThatStartsTheGroup() {
        ArrayList<Scene> scenes = new ArrayList<>();
        scenes.add(scene(1, 45.0000, 9.0000));
        scenes.add(scene(2, 45.0005, 9.0000)); // ~56 m north of 1
        scenes.add(scene(3, 45.0100, 9.0000)); // ~1.1 km north of 1
        // With 100 m, scene 2 (about 56 m from scene 1) joins the group that scene 1 starts, and
        // that group's payload becomes a list. Scene 3, about 1.1 km away, starts its own cluster,
        // whose payload is the Scene itself, so the result has 2 clusters.
        ArrayList<SceneCluster> near = SceneCluster.clusterScenes(scenes, 100, false);
        assertEquals(2, near.size());
        assertTrue(near.get(0).payload instanceof ArrayList);
        // The group's radius is the distance from its starting scene to its farthest member, about
        // 56 m, checked within 2 m.
        assertEquals(56, near.get(0).radius, 2);
        assertEquals(scenes.get(2), near.get(1).payload);
        // At 50 m no scene is close enough to join another, giving 3 clusters; at 2000 m all three
        // join the first, giving 1.
        assertEquals(3, SceneCluster.clusterScenes(scenes, 50, false).size());
        assertEquals(1, SceneCluster.clusterScenes(scenes, 2000, false).size());
    }

    @Test
    public void theTrackersCloseButtonStopsTheUpdatesTheAccurateButtonStarted() {
        MapTrackerActivity a = Robolectric.buildActivity(MapTrackerActivity.class).setup().get();
        a.findViewById(R.id.buttonAccurateUpdate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets the accurate-update request reach the shadow LocationManager, which
        // then holds at least one listener.
        assertTrue("updates requested", !shadowOf(lm).getLocationUpdateListeners().isEmpty());
        a.findViewById(R.id.buttonCloseUpdate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Close must remove every listener, not just the one the accurate button added.
        assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
    }

    @Test
    public void theSiteMapFromTheSitePageShowsAMarkerPerSceneAndAMarkerTapOpensItsCard() throws Exception {
        if (DaoScene.getSceneList(SiteDao.getSite(101)).isEmpty()) SiteApi.loadSiteMeta(101, null);
        // As SceneListActivity.openSiteMap builds it.
        Intent intent = AppContext.getInstance().getApp().createSiteMapIntent(AppContext.getInstance().getApp(), null, SiteDao.getSite(101));
        Bundle b = new Bundle();
        b.putInt(AbstractSiteMapActivity.SITE_ID_KEY, 101);
        b.putBoolean(AbstractSiteMapActivity.LOCK_KEY, true);
        intent.putExtra("bundle", b);
        AbstractSiteMapActivity a = Robolectric.buildActivity(SiteMapHuaweiActivity.class, intent).setup().get();
        // Waiting 500 ms covers the map-ready callback, which is posted 200 ms after start.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));

        HuaweiMap map = org.robolectric.util.ReflectionHelpers.getField(a, "huaweiMap");
        // The markers list and click listener are private fields of the HuaweiMap, read by
        // reflection.
        java.util.List<Marker> markers = org.robolectric.util.ReflectionHelpers.getField(map, "markers");
        // One marker per scene, and the site (scene 0, shown first in the card pager) marked as selected.
        assertEquals(a.scenes.size() + 1, markers.size());
        // The count before any tap, against which the later asserts measure the removed marker.
        int n = markers.size();
        HuaweiMap.OnMarkerClickListener click = org.robolectric.util.ReflectionHelpers.getField(map, "markerClickListener");
        Marker garden = null;
        // Each marker's tag is cast to Scene, so a marker tagged with anything else would throw
        // here.
        for (Marker m : markers) if ("Garden".equals(((Scene) m.getTag()).getNameEn())) garden = m;
        // Calls the listener directly, as the map would on a real tap.
        click.onMarkerClick(garden);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.view.View.VISIBLE, a.sceneViewPager.getVisibility());
        // The pager page equals the tapped scene's index in a.scenes, so the pager's pages follow
        // the order of a.scenes.
        assertEquals(a.scenes.indexOf(garden.getTag()), a.sceneViewPager.getCurrentItem());
        assertEquals("the tapped scene's marker gives way to the card", n - 1, markers.size());
        tapMarker(a, ((Scene) garden.getTag()).getId());
        // The second tap goes through tapMarker, and the marker count must stay at n - 1.
        assertEquals("a second tap adds no marker under the selected one", n - 1, markers.size());
    }

    @Test
    public void thePointPickerReturnsTheMapCentreWithASnapshot() {
        Bundle b = new Bundle();
        b.putDouble(LocateInMapActivity.LATITUDE_KEY, 45.4660);
        b.putDouble(LocateInMapActivity.LONGITUDE_KEY, 9.1871);
        org.robolectric.android.controller.ActivityController<LocateInMapActivity> c =
                Robolectric.buildActivity(LocateInMapActivity.class, new Intent().putExtra("bundle", b)).setup().visible();
        shadowOf(Looper.getMainLooper()).idle();
        c.get().findViewById(R.id.buttonOk).performClick();
        // The result carries the map centre; with no panning this is the start point, checked to
        // 1e-4 degrees, along with a bitmap extra.
        Intent result = shadowOf(c.get()).getResultIntent();
        assertEquals(LocateInMapActivity.RESULT_OK_CODE, shadowOf(c.get()).getResultCode());
        assertEquals(45.4660, result.getDoubleExtra(LocateInMapActivity.LATITUDE_KEY, 0), 1e-4);
        assertEquals(9.1871, result.getDoubleExtra(LocateInMapActivity.LONGITUDE_KEY, 0), 1e-4);
        assertNotNull(result.getParcelableExtra(LocateInMapActivity.BITMAP_KEY));
    }

    /** The site map as the site page starts it (SceneListActivity.openSiteMap), its map ready (posted 200 ms on). */
    static AbstractSiteMapActivity openSiteMap(Intent intent) {
        AbstractSiteMapActivity a = Robolectric.buildActivity(SiteMapHuaweiActivity.class, intent).setup().get();
        // 500 ms is longer than the 200 ms delay of the map-ready post.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        return a;
    }

    static Intent siteMapIntent(int siteId, boolean locked) throws Exception {
        if (DaoScene.getSceneList(SiteDao.getSite(siteId)).isEmpty()) SiteApi.loadSiteMeta(siteId, null);
        Intent intent = AppContext.getInstance().getApp().createSiteMapIntent(AppContext.getInstance().getApp(), null, SiteDao.getSite(siteId));
        Bundle b = new Bundle();
        b.putInt(AbstractSiteMapActivity.SITE_ID_KEY, siteId);
        b.putBoolean(AbstractSiteMapActivity.LOCK_KEY, locked);
        // The site id and lock flag travel in the nested "bundle" extra, as the other map helpers
        // pass them.
        return intent.putExtra("bundle", b);
    }

    static <T> T map(AbstractSiteMapActivity a, String field) {
        // Reads a private field of the activity's huaweiMap; the unchecked cast to T takes effect
        // at the call site, so a wrong type fails there.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(a, "huaweiMap"), field);
    }

    /** Taps the marker of a scene, as the map's marker click listener hears it. */
    static void tapMarker(AbstractSiteMapActivity a, int sceneId) {
        java.util.List<Marker> markers = map(a, "markers");
        // findFirst().get() throws NoSuchElementException when no marker is tagged with that scene
        // id.
        Marker m = markers.stream().filter(x -> ((Scene) x.getTag()).getId() == sceneId).findFirst().get();
        ((HuaweiMap.OnMarkerClickListener) map(a, "markerClickListener")).onMarkerClick(m);
        // Idling runs the UI updates that the tap posts, such as moving the card pager.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The card that the bottom pager shows. */
    static android.view.View currentCard(MapSceneViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            android.view.View card = pager.getChildAt(i);
            // ViewPager keeps neighbouring pages as children too, so the shown card is the child
            // whose layout-params position, a non-public field read by reflection, equals the
            // current item.
            if ((int) ReflectionHelpers.getField(card.getLayoutParams(), "position") == pager.getCurrentItem()) return card;
        }
        // Reached only when no child holds the current position, for example before the pager has
        // laid out its pages.
        throw new AssertionError("no card at " + pager.getCurrentItem());
    }

    @Test
    public void aGuestsSiteMapLocksTheScenesPastTheFreeThreeAndALockedPlaySendsTheSitePageToTheUnlock() throws Exception {
        // Loads the city's metadata before the site page opens, since the scenes' locking depends
        // on the city.
        SiteApi.loadCityMeta(CityDao.findCityByTitle("Osterhaven"));
        Bundle b = new Bundle();
        // SceneListActivity reads its site id under the key "SITE_ID".
        b.putInt("SITE_ID", 302);
        SceneListActivity page = Robolectric.buildActivity(SceneListActivity.class, new Intent().putExtra("bundle", b)).setup().get();
        // Waits until the page has stored all six scenes, ids 0 to 5, for this site.
        TestSupport.await("the scenes", () -> DaoScene.getSceneList(SiteDao.getSite(302)).size() == 6);
        page.findViewById(R.id.buttonSceneMap).performClick();
        // The page starts the map for a result; started.intent is kept so the result can be
        // delivered back to the page later.
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        AbstractSiteMapActivity a = openSiteMap(started.intent);

        // Scene 0 (the site) and the next three are free; 4 and 5 are locked.
        for (Scene s : a.scenes) assertEquals("scene " + s.getId(), s.getId() <= 3, s.isEnabled());
        tapMarker(a, 5);
        currentCard(a.sceneViewPager).findViewById(R.id.imageViewPlay).performClick();
        // A locked play ends the map with result code 100, handing the unlock back to the site
        // page.
        assertEquals(100, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());

        // The site page takes result 100 for the unlock: the purchase screen with the stand-in's price of the city.
        shadowOf(page).receiveResult(started.intent, 100, null);
        // A one-element array lets the await lambda store what it finds, since a lambda cannot
        // assign a local variable.
        ShadowActivity.IntentForResult[] purchase = new ShadowActivity.IntentForResult[1];
        TestSupport.await("the purchase screen", () -> (purchase[0] = shadowOf(page).getNextStartedActivityForResult()) != null);
        assertEquals(PointPurchaseActivity.class.getName(), purchase[0].intent.getComponent().getClassName());
        // The PRICE extra is the city's city_price times 100; a city_price of 18, for example, is
        // expected as 1800.
        assertEquals(TestSupport.backend().cityByName("Osterhaven").optInt("city_price") * 100, purchase[0].intent.getBundleExtra("bundle").getInt("PRICE"));
    }

    @Test
    public void aGuestsCityMapLocksTheScenesPastTheFreeThreeAndALockedPlayOpensThePurchase() throws Exception {
        SiteApi.loadCityMeta(CityDao.findCityByTitle("Osterhaven"));
        MapActivity a = siteMap(302);
        // The map opens its first card (the site) half a second after it starts.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        for (Scene s : a.scenes) assertEquals("scene " + s.getId(), s.getId() <= 3, s.isEnabled());

        // A tap on scene 5's marker shows its locked card; its play asks the stand-in for the city's price.
        a.mapView.getController().setZoom(18.0);
        org.osmdroid.views.overlay.Marker marker = new org.osmdroid.views.overlay.Marker(a.mapView);
        // At zoom 18 each scene is its own cluster, so the cluster whose payload is scene 5 is
        // attached to a bare osmdroid Marker, from which the click listener takes its cluster.
        for (SceneCluster c : a.getMarkers()) if (c.payload instanceof Scene && ((Scene) c.payload).getId() == 5) marker.setRelatedObject(c);
        a.sceneClickListener.onMarkerClick(marker, a.mapView);
        shadowOf(Looper.getMainLooper()).idle();
        currentCard(a.sceneViewPager).findViewById(R.id.imageViewPlay).performClick();
        ShadowActivity.IntentForResult[] purchase = new ShadowActivity.IntentForResult[1];
        TestSupport.await("the purchase screen", () -> (purchase[0] = shadowOf(a).getNextStartedActivityForResult()) != null);
        // The map starts the purchase screen itself with request code 2, rather than returning
        // result 100 as the Huawei map does.
        assertEquals(2, purchase[0].requestCode);
        assertEquals(TestSupport.backend().cityByName("Osterhaven").optInt("city_price") * 100, purchase[0].intent.getBundleExtra("bundle").getInt("PRICE"));
    }

    /**
     * Builds a GPS fix with 5 m accuracy, stamped with the current time.
     */
    static android.location.Location fix(double lat, double lng) {
        android.location.Location l = new android.location.Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void theCameraFitsTheScenesAndLocateMeMovesItToTheDevicesLocation() throws Exception {
        // The fix is simulated before the map opens, so the map starts with the device near the
        // site.
        shadowOf(lm).simulateLocation(fix(45.4657, 9.1867));
        AbstractSiteMapActivity a = openSiteMap(siteMapIntent(101, true));
        // The box of the scenes (with room below for the card pager), the camera at its centre.
        LatLngBounds box = ReflectionHelpers.getField(a, "siteBounds");
        // The starting extremes lie outside any valid coordinate, so the first scene sets all four
        // bounds.
        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        for (Scene s : a.scenes) {
            minLat = Math.min(minLat, s.getLatitude()); maxLat = Math.max(maxLat, s.getLatitude());
            minLng = Math.min(minLng, s.getLongitude()); maxLng = Math.max(maxLng, s.getLongitude());
        }
        // Only the southwest latitude is lowered by 0.006 degrees. For example, if minLat is
        // 45.4650 and maxLat is 45.4670, the box runs from 45.4590, and the camera target latitude
        // is (45.4590 + 45.4670) / 2 = 45.4630.
        assertEquals(minLat - 0.006, box.southwest.latitude, 1e-9);
        assertEquals(minLng, box.southwest.longitude, 1e-9);
        assertEquals(maxLat, box.northeast.latitude, 1e-9);
        assertEquals(maxLng, box.northeast.longitude, 1e-9);
        CameraPosition camera = map(a, "camera");
        assertEquals((minLat - 0.006 + maxLat) / 2, camera.target.latitude, 1e-9);

        // Near the site, the locate button shows; the device walks 1 km off and the button brings the camera there.
        assertTrue(a.isLocateButtonVisible());
        // The new fix lies about 1 km from the site; the locate click must put the camera exactly
        // on it, to within 1e-9.
        shadowOf(lm).simulateLocation(fix(45.4750, 9.1950));
        a.findViewById(R.id.imageViewMyLocation).performClick();
        camera = map(a, "camera");
        assertEquals(45.4750, camera.target.latitude, 1e-9);
        assertEquals(9.1950, camera.target.longitude, 1e-9);
    }

    @Test
    public void thePlayButtonOfASceneCardPlaysItsAudioThroughTheSceneAudioService() throws Exception {
        AbstractSiteMapActivity a = openSiteMap(siteMapIntent(101, true));
        tapMarker(a, 2);
        currentCard(a.sceneViewPager).findViewById(R.id.imageViewPlay).performClick();
        Application app = AppContext.getInstance().getApp();
        // The service is built on its own, and the intents the app starts are fed to it by hand,
        // because Robolectric only records startService calls.
        SceneAudioPlayerService service = Robolectric.buildService(SceneAudioPlayerService.class).create().get();
        TestSupport.await("playing", () -> {
            Intent i;
            while ((i = shadowOf(app).getNextStartedService()) != null) service.onStartCommand(i, 0, 1);
            return ((android.media.MediaPlayer) ReflectionHelpers.getField(service, "player")).isPlaying();
        });
        // The data source is read through the shadow MediaPlayer's data-source object, by
        // reflection.
        String source = ReflectionHelpers.getField(shadowOf((android.media.MediaPlayer) ReflectionHelpers.getField(service, "player")).getDataSource(), "dataSource");
        // The audio URL path holds the site id (101) and the scene id (2), followed by a query
        // string.
        assertTrue(source, source.contains("/audio/101/2?"));
    }
}
