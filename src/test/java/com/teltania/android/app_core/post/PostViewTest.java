/*
 * Robolectric tests that open a published post on its reading screens and drive them by clicks,
 * then check both the views and the test backend `Store`. The post is published through `PostApi`
 * and opened by its GUID. Comments and replies typed into the popup are read back from
 * `store.comments`. Likes are checked on screen and again after the event upload worker has run.
 * The product test first swaps in pass-through tab shadows, so that the real `TabHost` builds its
 * tab views.
 */
package com.teltania.android.app_core.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.api.PostApi;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.post.activity.PostViewActivity;
import com.teltania.android.app_core.post.activity.PostViewTypeProductActivity;
import com.teltania.android.app_core.post.model.Comment;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.share.PostLauncher;
import com.teltania.android.app_core.site.activity.SitePostViewActivity;
import com.teltania.android.app_core.worker.UserEventUploadWorker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import backend.Store;

/** Reading posts from the stand-in: comments written and replied to, likes, the site post screen, the product page with its tabs. */
@RunWith(RobolectricTestRunner.class)
public class PostViewTest {
    /**
     * Types into the latest popup window's `editText` and fires the send action, as the keyboard's
     * send key would. A popup must already be open, such as the one the leave-comment or timestamp
     * click opens, or `getLatestPopupWindow()` has nothing to give.
     */
    static void say(Application app, String text) {
        EditText input = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.editText);
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    /**
     * An empty list comes back for a post with no comments yet, so the size checks inside `await`
     * can poll before the first comment arrives. The lock matches the one the store's other
     * readers take.
     */
    static List<JSONObject> comments(Store store, long postId) {
        synchronized (store) { return store.comments.getOrDefault(postId, List.of()); }
    }

    /** The post's likes on the stand-in once the app's queued events are sent. */
    static int likesCounted(Store store, long postId) throws Exception {
        // Runs the upload worker's `doWork()` in place rather than waiting for `WorkManager`, so
        // the like events are sent before `NUM_LIKES` is read. The test fails right here if the
        // worker returns anything other than success.
        assertEquals(ListenableWorker.Result.success(), TestWorkerBuilder.from(RuntimeEnvironment.getApplication(),
                UserEventUploadWorker.class, Executors.newSingleThreadExecutor()).build().doWork());
        synchronized (store) { return store.posts.get(postId).getInt("NUM_LIKES"); }
    }

    @Test
    public void commentWrittenIsStoredShownAndRepliedToByItsServerIdAndLikesToggle() throws Exception {
        Store store = TestSupport.backend();
        Application app = RuntimeEnvironment.getApplication();
        User user = PostFixtures.login(store, "post-reader@mail.example");
        Post post = new Post();
        post.setContent("Lanterns over the canal " + store.newId());
        post.setSiteId(103);
        long id = PostApi.publishPost(post, user.getLoginToken());
        Intent open = new Intent(app, PostViewActivity.class).putExtra("POST_GUID", store.posts.get(id).getString("GUID"));
        // `setup()` runs create, start, resume and the first layout, so the header's position and
        // size can be measured below.
        PostViewActivity view = Robolectric.buildActivity(PostViewActivity.class, open).setup().get();
        View root = view.getWindow().getDecorView();
        TestSupport.await("post shown", () -> !PostFixtures.shown(root, post.getContent()).isEmpty());
        // One bar, its own header, and the post starts below it.
        assertNull(view.getSupportActionBar());
        ViewGroup top = view.findViewById(R.id.layoutRoot);
        // The header is taken as the last child of `layoutRoot`. For example, with the header at
        // y=0 and a height of 56, the nick's top must be at 56 or lower down the screen, so the
        // header never covers it.
        View header = top.getChildAt(top.getChildCount() - 1);
        int[] headerAt = new int[2], nickAt = new int[2];
        header.getLocationOnScreen(headerAt);
        view.findViewById(R.id.textViewNick).getLocationOnScreen(nickAt);
        assertTrue(nickAt[1] >= headerAt[1] + header.getHeight());

        view.findViewById(R.id.layoutLeaveComment).performClick();
        say(app, "Magic at night");
        // Waits on the server first and then on the screen, because the comment appears in the
        // list only after it has been stored.
        TestSupport.await("comment stored", () -> comments(store, id).size() == 1);
        TestSupport.await("comment shown", () -> !PostFixtures.shown(root, "Magic at night").isEmpty());
        // The visible comment count follows the new comment, going from nothing to "1".
        assertEquals("1", ((TextView) view.findViewById(R.id.textViewNumComments)).getText().toString());

        // A reply to the new comment names the comment's id on the server.
        view.findViewById(R.id.layoutPostComments).findViewById(R.id.textViewTimestamp).performClick();
        say(app, "Agreed");
        TestSupport.await("reply stored", () -> comments(store, id).size() == 2);
        // The reply is the second stored comment. Its `REPLY_TO_COMMENT_ID` must equal the `ID`
        // the server gave the first comment, not a local id.
        assertEquals(comments(store, id).get(0).getLong("ID"), comments(store, id).get(1).getLong("REPLY_TO_COMMENT_ID"));

        TextView likes = view.findViewById(R.id.textViewNumLikes);
        // Two clicks on the like control toggle it on and then off again. Each state is checked on
        // screen, then on the server after the queued events are sent.
        view.findViewById(R.id.layoutLike).performClick();
        assertEquals("1", likes.getText().toString());
        assertEquals(1, likesCounted(store, id));
        view.findViewById(R.id.layoutLike).performClick();
        assertEquals("0", likes.getText().toString());
        assertEquals(0, likesCounted(store, id));
        // The reply is still on screen after the like clicks.
        assertFalse(PostFixtures.shown(root, "Agreed").isEmpty());
    }

