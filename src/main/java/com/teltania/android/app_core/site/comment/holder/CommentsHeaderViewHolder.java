/*
 * Holds the header row above the comment list, inflated from a fixed layout with no child views
 * looked up. bind accepts the position and the post but changes nothing, so everything the header
 * shows comes from the layout itself.
 */
package com.teltania.android.app_core.site.comment.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.site.activity.SitePostViewActivity;

import java.lang.ref.WeakReference;

public class CommentsHeaderViewHolder extends RecyclerView.ViewHolder {
    CommentsHeaderViewHolder(View itemView, SitePostViewActivity activity) {
        super(itemView);
        WeakReference<SitePostViewActivity> activityRef = new WeakReference<>(activity);
    }
    
    public static CommentsHeaderViewHolder create(SitePostViewActivity activity) {
        View itemView = activity.getLayoutInflater().inflate(R.layout.layout_listitem_site_post_view_comments_header, null);
        return new CommentsHeaderViewHolder(itemView, activity);
    }

    public void bind(int position, Post post) {}
}
