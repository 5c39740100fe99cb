package com.teltania.android.app_core.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.api.PostApi;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.post.activity.PostViewActivity;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.site.activity.SitePostViewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import backend.Store;

/** Reading a post from the stand-in: its comments, writing one and replying to it, liking. */
@RunWith(RobolectricTestRunner.class)
public class PostViewTest {

    static void say(Application app, String text) {
        EditText input = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.editText);
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    static List<JSONObject> comments(Store store, long postId) {
        synchronized (store) { return store.comments.getOrDefault(postId, List.of()); }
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
        PostViewActivity view = Robolectric.buildActivity(PostViewActivity.class, open).setup().get();
        View root = view.getWindow().getDecorView();
        TestSupport.await("post shown", () -> !PostFixtures.shown(root, post.getContent()).isEmpty());

        view.findViewById(R.id.layoutLeaveComment).performClick();
        say(app, "Magic at night");
        TestSupport.await("comment stored", () -> comments(store, id).size() == 1);
        TestSupport.await("comment shown", () -> !PostFixtures.shown(root, "Magic at night").isEmpty());
        assertEquals("1", ((TextView) view.findViewById(R.id.textViewNumComments)).getText().toString());

        // A reply to the new comment names the comment's id on the server.
        view.findViewById(R.id.layoutPostComments).findViewById(R.id.textViewTimestamp).performClick();
        say(app, "Agreed");
        TestSupport.await("reply stored", () -> comments(store, id).size() == 2);
        assertEquals(comments(store, id).get(0).getLong("ID"), comments(store, id).get(1).getLong("REPLY_TO_COMMENT_ID"));

        TextView likes = view.findViewById(R.id.textViewNumLikes);
        view.findViewById(R.id.layoutLike).performClick();
        assertEquals("1", likes.getText().toString());
        view.findViewById(R.id.layoutLike).performClick();
        assertEquals("0", likes.getText().toString());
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
}
