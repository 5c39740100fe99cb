package com.teltania.android.app_core.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.api.SiteApi;
import com.teltania.android.app_core.dao.SiteDao;
import com.teltania.android.app_core.scenematch.SceneScanMatchPickerDialog;
import com.teltania.android.app_core.site.activity.AGCodeInputActivity;
import com.teltania.android.app_core.site.model.Scene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** The exhibit code keypad: a code shared by two exhibits offers both, and an unknown code says so. */
@RunWith(RobolectricTestRunner.class)
public class ExhibitCodeTest {
    /** The keypad as the site page starts it: the site and its scenes, the exhibit codes the server gave. */
    static AGCodeInputActivity keypad() throws Exception {
        TestSupport.backend();
        SceneListTest.city("Lumora");
        ArrayList<Scene> scenes = new ArrayList<>();
        String[] codes = {"7", "12,30", "12"};
        for (int i = 0; i < 3; i++) {
            Scene s = SiteApi.getScene(101, i + 1);
            s.setType(101);
            s.setCategory(codes[i]);
            scenes.add(s);
        }
        Bundle b = new Bundle();
        b.putParcelableArrayList("SCENE_LIST", scenes);
        b.putParcelable("SITE", SiteDao.getSite(101));
        return Robolectric.buildActivity(AGCodeInputActivity.class, new Intent().putExtra("bundle", b)).setup().get();
    }

    @Test
    public void typedCodeOffersItsExhibitsAndReturnsThePickedOne() throws Exception {
        AGCodeInputActivity a = keypad();
        a.findViewById(R.id.buttonNum1).performClick();
        a.findViewById(R.id.buttonNum2).performClick();
        a.findViewById(R.id.buttonOk).performClick();
        SceneScanMatchPickerDialog picker = (SceneScanMatchPickerDialog) ShadowDialog.getLatestDialog();
        ViewGroup grid = picker.findViewById(R.id.layoutImageGrid);
        assertEquals(2, grid.getChildCount());
        SceneListTest.clickable(grid.getChildAt(1)).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(3, result.getIntExtra("SCENE_ID", 0));
        assertEquals(101, result.getIntExtra("SITE_ID", 0));
        assertEquals(2, result.getIntExtra("SCENE_IDX", -1));
    }

    @Test
    public void unknownOrEmptyCodeIsToldAndNothingReturns() throws Exception {
        AGCodeInputActivity a = keypad();
        a.findViewById(R.id.buttonOk).performClick();
        assertEquals(a.getString(R.string.activity_agcode_empty_input), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.buttonNum9).performClick();
        a.findViewById(R.id.buttonNum9).performClick();
        a.findViewById(R.id.buttonNumDel).performClick();
        a.findViewById(R.id.buttonNum8).performClick();
        a.findViewById(R.id.buttonOk).performClick();
        assertEquals(a.getString(R.string.activity_agcode_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals("98", ((android.widget.TextView) a.findViewById(R.id.editTextAGCode)).getText().toString());
        assertTrue(!a.isFinishing());
    }
}
