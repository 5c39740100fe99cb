/*
 * Shows one post in a scrolling list: a header, its text and image blocks in content order, a like
 * footer, a comments header and the comments, with an end row after them. The post either comes
 * ready-made in the launching intent or is fetched by GUID on a background AsyncTask; that task,
 * swipe-to-refresh and error handling all end by calling PostAdapter.setPost, which rebuilds the
 * flat row list. Each row's ListItem.type doubles as the RecyclerView view type, so setPost,
 * onCreateViewHolder and onBindViewHolder must agree on the same numbers. Adding a comment
 * requires a logged-in user and, once the popup reports success, inserts the new row without
 * reloading.
 */
package com.teltania.android.app_core.site.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.activity.LoginActivity;
import com.teltania.android.app_core.api.PostApi;
import com.teltania.android.app_core.api.ApiErrors.ApiException2;
import com.teltania.android.app_core.share.CommentPopupWindow;
import com.teltania.android.app_core.imageviewer.ImageViewActivity;
import com.teltania.android.app_core.post.fragment.Image;
import com.teltania.android.app_core.post.model.Comment;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.post.model.PostImage;
import com.teltania.android.app_core.site.comment.holder.CommentItemViewHolder;
import com.teltania.android.app_core.site.comment.holder.CommentsHeaderViewHolder;
import com.teltania.android.app_core.site.comment.holder.CommentsSofaViewHolder;
import com.teltania.android.app_core.site.comment.holder.EndViewHolder;
import com.teltania.android.app_core.site.comment.holder.FailHolder;
import com.teltania.android.app_core.site.comment.holder.PostHeaderViewHolder;
import com.teltania.android.app_core.site.comment.holder.PostImageViewHolder;
import com.teltania.android.app_core.site.comment.holder.SitePostLikeViewHolder;
import com.teltania.android.app_core.site.comment.holder.SitePostTextViewHolder;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.util.PostFiles;
import com.teltania.android.app_core.util.ResourcePaths;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Acts as the listener for the comment popup, for comment rows and for image rows, so holders and
 * the popup call back into this activity rather than into the adapter.
 */
