/*
 * Shows the header line above a site's scene list: a title with a scene count, and a search button
 * that opens the scene search dialog with the listener given through setSearchFilter. The owner
 * can show or hide the search button once createView has run.
 */
package com.teltania.android.app_core.site.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.adapter.listadapter.AbstractViewHolder;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.sitemedia.SceneSearchDialog;

public class SceneSeparatorViewHolder extends AbstractViewHolder<Site> {
    TextView titleText;
    View searchButton;
    Site site=null;
    SceneSearchDialog.SearchListener searchFilter=null;

    public SceneSeparatorViewHolder(Context context) {
        super(context);
    }

    /**
     * Needs createView to have run, since searchButton is bound there; hiding uses GONE, so the
     * button takes no space.
     */
    public void setSearchVisible(boolean visible)
    {
        if (visible) searchButton.setVisibility(View.VISIBLE);
        else searchButton.setVisibility(View.GONE);
    }

    public void setSearchFilter(SceneSearchDialog.SearchListener listener)
    {
        this.searchFilter=listener;
    }

    @Override
    protected View createView(Context context) {
        ViewGroup root =(ViewGroup)  LayoutInflater.from(context).inflate(R.layout.layout_listitem_scene_list_header_separator, null);
        titleText = (TextView) root.findViewById(R.id.textView);

        searchButton = root.findViewById(R.id.imageViewSearch);
        searchButton.setClickable(true);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes whatever filter is set at tap time, which is null if setSearchFilter was
                // never called.
                SceneSearchDialog.showSearch(getContext(), searchFilter);
            }
        });
        return root;
    }

    @Override
    public void setData(Site data) {
        site = data;
        // The shown count is the site's photo count minus one, placed into the #NUM# placeholder;
        // e.g. 12 photos show 11. Expects a non-null site.
        String s = getContext().getString(R.string.activity_scenelist_item_num_scene).replace("#NUM#", Integer.toString(site.getPhotoCount()-1));
        titleText.setText(s);
    }
}
