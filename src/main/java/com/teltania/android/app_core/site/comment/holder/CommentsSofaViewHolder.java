/*
 * Holds a fixed comment-list row inflated once from its own layout. There is no bind method, so
 * the row looks the same for every item it is used for.
 */
package com.teltania.android.app_core.site.comment.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.site.activity.SitePostViewActivity;

import java.lang.ref.WeakReference;

public class CommentsSofaViewHolder extends RecyclerView.ViewHolder {
    CommentsSofaViewHolder(View itemView, SitePostViewActivity activity) {
        super(itemView);
        WeakReference<SitePostViewActivity> activityRef = new WeakReference<>(activity);
    }

    public static CommentsSofaViewHolder create(SitePostViewActivity activity) {
        // Inflated without a parent; the RecyclerView lays the row out when it attaches the
        // holder.
        View itemView = activity.getLayoutInflater().inflate(R.layout.layout_listitem_site_post_view_comments_sofa, null);
        return new CommentsSofaViewHolder(itemView, activity);
    }
}
