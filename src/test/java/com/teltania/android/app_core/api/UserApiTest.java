/*
 * Signs users in through the login tasks and the social login calls, then updates, reads and logs
 * them out, checking each step both in AppContext and in the backend Store. Tasks run off the test
 * thread, so each test waits with TestSupport.await for a Store entry or a change of the current
 * user. emailLogin is shared with the other API tests: it asks for a code, reads it straight from
 * store.emailCodes and signs in with it. Before each new sign-in, the test clears the current user
 * so the next wait can only end on that login.
 */
package com.teltania.android.app_core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.task.EmailLoginTask;
import com.teltania.android.app_core.task.QQLoginTask;
import com.teltania.android.app_core.task.SendEmailVerifyCodeTask;
import com.teltania.android.app_core.task.UserLogoutTask;
import com.teltania.android.app_core.task.UserPointQueryTask;
import com.teltania.android.app_core.task.UserUpdateTask;
import com.teltania.android.app_core.task.WechatLoginTask;
import com.teltania.android.app_core.task.WeiboLoginTask;
import com.teltania.android.app_core.util.ResourcePaths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import backend.Store;

/** Accounts (UserApi, WechatApi, WeiboApi) through the login, profile, logout and points tasks. */
@RunWith(RobolectricTestRunner.class)
public class UserApiTest {

    /** Signs a new user in by e-mail code, as LoginActivity does with the two tasks. */
    static User emailLogin(Store store, String email) {
        SendEmailVerifyCodeTask.start(null, email);
        // The code is read from the Store as soon as the server records it, so no mail is
        // involved.
        TestSupport.await("e-mail code", () -> store.emailCodes.containsKey(email));
        EmailLoginTask.start(null, email, store.emailCodes.get(email));
        // The login task sets the current user when it finishes; the wait ends at once if a user
        // is already set, so callers start with none.
        TestSupport.await("login", () -> AppContext.getInstance().getUser() != null);
        return AppContext.getInstance().getUser();
    }

    @Test
    public void emailLoginProfileUpdateAndLogout() {
        Store store = TestSupport.backend();
        User user = emailLogin(store, "ada@mail.example");
        // The server maps the login token to this user's id.
        assertEquals(user.getUserId(), (long) store.tokens.get(user.getLoginToken()));
        // The code is used up by the login.
        assertFalse(store.emailCodes.containsKey("ada@mail.example"));

        user.setNickname("Ada L.");
        new UserUpdateTask(null).execute(user);
        // optString returns an empty string when NICK_NAME is absent, so the check keeps polling
        // instead of throwing.
        TestSupport.await("profile saved", () -> "Ada L.".equals(store.users.get((long) user.getUserId()).optString("NICK_NAME")));

        new UserLogoutTask(null).execute(user);
        // Logout is confirmed on the server by the token disappearing, and locally by no current
        // user.
        TestSupport.await("logout", () -> !store.tokens.containsKey(user.getLoginToken()));
        assertNull(AppContext.getInstance().getUser());
    }

    @Test
    public void socialLoginsMakeServerUsersAndFetchTheAvatar() throws Exception {
        Store store = TestSupport.backend();
        WechatLoginTask.start(null, "wxcode7");
        TestSupport.await("wechat login", () -> AppContext.getInstance().getUser() != null);
        User wx = AppContext.getInstance().getUser();
        assertEquals("wxu_wxcode7", store.users.get((long) wx.getUserId()).getString("WECHAT_ID"));
        // The avatar file arrives after the login, so it gets a wait of its own.
        TestSupport.await("avatar", () -> ResourcePaths.getCurrentUserAvatarFile().length() > 0);

        // Cleared so the next wait ends only on the new login.
        AppContext.getInstance().setUser(null);
        WeiboLoginTask.start(null, "5005", "wbtoken");
        TestSupport.await("weibo login", () -> AppContext.getInstance().getUser() != null);
        assertEquals("微博用户5005", store.users.get((long) AppContext.getInstance().getUser().getUserId()).getString("NICK_NAME"));

        AppContext.getInstance().setUser(null);
        QQLoginTask.start(null, "qqopen9", new JSONObject().put("nickname", "Q").put("avatar", ""));
        TestSupport.await("qq login", () -> AppContext.getInstance().getUser() != null);
        assertEquals("qqopen9", store.users.get((long) AppContext.getInstance().getUser().getUserId()).getString("QQ_ID"));

        // loginWithHuawei returns the user directly, with no task or wait.
        User hw = UserApi.loginWithHuawei("hwopen", "hwunion", "H", "");
        assertEquals("hwunion", store.users.get((long) hw.getUserId()).getString("HUAWEI_ID"));
    }

    @Test
    public void publicProfilesAvatarAndDeviceQr() throws Exception {
        Store store = TestSupport.backend();
        User me = emailLogin(store, "bo@mail.example");
        User other = UserApi.loginWithHuawei("hw2", "hwu2", "Other", "");

        User seen = UserApi.getUserInfoPublicFull(other.getUserId());
        assertEquals("Other", seen.getNickname());
        // A public profile carries no login token: it comes back empty.
        assertEquals("", seen.getLoginToken());
        assertEquals(2, UserApi.listUsersByIds(new ArrayList<>(Arrays.asList(me.getUserId(), other.getUserId()))).size());

        User avatar = UserApi.updateAvatar(me.getUserId(), me.getLoginToken(), "ugc/avatar/1");
        assertEquals("ugc/avatar/1", store.users.get((long) me.getUserId()).getString("AVATAR"));
        // The avatar URL is the stored key followed by a size suffix.
        assertTrue(avatar.getAvatarUrl().endsWith("ugc/avatar/1-userAvatarBig"));
        assertEquals("u" + me.getUserId(), UserApi.generateDeviceQrCode(me.getLoginToken()));
        // queryBuyerReviews is expected to return false for this user.
        assertEquals(0, UserApi.queryBuyerReviews(me.getUserId(), 0, new ArrayList<>()) ? 1 : 0);
    }

    @Test
    public void pointQueryReadsServerPointsAndA1004TokenLogsOut() throws Exception {
        Store store = TestSupport.backend();
        User user = emailLogin(store, "cy@mail.example");
        // Points set on the server record are what the query task is expected to write into prefs.
        store.users.get((long) user.getUserId()).put("POINT", 120);
        UserPointQueryTask.start(null);
        TestSupport.await("points", () -> AppContext.getInstance().getPrefs().getTimedPair().first == 120);

        // The token dies on the server (signed in elsewhere): code 1004 is the auth exception, and the task logs out.
        store.tokens.remove(user.getLoginToken());
        try {
            UserApi.queryPoint(user.getLoginToken());
            throw new AssertionError("no auth failure");
        } catch (ApiErrors.ApiAuthException expected) {
            assertEquals(1004, expected.getCode());
        }
        // Device points are seeded so that, once logged out, the task has 7 device points to read.
        store.devicePoints.put(RestApiBase.getDeviceId(), 7);
        UserPointQueryTask.start(null);
        // The task gets the 1004 failure and logs the user out, after which prefs show the
        // device's 7 points.
        TestSupport.await("logged out", () -> AppContext.getInstance().getUser() == null);
        TestSupport.await("device points", () -> AppContext.getInstance().getPrefs().getTimedPair().first == 7);
    }
}
