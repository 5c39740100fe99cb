/*
 * A ViewPager whose swiping its pages can switch off through lock and unlock. It passes a page's
 * dismiss request on to the one listener set by the host.
 */
package com.teltania.android.app_core.imageviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class PhotoViewPager extends ViewPager implements PhotoSwipeControl {
    private boolean locked = false;

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDismiss() {
        if (listener != null) {
            listener.onDismiss();
        }
    }

    @Override
    public void unlock() {
        locked = false;
    }

    @Override
    public void lock() {
        locked = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While locked the event is not intercepted, so it goes to the child view and the pager
        // does not start a swipe.
        if (locked) {
            return false;
        }
        // An exception from the base intercept logic is swallowed and the pager takes the event.
        try {
            return super.onInterceptTouchEvent(event);
        } catch (Exception e) {
            return true;
        }
    }
    public interface OnDismissListener {
        void onDismiss();
    }
    OnDismissListener listener = null;
    public void setListener(OnDismissListener listener) {
        this.listener = listener;
    }
}
