/*
 * Tests AccountActivity, MyQRActivity and PointStatementActivity with a user signed in through the
 * e-mail code tasks against the backend Store. signedIn clears any user and logs in with the code
 * the Store recorded. It then writes POINT and COMMISSION into the server's user record and runs
 * UserPointQueryTask, so the prefs already hold the points when a page opens. confirm fills the
 * text field of the latest AlertDialog and presses its positive button, which is how the nick and
 * signature edits are answered. The tests compare page text, the server's user JSON, started
 * intents and services, and the decoded QR picture.
 */
package com.teltania.android.app_core.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.activity.AccountActivity;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.task.EmailLoginTask;
import com.teltania.android.app_core.task.SendEmailVerifyCodeTask;
import com.teltania.android.app_core.task.UserPointQueryTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Store;

/** AccountActivity: the profile edits reach the server, points and commission show, logout forgets the user. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /** A signed-in user with server points and commission, loaded as the settings tab loads them. */
    static User signedIn(Store store, String email, int points, double commission) throws Exception {
        // Clears the user first, so the login await below cannot be satisfied by a user left over
        // from an earlier test.
        AppContext.getInstance().setUser(null);
        SendEmailVerifyCodeTask.start(null, email);
        // The code is read from store.emailCodes, keyed by address, and then passed to
        // EmailLoginTask.
        TestSupport.await("e-mail code", () -> store.emailCodes.containsKey(email));
        EmailLoginTask.start(null, email, store.emailCodes.get(email));
        TestSupport.await("login", () -> AppContext.getInstance().getUser() != null);
        User u = AppContext.getInstance().getUser();
        // The server's record is keyed by the user id as a long. It is changed under the Store's
        // lock because the backend uses it from other threads.
        synchronized (store) { store.users.get((long) u.getUserId()).put("POINT", points).put("COMMISSION", commission); }
        UserPointQueryTask.start(null);
        // The await succeeds once the query task has saved the server's points in the prefs; for
        // example, points 30 waits for getTimedPair().first == 30.
        TestSupport.await("points", () -> AppContext.getInstance().getPrefs().getTimedPair().first == points);
        return u;
    }

    static void confirm(String text) {
        // Assumes the latest alert dialog's custom view is an EditText; any other view would throw
        // ClassCastException.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void profileEditsReachTheServerAndLogoutForgetsTheUser() throws Exception {
        Store store = TestSupport.backend();
        User u = signedIn(store, "edith@mail.example", 30, 12.5);
        JSONObject server = store.users.get((long) u.getUserId());
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // Points 30 are shown as "30枚" and commission 12.5 as "12.5元", both taken from the values
        // signedIn gave the server.
        assertEquals("30枚", ((TextView) a.findViewById(R.id.textViewMyPoint)).getText().toString());
        assertEquals("12.5元", ((TextView) a.findViewById(R.id.textViewCommission)).getText().toString());

        // Each profile row opens a dialog. The awaits then wait for the asynchronous save to
        // change the server's user record.
        a.findViewById(R.id.layoutNick).performClick();
        confirm("Edith");
        TestSupport.await("nick saved", () -> "Edith".equals(server.optString("NICK_NAME")));
        a.findViewById(R.id.layoutSlogon).performClick();
        confirm("Hello there");
        TestSupport.await("signature saved", () -> "Hello there".equals(server.optString("SLOGON")));
        a.findViewById(R.id.layoutGender).performClick();
        // clickOnItem(1) picks the second gender choice, which the page shows at once as "女".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("女", ((TextView) a.findViewById(R.id.textViewGender)).getText().toString());
        TestSupport.await("gender saved", () -> server.has("GENDER"));
        // The gender saved on the server must equal the one the app now holds for the user.
        assertEquals(AppContext.getInstance().getUser().getGender(), server.getInt("GENDER"));

        a.findViewById(R.id.layoutMyPoint).performClick();
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals("com.teltania.android.app_core.user.PointStatementActivity", page.getComponent().getClassName());

        // Logout must clear the user in AppContext and in the prefs, remove the login token from
        // the Store, and reset the stored points and commission.
        a.findViewById(R.id.buttonLogout).performClick();
        TestSupport.await("logout", a::isFinishing);
        assertNull(AppContext.getInstance().getUser());
        assertNull(AppContext.getInstance().getPrefs().getUser());
        assertFalse(store.tokens.containsKey(u.getLoginToken()));
        // the next one on this device sees neither the points nor the commission
        assertEquals(0, (int) AppContext.getInstance().getPrefs().getTimedPair().first);
        assertFalse(AppContext.getInstance().getPrefs().getFloatA() > 0);
    }

    @Test
    public void myQrAndThePointPageCarryTheSignedInUser() throws Exception {
        Store store = TestSupport.backend();
        // Zero points and commission, because this test only needs a signed-in user id and token.
        User u = signedIn(store, "qr@mail.example", 0, 0);
        com.teltania.android.app_core.activity.MyQRActivity qr = Robolectric.buildActivity(com.teltania.android.app_core.activity.MyQRActivity.class).setup().get();
        // The page first fetches the share text, then draws the QR image, so the test waits for
        // both.
        TestSupport.await("the QR", () -> AppContext.getInstance().getCachedShareText() != null);
        android.widget.ImageView image = qr.findViewById(R.id.imageViewQR);
        TestSupport.await("the QR image", () -> image.getDrawable() != null);
        // the picture holds the app's link with the agcode the server made for this user
        android.graphics.Bitmap b = ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap();
        // The pixels are copied row by row with stride equal to the width, the layout
        // RGBLuminanceSource expects for ZXing to decode.
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        String read = new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(
                new com.google.zxing.RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
        // The decoded link must end with agcode "u" followed by the user id.
        assertEquals("http://m.app.example?agcode=u" + u.getUserId(), read);

        // An empty intent is enough: the point page is expected to take the login token from the
        // signed-in user.
        Intent page = new Intent();
        com.teltania.android.app_core.user.PointStatementActivity p = Robolectric.buildActivity(com.teltania.android.app_core.user.PointStatementActivity.class, page).setup().get();
        android.webkit.WebView web = p.findViewById(R.id.webView);
        // The WebView must load the statement URL built from the token and send the token and
        // device id as headers.
        assertEquals("https://m.tourapp.example/app/pointStatement/" + u.getLoginToken(), shadowOf(web).getLastLoadedUrl());
        assertEquals(u.getLoginToken(), shadowOf(web).getLastAdditionalHttpHeaders().get("Kd-login-token"));
        assertEquals(com.teltania.android.app_core.api.RestApiBase.getDeviceId(), shadowOf(web).getLastAdditionalHttpHeaders().get("Kd-device-uuid"));
    }

    @Test
    public void myQrLeftBeforeItsFailedRequestEndsShowsNoFailure() throws Exception {
        Store store = TestSupport.backend();
        signedIn(store, "qrleft@mail.example", 0, 0);
        // With the cached share text cleared, the page has to send its own request, which fails
        // because the Store is unreachable.
        AppContext.getInstance().setCachedShareText(null);
        store.reachable = false;
        // the page's request runs on the serial task queue: it waits there behind this one until the page is left
        java.util.concurrent.CountDownLatch left = new java.util.concurrent.CountDownLatch(1);
        // This blocker holds AsyncTask.SERIAL_EXECUTOR until the latch opens, so the page's
        // request cannot run before the page is gone. An interrupt simply ends the wait.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try { left.await(); } catch (InterruptedException e) { }
        });
        try {
            org.robolectric.android.controller.ActivityController<com.teltania.android.app_core.activity.MyQRActivity> c =
                    Robolectric.buildActivity(com.teltania.android.app_core.activity.MyQRActivity.class).setup();
            // The page is finished and destroyed while its request is still queued.
            c.get().finish();
            c.pause().stop().destroy();
            left.countDown();
            // once this one runs after the page's request, its answer is on its way
            java.util.concurrent.CountDownLatch after = new java.util.concurrent.CountDownLatch(1);
            // The serial executor runs tasks in order, so this one can run only after the page's
            // request has finished.
            android.os.AsyncTask.SERIAL_EXECUTOR.execute(after::countDown);
            TestSupport.await("the request's end", () -> after.getCount() == 0);
            // Delivers the failed request's result, posted to the main looper, to the destroyed
            // page.
            shadowOf(android.os.Looper.getMainLooper()).idle();
        } finally {
            // Counting down again in finally releases the blocker even if an earlier step threw; a
            // second countDown on an open latch has no effect.
            left.countDown();
            store.reachable = true;
        }
        // The late failure must not show an androidx AlertDialog on the page that was left.
        assertFalse(org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof androidx.appcompat.app.AlertDialog));
    }

    @Test
    public void aCroppedPictureBecomesTheUploadedAvatar() throws Exception {
        Store store = TestSupport.backend();
        User u = signedIn(store, "avatar@mail.example", 0, 0);
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // The avatar click starts a picker for a result. Feeding it an image URI makes the page
        // start the crop intent next.
        a.findViewById(R.id.imageViewAvatar).performClick();
        org.robolectric.shadows.ShadowActivity sa = shadowOf(a);
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.parse("content://media/external/images/media/7")));
        Intent crop = sa.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        android.graphics.Bitmap cropped = android.graphics.Bitmap.createBitmap(320, 320, android.graphics.Bitmap.Config.ARGB_8888);
        // The crop result carries the cropped bitmap under the extra "data".
        sa.receiveResult(crop, android.app.Activity.RESULT_OK, new Intent().putExtra("data", cropped));

        // The page hands the upload to PostUploadService. The test starts that service itself with
        // create and startCommand.
        Intent upload = shadowOf(a.getApplication()).getNextStartedService();
        Robolectric.buildService(com.teltania.android.app_core.service.PostUploadService.class, upload).create().startCommand(0, 1);
        JSONObject server = store.users.get((long) u.getUserId());
        // The upload is done when the user record has an AVATAR key and store.objects holds an
        // object under that key.
        TestSupport.await("avatar uploaded", () -> server.has("AVATAR") && store.objects.containsKey(server.optString("AVATAR")));
        // The app takes the new address once the server has answered.
        TestSupport.await("the app's avatar", () -> server.optString("AVATAR_URL").equals(AppContext.getInstance().getUser().getAvatarUrl()));
    }
}
