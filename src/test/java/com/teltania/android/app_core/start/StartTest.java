package com.teltania.android.app_core.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.activity.MainContentActivity;
import com.teltania.android.app_core.api.RestApiBase;
import com.teltania.android.app_core.api.SiteApi;
import com.teltania.android.app_core.dao.CityDao;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.List;

import backend.Store;

/** The launcher: first start with its privacy notice, the splash load and its retry, the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp") // tall enough that every row of a city shows
public class StartTest {
    /** The launcher activity as the system starts it: the MAIN/LAUNCHER intent resolved from the manifest. */
    static ActivityController<MainContentActivity> launch() {
        newProcess();
        String pkg = ApplicationProvider.getApplicationContext().getPackageName();
        Intent launch = ApplicationProvider.getApplicationContext().getPackageManager().getLaunchIntentForPackage(pkg);
        assertEquals(MainContentActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainContentActivity.class, launch).setup();
    }

    /** Each test is a fresh install; what the app keeps for the life of its process starts empty too. */
    static void newProcess() {
        try {
            Field f = SiteApi.class.getDeclaredField("cityUpdateTimes");
            f.setAccessible(true);
            ((Map<?, ?>) f.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void clickPrivacy(int button) {
        String text = ApplicationProvider.getApplicationContext().getString(R.string.privacy_notice);
        AlertDialog notice = null;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && text.equals(((TextView) d.findViewById(android.R.id.message)).getText().toString())) {
                notice = (AlertDialog) d;
            }
        }
        assertTrue("the privacy notice shows", notice != null);
        notice.getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** First start: agree to the notice and wait for the city list with a city of the stand-in and all its sites. */
    static MainContentActivity started(ActivityController<MainContentActivity> c, Store store) {
        clickPrivacy(AlertDialog.BUTTON_POSITIVE);
        TestSupport.await("the city list", () -> shownCity(c.get(), store) != null);
        return c.get();
    }

    /** The stand-in's city whose name and every site title the screen shows, or null. */
    static JSONObject shownCity(Activity a, Store store) {
        List<String> texts = TestSupport.texts(a.getWindow().getDecorView());
        for (JSONObject city : store.cities.values()) {
            if (!texts.contains(city.optString("city"))) continue;
            JSONArray sites = city.optJSONArray("sites");
            boolean all = true;
            for (int i = 0; i < sites.length(); i++) all &= texts.contains(sites.optJSONObject(i).optString("TITLE"));
            if (all) return city;
        }
        return null;
    }

    @Test
    public void firstStartAgreesThenShowsTheStandInsCitiesAndSitesAndRecoversPurchases() {
        Store store = TestSupport.backend();
        store.purchase(RestApiBase.getDeviceId(), null, "Osterhaven");
        ActivityController<MainContentActivity> c = launch();
        MainContentActivity a = started(c, store);
        assertTrue(AppContext.getInstance().getPrefs().isPrivacyAccepted());
        assertEquals(View.GONE, a.findViewById(R.id.layoutSplash).getVisibility());
        assertEquals(store.cities.size(), CityDao.listCities().size());
        TestSupport.await("the purchase recovered", () -> CityDao.findCityByTitle("Osterhaven").isDownloaded());
        // the "open" event is logged for upload (WorkManager runs no work under the host)
        assertTrue(ShadowLog.getLogsForTag("UserEventManager").stream().anyMatch(l -> l.msg.startsWith("user event added: open,")));

        // Back leaves the app in the background rather than closing the main screen.
        a.onBackPressed();
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertFalse(a.isFinishing());
    }

    @Test
    public void decliningThePrivacyNoticeLeaves() {
        ActivityController<MainContentActivity> c = launch();
        clickPrivacy(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(c.get().isFinishing());
        assertFalse(AppContext.getInstance().getPrefs().isPrivacyAccepted());
    }

    @Test
    public void unreachableBackendShowsTheRetryAndARetrySucceeds() {
        Store store = TestSupport.backend();
        store.reachable = false;
        try {
            ActivityController<MainContentActivity> c = launch();
            MainContentActivity a = c.get();
            TestSupport.await("the retry", () -> a.findViewById(R.id.layoutAppInitRetry).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, a.findViewById(R.id.layoutAppInitInProgress).getVisibility());
            clickPrivacy(AlertDialog.BUTTON_POSITIVE);
            // agreed, but still no server: a retry fails again and offers the retry again
            a.findViewById(R.id.buttonAppInitRetry).performClick();
            TestSupport.await("the retry again", () -> a.findViewById(R.id.layoutAppInitRetry).getVisibility() == View.VISIBLE);

            // back: the next start loads the cities, and so does a retry
            store.reachable = true;
            MainContentActivity next = launch().get();
            TestSupport.await("the city list on the next start", () -> shownCity(next, store) != null);
            a.findViewById(R.id.buttonAppInitRetry).performClick();
            assertEquals(View.VISIBLE, a.findViewById(R.id.layoutAppInitInProgress).getVisibility());
            TestSupport.await("the city list", () -> shownCity(a, store) != null);
            assertEquals(View.GONE, a.findViewById(R.id.layoutAppInitRetry).getVisibility());
        } finally {
            store.reachable = true;
        }
    }

    @Test
    public void aLinkWhileTheRetryShowsLoadsTheCities() {
        Store store = TestSupport.backend();
        store.reachable = false;
        try {
            ActivityController<MainContentActivity> c = launch();
            MainContentActivity a = c.get();
            TestSupport.await("the retry", () -> a.findViewById(R.id.layoutAppInitRetry).getVisibility() == View.VISIBLE);
            clickPrivacy(AlertDialog.BUTTON_POSITIVE);
            store.reachable = true;
            c.newIntent(NavigationTest.link(a, a.getString(R.string.data_host_city) + "/2"));
            TestSupport.await("the city list", () -> shownCity(a, store) != null);
        } finally {
            store.reachable = true;
        }
    }
}
