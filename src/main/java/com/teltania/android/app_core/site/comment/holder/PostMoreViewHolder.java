/*
 * Holds a text row for a post. bind only records the post, and tapping the text asks the activity,
 * reached through a weak reference, to open that post.
 */
package com.teltania.android.app_core.site.comment.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.site.activity.SiteCommentActivity;

import java.lang.ref.WeakReference;

public class PostMoreViewHolder extends RecyclerView.ViewHolder {
    TextView moreText;
    /**
     * Weak so the row does not hold the activity; a tap after the activity is collected does
     * nothing.
     */
    WeakReference<SiteCommentActivity> activityRef;
    private Post post;

    PostMoreViewHolder(View itemView, SiteCommentActivity activity) {
        super(itemView);
        activityRef = new WeakReference<>(activity);

        moreText = itemView.findViewById(R.id.textView);

        moreText.setClickable(true);
        moreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SiteCommentActivity activity = activityRef.get();
                if (activity != null) {
                    // Opens whichever post was bound last; before the first bind that post is
                    // null.
                    activity.openPost(post);
                }
            }
        });
    }

    public static PostMoreViewHolder create(SiteCommentActivity activity) {
        View itemView = activity.getLayoutInflater().inflate(R.layout.layout_listitem_post_site_scene_comment_post_comment_more, null);
        return new PostMoreViewHolder(itemView, activity);
    }

    public void bind(int position, Post post) {
        this.post = post;
    }
}
