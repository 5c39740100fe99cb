/*
 * Draws a pulsing map marker sized from its bounds: a white disc, an inner disc with animated
 * opacity, and a translucent halo that shrinks away on activation. The alpha animator cycles from
 * 255 to 40 and back forever over one second. The radius animator shrinks the halo over half a
 * second and, when it ends, starts the alpha animator. Every animation frame invalidates the
 * owning MapView so that draw picks up the updated alpha and radius fields. setActive chooses
 * between the shrink-then-pulse sequence and the pulse alone, and stop ends both.
 */
package com.teltania.android.app_core.map.marker;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.teltania.android.app_core.util.DensityUtils;

import org.osmdroid.views.MapView;

public class PulseMarkerDrawable extends Drawable {
    MapView mapView = null;
    ValueAnimator alphaAnimator = null;
    ValueAnimator radiusAnimator = null;
    int alpha  = 255;
    int radius = 0;

    public PulseMarkerDrawable(MapView mapView) {
        this.mapView = mapView;
        // Because each cycle goes down and back up, every infinite repeat starts where the
        // previous one ended.
        alphaAnimator = ValueAnimator.ofInt(255, 40, 255);
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int v = (int)(animation.getAnimatedValue());
                alpha = v;
                PulseMarkerDrawable.this.mapView.invalidate();
            }
        });
        alphaAnimator.setDuration(1000);
        alphaAnimator.setRepeatCount(ValueAnimator.INFINITE);

        // ofInt makes the update values Integers, which the listener casts. draw halves this
        // radius, so the halo starts at dpToPx(300)/2 pixels and shrinks to nothing.
        radiusAnimator = ValueAnimator.ofInt(DensityUtils.dpToPx(300), 0);
        radiusAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int v = (int)(animation.getAnimatedValue());
                radius = v;
                PulseMarkerDrawable.this.mapView.invalidate();
            }
        });
        radiusAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // This chaining is the only path from setActive(true) to the pulse.
                alphaAnimator.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        radiusAnimator.setDuration(500);
        radiusAnimator.setRepeatCount(0);
    }

    public void setActive(boolean active) {
        // The order matters: ending a running radius animator calls onAnimationEnd, which starts
        // the pulse, so the alpha animator is ended afterwards. Both animators land on their final
        // values, radius 0 and alpha 255.
        this.radiusAnimator.end();
        this.alphaAnimator.end();
        if(active) {
            radiusAnimator.start();
        }
        else {
            alphaAnimator.start();
        }
    }

    public void stop() {
        this.radiusAnimator.end();
        this.alphaAnimator.end();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();

        Paint paint = new Paint();

        // radius is 0 until activation and again after the shrink ends, so the halo appears only
        // while it is shrinking.
        if (radius > 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xff0000ff);
            paint.setAlpha(30);
            paint.setAntiAlias(true);
            canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius/2, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        // 0xffffff carries no alpha byte, so setAlpha(255) is what makes this disc opaque.
        paint.setColor(0xffffff);
        paint.setAlpha(255);
        paint.setAntiAlias(true);
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width() / 2, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x66c4ef);
        paint.setAlpha(alpha);
        paint.setAntiAlias(true);
        // The inner disc is dpToPx(4)/2 smaller in radius, leaving a white rim. For example, with
        // 75 px bounds and 12 px for 4 dp, the radii are 37 and 31, since integer division rounds
        // both down.
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), (bounds.width() - DensityUtils.dpToPx(4))/2, paint);
    }

    /**
     * Ignored: the drawn opacity comes only from the animated field, which this parameter shadows.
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
