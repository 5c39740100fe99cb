package com.teltania.android.app_core.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.api.SiteApi;
import com.teltania.android.app_core.dao.CityDao;
import com.teltania.android.app_core.site.activity.SceneListActivity;
import com.teltania.android.app_core.site.model.City;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import backend.Store;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class SceneListTest {
    static City city(String name) throws Exception {
        SiteApi.loadMetaV2();
        City c = CityDao.findCityByTitle(name);
        SiteApi.loadCityMeta(c);
        return c;
    }

    static SceneListActivity open(int siteId) {
        Bundle b = new Bundle();
        b.putInt("SITE_ID", siteId);
        return Robolectric.buildActivity(SceneListActivity.class, new Intent().putExtra("bundle", b)).setup().get();
    }

    static List<String> texts(View v) {
        List<String> into = new ArrayList<>();
        if (v.getVisibility() == View.VISIBLE) {
            if (v instanceof TextView) into.add(String.valueOf(((TextView) v).getText()));
            if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) into.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return into;
    }

    @Test
    public void explore() throws Exception {
        Store store = TestSupport.backend();
        city("Lumora");
        SceneListActivity a = open(101);
        TestSupport.await("scenes", () -> texts(a.getWindow().getDecorView()).contains("镜厅"));
        System.out.println("TEXTS " + texts(a.getWindow().getDecorView()));
    }
}
