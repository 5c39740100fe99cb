/*
 * Row holder that inflates the no-item layout and shows a String in its text view. mTextView has
 * no initializer because createView assigns it while the superclass constructor runs. An
 * initializer would run afterwards and reset the field to null.
 */
package com.teltania.android.app_core.adapter.listadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.teltania.android.app_core.R;

/**
 * 当列表为空时，显示一个空数据的状况提示
 *
 */
public class ViewHolderForItemEmptyListNotice extends AbstractViewHolder<String> {


    TextView mTextView;

    public ViewHolderForItemEmptyListNotice(Context context) {
        super(context);
    }

    @Override
    protected View createView(Context context) {
        View rootView = null;

        LayoutInflater inflater = LayoutInflater.from(getContext());
        rootView = inflater.inflate(R.layout.layout_listitem_no_item, null);
        mTextView = (TextView) rootView.findViewById(R.id.textView);

        return  rootView;
    }

    @Override
    public void setData(String data) {
        mTextView.setText(data);
    }
}
