/*
 * Lets a list item view be dragged to one side with scroll gestures and snapped with flings, by
 * rewriting the view's left or right margin. The owner forwards touch events through
 * handleTouchEvent to a GestureDetector. The first scroll records the view's size and margins and
 * derives the allowed margin range; later scrolls clamp to that range, and flings animate to one
 * of its ends. Scrolls, and flings toward minOffset, are ignored while the list's last item is
 * fully shown. Every gesture callback returns false.
 */
package com.teltania.android.app_core.view.swipe;

import android.animation.ValueAnimator;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ListView;

public class ListItemSwipeController {
    // left 0 right 1
    int side = 0;
    ListView listView;
    View view;
    GestureDetector gestureDetector = null;
    ValueAnimator animator = null;

    // set on the first scroll
    float initialLeftMargin = -99999;
    // set on the first scroll
    float initialRightMargin = -99999;

    float initialTopMargin, initialBottomMargin;
    /**
     * Both start at the -99999 sentinel and are set together with the initial margins on the first
     * scroll.
     */
    float minOffset = -99999, maxOffset = -99999;
    /**
     * Only viewWidth has an initializer; both values are captured on the first scroll.
     */
    float viewHeight, viewWidth = 0;

    public ListItemSwipeController(ListView listView, View view, int side) {
        this.listView = listView;
        this.view = view;
        this.side = side;
        gestureDetector = new GestureDetector(listView.getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent motionEvent) {

                return false;
            }

            @Override
            public void onShowPress(MotionEvent motionEvent) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                if (ListItemSwipeController.this.view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams)ListItemSwipeController.this.view.getLayoutParams();
                    if (p == null) return false;
                    // -99999 marks "not yet captured", so this block runs once per controller;
                    // later size or margin changes are not picked up.
                    if (initialLeftMargin <= -99999) {
                        viewHeight = ListItemSwipeController.this.view.getHeight();
                        viewWidth = ListItemSwipeController.this.view.getWidth();
                        initialLeftMargin = p.leftMargin;
                        initialRightMargin = p.rightMargin;
                        initialBottomMargin = p.bottomMargin;
                        initialTopMargin = p.topMargin;
                        // Example for side 0: width 300, left margin 0 and right margin 10 give
                        // minOffset -310 and maxOffset 0. The left margin can then shift the view
                        // left by its whole width plus the right margin, and no further right than
                        // where it started.
                        if (side == 0) {
                            minOffset = 0 - viewWidth - initialRightMargin;
                            maxOffset = initialLeftMargin;
                        }
                        else
                        if (side == 1) {
                            minOffset = 0 - viewWidth - initialLeftMargin;
                            maxOffset = initialRightMargin;
                        }
                    }
                    if (side == 0) {
                        if (!isAtBottom()) {

                            // distanceX is previous x minus current x, so a finger moving left 40
                            // px gives v = 40 and lowers the margin by 20. The view moves at half
                            // the finger's speed.
                            float newOffset = p.leftMargin - v / 2;
                            if (newOffset < minOffset) newOffset = minOffset;
                            else if (newOffset > maxOffset) newOffset = maxOffset;

                            setSideMargin(Math.round(newOffset));

                        }
                    }
                    else
                    if (side == 1) {
                        if (!isAtBottom()) {

                            // The same rule is applied to the right margin, clamped to the range
                            // derived for side 1.
                            float newOffset = p.rightMargin - v / 2;
                            if (newOffset < minOffset) newOffset = minOffset;
                            else if (newOffset > maxOffset) newOffset = maxOffset;

                            setSideMargin(Math.round(newOffset));
                        }
                    }

                }

                return false;
            }

            @Override
            public void onLongPress(MotionEvent motionEvent) {

            }

            @Override
            public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                // Stops any running snap first, so the new one starts from the current margin.
                if (animator != null) animator.cancel();
                if (ListItemSwipeController.this.view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) ListItemSwipeController.this.view.getLayoutParams();
                    if (p == null) return false;

                    // One animator is built lazily and reused; its 0 to 100 values are replaced by
                    // setIntValues before every start, and each frame writes the animated value as
                    // the margin.
                    if (animator == null) {
                        animator = ValueAnimator.ofInt(0, 100);
                        animator.setDuration(200);
                        animator.setRepeatCount(0);
                        animator.setInterpolator(new DecelerateInterpolator());
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                int value = (Integer) valueAnimator.getAnimatedValue();
                                setSideMargin(value);
                            }
                        });
                    }

                    int currentMargin = 0;
                    if (side == 0)
                        currentMargin = p.leftMargin;
                    else if (side == 1) {
                        currentMargin = p.rightMargin;
                    }

                    // v1 is the vertical fling velocity. A downward fling restores the margin to
                    // maxOffset if it is below it; any other fling pushes it to minOffset unless
                    // the list is at its bottom.
                    if (v1 > 0) { // show
                        if (currentMargin < maxOffset) {
                            animator.setIntValues(currentMargin, Math.round(maxOffset));
                            animator.start();
                        }
                    } else {
                        if (!isAtBottom()) {
                            animator.setIntValues(currentMargin, Math.round(minOffset));
                            animator.start();
                        }
                    }
                }

                return false;
            }
        });


    }

    /**
     * True only when the last item's position is visible and the last child's bottom is no lower
     * than the list's height. With no child views, getChildAt gets null and the result is false.
     */
    boolean isAtBottom() {
        int firstposition = listView.getLastVisiblePosition();
        boolean at_bottom = false;
        if (firstposition >= listView.getCount() - 1) {
            View v = listView.getChildAt(listView.getChildCount() - 1);
            if (v != null) {
                int edge = v.getBottom();
                at_bottom =   listView.getHeight() < edge ? false : true;
            }
        }
        return at_bottom;
    }

    /**
     * Returns the detector's result; the callbacks here all return false.
     */
    public boolean handleTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Assumes MarginLayoutParams; a side other than 0 or 1 changes nothing. Setting the params
     * again is what makes the view lay out with the new margin.
     */
    void setSideMargin(int value) {
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
        if (side == 0) {
            p.leftMargin = value;
            view.setLayoutParams(p);
        } else if (side == 1) {
            p.rightMargin = value;
            view.setLayoutParams(p);
        }
    }

}
