/*
 * These Robolectric tests host the settings fragment in a bare AppCompatActivity, click its rows
 * and check which screen, dialog, toast or popup each one leads to. Each test first calls
 * TestSupport.backend(), whose returned Store the tests seed and inspect; tests that need a user
 * sign in through AccountTest.signedIn. tab() builds the host, started() takes the next recorded
 * start, submit() drives the coupon dialog and window() finds a popup's root view. Results are fed
 * back through ShadowActivity.receiveResult so that the fragment's result handling runs and the
 * start that follows from it can be checked.
 */
package com.teltania.android.app_core.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.activity.LocationDebugActivity;
import com.teltania.android.app_core.activity.LoginActivity;
import com.teltania.android.app_core.activity.MobileCouponActivateActivity;
import com.teltania.android.app_core.activity.WebBrowserActivity;
import com.teltania.android.app_core.api.RestApiBase;
import com.teltania.android.app_core.dialog.CouponCodeDialog;
import com.teltania.android.app_core.site.activity.PurchasedActivity;
import com.teltania.android.app_core.site.activity.SiteDownloadedActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Store;

/** The settings tab: where each row leads, the hidden debug screen, and the coupon code dialog. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {

    /**
     * setup() takes the activity through create, start and resume. commitNow adds the fragment at
     * once, so its rows can be found with findViewById as soon as this returns, without idling the
     * looper.
     */
    static AppCompatActivity tab() {
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MainSettingFragment()).commitNow();
        return a;
    }

    static String started(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent() != null ? i.getComponent().getClassName() : i.getDataString();
    }

    @Test
    public void eachRowOpensItsScreen() {
        TestSupport.backend();
        // With no user set, the login row is expected to start LoginActivity.
        AppContext.getInstance().setUser(null);
        AppCompatActivity a = tab();
        ShadowActivity sa = shadowOf(a);
        a.findViewById(R.id.linearLayoutDownloaded).performClick();
        assertEquals(SiteDownloadedActivity.class.getName(), started(a));
        a.findViewById(R.id.layoutLogin).performClick();
        assertEquals(LoginActivity.class.getName(), started(a));
        a.findViewById(R.id.settingItemMobileCoupon).performClick();
        assertEquals(MobileCouponActivateActivity.class.getName(), started(a));
        a.findViewById(R.id.settingItemAboutUs).performClick();
        // This is read straight from the shadow, because the URL travels inside a Bundle extra
        // named "bundle" under the key "URL", and started() would only give the class name.
        Intent web = sa.getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(a.getString(R.string.url_aboutus), web.getBundleExtra("bundle").getString("URL"));

        // a city chosen among the purchased ones opens through the app's deep link
        a.findViewById(R.id.settingItemPurchased).performClick();
        // The purchased row starts its screen for result, so the pending for-result intent is
        // taken here and handed back with the answer.
        ShadowActivity.IntentForResult purchased = sa.getNextStartedActivityForResult();
        assertEquals(PurchasedActivity.class.getName(), purchased.intent.getComponent().getClassName());
        // Code 100 and CITY_TITLE are the pair that PurchasedActivity sets when a city is picked,
        // as the coupon test checks.
        sa.receiveResult(purchased.intent, 100, new Intent().putExtra("CITY_TITLE", "Lumora"));
        assertEquals(a.getString(R.string.app_scheme) + "://" + a.getString(R.string.data_host_city) + "/Lumora", started(a));

        // so does the first city that a scanned code unlocked
        shadowOf(a.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        a.findViewById(R.id.settingItemScanQR).performClick();
        ShadowActivity.IntentForResult scan = sa.getNextStartedActivityForResult();
        assertEquals(com.teltania.android.app_core.qr.ActivateCodeActivity.class.getName(), scan.intent.getComponent().getClassName());
        ArrayList<String> cities = new ArrayList<>(java.util.Arrays.asList("Osterhaven", "Lumora"));
        // Two cities come back, Osterhaven and then Lumora; only the first one, Osterhaven, ends
        // up in the deep link.
        sa.receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("CITY_LIST", cities));
        assertEquals(a.getString(R.string.app_scheme) + "://" + a.getString(R.string.data_host_city) + "/Osterhaven", started(a));

        a.findViewById(R.id.settingClientService).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(TestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains("官方客服微信: teltania_service"));

        // ten quick taps on the hidden corner open the debug screen
        View hidden = a.findViewById(R.id.imageViewHidden);
        // Each tap dispatches only an ACTION_DOWN, with the current uptime as both its down time
        // and event time, so all ten taps land within a few milliseconds.
        for (int i = 0; i < 10; i++) {
            long t = SystemClock.uptimeMillis();
            hidden.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        }
        assertEquals(LocationDebugActivity.class.getName(), started(a));
        // Robolectric only records the start intent, so the debug screen is built on its own here
        // to try its passcode.
        org.robolectric.android.controller.ActivityController<LocationDebugActivity> debug = Robolectric.buildActivity(LocationDebugActivity.class).setup();
        LocationDebugActivity d = debug.get();
        // Pressing the three passcode images in this order turns special mode on and shows the
        // debug toast.
        d.findViewById(R.id.imageViewPasscode1).performClick();
        d.findViewById(R.id.imageViewPasscode2).performClick();
        d.findViewById(R.id.imageViewPasscode3).performClick();
        assertEquals("Debug Mode On", ShadowToast.getTextOfLatestToast());
        assertTrue(AppContext.getInstance().isSpecialMode());
        // Special mode is switched back off so that the flag set here does not stay on the shared
        // AppContext instance.
        AppContext.getInstance().setSpecialMode(false);
        // The debug activity is taken through the rest of its lifecycle so it does not linger.
        debug.pause().stop().destroy();
    }

    /** Types a code into the dialog and waits for the answer. */
    static void submit(CouponCodeDialog d, String code) {
        // Clearing toasts first lets the wait below tell a new toast from one left by an earlier
        // submit. Either a closed dialog or a toast counts as the server's answer.
        ShadowToast.reset();
        ((EditText) d.findViewById(R.id.editTextCode)).setText(code);
        d.findViewById(R.id.buttonSubmit).performClick();
        TestSupport.await("the answer", () -> !d.isShowing() || ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void couponCodeUnlocksCitiesAddsPointsOrHandsOnARedPacket() throws Exception {
        Store store = TestSupport.backend();
        // The user starts with 5 points; the points code below adds 20, giving 25.
        AccountTest.signedIn(store, "coupon@mail.example", 5, 0);
        long userId = AppContext.getInstance().getUser().getUserId();
        String tag = Long.toString(userId);
        JSONArray coupons = store.seed.getJSONArray("coupons");
        // The codes end with the user id, and they are added under the store's monitor, the same
        // lock the tests take when they read the store.
        synchronized (store) {
            coupons.put(new JSONObject().put("code", "CITY" + tag).put("cities", new JSONArray().put("Lumora")));
            coupons.put(new JSONObject().put("code", "PTS" + tag).put("points", 20));
            coupons.put(new JSONObject().put("code", "RED" + tag).put("redpack", new JSONObject().put("description", "旅伴红包")
                    .put("wx_title", "送你一个旅伴红包").put("wx_content", "").put("wx_moments_content", "领取旅伴红包")));
        }
        com.teltania.android.app_core.api.SiteApi.loadMetaV2(); // the cities, as the start leaves them
        AppCompatActivity a = tab();
        a.findViewById(R.id.settingItemCode).performClick();
        // d keeps pointing at this first dialog; later submits type into it after the row is
        // clicked again.
        CouponCodeDialog d = (CouponCodeDialog) ShadowDialog.getLatestDialog();

        submit(d, "NOSUCH" + tag);
        assertEquals("无效的解锁码， 请换一个重试", ShadowToast.getTextOfLatestToast());
        // An invalid code leaves the dialog open, so the user can try again.
        assertTrue(d.isShowing());

        submit(d, "CITY" + tag);
        assertEquals("解锁成功", ShadowToast.getTextOfLatestToast());
        // The unlock is recorded in the store as a purchase for this device and user.
        assertTrue(store.purchasesOf(RestApiBase.getDeviceId(), store.users.get(userId)).contains("Lumora"));
        assertEquals(a.getString(R.string.app_scheme) + "://" + a.getString(R.string.data_host_city) + "/Lumora", started(a));
        // the purchased cities now list it, and choosing it answers with its name
        PurchasedActivity p = Robolectric.buildActivity(PurchasedActivity.class).setup().get();
        android.widget.ListView list = p.findViewById(R.id.listView);
        int at = 0;
        while (at < list.getAdapter().getCount() && !"Lumora".equals(list.getAdapter().getItem(at))) at++;
        list.performItemClick(null, at, at);
        // This is the same result code and extra that the settings tab takes back from this
        // screen.
        assertEquals(100, shadowOf(p).getResultCode());
        assertEquals("Lumora", shadowOf(p).getResultIntent().getStringExtra("CITY_TITLE"));

        a.findViewById(R.id.settingItemCode).performClick();
        submit(d, "PTS" + tag);
        // Worked example: 5 starting points plus the 20 from the code makes 25 on the server.
        assertEquals(25, store.users.get(userId).getInt("POINT"));
        assertEquals("成功兑换20袋币", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textViewMessage)).getText().toString());
        // The tab's own points label shows the new total too, not only the result dialog.
        assertEquals("您有25袋币", ((TextView) a.findViewById(R.id.textViewPoint)).getText().toString());

        a.findViewById(R.id.settingItemCode).performClick();
        submit(d, "RED" + tag);
        Dialog send = ShadowDialog.getLatestDialog();
        // A red packet code opens a separate dialog, not the code dialog.
        assertTrue(send != d && send.isShowing());

        // a code is good once
        a.findViewById(R.id.settingItemCode).performClick();
        // The points code that already worked is now rejected with the invalid-code toast.
        submit(d, "PTS" + tag);
        assertEquals("无效的解锁码， 请换一个重试", ShadowToast.getTextOfLatestToast());
    }

    /** The shown window that holds the given view id (a popup's content). */
    static View window(int id) {
        // Popups are attached as their own windows, outside the activity's view tree, so the
        // search runs over every root view that WindowManagerGlobal holds. It returns the first
        // root containing the id, or null if none does.
        android.view.WindowManagerGlobal g = android.view.WindowManagerGlobal.getInstance();
        for (String name : g.getViewRootNames()) {
            View v = g.getRootView(name);
            if (v != null && v.findViewById(id) != null) return v;
        }
        return null;
    }

    @Test
    public void shareTheAppHandsTheLinkToTheChosenClient() {
        TestSupport.backend();
        // Only this client package is installed, so the first share option's client is missing and
        // choosing it only shows a toast asking for it to be installed.
        LoginTest.install("com.tencent.mobileqq");
        AppCompatActivity a = tab();
        a.findViewById(R.id.settingShare).performClick();
        // Idling the main looper lets the share popup get attached before window() looks for it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        window(R.id.layoutWX).findViewById(R.id.layoutWX).performClick();
        assertEquals("请安装微信客户端", ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.settingShare).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        window(R.id.layoutQQ).findViewById(R.id.layoutQQ).performClick();
        Intent qq = shadowOf(a).getNextStartedActivityForResult().intent;
        // The share intent is addressed to the installed package and carries the app's web link as
        // targetUrl.
        assertEquals("com.tencent.mobileqq", qq.getPackage());
        assertEquals("http://m.app.example/", qq.getStringExtra("targetUrl"));

        a.findViewById(R.id.settingShare).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        window(R.id.layoutSMS).findViewById(R.id.layoutSMS).performClick();
        // The SMS option puts the same link at the end of the message body.
        assertTrue(shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra("sms_body").endsWith("http://m.app.example/"));
    }

    @Test
    public void backingOutOfTheMobileCouponScreenOpensNothing() {
        TestSupport.backend();
        AppCompatActivity a = tab();
        ShadowActivity sa = shadowOf(a);
        a.findViewById(R.id.settingItemMobileCoupon).performClick();
        assertEquals(MobileCouponActivateActivity.class.getName(), started(a));
        // A cancelled result with null data goes back to the fragment, and no further start may
        // follow it.
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(null, started(a));
    }

    @Test
    public void aSignedInUserIsNotAskedToSignInForThePoints() throws Exception {
        Store store = TestSupport.backend();
        AccountTest.signedIn(store, "device-points@mail.example", 5, 0);
        AppCompatActivity a = tab();
        // The points arrive asynchronously, so the test waits for the label. The anonymous-points
        // text stays hidden for a signed-in user.
        TestSupport.await("the points", () -> "您有5袋币".equals(((TextView) a.findViewById(R.id.textViewPoint)).getText().toString()));
        assertEquals(View.GONE, a.findViewById(R.id.textViewPointAnonymous).getVisibility());
    }

    @Test
    public void aWebPageWithoutAnAddressSaysSo() {
        TestSupport.backend();
        // The bundle extra is present but has no URL key, so the page shows its failure status
        // instead of loading.
        WebBrowserActivity w = Robolectric.buildActivity(WebBrowserActivity.class,
                new Intent().putExtra("bundle", new android.os.Bundle())).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, w.findViewById(R.id.textViewStatus).getVisibility());
        assertEquals("操作失败，请返回", ((TextView) w.findViewById(R.id.textViewStatus)).getText().toString());
    }
}
