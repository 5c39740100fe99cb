/*
 * Shows the signed-in user's posts in a paged list fragment, with that user's unsent local drafts
 * placed at the top of the first page. The fragment's refresh and load-more callbacks start a
 * LoadPostsTask. The task merges the drafts with the server's page, attaches each post's scene and
 * hands the list back to the fragment. The activity field numDrafts is shared between the
 * callbacks and the task: the task sets it after each first-page load, and load-more subtracts it
 * to turn the fragment's index into a server page.
 */
package com.teltania.android.app_core.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.api.ApiErrors;
import com.teltania.android.app_core.api.PostApi;
import com.teltania.android.app_core.api.SiteApi;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.post.fragment.BasePostListFragment;
import com.teltania.android.app_core.post.fragment.PostListFragment;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.postupload.PostHelper;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.task.TaskResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class MyPostActivity extends AppCompatActivity {
    PostListFragment postListFragment;
    // unsent drafts on top of the first page; the server's paging does not count them
    int numDrafts = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_post);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyPostActivity.this.finish();
            }
        });
        // The fragment gets its listener before the transaction adds it, so its first refresh or
        // scroll already reaches this activity.
        postListFragment = new PostListFragment();
        postListFragment.setLoadMoreListener(new BasePostListFragment.OnLoadMoreListener() {
            @Override
            public void onLoadMore(int currPageIndex) {
                // The user is read again on each callback, so a logout between loads shows the
                // failure toast instead of sending a request without a token.
                User user = AppContext.getInstance().getUser();
                if (user != null) {
                    // Drafts shift the fragment's count, so they are taken off before asking the
                    // server: with 2 drafts and currPageIndex 5, page 3 is requested. If the
                    // result is 0, the task treats the call as a first page: drafts are reloaded
                    // and the list is replaced rather than appended.
                    LoadPostsTask.start(MyPostActivity.this, user.getLoginToken(), currPageIndex - numDrafts);
                } else {
                    Toast.makeText(MyPostActivity.this, "获取信息失败， 请重试", Toast.LENGTH_SHORT).show();
                    // Load-more failures use markLoadFailed and refresh failures use onLoadFailed,
                    // matching the page test in onPostExecute.
                    postListFragment.markLoadFailed();
                }
            }

            @Override
            public void onRefresh() {
                User user = AppContext.getInstance().getUser();
                if (user != null) {
                    LoadPostsTask.start(MyPostActivity.this, user.getLoginToken(), 0);
                } else {
                    Toast.makeText(MyPostActivity.this, "获取信息失败， 请重试", Toast.LENGTH_SHORT).show();
                    postListFragment.onLoadFailed();
                }
            }
        });

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.viewPostList, postListFragment);
        transaction.commit();
    }

    /**
     * Static, holding the activity only weakly, so a running request does not keep a closed screen
     * in memory; its result is then dropped.
     */
    static class LoadPostsTask extends AsyncTask<LoadPostsTask.LoadParams, Object, LoadPostsTask.LoadResult> {
        WeakReference<MyPostActivity> activityRef;

        private LoadPostsTask(MyPostActivity activity) {
            this.activityRef = new WeakReference<MyPostActivity>(activity);
        }

        static class LoadParams {
            String userToken;
            int page;
            LoadParams() {
                this.page = 0;
            }
        }

        /**
         * Non-static because it is created inside the task; code 0 means success, and posts and
         * hasMore are only set then.
         */
        class LoadResult extends TaskResult<LoadParams> {
            ArrayList<Post> posts;
            boolean hasMore;
        }

        /**
         * Each call runs a new task; nothing cancels or orders a task that is still running.
         */
        static LoadPostsTask start(MyPostActivity activity, String userToken, int page) {
            MyPostActivity.LoadPostsTask.LoadParams param = new MyPostActivity.LoadPostsTask.LoadParams();
            param.userToken = userToken;
            param.page = page;
            LoadPostsTask task = new LoadPostsTask(activity);
            task.execute(param);
            return task;
        }

        @Override
        protected LoadResult doInBackground(LoadParams... params) {
            MyPostActivity.LoadPostsTask.LoadParams param = params[0];

            LoadPostsTask.LoadResult result = new LoadPostsTask.LoadResult();
            // The params travel with the result so onPostExecute can tell a first page from a
            // later one.
            result.data = param;
            ArrayList<Post> tmpPosts = new ArrayList<>();
            // Holds scenes for this load only, keyed by site and scene id, so each distinct scene
            // is fetched once per load.
            Hashtable<String, Scene> tmpScenes = new Hashtable<>();
            User currentUser = AppContext.getInstance().getUser();
            if (currentUser != null) {
                if (param.page == 0) {
                    // unsent local drafts of the current user go first on the first page
                    List<Post> allPosts = PostHelper.loadLocalPosts();
                    for (Post post: allPosts) {
                        // Only posts with no server id (id <= 0), written by the current user and
                        // of type 6, are treated as drafts.
                        if (post.getId() <= 0 && post.getPosterId() == currentUser.getUserId() && post.getType() == 6) {
                            // Inserting at index 0 reverses the local order: local drafts A, B end
                            // up as B, A.
                            tmpPosts.add(0, post);
                        }
                    }
                }
            }
            boolean hasMore = true;
            try {
                // getMyPosts receives the list that already holds the drafts, and its return value
                // says whether further pages exist.
                hasMore = PostApi.getMyPosts(param.userToken, param.page, tmpPosts);
            } catch (ApiErrors.ApiException e) {
                Log.e("MyPostActivity", "Error reading local post list", e);
                result.code = 1;
                result.error = e;
                return result;
            }

            ArrayList<Post> posts = new ArrayList<>();
            for (Post post : tmpPosts) {
                // Site 3 and scene 7 give the key "3_7", shared by every post in that scene.
                String key = post.getSiteId() + "_" + post.getSceneId();
                Scene scene = tmpScenes.get(key);
                if (scene == null) {
                    try {
                        scene = SiteApi.getScene(post.getSiteId(), post.getSceneId());
                    } catch (ApiErrors.InvalidCouponException e) {
                        // An InvalidCouponException drops only this post; any other API error
                        // fails the whole page below.
                        continue;
                    } catch (ApiErrors.ApiException e) {
                        Log.e("MyPostActivity", "Error reading scene of post", e);
                        result.code = 1;
                        result.error = e;
                        return result;
                    }
                    // A null scene is not cached, so the next post with the same key asks the
                    // server again.
                    if (scene != null) {
                        tmpScenes.put(key, scene);
                    }
                }
                // Posts without a scene are left out of the returned list.
                if (scene != null) {
                    post.setScene(scene);
                    posts.add(post);
                }
            }

            result.code = 0;
            result.posts = posts;
            result.hasMore = hasMore;
            return result;
        }

        @Override
        protected void onPostExecute(LoadResult result) {
            // Runs on the main thread; a null activity means the screen is gone and the result is
            // discarded.
            MyPostActivity activity = this.activityRef.get();
            if (activity != null) {
                if (result.code != 0) {
                    Toast.makeText(activity, "获取信息失败， 请重试", Toast.LENGTH_SHORT).show();
                    // A page of 0 or less counts as a refresh, so its failure resets the whole
                    // list state, while a later page only marks the tail as failed.
                    if (result.data.page <= 0) {
                        activity.postListFragment.onLoadFailed();
                    } else {
                        activity.postListFragment.markLoadFailed();
                    }
                } else {
                    if (result.data.page <= 0) {
                        activity.numDrafts = 0;
                        // numDrafts is recounted from the posts that survived the scene lookup, so
                        // a draft dropped there does not shift later pages.
                        for (Post post : result.posts) if (post.getId() <= 0) activity.numDrafts++;
                        activity.postListFragment.replacePosts(result.posts, result.hasMore);
                    } else {
                        activity.postListFragment.appendPosts(result.posts, result.hasMore);
                    }
                }
            }
        }
    }
}
