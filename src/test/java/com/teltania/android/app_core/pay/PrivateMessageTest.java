/*
 * Robolectric tests of private messaging, with both users played on one device against the shared
 * Store. Messages are sent as another user through MessageApi. They are fetched by
 * PrivateMessageManager.refresh or by DownloadPrivateMessageWorker, stored through OfflineChatDao,
 * and checked on screen by laying views out and scanning their texts. AppContext.setUser switches
 * the current user between sender and receiver. AppContext.getLaunchCount is checked as the
 * new-message count behind the tab badge, and stopPoll pauses the manager after each test.
 */
package com.teltania.android.app_core.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.activity.LoginActivity;
import com.teltania.android.app_core.activity.MainContentActivity;
import com.teltania.android.app_core.api.MessageApi;
import com.teltania.android.app_core.dao.OfflineChatDao;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.privatemessager.PrivateMessageManager;
import com.teltania.android.app_core.privatemessager.PrivateMessagerActivity;
import com.teltania.android.app_core.privatemessager.conversation.ConversationInfo;
import com.teltania.android.app_core.privatemessager.conversation.TextMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import backend.Store;

/** Private messages: the messages tab, the conversation list, the chat screen and the background poll. */
@RunWith(RobolectricTestRunner.class)
public class PrivateMessageTest {
    /** Sends a text as the given user does from elsewhere (another device), through the app's message API. */
    public static void sendFromElsewhere(User from, User to, String text) throws Exception {
        // Session id 0 matches the 0 that the tests pass to OfflineChatDao.findSession.
        TextMessage m = new TextMessage();
        m.setSender(from);
        m.setReceiver(to);
        m.setContent(text);
        m.setSessionId(0);
        // Sends with the sender's own id and token, so the message lands in the recipient's store
        // inbox without any open screen.
        MessageApi.sendMessage(from.getUserId(), from.getLoginToken(), m);
    }

    static PrivateMessagerActivity openChat(User with) {
        Bundle b = new Bundle();
        // The partner goes in as a Parcelable under EXTRA_USER inside "bundle", the same shape the
        // conversation list produces and the first test reads back.
        b.putParcelable(PrivateMessagerActivity.EXTRA_USER, with);
        return Robolectric.buildActivity(PrivateMessagerActivity.class, new Intent().putExtra("bundle", b)).setup().get();
    }

