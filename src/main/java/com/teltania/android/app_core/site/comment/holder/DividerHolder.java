/*
 * Wraps an inflated divider row for the comment list; it has no data to bind.
 */
package com.teltania.android.app_core.site.comment.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.site.activity.SiteCommentActivity;

import java.lang.ref.WeakReference;

public class DividerHolder extends RecyclerView.ViewHolder {

        DividerHolder(View itemView, SiteCommentActivity activity) {
            super(itemView);
            new WeakReference<SiteCommentActivity>(activity);
        }

        public static DividerHolder createDivider(SiteCommentActivity activity) {
            // Inflated with no parent, so the row's root layout parameters are not applied from a
            // parent here.
            View view = activity.getLayoutInflater().inflate(R.layout.layout_listitem_post_site_scene_comment_divider, null);
            return new DividerHolder(view, activity);
        }
    }
