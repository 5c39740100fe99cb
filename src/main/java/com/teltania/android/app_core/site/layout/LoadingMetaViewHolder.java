/*
 * Shows a fixed loading row inflated from a layout resource. LoadingMetaData has no fields and
 * setData ignores it, so every bound item looks the same.
 */
package com.teltania.android.app_core.site.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.adapter.listadapter.AbstractViewHolder;

public class LoadingMetaViewHolder extends AbstractViewHolder<LoadingMetaViewHolder.LoadingMetaData> {

    public static class LoadingMetaData {


    }

    public LoadingMetaViewHolder(Context context) {
        super(context);
    }

    @Override
    protected View createView(Context context) {

        // Inflated with no parent, so no layout parameters from the list are applied at this
        // point.
        ViewGroup root = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.layout_listitem_scene_list_loading_site_meta, null);

        return root;
    }

    @Override
    public void setData(LoadingMetaData data) {

    }

}