    /** Lays the view out at the screen's width (800 px tall, so that a list makes its rows). */
    static View laidOut(View root) {
        // The width comes from the display metrics, and EXACTLY specs force that size whatever the
        // layout asks for.
        int width = root.getResources().getDisplayMetrics().widthPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, 800);
        return root;
    }

    /** Whether the view shows a text that holds this one, once laid out (lists make their rows in layout). */
    static boolean shows(View root, String text) {
        // Matching is by substring, so "alice" matches any text that contains it. The view is laid
        // out first so list rows exist before their texts are collected.
        for (String t : TestSupport.texts(laidOut(root))) if (t.contains(text)) return true;
        return false;
    }

    /** An open chat polls every 20 s: stop the poll so that it takes no messages meant for later tests. */
    @org.junit.After
    public void stopPoll() {
        PrivateMessageManager.getInstance().pause();
    }

    @Test
    public void messagesTabAsksToLogInThenShowsBadgeAndConversations() throws Exception {
        Store store = TestSupport.backend();
        User alice = Fixtures.user(store, "alice", 0), bob = Fixtures.user(store, "bob", 0);
        // Privacy acceptance is stored before the main screen is built.
        AppContext.getInstance().getPrefs().setPrivacyAccepted();
        MainContentActivity main = Robolectric.buildActivity(MainContentActivity.class).setup().get();
        // The tabs appear asynchronously, so buttonPM is looked up only after it exists.
        TestSupport.await("the cities and the tabs", () -> main.findViewById(R.id.buttonPM) != null);
        ImageButton pm = main.findViewById(R.id.buttonPM);

        // logged out: the tab asks to log in
        pm.performClick();
        // Runs the main looper's pending work so the login prompt is shown before it is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View prompt = main.findViewById(R.id.layoutLoginPrompt);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        main.findViewById(R.id.buttonLogin).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // logged in, on the city tab: a message from Alice arrives through the poll and lights the badge
        AppContext.getInstance().setUser(bob);
        // The city tab is switched to so that arriving messages show as the badge rather than in
        // the list.
        main.findViewById(R.id.buttonAudio).performClick();
        sendFromElsewhere(alice, bob, "hello bob");
        sendFromElsewhere(alice, bob, "are you there");
        // refresh polls at once instead of waiting for the 20 s interval.
        PrivateMessageManager.getInstance().refresh();
        TestSupport.await("badge", () -> shadowOf(pm.getDrawable()).getCreatedFromResId() == R.drawable.button_message_new);
        // Two new messages give a count of 2.
        assertEquals(2, AppContext.getInstance().getLaunchCount());

        // the tab lists the conversation; showing it clears the badge and the count
        pm.performClick();
        TestSupport.await("conversation row", () -> shows(main.findViewById(R.id.layoutPrivateMessageSession), "are you there"));
        assertTrue(shows(main.findViewById(R.id.layoutPrivateMessageSession), "alice"));
        // Showing the conversation list resets the count to 0.
        assertEquals(0, AppContext.getInstance().getLaunchCount());
        // The ListView is the first child of the session layout. Its rows exist because the
        // shows() calls above laid it out.
        ListView sessions = (ListView) ((ViewGroup) main.findViewById(R.id.layoutPrivateMessageSession)).getChildAt(0);
        sessions.getChildAt(0).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(PrivateMessagerActivity.class.getName(), chat.getComponent().getClassName());
        // The chat intent carries Alice as the partner, as openChat builds it.
        User with = chat.getBundleExtra("bundle").getParcelable(PrivateMessagerActivity.EXTRA_USER);
        assertEquals(alice.getUserId(), with.getUserId());
    }

    @Test
    public void aSentMessageReachesTheOtherUserWhoseOpenChatShowsWhatArrives() throws Exception {
        Store store = TestSupport.backend();
        User alice = Fixtures.user(store, "alice", 0), bob = Fixtures.user(store, "bob", 0);

        // Alice writes to Bob in the chat screen: it is shown and sent
        AppContext.getInstance().setUser(alice);
        PrivateMessagerActivity aliceChat = openChat(bob);
        EditText input = aliceChat.findViewById(R.id.editTextMessage);
        input.setText("see you at the gate");
        // The send action on the keyboard triggers sending, just like the send key.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // The message is shown at once and the input is cleared, before the server confirms
        // anything.
        assertTrue(shows(aliceChat.findViewById(R.id.listViewMessage), "see you at the gate"));
        assertEquals("", input.getText().toString());
        TestSupport.await("sent", () -> {
            synchronized (store) {
                // getOrDefault gives an empty list while Bob has no inbox yet. The scan runs under
                // the store lock and checks both the text and the sender.
                for (JSONObject m : store.inbox.getOrDefault((long) bob.getUserId(), List.of()))
                    if (m.optString("text").equals("see you at the gate") && m.optLong("from_uid") == alice.getUserId()) return true;
            }
            return false;
        });
        aliceChat.finish();

        // Bob's device polls, stores the session and opens the chat with the message in it
        AppContext.getInstance().setUser(bob);
        PrivateMessageManager.getInstance().refresh();
        // A session is keyed by receiver, sender and session id 0, and it exists only after the
        // poll has stored it.
        TestSupport.await("stored", () -> OfflineChatDao.findSession(bob.getUserId(), alice.getUserId(), 0) != null);
        ConversationInfo session = OfflineChatDao.findSession(bob.getUserId(), alice.getUserId(), 0);
        // The one message from Alice counts as unread.
        assertEquals(1, session.getUnreadCount());
        PrivateMessagerActivity bobChat = openChat(alice);
        ListView list = bobChat.findViewById(R.id.listViewMessage);
        TestSupport.await("shown", () -> shows(list, "see you at the gate"));

        // while the chat is open, the next message that arrives is shown in it
        sendFromElsewhere(alice, bob, "I am here");
        // The open chat shows a message as soon as a poll stores it, without being reopened.
        PrivateMessageManager.getInstance().refresh();
        TestSupport.await("new message in the open chat", () -> shows(list, "I am here"));
        // the profile tab shows Alice as the server knows her
        bobChat.findViewById(R.id.imageButtonUser).performClick();
        TestSupport.await("profile", () -> shows(bobChat.findViewById(R.id.layoutProfile), "注册日期"));
        // The date must not be the zero-timestamp default, which shows the profile was filled from
        // the server's data.
        assertTrue(!shows(bobChat.findViewById(R.id.layoutProfile), "注册日期: 1970"));
    }

    @Test
    public void downloadWorkerStoresNewMessagesAndCountsThem() throws Exception {
        Store store = TestSupport.backend();
        User alice = Fixtures.user(store, "alice", 0), bob = Fixtures.user(store, "bob", 0);
        PrivateMessageManager.getInstance().pause(); // the app's own poll would take them first
        AppContext.getInstance().setUser(bob);
        sendFromElsewhere(alice, bob, "first");
        sendFromElsewhere(alice, bob, "second");
        // TestWorkerBuilder with Runnable::run builds the worker to run on this thread, so doWork
        // finishes before the assertions.
        androidx.work.Worker worker = androidx.work.testing.TestWorkerBuilder.from(AppContext.getInstance().getApp(),
                com.teltania.android.app_core.worker.DownloadPrivateMessageWorker.class, Runnable::run).build();
        assertEquals(androidx.work.ListenableWorker.Result.success(), worker.doWork());
        ConversationInfo session = OfflineChatDao.findSession(bob.getUserId(), alice.getUserId(), 0);
        assertEquals(2, session.getUnreadCount());
        // The session's draft holds the text of the newest message.
        assertEquals("second", session.getDraft());
        // The worker also adds both messages to the new-message count, giving 2.
        assertEquals(2, AppContext.getInstance().getLaunchCount());
    }

    @Test
    public void aTextThatFailsToSendIsResent() throws Exception {
        Store store = TestSupport.backend();
        User alice = Fixtures.user(store, "alice", 0), bob = Fixtures.user(store, "bob", 0);
        AppContext.getInstance().setUser(alice);
        PrivateMessagerActivity chat = openChat(bob);
        ListView list = chat.findViewById(R.id.listViewMessage);
        EditText input = chat.findViewById(R.id.editTextMessage);
        // With reachable false the backend refuses the send, so the message is kept on the device
        // as failed.
        store.reachable = false;
        input.setText("lost on the way");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // The list is laid out before each check so the failed row, and its resend icon, exists.
        TestSupport.await("send failed", () -> laidOut(list).findViewById(R.id.imageViewResend).getVisibility() == View.VISIBLE);
        // Nothing reached Bob's inbox while the backend was unreachable.
        assertTrue(store.inbox.getOrDefault((long) bob.getUserId(), List.of()).isEmpty());

        store.reachable = true;
        // Clicking the resend icon on the failed row sends it again now that the backend is
        // reachable.
        list.findViewById(R.id.imageViewResend).performClick();
        TestSupport.await("resent", () -> !store.inbox.getOrDefault((long) bob.getUserId(), List.of()).isEmpty());
        // The icon disappears once the resend succeeds.
        TestSupport.await("sent", () -> laidOut(list).findViewById(R.id.imageViewResend).getVisibility() != View.VISIBLE);
    }

    @Test
    public void aPollStoresEveryNewMessageOfAStoredConversationWhateverTheirOrder() throws Exception {
        Store store = TestSupport.backend();
        User alice = Fixtures.user(store, "alice", 0), bob = Fixtures.user(store, "bob", 0);
        AppContext.getInstance().setUser(bob);
        sendFromElsewhere(alice, bob, "first");
        PrivateMessageManager.getInstance().refresh();
        // The first poll creates the stored conversation that the later messages join.
        TestSupport.await("stored", () -> OfflineChatDao.findSession(bob.getUserId(), alice.getUserId(), 0) != null);

        // the next poll lists the later of two new messages first
        long now = System.currentTimeMillis();
        // Messages are put straight into Bob's inbox with explicit timestamps, with the later one
        // first.
        store.deliver(bob.getUserId(), new JSONObject().put("type", 1).put("text", "third").put("ts", now + 2000).put("from_uid", alice.getUserId()).put("prod_id", 0));
        store.deliver(bob.getUserId(), new JSONObject().put("type", 1).put("text", "second").put("ts", now + 1000).put("from_uid", alice.getUserId()).put("prod_id", 0));
        PrivateMessageManager.getInstance().refresh();
        // The wait ends only when the latest time equals the newest timestamp, now + 2000,
        // whatever the order the messages were listed in.
        TestSupport.await("second poll stored", () -> OfflineChatDao.findSession(bob.getUserId(), alice.getUserId(), 0).getLatestTime() == now + 2000);
        // One earlier message plus two new ones give 3 unread.
        assertEquals(3, OfflineChatDao.findSession(bob.getUserId(), alice.getUserId(), 0).getUnreadCount());
    }
}
