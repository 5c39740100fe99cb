package com.teltania.android.app_core.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.api.PostApi;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.post.activity.PostViewTypeProductActivity;
import com.teltania.android.app_core.post.model.Comment;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.share2.PostLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.ArrayList;
import java.util.List;

import backend.Store;

/** A product post opened from a list: description, seller and buyer-review tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ProductPostTest.RealTabHost.class, ProductPostTest.RealTabSpec.class})
public class ProductPostTest {

    /** Robolectric's own TabHost and TabSpec shadows keep tabs in a list and adds no tab views; this one lets the real TabHost run. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup { }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec { }

    @Test
    public void productPostShowsItsDescriptionAndBuyerReviews() throws Exception {
        Store store = TestSupport.backend();
        User seller = PostFixtures.login(store, "seller@mail.example");
        Post product = new Post();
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
        PostApi.submitComment(review, buyer.getLoginToken());

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PostLauncher.openPost(host, PostApi.getPostsByIds(new ArrayList<>(List.of(id))).get(id), null, false);
        Intent opened = shadowOf(host).getNextStartedActivity();
        PostViewTypeProductActivity page = Robolectric.buildActivity(PostViewTypeProductActivity.class, opened).setup().get();
        View root = page.getWindow().getDecorView();
        TabHost tabs = page.findViewById(R.id.tabhost);
        assertEquals("购买评论(1)", ((TextView) tabs.getTabWidget().getChildAt(2).findViewById(android.R.id.title)).getText().toString());
        TestSupport.await("description", () -> !PostFixtures.shown(root, "Hand-dyed silk").isEmpty());
        assertEquals(View.VISIBLE, page.findViewById(R.id.layoutBottom).getVisibility());

        tabs.setCurrentTab(2);
        TestSupport.await("buyer review", () -> !PostFixtures.shown(root, "Soft and bright").isEmpty());
        assertFalse(PostFixtures.shown(root, "Silk scarf stall").isEmpty());
    }
}
