/*
 * Shows a single post with its content, avatar, like state and a paged comment list, loading the
 * post from the API when only its GUID is passed in. onCreate either displays a post passed in the
 * Intent or starts PostLoaderTask, whose result routes to setPost, showNotFound or showReloadView.
 * displayPost builds the content views, records a "post_open" event and starts the first
 * CommentLoaderTask. Further comment pages load when the comments loading row is on screen during
 * a scroll, and loadingComments keeps those requests one at a time. Likes are kept in the app
 * dispatcher and announced by local broadcast, and comments are written through CommentPopupWindow
 * after a login check.
 */
package com.teltania.android.app_core.post.activity;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.activity.LoginActivity;
import com.teltania.android.app_core.api.PostApi;
import com.teltania.android.app_core.api.ApiErrors.ApiException2;
import com.teltania.android.app_core.imageviewer.ImageViewActivity;
import com.teltania.android.app_core.model.UserEvent;
import com.teltania.android.app_core.post.fragment.Image;
import com.teltania.android.app_core.post.model.Comment;
import com.teltania.android.app_core.post.model.CommentPage;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.post.model.PostImage;
import com.teltania.android.app_core.share.CommentPopupWindow;
import com.teltania.android.app_core.site.comment.holder.CommentItemViewHolder;
import com.teltania.android.app_core.site.comment.holder.PostImageViewHolder;
import com.teltania.android.app_core.site.comment.holder.SitePostTextViewHolder;
import com.teltania.android.app_core.widget.HeaderBarViewHolder;
import com.teltania.android.app_core.userevent.UserEventManager;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.util.ResourcePaths;
import com.teltania.android.app_core.util.TimeFormatter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class PostViewActivity extends AppCompatActivity implements CommentItemViewHolder.CommentItemListener, PostImageViewHolder.PostImageListener, HeaderBarViewHolder.HeaderBarListener {
    /**
     * View references are all filled in onCreate by findViewById, and the other methods assume
     * they are set.
     */
    LinearLayout contentLayout, commentsLayout;
    ImageView avatarView;
    TextView nickText, dateText, commentCountText;
    View postLayout, reloadLayout, notFoundLayout, notFoundButton;
    Button reloadButton;
    View likeLayout, leaveCommentView;
    TextView likeCountText;
    ImageView likeIcon;
    View commentsSofaView, commentsLoadingView, commentsFailView;
    NestedScrollView scrollView;
    HeaderBarViewHolder titleBar;
    ProgressBar progressBar;
    /**
     * Set either from the "POST" Intent extra or by setPost after a background load; displayPost
     * and the like and comment code dereference it without a null check.
     */
    Post post;
    /**
     * Kept so the reload button can retry PostLoaderTask with the same GUID; it stays empty only
     * until onCreate assigns it.
     */
    String postGuid = "";

    /**
     * Images of the current post in content order, filled by displayPost; null until then, which
     * openImageViewer checks before building the viewer list.
     */
    ArrayList<PostImage> images;

    /**
     * Receives comments posted from CommentPopupWindow and inserts each one at the top of the list
     * through addNewComment.
     */
    CommentPopupWindow.OnCommentListener commentPopupListener = new CommentPopupWindow.OnCommentListener() {
        @Override
        public void onCommentAdded(Post post, Comment comment) {
            addNewComment(comment);
        }

        @Override
        public void onCommentError(Post post, Comment comment, int errorCode, String message) {

        }
    };

    /**
     * Offset of the next comment page; each successful page sets it to its start index plus the
     * number of comments returned.
     */
    int loadedCommentCount = 0;
    /**
     * Starts true and is reset only when a page request finishes, so the scroll listener cannot
     * start a second request while one is in flight.
     */
    boolean loadingComments = true;
    /**
     * Input for PostLoaderTask, carrying the GUID so the result handlers can pass it back.
     */
    private static class PostRequest {
        String postGuid;
    }
    /**
     * Status is 0 when a post was returned, 1 when the API threw ApiException2 and 2 when the API
     * returned null.
     */
    private static class PostLoadResult {
        PostRequest request;
        Post post;
        int status ;
    }

    /**
     * Loads a post off the UI thread and holds the activity only through a WeakReference, so a
     * finished activity is not kept alive by the task and its result is dropped.
     */
    private static class PostLoaderTask extends AsyncTask<PostRequest, Object, PostLoadResult> {
        WeakReference<PostViewActivity> activityRef;
        public PostLoaderTask( PostViewActivity activity )
        {
            this.activityRef = new WeakReference<PostViewActivity>(activity);
        }

        /**
         * Wraps the GUID in a request and runs the task on the default AsyncTask executor.
         */
        static void start(PostViewActivity activity, String postGuid) {

            PostRequest request = new PostRequest();
            request.postGuid = postGuid ;
            new PostLoaderTask(activity).execute(request);
        }
        @Override
        protected PostLoadResult doInBackground(PostRequest[] requests) {
            // Only the first request is used, matching start, which always passes exactly one.
            PostRequest request = requests[0];
            long tStart = System.currentTimeMillis();
            PostLoadResult result = new PostLoadResult() ;
            result.request = request ;


            Post post = null ;
            try {
                post = PostApi.getPost(request.postGuid);
                if (post != null) {
                    Logger.debug("PostLoaderTask", "post loaded, id:" + post.getId() + ",key:" + post.getGuid());
                }
            } catch (ApiException2 e) {
                Logger.error("PostLoaderTask", "exception loading post ", e);
                // An exception returns at once with status 1 and no post, which onPostExecute
                // turns into the reload view rather than "not found".
                result.status = 1 ;
                return result ;
            }
            // A null post with no exception means the API found nothing, reported as status 2.
            if (post == null ) {
                result.post = null ;
                result.status = 2 ;
            } else {
                result.post = post ;
                result.status = 0 ;
            }
            long tTime = System.currentTimeMillis() - tStart;

            return result;
        }

        @Override
        protected void onPostExecute(PostLoadResult result) {
            // Null when the activity has been collected; every branch then does nothing.
            PostViewActivity activity = activityRef.get() ;
            // Status 0 with a null post cannot come from doInBackground, but it is still routed to
            // the not-found view.
            if (result.status==0) {
                if (activity != null) {
                if (result.post!=null) {
                    activity.setPost(result.post);
                } else {
                    activity.showNotFound(result.request.postGuid);

                }
                }
            } else if (result.status==2) {
                if (activity != null) {
                    activity.showNotFound(result.request.postGuid);

                }
                } else {
                if (activity != null) {
                    activity.showReloadView(result.request.postGuid);
                }
            }
        }
    }


    /**
     * Stores the loaded post and hands off to displayPost, which also triggers the first comment
     * page.
     */
    private void setPost(Post post )
    {
        this.post = post ;
        displayPost();
    }
    /**
     * Hides the progress, reload and post views so only the not-found layout stays visible; the
     * GUID argument is not used.
     */
    private void showNotFound(String postGuid)
    {
        progressBar.setVisibility(View.GONE);
        reloadLayout.setVisibility(View.GONE);
        postLayout.setVisibility(View.GONE);
        notFoundLayout.setVisibility(View.VISIBLE);
    }
    /**
     * Same four-view toggle as showNotFound, but leaves the reload layout visible.
     */
    private void showReloadView(String postGuid)
    {
        progressBar.setVisibility(View.GONE);
        reloadLayout.setVisibility(View.VISIBLE);
        postLayout.setVisibility(View.GONE);
        notFoundLayout.setVisibility(View.GONE);
    }


    /**
     * startIndex is the comment offset to fetch from; CommentLoaderTask copies it into the result
     * so the UI knows which page arrived.
     */
    private static class CommentRequest {
        String postGuid;
        int startIndex ;
    }
    private static class CommentLoadResult {
        CommentRequest request;
        CommentPage page;
        int status ;
    }

    /**
     * Fetches one page of comments in the background, using the same WeakReference pattern as
     * PostLoaderTask.
     */
    private static class CommentLoaderTask extends AsyncTask<CommentRequest, Object, CommentLoadResult> {
        WeakReference<PostViewActivity> activityRef;
        public CommentLoaderTask( PostViewActivity activity )
        {
            this.activityRef = new WeakReference<PostViewActivity>(activity);
        }

        static void start(PostViewActivity activity, String postGuid, int startIndex) {

            CommentRequest request = new CommentRequest();
            request.postGuid = postGuid;
            request.startIndex = startIndex ;
            new CommentLoaderTask(activity).execute(request);
        }
        @Override
        protected CommentLoadResult doInBackground(CommentRequest[] requests) {
            CommentRequest request = requests[0];
            long tStart = System.currentTimeMillis();
            CommentLoadResult result = new CommentLoadResult() ;
            result.request = request ;


            try {
                // The third argument of -1 is passed to PostApi as it stands; a successful call
                // sets status 0 even when the page itself is null.
                CommentPage commentPage =  PostApi.getCommentPage( request.postGuid, request.startIndex, -1 );
                result.page = commentPage ;
                result.status = 0 ;
            } catch (ApiException2 e) {
                Logger.error("PostLoaderTask", "exception loading post comment from remote", e);
                result.status = 1 ;
                return result ;
            }
            long tTime = System.currentTimeMillis() - tStart;

            return result;
        }

        @Override
        protected void onPostExecute(CommentLoadResult result) {
            PostViewActivity activity = activityRef.get() ;
            // Success and failure both carry the original start index back to the activity.
            if (result.status==0) {
                if (activity != null) {
                        activity.onCommentsLoaded( result.request.postGuid, result.request.startIndex, result.page);
                }
            } else {
                if (activity != null) {
                    activity.onCommentsLoadFailed( result.request.postGuid, result.request.startIndex);
                }
            }
        }
    }
    /**
     * Clears the in-flight flag and hides the loading row first; appendComments may show it again
     * when more pages exist.
     */
    private void onCommentsLoaded(String postGuid, int startIdx, CommentPage commentPage) {
        loadingComments = false;
        commentsLoadingView.setVisibility(View.GONE);
        Logger.debug("PostViewActivity", "onCommentsLoaded, startIdx:" + startIdx);

        // Only the first page updates the post's counters and the count labels.
        if (startIdx == 0) {
            this.post.setNumReplies(commentPage.pageNumber);
            this.post.setNumLikes(commentPage.totalCount);

            likeCountText.setText(String.format(Locale.getDefault(), "%d", commentPage.totalCount));

            commentCountText.setText( String.format(Locale.getDefault(), "%d", commentPage.pageNumber) );
        }
        // Appends the page and then moves the offset forward, e.g. a page at startIdx 20 holding
        // 10 comments sets loadedCommentCount to 30.
        appendComments(startIdx, commentPage.comments , commentPage.hasMore);
        loadedCommentCount = startIdx + commentPage.comments.size();
    }

    /**
     * Leaves loadedCommentCount unchanged, so tapping the fail view retries the same page.
     */
    private void onCommentsLoadFailed(String postGuid, int startIdx) {
        loadingComments = false;
        commentsLoadingView.setVisibility(View.GONE);
        commentsFailView.setVisibility(View.VISIBLE);
        Logger.debug("PostViewActivity", "onCommentsLoadFailed, startIdx:" + startIdx);
    }

    /**
     * Builds the content views once per call; it is reached from onCreate or setPost, each of
     * which runs once per successful load.
     */
    private void displayPost() {
        Post post = this.post;

        nickText.setText(post.getPosterNickname());
        dateText.setText(TimeFormatter.formatRelativeTime(post.getTimestamp()));
        commentCountText.setText(Integer.toString(post.getNumReplies()));
        updateLikeView();
        // Content is a mixed list of String text blocks and PostImage objects; other element types
        // are skipped.
        ArrayList<Object> elements = post.getContentElements();
        images = new ArrayList<PostImage>();
        // imgIndex counts only images, so an image's index matches its position in images, which
        // openImageViewer later receives from onImageClick.
        int imgIndex = 0 ;
        for(Object element : elements) {
            if (element instanceof String) {
                SitePostTextViewHolder textViewHolder = SitePostTextViewHolder.create(contentLayout);
                textViewHolder.bind( 0, this.post, (String) element);
                contentLayout.addView(textViewHolder.itemView);
            }
            else if (element instanceof PostImage) {
                PostImageViewHolder imageViewHolder = PostImageViewHolder.create(this, this);
                imageViewHolder.bind( 0, this.post, imgIndex);
                contentLayout.addView(imageViewHolder.itemView);
                imgIndex++ ;

                images.add((PostImage) element);
            }
        }

        // Glide shows the default avatar while loading and crops the result to a circle.
        Glide.with(this).load(post.getAvatarImage()).placeholder(R.drawable.default_avatar).circleCrop().into(avatarView);

        // Switches from the loading state to the post layout, hiding the progress, reload and
        // not-found views.
        postLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        reloadLayout.setVisibility(View.GONE);
        notFoundLayout.setVisibility(View.GONE);

        // Records an open event for this post's GUID with the shared UserEventManager.
        UserEvent event = new UserEvent();
        event.setEventName("post_open");
        event.setTarget(this.post.getGuid());
        UserEventManager.getInstance().addEvent(event);


        // Starts the first comment page at loadedCommentCount, which is still 0 here.
        loadComments();
    }


    /**
     * An empty first page shows the empty-comments view; an empty later page only hides it and
     * updates the loading row.
     */
    private void appendComments(int startIdx, ArrayList<Comment> comments , boolean hasMore ) {
        if (startIdx==0 && comments.size()==0 )
            commentsSofaView.setVisibility(View.VISIBLE);
        else {
            commentsSofaView.setVisibility(View.GONE);
            for( Comment comment  : comments ) {
                CommentItemViewHolder viewHolder = CommentItemViewHolder.create(this, this);
                commentsLayout.addView(viewHolder.itemView);
                viewHolder.bind(0, this.post, comment);
            }
            // The loading row doubles as the infinite-scroll trigger, since the scroll listener
            // loads the next page whenever this row is shown.
            if (hasMore)
                commentsLoadingView.setVisibility(View.VISIBLE);
            else
                commentsLoadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Adds the comment to the post, bumps the reply count by one and shows it in the label.
     */
    void addNewComment(Comment comment) {
        this.post.addComment(comment);

        this.post.setNumReplies(post.getNumReplies() + 1);
        commentCountText.setText(Integer.toString(this.post.getNumReplies()));

        CommentItemViewHolder commentViewHolder = CommentItemViewHolder.create(this, this);
        // Index 0 puts the new comment at the top of the list, above the loaded pages.
        commentsLayout.addView(commentViewHolder.itemView, 0);
        commentViewHolder.bind(0, this.post, comment);

        // Hides the empty-comments view once the first comment exists.
        if (commentsSofaView.getVisibility()==View.VISIBLE) {
            commentsSofaView.setVisibility(View.GONE);
        }
    }


    /**
     * Sets the in-flight flag before starting the task so scroll events cannot start a duplicate
     * request.
     */
    private void loadComments() {
        loadingComments = true;
        commentsLoadingView.setVisibility(View.VISIBLE);
        CommentLoaderTask.start(this, post.getGuid(),loadedCommentCount);
    }

    @Override
    public void onCommentTimestampClick(Post post, Comment comment) {
        showCommentInput( comment.getCommentId(), comment.getPosterNickname());
    }

    @Override
    public void onBackClicked()
    {
        finish();
    }


    @Override
    public void onImageClick(View view, Post post, int idx) {
        openImageViewer(view, idx);
    }

    void openImageViewer(View view, int idx) {
        if (images == null)
            return;
        Logger.debug("PostViewActivity", "openImageViewActivity");

        ArrayList<Image> imageList = new ArrayList<>( );
        for(PostImage image : images) {
            Image imageItem = new Image() ;
            // A post with a GUID uses remote URLs, preferring the regular size and falling back to
            // the thumbnail; a post without a GUID uses local files from ResourcePaths along with
            // each image's stored rotation.
            if (!TextUtils.isEmpty(post.getGuid())) {
                if (TextUtils.isEmpty(image.getRegularUrl()))
                    imageItem.url = image.getThumbnailUrl() ;
                else
                    imageItem.url = image.getRegularUrl() ;
                imageItem.rotation = 0 ;
            } else {
                imageItem.filePath = ResourcePaths.getNewPostFileByName(image.getImageUri()).getAbsolutePath();
                imageItem.rotation = image.getRotation();
                Logger.debug("PostViewActivity", "post img:" + imageItem.filePath);
            }
            imageList.add(imageItem);
        }

        Intent intent = new Intent(this, ImageViewActivity.class);
        // The viewer receives the full image list, the tapped index and the post text.
        intent.putParcelableArrayListExtra("IMAGE_LIST", imageList);
        intent.putExtra("IMAGE_INDEX", idx);
        intent.putExtra("TEXT", post.getContent());

        // The tapped view is shared with the viewer under the transition name "sharedViewImage" to
        // animate the open.
        ActivityOptions options =
                ActivityOptions.makeSceneTransitionAnimation(this, view, "sharedViewImage");
        startActivity(intent, options.toBundle());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_post_view);

        this.avatarView = findViewById(R.id.imageViewAvatar);
        this.nickText = findViewById(R.id.textViewNick);
        this.dateText = findViewById(R.id.textViewDT);
        this.contentLayout = findViewById(R.id.layoutPostContent);
        this.commentsLayout = findViewById(R.id.layoutPostComments);
        this.postLayout = findViewById(R.id.layoutPost);
        this.progressBar = findViewById(R.id.progressBar);
        this.reloadLayout = findViewById(R.id.layoutReload);
        this.reloadButton = findViewById(R.id.buttonReload);
        // Retry shows the progress bar, hides the other state views and reloads the post by the
        // saved GUID.
        this.reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressBar.setVisibility(View.VISIBLE);
                reloadLayout.setVisibility(View.GONE);
                postLayout.setVisibility(View.GONE);
                notFoundLayout.setVisibility(View.GONE);
                PostLoaderTask.start(PostViewActivity.this, postGuid);
            }
        });
        this.notFoundLayout = findViewById(R.id.layoutNotFound);
        this.notFoundButton = findViewById(R.id.buttonNotFound) ;
        // The not-found screen's button just closes the activity.
        notFoundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        this.likeCountText = findViewById(R.id.textViewNumLikes);
        likeIcon = findViewById(R.id.imageViewIconLike);


        this.likeLayout = findViewById(R.id.layoutLike);
        likeLayout.setClickable(true);
        // The like area toggles the like, which first checks for a signed-in user.
        likeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleLike();
            }
        });
        this.commentCountText = findViewById(R.id.textViewNumComments);
        View commentCountLayout = findViewById(R.id.layoutNumComment);
        commentCountLayout.setClickable(true);
        // The comment count and leave-comment areas both open a top-level comment input, marked by
        // comment id 0 and an empty reply name.
        commentCountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCommentInput(0, "");
            }
        });

        this.commentsSofaView = findViewById(R.id.layoutPostCommentsSofa);
        this.commentsLoadingView = findViewById(R.id.layoutPostCommentsLoading);
        this.commentsFailView = findViewById(R.id.layoutPostCommentsFail);
        // Tapping the failure row hides it and retries from the current loadedCommentCount.
        this.commentsFailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                commentsFailView.setVisibility(View.GONE);
                loadComments();
            }
        });

        this.leaveCommentView = findViewById(R.id.layoutLeaveComment);
        this.leaveCommentView.setClickable(true);
        this.leaveCommentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCommentInput(0, "");
            }
        });


        RelativeLayout rootLayout = findViewById(R.id.layoutRoot);
        scrollView = findViewById(R.id.scrollView);


        // The header bar is attached to the root layout and detached again in onDestroy.
        titleBar = new HeaderBarViewHolder(this);
        titleBar.setListener(this);
        titleBar.attachTo(rootLayout);
        titleBar.setTitle("景点评论");

        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Within 20 px of the top the bar is always shown and the method returns early, so
                // the load-more check is skipped there; e.g. scrollY 15 shows the bar and stops.
                if (scrollY <= 20) {
                    titleBar.show();
                    return;
                } else {
                    // Further down, scrolling down (scrollY 300 from 250) hides the bar and
                    // scrolling up shows it.
                    if (scrollY > oldScrollY) {
                        titleBar.hide();
                    } else if (scrollY < oldScrollY) {
                        titleBar.show();
                    }
                }
                // Loads the next page once the loading row is visible on screen and no request is
                // running.
                if (commentsLoadingView.isShown() && !loadingComments) {
                    //bottom reached
                    loadComments();
                }
            }
        });

        // The activity starts in the loading state until a post is displayed or a load result
        // arrives.
        progressBar.setVisibility(View.VISIBLE);
        postLayout.setVisibility(View.GONE);
        reloadLayout.setVisibility(View.GONE);
        notFoundLayout.setVisibility(View.GONE);

        Intent intent = getIntent();
        // A full Post in the Intent is shown at once with no network call; otherwise the
        // "POST_GUID" extra is loaded, and without either the activity finishes.
        Post post = intent.getParcelableExtra("POST");
        if (post!=null) {
            this.post = post ;
            this.postGuid = post.getGuid();
            displayPost();
        } else {
            this.postGuid = intent.getStringExtra("POST_GUID") ;
            if (TextUtils.isEmpty(this.postGuid)) {
                finish();
            } else {
                PostLoaderTask.start(this, this.postGuid);
            }
        }
    }


    @Override
    public void onDestroy() {
        // Detaches the header bar from the root layout before the activity is torn down.
        titleBar.detach();
        super.onDestroy();
    }

    /**
     * commentId 0 with an empty name opens a top-level comment; any other id makes the input a
     * reply to that comment.
     */
    void showCommentInput(int commentId, String replyToName) {
        // Without a signed-in user, a dialog is shown whose positive button opens LoginActivity
        // and whose negative button only dismisses it.
        if (AppContext.getInstance().getUser() == null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this) ;
            alert.setMessage("您需要登录后才能留言") ;
            alert.setTitle("提示");
            alert.setPositiveButton("现在登录", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    Intent intent = new Intent(PostViewActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            }) ;
            alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            AlertDialog dialog = alert.create();
            dialog.show();

        } else {
            CommentPopupWindow popupWindow = new CommentPopupWindow(this.post, commentId, replyToName, this) ;
            popupWindow.setListener(commentPopupListener);
            // The popup is anchored to the bottom of the window's root view and reports results to
            // commentPopupListener.
            popupWindow.showAtLocation(this.leaveCommentView.getRootView(), Gravity.BOTTOM, 0, 0);
            // The keyboard toggle runs 200 ms later on the leave-comment view's handler, after the
            // popup has been shown.
            this.leaveCommentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }, 200);
        }
    }

    @SuppressLint("SetTextI18n")
    void updateLikeView() {
        int count = this.post.getNumLikes();
        // A non-null value from the dispatcher for this post id is treated as "liked by this
        // user", and null as not liked.
        Integer likeCount = AppContext.getInstance().getDispatcher().getIndexById(this.post.getId());
        if (likeCount!=null) {
            if (likeCount > count)
                count = likeCount;
        }

        // Liked posts get a blue background with white text and icon; others get grey.
        if (likeCount != null) {
            this.likeLayout.setBackgroundTintList(getResources().getColorStateList(R.color.main_blue));
            likeCountText.setTextColor(0xffffffff);
            likeIcon.setImageTintList(ColorStateList.valueOf(0xffffffff));
        } else {
            this.likeLayout.setBackgroundTintList(ColorStateList.valueOf(0xffd0d0d0));
            likeCountText.setTextColor(0xff808080);
            likeIcon.setImageTintList(ColorStateList.valueOf(0xff808080));
        }
        // Zero or negative counts are shown as "0".
        if (count > 0) {
            this.likeCountText.setText(Integer.toString(count));
        } else {
            this.likeCountText.setText("0");
        }
    }

    /**
     * Flips the current user's like on this post, updating the local count, the dispatcher entry
     * and listeners through a local broadcast, then redraws the like view.
     */
    void toggleLike() {
        // Without a signed-in user this shows a login dialog and returns without changing
        // anything.
        if (AppContext.getInstance().getUser() == null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this) ;
            alert.setMessage("您需要登录后才能点赞") ;
            alert.setTitle("提示");
            alert.setPositiveButton("现在登录", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    Intent intent = new Intent(PostViewActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            }) ;
            alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            AlertDialog dialog = alert.create();
            dialog.show();
            return ;
        }

        // Like state is read before the change, so the event records "like" when no entry exists
        // and "unlike" when one does.
        Integer likeCount = AppContext.getInstance().getDispatcher().getIndexById(this.post.getId());
        UserEvent event = new UserEvent();
        event.setEventName("post_like");
        event.setTarget(this.post.getId());
        event.setTarget2(AppContext.getInstance().getUser().getUserId());
        event.setTarget3(likeCount==null? "like": "unlike") ;
        UserEventManager.getInstance().addEvent(event);
        // Pending events are uploaded immediately rather than waiting for a later batch.
        UserEventManager.getInstance().uploadPending();


        if (likeCount!=null) {
            //already liked, unlike the post now
            int likeCountBefore = Math.max(Math.max(likeCount, this.post.getNumLikes()) - 1, 0);
            this.post.setNumLikes(likeCountBefore);

            // Removing the entry makes updateLikeView show the post as not liked.
            AppContext.getInstance().getDispatcher().removeIndexById(this.post.getId());

            Intent intent = new Intent("ACTION_REPORT_POST_UNLIKED");
            intent.putExtra("POST_ID", this.post.getId());
            LocalBroadcastManager.getInstance(AppContext.getInstance().getApp()).sendBroadcast(intent);
        } else {
            // Liking stores the new count in the dispatcher, so the entry is non-null and at least
            // numLikes, and updateLikeView shows the liked colors.
            this.post.setNumLikes(this.post.getNumLikes() + 1);

            AppContext.getInstance().getDispatcher().putIndexById(this.post.getId(), this.post.getNumLikes());
            Intent intent = new Intent("ACTION_REPORT_POST_LIKED");
            intent.putExtra("POST_ID", this.post.getId());
            LocalBroadcastManager.getInstance(AppContext.getInstance().getApp()).sendBroadcast(intent);
        }

        // Redraws colors and count from the updated post and dispatcher state.
        updateLikeView();
    }


}
