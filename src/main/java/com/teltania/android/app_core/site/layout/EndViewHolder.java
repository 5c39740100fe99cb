/*
 * Fixed end-of-list row: createView inflates a static layout and keeps no references, and setData
 * ignores its argument, so the row looks the same for any data, including null.
 */
package com.teltania.android.app_core.site.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.adapter.listadapter.AbstractViewHolder;

public class EndViewHolder extends AbstractViewHolder<Object> {
    public EndViewHolder(Context context) {
        super(context);
    }

    @Override
    protected View createView(Context context) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.layout_listitem_scene_list_end, null);
        return view;
    }

    @Override
    public void setData(Object data) {}
}
