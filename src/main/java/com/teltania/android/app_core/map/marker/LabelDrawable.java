/*
 * Draws a circle label for an osmdroid map: a translucent disc sized from a radius in meters at
 * the current zoom, with white text centered on top. The disc radius never drops below half the 50
 * dp intrinsic size, so small radii or far zoom levels still leave room for the text.
 */
package com.teltania.android.app_core.map.marker;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.teltania.android.app_core.util.DensityUtils;

import org.osmdroid.views.MapView;

public class LabelDrawable extends Drawable {
	String text = "";
	MapView mapView = null;
	double radius = 0;
	public LabelDrawable(MapView mapView, String text, double radius) {
		this.mapView = mapView;
		this.text = text;
		this.radius = radius;
	}
	
	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		int newRect = Math.round(mapView.getProjection().metersToPixels((float)(radius)));
		// A radius projecting to 10 px is raised to the 25 dp minimum, so the disc always covers
		// at least the intrinsic bounds.
		newRect = Math.max(newRect, DensityUtils.dpToPx(50) / 2);
		Paint innerCirclePaint = new Paint();
		innerCirclePaint.setStyle(Paint.Style.FILL);
		innerCirclePaint.setColor(0x80);
		innerCirclePaint.setAlpha(60);
		innerCirclePaint.setAntiAlias(true);
		canvas.drawCircle(bounds.centerX(), bounds.centerY(), newRect, innerCirclePaint);
		
		Paint mPaintText = new Paint();
        mPaintText.setStrokeWidth(3);
        // Text size and stroke width are raw pixels, not scaled by density.
        mPaintText.setTextSize(40);
        mPaintText.setColor(0xffffffff);
        mPaintText.setTextAlign(Align.CENTER);
        FontMetrics fm = mPaintText.getFontMetrics();
         
        // Shifts the baseline so the glyph box is centered: with top -37 and bottom 10 the
        // baseline lands 13.5 px below centerY.
        float yPos = bounds.centerY() - fm.top/2 - fm.bottom/2;
		canvas.drawText(text, bounds.centerX(), (int)yPos,  mPaintText);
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
		return DensityUtils.dpToPx(50);
	}
	@Override
	public int getIntrinsicHeight() {
		return DensityUtils.dpToPx(50);
	}
}
