/*
 * Drives each vendor's push entry point the way its SDK would, then waits for the app's reaction
 * on the backend Store or in local chat and prefs data. push() picks the delivery path from the
 * vendor string: a MiPushMessage broadcast, a UTF-8 byte-array broadcast, or starting one of two
 * services with a content extra, and then idles the main looper. The message and points tests loop
 * over VENDORS in order and let state build up across passes, so each receiver's effect shows as
 * one more step. Token registration sends a suffixed token through each channel and checks the
 * Store under its lock.
 */
package com.teltania.android.app_core.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.dao.OfflineChatDao;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.pay.Fixtures;
import com.teltania.android.app_core.pay.PrivateMessageTest;
import com.teltania.android.app_core.privatemessager.conversation.ConversationInfo;
import com.teltania.android.firebase.MyFirebaseMessagingService;
import com.teltania.android.oppo.AppPushService;
import com.teltania.android.oppo.PushService;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import backend.Store;

/**
 * Push: each vendor's receiver hands a pass-through text to the app (a new private message is fetched, the points
 * are refreshed), and registers its token on the server. The vivo receiver and the Firebase service only log
 * messages, so they take part in the token registration alone.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Order matters: the message test expects an unread count of the index plus one. Any name
     * besides the first two goes to a service, "oppo" exactly to AppPushService and every other
     * name to PushService.
     */
    static final String[] VENDORS = {"xiaomi", "huawei", "oppo", "oppo compat"};

    /** A new user of the stand-in, logged in on the app. */
    static User logIn(Store store, String name) throws Exception {
        User user = Fixtures.user(store, name, 0);
        // setUser makes this the current user, so a later logIn replaces an earlier one.
        AppContext.getInstance().setUser(user);
        return user;
    }

    /** Hands a pass-through text to the app as the vendor's push SDK does. */
    static void push(String vendor, String text) {
        Context app = AppContext.getInstance().getApp();
        if (vendor.equals("xiaomi")) {
            MiPushMessage m = new MiPushMessage();
            m.setContent(text);
            app.sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").putExtra("key_message", m));
        } else if (vendor.equals("huawei")) {
            app.sendBroadcast(new Intent("com.huawei.android.push.intent.RECEIVE").putExtra("msg_data", text.getBytes(StandardCharsets.UTF_8)));
        } else {
            Class<? extends android.app.Service> service = vendor.equals("oppo") ? AppPushService.class : PushService.class;
            // create() then startCommand runs onCreate and onStartCommand synchronously, with the
            // text as the content extra.
            Robolectric.buildService(service, new Intent().putExtra("content", text)).create().startCommand(0, 1);
        }
        // Broadcasts sent above reach their receivers only when the main looper runs; the service
        // path has already run by now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newMessagePushFetchesTheWaitingMessageThroughEachReceiver() throws Exception {
        Store store = TestSupport.backend();
        // bob, logged in last, is the receiving user whose waiting messages the push makes the app
        // fetch.
        User alice = logIn(store, "alice"), bob = logIn(store, "bob");
        for (int i = 0; i < VENDORS.length; i++) {
            PrivateMessageTest.sendFromElsewhere(alice, bob, "via " + VENDORS[i]);

            push(VENDORS[i], "PUSH_CUSTOM_NEW_MESSAGE");
            // Each pass adds one message, so after vendor i the session has i + 1 unread; the copy
            // gives the lambda an effectively final value.
            int count = i + 1;
            TestSupport.await("message via " + VENDORS[i], () -> {
                ConversationInfo session = OfflineChatDao.findSession(bob.getUserId(), alice.getUserId(), 0);
                return session != null && session.getUnreadCount() == count;
            });
            // The session's draft reads the newest message text, showing this pass's message was
            // fetched and not just counted.
            assertEquals("via " + VENDORS[i], OfflineChatDao.findSession(bob.getUserId(), alice.getUserId(), 0).getDraft());
        }
    }

    @Test
    public void pointUpdatePushRefreshesThePointsThroughEachReceiver() throws Exception {
        Store store = TestSupport.backend();
        User carol = logIn(store, "carol");
        for (int i = 0; i < VENDORS.length; i++) {
            // Points differ on every pass (10, 20, 30, 40), so a refresh triggered by an earlier
            // push cannot satisfy this wait.
            int points = 10 * (i + 1);
            // The user record in store.users is a map keyed by the long id; it is changed under
            // the Store's lock like the other Store reads here.
            synchronized (store) { store.users.get((long) carol.getUserId()).put("POINT", points); }
            push(VENDORS[i], "PUSH_CUSTOM_POINT_UPDATE");
            TestSupport.await(points + " points via " + VENDORS[i], () -> AppContext.getInstance().getPrefs().getTimedPair().first == points);
        }
    }

    @Test
    public void eachPushServiceRegistersItsTokenOnTheServer() throws Exception {
        Store store = TestSupport.backend();
        Context app = AppContext.getInstance().getApp();
        // A fresh suffix makes every token unique to this run, so a matching token in the Store
        // cannot be left over.
        String id = "-" + store.newId();
        MiPushCommandMessage register = new MiPushCommandMessage();
        register.setCommand("register");
        register.setResultCode(0);
        register.setCommandArguments(Arrays.asList("xm" + id));
        // A register command with result code 0 and the token as its one argument is what the
        // receiver treats as a successful registration.
        app.sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").putExtra("key_command", register));
        app.sendBroadcast(new Intent("com.vivo.pushclient.action.RECEIVE").putExtra("reg_id", "vivo" + id));
        app.sendBroadcast(new Intent("com.huawei.android.push.intent.REGISTRATION").putExtra("device_token", "hmw" + id));
        shadowOf(Looper.getMainLooper()).idle();
        // The Firebase service is no receiver, so its onNewToken is called directly on a created
        // instance.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("google" + id);

        // Each row pairs the Store key with the token prefix sent above; tokens are uploaded off
        // the calling thread, hence the await.
        String[][] expected = {{"push_token_xm", "xm"}, {"push_token_vivo", "vivo"}, {"push_token_hmw", "hmw"}, {"push_token_google", "google"}};
        for (String[] e : expected)
            TestSupport.await(e[0], () -> { synchronized (store) { return (e[1] + id).equals(store.pushTokens.get(e[0])); } });
    }
}
