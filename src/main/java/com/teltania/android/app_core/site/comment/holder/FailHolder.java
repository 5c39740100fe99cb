/*
 * Wraps an inflated row for a failed state in the comment list; it has no data to bind.
 */
package com.teltania.android.app_core.site.comment.holder;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.teltania.android.app_core.R;

public class FailHolder extends RecyclerView.ViewHolder {
        FailHolder(View itemView) {
            super(itemView);
        }
        public static FailHolder createFail(AppCompatActivity activity) {
            View view = activity.getLayoutInflater().inflate(R.layout.layout_listitem_post_site_scene_comment_fail, null);
            return new FailHolder(view);
        }
    }
