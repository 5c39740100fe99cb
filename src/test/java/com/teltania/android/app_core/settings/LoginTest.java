/*
 * Tests LoginActivity: sign-in with an e-mailed code, and the Huawei, Weibo, QQ and Weixin
 * sign-ins. setUp gets the backend Store and clears the user before each test, so awaits and
 * assertions on getUser see only this test's login. askCode removes any old code before asking, so
 * the returned code is the freshly mailed one; signIn types a code and presses the sign-in button.
 * Third-party answers are given with receiveResult on the intent the button started, or through
 * WXEntryActivity.onResp. A successful sign-in finishes the page, and the Store's user record then
 * holds the provider's id.
 */
package com.teltania.android.app_core.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.activity.LoginActivity;
import com.teltania.android.app_core.model.User;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import backend.Store;

/** LoginActivity: e-mail with a code, and the third-party sign-ins; each ends with the user stored. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    Store store;

    @Before
    public void setUp() {
        store = TestSupport.backend();
        // Clears the user, so a user left by an earlier test cannot satisfy a login check here.
        AppContext.getInstance().setUser(null);
    }

    @Test
    public void loginNavigatorOpensTheLoginScreen() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The navigator must start LoginActivity from the host activity it was given.
        new com.teltania.android.app_core.navigation.LoginNavigator(host).openLogin();
        assertEquals(LoginActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    static LoginActivity open() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Types the address, asks for a code and returns the one the stand-in mailed. */
    String askCode(LoginActivity a, String email) {
        ((EditText) a.findViewById(R.id.etLogin)).setText(email);
        // Removing the old code makes the await wait for the code this click sends, not one left
        // from an earlier request.
        store.emailCodes.remove(email);
        a.findViewById(R.id.btnSendVerifiyCode).performClick();
        TestSupport.await("the mail", () -> store.emailCodes.containsKey(email));
        return store.emailCodes.get(email);
    }

    void signIn(LoginActivity a, String code) {
        ((EditText) a.findViewById(R.id.etVerifyCode)).setText(code);
        a.findViewById(R.id.sign_in_button).performClick();
    }

    @Test
    public void emailCodeSignsInAndStoresTheUser() {
        LoginActivity a = open();
        signIn(a, askCode(a, "grace@mail.example"));
        TestSupport.await("finish", a::isFinishing);
        // A successful sign-in finishes the page with result code 1.
        assertEquals(1, shadowOf(a).getResultCode());
        User u = AppContext.getInstance().getUser();
        // The new login token must map to this user's id in store.tokens.
        assertEquals(u.getUserId(), (long) store.tokens.get(u.getLoginToken()));
        // The address is kept in the prefs, which is why a newly opened login screen prefills it.
        assertEquals("grace@mail.example", AppContext.getInstance().getPrefs().getStringFjda());
        // the next login screen offers the address again
        assertEquals("grace@mail.example", ((EditText) open().findViewById(R.id.etLogin)).getText().toString());
    }

    @Test
    public void aWrongOrSupersededCodeIsRefused() {
        LoginActivity a = open();
        String first = askCode(a, "alan@mail.example");
        // The wrong code is built to differ from the mailed one: "111111" if that is "000000",
        // otherwise "000000".
        signIn(a, first.equals("000000") ? "111111" : "000000");
        TestSupport.await("refusal", () -> a.getString(R.string.login_error_login).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
        assertNull(AppContext.getInstance().getUser());

        // a second request (retyping the address ends the countdown) replaces the mailed code: the first one no longer signs in
        ShadowToast.reset();
        String second = askCode(a, "alan@mail.example");
        // If the backend happened to mail the same code twice, the superseded-code check would
        // prove nothing, so it is skipped.
        if (!second.equals(first)) {
            signIn(a, first);
            TestSupport.await("refusal", () -> ShadowToast.getTextOfLatestToast() != null);
            assertNull(AppContext.getInstance().getUser());
        }
        signIn(a, second);
        TestSupport.await("finish", a::isFinishing);
        assertNotNull(AppContext.getInstance().getUser());
    }

    @Test
    public void huaweiIdSignsInAndACancelStaysOnTheScreen() throws Exception {
        LoginActivity a = open();
        ShadowActivity sa = shadowOf(a);
        a.findViewById(R.id.layoutLoginHuawei).performClick();
        Intent signIn = sa.getNextStartedActivityForResult().intent;
        // A cancelled Huawei sign-in must show a toast and leave the page open with no user.
        sa.receiveResult(signIn, Activity.RESULT_CANCELED, null);
        TestSupport.await("failure toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(a.isFinishing());
        assertNull(AppContext.getInstance().getUser());

        a.findViewById(R.id.layoutLoginHuawei).performClick();
        signIn = sa.getNextStartedActivityForResult().intent;
        // The result extras carry the openId, unionId, display name and an empty avatar URI.
        sa.receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("openId", "hw-ada").putExtra("unionId", "hwu-ada")
                .putExtra("displayName", "Ada H").putExtra("avatarUri", ""));
        TestSupport.await("finish", a::isFinishing);
        assertEquals(1, sa.getResultCode());
        User u = AppContext.getInstance().getUser();
        JSONObject server = store.users.get((long) u.getUserId());
        // The server stores the unionId, not the openId, as HUAWEI_ID.
        assertEquals("hwu-ada", server.optString("HUAWEI_ID"));
    }

    /**
     * Registers a package with the shadow package manager, so the page finds the Weibo or QQ
     * client installed and starts it for a result.
     */
    static void install(String pkg) {
        android.content.pm.PackageInfo p = new android.content.pm.PackageInfo();
        p.packageName = pkg;
        shadowOf(androidx.test.core.app.ApplicationProvider.getApplicationContext().getPackageManager()).installPackage(p);
    }

    @Test
    public void weiboAndQqClientsSignInAndCancel() {
        install("com.sina.weibo");
        install("com.tencent.mobileqq");
        LoginActivity a = open();
        ShadowActivity sa = shadowOf(a);
        a.findViewById(R.id.layoutLoginWB).performClick();
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // Each cancel must show its provider's own cancel toast and sign no one in.
        TestSupport.await("cancel toast", () -> "微博登录取消".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(AppContext.getInstance().getUser());

        a.findViewById(R.id.layoutLoginQQ).performClick();
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        TestSupport.await("cancel toast", () -> "QQ登录取消".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());

        a.findViewById(R.id.layoutLoginQQ).performClick();
        // QQ answers with the openid, access token, expiry as a String, nickname and an empty
        // picture URL.
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("openid", "qq-ada")
                .putExtra("access_token", "qqt").putExtra("expires_in", "7200").putExtra("nickname", "Ada Q").putExtra("figureurl_qq", ""));
        TestSupport.await("finish", a::isFinishing);
        assertEquals("qq-ada", store.users.get((long) AppContext.getInstance().getUser().getUserId()).optString("QQ_ID"));

        // The user is cleared and a new page opened, so the Weibo sign-in below starts from no
        // user.
        AppContext.getInstance().setUser(null);
        LoginActivity b = open();
        b.findViewById(R.id.layoutLoginWB).performClick();
        shadowOf(b).receiveResult(shadowOf(b).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("uid", "7007").putExtra("access_token", "wbt").putExtra("expires_in", 3600L));
        TestSupport.await("finish", b::isFinishing);
        // With no nickname in the answer, the server's NICK_NAME must be "微博用户" followed by the
        // uid, here "微博用户7007".
        assertEquals("微博用户7007", store.users.get((long) AppContext.getInstance().getUser().getUserId()).optString("NICK_NAME"));
    }

    @Test
    public void weixinCallbackSignsInThroughTheLoginTask() {
        LoginActivity a = open();
        // no Weixin here (the real OpenSDK would check its signature): the button only says so
        a.findViewById(R.id.layoutLoginWX).performClick();
        // Without the client, pressing the button only shows the install toast.
        assertEquals("请安装微信客户端", ShadowToast.getTextOfLatestToast());
        // what Weixin answers through the callback screen
        com.tencent.mm.opensdk.modelmsg.SendAuth.Resp resp = new com.tencent.mm.opensdk.modelmsg.SendAuth.Resp();
        resp.errCode = com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode.ERR_USER_CANCEL;
        // Each answer goes through a newly created WXEntryActivity. The login page a, still open,
        // must react to it.
        Robolectric.buildActivity(com.teltania.android.wxapi.WXEntryActivity.class).create().get().onResp(resp);
        TestSupport.await("cancel toast", () -> "微信登录取消".equals(ShadowToast.getTextOfLatestToast()));

        resp.errCode = com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode.ERR_OK;
        resp.code = "wx-ada";
        Robolectric.buildActivity(com.teltania.android.wxapi.WXEntryActivity.class).create().get().onResp(resp);
        TestSupport.await("finish", a::isFinishing);
        // The server's WECHAT_ID must be "wxu_" followed by the code, here "wxu_wx-ada".
        assertEquals("wxu_wx-ada", store.users.get((long) AppContext.getInstance().getUser().getUserId()).optString("WECHAT_ID"));
    }
}
