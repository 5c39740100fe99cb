package com.teltania.android.app_core.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.activity.MyPostActivity;
import com.teltania.android.app_core.api.PostApi;
import com.teltania.android.app_core.api.SiteApi;
import com.teltania.android.app_core.dao.CityDao;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.post.model.Post;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backend.Store;

/** My posts: the stand-in's posts of the signed-in user under their site and scene, page after page to the end. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h6000dp")
public class MyPostsTest {

    @Test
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
