package com.teltania.android.app_core.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.api.SiteApi;
import com.teltania.android.app_core.dao.DaoScene;
import com.teltania.android.app_core.dao.SiteDao;
import com.teltania.android.app_core.scene.ScenePlayerTest;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.huawei.SiteMapHuaweiActivity;
import com.huawei.hms.maps.HuaweiMap;
import com.huawei.hms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The osmdroid site map with auto-guide, the scene clusters, and the GPS tracker. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    LocationManager lm;

    @Before
    public void setUp() throws Exception {
        new ScenePlayerTest().setUp();
        Application app = AppContext.getInstance().getApp();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
    }

    @Test
    public void theSiteMapAutoPlaysTheUnplayedSceneInsideItsRadius() throws Exception {
        if (DaoScene.getSceneList(SiteDao.getSite(101)).isEmpty()) SiteApi.loadSiteMeta(101, null);
        Bundle b = new Bundle();
        b.putInt(MapActivity.EXTRA_TYPE, MapActivity.TYPE_SITE);
        b.putInt(MapActivity.EXTRA_SITE_ID, 101);
        MapActivity a = Robolectric.buildActivity(MapActivity.class, new Intent().putExtra("bundle", b)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Following the location 19 m from the Hall of Mirrors (2) and 73 m from the palace (0); the Garden (3, 32 m)
        // and the Main Gate (1, 59 m) are farther than 20 m.
        a.followLocation = true;
        a.updateLocationOverlay(new GeoPoint(45.4660, 9.1871), 5, -1);
        assertNotNull("an auto-play list was started", a.autoPlayList);
        ArrayList<Integer> ids = new ArrayList<>();
        while (a.autoPlayList.hasNext()) ids.add(a.autoPlayList.next().getId());
        assertEquals(java.util.List.of(2, 0), ids);

        // The site's scenes lie within ~100 m: one marker each from zoom 18, one cluster far out.
        a.mapView.getController().setZoom(18.0);
        assertEquals(a.scenes.size(), a.getMarkers().size());
        a.mapView.getController().setZoom(10.0);
        assertEquals(1, a.getMarkers().size());
        a.finish();
    }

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
        ArrayList<SceneCluster> near = SceneCluster.clusterScenes(scenes, 100, false);
        assertEquals(2, near.size());
        assertTrue(near.get(0).payload instanceof ArrayList);
        assertEquals(56, near.get(0).radius, 2);
        assertEquals(scenes.get(2), near.get(1).payload);
        assertEquals(3, SceneCluster.clusterScenes(scenes, 50, false).size());
        assertEquals(1, SceneCluster.clusterScenes(scenes, 2000, false).size());
    }

    @Test
    public void theTrackersCloseButtonStopsTheUpdatesTheAccurateButtonStarted() {
        MapTrackerActivity a = Robolectric.buildActivity(MapTrackerActivity.class).setup().get();
        a.findViewById(R.id.buttonAccurateUpdate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("updates requested", !shadowOf(lm).getLocationUpdateListeners().isEmpty());
        a.findViewById(R.id.buttonCloseUpdate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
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
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));

        HuaweiMap map = org.robolectric.util.ReflectionHelpers.getField(a, "huaweiMap");
        java.util.List<Marker> markers = org.robolectric.util.ReflectionHelpers.getField(map, "markers");
        // One marker per scene, and the site (scene 0, shown first in the card pager) marked as selected.
        assertEquals(a.scenes.size() + 1, markers.size());
        int n = markers.size();
        HuaweiMap.OnMarkerClickListener click = org.robolectric.util.ReflectionHelpers.getField(map, "markerClickListener");
        Marker garden = null;
        for (Marker m : markers) if ("Garden".equals(((Scene) m.getTag()).getNameEn())) garden = m;
        click.onMarkerClick(garden);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.view.View.VISIBLE, a.sceneViewPager.getVisibility());
        assertEquals(a.scenes.indexOf(garden.getTag()), a.sceneViewPager.getCurrentItem());
        assertEquals("the tapped scene's marker gives way to the card", n - 1, markers.size());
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
        Intent result = shadowOf(c.get()).getResultIntent();
        assertEquals(LocateInMapActivity.RESULT_OK_CODE, shadowOf(c.get()).getResultCode());
        assertEquals(45.4660, result.getDoubleExtra(LocateInMapActivity.LATITUDE_KEY, 0), 1e-4);
        assertEquals(9.1871, result.getDoubleExtra(LocateInMapActivity.LONGITUDE_KEY, 0), 1e-4);
        assertNotNull(result.getParcelableExtra(LocateInMapActivity.BITMAP_KEY));
    }
}
