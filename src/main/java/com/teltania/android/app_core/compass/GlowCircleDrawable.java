/*
 * Paints a round glow: a radial gradient from opaque black at the centre to transparent at the
 * edge, covered by a white disc 5 dp smaller. Only a thin fading band therefore shows around the
 * disc. Both paints are built in draw for the current bounds and rebuilt after a bounds change.
 */
package com.teltania.android.app_core.compass;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.teltania.android.app_core.util.DensityUtils;

// 绘制一个带径向渐变光晕的圆，中心为白色实心圆
public class GlowCircleDrawable extends Drawable {
    Paint gradientPaint; // 径向渐变
    Paint fillPaint; // 中心填充

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        // The division happens in integers before widening, so a 101 px square gives radius 50.
        float radius = Math.min(bounds.width(), bounds.height()) / 2;

        // The gradient's centre and radius are fixed inside the shader, so it must be rebuilt when
        // the bounds change; fillPaint is recreated along with it.
        if (gradientPaint == null) {
            RadialGradient shader = new RadialGradient(bounds.centerX(),bounds.centerY(), radius, Color.BLACK, 0x00ffffff, Shader.TileMode.CLAMP);
            gradientPaint = new Paint();
            gradientPaint.setShader(shader);

            fillPaint = new Paint();
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(0xffffffff);
            fillPaint.setAlpha(255);
            fillPaint.setAntiAlias(true);
        }

        canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius, gradientPaint);

        canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius - DensityUtils.dpToPx(5f), fillPaint);
    }

    @Override
    protected void onBoundsChange(@NonNull Rect bounds) {
        super.onBoundsChange(bounds);
        // Clearing only gradientPaint is enough, because draw rebuilds both paints together.
        gradientPaint = null;
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
