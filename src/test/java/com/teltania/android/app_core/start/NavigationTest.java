/*
 * Robolectric tests cover the bottom bar's four tabs and the deep links that the launcher accepts,
 * using StartTest.launch and StartTest.started to reach the city list. content idles the main
 * looper and returns the fragment in the main content container. drawable returns the resource id
 * that an ImageButton's drawable was created from, so the selected-tab and new-message states are
 * checked by resource. link builds a VIEW intent from the app scheme plus a host and path. The
 * tests feed it to the running activity through newIntent, or build a cold start with it.
 * CitySiteListTest uses link as well.
 */
package com.teltania.android.app_core.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.activity.MainContentActivity;
import com.teltania.android.app_core.fragment.MainPrivateMessageFragment;
import com.teltania.android.app_core.post.activity.PostViewActivity;
import com.teltania.android.app_core.settings.CitySiteListFragment;
import com.teltania.android.app_core.settings.MainSettingFragment;
import com.teltania.android.app_core.settings.MainTranslationFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.Store;

/** The bottom bar with its four tabs, and the deep links that the launcher takes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp") // tall enough that every row of a city shows
public class NavigationTest {
    static Fragment content(MainContentActivity a) {
        // Idling first lets pending fragment transactions commit before the container is looked
        // up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.layoutMainContent);
    }

    static int drawable(MainContentActivity a, int button) {
        // For example, after launch buttonAudio is expected to report button_audio_selected.
        return shadowOf(((ImageButton) a.findViewById(button)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void eachTabOpensItsFirstScreenAndTheBarShowsNewMessages() {
        Store store = TestSupport.backend();
        ActivityController<MainContentActivity> c = StartTest.launch();
        MainContentActivity a = StartTest.started(c, store);
        assertTrue(content(a) instanceof CitySiteListFragment);
        assertEquals(R.drawable.button_audio_selected, drawable(a, R.id.buttonAudio));

        a.findViewById(R.id.buttonTranslate).performClick();
        assertTrue(content(a) instanceof MainTranslationFragment);
        // The fragment must be resumed and visible, not merely added.
        assertTrue(content(a).isResumed() && content(a).getView().isShown());
        assertEquals(R.drawable.button_translate_selected, drawable(a, R.id.buttonTranslate));

        // a new message while another tab is shown marks the messages button until that tab opens
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("ACTION_REPORT_NEW_PRIVATE_MESSAGE_RECEIVED"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The mark shows because the translate tab, not the messages tab, is open.
        assertEquals(R.drawable.button_message_new, drawable(a, R.id.buttonPM));
        a.findViewById(R.id.buttonPM).performClick();
        assertTrue(content(a) instanceof MainPrivateMessageFragment);
        assertTrue(content(a).getView().isShown());
        assertEquals(R.drawable.button_message_selected, drawable(a, R.id.buttonPM));

        a.findViewById(R.id.buttonAccount).performClick();
        assertTrue(content(a) instanceof MainSettingFragment);
        assertTrue(content(a).getView().isShown());
        // Opening the messages tab cleared the mark, so after leaving it the button shows the
        // plain button_message.
        assertEquals(R.drawable.button_message, drawable(a, R.id.buttonPM));
        assertEquals(R.drawable.button_account_selected, drawable(a, R.id.buttonAccount));

        a.findViewById(R.id.buttonAudio).performClick();
        assertTrue(content(a) instanceof CitySiteListFragment);
        TestSupport.await("the city list again", () -> StartTest.shownCity(a, store) != null);
    }

    static Intent link(MainContentActivity a, String hostAndPath) {
        // For example, the city host plus "/2" becomes the app scheme, "://", then that host and
        // path.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(a.getString(R.string.app_scheme) + "://" + hostAndPath));
    }

    @Test
    public void deepLinksLandOnTheirScreens() {
        Store store = TestSupport.backend();
        ActivityController<MainContentActivity> c = StartTest.launch();
        MainContentActivity a = StartTest.started(c, store);

        // the app is running (singleTask): the system hands each link to onNewIntent
        c.newIntent(link(a, a.getString(R.string.data_host_city) + "/2"));
        TestSupport.await("Brackenford by id", () -> StartTest.shownCity(a, store) == store.cities.get(2));
        c.newIntent(link(a, a.getString(R.string.data_host_city) + "/Osterhaven"));
        TestSupport.await("Osterhaven by title", () -> StartTest.shownCity(a, store) == store.cities.get(3));

        // Uri.encode keeps the space in the message, and the dialog must show the decoded text.
        c.newIntent(link(a, a.getString(R.string.data_host_redpack) + "/" + Uri.encode("红包 已到账")));
        assertTrue(TestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("红包 已到账"));
        ShadowDialog.getLatestDialog().dismiss();

        // The host alone, with no path, opens the messages tab.
        c.newIntent(link(a, a.getString(R.string.data_host_privatemessage)));
        assertTrue(content(a) instanceof MainPrivateMessageFragment);
        assertEquals(R.drawable.button_message_selected, drawable(a, R.id.buttonPM));

        // The path after "post/" becomes the POST_GUID extra of the started PostViewActivity.
        c.newIntent(link(a, "post/g-42"));
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(PostViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("g-42", started.getStringExtra("POST_GUID"));

        // a cold start with a link, once the notice is agreed: the city list under the link's screen
        StartTest.newProcess();
        // The cold start is built from the link intent itself, and the activity must stay open
        // rather than finish after handling it.
        ActivityController<MainContentActivity> cold = org.robolectric.Robolectric.buildActivity(MainContentActivity.class,
                link(a, a.getString(R.string.data_host_city) + "/3")).setup();
        TestSupport.await("Osterhaven on a cold start", () -> StartTest.shownCity(cold.get(), store) == store.cities.get(3));
        assertFalse(cold.get().isFinishing());
    }

    @Test
    public void aRedPacketLinkWithoutAMessageOpensNothing() {
        Store store = TestSupport.backend();
        ActivityController<MainContentActivity> c = StartTest.launch();
        MainContentActivity a = StartTest.started(c, store);
        // Keeps the latest dialog, so the identity check below shows that no new dialog appeared.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        c.newIntent(link(a, a.getString(R.string.data_host_redpack)));
        assertTrue(ShadowDialog.getLatestDialog() == before);
        // The content stays on the city list tab.
        assertTrue(content(a) instanceof CitySiteListFragment);
    }
}
