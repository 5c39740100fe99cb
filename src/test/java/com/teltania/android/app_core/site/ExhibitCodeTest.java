/*
 * These tests drive the AGCodeInputActivity keypad. keypad() starts it with site 101 and three of
 * its scenes whose category strings hold the exhibit codes. Pressing OK either opens a picker of
 * the scenes that match, whose choice becomes the activity's result, or handles the miss. Without
 * a known distance an unknown code only shows a toast; 20 metres from the site it leads through a
 * photo prompt to a report post, which PostUploadWorker then sends to the store.
 */
package com.teltania.android.app_core.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.api.SiteApi;
import com.teltania.android.app_core.dao.CityDao;
import com.teltania.android.app_core.dao.SiteDao;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.postupload.PostHelper;
import com.teltania.android.app_core.scenematch.SceneScanMatchPickerDialog;
import com.teltania.android.app_core.site.activity.AGCodeInputActivity;
import com.teltania.android.app_core.site.activity.SceneListActivity;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.worker.PostUploadWorker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.util.ArrayList;

import backend.Store;

/**
 * The exhibit code keypad: the site page offers it on the codes the server gives, a code shared by two exhibits offers
 * both, an unknown code says so, and at the site a missing exhibit is reported with its photo, signed in or not.
 */
@RunWith(RobolectricTestRunner.class)
public class ExhibitCodeTest {
    static AGCodeInputActivity keypad() throws Exception {
        // -1 stands for an unknown distance.
        return keypad(-1);
    }

    /** The keypad as the site page starts it: the site (this far away, -1 unknown) and its scenes, the exhibit codes the server gave. */
    static AGCodeInputActivity keypad(float metres) throws Exception {
        TestSupport.backend();
        SceneListTest.city("Lumora");
        ArrayList<Scene> scenes = new ArrayList<>();
        // A category can hold several comma-separated codes, so code 12 belongs to both the second
        // scene ("12,30") and the third ("12").
        String[] codes = {"7", "12,30", "12"};
        for (int i = 0; i < 3; i++) {
            Scene s = SiteApi.getScene(101, i + 1);
            s.setType(101);
            s.setCategory(codes[i]);
            scenes.add(s);
        }
        Site site = SiteDao.getSite(101);
        site.setDistance(metres);
        Bundle b = new Bundle();
        // The scenes and the site travel in a Bundle under the extra name "bundle".
        b.putParcelableArrayList("SCENE_LIST", scenes);
        b.putParcelable("SITE", site);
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
        // Code 12 matches two scenes, so the picker shows two cells.
        assertEquals(2, grid.getChildCount());
        // Worked example: the second cell is scene 3, which sits at index 2 of SCENE_LIST, so the
        // result carries SCENE_ID 3, SITE_ID 101 and SCENE_IDX 2.
        SceneListTest.clickable(grid.getChildAt(1)).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(3, result.getIntExtra("SCENE_ID", 0));
        assertEquals(101, result.getIntExtra("SITE_ID", 0));
        assertEquals(2, result.getIntExtra("SCENE_IDX", -1));
    }

