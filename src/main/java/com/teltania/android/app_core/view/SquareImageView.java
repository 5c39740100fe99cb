/*
 * Image view whose measured height always equals its measured width.
 */
package com.teltania.android.app_core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class SquareImageView  extends ImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Both sizes come straight from the specs whatever the mode, and the parent's height is
        // ignored: a 300 px wide slot gives a 300 by 300 view.
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        int height = parentWidth;    // 这里规定高度设置为宽度
        setMeasuredDimension(parentWidth, height);

    }


}
