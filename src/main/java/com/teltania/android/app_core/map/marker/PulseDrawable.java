/*
 * Draws a map marker made of a white disc, an inner disc whose opacity pulses, and an optional
 * translucent halo that shrinks away when the marker is activated. Two ValueAnimators drive the
 * radius and alpha fields, and each animation frame invalidates the whole MapView that was passed
 * in, because draw reads only those two fields. setActive(true) runs a 500 ms shrink whose end
 * listener then starts an endless 1000 ms pulse. setActive(false) starts the pulse alone, and
 * stop() halts both animators.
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

public class PulseDrawable extends Drawable {
    private MapView mapView = null;
    private ValueAnimator alphaAnimator = null;
    private ValueAnimator radiusAnimator = null;
    private int alpha  = 255;
    private int radius = 0;

    public PulseDrawable(MapView mapView) {
        this.mapView = mapView;
        alphaAnimator = new ValueAnimator();
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int v = (int)(animation.getAnimatedValue());
                alpha = v;
                PulseDrawable.this.mapView.invalidate();
            }
        });
        alphaAnimator.setDuration(1000);
        alphaAnimator.setRepeatCount(ValueAnimator.INFINITE);
        // One cycle fades from 255 down to 40 and back, so repeating it forever gives a smooth
        // pulse with no jump where the cycles meet.
        alphaAnimator.setIntValues(255, 40, 255);
        if (radiusAnimator == null) {
            radiusAnimator = new ValueAnimator();
            radiusAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int v = (int)(animation.getAnimatedValue());
                    radius = v;
                    PulseDrawable.this.mapView.invalidate();
                }
            });
            radiusAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // This chaining is how setActive(true) ends up pulsing once the halo has
                    // finished shrinking.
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
        // The halo value runs from dpToPx(300) down to 0, and draw halves it, so the visible halo
        // starts at half that size and vanishes at the end.
        radiusAnimator.setIntValues(DensityUtils.dpToPx(300), 0);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        Paint paint = new Paint();

        // radius is 0 before any activation and again after the shrink finishes, so an idle marker
        // shows no halo.
        if (radius > 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xff0000ff);
            // This overrides the full alpha byte of the color set above, which makes the halo
            // faint.
            paint.setAlpha(30);
            paint.setAntiAlias(true);
            canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius/2, paint);
        }

        // The radius is fixed at half the 20 dp intrinsic size instead of being taken from the
        // bounds, so the marker does not grow or shrink with setBounds.
        int markerRadius = DensityUtils.dpToPx(20) / 2;

        // Draw white circle
        {
            paint.setStyle(Paint.Style.FILL);
            // The color literal has no alpha byte, so without the setAlpha(255) that follows, this
            // disc would be invisible.
            paint.setColor(0xffffff);
            paint.setAlpha(255);
            paint.setAntiAlias(true);
            canvas.drawCircle(bounds.centerX(), bounds.centerY(), markerRadius, paint);
        }

        {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x1B0CE3);
            paint.setAlpha(alpha);
            paint.setAntiAlias(true);
            // Shrinking the radius by dpToPx(4)/2 leaves a white ring of that width around the
            // pulsing disc. For example, if dpToPx(20) is 60 and dpToPx(4) is 12, the white disc
            // has radius 30 and the inner disc 24.
            canvas.drawCircle(bounds.centerX(), bounds.centerY(), markerRadius - DensityUtils.dpToPx(4) / 2, paint);
        }
    }

    /**
     * Framework alpha is ignored because the parameter shadows the field, so only the animators
     * change the drawn opacity.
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

    public void setActive(boolean active) {
        // Ending a running halo animator fires its end listener, which starts the pulse, so the
        // pulse is ended right after to undo that before the chosen animator starts. end() also
        // jumps each animator to its last value, leaving radius at 0 and alpha at 255.
        this.radiusAnimator.end();
        this.alphaAnimator.end();
        if(active) {
            radiusAnimator.start();
        }
        else {
            alphaAnimator.start();
        }
    }

    /**
     * Leaves the marker still, with no halo and a fully opaque inner disc, because end() applies
     * the final animated values.
     */
    public void stop() {
        this.radiusAnimator.end();
        this.alphaAnimator.end();
    }

    @Override
    public int getIntrinsicHeight() {
        // The halo radius can grow well beyond half of this 20 dp size.
        return DensityUtils.dpToPx(20);
    }

    @Override
    public int getIntrinsicWidth() {
        return DensityUtils.dpToPx(20);
    }
}
