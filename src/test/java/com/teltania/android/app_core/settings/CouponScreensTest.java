/*
 * Tests three ways to unlock cities: MobileCouponActivateActivity with a mobile number and its SMS
 * code, ActivateCodeVerifyActivity with a scanned activation link, and CouponCodeActivateActivity
 * with a code taken from the clipboard. The coupon tests add their code to the Store's seed under
 * its lock, using System.nanoTime() for codes that differ between runs. Unlocked cities are
 * checked through store.purchasesOf for this device's id, together with the result intent or the
 * page's status text. verify opens the verify page on a parsed code, and status reads its status
 * line.
 */
package com.teltania.android.app_core.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.activity.MobileCouponActivateActivity;
import com.teltania.android.app_core.api.RestApiBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import backend.Store;

/** Unlocking cities by a mobile number and the SMS code it receives. */
@RunWith(RobolectricTestRunner.class)
public class CouponScreensTest {

    @Test
    public void mobileCouponUnlocksCitiesOnlyWithTheSmsCode() {
        Store store = TestSupport.backend();
        // The last four digits come from System.nanoTime() % 10000, so each run usually asks for a
        // different number.
        String mobile = "1390000" + (System.nanoTime() % 10000);
        MobileCouponActivateActivity a = Robolectric.buildActivity(MobileCouponActivateActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.editTextMobile)).setText(mobile);
        a.findViewById(R.id.buttonSendVerify).performClick();
        TestSupport.await("the SMS", () -> store.mobileCodes.containsKey(mobile));
        // The real code the backend sent, read from store.mobileCodes by number.
        String code = store.mobileCodes.get(mobile);

        ((EditText) a.findViewById(R.id.editTextVerifyCode)).setText(code.equals("0000") ? "1111" : "0000");
        a.findViewById(R.id.buttonSubmit).performClick();
        // A wrong code must produce the refusal toast and leave the page open.
        TestSupport.await("refusal", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());

        ((EditText) a.findViewById(R.id.editTextVerifyCode)).setText(code);
        a.findViewById(R.id.buttonSubmit).performClick();
        TestSupport.await("unlocked", a::isFinishing);
        // On success this page finishes with result code 0 and the unlocked cities under
        // CITY_LIST.
        assertEquals(0, shadowOf(a).getResultCode());
        ArrayList<String> cities = shadowOf(a).getResultIntent().getStringArrayListExtra("CITY_LIST");
        assertFalse(cities.isEmpty());
        // Every returned city must be among the purchases recorded for this device.
        assertTrue(store.purchasesOf(RestApiBase.getDeviceId(), null).containsAll(cities));
    }

    static com.teltania.android.app_core.qr.ActivateCodeVerifyActivity verify(String scanned) {
        android.os.Bundle b = new android.os.Bundle();
        b.putString("ACTION", "VERIFY_CODE");
        // CodeParser.parse turns the scanned text into the parcelable the page reads under CODE;
        // the ACTION key tells the page to verify it.
        b.putParcelable("CODE", com.teltania.android.app_core.qr.CodeParser.parse(scanned));
        return Robolectric.buildActivity(com.teltania.android.app_core.qr.ActivateCodeVerifyActivity.class,
                new android.content.Intent().putExtra("bundle", b)).setup().get();
    }

    static String status(android.app.Activity a) {
        return ((android.widget.TextView) a.findViewById(R.id.textViewStatus)).getText().toString();
    }

    @Test
    public void scannedActivationCodeUnlocksItsCitiesOrSaysItIsInvalid() throws Exception {
        Store store = TestSupport.backend();
        String code = "QR" + System.nanoTime();
        synchronized (store) {
            store.seed.getJSONArray("coupons").put(new org.json.JSONObject().put("code", code).put("cities", new org.json.JSONArray().put("Osterhaven")));
        }
        // "NO" prefixed to the seeded code gives a code that is not in the seed, so the page must
        // report it as invalid.
        com.teltania.android.app_core.qr.ActivateCodeVerifyActivity bad = verify("https://m.app.example/activate?code=NO" + code);
        TestSupport.await("the answer", () -> "优惠码无效".equals(status(bad)));

        com.teltania.android.app_core.qr.ActivateCodeVerifyActivity a = verify("https://m.app.example/activate?code=" + code);
        // Waits for both the purchase on the server and the action button being hidden, so the
        // later checks see the page's final state.
        TestSupport.await("unlocked", () -> store.purchasesOf(RestApiBase.getDeviceId(), null).contains("Osterhaven")
                && a.findViewById(R.id.buttonAction).getVisibility() == android.view.View.GONE);
        // After success, the cancel button is relabelled "确认".
        assertEquals("确认", ((android.widget.Button) a.findViewById(R.id.buttonCancel)).getText().toString());
        // the server's message on what the code unlocked
        assertEquals("激活成功", status(a));
        assertTrue(((android.widget.TextView) a.findViewById(R.id.textViewContent)).getText().toString().contains("Osterhaven"));
    }

    @Test
    public void olderCouponScreenTakesTheCopiedCodeAndReturnsTheCities() throws Exception {
        Store store = TestSupport.backend();
        // The code is "C" followed by up to eight digits from System.nanoTime() % 100000000.
        String code = "C" + (System.nanoTime() % 100000000);
        synchronized (store) {
            store.seed.getJSONArray("coupons").put(new org.json.JSONObject().put("code", code).put("cities", new org.json.JSONArray().put("Lumora")));
        }
        android.content.ClipboardManager clip = (android.content.ClipboardManager) androidx.test.core.app.ApplicationProvider
                .getApplicationContext().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        // The code is put on the clipboard with spaces around it. The assertion below expects the
        // page to prefill it without them.
        clip.setPrimaryClip(android.content.ClipData.newPlainText("code", " " + code + " "));
        com.teltania.android.app_core.activity.CouponCodeActivateActivity a =
                Robolectric.buildActivity(com.teltania.android.app_core.activity.CouponCodeActivateActivity.class).setup().get();
        assertEquals(code, ((EditText) a.findViewById(R.id.editTextCode)).getText().toString());
        a.findViewById(R.id.buttonSubmit).performClick();
        TestSupport.await("unlocked", a::isFinishing);
        // Unlike the mobile page, this page finishes with result code 1 on success.
        assertEquals(1, shadowOf(a).getResultCode());
        assertEquals("Lumora", shadowOf(a).getResultIntent().getStringArrayListExtra("CITY_LIST").get(0));
    }

    @Test
    public void aPickedPictureThatTheGalleryCannotDescribeIsNotRecognized() {
        TestSupport.backend();
        android.os.Bundle b = new android.os.Bundle();
        b.putString("ACTION", "PICK_FILE");
        com.teltania.android.app_core.qr.ActivateCodeVerifyActivity a = Robolectric.buildActivity(com.teltania.android.app_core.qr.ActivateCodeVerifyActivity.class,
                new android.content.Intent().putExtra("bundle", b)).setup().get();
        // no provider answers for the picked picture, so the resolver gives no cursor
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.parse("content://com.example.gallery/images/7")));
        // Without a cursor for the picture, the page shows the unrecognised-code status instead of
        // decoding anything.
        assertEquals("无法识别的二维码", status(a));
    }
}
