/*
 * Holds the row at the end of the post view list, inflated from a fixed layout. Its text view is
 * looked up but gets no text here, and there is no bind method, so the row always shows what the
 * layout defines.
 */
package com.teltania.android.app_core.site.comment.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.site.activity.SitePostViewActivity;

import java.lang.ref.WeakReference;

public class EndViewHolder extends RecyclerView.ViewHolder {
    EndViewHolder(View itemView, SitePostViewActivity activity) {
        super(itemView);
        WeakReference<SitePostViewActivity> activityRef = new WeakReference<>(activity);
        TextView textView = itemView.findViewById(R.id.textView);
    }
    
    public static EndViewHolder create(SitePostViewActivity activity) {
        View itemView = activity.getLayoutInflater().inflate(R.layout.layout_listitem_site_post_view_end, null);
        return new EndViewHolder(itemView, activity);
    }
}
