/*
 * Tests the post lists against the backend Store. A site's comment list must page to the end, work
 * offline from the page it keeps, pick up likes given on the post screen, take comments and
 * replies, open posts and pictures, and refresh on a pull. My posts must put a local draft on top,
 * retry a failed next page and list new comments. The city list must show posts kept on the
 * device. Posts are published through PostApi with the signed-in user's token before each screen
 * opens. store.reachable is set to false to cut the backend off and is restored in a finally
 * block. A pull is simulated by calling SwipeRefreshLayout's private listener through reflection.
 */
package com.teltania.android.app_core.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.activity.MyPostActivity;
import com.teltania.android.app_core.api.PostApi;
import com.teltania.android.app_core.api.SiteApi;
import com.teltania.android.app_core.dao.CityDao;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.post.activity.PostViewActivity;
import com.teltania.android.app_core.post.activity.CityPostListActivity;
import com.teltania.android.app_core.imageviewer.ImageViewActivity;
import com.teltania.android.app_core.localpost.LocalPostDao;
import com.teltania.android.app_core.post.fragment.Image;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.post.model.PostImage;
import com.teltania.android.app_core.site.model.City;
import com.teltania.android.app_core.site.activity.SiteCommentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import backend.Store;

/**
 * Lists of posts: a site's comment list (pages to the end, hears likes given on the post screen, takes a comment and a
 * reply, opens a post and its picture, pulls to refresh), my posts (my unsent draft on top; a next page that failed is
 * retried by a tap), a city's posts kept on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class PostListsTest {
    /**
     * Casts whatever view() finds, so an id that belongs to a non-TextView throws
     * ClassCastException.
     */
    static TextView first(View root, int id) {
        return (TextView) view(root, id);
    }

    /**
     * Returns the first shown view with the id in depth-first order, which is usually the topmost
     * row's. Optional.get throws if no shown view has it.
     */
    static View view(View root, int id) {
        List<View> all = new ArrayList<>();
        PostFixtures.collect(root, View.class, all);
        return all.stream().filter(v -> v.getId() == id).findFirst().get();
    }

    /**
     * Twelve posts go to site 301. Only the last, newest one carries an image, and its remote key
     * is kept for the viewer check. The tall screen keeps many rows shown at once.
     */
    @Test
    @Config(qualifiers = "w360dp-h2000dp")
    public void listPagesToTheEndHearsLikesAndTakesAComment() throws Exception {
        Store store = TestSupport.backend();
        Application app = RuntimeEnvironment.getApplication();
        User user = PostFixtures.login(store, "canal-writer@mail.example");
        Post newest = null;
        PostImage image = new PostImage();
        image.setRemoteKey("ugc/postpic/canal" + store.newId());
        for (int i = 0; i < 12; i++) {
            newest = new Post();
            newest.setContent("Canal note " + i + ".");
            newest.setSiteId(301);
            if (i == 11) newest.addImage(image);
            PostApi.publishPost(newest, user.getLoginToken());
        }
        Intent open = new Intent(app, SiteCommentActivity.class).putExtra("SITE_ID", 301);
        SiteCommentActivity list = Robolectric.buildActivity(SiteCommentActivity.class, open).setup().get();
        View root = list.getWindow().getDecorView();
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        TestSupport.await("first page", () -> !PostFixtures.shown(root, "Canal note 10.").isEmpty());
        // Each check scrolls to the last item, which lets the list load the next page. The wait
        // ends when the oldest post, Canal note 0, is shown.
        TestSupport.await("last page", () -> {
            rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
            return !PostFixtures.shown(root, "Canal note 0.").isEmpty();
        });
        assertNotEquals(11, rows.getAdapter().getItemViewType(rows.getAdapter().getItemCount() - 1));
        // A divider between each two posts, on the second page too.
        assertEquals(11, IntStream.range(0, rows.getAdapter().getItemCount()).filter(i -> rows.getAdapter().getItemViewType(i) == 9).count());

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

        // A reply to the listed comment names the comment's id on the server.
        view(root, R.id.layoutComment).performClick();
        PostViewTest.say(app, "Same here");
        TestSupport.await("reply stored", () -> PostViewTest.comments(store, id).size() == 2);
        // Comments are listed in the order the store holds them. The reply, which is second, must
        // name the first comment's server ID as REPLY_TO_COMMENT_ID.
        assertEquals(PostViewTest.comments(store, id).get(0).getLong("ID"), PostViewTest.comments(store, id).get(1).getLong("REPLY_TO_COMMENT_ID"));
        TestSupport.await("reply listed", () -> !PostFixtures.shown(root, "Same here").isEmpty());

        // The post's text opens the post, its picture the viewer.
        view(root, R.id.textViewContent).performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(id, ((Post) opened.getParcelableExtra("POST")).getId());
        // The picture spans its row but for the row's indent (56dp + 8dp).
        assertEquals(rows.getWidth() - Math.round(64 * list.getResources().getDisplayMetrics().density), view(root, R.id.imageView1).getWidth());
        view(root, R.id.imageView1).performClick();
        Intent viewer = shadowOf(list).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertTrue(viewer.<Image>getParcelableArrayListExtra("IMAGE_LIST").get(0).url.contains(image.getRemoteKey()));

        // A post published meanwhile comes in with a pull.
        Post late = new Post();
        late.setContent("Late canal note");
        late.setSiteId(301);
        PostApi.publishPost(late, user.getLoginToken());
        // SwipeRefreshLayout.setRefreshing does not call the refresh listener, so the private
        // mListener field is read and onRefresh is called on it directly.
        Field pulled = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pulled.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pulled.get(list.findViewById(R.id.swiperefresh))).onRefresh();
        TestSupport.await("pulled in", () -> !PostFixtures.shown(root, "Late canal note").isEmpty());
    }

    /**
     * Twelve server posts plus a local type-6 draft by the same poster at site 102. After paging
     * to the end, each server note must appear exactly once: the draft on top must neither push
     * one out nor repeat one.
     */
    @Test
    @Config(qualifiers = "w360dp-h6000dp")
    public void myDraftOnTopOfASiteListHidesNoPostOfTheNextPage() throws Exception {
        Store store = TestSupport.backend();
        Application app = RuntimeEnvironment.getApplication();
        User user = PostFixtures.login(store, "harbour-writer@mail.example");
        for (int i = 0; i < 12; i++) {
            Post post = new Post();
            post.setContent("Harbour note " + i + ".");
            post.setSiteId(102);
            PostApi.publishPost(post, user.getLoginToken());
        }
        // A comment of mine on the site, still waiting for its upload.
        Post draft = new Post();
        draft.setType(6);
        draft.setPosterId(user.getUserId());
        draft.setContent("Unsent harbour note");
        draft.setSiteId(102);
        new LocalPostDao(AppContext.getInstance().getDatabase(0)).insertPost(draft);

        Intent open = new Intent(app, SiteCommentActivity.class).putExtra("SITE_ID", 102);
        SiteCommentActivity list = Robolectric.buildActivity(SiteCommentActivity.class, open).setup().get();
        View root = list.getWindow().getDecorView();
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        TestSupport.await("draft listed", () -> !PostFixtures.shown(root, "Unsent harbour note").isEmpty());
        TestSupport.await("last page", () -> {
            rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
            return !PostFixtures.shown(root, "Harbour note 0.").isEmpty();
        });
        for (int i = 0; i < 12; i++) assertEquals(1, PostFixtures.shown(root, "Harbour note " + i + ".").size());
    }

    /**
     * A like given in the list is counted once by the store. The like count is then set to 3
     * directly in the store, as if others had liked. A list opened again must show (3), and the
     * unlike must take it to (2), counting down from the shown number.
     */
    @Test
    public void unlikeInTheListAfterOthersLikedCountsDownFromTheShownCount() throws Exception {
        Store store = TestSupport.backend();
        Application app = RuntimeEnvironment.getApplication();
        User user = PostFixtures.login(store, "ferry-liker@mail.example");
        Post post = new Post();
        post.setContent("Ferry at noon.");
        post.setSiteId(103);
        long id = PostApi.publishPost(post, user.getLoginToken());
        Intent open = new Intent(app, SiteCommentActivity.class).putExtra("SITE_ID", 103);
        SiteCommentActivity list = Robolectric.buildActivity(SiteCommentActivity.class, open).setup().get();
        View root = list.getWindow().getDecorView();
        TestSupport.await("post listed", () -> !PostFixtures.shown(root, "Ferry at noon.").isEmpty());
        first(root, R.id.textViewNumLike).performClick();
        assertEquals(1, PostViewTest.likesCounted(store, id));

        // Two others like it meanwhile: the list opened again shows three, and my unlike leaves two.
        synchronized (store) { store.posts.get(id).put("NUM_LIKES", 3); }
        SiteCommentActivity again = Robolectric.buildActivity(SiteCommentActivity.class, open).setup().get();
        View root2 = again.getWindow().getDecorView();
        TestSupport.await("three likes", () -> "(3)".equals(first(root2, R.id.textViewNumLike).getText().toString()));
        first(root2, R.id.textViewNumLike).performClick();
        assertEquals("(2)", first(root2, R.id.textViewNumLike).getText().toString());
    }

    /** The sites of Lumora in the local database (as the start and the city screen leave them), and eleven posts of the user there. */
    static void elevenOfMine(User user, String text) throws Exception {
        SiteApi.loadMetaV2();
        SiteApi.loadCityMeta(CityDao.listCities().stream().filter(c -> c.getName().equals("Lumora")).findFirst().get());
        for (int i = 0; i < 11; i++) {
            Post post = new Post();
            post.setContent(text + i + " of the day");
            post.setSiteId(101);
            post.setSceneId(1);
            PostApi.publishPost(post, user.getLoginToken());
        }
    }

    /** My posts with eleven posts of a new user, whose next page failed while the backend was down. */
    static MyPostActivity myPostsWithAFailedNextPage(String email, String text) throws Exception {
        Store store = TestSupport.backend();
        elevenOfMine(PostFixtures.login(store, email), text);
        MyPostActivity mine = Robolectric.buildActivity(MyPostActivity.class).setup().get();
        View root = mine.getWindow().getDecorView();
        ListView rows = mine.findViewById(R.id.view_list);
        TestSupport.await("first page", () -> !PostFixtures.shown(root, text + "10 of").isEmpty());
        store.reachable = false;
        try {
            rows.setSelection(rows.getCount() - 1);
            TestSupport.await("retry offered", () -> !PostFixtures.shown(root, "加载失败，请点击重试").isEmpty());
        } finally {
            store.reachable = true;
        }
        return mine;
    }

    @Test
    public void aNextPageThatFailedIsRetriedByATap() throws Exception {
        MyPostActivity mine = myPostsWithAFailedNextPage("retry-posts@mail.example", "Step ");
        View root = mine.getWindow().getDecorView();
        ListView rows = mine.findViewById(R.id.view_list);
        View retry = PostFixtures.shown(root, "加载失败，请点击重试").get(0);
        while (retry.getId() != R.id.layoutContent) retry = (View) retry.getParent();
        retry.performClick();
        TestSupport.await("second page", () -> {
            rows.setSelection(rows.getCount() - 1);
            return !PostFixtures.shown(root, "Step 0 of").isEmpty();
        });
    }

    /**
     * After a pull, the failure row must go away, and plain scrolling must then load the rest down
     * to Pace 0.
     */
    @Test
    public void aPullAfterANextPageFailedPagesOnByScrolling() throws Exception {
        MyPostActivity mine = myPostsWithAFailedNextPage("pull-posts@mail.example", "Pace ");
        View root = mine.getWindow().getDecorView();
        ListView rows = mine.findViewById(R.id.view_list);
        Field pulled = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pulled.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pulled.get(mine.findViewById(R.id.swiperefresh))).onRefresh();
        TestSupport.await("first page again", () -> PostFixtures.shown(root, "加载失败，请点击重试").isEmpty());
        TestSupport.await("second page", () -> {
            rows.setSelection(rows.getCount() - 1);
            return !PostFixtures.shown(root, "Pace 0 of").isEmpty();
        });
    }

    @Test
    public void aCommentWrittenInMyPostsIsListedUnderThePost() throws Exception {
        Store store = TestSupport.backend();
        elevenOfMine(PostFixtures.login(store, "comment-posts@mail.example"), "Walk ");
        MyPostActivity mine = Robolectric.buildActivity(MyPostActivity.class).setup().get();
        View root = mine.getWindow().getDecorView();
        TestSupport.await("first page", () -> !PostFixtures.shown(root, "Walk 10 of").isEmpty());
        first(root, R.id.textViewNumComment).performClick();
        PostViewTest.say(RuntimeEnvironment.getApplication(), "Good pace today");
        TestSupport.await("comment listed", () -> !PostFixtures.shown(root, "Good pace today").isEmpty());
    }

    /**
     * The user has a site-page post (scene 0), eleven scene-1 posts and an unsent scene-1 draft.
     * Every note must appear exactly once, the site post too, with no loading row left. On screen,
     * the draft must sit above the newest note.
     */
    @Test
    @Config(qualifiers = "w360dp-h6000dp")
    public void myDraftIsOnTopAndMyPostsArePagedToTheEnd() throws Exception {
        Store store = TestSupport.backend();
        User user = PostFixtures.login(store, "my-posts@mail.example");
        // A comment of mine on the site page (scene 0), listed under the site.
        Post onSite = new Post();
        onSite.setContent("On the site page");
        onSite.setSiteId(101);
        PostApi.publishPost(onSite, user.getLoginToken());
        elevenOfMine(user, "Note ");
        // A scene comment of mine still waiting for its upload.
        Post draft = new Post();
        draft.setType(6);
        draft.setPosterId(user.getUserId());
        draft.setContent("Unsent note");
        draft.setSiteId(101);
        draft.setSceneId(1);
        new LocalPostDao(AppContext.getInstance().getDatabase(0)).insertPost(draft);

        MyPostActivity mine = Robolectric.buildActivity(MyPostActivity.class).setup().get();
        View root = mine.getWindow().getDecorView();
        TestSupport.await("second page", () -> !PostFixtures.shown(root, "Note 0 of the day").isEmpty());
        for (int i = 0; i < 11; i++) assertEquals(1, PostFixtures.shown(root, "Note " + i + " of").size());
        assertEquals(1, PostFixtures.shown(root, "On the site page").size());
        assertTrue(PostFixtures.shown(root, "正在从服务器加载").isEmpty());
        // Index 1 of getLocationOnScreen is the y coordinate, so a smaller value means higher on
        // screen.
        int[] unsent = new int[2], newest = new int[2];
        PostFixtures.shown(root, "Unsent note").get(0).getLocationOnScreen(unsent);
        PostFixtures.shown(root, "Note 10 of").get(0).getLocationOnScreen(newest);
        assertTrue(unsent[1] < newest[1]);
    }

    /**
     * A type-5 post tagged with the city name is published and then fetched by id before the city
     * screen opens. The list must show it without any other request made in this test.
     */
    @Test
    public void cityListShowsThePostsKeptOnTheDevice() throws Exception {
        Store store = TestSupport.backend();
        User user = PostFixtures.login(store, "city-seller@mail.example");
        Post post = new Post();
        post.setType(5);
        post.setCity("Veloria Bay");
        post.setSiteId(101);
        post.setContent("Boat tours at dawn");
        int id = PostApi.publishPost(post, user.getLoginToken());
        PostApi.getPostsByIds(new ArrayList<>(List.of(id)));

        City city = new City();
        city.setName("Veloria Bay");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), CityPostListActivity.class).putExtra("CITY", city);
        CityPostListActivity list = Robolectric.buildActivity(CityPostListActivity.class, open).setup().get();
        TestSupport.await("post listed", () -> !PostFixtures.shown(list.getWindow().getDecorView(), "Boat tours at dawn").isEmpty());
    }
}
