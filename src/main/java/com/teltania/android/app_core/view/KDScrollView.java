/*
 * Extends ScrollView to report each scroll position change to one optional listener, passing the
 * new and previous offsets after ScrollView's own handling. Setting a listener replaces the
 * previous one, and null turns reporting off.
 */
package com.teltania.android.app_core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 扩展ScrollView
 *
 * 支持滚动监听事件
 */
public class KDScrollView  extends ScrollView {
    public interface OnScrollListener {
        void onScroll(KDScrollView scrollView, int offsetX, int offsetY, int oldOffsetX, int oldOffsetY);
    }
    private KDScrollView.OnScrollListener scrollListener = null;
    public KDScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(KDScrollView.OnScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if(scrollListener != null) {
            scrollListener.onScroll(this, l, t, oldl, oldt);
        }
    }
}
