/*
 * Shows a fixed loading row in the site list, inflated from its layout with no data bound.
 */
package com.teltania.android.app_core.site.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.adapter.listadapter.AbstractViewHolder;

public class LoadingViewHolder extends AbstractViewHolder<String> {
    public LoadingViewHolder(Context context) {
        super(context);
    }

    @Override
    protected View createView(Context context) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.layout_listitem_site_list_loading, null);
        return view;
    }

    /**
     * Ignores its argument; the row never changes after createView.
     */
    @Override
    public void setData(String data) {
    }
}
