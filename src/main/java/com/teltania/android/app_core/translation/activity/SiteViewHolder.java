package com.teltania.android.app_core.translation.activity;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.teltania.android.app_core.adapter.listadapter.AbstractViewHolder;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.util.DensityUtils;

/**
 * The last row of the language picker, for the site the user is at: its name once set.
 */
public class SiteViewHolder extends AbstractViewHolder<Site> {

    private TextView nameView;

    public SiteViewHolder(Context context) {
        super(context);
    }

    @Override
    protected View createView(Context context) {
        nameView = new TextView(context);
        int padding = DensityUtils.dpToPx(12);
        nameView.setPadding(padding, padding, padding, padding);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        nameView.setTextColor(Color.GRAY);
        return nameView;
    }

    @Override
    public void setData(Site site) {
        nameView.setText(site == null ? "" : site.getName());
    }
}
