/*
 * An ImageView that measures itself square: it takes the width offered by its parent and uses the
 * same value as its height, whatever the height spec or the image's own size.
 */
package com.teltania.android.app_core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SceneThumbnailImageView extends ImageView {

    public SceneThumbnailImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);

            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            float ratio=1.0f;
            // With a ratio of 1, a 300-pixel width gives a 300-pixel height.
            int scaledHeight=Math.round(widthSize*ratio);
            this.setMeasuredDimension(widthSize, scaledHeight);
    }
}
