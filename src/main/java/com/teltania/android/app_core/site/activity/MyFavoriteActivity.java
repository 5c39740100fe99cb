/*
 * Inflates the activity_my_favorite layout and installs its toolbar as the support action bar. No
 * other views, data or listeners are set up here.
 */
package com.teltania.android.app_core.site.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.teltania.android.app_core.R;

public class MyFavoriteActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_favorite);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }
}
