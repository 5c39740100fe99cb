/*
 * Shows a failure row with a retry button whose tap calls the OnReloadListener's onReload.
 * ReloadData carries nothing and setData ignores it, so the row looks the same whatever is bound.
 */
package com.teltania.android.app_core.site.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.adapter.listadapter.AbstractViewHolder;

public class ReloadViewHolder extends AbstractViewHolder<ReloadViewHolder.ReloadData> {
    public  static interface  OnReloadListener
    {
        public void onReload();

    }

    public static class ReloadData
    {

    }

    OnReloadListener listener=null;

    public ReloadViewHolder(Context context) {
        super(context);
    }

    void notifyReload()
    {
        // With no listener set, the tap does nothing.
        if (listener!=null) listener.onReload();
    }

    public void setListener(OnReloadListener listener)
    {
        this.listener=listener;
    }

    @Override
    protected View createView(Context context) {
        ViewGroup root = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.layout_listitem_scene_list_site_meta_fail, null);
        // Only the click handler needs the button, so it is not kept in a field.
        Button retryButton = (Button) root.findViewById(R.id.buttonReload);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyReload();
            }
        });

        return root;
    }

    @Override
    public void setData(ReloadData data) {

    }
}