    @Test
    public void sitePostScreenShowsThePostAndTakesAComment() throws Exception {
        Store store = TestSupport.backend();
        Application app = RuntimeEnvironment.getApplication();
        User first = PostFixtures.login(store, "site-post-first@mail.example");
        Post post = new Post();
        post.setContent("Bell tower stairs " + store.newId());
        post.setSiteId(102);
        long id = PostApi.publishPost(post, first.getLoginToken());

        // A second account logs in after the post is published, so the screen is opened under a
        // different login from the poster's.
        PostFixtures.login(store, "site-post-second@mail.example");
        Intent open = new Intent(app, SitePostViewActivity.class).putExtra("POST_GUID", store.posts.get(id).getString("GUID"));
        SitePostViewActivity view = Robolectric.buildActivity(SitePostViewActivity.class, open).setup().get();
        View root = view.getWindow().getDecorView();
        TestSupport.await("post shown", () -> !PostFixtures.shown(root, post.getContent()).isEmpty());
        view.findViewById(R.id.layoutLeaveComment).performClick();
        say(app, "I counted 213");
        TestSupport.await("comment stored", () -> comments(store, id).size() == 1);
        TestSupport.await("comment shown", () -> !PostFixtures.shown(root, "I counted 213").isEmpty());
    }

    /** Robolectric's own TabHost and TabSpec shadows keep tabs in a list and adds no tab views; this one lets the real TabHost run. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup { }

    /**
     * Has no methods, so none of `TabSpec`'s methods are replaced and its real code runs.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec { }

    /**
     * Applies the two pass-through shadows to this test only. Without them the tab widget has no
     * child views, and the title lookup below would find nothing.
     */
    @Test
    @Config(shadows = {RealTabHost.class, RealTabSpec.class})
    public void productPostShowsItsDescriptionAndBuyerReviews() throws Exception {
        Store store = TestSupport.backend();
        User seller = PostFixtures.login(store, "seller@mail.example");
        Post product = new Post();
        // Type 5 is the one this test uses for the page that shows tabs: the intent `PostLauncher`
        // starts below is built into `PostViewTypeProductActivity`.
        product.setType(5);
        product.setAddress("Silk scarf stall");
        product.setContent("Hand-dyed silk, three colours");
        int id = PostApi.publishPost(product, seller.getLoginToken());
        User buyer = PostFixtures.login(store, "buyer@mail.example");
        Comment review = new Comment();
        review.setPostId(id);
        review.setType(1);
        review.setScore(8);
        review.setText("Soft and bright");
        // One review from a second account, so the reviews tab's count is 1.
        PostApi.submitComment(review, buyer.getLoginToken());

        // A plain host activity only catches the intent `openPost` starts. This way the test
        // covers the launcher's choice of screen and the extras it sends, not a hand-made intent.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // `getPostsByIds` returns the posts keyed by id, so `get(id)` picks out the published
        // product.
        PostLauncher.openPost(host, PostApi.getPostsByIds(new ArrayList<>(List.of(id))).get(id), null, false);
        Intent opened = shadowOf(host).getNextStartedActivity();
        PostViewTypeProductActivity page = Robolectric.buildActivity(PostViewTypeProductActivity.class, opened).setup().get();
        View root = page.getWindow().getDecorView();
        TabHost tabs = page.findViewById(R.id.tabhost);
        // The third tab (index 2) shows the one review as "(1)" in its title.
        assertEquals("购买评论(1)", ((TextView) tabs.getTabWidget().getChildAt(2).findViewById(android.R.id.title)).getText().toString());
        TestSupport.await("description", () -> !PostFixtures.shown(root, "Hand-dyed silk").isEmpty());
        // The bottom bar is visible as soon as the page opens.
        assertEquals(View.VISIBLE, page.findViewById(R.id.layoutBottom).getVisibility());

        // Switching tabs loads their content: the seller's display name on tab 1 and the buyer's
        // review on tab 2. The address set on the product is checked at the end, after both
        // switches.
        tabs.setCurrentTab(1);
        TestSupport.await("seller", () -> !PostFixtures.shown(root, seller.getDisplayName()).isEmpty());
        tabs.setCurrentTab(2);
        TestSupport.await("buyer review", () -> !PostFixtures.shown(root, "Soft and bright").isEmpty());
        assertFalse(PostFixtures.shown(root, "Silk scarf stall").isEmpty());
    }
}
