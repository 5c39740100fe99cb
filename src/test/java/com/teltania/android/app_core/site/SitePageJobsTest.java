/*
 * Exercises the jobs the site page starts: a photo post from the report row through to the
 * uploaded bytes, the share popup and the Weibo client, auto play gated by location and unlock,
 * and the rating prompt's timing. setUp installs an app market before each test, since the prompt
 * needs one. The camera, the dialog presses and the workers run through Robolectric shadows and
 * test builders, and the main looper is idled wherever a click reaches its listener only through a
 * posted message. Helpers at the end find dialogs by their message text.
 */
package com.teltania.android.app_core.site;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.localpost.LocalPostDao;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.postupload.PostHelper;
import com.teltania.android.app_core.site.activity.SceneActivity;
import com.teltania.android.app_core.site.activity.SceneListActivity;
import com.teltania.android.app_core.task.EmailLoginTask;
import com.teltania.android.app_core.task.SendEmailVerifyCodeTask;
import com.teltania.android.app_core.util.ResourcePaths;
import com.teltania.android.app_core.worker.PostUploadWorker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.nio.file.Files;

import backend.Store;

/** The site page's photo post, its share popup, auto play by the site and the rating prompt. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class SitePageJobsTest {
    Application app;

    @Before
    public void setUp() {
        // The app instance the package manager and popup shadows are read from.
        app = AppContext.getInstance().getApp();
        // An app market on the device (the rating prompt needs one; the app remembers what it found).
        PackageInfo market = new PackageInfo();
        // Installed before each test because the app remembers what market it found. The rating
        // test later checks that the market intent names this package.
        market.packageName = "com.huawei.appmarket";
        shadowOf(app.getPackageManager()).installPackage(market);
    }

    /**
     * The fix is stamped with the current time so the app reads it as a fresh location.
     */
    static Location at(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void photoPostFromTheReportRowCarriesThePictureToTheServer() throws Exception {
        Store store = TestSupport.backend();
        // The report row is offered for sites in China: this city's are, for this test.
        JSONObject city = store.cityByName("Brackenford");
        // The country is changed only while the city's sites load and is put back afterwards, so
        // other loads see the backend's own value.
        String country = city.getString("country");
        city.put("country", "中国");
        try {
            SceneListTest.city("Brackenford");
        } finally {
            city.put("country", country);
        }
        String email = "site-photo@mail.example";
        // Logs in through the e-mail code flow. Uploading the post needs a logged-in user.
        SendEmailVerifyCodeTask.start(null, email);
        TestSupport.await("e-mail code", () -> store.emailCodes.containsKey(email));
        EmailLoginTask.start(null, email, store.emailCodes.get(email));
        TestSupport.await("login", () -> AppContext.getInstance().getUser() != null);
        cameraApp(app);

        SceneListActivity a = SceneListTest.open(201);
        TestSupport.await("the scenes", () -> SceneListTest.shown(a).contains("古船"));
        // The report row starts the camera for a result and names where the picture must be
        // written.
        SceneListTest.click(a.getWindow().getDecorView(), "报告问题");
        ShadowActivity.IntentForResult shot = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // The camera writes its picture where it was asked to, and returns.
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff2288aa);
        // Writes a 64 by 48 JPEG to EXTRA_OUTPUT, as the camera app would, before the result is
        // delivered.
        try (OutputStream out = app.getContentResolver().openOutputStream((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, null);

        // The post dialog counts one photo; its confirm saves the post for upload.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // newId makes the post's text unique, so the saved post and the uploaded one can be found
        // by content.
        String text = "Sails in the hall " + store.newId();
        ((EditText) dialog.findViewById(R.id.editText)).setText(text);
        press(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        Post saved = null;
        for (Post p : PostHelper.loadLocalPosts()) if (text.equals(p.getContent())) saved = p;
        assertNotNull(saved);
        // Type 10 is what the report row sets. The post must carry it and the site id both locally
        // and on the server.
        assertEquals(10, saved.getType());
        assertEquals(201, saved.getSiteId());

        Data input = new Data.Builder().putInt("POST_LOCAL_ID", saved.getLocalId()).build();
        assertEquals(ListenableWorker.Result.success(),
                ((Worker) TestListenableWorkerBuilder.from(app, PostUploadWorker.class).setInputData(input).build()).doWork());
        JSONObject sent = null;
        // Locked on the store because the backend's own threads may be writing posts.
        synchronized (store) {
            for (JSONObject p : store.posts.values()) if (text.equals(p.optString("CONTENT"))) sent = p;
        }
        assertEquals(10, sent.getInt("TYPE"));
        assertEquals(201, sent.getInt("SITE_ID"));
        String key = sent.getJSONArray("IMAGES").getJSONObject(0).getString("STORAGE_KEY");
        // The local image file named by the saved post must match, byte for byte, the object
        // stored under the uploaded image's STORAGE_KEY.
        byte[] copy = Files.readAllBytes(ResourcePaths.getNewPostFileByName(new LocalPostDao(AppContext.getInstance().getDatabase(1)).getImages(saved.getLocalId()).get(0).getImageUri()).toPath());
        assertArrayEquals(copy, store.objects.get(key));
    }

    @Test
    public void sharePopupHandsTheSitesTextsOnAndOffersTheLogin() throws Exception {
        TestSupport.backend();
        SceneListTest.city("Lumora");
        SceneListActivity a = SceneListTest.open(101);
        TestSupport.await("the scenes", () -> SceneListTest.shown(a).contains("花园"));
        a.findViewById(R.id.imageViewShare).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The login row is visible in the popup the page shows to this user.
        assertEquals(View.VISIBLE, popup.getContentView().findViewById(R.id.layoutLogin).getVisibility());

        // The message: the site's name and the site's link.
        popup.getContentView().findViewById(R.id.layoutSMS).performClick();
        // The SMS screen is started for a result. Its body must hold the site's voice-guide text
        // and end with the site's link.
        Intent sms = shadowOf(a).getNextStartedActivityForResult().intent;
        String body = sms.getStringExtra("sms_body");
        assertTrue(body, body.contains("琥珀宫的语音讲解"));
        assertTrue(body, body.trim().endsWith("site101"));
        assertTrue(!popup.isShowing());

        // 微博, with the Weibo client installed: the client gets the site's text and link
        PackageInfo weibo = new PackageInfo();
        weibo.packageName = "com.sina.weibo";
        // With the Weibo package installed, the 微博 row hands the share to that client instead of
        // another path.
        shadowOf(app.getPackageManager()).installPackage(weibo);
        a.findViewById(R.id.imageViewShare).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.layoutWeibo).performClick();
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals("com.sina.weibo", share.getPackage());
        assertTrue(share.getStringExtra("text"), share.getStringExtra("text").contains("琥珀宫的语音讲解"));
        assertTrue(share.getStringExtra("url").endsWith("site101"));
        // the client's answer reaches the share screen's callback (4: shared)
        Bundle shareBundle = new Bundle();
        shareBundle.putString("ACTION", "SHARE");
        // The share screen is built directly with ACTION SHARE, and it forwards to the Weibo
        // client on start.
        org.robolectric.android.controller.ActivityController<com.teltania.android.app_core.weibo.WeiboActivity> weiboShare =
                org.robolectric.Robolectric.buildActivity(com.teltania.android.app_core.weibo.WeiboActivity.class, new Intent().putExtra("bundle", shareBundle)).setup();
        assertEquals("com.sina.weibo", shadowOf(weiboShare.get()).getNextStartedActivity().getPackage());
        // A response with error code 0 arriving as a new intent sets the screen's result to 4.
        weiboShare.newIntent(new Intent().putExtra("_weibo_resp_errcode", 0));
        assertEquals(4, shadowOf(weiboShare.get()).getResultCode());
    }

    @Test
    public void autoPlayNeedsTheSiteNearbyAndOffersAGuestTheUnlockOrATrial() throws Exception {
        TestSupport.backend();
        SceneListTest.city("Lumora");
        TestSupport.locationOn();
        // A location far from the site makes auto play refuse with the not-in-city message, and
        // nothing is started.
        AppContext.getInstance().getSyncManager().updateLocation(at(51.5074, -0.1278));
        SceneListActivity far = SceneListTest.open(101);
        TestSupport.await("the scenes", () -> SceneListTest.shown(far).contains("花园"));
        far.findViewById(R.id.buttonAutoPlay).performClick();
        assertEquals(far.getString(R.string.activity_scene_toast_autoplay_not_in_city), message(ShadowDialog.getLatestDialog()));
        assertNull(shadowOf(far).getNextStartedActivity());

        // A location near the site passes the distance check, which leaves only the guest unlock
        // dialog.
        AppContext.getInstance().getSyncManager().updateLocation(at(45.4660, 9.1871));
        SceneListActivity near = SceneListTest.open(101);
        TestSupport.await("the scenes", () -> SceneListTest.shown(near).contains("花园"));
        near.findViewById(R.id.buttonAutoPlay).performClick();
        androidx.appcompat.app.AlertDialog unlock = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(near.getString(R.string.activity_scene_alert_autoplay_need_purchase), message(unlock));
        // The negative button is the trial: the scene opens in auto play but still locked.
        press(unlock.getButton(DialogInterface.BUTTON_NEGATIVE));
        Intent play = shadowOf(near).getNextStartedActivity();
        assertEquals(SceneActivity.class.getName(), play.getComponent().getClassName());
        Bundle b = play.getBundleExtra("bundle");
        assertTrue(b.getBoolean("AUTOPLAY"));
        assertTrue(b.getBoolean("LOCKED"));
    }

    /** The host's camera app, and the app's leave to use it. */
    static void cameraApp(Application app) {
        // Camera permission granted, plus one activity resolving ACTION_IMAGE_CAPTURE, so the app
        // finds a camera to start.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** A dialog button pressed: its click reaches the listener through the main looper. */
    static void press(View button) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the standard message view, which both platform and AppCompat alert dialogs fill.
     */
    static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** The rating prompt shown on the page, or null. */
    static android.app.AlertDialog ratingPrompt(Activity a) {
        // The prompt is recognised by its message among all shown dialogs, since other dialogs may
        // be up at the same time.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof android.app.AlertDialog
                    && a.getString(R.string.appreview_notification_message).equals(message(d))) return (android.app.AlertDialog) d;
        }
        return null;
    }

    @Test
    public void ratingPromptComesAfterTenMinutesListenedAndHonoursLaterAndGo() throws Exception {
        TestSupport.backend();
        SceneListTest.city("Lumora");
        AppContext ctx = AppContext.getInstance();
        // A start time passed (the app saves one only on the prompt's "next time"; unsaved, it reads a day ahead).
        // Not yet: nothing listened to.
        ctx.setStartTime(System.currentTimeMillis() - 1000);
        SceneListActivity a = SceneListTest.open(102);
        assertNull(ratingPrompt(a));

        // Over 600 s listened (as the player adds it): the prompt; "next time" puts it off for two days.
        ctx.addTotalTime(601);
        SceneListActivity b = SceneListTest.open(102);
        assertNotNull(ratingPrompt(b));
        // Neutral is "next time". It saves a start time two days ahead, so an immediate reopen
        // shows no prompt.
        press(ratingPrompt(b).getButton(DialogInterface.BUTTON_NEUTRAL));
        assertNull(ratingPrompt(SceneListTest.open(102)));

        // Once the two days are past it comes again; "go" opens the market and it never comes back.
        ctx.setStartTime(System.currentTimeMillis() - 1000);
        SceneListActivity c = SceneListTest.open(102);
        press(ratingPrompt(c).getButton(DialogInterface.BUTTON_POSITIVE));
        Intent market = shadowOf(c).getNextStartedActivity();
        // The positive button opens the market details for the app, addressed to the market
        // installed in setUp.
        assertEquals(Uri.parse("market://details?id=com.teltania.android"), market.getData());
        assertEquals("com.huawei.appmarket", market.getPackage());
        // Even with the start time past again, a prompt once accepted is not shown again.
        ctx.setStartTime(System.currentTimeMillis() - 1000);
        assertNull(ratingPrompt(SceneListTest.open(102)));
    }
}
