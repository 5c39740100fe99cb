/*
 * An ImageView whose measured height is 0.57 times the width offered by its parent, regardless of
 * the height spec or the image's own size.
 */
package com.teltania.android.app_core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SiteImageView extends ImageView {


    public SiteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);

            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            float ratio=0.57f;

            // Rounded to the nearest pixel: a width of 1080 gives 615.6, so the height is 616.
            int scaledHeight=Math.round(widthSize*ratio);
            this.setMeasuredDimension(widthSize, scaledHeight);
    }
}
