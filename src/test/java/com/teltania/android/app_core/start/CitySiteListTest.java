/*
 * Robolectric tests drive the main screen's city site list through StartTest's helpers. Each test
 * builds the backend Store with TestSupport.backend, launches and agrees to the notice with
 * StartTest.started, then polls with TestSupport.await until StartTest.shownCity finds a city
 * whose name and every site title are on screen. From there the tests click views and check the
 * weather and purchase screens, the commercial row, the city search result, the purchased-only
 * list, location-based sorting, the switch offer and package downloads. standAt seeds the shadow
 * LocationManager before a launch, and reflection reaches the flag methods and the
 * DownloadManager.
 */
package com.teltania.android.app_core.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.activity.MainContentActivity;
import com.teltania.android.app_core.api.RestApiBase;
import com.teltania.android.app_core.dao.CityDao;
import com.teltania.android.app_core.dao.SiteDao;
import com.teltania.android.app_core.download.SiteDownloadManager;
import com.teltania.android.app_core.site.activity.CitySearchActivity;
import com.teltania.android.app_core.site.activity.SitePurchaseActivity;
import com.teltania.android.app_core.site.model.City;
import com.teltania.android.app_core.weather.WeatherActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import backend.Store;

/** The city site list tab: weather, unlocking the city, commercial rows, city search, the purchased-only list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp") // tall enough that every row of a city shows
public class CitySiteListTest {
    /** The next screen that the activity (or a fragment of it) started for a result, of the given class. */
    static ShadowActivity.IntentForResult startedForResult(Activity a, Class<?> screen) {
        // A one-element array lets the lambda below store its match, since a local it captures
        // must be effectively final.
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        // getNextStartedActivityForResult removes each intent it returns, so intents for other
        // screens that were started before the wanted one are dropped while this polls.
        TestSupport.await(screen.getSimpleName(), () -> {
            ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
            // Implicit intents have no component, so that case is skipped before the full class
            // names are compared.
            if (next != null && next.intent.getComponent() != null
                    && next.intent.getComponent().getClassName().equals(screen.getName())) found[0] = next;
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void weatherShowsTheStandInsReport() {
        Store store = TestSupport.backend();
        MainContentActivity a = StartTest.started(StartTest.launch(), store);
        JSONObject city = StartTest.shownCity(a, store);
        // Waits until the header's weather text is non-empty before clicking, so the prefix check
        // at the end has text to compare.
        TestSupport.await("the weather in the header", () -> !((TextView) a.findViewById(R.id.textViewWeather)).getText().toString().isEmpty());

        a.findViewById(R.id.layoutWeather).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        // The city id travels inside a Bundle extra named "bundle", not as a top-level extra.
        assertEquals(city.optInt("city_id"), started.getBundleExtra("bundle").getInt(WeatherActivity.EXTRA_CITY_ID));
        // The weather screen is built from the very intent that was started, so it reads the same
        // extras.
        WeatherActivity w = Robolectric.buildActivity(WeatherActivity.class, started).setup().get();
        TestSupport.await("the report", () -> w.findViewById(R.id.layoutContent).isShown());
        assertEquals(city.optString("city"), ((TextView) w.findViewById(R.id.textViewCityTitle)).getText().toString());
        // The header may add text after the current weather, so only a prefix match is required.
        assertTrue(((TextView) a.findViewById(R.id.textViewWeather)).getText().toString()
                .startsWith(((TextView) w.findViewById(R.id.textViewCurrentWeather)).getText().toString()));
        assertTrue(TestSupport.texts(w.findViewById(R.id.layoutDetail)).toString().contains("湿度"));
        // the report's time and the forecast's days by name (tomorrow's row)
        String published = ((TextView) w.findViewById(R.id.textViewPublishDate)).getText().toString();
        // A formatted time in 1970 would come from a zero epoch timestamp, so its absence shows
        // that a real report time was parsed.
        assertTrue(published, !published.contains("1970/"));
        // Tomorrow's short weekday name in the CHINA locale is computed at run time. For example,
        // on a Monday the test looks for Tuesday's short name in the forecast texts.
        assertTrue(TestSupport.texts(w.findViewById(R.id.layoutForecast)).contains(java.time.LocalDate.now().plusDays(1)
                .getDayOfWeek().getDisplayName(java.time.format.TextStyle.SHORT, java.util.Locale.CHINA)));
    }

    @Test
    public void unlockLeadsToThePurchaseScreenWithTheBackendsPrice() {
        Store store = TestSupport.backend();
        MainContentActivity a = StartTest.started(StartTest.launch(), store);
        JSONObject city = StartTest.shownCity(a, store);
        // Checked first because the purchase extras below are compared against this city.
        assertEquals("Lumora", city.optString("city"));

        a.findViewById(R.id.layoutUnlockCity).performClick();
        ShadowActivity.IntentForResult started = startedForResult(a, SitePurchaseActivity.class);
        Bundle bundle = started.intent.getBundleExtra("bundle");
        assertEquals("Lumora", bundle.getString("CITY"));
        // The price travels in hundredths, so a backend city_price of 30 is expected as 3000.
        assertEquals(city.optInt("city_price") * 100, bundle.getInt("PRICE"));

        SitePurchaseActivity p = Robolectric.buildActivity(SitePurchaseActivity.class, started.intent).setup().get();
        // The purchase screen turns the hundredths back into a whole amount followed by ".00".
        assertEquals("金额： 人民币" + city.optInt("city_price") + ".00元", ((TextView) p.findViewById(R.id.textViewPrice)).getText().toString());
    }

    @Test
    public void commercialRowOfTheCityDismisses() {
        Store store = TestSupport.backend();
        MainContentActivity a = StartTest.started(StartTest.launch(), store);
        City city = CityDao.findCityByTitle(StartTest.shownCity(a, store).optString("city"));
        // Exactly one tag item matches the city before the dismissal. This is the row that the
        // close button removes.
        assertEquals(1, AppContext.getInstance().getTagSet().matchItems(city).size());

        a.findViewById(R.id.textViewCloseAds).performClick();
        // Idling the main looper lets the list apply the removal before the view lookup.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.findViewById(R.id.textViewCloseAds));
        assertTrue(AppContext.getInstance().getTagSet().matchItems(city).isEmpty());
    }

    @Test
    public void aSiteChosenInTheCitySearchShowsItsCity() {
        Store store = TestSupport.backend();
        ActivityController<MainContentActivity> c = StartTest.launch();
        MainContentActivity a = StartTest.started(c, store);
        // The site is taken from city 1 while the list is moved to city 3, so a selection that did
        // nothing would fail the last wait.
        int siteId = store.cities.get(1).optJSONArray("sites").optJSONObject(1).optInt("ID");
        c.newIntent(NavigationTest.link(a, a.getString(R.string.data_host_city) + "/3"));
        TestSupport.await("Osterhaven", () -> StartTest.shownCity(a, store) == store.cities.get(3));

        a.findViewById(R.id.layoutCenter).performClick();
        ShadowActivity.IntentForResult search = startedForResult(a, CitySearchActivity.class);
        // Stands in for the search screen's answer: RESULT_SELECTED, carrying the site read back
        // through SiteDao.
        shadowOf(a).receiveResult(search.intent, CitySearchActivity.RESULT_SELECTED,
                new Intent().putExtra(CitySearchActivity.SITE_EXTRA, SiteDao.getSite(siteId)));
        TestSupport.await("Lumora, the chosen site's city", () -> StartTest.shownCity(a, store) == store.cities.get(1));
    }

    @Test
    public void underFlag7OnlyPurchasedCitiesAreListed() throws Exception {
        Store store = TestSupport.backend();
        // Records a purchase of Osterhaven for this device, which makes it the only purchased
        // city.
        store.purchase(RestApiBase.getDeviceId(), null, "Osterhaven");
        // setFlag is reached by reflection with setAccessible so that flag 7 can be set on the
        // AppContext singleton before the launch.
        Method set = AppContext.class.getDeclaredMethod("setFlag", int.class);
        set.setAccessible(true);
        set.invoke(AppContext.getInstance(), 7);
        // The finally block clears the flag even when an assertion fails, because it lives on the
        // singleton and would otherwise outlast this test.
        try {
            MainContentActivity a = StartTest.started(StartTest.launch(), store);
            assertEquals(store.cities.get(3), StartTest.shownCity(a, store));
            assertEquals(1, CityDao.listPurchasedCities().size());
        } finally {
            Method clear = AppContext.class.getDeclaredMethod("clearFlag", int.class);
            clear.setAccessible(true);
            clear.invoke(AppContext.getInstance(), 7);
        }
    }

    /** The person stands at the given place, and the app may read the location. */
    static void standAt(double lat, double lng) {
        Application app = ApplicationProvider.getApplicationContext();
        // Both location permissions are granted, so the app's permission checks pass under the
        // shadow application.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        // The fix is stored as the GPS provider's last known location. The tests call this before
        // launching, so the app finds the fix when it starts.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    @Test
    public void sitesSortByCommentsElseByDistanceWhenNearTheCity() {
        Store store = TestSupport.backend();
        MainContentActivity far = StartTest.started(StartTest.launch(), store);
        List<String> texts = TestSupport.texts(far.getWindow().getDecorView());
        // With no location set, the site with more comments comes first in the screen's text
        // order.
        assertTrue(texts.indexOf("琥珀宫") < texts.indexOf("钟楼"));
        far.finish();

        JSONObject clockTower = store.sites.get(102);
        standAt(clockTower.optDouble("LATITUDE"), clockTower.optDouble("LONGITUDE"));
        // Clears SiteApi's cityUpdateTimes map, so the second launch loads the cities like a new
        // process.
        StartTest.newProcess();
        // No clickPrivacy here: the notice was already agreed by this test's first launch.
        MainContentActivity near = Robolectric.buildActivity(MainContentActivity.class).setup().get();
        TestSupport.await("Lumora", () -> StartTest.shownCity(near, store) == store.cities.get(1));
        texts = TestSupport.texts(near.getWindow().getDecorView());
        // Standing at site 102 reverses the order, so distance outranks comment count near the
        // city.
        assertTrue(texts.indexOf("钟楼") < texts.indexOf("琥珀宫"));
    }

    @Test
    public void inAnotherCityTheListOffersToSwitchToIt() {
        Store store = TestSupport.backend();
        JSONObject brackenford = store.cities.get(2);
        standAt(brackenford.optDouble("lat"), brackenford.optDouble("lng"));
        MainContentActivity a = StartTest.started(StartTest.launch(), store);
        // The list stays on city 1 after the launch. Being in city 2 only raises an offer dialog
        // and does not switch by itself.
        assertEquals(store.cities.get(1), StartTest.shownCity(a, store));

        android.app.AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(TestSupport.texts(offer.getWindow().getDecorView()).toString().contains("Brackenford"));
        // Accepting the offer moves the list to the city named in the dialog.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.await("Brackenford", () -> StartTest.shownCity(a, store) == brackenford);
    }

    @Test
    public void downloadingOneSiteOrAllOfTheCityStartsTheirPackages() throws Exception {
        Store store = TestSupport.backend();
        // a third site in the city: two site rows follow the commercial row (which follows the first site)
        JSONObject third = new JSONObject(store.sites.get(102).toString()).put("ID", 103).put("TITLE", "钟楼广场");
        store.sites.put(103, third);
        // The new site reuses site 102's package entry.
        store.packages.put(103, store.packages.get(102));
        store.cities.get(1).getJSONArray("sites").put(third);
        MainContentActivity a = StartTest.started(StartTest.launch(), store);
        // the DownloadManager that the app's download manager holds (a singleton of the app's process)
        Field field = SiteDownloadManager.class.getDeclaredField("downloadManager");
        field.setAccessible(true);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) field.get(SiteDownloadManager.getInstance()));
        // the host numbers downloads from 0, which the app takes for "not queued": the system's start at 1
        if (downloads.getRequestCount() == 0) ((DownloadManager) field.get(SiteDownloadManager.getInstance())).enqueue(new DownloadManager.Request(android.net.Uri.parse("https://cdn.restapi.example/")));
        // Request ids equal their index, so before is the id that the next enqueue will get.
        int before = downloads.getRequestCount();

        // the commercial row dismissed, the row now in its place downloads and shows the bytes that the system reports
        a.findViewById(R.id.textViewCloseAds).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> sizes = new ArrayList<>();
        // Collects every view whose text contains "KB", one size label per site row. Index 1 is
        // the second site row, which now sits where the commercial row was, and the click goes to
        // its parent row.
        a.getWindow().getDecorView().findViewsWithText(sizes, "KB", View.FIND_VIEWS_WITH_TEXT);
        ((View) sizes.get(1).getParent()).performClick();
        // The request with id before is the one that row's click enqueued. Its status and byte
        // counts are set here for the row to display.
        shadowOf(downloads.getRequest(before)).setStatus(DownloadManager.STATUS_RUNNING);
        shadowOf(downloads.getRequest(before)).setTotalSize(200);
        shadowOf(downloads.getRequest(before)).setBytesSoFar(100);
        TestSupport.await("the row's progress", () -> TestSupport.texts(a.getWindow().getDecorView()).contains("下载中 45%"));

        a.findViewById(R.id.layoutDownload).performClick(); // the first row: the site with most comments
        shadowOf(Looper.getMainLooper()).idle();
        // Two new requests: the one for the row clicked above and the one for site 101.
        assertEquals(before + 2, downloads.getRequestCount());
        assertTrue(shadowOf(downloads.getRequest(before + 1)).getUri().getPath().endsWith("/sitePackage/101.zip"));

        a.findViewById(R.id.layoutDownloadAll).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // every site not yet downloaded
        List<String> all = new java.util.ArrayList<>();
        // Gathers the paths of every request made since before, so the assertion message lists
        // them if site 102 is missing.
        for (int id = before; id < downloads.getRequestCount(); id++) all.add(shadowOf(downloads.getRequest(id)).getUri().getPath());
        assertTrue(all.toString(), all.stream().anyMatch(p -> p.endsWith("/sitePackage/102.zip")));
        // Removes the added site from the Store's maps and from city 1's sites array, where it was
        // appended at index 2.
        store.sites.remove(103);
        store.packages.remove(103);
        store.cities.get(1).getJSONArray("sites").remove(2);
    }
}
