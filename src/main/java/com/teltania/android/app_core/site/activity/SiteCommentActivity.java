/*
 * Shows one site's posts as a scrolling list, with reply, compose, image-viewing and like-count
 * updates. onCreate fills PostListAdapter with locally cached posts and then starts a background
 * PostListLoaderTask, whose result comes back through onListLoaded or onListLoadFailed. Paging
 * uses the same task with loadedCount as the offset, and it starts when the load-more row is
 * bound. The adapter flattens each Post into typed ListItem rows and keeps a parallel posts list,
 * while the activity and adapter share the loading flag and commentPosition. A local broadcast
 * receiver, registered in onCreate and unregistered in onDestroy, adjusts like counts on visible
 * footer rows.
 */
package com.teltania.android.app_core.site.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.activity.LoginActivity;
import com.teltania.android.app_core.api.PostApi;
import com.teltania.android.app_core.api.ApiErrors.ApiException2;
import com.teltania.android.app_core.site.comment.holder.CommentViewHolder;
import com.teltania.android.app_core.site.comment.holder.DividerHolder;
import com.teltania.android.app_core.site.comment.holder.DoubleImageHolder;
import com.teltania.android.app_core.site.comment.holder.FailHolder;
import com.teltania.android.app_core.site.comment.holder.LoadMoreHolder;
import com.teltania.android.app_core.site.comment.holder.PostFooterHolder;
import com.teltania.android.app_core.site.comment.holder.PostHeaderHolder;
import com.teltania.android.app_core.site.comment.holder.PostImagesViewHolder;
import com.teltania.android.app_core.site.comment.holder.PostMoreViewHolder;
import com.teltania.android.app_core.site.comment.holder.SceneImagesViewHolder;
import com.teltania.android.app_core.site.comment.holder.SingleImageHolder;
import com.teltania.android.app_core.site.comment.holder.SiteViewHolder;
import com.teltania.android.app_core.site.comment.holder.SofaViewHolder;
import com.teltania.android.app_core.imageviewer.ImageViewActivity;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.post.activity.PostViewActivity;
import com.teltania.android.app_core.post.fragment.Image;
import com.teltania.android.app_core.post.model.Comment;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.post.model.PostImage;
import com.teltania.android.app_core.share.CommentPopupWindow;
import com.teltania.android.app_core.postupload.PostHelper;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.util.PostFiles;
import com.teltania.android.app_core.util.ResourcePaths;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SiteCommentActivity extends AppCompatActivity implements CommentPopupWindow.OnCommentListener, CommentViewHolder.CommentListener, LoadMoreHolder.RetryListener {
    RecyclerView recyclerView;
    PostListAdapter adapter;
    SwipeRefreshLayout swipeRefreshLayout;
    LinearLayoutManager layoutManager;

    View closeButton;
    View composeLayout;

    /**
     * Read from the "SITE_ID" extra, 0 when absent, and copied into every LoadParams this activity
     * builds.
     */
    int siteId = 0;
    /**
     * site and scene come from intent parcelables and may be null; compose needs site, and the
     * site header row is added by setPosts only when both are non-null.
     */
    Site site = null;
    Scene scene = null;

    /**
     * Offset for the next page, counting only server posts; set in onListLoaded.
     */
    int loadedCount = 0;
    /**
     * Set true when a load starts and false when it succeeds or fails; onRetry and the load-more
     * row binding check it so only one page fetch runs at a time.
     */
    boolean loading = false;
    /**
     * Adapter position of the row whose reply popup was opened; -1 until the first onClick, and
     * read by onCommentAdded to find the post's footer.
     */
    int commentPosition = -1;
    PostLikeReceiver likeReceiver = new PostLikeReceiver(this);

    /**
     * Static nested class holding the activity through a WeakReference, so a registered receiver
     * does not keep a destroyed activity reachable.
     */
    static class PostLikeReceiver extends BroadcastReceiver {
        WeakReference<SiteCommentActivity> activityRef;

        public PostLikeReceiver(SiteCommentActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the two like actions are handled: liked adds 1 and unliked subtracts 1. A
            // missing POST_ID defaults to 0 and is ignored by the postId > 0 check.
            if ("ACTION_REPORT_POST_LIKED".equals(action) || "ACTION_REPORT_POST_UNLIKED".equals(action)) {
                int postId = intent.getIntExtra("POST_ID", 0);
                if (postId > 0) {
                    int like = 1;
                    if ("ACTION_REPORT_POST_UNLIKED".equals(action))
                        like = -1;
                    // Once the activity has been collected the broadcast is dropped.
                    SiteCommentActivity activity = activityRef.get();
                    if (activity != null) {
                        activity.adapter.updateLikeCount(postId, like);
                    }

                }
            }
        }
    }


    @Override
    public void onCommentError(Post post, Comment comment, int errorCode, String message) {

    }

    /**
     * Opens the reply popup for a post, or for a specific comment when comment is non-null. With
     * no logged-in user it instead shows a dialog whose positive button starts LoginActivity with
     * request code 1; nothing else happens until the user acts.
     */
    @Override
    public void onClick(int position, Post post, Comment comment) {
        if (AppContext.getInstance().getUser() == null) {
            AlertDialog.Builder  ab = new AlertDialog.Builder(this);

            ab.setMessage("\u60a8\u9700\u8981\u767b\u5f55\u540e\u624d\u80fd\u7559\u8a00");
            ab.setTitle("\u63d0\u793a");
            ab.setPositiveButton("\u73b0\u5728\u767b\u5f55", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent(SiteCommentActivity.this, LoginActivity.class);
                    startActivityForResult(intent, 1);
                }
            });

            ab.setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog dialog = ab.create();
            dialog.show();
            return;
        }

        // Stored before the popup opens so that onCommentAdded can later place the new comment row
        // under the same post.
        this.commentPosition = position;
        // With no comment, the reply target id is 0 and the nickname is empty, meaning a reply to
        // the post itself.
        CommentPopupWindow commentWindow = new CommentPopupWindow(post, (comment == null) ? 0 : comment.getCommentId(), (comment == null) ? "" : comment.getPosterNickname(), this);
        commentWindow.setListener(SiteCommentActivity.this);
        commentWindow.showAtLocation(recyclerView, Gravity.BOTTOM, 0, 0);
        // Posting with delay 0 runs the soft-keyboard toggle on a later pass of the main loop,
        // after showAtLocation has returned and the popup is on screen.
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 0);
    }
    /**
     * Updates the shared Post model first, so that when insertComment refreshes the footer row it
     * rebinds with the incremented reply count.
     */
    @Override
    public void onCommentAdded(Post post, Comment comment) {
        // Update post
        post.setNumReplies(post.getNumReplies() + 1);
        post.addComment(comment);

        adapter.insertComment(commentPosition, post, comment);
    }

    /**
     * Request code 1 is the login flow started from either dialog, and 2 is the compose screen
     * started by onComposeClicked. Only compose with result code 1 changes the list, by adding the
     * returned "POST" parcelable to the top.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1) {
            if (resultCode == 1) {
                Logger.i("SiteCommentActivity", "Activity Login Finish with code:" + resultCode);


            }
        } else {
            // result from CreateSceneCommentActivity
            if (requestCode == 2) {
                if (resultCode == 1) {
                    Post post = (Post)intent.getParcelableExtra("POST");
                    addNewPost(post);
                }
            }
        }
        Logger.i("SiteCommentActivity", "onActivityResult");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_comment);

        // Extras are read before any view or adapter work because setPosts reads site and scene
        // from the activity when it builds the header row.
        siteId = getIntent().getIntExtra("SITE_ID", 0);
        site = (Site)getIntent().getParcelableExtra("SITE");
        scene = (Scene)getIntent().getParcelableExtra("SCENE");

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swiperefresh);

        closeButton = (View)findViewById(R.id.imageViewClose);
        composeLayout = (View)findViewById(R.id.layoutCompose);

        closeButton.setClickable(true);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SiteCommentActivity.this.finish();
            }
        });
        composeLayout.setClickable(true);
        composeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onComposeClicked();
            }
        });

        // Item rows never change the RecyclerView's own size, so layout can skip re-measuring the
        // view on adapter changes.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);

        // specify an adapter
        adapter = new PostListAdapter(SiteCommentActivity.this);

        // Cached posts are shown at once with append false and hasMore false, so the list has a
        // header and content but no load-more row until the network result replaces it.
        ArrayList<Post> posts = PostApi.loadLocalSitePosts(siteId, 0);
        if ((posts != null) && (posts.size() > 0)) {
            adapter.setPosts(false, posts, false);
        }
        // The adapter is attached after the cached posts are set so that the first layout already
        // contains them.
        recyclerView.setAdapter(adapter);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshList();
            }
        });

        // setRefreshing(true) shows the spinner for this programmatic first load, because the
        // refresh listener only fires on a user swipe.
        swipeRefreshLayout.setRefreshing(true);
        refreshList();

        // register receiver listening to like/unlike actions
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_REPORT_POST_LIKED");
        intentFilter.addAction("ACTION_REPORT_POST_UNLIKED");
        LocalBroadcastManager.getInstance(this).registerReceiver(likeReceiver, intentFilter);
    }
    @Override
    protected void onDestroy() {
        // unregister receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(likeReceiver);

        super.onDestroy();
    }

    /**
     * Starts composing a new post for this site, but first requires a logged-in user, in the same
     * way as onClick, though with the appcompat dialog. With a site, CreateSceneCommentActivity
     * starts with request code 2 and site and scene packed into a Bundle under "bundle"; scene may
     * be null there. Without a site, only a toast is shown.
     */
    void onComposeClicked() {
        if (AppContext.getInstance().getUser() == null) {
            androidx.appcompat.app.AlertDialog.Builder ab = new androidx.appcompat.app.AlertDialog.Builder(this);

            ab.setMessage("\u60a8\u9700\u8981\u767b\u5f55\u4e4b\u540e\u624d\u80fd\u4f7f\u7528\u6b64\u529f\u80fd");
            ab.setTitle("\u63d0\u793a");
            ab.setPositiveButton("\u7acb\u5373\u767b\u5f55", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent(SiteCommentActivity.this, LoginActivity.class);
                    startActivityForResult(intent, 1);
                }
            });

            ab.setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            androidx.appcompat.app.AlertDialog dialog = ab.create();
            dialog.show();
            return;
        }

        if (site != null) {
            Intent intent = new Intent(this, CreateSceneCommentActivity.class);

            Bundle bundle = new Bundle();
            bundle.putParcelable("SITE", site);
            bundle.putParcelable("SCENE", scene);

            intent.putExtra("bundle", bundle);
            startActivityForResult(intent, 2);
        }else {
            Toast.makeText(this, "\u64cd\u4f5c\u5931\u8d25\uff0c\u8bf7\u9000\u51fa\u91cd\u8bd5", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * TextUtils.isEmpty is true for null as well as "", so a post without a guid does not open
     * PostViewActivity.
     */
    public void openPost(Post post) {
        if (TextUtils.isEmpty(post.getGuid()))
            return;
        Intent intent = new Intent(this, PostViewActivity.class);
        intent.putExtra("POST", post);
        startActivity(intent);
    }

    /**
     * Called from the retry row (type 13). It starts the next page and swaps the failed row for a
     * load-more row. Because loading is already true when that row binds, the binding does not
     * start a second fetch.
     */
    @Override
    public void onRetry() {
        if (!loading) {
            loadMoreList();
            adapter.showLoadMoreIndicator();
        }
    }

    /**
     * Posts with content format 1 open the full post view instead of the image viewer. Otherwise
     * each PostImage becomes an Image for ImageViewActivity, and index selects which image is
     * shown first.
     */
    public void openPostImages(Post post, int index) {

        if (post.getContentFormat() == 1) {
            openPost(post);
        } else {
            Logger.i("SiteCommentActivity", "doOpenPostImage");

            ArrayList<PostImage> imgList = post.getImages();
            ArrayList<Image> to = new ArrayList<Image>();

            Image newImg = null;
            PostFiles.getNewPostDir();

            for (PostImage img : imgList) {
                newImg = new Image();
                // Server posts (id > 0) use the regular URL, or the thumbnail URL when it is
                // empty, with rotation 0. Local drafts use a file under the new-post directory and
                // keep their stored rotation.
                if (post.getId() > 0) {
                    if (TextUtils.isEmpty(img.getRegularUrl())) {
                        newImg.url = img.getThumbnailUrl();
                    } else
                        newImg.url = img.getRegularUrl();
                    newImg.rotation = 0;
                } else {
                    // It's a local image
                    newImg.localPath = ResourcePaths.getNewPostFileByName(img.getImageUri()).getAbsolutePath();
                    newImg.rotation = img.getRotation();
                    Logger.i("SiteCommentActivity", "post img:" + newImg.localPath);
                }
                to.add(newImg);
            }

            Intent intent = new Intent(this, ImageViewActivity.class);
            intent.putParcelableArrayListExtra("IMAGE_LIST", to);
            intent.putExtra("IMAGE_INDEX", index);
            // The post text goes along so the viewer can show it with the images.
            intent.putExtra("TEXT", post.getContent());
            startActivity(intent);
        }
    }

    //------------------////-------------
    // List loading functions
    //------------------////-------------
    void refreshList() {
        // Offset 0 marks a full refresh; with it the task also merges the user's unsent drafts,
        // and onListLoaded replaces the whole list.
        loading = true;
        LoadParams params = new LoadParams();
        params.siteId = siteId;
        User user = AppContext.getInstance().getUser();
        if (user != null) {
            user.getLoginToken();
        }
        params.offset = 0;
        PostListLoaderTask loader = new PostListLoaderTask(this);
        loader.execute(params);
    }

    /**
     * Continues from loadedCount. The result is appended because onListLoaded passes offset > 0 as
     * the append flag, except when nothing has loaded and loadedCount is still 0.
     */
    void loadMoreList() {
        loading = true;
        LoadParams params = new LoadParams();
        params.siteId = siteId;
        User user = AppContext.getInstance().getUser();
        if (user != null) {
            user.getLoginToken();
        }
        params.offset = loadedCount;
        PostListLoaderTask loader = new PostListLoaderTask(this);
        loader.execute(params);
    }

    /**
     * Used for a post returned by the compose screen; the adapter places it above all existing
     * posts.
     */
    void addNewPost(Post post) {
        adapter.addPost(post);
    }

    /**
     * The offset tells which kind of load failed. Offset 0 lets the adapter either toast or show a
     * full-screen failure row. A paging failure replaces the load-more row with a retry row.
     */
    void onListLoadFailed(int offset) {
        swipeRefreshLayout.setRefreshing(false);
        loading = false;
        if (offset == 0) {
            adapter.showRefreshError();
        } else {
            adapter.showLoadMoreError();
        }
    }

    void onListLoaded(int offset, ArrayList<Post> posts, boolean hasMore) {
        // Next offset is this page's offset plus its server posts; local drafts (id <= 0) are not
        // counted. For example, offset 20 with 10 server posts gives 30.
        int serverCount = 0;
        for (Post post : posts) {
            if (post.getId() > 0)
                serverCount++;
        }
        loadedCount = offset + serverCount;
        // A result at offset 0 rebuilds the list, including the site header, while a later page is
        // appended after a divider.
        adapter.setPosts(offset>0, posts, hasMore);
        swipeRefreshLayout.setRefreshing(false);
        loading = false;
    }

    /**
     * Input to PostListLoaderTask; offset 0 means a refresh, and any other value is the number of
     * server posts already shown.
     */
    static class LoadParams {
        int siteId;
        int offset;
    }

    /**
     * resultCode 0 means success and 1 an API error; on error posts stays null and hasMore false,
     * and onPostExecute then calls onListLoadFailed.
     */
    static class LoadResult {
        LoadParams params;
        int resultCode;
        ArrayList<Post> posts;
        boolean hasMore;
    }

    /**
     * Fetches one page off the main thread. Results reach the activity only through the weak
     * reference and are dropped if it has been collected.
     */
    static class PostListLoaderTask extends AsyncTask<LoadParams, Object, LoadResult> {
        WeakReference<SiteCommentActivity> activityRef;
        public PostListLoaderTask(SiteCommentActivity activity) {
            activityRef = new WeakReference<SiteCommentActivity>(activity);
        }

        @Override
        protected LoadResult doInBackground(LoadParams... params) {
            LoadParams param = params[0];
            System.currentTimeMillis();

            LoadResult result = new LoadResult();
            result.params = param;

            ArrayList<Post> localPosts = new ArrayList<Post>();
            User user = AppContext.getInstance().getUser();

            // Drafts are merged only into the first page and only for a logged-in user. A draft is
            // kept when it is unsent (id <= 0), belongs to this user, is for this site and has
            // type 6.
            if (user != null && param.offset == 0) {
                ArrayList<Post> drafts = PostHelper.loadLocalPosts();
                for (Post draft : drafts) {
                    if ((draft.getId() <= 0) && (draft.getPosterId() == user.getUserId()) && (draft.getSiteId() == param.siteId) && (draft.getType() == 6)) {
                        // Inserting at index 0 reverses the order from loadLocalPosts; drafts A,
                        // B, C come out as C, B, A.
                        localPosts.add(0, draft);
                    }
                }
            }

            ArrayList<Post> serverPosts = new ArrayList<Post>();
            int category = 0;
            try {
                // getSiteScenePosts fills serverPosts for this page and returns whether more pages
                // exist; category is fixed at 0.
                boolean hasMore = PostApi.getSiteScenePosts(param.siteId, category, param.offset, serverPosts);
                result.hasMore = hasMore;
            } catch (ApiException2 e) {
                Logger.e("ListLoaderTask", "Error reading remote post list", e);
                result.resultCode = 1;
                return result;
            }

            ArrayList<Post> filteredPosts = new ArrayList<Post>();

            // Drafts come first, ahead of the server posts; localPosts is empty for any non-zero
            // offset anyway.
            if (param.offset == 0) filteredPosts.addAll(localPosts);
            for (Post serverPost : serverPosts) {
                Logger.i("ListLoaderTask", "serverPostFound, id:" + serverPost.getId() + ",type:" + serverPost.getType());
                filteredPosts.add(serverPost);
            }
            result.posts = filteredPosts;

            result.resultCode = 0;

            System.currentTimeMillis();
            return result;

        }
        /**
         * Runs on the main thread, so it can call the activity methods that touch the adapter and
         * views directly.
         */
        @Override
        protected void onPostExecute(LoadResult result) {
            if (result.resultCode == 0) {
                SiteCommentActivity activity = activityRef.get();
                if (activity != null) {
                    activity.onListLoaded(result.params.offset, result.posts, result.hasMore);
                }
            } else {
                SiteCommentActivity activity = activityRef.get();
                if (activity != null) {
                    activity.onListLoadFailed(result.params.offset);
                }
            }
        }

    }


    // View types: 1 site, 2 post header, 3 single image, 4 two images, 5 and 51 three images,
    // 6 post footer, 7 comment, 8 more comments, 9 divider, 10 empty list,
    // 11 load more, 12 refresh failed, 13 load more failed
    static class ListItem {
        /**
         * Holds the Post for post rows and the Site for type 1; extra holds the Scene, the
         * starting image index, or the Comment. Divider, empty, load-more and failure rows carry
         * no data.
         */
        int type;
        Object data;
        Object extra;
    }
    /**
     * items is the flat row list the RecyclerView shows; posts lists the posts present in it, with
     * newest additions at the front.
     */
    static class PostListAdapter extends RecyclerView.Adapter {
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        // keep existing posts
        ArrayList<Post> posts = new ArrayList<Post>();
        WeakReference<SiteCommentActivity> activityRef;

        /**
         * Turns one post into rows: header, image rows, footer, then its comments and an optional
         * more-comments row. Null images give no image rows, and an empty image list also gives
         * none unless content format is 1.
         */
        private ArrayList<ListItem> buildItems(Post post) {
            ArrayList<ListItem> newItems = new ArrayList<ListItem>();

            ListItem headerItem = new ListItem();
            headerItem.type = 2;
            headerItem.data = post;
            newItems.add(headerItem);

            if (post.getImages() != null) {
                // Format 1 or one image gives a single-image row. Two images give one double row
                // from index 0; three give one type 51 row. Four give double rows starting at 0
                // and 2, and more than four give a type 5 row for every third index, so 7 images
                // produce rows starting at 0, 3 and 6.
                if ((post.getImages().size() == 1) || (post.getContentFormat() == 1)) {
                    ListItem singleImageItem = new ListItem();
                    singleImageItem.type = 3;
                    singleImageItem.data = post;
                    newItems.add(singleImageItem);
                } else {
                    if (post.getImages().size() == 2) {
                        ListItem doubleImageItem = new ListItem();
                        doubleImageItem.type = 4;
                        doubleImageItem.data = post;
                        doubleImageItem.extra = 0;
                        newItems.add(doubleImageItem);
                    } else if (post.getImages().size() == 3) {
                        ListItem tripleImageItem = new ListItem();
                        tripleImageItem.type = 51;
                        tripleImageItem.data = post;
                        newItems.add(tripleImageItem);
                    } else if (post.getImages().size() == 4) {
                        ListItem doubleImageItem1 = new ListItem();
                        doubleImageItem1.type = 4;
                        doubleImageItem1.data = post;
                        doubleImageItem1.extra = 0;
                        newItems.add(doubleImageItem1);

                        ListItem doubleImageItem2 = new ListItem();
                        doubleImageItem2.type = 4;
                        doubleImageItem2.data = post;
                        doubleImageItem2.extra = 2;
                        newItems.add(doubleImageItem2);
                    } else if (post.getImages().size() > 4) {
                        for (int i = 0; i < post.getImages().size(); i += 3) {
                            ListItem tripleImageItem = new ListItem();
                            tripleImageItem.type = 5;
                            tripleImageItem.data = post;
                            tripleImageItem.extra = i;
                            newItems.add(tripleImageItem);
                        }
                    }
                }
            }

            ListItem footerItem = new ListItem();
            // footer
            footerItem.type = 6;
            footerItem.data = post;
            newItems.add(footerItem);

            // Each comment row shares the post in data; the more-comments row is added only when
            // at least one comment is shown.
            if ((post.getComments() != null) && (post.getComments().size() > 0)) {
                for (Comment comment : post.getComments()) {
                    ListItem commentItem = new ListItem();
                    commentItem.type = 7;
                    commentItem.data = post;
                    commentItem.extra = comment;
                    newItems.add(commentItem);
                }
                if (post.hasMoreComments()) {
                    ListItem moreItem = new ListItem();
                    moreItem.type = 8;
                    moreItem.data = post;
                    newItems.add(moreItem);
                }
            }

            return newItems;
        }

        /**
         * Puts a post at the top of the list, after the site header if present, and removes the
         * empty-list placeholder. A divider goes after the new rows when other posts exist. For
         * example, with items [site, postA rows], the new rows plus a divider are inserted from
         * index 1.
         */
        void addPost(Post post) {
            ArrayList<ListItem> newItems = buildItems(post);

            int headerIndex = 0;
            if (items.size() > 0) {
                if (items.get(0).type == 1)
                    headerIndex = 1;

                // remove the empty list placeholder
                int lastIndex = items.size() - 1;
                if (items.get(lastIndex).type == 10)
                    items.remove(lastIndex);

                if (posts.size() > 0) {
                    ListItem dividerItem = new ListItem();
                    dividerItem.type = 9;
                    newItems.add(dividerItem);
                }

            }


            items.addAll(headerIndex, newItems);
            posts.add(0, post);
            // The first post gets a full refresh because the removed placeholder shifted
            // positions; later posts use a range insert that covers the rows and divider.
            if (posts.size() <= 1) {
                notifyDataSetChanged();
            } else {
                notifyItemRangeInserted(headerIndex, newItems.size());
            }
        }

        /**
         * Walks back from the tapped position to the nearest footer row (type 6) at or above it.
         * The new comment row goes right after that footer, so it appears first among the post's
         * comments. For example, a tap on a comment at 12 with the footer at 9 inserts at 10. An
         * out-of-range position or no footer found leaves the list unchanged.
         */
        void insertComment(int position, Post post, Comment comment) {
            if ((position < 0) || (position >= items.size()))
                return;

            int footerIndex = position;
            while((footerIndex >= 0) && (items.get(footerIndex).type != 6))
                footerIndex--;
            if (footerIndex >= 0) {
                // The footer is redrawn so it shows the reply count that onCommentAdded has
                // already incremented.
                notifyItemChanged(footerIndex);

                ListItem newItem = new ListItem();
                newItem.type = 7;
                newItem.data = post;
                newItem.extra = comment;
                items.add(footerIndex + 1, newItem);
                notifyItemInserted(footerIndex + 1);
            }

        }

        /**
         * Builds the rows for a page, with dividers between posts but not after the last one, and
         * a load-more row when hasMore is set. For example, two posts with hasMore give [post1
         * rows, divider, post2 rows, load-more].
         */
        void setPosts(boolean append, ArrayList<Post> posts, boolean hasMore) {
            int index = 0;

            ArrayList<ListItem> newList = new ArrayList<ListItem>();
            // keep track of only new added posts
            ArrayList<Post> newPosts = new ArrayList<Post>();

            for (Post post : posts) {
                ArrayList<ListItem> moreList = buildItems(post);
                newList.addAll(moreList);

                index++;

                if (index < posts.size()) {
                    ListItem dividerItem = new ListItem();
                    dividerItem.type = 9;
                    newList.add(dividerItem);
                }
                newPosts.add(post);

            }
            if (hasMore) {
                ListItem endItem = new ListItem();
                endItem.type = 11;
                newList.add(endItem);
            }

            // Show start view
            // if loading more, then don't added since it's already here
            if (!append || (items.size() == 0)) {
                SiteCommentActivity activity = activityRef.get();
                if (activity != null) {
                    Site site = activity.site;
                    Scene scene = activity.scene;
                    if ((site != null) && (scene != null)) {
                        ListItem headerItem = new ListItem();
                        headerItem.type = 1;
                        headerItem.data = site;
                        headerItem.extra = scene;
                        newList.add(0, headerItem);
                    }
                }

                if (newPosts.size() == 0) {
                    ListItem emptyItem = new ListItem();
                    emptyItem.type = 10;
                    newList.add(emptyItem);
                }


                items = newList;
                this.posts = newPosts;
            } else {
                // remove last item (loading more indicator)
                if (items.get(items.size() - 1).type == 11) {
                    items.remove(items.size() - 1);
                }
                // add a divider between
                ListItem dividerItem = new ListItem();
                dividerItem.type = 9;
                newList.add(0, dividerItem);


                items.addAll(newList);
                this.posts.addAll(newPosts);
            }

            // A full refresh is used because rows may have been both removed and added.
            notifyDataSetChanged();
        }

        /**
         * When posts are already shown, a failed refresh only shows a toast and keeps the list.
         * Otherwise the list becomes the site header plus a failure row (type 12).
         */
        void showRefreshError() {
            SiteCommentActivity activity = activityRef.get();
            if (activity == null)
                return;

            if (posts.size() > 0) {
                Toast.makeText(activity, "\u5237\u65b0\u5931\u8d25\uff0c\u8bf7\u786e\u4fdd\u7f51\u7edc\u6b63\u5e38\uff0c\u4e0b\u62c9\u91cd\u8bd5", Toast.LENGTH_SHORT).show();
            } else {

                ArrayList<ListItem> newList = new ArrayList<ListItem>();

                ListItem headerItem = new ListItem();
                headerItem.type = 1;
                headerItem.data = activity.site;
                headerItem.extra = activity.scene;
                newList.add(headerItem);

                ListItem failItem = new ListItem();
                failItem.type = 12;
                newList.add(failItem);

                items = newList;
                notifyDataSetChanged();
            }
        }

        /**
         * Swaps the trailing load-more row for a retry row (type 13); the list is left alone when
         * it is empty.
         */
        void showLoadMoreError() {
            if (items.size() > 0) {
                if (items.get(items.size() - 1).type == 11)
                    items.remove(items.size() - 1);
                ListItem failItem = new ListItem();
                failItem.type = 13;
                items.add(failItem);
                notifyDataSetChanged();
            }
        }

        /**
         * Reverse of showLoadMoreError: a trailing retry row is replaced by a load-more row.
         */
        void showLoadMoreIndicator() {
            if (items.size() > 0) {
                int lastIndex = items.size() - 1;
                if (items.get(lastIndex).type == 13)
                    items.remove(items.size() - 1);
                ListItem errorItem = new ListItem();
                errorItem.type = 11;
                items.add(errorItem);
                notifyDataSetChanged();

            }
        }

        /**
         * Scans only the visible positions for the footer row of postId, changes its like count by
         * likeChange and redraws it. A post whose footer is off screen is left unchanged, and the
         * scan stops at the first match.
         */
        void updateLikeCount(int postId, int likeChange) {
            SiteCommentActivity activity = activityRef.get();
            if (activity != null) {
                int firstIndex = activity.layoutManager.findFirstVisibleItemPosition();
                if (firstIndex != -1) {
                    int lastIndex = activity.layoutManager.findLastVisibleItemPosition();
                    if (lastIndex != -1) {
                        // locate the View Holder containin the Post
                        for (int i = firstIndex; i <= lastIndex; i++) {
                            if (items.get(i).type == 6) {
                                Post post = (Post) items.get(i).data;
                                if (post.getId() == postId) {
                                    // like or unlike this post
                                    post.setNumLikes(post.getNumLikes() + likeChange);
                                    notifyItemChanged(i);
                                    break;
                                }
                            }
                        } // for(int i = firstIndex; i<= lastIndex; i++)
                    } // if (lastIndex != -1)
                } // if (firstIndex != -1)
            } // if (activity != null)
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public PostListAdapter(SiteCommentActivity activity) {
            activityRef = new WeakReference<SiteCommentActivity>(activity);
        }
        @Override
        public int getItemViewType(int position) {
            // The row type is also the view type, so onCreateViewHolder creates holders by the
            // same numbers.
            return items.get(position).type;
        }

        /**
         * Dispatches each row to its holder's bind with the data it needs. Types 9, 10, 12 and 13
         * need no binding here.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ListItem item = items.get(position);
            switch(item.type) {
                case 1:
                    ((SiteViewHolder)holder).bind(position, (Site)item.data, (Scene)item.extra);
                    break;
                case 2: {
                    ((PostHeaderHolder)holder).bind(position, (Post)item.data);
                    break;
                }
                case 3:
                    ((SingleImageHolder)holder).bind(position, (Post)item.data);
                    break;
                case 4:
                    ((DoubleImageHolder)holder).bind(position, (Post)item.data, (Integer)item.extra);
                    break;
                case 5:
                    ((SceneImagesViewHolder)holder).bind(position, (Post)item.data, (Integer)item.extra);
                    break;
                case 51:
                    ((PostImagesViewHolder)holder).bind(position, (Post)item.data);
                    break;
                case 6:
                    ((PostFooterHolder)holder).bind(position, (Post)item.data);
                    break;
                case 7:
                    ((CommentViewHolder)holder).bind(position, (Post)item.data, (Comment)item.extra);
                    break;
                case 8:
                    ((PostMoreViewHolder)holder).bind(position, (Post)item.data);
                    break;
                // Binding the load-more row is the paging trigger: when it scrolls into view, the
                // next page loads unless one is already loading.
                case 11:
                    Logger.i("SiteCommentActivity", "load more trigger");
                    SiteCommentActivity activity = activityRef.get();
                    if ((activity != null) && (!activity.loading)) {
                        activity.loadMoreList();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            switch(viewType) {
                case 1: {
                    holder = SiteViewHolder.create(activityRef.get());
                    break;
                }
                case 2: {
                    holder = PostHeaderHolder.createHeader(activityRef.get());
                    break;
                }
                case 3: {
                    holder = SingleImageHolder.createSingleImage(activityRef.get());
                    break;
                }
                case 4: {
                    holder = DoubleImageHolder.createDoubleImage(activityRef.get());
                    break;
                }
                case 51: {
                    holder = PostImagesViewHolder.create(activityRef.get());
                    break;
                }
                case 5: {
                    holder = SceneImagesViewHolder.create(activityRef.get());
                    break;
                }
                case 6: {
                    holder = PostFooterHolder.createFooter(activityRef.get());
                    break;
                }
                // The load-more row is inflated directly and held by the plain LoadMoreViewHolder,
                // because its binding only triggers paging.
                case 11: {
                    View view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.layout_listitem_album_load_more, parent, false);
                    holder = new LoadMoreViewHolder(view);
                    break;
                }
                case 7: {
                    // The activity is passed for both arguments; it implements
                    // CommentViewHolder.CommentListener and, for the type 13 case,
                    // LoadMoreHolder.RetryListener.
                    holder = CommentViewHolder.create(activityRef.get(), activityRef.get());
                    break;
                }
                case 8: {
                    holder = PostMoreViewHolder.create(activityRef.get());
                    break;
                }
                case 9: {
                    holder = DividerHolder.createDivider(activityRef.get());
                    break;
                }
                case 10: {
                    holder = SofaViewHolder.create(activityRef.get());
                    break;
                }
                case 12: {
                    holder = FailHolder.createFail(activityRef.get());
                    break;
                }
                case 13: {
                    holder = LoadMoreHolder.createLoadMore(activityRef.get(), activityRef.get());
                    break;
                }
            }

            return holder;
        }
    }

    /**
     * A minimal holder for the load-more row, which has nothing to bind.
     */
    static class LoadMoreViewHolder extends RecyclerView.ViewHolder {
        public LoadMoreViewHolder(View view) {
            super(view);
        }
    }

}
