/*
 * Holds a fixed row inflated from its own layout; the holder keeps no views or data and has no
 * bind method, so the row looks the same wherever it appears.
 */
package com.teltania.android.app_core.site.comment.holder;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.teltania.android.app_core.R;

public class SofaViewHolder extends RecyclerView.ViewHolder {
    SofaViewHolder(View itemView) {
        super(itemView);
    }

    public static SofaViewHolder create(AppCompatActivity activity) {
        View itemView = activity.getLayoutInflater().inflate(R.layout.layout_listitem_post_site_scene_comment_sofa, null);
        return new SofaViewHolder(itemView);
    }
}
