/*
 * Renders one post as a list row: the poster's nickname and avatar, text that can be expanded or
 * collapsed, up to nine image thumbnails, like and comment counts, and the comments shown inline.
 * Taps on the row open the post detail, the image viewer, a login prompt, the comment popup, or
 * toggle the like. createView builds the views and hooks up the listeners, and bindPost fills them
 * in; a full rebuild happens only when the post's identity changes, while counts and comments are
 * refreshed on every bind. Likes are sent as user events and mirrored in a per-post count cache
 * kept by the app dispatcher, which refreshLikeCount reads back. Comments added through the popup
 * or fetched by LoadCommentsTask are appended both to the comments layout and to the Post itself,
 * so a later rebind shows them again.
 */
package com.teltania.android.app_core.post.layout;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.activity.LoginActivity;
import com.teltania.android.app_core.adapter.listadapter.AbstractViewHolder;
import com.teltania.android.app_core.api.PostApi;
import com.teltania.android.app_core.api.ApiErrors.ApiException;
import com.teltania.android.app_core.imageloader.ImageLoader;
import com.teltania.android.app_core.imageviewer.ImageViewActivity;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.model.UserEvent;
import com.teltania.android.app_core.post.activity.PostViewActivity;
import com.teltania.android.app_core.post.fragment.Image;
import com.teltania.android.app_core.post.model.Comment;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.post.model.PostImage;
import com.teltania.android.app_core.share.CommentPopupWindow;
import com.teltania.android.app_core.task.TaskResult;
import com.teltania.android.app_core.userevent.UserEventManager;
import com.teltania.android.app_core.util.DensityUtils;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.util.PostFiles;
import com.teltania.android.app_core.util.ResourcePaths;
import com.teltania.android.app_core.util.TimeFormatter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class SiteScenePostViewHolder extends AbstractViewHolder<Post> {
    /**
     * The post currently bound; set by bindPost. Every click handler and refresh method
     * dereferences it, so they all rely on bindPost having run first.
     */
    private Post post;

    private TextView nickView;
    private TextView contentView;
    private TextView timestampView;
    private ImageView avatarView;
    private GridLayout imagesLayout;
    private TextView commentCountView;
    private TextView likeCountView;
    private LinearLayout commentsLayout;
    private TextView moreCommentsView;
    private View actionLayout;
    private View rewardLayout;

    private View contentCollapseView;
    private View contentExpandView;
    /**
     * Told about each comment added through the popup; while it is null the notification is
     * skipped.
     */
    private CommentAddedListener commentListener = null;

    public SiteScenePostViewHolder(Context context) {
        super(context);
    }

    public interface CommentAddedListener {
        void onCommentAdded(Comment comment);
    }

    /**
     * Shared by every comment row. A row tagged with a Comment opens the input as a reply to that
     * comment and its poster; any other view opens a top-level comment, with id 0 and no nickname.
     */
    View.OnClickListener commentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof Comment) {
                Comment comment = (Comment) v.getTag();
                showCommentInput(comment.getCommentId(), comment.getPosterNickname());
            } else {
                showCommentInput(0, null);
            }
        }
    };

    /**
     * Sends successful comments from the popup into onCommentAdded; errors are not handled here.
     */
    CommentPopupWindow.OnCommentListener commentsCallback = new CommentPopupWindow.OnCommentListener() {
        @Override
        public void onCommentAdded(Post post, Comment comment) {
            SiteScenePostViewHolder.this.onCommentAdded(comment);
        }

        @Override
        public void onCommentError(Post post, Comment comment, int errorCode, String error) {

        }
    };

    @Override
    protected View createView(Context context) {
        final ViewGroup parent = (ViewGroup) View.inflate(context, R.layout.layout_listitem_post_site_scene_comment, null);

        // Every view found below is kept in a field that bindPost and the refresh methods later
        // write to, so the layout must provide all of these ids.
        nickView = (TextView)parent.findViewById(R.id.textViewNick);
        contentView = (TextView)parent.findViewById(R.id.textViewContent);
        contentView.setClickable(true);
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPostDetail();
            }
        });
        timestampView = (TextView)parent.findViewById(R.id.textViewTimestamp);
        likeCountView = (TextView)parent.findViewById(R.id.textViewNumLike);
        likeCountView.setClickable(true);
        likeCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleLike();
            }
        });
        avatarView = (ImageView) parent.findViewById(R.id.imageViewAvatar);
        imagesLayout = (GridLayout) parent.findViewById(R.id.mGridLayoutImages);
        commentsLayout = (LinearLayout) parent.findViewById(R.id.layoutComments);
        moreCommentsView = (TextView)parent.findViewById(R.id.textViewMoreComment);
        commentCountView = (TextView)parent.findViewById(R.id.textViewNumComment);
        commentCountView.setClickable(true);
        commentCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCommentInput(0, null);
            }
        });

        moreCommentsView.setClickable(true);
        moreCommentsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Loads more only when some comments are already shown. The current comment count
                // is passed as the limit, and the returned task is not kept, so results reach the
                // row only through the task's weak reference.
                if (post.getComments() == null || post.getComments().size() == 0) return;
                LoadCommentsTask task = LoadCommentsTask.startLoading(SiteScenePostViewHolder.this, post.getId(), post.getComments().size());
            }
        });


        actionLayout = parent.findViewById(R.id.layoutPostAction);
        rewardLayout = parent.findViewById(R.id.layoutReward);
        TextView rewardView = (TextView)parent.findViewById(R.id.textViewReward);

        contentCollapseView = parent.findViewById(R.id.textViewContentCollapse);
        contentCollapseView.setClickable(true);
        contentCollapseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Collapsing caps the text at six lines and swaps which toggle is visible. The
                // expand handler below uses 100000 lines as a practical no-limit.
                contentView.setMaxLines(6);
                contentCollapseView.setVisibility(View.GONE);
                contentExpandView.setVisibility(View.VISIBLE);

            }
        });
        contentExpandView = parent.findViewById(R.id.textViewContentExpand);
        contentExpandView.setClickable(true);
        contentExpandView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                contentView.setMaxLines(100000);
                contentCollapseView.setVisibility(View.VISIBLE);
                contentExpandView.setVisibility(View.GONE);
            }
        });

        ImageView imageViewComment = (ImageView)parent.findViewById(R.id.imageViewComment);
        imageViewComment.setClickable(true);
        imageViewComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCommentInput(0, null);
            }
        });

        ImageView imageViewLike = (ImageView)parent.findViewById(R.id.imageViewLike);
        imageViewLike.setClickable(true);
        imageViewLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleLike();
            }
        });

        return parent;
    }

    void openPostDetail() {
        // The detail screen is opened by the post's GUID, passed under POST_GUID, not by its
        // numeric id.
        Intent intent = new Intent(getContext(), PostViewActivity.class);
        intent.putExtra("POST_GUID", post.getGuid());
        getContext().startActivity(intent);
    }

    /**
     * A replyCommentId of 0 with a null nickname means a top-level comment. A logged-out user gets
     * a dialog whose positive button opens LoginActivity, and no popup is shown.
     */
    void showCommentInput(int replyCommentId, String replyNickname) {
        if (AppContext.getInstance().getUser() == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage( "您需要登录后才能留言");
            builder.setTitle("提示");
            builder.setPositiveButton("现在登录", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    Intent intent=new Intent(getContext(), LoginActivity.class) ;
                    getContext().startActivity(intent);
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.create().show();
            return;
        }
        // The popup is anchored to the bottom of this row's view. Its listener is set before it is
        // shown, so a comment posted at once still reaches onCommentAdded.
        CommentPopupWindow popupWindow = new CommentPopupWindow(post, replyCommentId, replyNickname, getContext());
        popupWindow.setListener(commentsCallback);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(getView(), Gravity.BOTTOM, 0, 0);

        // Posted with zero delay, so the keyboard toggle runs on a later pass of the UI thread's
        // message queue, after showAtLocation has returned.
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 0);
    }

    /**
     * Toggles the current user's like. Logged-out users get the same login dialog as for comments,
     * and no event is recorded.
     */
    void toggleLike() {
        if (AppContext.getInstance().getUser() == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage( "您需要登录后才能点赞");
            builder.setTitle("提示");
            builder.setPositiveButton("现在登录", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    Intent intent=new Intent(getContext(), LoginActivity.class) ;
                    getContext().startActivity(intent);
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.create().show();
            return;
        }
        // A cache entry for this post means the user has already liked it, so the event is marked
        // unlike; a null result means like.
        Integer cachedLikeCount = AppContext.getInstance().getDispatcher().getIndexById(post.getId());
        UserEvent event = new UserEvent();
        event.setEventName("post_like");
        event.setTarget(post.getId());
        event.setTarget2(AppContext.getInstance().getUser().getUserId());
        event.setTarget3(cachedLikeCount != null? "unlike" : "like");
        // The event carries the post id, the user id and like or unlike. It is queued and an
        // upload is triggered before the local count changes.
        UserEventManager.getInstance().addEvent(event);
        UserEventManager.getInstance().uploadPending();



        // Unlike starts from the larger of the cached and post counts and never goes below 0. For
        // example, cached 3 with post 3 gives 2, and 0 stays 0. Removing the cache entry makes the
        // next tap a like.
        if (cachedLikeCount != null) {
            //已经在like了，取消
            int numLikes = Math.max(cachedLikeCount, post.getNumLikes());
            if (numLikes >= 1) {
                numLikes--;
            } else {
                numLikes = 0;
            }

            post.setNumLikes(numLikes);
            AppContext.getInstance().getDispatcher().removeIndexById(post.getId());
        } else  {
            //没有like, 添加
            post.setNumLikes(post.getNumLikes() + 1);
            AppContext.getInstance().getDispatcher().putIndexById(post.getId(), post.getNumLikes());
        }
        refreshLikeCount();
    }

    /**
     * Updates the model first, adding the comment and bumping the reply count, then redraws the
     * count and appends the row, so that model and view agree before the listener is called.
     */
    void onCommentAdded(Comment comment) {
        post.addComment(comment);
        post.setNumReplies(post.getNumReplies() + 1);
        refreshCommentCount();
        addCommentView(comment);
        if (commentListener != null) {
            commentListener.onCommentAdded(comment);
        }
    }

    /**
     * Each row is tagged with its Comment so the shared commentClickListener can open a reply to
     * it. The view is added to the layout before the holder binds the comment.
     */
    private void addCommentView(Comment comment) {
        PostCommentViewHolder holder = new PostCommentViewHolder(getContext());
        View view = holder.getView();
        view.setClickable(true);
        view.setTag(comment);
        view.setOnClickListener(this.commentClickListener);
        commentsLayout.addView(view);
        holder.bindComment(comment);
    }

    /**
     * The imageIndex is the image's position in post.getImages(), as set in the thumbnail tags by
     * bindPost. Posts with content format 1 open the detail screen instead of the viewer.
     */
    void openImageViewer(View view, final int imageIndex) {
        if (post.getContentFormat() == 1) {
            openPostDetail();
            return;
        }
        //展开大图
        Logger.info("SiteScenePostViewHolder", "openImageViewActivity");
        ArrayList<PostImage> imageList = post.getImages();

        ArrayList<Image> images = new ArrayList<Image>();
        PostFiles.getNewPostDir();

        for (PostImage postImage: imageList) {
            Image image =new Image();
            // Posts with a server id (greater than 0) use the regular URL, falling back to the
            // thumbnail URL when it is empty, with no rotation. Local posts use the file under the
            // new-post files, named by the image URI, and keep the stored rotation.
            if (post.getId() > 0) {
                if (TextUtils.isEmpty(postImage.getRegularUrl())) {
                    image.url = postImage.getThumbnailUrl();
                } else {
                    image.url = postImage.getRegularUrl();
                }
                image.rotation = 0;
            } else {
                image.filePath = ResourcePaths.getNewPostFileByName(postImage.getImageUri()).getAbsolutePath();
                image.rotation = postImage.getRotation();
                Logger.info("SiteScenePostViewHolder", "post img:" + image.filePath);
            }
            images.add(image);
        }

        // The viewer receives the full image list, the index to start at, and the post text.
        Intent i = new Intent(getContext(), ImageViewActivity.class);
        i.putParcelableArrayListExtra("IMAGE_LIST", images);
        i.putExtra("IMAGE_INDEX", imageIndex);
        i.putExtra("TEXT", post.getContent());
        getContext().startActivity(i);
    }

    @Override
    public void setData(Post data) {
        bindPost(data);
    }

    /**
     * A full rebuild happens only for a different post. Posts with a server id are compared by id,
     * and the rest by local id. For example, rebinding post 42 with new counts keeps its text and
     * images, but still refreshes the action bar and comments.
     */
    public void bindPost(Post post) {
        boolean postIsDifferent = false;
        if (this.post == null) {
            postIsDifferent = true;
        } else {
            if (post.getId() > 0) {
                if (post.getId() == this.post.getId()) {
                    postIsDifferent = false;
                } else {
                    postIsDifferent = true;
                }
            } else {
                if (post.getLocalId() == this.post.getLocalId()) {
                    postIsDifferent = false;
                } else {
                    postIsDifferent = true;
                }
            }
        }
        this.post = post;

        if (postIsDifferent) {
            //完全更新一次
            this.contentExpandView.setVisibility(View.GONE);
            this.contentCollapseView.setVisibility(View.GONE);

            nickView.setText(post.getPosterNickname());
            if (post.getContentFormat() == 1) {
                    // For content format 1, the shown text is the first String in contentElements,
                    // which is parsed once and cached on the post; if there is none, the text is
                    // empty.
                    if (post.contentElements == null) {
                        post.contentElements = post.getContentElements();
                    }
                    String summary = "";
                    for (Object obj : post.contentElements) {
                        if (obj instanceof String) {
                            //找到了文章摘要
                            summary = (String) obj;
                            break;
                        }
                    }
                    contentView.setText(summary);
            } else {
                contentView.setText(post.getContent());
            }

            timestampView.setText(TimeFormatter.formatRelativeTime(post.getTimestamp()));
            //设置头像
            User u = AppContext.getInstance().getUser();
            // The avatar is cleared first so a recycled row does not show the previous poster's
            // avatar. For the current user it loads the local avatar file, and for others the
            // avatar URL. The width is used for both sizes, giving a square. A malformed URL
            // leaves it blank.
            avatarView.setImageDrawable(null);
            if (u != null && u.getUserId() == post.getPosterId()) {
                File file = ResourcePaths.getCurrentUserAvatarFile();
                if (file != null && file.exists() && file.isFile()) {
                    ImageLoader.LoadOptions options = new ImageLoader.LoadOptions();
                    options.width = avatarView.getWidth();
                    options.height = avatarView.getWidth();
                    options.scaleMode = 0;
                    options.animate = false;
                    ImageLoader.getInstance().loadFileWithOptions(avatarView, file, options);
                }
            } else if (!TextUtils.isEmpty(post.getAvatarUrl())){
                try {
                    URL url = new URL(post.getAvatarUrl());
                    ImageLoader.LoadOptions options = new ImageLoader.LoadOptions();
                    options.width = avatarView.getWidth();
                    options.height = avatarView.getWidth();
                    options.scaleMode = 0;
                    options.animate = false;
                    ImageLoader.getInstance().loadUrlWithOptions(avatarView, url, options);
                } catch (MalformedURLException e) {
                    //Bad avatar url
                }
            }

            // imageCount only picks the column layout; the loop below limits how many images are
            // added. For example, on a 1080px screen where 100dp is 300px, one image is 780 by
            // 585. Two images are (1080 minus 240) divided by 2, which is 420 square. Three or
            // more use three columns of 280.
            imagesLayout.removeAllViews();
            if (post.getImages() != null) {
                int imageCount = post.getImages().size();
                if ((post.getContentFormat() == 1) && (imageCount > 1)) {
                    imageCount = 1;
                }
                WindowManager wm = (WindowManager) AppContext.getInstance().getApp().getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(metrics);
                int screenWidth = metrics.widthPixels;
                int imageWidth = 0;
                int imageHeight = 0;

                if (imageCount == 1) {
                    imagesLayout.setColumnCount(1);
                    imageWidth = screenWidth - DensityUtils.dpToPx(100);
                    imageHeight = Math.round(imageWidth * 0.75f);
                } else if (imageCount == 2){
                    imagesLayout.setColumnCount(2);
                    imageWidth = (screenWidth - DensityUtils.dpToPx(80)) / 2;
                    imageHeight = imageWidth;
                } else {
                    imagesLayout.setColumnCount(3);
                    imageWidth = (screenWidth - DensityUtils.dpToPx(80)) / 3;
                    imageHeight = imageWidth;
                }

                int imageMargins = DensityUtils.dpToPx(2);

                int i = 0;
                for (PostImage image : post.getImages()) {
                    ImageView v = new ImageView(getContext());
                    v.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    v.setBackgroundColor(0xFFE0E0E0);
                    v.setTransitionName("sharedViewImage");

                    GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                    params.width = imageWidth;
                    params.height = imageHeight;
                    params.setMargins(imageMargins, imageMargins, imageMargins, imageMargins);
                    v.setLayoutParams(params);
                    v.setClickable(true);
                    // The tag is the image's position in post.getImages(). Removing a view for a
                    // malformed URL does not renumber the others, so each tag still matches the
                    // list that openImageViewer indexes.
                    v.setTag(new Integer(i));
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (view.getTag() instanceof Integer) {
                                final Integer aObject = (Integer)view.getTag();
                                openImageViewer(view, aObject.intValue());
                            }
                        }
                    });
                    imagesLayout.addView(v);

                    // A remote thumbnail URL is used first. Otherwise a local thumbnail file is
                    // loaded with the image's rotation. With neither, the grey placeholder stays.
                    if (!TextUtils.isEmpty(image.getThumbnailUrl())) {
                        try {
                            ImageLoader.LoadOptions options = new ImageLoader.LoadOptions();
                            options.width = 0;
                            options.height = 0;
                            options.scaleMode = 0;
                            options.animate = false;
                            ImageLoader.getInstance().loadUrlWithOptions(v, new URL(image.getThumbnailUrl()), options);
                        } catch (MalformedURLException e) {
                            imagesLayout.removeView(v);
                        }
                    } else {
                        if (!TextUtils.isEmpty(image.getThumbnailUri())) {
                            File file = ResourcePaths.getNewPostFileByName(image.getThumbnailUri());
                            Logger.info("SiteScenePostViewHolder", "post img:" + file.getAbsolutePath());
                            ImageLoader.LoadOptions options = new ImageLoader.LoadOptions();
                            options.width = 0;
                            options.height = 0;
                            options.scaleMode = 0;
                            options.animate = false;
                            options.rotation = image.getRotation();
                            ImageLoader.getInstance().loadFileWithOptions(v, file, options);
                        }

                    }

                    i++;
                    // Only the first image is added for content format 1, and at most nine are
                    // added otherwise.
                    if (post.getContentFormat() == 1) {
                        break;
                    }
                    if (i >= 9) {
                        break;
                    }
                }
            }
        }

        // Posts without a server id (id 0 or less) hide the like and comment actions. Other posts
        // refresh both counts on every bind, even when nothing else is rebuilt.
        if (this.post.getId() <= 0) {
            actionLayout.setVisibility(View.GONE);
        } else {
            actionLayout.setVisibility(View.VISIBLE);

            refreshLikeCount();
            refreshCommentCount();
        }

        // Comment rows are always rebuilt from post.getComments(), which includes comments added
        // earlier through the popup or loaded by the task.
        commentsLayout.removeAllViews();
        if (post.getComments() != null) {
            for(Comment comment : post.getComments()) {
                addCommentView(comment);
            }
        }

        if (post.hasMoreComments()) {
            moreCommentsView.setText("点击加载更多评论");
            moreCommentsView.setVisibility(View.VISIBLE);
        } else {
            moreCommentsView.setVisibility(View.GONE);
        }

        // The reward area is hidden on every bind.
        rewardLayout.setVisibility(View.GONE);
    }

    void refreshCommentCount() {
        // A count of 3 shows "(3)"; zero shows empty text.
        if (post.getNumReplies() > 0) {
            commentCountView.setText("(" + post.getNumReplies() + ")");
        } else {
            commentCountView.setText("");
        }
    }

    void refreshLikeCount() {
        // Shows the larger of the post count and the cached count. For example, a post count of 4
        // with 5 cached shows "(5)"; a total of 0 shows empty text.
        int numLikes = post.getNumLikes();
        Integer cachedLikeCount = AppContext.getInstance().getDispatcher().getIndexById(post.getId());
        if (cachedLikeCount != null && cachedLikeCount > numLikes) {
            numLikes = cachedLikeCount;
        }
        if (numLikes > 0) {
            likeCountView.setText("(" + numLikes + ")");
        } else {
            likeCountView.setText("");
        }
    }

    /**
     * Fetches more comments off the UI thread. The holder is held weakly so a pending request does
     * not keep the row alive, and results are dropped if the row has been collected.
     */
    static class LoadCommentsTask extends AsyncTask<LoadCommentsTask.LoadCommentsParams, Integer, LoadCommentsTask.LoadCommentsResult> {
        WeakReference<SiteScenePostViewHolder> holderRef;


        private LoadCommentsTask(SiteScenePostViewHolder h) {
            this.holderRef = new WeakReference<>(h);
        }

        /**
         * The limit is whatever the caller passes; the click handler passes the number of comments
         * already loaded.
         */
        public static LoadCommentsTask startLoading(SiteScenePostViewHolder holder, int postId, int maxNumOfComments) {
            LoadCommentsParams params = new LoadCommentsParams();
            params.postId = postId;
            params.limit = maxNumOfComments;
            LoadCommentsTask task = new LoadCommentsTask(holder);
            task.execute(params);
            return task;
        }

        static class LoadCommentsParams {
            int postId = 0;
            int limit = 0;
        }

        /**
         * code is 0 on success and 1 on failure. data echoes the request so that onPostExecute can
         * check the post id.
         */
        class LoadCommentsResult extends TaskResult<LoadCommentsParams> {
            ArrayList<Comment> comments;
            boolean hasMore = false;
        }

        @Override
        protected LoadCommentsResult doInBackground(LoadCommentsParams... loadCommentsParams) {
            // With no parameters, a failure result is returned without calling the API.
            if (loadCommentsParams.length <= 0 || loadCommentsParams[0] == null)  {
                LoadCommentsResult result = new LoadCommentsResult();
                result.comments = null;
                result.hasMore = false;
                result.code = 1;
                return result;
            }
            LoadCommentsParams params = loadCommentsParams[0];
            LoadCommentsResult result = new LoadCommentsResult();
            result.data = params;
            try {
                ArrayList<Comment> comments = new ArrayList<>();
                // getComments fills the list and returns whether more comments remain on the
                // server.
                boolean hasMore = PostApi.getComments(params.postId, params.limit, comments);
                result.comments = comments;
                result.hasMore = hasMore;
                result.code = 0;
            } catch (ApiException e) {
                Logger.error("SiteScenePostViewHolder", "Error reading local post list", e);
                result.comments = null;
                result.hasMore = false;
                result.code = 1;
            }
            return result;
        }

        @Override
        protected void onPostExecute(LoadCommentsResult loadCommentsResult) {
            SiteScenePostViewHolder holder = holderRef.get();
            if (holder != null) {
                if (holder.post != null) {
                    // If the row has been rebound to a different post while loading, the results
                    // are discarded so they are not added to the wrong post.
                    if (holder.post.getId() != loadCommentsResult.data.postId) {
                        return;
                    }
                }

                if (loadCommentsResult.code == 0 && loadCommentsResult.comments != null) {
                    // Each loaded comment becomes a reply-able row and is also added to the Post,
                    // so a later rebind shows it again.
                    for(Comment comment : loadCommentsResult.comments) {
                        PostCommentViewHolder commentHolder = new PostCommentViewHolder(holder.getContext());
                        View view = commentHolder.getView();
                        view.setClickable(true);
                        view.setTag(comment);
                        view.setOnClickListener(holder.commentClickListener);
                        holder.commentsLayout.addView(view);
                        commentHolder.bindComment(comment);
                        holder.post.addComment(comment);
                    }
                    // The post's hasMoreComments flag is kept in step with the button, so bindPost
                    // restores the same state.
                    if (loadCommentsResult.hasMore) {
                        holder.moreCommentsView.setText("点击加载更多评论");
                        holder.moreCommentsView.setVisibility(View.VISIBLE);
                        holder.post.setHasMoreComments(true);
                    } else {
                        holder.moreCommentsView.setVisibility(View.GONE);
                        holder.post.setHasMoreComments(false);
                    }
                } else {
                    // On failure, a toast is shown and the button text is restored so the user can
                    // tap to retry.
                    Toast.makeText(holder.getContext(), "评论加载失败， 请稍后重试", Toast.LENGTH_SHORT).show();
                    holder.moreCommentsView.setText("点击加载更多评论");
                    holder.moreCommentsView.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            SiteScenePostViewHolder holder = holderRef.get();
            if (holder != null) {
                // Shows the loading text while the request runs; it is replaced in onPostExecute.
                holder.moreCommentsView.setText("正在加载更多评论，请稍后...");
            }
        }
    }

}