    @Test
    public void theSitePageOffersTheKeypadAndTheServersCodeFindsItsExhibit() throws Exception {
        TestSupport.backend();
        SceneListTest.city("Lumora");
        CityDao.purchaseCity("Lumora"); // paid: a guest's code would ask for the unlock first
        SceneListActivity page = SceneListTest.open(101);
        TestSupport.await("the scenes", () -> SceneListTest.shown(page).contains("镜厅"));
        assertTrue(page.findViewById(R.id.buttonAGCode).isShown());
        page.findViewById(R.id.buttonAGCode).performClick();
        // The keypad is built from the intent the site page recorded, so it receives the extras
        // exactly as the page sends them.
        AGCodeInputActivity a = Robolectric.buildActivity(AGCodeInputActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        // 镜厅 (scene 2) has the code 10102 on the stand-in.
        for (int key : new int[]{R.id.buttonNum1, R.id.buttonNum0, R.id.buttonNum1, R.id.buttonNum0, R.id.buttonNum2}) a.findViewById(key).performClick();
        a.findViewById(R.id.buttonOk).performClick();
        ViewGroup grid = ShadowDialog.getLatestDialog().findViewById(R.id.layoutImageGrid);
        // Only one scene carries this code, so the picker has a single cell.
        assertEquals(1, grid.getChildCount());
        SceneListTest.clickable(grid.getChildAt(0)).performClick();
        assertEquals(2, shadowOf(a).getResultIntent().getIntExtra("SCENE_ID", 0));
    }

    @Test
    public void aSignedOutVisitorAtTheSiteReportsAMissingExhibitWithItsPhoto() throws Exception {
        Store store = TestSupport.backend();
        AGCodeInputActivity a = keypad(20);
        // The user is cleared after the keypad is built, so the report goes out signed out and
        // carries USER_ID 0.
        AppContext.getInstance().setUser(null);
        SitePageJobsTest.cameraApp(a.getApplication());
        a.findViewById(R.id.buttonNum5).performClick();
        a.findViewById(R.id.buttonNum5).performClick();
        a.findViewById(R.id.buttonOk).performClick();
        // The positive button accepts the offer to report code 55 as a missing exhibit.
        SitePageJobsTest.press(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // The camera writes its shot where the app asked; the second shot, of the nameplate, is declined.
        Intent shoot = shadowOf(a).getNextStartedActivity();
        // The test writes a 40×30 PNG to the Uri the app passed in EXTRA_OUTPUT, standing in for
        // the camera.
        try (OutputStream shot = a.getContentResolver().openOutputStream((Uri) shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, shot);
        }
        shadowOf(a).receiveResult(shoot, Activity.RESULT_OK, null);
        // Declining the second shot leaves one photo, so IMAGES has length 1 below.
        SitePageJobsTest.press(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));

        // The report is first saved as a local post; the test finds it by its type value and
        // passes its local id to the worker.
        Post report = PostHelper.loadLocalPosts().stream().filter(p -> p.getType() == 9).findFirst().get();
        Data input = new Data.Builder().putInt("POST_LOCAL_ID", report.getLocalId()).build();
        // doWork runs the upload on this thread, so the store can be checked right after it
        // returns.
        assertEquals(ListenableWorker.Result.success(), ((Worker) TestListenableWorkerBuilder.from(a, PostUploadWorker.class).setInputData(input).build()).doWork());
        JSONObject sent;
        synchronized (store) {
            // The post is found by its tag, which names the missing code 55.
            sent = store.posts.values().stream().filter(p -> "缺失展品编号：55".equals(p.optString("TAGS"))).findFirst().get();
        }
        assertEquals(101, sent.getInt("SITE_ID"));
        assertEquals(0, sent.getInt("USER_ID"));
        assertEquals(1, sent.getJSONArray("IMAGES").length());
    }

    @Test
    public void unknownOrEmptyCodeIsToldAndNothingReturns() throws Exception {
        AGCodeInputActivity a = keypad();
        a.findViewById(R.id.buttonOk).performClick();
        // OK with nothing typed shows the empty-input toast.
        assertEquals(a.getString(R.string.activity_agcode_empty_input), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.buttonNum9).performClick();
        a.findViewById(R.id.buttonNum9).performClick();
        a.findViewById(R.id.buttonNumDel).performClick();
        a.findViewById(R.id.buttonNum8).performClick();
        a.findViewById(R.id.buttonOk).performClick();
        assertEquals(a.getString(R.string.activity_agcode_not_found), ShadowToast.getTextOfLatestToast());
        // Del removes the last digit: 9, 9, del, 8 leaves 98, and the miss keeps the typed text.
        assertEquals("98", ((android.widget.TextView) a.findViewById(R.id.editTextAGCode)).getText().toString());
        assertTrue(!a.isFinishing());
    }
}
