/*
 * Shows the device's purchased cities as a plain text list. A parallel list holds their names in
 * the same order, so a list position indexes both lists. The tapped city's name is returned
 * through the activity result.
 */
package com.teltania.android.app_core.site.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.teltania.android.app_core.BaseAppCompatActivity;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.dao.CityDao;
import com.teltania.android.app_core.site.model.City;

import java.util.ArrayList;

/**
 * The cities that this device has purchased. Tapping one returns result 100 with its name in
 * CITY_TITLE, so the caller can open it.
 */
public class PurchasedActivity extends BaseAppCompatActivity {

    public PurchasedActivity() {
        super("PurchasedActivity");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchased);
        setTitle("已购买的城市");

        // Final because the click listener reads this list. Names are added in the same order, so
        // adapter position n is cities.get(n).
        final ArrayList<City> cities = CityDao.listPurchasedCities();
        ArrayList<String> names = new ArrayList<String>();
        for (City city : cities) {
            names.add(city.getName());
        }
        ListView listView = (ListView) findViewById(R.id.listView);
        // With no purchased cities, the notice view is shown in place of the empty list.
        listView.setEmptyView(findViewById(R.id.textViewNotice));
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                data.putExtra("CITY_TITLE", cities.get(position).getName());
                // Uses result code 100 rather than RESULT_OK. Leaving with back keeps the default
                // RESULT_CANCELED and no data.
                setResult(100, data);
                finish();
            }
        });
    }
}
