package com.teltania.android.app_core.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * Draws a bitmap scaled to cover the bounds, with rounded corners (a tenth of the shorter side).
 */
public class RoundRectBitmapDrawable extends CircleBitmapDrawable {
    private final RectF rect = new RectF();

    public RoundRectBitmapDrawable(Bitmap bitmap) {
        super(bitmap);
    }

    @Override
    public void draw(Canvas canvas) {
        rect.set(getBounds());
        float radius = Math.min(rect.width(), rect.height()) / 10f;
        canvas.drawRoundRect(rect, radius, radius, paint);
    }
}
