/*
 * Lays out a fixed number of copies of one inflated layout in a single row. Each copy gets an
 * equal share of the width with spacing between copies, and the row is as tall as the tallest copy
 * plus padding. inflateChildren must run before the first measure or layout, because onMeasure and
 * onLayout both loop over the children array. hideChild uses INVISIBLE, so a hidden child keeps
 * its slot in the row.
 */
package com.teltania.android.app_core.layout;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * 横向排列N个相同的子元素
 *
 * 这里我们测量出所有子元素的最大高度为基准高度，调整高度为基准高度，
 * 然后按照整个父布局的占有的宽度，均分宽度排列
 */
public class ChildGridLayout  extends ViewGroup {
    /**
     * Indexes passed to findChildView, hideChild and showChild refer to positions in this array,
     * in inflation order.
     */
    View[] children;

    int topPadding = 0;
    int bottomPadding = 2;
    int spacing = 2;
    public ChildGridLayout(Context context)
    {
        super(context);
    }


    public View findChildView(int idx, int viewId)
    {
        return children[idx].findViewById(viewId);
    }

    public void hideChild(int idx)
    {
        children[idx].setVisibility(INVISIBLE);
    }

    public void inflateChildren(int layoutID, int size)
    {
        children =new View[size]  ;

        for (int i=0;i<size; i++)
        {

            children[i] = inflate(getContext(),layoutID,null);
            addView(children[i]);
        }
    }

    public void showChild(int idx)
    {
        children[idx].setVisibility(VISIBLE);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int count = getChildCount();
        int myWidth = getMeasuredWidth();
        int myHeight = getMeasuredHeight();

        int paddingTop = topPadding;

        int childRight =0;
        for (int i=0; i<children.length; i++)
        {
            // Each child starts spacing pixels after the right edge of the previous one. With
            // spacing 2 and widths of 100, the children span 2–102, 104–204 and so on. Vertically
            // they run from topPadding down to the measured height minus bottomPadding.
            int childLeft = childRight+ spacing;
            childRight = childLeft + children[i].getMeasuredWidth();
            children[i].layout(childLeft,paddingTop,childRight,myHeight-bottomPadding);
        }

    }



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {


        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        int myWidth = MeasureSpec.getSize(widthMeasureSpec);
        int myHeight = MeasureSpec.getSize(heightMeasureSpec);

        int maxHeight = 0;
        int totalSpacing = spacing*(children.length+1);

        // The gaps count one more than the number of children, covering both outer edges. For
        // example, a width of 310 with 3 children gives totalSpacing 8, and 302/3 truncates to 100
        // per child.
        int widthUnit = Math.round((myWidth-totalSpacing)/children.length);

        for (int i=0;i<children.length;i++) {
            View child = children[i];
            // Each child gets an exact width and an unbounded height, so it reports its natural
            // height for the tallest-child check.
            this.measureChild(child,MeasureSpec.makeMeasureSpec(widthUnit,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));
            if (maxHeight < children[i].getMeasuredHeight())
                maxHeight = children[i].getMeasuredHeight();
        }


        maxHeight = maxHeight + topPadding + bottomPadding;


        // The width is the spec size whatever its mode.
        setMeasuredDimension(myWidth, maxHeight);

    }
}
