/*
 * Wraps the album load-more-error row in a holder whose whole content area is clickable. A tap
 * asks the owning activity to start loading more items again. The activity is held through a weak
 * reference that the click handler reads when the tap happens.
 */
package com.teltania.android.app_core.album.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.album.MyAlbumActivity;

import java.lang.ref.WeakReference;

public class LoadMoreErrorViewHolder extends RecyclerView.ViewHolder {
    /**
     * Kept weak so that a row held in RecyclerView's pool does not keep the activity alive.
     */
    WeakReference<MyAlbumActivity> activityRef;
    LoadMoreErrorViewHolder(View view, MyAlbumActivity mActivity) {
        super(view);
        View contentLayout = view.findViewById(R.id.layoutContent);
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the activity has already been collected, get returns null and the tap does
                // nothing.
                MyAlbumActivity activity = activityRef.get();
                if (activity != null)
                    activity.startLoadMore();
            }
        });
        // This is assigned after the listener is set, which works because the listener only reads
        // activityRef when a click arrives, after the constructor has returned.
        activityRef = new WeakReference<>(mActivity);
    }

    public static LoadMoreErrorViewHolder create(MyAlbumActivity activity, ViewGroup parent) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_listitem_album_load_more_error, parent, false);
        return new LoadMoreErrorViewHolder(itemView, activity);
    }


}
