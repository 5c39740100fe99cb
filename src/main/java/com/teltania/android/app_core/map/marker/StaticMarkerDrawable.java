/*
 * Draws a fixed, unanimated map marker: a white disc filling the bounds, with an opaque inner disc
 * inset by a rim. Both are sized from the bounds, and the default size is 25 dp square.
 */
package com.teltania.android.app_core.map.marker;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.teltania.android.app_core.util.DensityUtils;

public class StaticMarkerDrawable extends Drawable {
    public StaticMarkerDrawable() {
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        Paint paint = new Paint();

        // Draw white circle
        {
            paint.setStyle(Paint.Style.FILL);
            // The color has no alpha byte, so setAlpha(255) is what makes the disc visible.
            paint.setColor(0xffffff);
            paint.setAlpha(255);
            paint.setAntiAlias(true);
            canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width() / 2, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x66c4ef);
        paint.setAlpha(255);
        paint.setAntiAlias(true);
        // The radius is (width - dpToPx(4))/2, which leaves a white rim dpToPx(4)/2 wide around
        // this disc.
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), (bounds.width() - DensityUtils.dpToPx(4))/2, paint);
    }

    /**
     * Framework alpha and color filters have no effect on this drawable.
     */
    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicHeight() {
        return DensityUtils.dpToPx(25);
    }

    @Override
    public int getIntrinsicWidth() {
        return DensityUtils.dpToPx(25);
    }
}
