/*
 * Drives the scene page's like, report, check-in, contribute and exhibit-code actions through
 * Robolectric and checks what reaches the backend Store. Each test reuses ScenePlayerTest.setUp
 * for the metadata, shadow media info and bound audio service, then signs in a fixture user whose
 * id is used to pick out the recorded events. Buttons are clicked on the live activity and the
 * main looper is idled so posted work runs. Queued uploads are then run directly with
 * WorkManager's test builders, so their effect on the Store can be read synchronously at the end
 * of each test.
 */
package com.teltania.android.app_core.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.EditText;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.TestWorkerBuilder;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.api.SiteApi;
import com.teltania.android.app_core.dao.DaoScene;
import com.teltania.android.app_core.dao.SiteDao;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.pay.Fixtures;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.site.activity.AGCodeInputActivity;
import com.teltania.android.app_core.site.activity.CreateSceneCommentActivity;
import com.teltania.android.app_core.site.activity.SceneActivity;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.worker.PostUploadWorker;
import com.teltania.android.app_core.worker.UserEventUploadWorker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.concurrent.Executors;

import backend.Store;

/** The scene page's own actions against the stand-in: like, report, contribute, exhibit code. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScenePlayerTest.SpeedKeepingPlayer.class)
public class SceneActionsTest {
    /**
     * Backend Store whose events list and posts map are read here; every read is done while
     * holding the Store's own monitor.
     */
    Store store;
    User user;

    @Before
    public void setUp() throws Exception {
        // A throwaway ScenePlayerTest instance performs the shared preparation, including binding
        // the static service that ScenePlayerTest.dataSource reads in the last test.
        new ScenePlayerTest().setUp();
        store = TestSupport.backend();
        // The fixture user's id is what sentEvents compares against target3, so events recorded
        // for any other user are ignored.
        user = Fixtures.user(store, "visitor", 0);
        // Set before any page opens, so check-in and contribute act for this user;
        // ScenePlayerTest, with no user set, shows a guest getting a sign-in dialog instead.
        AppContext.getInstance().setUser(user);
    }

    /** The events of this user that reached the stand-in, as "name site/scene". */
    ArrayList<String> sentEvents() {
        ArrayList<String> found = new ArrayList<>();
        // Iteration happens under the same lock as any other code that synchronizes on the Store,
        // so the list can't change mid-loop from such code.
        synchronized (store) {
            // A matching event becomes, for example, "scene_like 102/2": the event name, then
            // target and target2 joined by a slash.
            for (JSONObject e : store.events)
                if (e.optInt("target3") == user.getUserId()) found.add(e.optString("event") + " " + e.optString("target") + "/" + e.optString("target2"));
        }
        return found;
    }

    @Test
    public void aLikeAfterSomeListeningAndAReportReachTheServerAsTheUsersEvents() throws Exception {
        // Scene 2 of site 102, opened with play-after-open on and auto-play and lock off, so
        // playback starts without a tap.
        SceneActivity a = ScenePlayerTest.open(102, 2, true, false, false).get();
        ScenePlayerTest.awaitState(a, PlaybackStateCompat.STATE_PLAYING);
        View feedback = a.findViewById(R.id.layoutFeedback);
        assertEquals(View.GONE, feedback.getVisibility());
        // Seven seconds of simulated time gives a margin past the 6 s of listening that the
        // assertion message names.
        AutoPlayTest.run(7);
        assertEquals("the feedback row after 6 s of listening", View.VISIBLE, feedback.getVisibility());
        a.findViewById(R.id.buttonLike).performClick();
        // Two seconds on the main looper lets the like's posted and delayed UI work run before the
        // row's visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(View.GONE, feedback.getVisibility());

        a.findViewById(R.id.buttonReport).performClick();
        // The report dialog is an androidx AlertDialog, so it is fetched through ShadowDialog and
        // cast to that type rather than through ShadowAlertDialog.
        androidx.appcompat.app.AlertDialog report = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) report.findViewById(R.id.editText)).setText("The bell has been moved");
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the report's callback run, so the reported badge can become visible before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.badgeReported).getVisibility());

        // The worker runs synchronously on a single-thread executor and sends the queued events to
        // the Store; the expected list is ordered, so the like must be queued and sent before the
        // report.
        assertEquals(ListenableWorker.Result.success(), TestWorkerBuilder.from(AppContext.getInstance().getApp(),
                UserEventUploadWorker.class, Executors.newSingleThreadExecutor()).build().doWork());
        assertEquals(java.util.List.of("scene_like 102/2", "scene_report 102/2"), sentEvents());
    }

    @Test
    public void checkInAndContributeMarkTheSceneAndTheContributionIsPublished() throws Exception {
        // Scene 1 opened without playing, since only the page's buttons matter here.
        SceneActivity a = ScenePlayerTest.open(102, 1, false, false, false).get();
        a.findViewById(R.id.buttonCheckIn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.badgeCheckedIn).getVisibility());

        a.findViewById(R.id.buttonContribute).performClick();
        // The contribute button starts CreateSceneCommentActivity for a result; the request is
        // captured and replayed into a real instance built from the same intent.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CreateSceneCommentActivity.class.getName(), started.intent.getComponent().getClassName());
        CreateSceneCommentActivity write = Robolectric.buildActivity(CreateSceneCommentActivity.class, started.intent).setup().get();
        // store.newId() makes the text unique, so the post can later be picked out of all posts by
        // its content alone.
        String text = "Worn steps at the base " + store.newId();
        ((EditText) write.findViewById(R.id.editText)).setText(text);
        write.findViewById(R.id.buttonSubmit).performClick();
        // A finishing writer shows the submit went through; its result code and intent are then
        // delivered to the scene page as the answer to its request.
        assertTrue(write.isFinishing());
        shadowOf(a).receiveResult(started.intent, shadowOf(write).getResultCode(), shadowOf(write).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.badgeContributed).getVisibility());

        // The result intent carries the saved Post under POST; its local id is the input
        // PostUploadWorker uses to find the post to send.
        Post saved = shadowOf(write).getResultIntent().getParcelableExtra("POST");
        Data input = new Data.Builder().putInt("POST_LOCAL_ID", saved.getLocalId()).build();
        assertEquals(ListenableWorker.Result.success(), ((Worker) TestListenableWorkerBuilder.from(AppContext.getInstance().getApp(),
                PostUploadWorker.class).setInputData(input).build()).doWork());
        // If no post has this content, sent stays null and the next line throws a
        // NullPointerException instead of an assertion failure.
        JSONObject sent = null;
        synchronized (store) {
            for (JSONObject p : store.posts.values()) if (text.equals(p.optString("CONTENT"))) sent = p;
        }
        // Site 102, scene 1 and the signed-in user's id together show the post was tied to the
        // scene it was written from.
        assertEquals(102, sent.getInt("SITE_ID"));
        assertEquals(1, sent.getInt("SCENE_ID"));
        assertEquals(user.getUserId(), sent.getInt("USER_ID"));
    }

    @Test
    public void anExhibitCodeLeadsToItsSceneWhichThenPlays() throws Exception {
        // An indoor site: its exhibits have codes and no positions, so the page offers the keypad instead of the radar.
        SiteApi.loadSiteMeta(102, null);
        // These scene objects are changed only in this list, which then goes into the bundle the
        // page is built from.
        ArrayList<Scene> scenes = DaoScene.getSceneList(SiteDao.getSite(102));
        for (Scene s : scenes) {
            s.setLatitude(0);
            s.setLongitude(0);
            // Each scene gets category 40 plus its id, so scene 2 gets 42, the code the keypad
            // answer below stands for.
            s.setCategory(String.valueOf(40 + s.getId()));
        }
        Bundle b = new Bundle();
        b.putParcelable("SITE", SiteDao.getSite(102));
        b.putParcelableArrayList("SCENE_LIST", scenes);
        b.putInt("SCENE_ID", 1);
        // Built directly rather than with open(), which would put the unchanged DAO list in the
        // bundle.
        SceneActivity a = Robolectric.buildActivity(SceneActivity.class, new Intent().putExtra("bundle", b)).setup().get();
        View keypad = a.findViewById(R.id.buttonAgCode);
        assertEquals(View.VISIBLE, keypad.getVisibility());
        keypad.performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(AGCodeInputActivity.class.getName(), started.intent.getComponent().getClassName());

        // The keypad (ExhibitCodeTest) answers with the scene of code 42.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("SITE_ID", 102).putExtra("SCENE_ID", 2));
        // Three hundred milliseconds on the main looper lets the page act on the keypad result
        // before the player state is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        ScenePlayerTest.awaitState(a, PlaybackStateCompat.STATE_PLAYING);
        assertEquals("Bell Room", AutoPlayTest.currentTitle(a));
        // The streamed path names site 102 and scene 2, so the code led to that scene's audio and
        // not to scene 1, which the page opened on.
        assertTrue(ScenePlayerTest.dataSource().contains("/audio/102/2?"));
    }
}