public class SitePostViewActivity extends AppCompatActivity
        implements CommentPopupWindow.OnCommentListener, CommentItemViewHolder.CommentItemListener, PostImageViewHolder.PostImageListener {
    SwipeRefreshLayout swipeRefresh;
    RecyclerView recyclerView;
    View closeView;
    View commentLayout;

    PostAdapter adapter;
    LinearLayoutManager layoutManager;

    /**
     * Holds the post currently shown; it stays as it was when a load fails, so a later refresh can
     * still use its GUID.
     */
    Post post;
    /**
     * Set only when no parcelable post was passed in; loadPost falls back to it while post is
     * still null.
     */
    String postGuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_post_view);
        recyclerView = findViewById(R.id.recyclerView);
        swipeRefresh = findViewById(R.id.swiperefresh);
        closeView = findViewById(R.id.imageViewClose);
        commentLayout = findViewById(R.id.layoutLeaveComment);


        closeView.setClickable(true);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        commentLayout.setClickable(true);
        commentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCommentDialog(0, "");
            }
        });
        // Declares that adapter changes do not alter the RecyclerView's own size, so inserting
        // rows does not trigger a relayout of the parent.
        recyclerView.setHasFixedSize(true);


        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter is set before any post is available, so the list stays empty until showPost
        // or an error path calls setPost.
        adapter = new PostAdapter(this);
        recyclerView.setAdapter(adapter);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadPost();
            }
        });


        // A post passed directly is shown at once with no network call; only a bare GUID triggers
        // loading, and having neither shows the failure row.
        post = getIntent().getParcelableExtra("POST");

        if (post == null) {
            postGuid = getIntent().getStringExtra("POST_GUID");
            if (TextUtils.isEmpty(postGuid)) {
                showPostError("");
            } else {
                // Turns the spinner on by hand because setOnRefreshListener only fires for a user
                // swipe, not for this first programmatic load.
                swipeRefresh.setRefreshing(true);
                loadPost();
            }
        } else {
            showPost(post);
        }
    }

    /**
     * Reached when there is no GUID or the API threw; setPost(null) leaves only the failure row
     * and the end row, and the spinner is stopped.
     */
    private void showPostError(String guid) {
        adapter.setPost(null);
        swipeRefresh.setRefreshing(false);
    }
    /**
     * Stores the post before rebuilding rows, so later comment popups and refreshes use this
     * loaded instance.
     */
    private void showPost(Post post) {
        this.post = post;
        adapter.setPost(post);
        swipeRefresh.setRefreshing(false);
    }
    /**
     * Used when the API returned no post; it renders the same failure rows as showPostError.
     */
    private void showLoadError(String guid) {
        adapter.setPost(null);
        swipeRefresh.setRefreshing(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Forwarded from image rows; index is the image's position among the post's images, as
     * numbered by setPost.
     */
    @Override
    public void onImageClick(View view, Post post, int index) {
        openPostImage(post, index);
    }

    /**
     * Builds Image entries in the same order as post.getImages() so the index passed through still
     * points at the tapped picture.
     */
    public void openPostImage(Post post, int index) {
        Logger.debug("SitePostViewActivity", "doOpenPostImage");
        ArrayList<PostImage> images = post.getImages();
        ArrayList<Image> postImages = new ArrayList<>();


        PostFiles.getNewPostDir();

        for (PostImage img : images) {
            Image image = new Image();

            // A positive id selects remote URLs, preferring the regular size and falling back to
            // the thumbnail when it is empty; otherwise the image is read from a local file
            // resolved by name from its URI, keeping its stored rotation.
            if (post.getId() > 0) {
                if (TextUtils.isEmpty(img.getRegularUrl())) {
                    image.url = img.getThumbnailUrl();
                } else {
                    image.url = img.getRegularUrl();
                }
                image.rotation = 0;
            } else {
                image.localPath = ResourcePaths.getNewPostFileByName(img.getImageUri()).getAbsolutePath();
                image.rotation = img.getRotation();
                Logger.debug("SitePostViewActivity", "post img:" + image.localPath);
            }

            postImages.add(image);
        }

        // The viewer receives the whole list plus the starting index and the post text, all under
        // string keys it must read back with the same names.
        Intent intent = new Intent(this, ImageViewActivity.class);
        intent.putParcelableArrayListExtra("IMAGE_LIST", postImages);
        intent.putExtra("IMAGE_INDEX", index);
        intent.putExtra("TEXT", post.getContent());
        startActivity(intent);
    }

    /**
     * Only logs: a login result with code 1 on request 1 changes nothing here, and comment rights
     * are checked again each time the dialog opens.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == 1) {
                Logger.debug("SitePostViewActivity", "Activity Login Finish with code:" + resultCode);

            }
        }
        Logger.debug("SitePostViewActivity", "onActivityResult");
    }


    /**
     * Bumps the reply count on the post object first, so the footer row refreshed in insertComment
     * rebinds with the new count.
     */
    @Override
    public void onCommentAdded(Post post, Comment comment) {
        post.setNumReplies(post.getNumReplies() + 1);
        adapter.insertComment(post, comment);
    }

    @Override
    public void onCommentTimestampClick(Post post, Comment comment) {

    }

    @Override
    public void onCommentError(Post post, Comment comment, int errorCode, String errorMsg) {

    }

    /**
     * Shared by swipe-to-refresh and the first GUID load; the loaded post's GUID takes priority
     * over the intent's GUID.
     */
    void loadPost() {
        LoadPostTask.start(this, post != null ? post.getGuid() : postGuid);

    }




    //加载帖子的异步任务
    private static class LoadPostTask extends AsyncTask<LoadRequest, Object, LoadResult> {
        /**
         * Held weakly so a pending request does not keep a finished activity alive; if the
         * activity is gone the result is simply dropped.
         */
        WeakReference<SitePostViewActivity> activityRef;
        public LoadPostTask(SitePostViewActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * Wraps the GUID in a LoadRequest so the result can carry it back to the error handlers.
         */
        static void start(SitePostViewActivity activity, String guid) {
            LoadRequest request = new LoadRequest();
            request.guid = guid;
            new LoadPostTask(activity).execute(request);
        }

        /**
         * Encodes the outcome in resultCode: 0 when a post came back, 2 when the API returned
         * null, 1 when it threw ApiException2.
         */
        @Override
        protected LoadResult doInBackground(LoadRequest... objects) {
            LoadRequest request = objects[0];
            long timeBegin = System.currentTimeMillis();
            LoadResult result = new LoadResult();
            result.request = request;

            try {
                ArrayList<Post> posts = new ArrayList<>();
                //调用API
                Post post = PostApi.getPost(request.guid);

                if (post == null) {
                    result.post = null;
                    result.resultCode = 2;
                } else {
                    result.post = post;
                    result.resultCode = 0;
                }

            } catch (ApiException2 e) {
                result.resultCode = 1;
                return result;
            }
            long timeEnd = System.currentTimeMillis();

            return result;
        }

        /**
         * Runs on the main thread; codes 0 and 2 with no post lead to showLoadError, and code 1 or
         * any other value leads to showPostError.
         */
        @Override
        protected void onPostExecute(LoadResult loadResult) {
            SitePostViewActivity activity = activityRef.get();

            if (loadResult.resultCode == 0) {
                if (activity != null) {
                    if (loadResult.post != null) {
                        activity.showPost(loadResult.post);
                    } else {
                        activity.showLoadError(loadResult.request.guid);
                    }
                }
            } else if (loadResult.resultCode == 2) {
                if (activity != null) {
                    activity.showLoadError(loadResult.request.guid);
                }
            } else {
                if (activity != null) {
                    activity.showPostError(loadResult.request.guid);
                }
            }
        }
    }

    private static class LoadRequest {
        String guid;
    }
    /**
     * Returned even on failure, with post left null, so onPostExecute always has the request and
     * code to act on.
     */
    private static class LoadResult {
        int resultCode;
        LoadRequest request;
        Post post;
    }


    /**
     * data is the Post for every row except the failure (999) and end (1000) rows; extra is the
     * text String for type 2, the Integer image index for type 3 and the Comment for type 51.
     */
    static class ListItem {
        int type; //1=post header, 2=post text, 3= image;
        Object data;
        Object extra;
    }

    /**
     * Keeps a weak reference to the activity, which it passes to every holder factory as context
     * and listener.
     */
    static class PostAdapter extends RecyclerView.Adapter {
        WeakReference<SitePostViewActivity> activityRef;
        ArrayList<ListItem> items = new ArrayList<>();
        Post post;

        public PostAdapter(SitePostViewActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * Replaces the whole row list and calls notifyDataSetChanged, so it is safe to call
         * repeatedly on refresh. Example: elements ["Hi", img, img, "bye"] with two comments give
         * types 1,2,3,3,2,4,5,51,51,1000 at positions 0 to 9.
         */
        void setPost(Post post) {
            this.post = post;
            ArrayList<ListItem> list = new ArrayList<>();
            // A null post produces only two rows: the failure row followed by the end row added
            // below.
            if (post == null) {
                ListItem listItem = new ListItem();
                listItem.type = 999;
                list.add(listItem);
            } else {
                ListItem listItem = new ListItem();
                listItem.type = 1;
                listItem.data = post;

                list.add(listItem);

                ArrayList<Object> elements = post.getContentElements();
                // Counts only PostImage elements, so the second picture gets extra 1 even if text
                // blocks sit between them; other element classes are skipped.
                int imageIndex = 0;

                for (Object o: elements) {
                    if (o instanceof String)
                    {
                        ListItem textItem = new ListItem();
                        textItem.type = 2;
                        textItem.data = post;
                        textItem.extra = o;
                        list.add(textItem);
                    } else if (o instanceof PostImage) {
                        ListItem imageItem = new ListItem();
                        imageItem.type = 3;
                        imageItem.data = post;
                        imageItem.extra = imageIndex;
                        imageIndex += 1;
                        list.add(imageItem);
                    }
                }

                // The like footer and the comments header follow the content in that order;
                // insertComment looks for these two types to find where comments start.
                ListItem postFooter = new ListItem();
                postFooter.type = 4;
                postFooter.data = post;
                list.add(postFooter);

                ListItem header = new ListItem();
                header.type = 5;
                header.data = post;
                list.add(header);


                // A post with no comments, or a null list, gets a single type-60 row in place of
                // comment rows.
                if (post.getComments() != null && post.getComments().size() > 0) {
                    for (Comment comment : post.getComments()) {
                        ListItem listItem2 = new ListItem();
                        listItem2.type = 51;
                        listItem2.data = post;
                        listItem2.extra = comment;
                        list.add(listItem2);
                    }
                } else {
                    ListItem listItem2 = new ListItem();
                    listItem2.type = 60;
                    listItem2.data = post;

                    list.add(listItem2);
                }
            }

            // Added on both branches, so every list ends with type 1000.
            ListItem listItem3 = new ListItem();
            listItem3.type = 1000;

            list.add(listItem3);

            this.items = list;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        /**
         * The view type is the ListItem.type itself, which is why onCreateViewHolder switches on
         * the same numbers.
         */
        @Override
        public int getItemViewType(int position) {
            return this.items.get(position).type;
        }

        /**
         * Types 60 and 999 have no case here, so those holders show only what their factories set
         * up; type 1000 is cast but given no data.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ListItem item = this.items.get(position);

            switch (item.type) {
                case 1:
                    {
                    PostHeaderViewHolder h = (PostHeaderViewHolder) holder;
                    h.bind(position, (Post) item.data);
                    }
                    break;
                case 2:
                    {
                        SitePostTextViewHolder h = (SitePostTextViewHolder) holder;
                        h.bind(position, (Post) item.data, (String) item.extra);
                    }
                    break;
                case 3:
                    {
                        PostImageViewHolder h = (PostImageViewHolder) holder;
                        h.bind(position, (Post) item.data, (Integer) item.extra);
                    }
                    break;
                case 4:
                    {
                        SitePostLikeViewHolder h = (SitePostLikeViewHolder) holder;
                        h.bind(position, (Post) item.data);
                    }
                    break;
                case 5:
                    {
                        CommentsHeaderViewHolder h = (CommentsHeaderViewHolder) holder;
                        h.bind(position, (Post) item.data);
                    }
                    break;
                case 51:
                    {
                        CommentItemViewHolder h = (CommentItemViewHolder) holder;
                        h.bind(position, (Post) item.data, (Comment) item.extra);
                    }
                    break;
                case 1000:
                    {
                        EndViewHolder h = (EndViewHolder)holder;
                        break;
                    }
            }
        }
        /**
         * Creates holders through each holder class's static factory instead of inflating from
         * parent; text rows get the RecyclerView, and image and comment rows also get the activity
         * as their listener.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case 1:
                    return PostHeaderViewHolder.create(activityRef.get());
                case 2:
                    return SitePostTextViewHolder.create(activityRef.get().recyclerView);
                case 3:
                    return PostImageViewHolder.create(activityRef.get(), activityRef.get());
                case 4:
                    return SitePostLikeViewHolder.create(activityRef.get());
                case 5:
                    return CommentsHeaderViewHolder.create(activityRef.get());
                case 51:
                    return CommentItemViewHolder.create(activityRef.get(), activityRef.get());
                case 60:
                    return CommentsSofaViewHolder.create(activityRef.get());
                case 999:
                    return FailHolder.createFail(activityRef.get());
                case 1000:
                    return EndViewHolder.create(activityRef.get());
            }
            return null;
        }

        /**
         * Finds the first footer and first comments header in a single pass; with the example list
         * from setPost this gives index1 = 5 and index2 = 6, and the new comment goes in at 7,
         * above the older ones.
         */
        void insertComment(Post post, Comment comment) {

            int index1 = -1;
            int index2 = -1;

            // Stops at the first type 5, so any type-4 row after it is not considered.
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).type == 4) {
                    index1 = i;
                } else if (items.get(i).type == 5) {
                    index2 = i;
                    break;
                }
            }

            if (index1 >= 0) {
                notifyItemChanged(index1);
            }

            // Uses notifyItemInserted rather than a full rebuild, so the rows already shown keep
            // their holders.
            if (index2 > 0) {
                ListItem listItem2 = new ListItem();
                listItem2.type = 51;
                listItem2.data = post;
                listItem2.extra = comment;
                items.add(index2+1, listItem2);
                notifyItemInserted(index2+1);
            }
        }
    }

    /**
     * Called with 0 and an empty name from the comment bar; comment rows can supply a comment's id
     * and author for a reply.
     */
    public void showCommentDialog(int replyToId, String replyToName) {
        // With no current user, a dialog offers to open LoginActivity or to cancel, and no popup
        // is shown.
        if (AppContext.getInstance().getUser() == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("您需要登录后才能留言");
            builder.setTitle("提示");
            builder.setPositiveButton("现在登录", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent(SitePostViewActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } else {
            // The popup is built with the field post, so it comments on the currently loaded
            // instance and reports back through onCommentAdded.
            CommentPopupWindow popupWindow = new CommentPopupWindow(post, replyToId, replyToName, SitePostViewActivity.this);
            popupWindow.setListener(this);
            popupWindow.showAtLocation(commentLayout.getRootView(), Gravity.BOTTOM, 0, 0);
            // Delays the keyboard toggle by 200 ms so it runs after the popup has been shown at
            // the bottom of the window.
            commentLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }, 200);
        }
    }
}
