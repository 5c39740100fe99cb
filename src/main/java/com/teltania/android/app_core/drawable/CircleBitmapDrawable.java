/*
 * Draws a bitmap through a shader so that the bitmap covers the drawable's bounds and is centred
 * in them. onBoundsChange computes the shader's matrix each time the bounds change, and draw
 * paints a circle with that paint. Subclasses reuse the shared paint to draw other shapes, as the
 * rounded-rect drawable does. Alpha and colour filter changes go to the paint and trigger a
 * redraw.
 */
package com.teltania.android.app_core.drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap cropped to the largest circle that fits the bounds, scaled to cover them.
 */
public class CircleBitmapDrawable extends Drawable {
    private final Bitmap bitmap;
    /**
     * Protected so subclasses can fill their own shapes with the same scaled bitmap shader.
     */
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();

    public CircleBitmapDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
        // CLAMP repeats the edge pixels outside the bitmap. The shader stays in raw bitmap
        // coordinates until onBoundsChange sets its local matrix.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
    }

    public CircleBitmapDrawable(BitmapDrawable drawable) {
        this(drawable.getBitmap());
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // The larger ratio makes the bitmap cover both sides. For example, bounds of 200x100 and a
        // 100x100 bitmap give a scale of 2, so the bitmap becomes 200x200 and is shifted by -50 on
        // y, which crops 50 px from its top and bottom.
        float scale = Math.max((float) bounds.width() / bitmap.getWidth(), (float) bounds.height() / bitmap.getHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate(bounds.left + (bounds.width() - bitmap.getWidth() * scale) / 2f,
                bounds.top + (bounds.height() - bitmap.getHeight() * scale) / 2f);
        paint.getShader().setLocalMatrix(matrix);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The radius is half the shorter side. For example, 200x100 bounds give a circle of radius
        // 50 centred in the bounds.
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), Math.min(b.width(), b.height()) / 2f, paint);
    }

    /**
     * The intrinsic size is the bitmap's own size, so a wrap_content view sizes itself to the
     * bitmap.
     */
    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because pixels outside the drawn shape stay transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
