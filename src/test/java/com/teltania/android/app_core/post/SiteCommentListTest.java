package com.teltania.android.app_core.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.api.PostApi;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.post.activity.PostViewActivity;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.site.activity.SiteCommentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import backend.Store;

/** A site's comment list: pages to the end, hears likes given on the post screen, takes a comment under a post. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class SiteCommentListTest {

    static TextView first(View root, int id) {
        List<View> all = new ArrayList<>();
        PicturePickerTest.collect(root, View.class, all);
        return (TextView) all.stream().filter(v -> v.getId() == id).findFirst().get();
    }

    @Test
    public void listPagesToTheEndHearsLikesAndTakesAComment() throws Exception {
        Store store = TestSupport.backend();
        Application app = RuntimeEnvironment.getApplication();
        User user = PostFixtures.login(store, "canal-writer@mail.example");
        Post newest = null;
        for (int i = 0; i < 11; i++) {
            newest = new Post();
            newest.setContent("Canal note " + i + ".");
            newest.setSiteId(301);
            PostApi.publishPost(newest, user.getLoginToken());
        }
        Intent open = new Intent(app, SiteCommentActivity.class).putExtra("SITE_ID", 301);
        SiteCommentActivity list = Robolectric.buildActivity(SiteCommentActivity.class, open).setup().get();
        View root = list.getWindow().getDecorView();
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        TestSupport.await("first page", () -> !PostFixtures.shown(root, "Canal note 10.").isEmpty());
        TestSupport.await("last page", () -> {
            rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
            return !PostFixtures.shown(root, "Canal note 0.").isEmpty();
        });
        assertNotEquals(11, rows.getAdapter().getItemViewType(rows.getAdapter().getItemCount() - 1));

        // A like given on the post screen reaches the list.
        rows.scrollToPosition(0);
        PostViewActivity post = Robolectric.buildActivity(PostViewActivity.class, new Intent(app, PostViewActivity.class).putExtra("POST", newest)).setup().get();
        post.findViewById(R.id.layoutLike).performClick();
        TestSupport.await("like shown in the list", () -> "(1)".equals(first(root, R.id.textViewNumLike).getText().toString()));

        first(root, R.id.textViewNumComment).performClick();
        PostViewTest.say(app, "Quiet water here");
        int id = newest.getId();
        TestSupport.await("comment stored", () -> PostViewTest.comments(store, id).size() == 1);
        TestSupport.await("comment listed", () -> !PostFixtures.shown(root, "Quiet water here").isEmpty());
        assertEquals("(1)", first(root, R.id.textViewNumComment).getText().toString());
    }
}
