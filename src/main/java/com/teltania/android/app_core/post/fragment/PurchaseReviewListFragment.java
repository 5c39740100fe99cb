/*
 * Shows a post's purchase reviews as a vertical list of comment rows, loaded page by page in the
 * background. onCreateView starts the first LoadReviewsTask for the post given through setPost,
 * and the appended load-more text view starts each later page from lastCommentId. Each task's
 * onPostExecute adds rows with separators, records the comments on the shared Post, and moves
 * lastCommentId forward. It also decides whether the load-more view, an empty notice or a failure
 * message is shown. setPost must run before onCreateView, because the first request reads the post
 * id there.
 */
package com.teltania.android.app_core.post.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.api.ApiErrors;
import com.teltania.android.app_core.api.PostApi;
import com.teltania.android.app_core.post.layout.OrderReviewListItemLayout;
import com.teltania.android.app_core.post.model.Comment;
import com.teltania.android.app_core.post.model.Post;

import java.util.ArrayList;

public class PurchaseReviewListFragment extends Fragment {
    LinearLayout reviewLayout;
    TextView loadingView;
    TextView noticeView;

    /**
     * Offset for the next page: the id of the last comment shown so far, reset to 0 whenever the
     * view is created.
     */
    int lastCommentId = 0;
    Post post = null;

    /**
     * Puts a 1-pixel grey separator, with 20px margins above and below, before the new row unless
     * the layout is empty. Starting from an empty layout, three comments get two separators.
     */
    void addCommentView(Comment comment) {
        if (reviewLayout.getChildCount() > 0) {
            ImageView iv = new ImageView(reviewLayout.getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            params.setMargins(0, 20, 0, 20);
            iv.setLayoutParams(params);
            iv.setBackgroundColor(0xA0A0A0A0);
            reviewLayout.addView(iv);
        }
        OrderReviewListItemLayout cv = new OrderReviewListItemLayout(reviewLayout.getContext());
        cv.setComment(comment);
        reviewLayout.addView(cv);
    }

    public void setPost(Post post) {
        this.post = post;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_product_purchase_review_list, container, false);

        ArrayList<Comment> comments = new ArrayList<>();
        lastCommentId = 0;

        reviewLayout = (LinearLayout) view.findViewById(R.id.layoutReviewList);
        //加载更多按钮
        loadingView = new TextView(reviewLayout.getContext());
        loadingView.setText("加载中...");
        loadingView.setTextColor(0xFF001199);
        loadingView.setClickable(true);
        // Each click requests the page after lastCommentId. The view is made unclickable until
        // onPostExecute turns it back on, so a second click cannot start an overlapping load.
        loadingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (post != null && post.getId() > 0) {
                    loadingView.setClickable(false);
                    loadingView.setText(getResources().getString(R.string.post_comment_loading_more));
                    ReviewLoadParams params = new ReviewLoadParams();
                    // The request's total field carries the post id, and onPostExecute compares it
                    // with the current post to spot stale results.
                    params.total = post.getId();
                    params.offset = lastCommentId;
                    new LoadReviewsTask().execute(params);
                }
            }
        });

        noticeView = (TextView) view.findViewById(R.id.textViewNotice);
        noticeView.setText("加载中，请稍后...");
        noticeView.setVisibility(View.VISIBLE);

        ReviewLoadParams params = new ReviewLoadParams();
        // With no post set, the first request uses 0 as the id.
        params.total = (post != null ? post.getId() : 0);
        params.offset = 0;
        new LoadReviewsTask().execute(params);

        return view;
    }

    /**
     * Request for one page: total holds the post id and offset holds the last comment id already
     * shown.
     */
    class ReviewLoadParams {
        int total = 0;
        int offset = 0;
    }

    class ReviewLoadResult {
        ReviewLoadParams request;
        boolean hasMore = false;
        int total = 0;
        int status = 0;
        ArrayList<Comment> comments;
    }

    class LoadReviewsTask extends AsyncTask<ReviewLoadParams, Integer, ReviewLoadResult> {
        @Override
        protected ReviewLoadResult doInBackground(ReviewLoadParams[] params) {
            // A failed API call becomes a result with status 1 and null comments, so onPostExecute
            // can tell it apart from an empty page.
            ReviewLoadParams request = params[0];
            try {
                ArrayList<Comment> comments = new ArrayList<>();
                boolean hasMore = PostApi.getCommentsOfType(request.total, request.offset, comments, 1);
                ReviewLoadResult result = new ReviewLoadResult();
                result.request = request;
                result.comments = comments;
                result.hasMore = hasMore;
                result.total = request.total;
                result.status = 0;
                return result;
            } catch (ApiErrors.ApiException2 e) {
                Log.e("ProductPurchaseReviewListFragment", "Error reading local post list", e);
                ReviewLoadResult result = new ReviewLoadResult();
                result.request = request;
                result.comments = null;
                result.hasMore = false;
                result.total = request.total;
                result.status = 1;
                return result;
            }
        }

        @Override
        protected void onPostExecute(ReviewLoadResult result) {
            // A result made for a different post than the one now set is dropped, and only the
            // notice is hidden.
            if (post != null && post.getId() != result.total) {
                noticeView.setVisibility(View.GONE);
                return;
            }
            if (result.status == 0 && result.comments != null) {
                if (result.comments.size() > 0) {
                    //load more is existing, remove it first.
                    int totalCount = reviewLayout.getChildCount();
                    // The load-more view is the only TextView this class appends directly, and it
                    // sits last. It is removed first so the new rows go above it and it can be
                    // re-added at the bottom.
                    if (totalCount > 0 && reviewLayout.getChildAt(totalCount - 1) instanceof TextView) {
                        reviewLayout.removeViewAt(totalCount - 1);
                    }
                    //add current comments
                    for (Comment c : result.comments) {
                        addCommentView(c);
                        post.addComment(c);
                        // After the loop this holds the id of the batch's last comment. For a
                        // batch with ids 10, 11 and 12, the next page is requested from offset 12.
                        lastCommentId = c.getCommentId();
                    }
                    post.setHasMoreComments(result.hasMore);
                    if (result.hasMore) {
                        //show load more
                        if (loadingView != null) {
                            loadingView.setText(getResources().getString(R.string.post_comment_load_more));
                            loadingView.setClickable(true);
                            reviewLayout.addView(loadingView);
                        }

                    } else {
                        //remove load more
                        if (loadingView != null) {
                            reviewLayout.removeView(loadingView);
                        }
                    }
                    noticeView.setVisibility(View.GONE);
                } else {
                    // An empty page at offset 0 means the post has no reviews, so the empty notice
                    // is shown. An empty later page only means the list has ended.
                    if (result.request.offset <= 0) {
                        //空评论
                        noticeView.setText("该产品目前还没有任何买家评论");
                        noticeView.setVisibility(View.VISIBLE);
                    }
                    //remove load more
                    if (loadingView != null) {
                        reviewLayout.removeView(loadingView);
                    }
                }
            } else {
                noticeView.setVisibility(View.GONE);
                //加载失败
                loadingView.setText(getResources().getString(R.string.post_comment_load_failed));
                loadingView.setClickable(true);
                // On failure the retry text is added only to an empty layout. Otherwise the
                // load-more view is already the last child and just changes its text.
                if (reviewLayout.getChildCount() <= 0) {
                    //add load failed view
                    reviewLayout.addView(loadingView);
                }
            }
            loadingView.setClickable(true);
        }
    }
}
