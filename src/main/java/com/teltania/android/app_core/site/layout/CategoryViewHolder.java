/*
 * Shows one string in the category row: createView inflates the row and keeps its order-number
 * TextView, and setData writes the given string into that view, so setData relies on createView
 * having run first.
 */
package com.teltania.android.app_core.site.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.adapter.listadapter.AbstractViewHolder;

public class CategoryViewHolder extends AbstractViewHolder<String> {
    TextView orderNoText;

    public CategoryViewHolder(Context context) {
        super(context);
    }

    @Override
    protected View createView(Context context) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.list_item_scene_category, null);
        orderNoText = (TextView) view.findViewById(R.id.textViewOrderNo);
        return view;
    }

    @Override
    public void setData(String data) {
        orderNoText.setText(data);
    }

}
