/*
 * Row shown when a scene search returns nothing, whose only action is a display-all button.
 * createView inflates the layout and wires the button to onDisplayAllClick, which forwards the tap
 * to the listener given to setListener. With no listener the tap is ignored. The row carries no
 * data, so setData does nothing.
 */
package com.teltania.android.app_core.site.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.adapter.listadapter.AbstractViewHolder;
import com.teltania.android.app_core.sitemedia.SceneSearchDialog.SearchListener;

public class EmptySearchViewHolder extends AbstractViewHolder<EmptySearchViewHolder.EmptyData> {
    /**
     * Empty marker type that lets this holder fit the generic AbstractViewHolder; it has no
     * fields.
     */
    public static class EmptyData {

    }

    SearchListener listener = null;
    public EmptySearchViewHolder(Context context) {
        super(context);
    }

    void onDisplayAllClick() {
        if (listener != null) {
            listener.onSearch(false, false, null);
        }
    }
    public void setListener(SearchListener listener) {
        this.listener = listener;
    }
    @Override
    public void setData(EmptyData data) {
    }

    @Override
    protected View createView(Context context) {
        ViewGroup v = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.layout_listitem_scene_list_emtpy_scene_search_result, null);
        Button displayAllButton = (Button) v.findViewById(R.id.buttonDisplayAll);
        displayAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDisplayAllClick();
            }
        });
        return v;
    }
}
