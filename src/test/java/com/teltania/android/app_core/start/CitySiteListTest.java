package com.teltania.android.app_core.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.activity.MainContentActivity;
import com.teltania.android.app_core.dao.CityDao;
import com.teltania.android.app_core.site.activity.SitePurchaseActivity;
import com.teltania.android.app_core.site.model.City;
import com.teltania.android.app_core.weather.WeatherActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import backend.Store;

/** The city site list tab: weather, unlocking the city, commercial rows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp") // tall enough that every row of a city shows
public class CitySiteListTest {
    @Test
    public void weatherShowsTheStandInsReport() {
        Store store = TestSupport.backend();
        MainContentActivity a = StartTest.started(StartTest.launch(), store);
        JSONObject city = StartTest.shownCity(a, store);
        TestSupport.await("the weather in the header", () -> !((TextView) a.findViewById(R.id.textViewWeather)).getText().toString().isEmpty());

        a.findViewById(R.id.layoutWeather).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(city.optInt("city_id"), started.getBundleExtra("bundle").getInt(WeatherActivity.EXTRA_CITY_ID));
        WeatherActivity w = Robolectric.buildActivity(WeatherActivity.class, started).setup().get();
        TestSupport.await("the report", () -> w.findViewById(R.id.layoutContent).isShown());
        assertEquals(city.optString("city"), ((TextView) w.findViewById(R.id.textViewCityTitle)).getText().toString());
        assertTrue(((TextView) a.findViewById(R.id.textViewWeather)).getText().toString()
                .startsWith(((TextView) w.findViewById(R.id.textViewCurrentWeather)).getText().toString()));
        assertTrue(StartTest.texts(w.findViewById(R.id.layoutDetail)).toString().contains("湿度"));
    }

    @Test
    public void unlockLeadsToThePurchaseScreenWithTheBackendsPrice() {
        Store store = TestSupport.backend();
        MainContentActivity a = StartTest.started(StartTest.launch(), store);
        JSONObject city = StartTest.shownCity(a, store);
        assertEquals("Lumora", city.optString("city"));

        a.findViewById(R.id.layoutUnlockCity).performClick();
        ShadowActivity.IntentForResult[] purchase = new ShadowActivity.IntentForResult[1];
        TestSupport.await("the purchase screen", () -> {
            ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null
                    && next.intent.getComponent().getClassName().equals(SitePurchaseActivity.class.getName())) purchase[0] = next;
            return purchase[0] != null;
        });
        ShadowActivity.IntentForResult started = purchase[0];
        Bundle bundle = started.intent.getBundleExtra("bundle");
        assertEquals("Lumora", bundle.getString("CITY"));
        assertEquals(city.optInt("city_price") * 100, bundle.getInt("PRICE"));

        SitePurchaseActivity p = Robolectric.buildActivity(SitePurchaseActivity.class, started.intent).setup().get();
        assertEquals("金额： 人民币" + city.optInt("city_price") + ".00元", ((TextView) p.findViewById(R.id.textViewPrice)).getText().toString());
    }

    @Test
    public void commercialRowOfTheCityDismisses() {
        Store store = TestSupport.backend();
        MainContentActivity a = StartTest.started(StartTest.launch(), store);
        City city = CityDao.findCityByTitle(StartTest.shownCity(a, store).optString("city"));
        assertEquals(1, AppContext.getInstance().getTagSet().matchItems(city).size());

        a.findViewById(R.id.textViewCloseAds).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.findViewById(R.id.textViewCloseAds));
        assertTrue(AppContext.getInstance().getTagSet().matchItems(city).isEmpty());
    }
}
