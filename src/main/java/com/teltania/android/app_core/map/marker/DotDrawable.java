/*
 * Draws a 20 dp location dot: a white disc as wide as the bounds, covered by a colored disc 4 dp
 * narrower, which leaves a 2 dp white rim.
 */
package com.teltania.android.app_core.map.marker;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.teltania.android.app_core.util.DensityUtils;

public class DotDrawable extends Drawable {

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		Paint innerCirclePaint = new Paint();
		innerCirclePaint.setStyle(Paint.Style.FILL);
		innerCirclePaint.setColor(Color.WHITE);
		innerCirclePaint.setAlpha(255);
		innerCirclePaint.setAntiAlias(true);
		canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width()/2, innerCirclePaint);
		
		innerCirclePaint.setStyle(Paint.Style.FILL);
		// The color literal has no alpha byte, so the setAlpha(255) after it is what makes the
		// inner disc opaque. For 40 px bounds and 4 dp of 8 px, the inner radius is (40 - 8) / 2 =
		// 16 against an outer 20.
		innerCirclePaint.setColor(0x1B0CE3);
		innerCirclePaint.setAlpha(255);
		innerCirclePaint.setAntiAlias(true);
		canvas.drawCircle(bounds.centerX(), bounds.centerY(), 
				(bounds.width() - DensityUtils.dpToPx(4))/2, innerCirclePaint);
		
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
		return DensityUtils.dpToPx(20);
	}
	@Override
	public int getIntrinsicHeight() {
		return DensityUtils.dpToPx(20);
	}

}
