/*
 * Draws a current-position marker for an osmdroid map: a halo, three concentric discs forming a
 * colored rim, a white gap and a colored core, and an optional pointer wedge. The halo follows
 * either the shrinking pulse from startPulse or the accuracy radius in meters at the current zoom.
 * Both animators only store a value and invalidate the map, so draw reads animatedRadius and alpha
 * on the next frame.
 */
package com.teltania.android.app_core.map.marker;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.teltania.android.app_core.util.DensityUtils;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

public class PulsingMarkerDrawable extends Drawable {
	MapView mapView = null;
	int alpha =255;
	ValueAnimator sizeAnimator = null;
	ValueAnimator alphaAnimator = null;
	boolean pulsing = false;
	float radius = 0;
	/**
	 * Diameter in pixels set by the pulse animation; 0 means no pulse is running, and draw halves
	 * it to get the halo radius.
	 */
	int animatedRadius = 0;
	/**
	 * The default of -1 leaves the pointer wedge undrawn.
	 */
	int heading = -1;
	public PulsingMarkerDrawable(MapView mapView) {
		this.mapView = mapView;
	}
	public void setRadius(float r) {
		radius = r;
	}
	/**
	 * Animators are created on the first call and reused; each call restarts the shrink from 500
	 * dp to 22 dp over 500 ms, played once.
	 */
	public void startPulse() {
		if (sizeAnimator != null) 
			sizeAnimator.end();
		if (sizeAnimator == null) {
			sizeAnimator =  new ValueAnimator();
			sizeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					animatedRadius = (int)(valueAnimator.getAnimatedValue());
					mapView.invalidate();				}
		      });
			sizeAnimator.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationCancel(Animator animation) {
				}

				// When the shrink finishes, the halo falls back to the accuracy radius; only while
				// pulsing is true does the ring then fade from 255 to 20 and back every second,
				// without end.
				@Override
				public void onAnimationEnd(Animator animation) {
					animatedRadius = 0;
					if (pulsing) {
						if (alphaAnimator != null)
							alphaAnimator.end();
						if (alphaAnimator == null) {
							alphaAnimator = new ValueAnimator();
							alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
								@Override
								public void onAnimationUpdate(ValueAnimator valueAnimator) {
									alpha = (int)(valueAnimator.getAnimatedValue());
									mapView.invalidate();
								}
						      });
						      alphaAnimator.setDuration(1000);
						      alphaAnimator.setRepeatCount(ValueAnimator.INFINITE);
						}
						alphaAnimator.setIntValues(255,20,255);
						alphaAnimator.start();
					}
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationStart(Animator animation) {
				}
			  });
			sizeAnimator.setRepeatCount(0);
			sizeAnimator.setDuration(500);
		}
		sizeAnimator.setIntValues(DensityUtils.dpToPx(500), DensityUtils.dpToPx(22));
		sizeAnimator.start();
	}
	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		Projection p = mapView.getProjection();

		
		Paint paint = new Paint();
		int innerRo = 0;
		// During a pulse the halo radius runs from 250 dp down to 11 dp, matching the ring's outer
		// edge; otherwise the accuracy radius is projected, and 0 draws no halo.
		if (animatedRadius > 0) {
			innerRo = animatedRadius / 2;
		} else {
			if (radius > 0) {
				innerRo = Math.round(p.metersToPixels((float)(radius)));
			}
		}
		if (innerRo > 0) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.WHITE);
			paint.setAlpha(60);
			paint.setAntiAlias(true);
			canvas.drawCircle(bounds.centerX(), bounds.centerY(), innerRo, paint);
		}
		
		// outRo is 11 dp: the colored outer disc, a white disc 2 dp smaller and a colored core 4
		// dp smaller give a 2 dp colored rim around a 2 dp white gap.
		int outRo = DensityUtils.dpToPx(22) / 2;
		int width = DensityUtils.dpToPx(2);

		paint.setStyle(Paint.Style.FILL);
		// The literal has no alpha byte; the animated alpha set next decides how opaque the rim
		// and core appear.
		paint.setColor(0x4985f7);
		paint.setAlpha(alpha);
		paint.setAntiAlias(true);
		canvas.drawCircle(bounds.centerX(), bounds.centerY(), outRo, paint);
		
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		paint.setAlpha(255);
		paint.setAntiAlias(true);
		canvas.drawCircle(bounds.centerX(), bounds.centerY(), outRo - width, paint);
		
		
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0x4985f7);
		paint.setAlpha(alpha);
		paint.setAntiAlias(true);
		canvas.drawCircle(bounds.centerX(), bounds.centerY(), outRo - width*2, paint);
		
		if (heading >= 0) {
			canvas.save();
			// The wedge is built pointing up, from an arc spanning 225 to 315 degrees at radius
			// outRo plus width to a tip 1.8 outRo above center, then turned a fixed 90 degrees
			// about the center, and drawn in the colored paint at the current alpha. With outRo 22
			// px the tip sits 40 px out.
			canvas.rotate(90, bounds.centerX(), bounds.centerY());
			int r = outRo + width;
			int h = (int)Math.round(outRo * 1.8);
			Path path = new Path();
			RectF arc = new RectF(bounds.centerX() - r, bounds.centerY() - r, bounds.centerX() + r, bounds.centerY() + r);
			path.arcTo(arc, 225, 90, true);
			path.lineTo(bounds.centerX(), bounds.centerY() - h);
			path.close();
			canvas.drawPath(path, paint);
			canvas.restore();
		}
	}
	
	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
	@Override
	public void setAlpha(int alpha) {
		
	}
	@Override
	public void setColorFilter(ColorFilter cf) {
		
	}
	@Override
	public int getIntrinsicWidth() {
		return DensityUtils.dpToPx(22);
	}
	@Override
	public int getIntrinsicHeight() {
		return DensityUtils.dpToPx(22);
	}
}
