/*
 * Wraps the album load-error row layout in a RecyclerView holder that has no binding or click
 * handling. The static create factory is the only way to build one.
 */
package com.teltania.android.app_core.album.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.album.MyAlbumActivity;

import java.lang.ref.WeakReference;

public class LoadErrorViewHolder extends RecyclerView.ViewHolder {
    LoadErrorViewHolder(View view, MyAlbumActivity mActivity) {
        super(view);
        WeakReference<MyAlbumActivity> mActivityRef = new WeakReference<>(mActivity);
    }

    public static LoadErrorViewHolder create(MyAlbumActivity activity, ViewGroup parent) {
        // Inflating against the parent applies its layout params, and attachToRoot is false
        // because RecyclerView adds the row to the list itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_listitem_album_load_error, parent, false);
        return new LoadErrorViewHolder(itemView, activity);
    }
}
