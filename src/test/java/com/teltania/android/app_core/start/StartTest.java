package com.teltania.android.app_core.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.activity.MainContentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void probe() {
        Store store = TestSupport.backend();
        Intent launch = ApplicationProvider.getApplicationContext().getPackageManager()
                .getLaunchIntentForPackage(ApplicationProvider.getApplicationContext().getPackageName());
        System.out.println("LAUNCH " + launch);
        ActivityController<MainContentActivity> c = Robolectric.buildActivity(MainContentActivity.class, launch).setup();
        MainContentActivity a = c.get();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + d);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.await("sites", () -> {
            ListView l = a.findViewById(android.R.id.list);
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() > 4;
        });
        ListView l = a.findViewById(android.R.id.list);
        for (int i = 0; i < l.getAdapter().getCount(); i++) System.out.println("ROW " + i + " " + l.getAdapter().getItemViewType(i));
    }
}
