/*
 * Header bar with a title that can sit centered or on the left, plus a tappable search area.
 * createView inflates the layout and starts in centered mode. It routes search taps through
 * notifySearchClick to the listener given to setSearchListener. setData writes the same title into
 * both TextViews, so showCenterTitle only flips visibility and never has to set the text again.
 */
package com.teltania.android.app_core.site.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.adapter.listadapter.AbstractViewHolder;
import com.teltania.android.app_core.util.DensityUtils;

public class HeaderViewHolder extends AbstractViewHolder<String> {
    TextView titleLeftText;
    TextView titleCenterText;

    SearchClickListener searchListener = null;

    public HeaderViewHolder(Context context) {
        super(context);
    }

    public static interface SearchClickListener {
        void onSearchClick();
    }

    /**
     * Returns the pixel width of the current centered title, measured with that view's own paint,
     * plus dpToPx(50) and a further 20 pixels. A title 200 pixels wide gives 220 plus dpToPx(50).
     * It reads the text as it is now, so call it after setData.
     */
    public float measureTitleWidth() {
        String text = titleCenterText.getText().toString();
        return titleCenterText.getPaint().measureText(text)+ DensityUtils.dpToPx(50.f)+20.0f;
    }

    protected void notifySearchClick() {
        // A tap that arrives before any listener is set is dropped.
        if (searchListener != null) {
            searchListener.onSearchClick();
        }
    }
    public void setSearchListener(SearchClickListener listener) {
        this.searchListener = listener;
    }

    @Override
    protected View createView(Context context) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.layout_main_activity_header, null);
        titleCenterText = (TextView) view.findViewById(R.id.textViewTitleCenter);
        titleLeftText = (TextView) view.findViewById(R.id.textViewTitleLeft);

        titleCenterText.setVisibility(View.VISIBLE);
        titleLeftText.setVisibility(View.GONE);

        View searchLayout = view.findViewById(R.id.layoutSearch);
        searchLayout.setClickable(true);
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifySearchClick();
            }
        });
        return view;
    }

    public void showCenterTitle(boolean centerTitle) {
        if (centerTitle) {
            titleCenterText.setVisibility(View.VISIBLE);
            titleLeftText.setVisibility(View.GONE);
        } else {
            titleCenterText.setVisibility(View.GONE);
            titleLeftText.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public void setData(String data) {
        titleCenterText.setText(data);
        titleLeftText.setText(data);
    }
}
