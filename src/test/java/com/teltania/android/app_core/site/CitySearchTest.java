/*
 * These tests drive CitySearchActivity through three paths: the sections it lists when it opens, a
 * typed search delivered as a new intent, and a city link it passes on. Once a city is opened, the
 * screen hands a city deep link to MainContentActivity and finishes. The class runs on a
 * 1600dp-tall screen so that more of the list's rows are laid out for the text checks.
 */
package com.teltania.android.app_core.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.activity.MainContentActivity;
import com.teltania.android.app_core.dao.CityDao;
import com.teltania.android.app_core.site.activity.CitySearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

/** City search: the recent cities and all cities by letter, a typed search, and a city opened by its link. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class CitySearchTest {
    @Test
    public void recentAndAllCitiesShowThenATypedSearchOpensTheCity() throws Exception {
        TestSupport.backend();
        SceneListTest.city("Lumora");
        // Lumora is recorded first and then Osterhaven, so the recent section lists Lumora.
        AppContext.getInstance().recordRecentPage(CityDao.findCityByTitle("Lumora").getId());
        AppContext.getInstance().recordRecentPage(CityDao.findCityByTitle("Osterhaven").getId());
        ActivityController<CitySearchActivity> c = Robolectric.buildActivity(CitySearchActivity.class, new Intent()).setup();
        CitySearchActivity a = c.get();
        // Recent (the one before the current), hot, then every city under its country.
        assertEquals(List.of("最近访问", "Lumora", "热门城市", "Brackenford", "Lumora", "Veloria", "Lumora", "Norvania", "Brackenford", "Osterhaven"),
                SceneListTest.shown(a).stream().filter(t -> !t.isEmpty()).skip(1).collect(java.util.stream.Collectors.toList()));

        // The searchable hands the typed text back to this screen (single top) as a search.
        c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Oster"));
        // The search answers asynchronously, so the test waits until the searching placeholder is
        // gone.
        TestSupport.await("the match", () -> !SceneListTest.shown(a).contains("正在搜索…"));
        List<String> shown = SceneListTest.shown(a).stream().filter(t -> !t.isEmpty()).collect(java.util.stream.Collectors.toList());
        assertEquals(List.of("匹配的城市", "Osterhaven"), shown.subList(1, 3));
        SceneListTest.click(a.getWindow().getDecorView(), "Osterhaven");
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(MainContentActivity.class.getName(), open.getComponent().getClassName());
        // The link carries the city's numeric id (3 for Osterhaven), not its title as in the
        // settings tab's links.
        assertEquals(Uri.parse(a.getString(R.string.app_scheme) + "://" + a.getString(R.string.data_host_city) + "/3"), open.getData());
        assertTrue(a.isFinishing());
    }

    @Test
    public void cityLinkOpensTheCityAndUnknownTextFindsNothing() throws Exception {
        TestSupport.backend();
        SceneListTest.city("Lumora");
        android.content.Context ctx = AppContext.getInstance().getApp();
        Uri link = Uri.parse(ctx.getString(R.string.app_scheme) + "://" + ctx.getString(R.string.data_host_city) + "/2");
        CitySearchActivity a = Robolectric.buildActivity(CitySearchActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        // A view intent for a city link is handed on with the same data, and the screen finishes
        // without showing its list.
        assertEquals(link, shadowOf(a).getNextStartedActivity().getData());
        assertTrue(a.isFinishing());

        ActivityController<CitySearchActivity> c = Robolectric.buildActivity(CitySearchActivity.class, new Intent()).setup();
        c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Atlantis"));
        // Text that matches no city shows the no-match message, and the screen stays open.
        TestSupport.await("no result", () -> SceneListTest.shown(c.get()).contains("没有找到匹配的城市"));
        assertTrue(!c.get().isFinishing());
    }
}
