package com.teltania.android.app_core.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.activity.MyPostActivity;
import com.teltania.android.app_core.api.PostApi;
import com.teltania.android.app_core.api.SiteApi;
import com.teltania.android.app_core.dao.CityDao;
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

/** Lists of posts: a site's comment list (pages to the end, hears likes given on the post screen, takes a comment) and my posts. */
@RunWith(RobolectricTestRunner.class)
public class PostListsTest {
    static TextView first(View root, int id) {
        List<View> all = new ArrayList<>();
        PostFixtures.collect(root, View.class, all);
        return (TextView) all.stream().filter(v -> v.getId() == id).findFirst().get();
    }

    @Test
    @Config(qualifiers = "w360dp-h2000dp")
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

        // Opened again without the server, the list shows the page it keeps.
        store.reachable = false;
        try {
            SiteCommentActivity offline = Robolectric.buildActivity(SiteCommentActivity.class, open).setup().get();
            TestSupport.await("kept page", () -> !PostFixtures.shown(offline.getWindow().getDecorView(), "Canal note 10.").isEmpty());
        } finally {
            store.reachable = true;
        }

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

    @Test
    @Config(qualifiers = "w360dp-h6000dp")
    public void myPostsArePagedToTheEnd() throws Exception {
        Store store = TestSupport.backend();
        User user = PostFixtures.login(store, "my-posts@mail.example");
        // The sites of Lumora in the local database, as the start and the city screen leave them.
        SiteApi.loadMetaV2();
        SiteApi.loadCityMeta(CityDao.listCities().stream().filter(c -> c.getName().equals("Lumora")).findFirst().get());
        for (int i = 0; i < 11; i++) {
            Post post = new Post();
            post.setContent("Note " + i + " of the day");
            post.setSiteId(101);
            post.setSceneId(1);
            PostApi.publishPost(post, user.getLoginToken());
        }

        MyPostActivity mine = Robolectric.buildActivity(MyPostActivity.class).setup().get();
        View root = mine.getWindow().getDecorView();
        TestSupport.await("second page", () -> !PostFixtures.shown(root, "Note 0 of the day").isEmpty());
        for (int i = 0; i < 11; i++) assertEquals(1, PostFixtures.shown(root, "Note " + i + " of").size());
        assertTrue(PostFixtures.shown(root, "正在从服务器加载").isEmpty());
    }
}
