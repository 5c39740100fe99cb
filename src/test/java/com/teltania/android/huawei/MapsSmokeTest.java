package com.teltania.android.huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.dao.SiteDao;
import com.teltania.android.app_core.map.AbstractSiteMapActivity;
import com.teltania.android.app_core.map.LocateInMapActivity;
import com.teltania.android.app_core.map.MapActivity;
import com.teltania.android.app_core.map.MapSceneViewPager;
import com.teltania.android.app_core.map.MapTrackerActivity;
import com.teltania.android.app_core.map.baidu.SiteMapBaiduActivity;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.site.model.Site;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapsSmokeTest {
    static int SITE = 501;

    static void seed() {
        Site site = new Site();
        site.setSiteId(SITE);
        site.setSiteType(9);
        site.setRegion("测试城");
        site.setCountry("中国");
        site.setName("测试景区");
        site.setAddress("Test site");
        site.setShortName("t");
        site.setEnabled(true);
        site.setIntroduction("");
        site.setNote("");
        site.setLatitude(31.23);
        site.setLongitude(121.47);
        ArrayList<Site> sites = new ArrayList<>();
        sites.add(site);
        SiteDao.mergeSites(9, sites, new ArrayList<Scene>());
        ArrayList<Scene> scenes = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            Scene s = new Scene();
            s.setId(i);
            s.setType(SITE);
            s.setNameCn("景点" + i);
            s.setNameEn("Scene " + i);
            s.setAddress("");
            s.setRegion("");
            s.setCategory("");
            s.setThumbnailUrl("");
            s.setUrl("");
            s.setSubtitle("");
            s.setLatitude(31.23 + i * 0.001);
            s.setLongitude(121.47 + i * 0.001);
            scenes.add(s);
        }
        SiteDao.updateSite(SITE, false, true, false, false, false, "", 0, "", 0, scenes.size(), scenes, new ArrayList<>(), new ArrayList<>());
    }

    static Intent intent(Class<?> c) {
        Intent intent = new Intent();
        intent.setClassName("com.teltania.android", c.getName());
        Bundle b = new Bundle();
        b.putInt(AbstractSiteMapActivity.SITE_ID_KEY, SITE);
        b.putBoolean(AbstractSiteMapActivity.LOCK_KEY, true);
        intent.putExtra("bundle", b);
        return intent;
    }

    static Object field(Object o, String name) throws Exception {
        Class<?> k = o.getClass();
        while (true) { try { k.getDeclaredField(name); break; } catch (NoSuchFieldException e) { k = k.getSuperclass(); } }
        Field f = k.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void huaweiSiteMap() throws Exception {
        seed();
        ActivityController<SiteMapHuaweiActivity> c = Robolectric.buildActivity(SiteMapHuaweiActivity.class, intent(SiteMapHuaweiActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        SiteMapHuaweiActivity a = c.get();
        assertNotNull(a.huaweiMap);
        List<?> markers = (List<?>) field(a.huaweiMap, "markers");
        System.out.println("HW markers: " + markers.size());
        assertEquals(7, markers.size());
        MapSceneViewPager pager = a.findViewById(R.id.layoutBottom);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(6, pager.getAdapter().getCount());
        System.out.println("pager item " + pager.getCurrentItem() + " children " + pager.getChildCount());
        // locked: scene 0 + 3 free enabled, 4 and 5 disabled
        ArrayList<Scene> list = pager.getSceneList();
        assertTrue(list.get(3).isEnabled());
        assertTrue(!list.get(4).isEnabled());
        // click the marker of scene 2
        Object listener = field(a.huaweiMap, "markerClickListener");
        com.huawei.hms.maps.model.Marker m2 = null;
        for (Object o : markers) {
            com.huawei.hms.maps.model.Marker m = (com.huawei.hms.maps.model.Marker) o;
            if (m.getTag() instanceof Scene && ((Scene) m.getTag()).getId() == 2) m2 = m;
        }
        ((com.huawei.hms.maps.HuaweiMap.OnMarkerClickListener) listener).onMarkerClick(m2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        System.out.println("HW markers after click: " + markers.size());
        assertEquals(7, markers.size());
        // now click scene 3 marker: scene 2's marker comes back once
        com.huawei.hms.maps.model.Marker m3 = null;
        for (Object o : markers) {
            com.huawei.hms.maps.model.Marker m = (com.huawei.hms.maps.model.Marker) o;
            if (m.getTag() instanceof Scene && ((Scene) m.getTag()).getId() == 3 && m != a.selectedMarker) m3 = m;
        }
        ((com.huawei.hms.maps.HuaweiMap.OnMarkerClickListener) listener).onMarkerClick(m3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, pager.getCurrentItem());
        assertEquals(7, markers.size());
        a.findViewById(R.id.imageviewClose).performClick();
        assertTrue(a.isFinishing());
        c.pause().stop().destroy();
    }

    @Test
    public void baiduSiteMap() throws Exception {
        seed();
        ActivityController<SiteMapBaiduActivity> c = Robolectric.buildActivity(SiteMapBaiduActivity.class, intent(SiteMapBaiduActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        SiteMapBaiduActivity a = c.get();
        MapSceneViewPager pager = a.findViewById(R.id.layoutBottom);
        assertEquals(View.VISIBLE, pager.getVisibility());
        System.out.println("baidu markers " + ((List<?>) field(((com.baidu.mapapi.map.MapView) field(a, "mapView")).getMap(), "overlays")).size());
        c.pause().stop().destroy();
    }

    @Test
    public void osmdroidScreens() {
        seed();
        ActivityController<MapTrackerActivity> t = Robolectric.buildActivity(MapTrackerActivity.class).setup();
        t.get().findViewById(R.id.buttonCloseUpdate).performClick();
        t.pause().stop().destroy();
        ActivityController<LocateInMapActivity> l = Robolectric.buildActivity(LocateInMapActivity.class).setup();
        l.pause().stop().destroy();
        Intent i = new Intent();
        Bundle b = new Bundle();
        b.putInt(MapActivity.EXTRA_TYPE, MapActivity.TYPE_SITE);
        b.putInt(MapActivity.EXTRA_SITE_ID, SITE);
        i.putExtra("bundle", b);
        ActivityController<MapActivity> m = Robolectric.buildActivity(MapActivity.class, i).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        MapSceneViewPager pager = m.get().findViewById(R.id.layoutBottom);
        assertEquals(View.VISIBLE, pager.getVisibility());
        m.pause().stop().destroy();
    }
}
