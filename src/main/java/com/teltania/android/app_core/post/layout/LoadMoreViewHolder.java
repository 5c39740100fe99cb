/*
 * Inflates the load-more list row and binds a LoadMoreItem to it. The item's text becomes the
 * label, a progress bar shows only while the item is loading, and taps on the content area go to
 * the item's click handler. One listener is registered once when the view is created, and each
 * bind only swaps the handler it forwards to.
 */
package com.teltania.android.app_core.post.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.adapter.listadapter.AbstractViewHolder;

public class LoadMoreViewHolder extends AbstractViewHolder<LoadMoreItem> {
    View contentView;
    TextView loadMoreText;
    ProgressBar progressBar;
    /**
     * Replaced on every setData call; the listener set in createView reads this field at tap time,
     * so rebinding needs no new registration.
     */
    View.OnClickListener clickListener = null;

    public LoadMoreViewHolder(Context context)
    {
        super(context);
    }
    @Override
    protected View createView(Context context) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.layout_listitem_post_load_more, null);
        loadMoreText = (TextView) view.findViewById(R.id.textView);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        contentView = (View) view.findViewById(R.id.layoutContent);
        contentView.setClickable(true);
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null handler, the default for a new LoadMoreItem, makes taps do nothing.
                if(null != clickListener)
                {
                    clickListener.onClick(v);
                }
            }
        });


        return view;
    }

    @Override
    public void setData(LoadMoreItem data) {
        loadMoreText.setText(data.text);
        if(data.loading) {
            progressBar.setVisibility(View.VISIBLE);
        }else
        {
            // GONE rather than INVISIBLE, so the idle spinner takes no room beside the label.
            progressBar.setVisibility(View.GONE);
        }
        clickListener = data.clickListener;


    }
}
