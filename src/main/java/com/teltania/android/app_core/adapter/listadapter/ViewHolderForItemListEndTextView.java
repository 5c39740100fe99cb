/*
 * Row holder that inflates the list-end layout and shows a String in its text view. mTextView must
 * stay without an initializer. createView assigns it during the superclass constructor, and an
 * initializer would run later and clear it.
 */
package com.teltania.android.app_core.adapter.listadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.teltania.android.app_core.R;

/**
 * 在列表末尾显示一条文字提示
 *
 */
public class ViewHolderForItemListEndTextView extends AbstractViewHolder<String> {


    TextView mTextView;

    public ViewHolderForItemListEndTextView(Context context) {
        super(context);
    }

    @Override
    protected View createView(Context context) {
        View rootView = null;

        LayoutInflater inflater = LayoutInflater.from(getContext());
        rootView = inflater.inflate(R.layout.layout_listitem_end_textview, null);
        mTextView = (TextView) rootView.findViewById(R.id.textView);

        return  rootView;
    }

    @Override
    public void setData(String data) {
        mTextView.setText(data);
    }
}
