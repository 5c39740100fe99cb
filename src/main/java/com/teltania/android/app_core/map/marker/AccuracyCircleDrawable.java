/*
 * Draws a translucent filled circle whose diameter shows a radius in meters at the osmdroid map's
 * current zoom. The intrinsic size queries call updateSize, which converts radius to pixels
 * through the map projection and caches the result along with the zoom level it was computed for.
 */
package com.teltania.android.app_core.map.marker;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.osmdroid.views.MapView;

public class AccuracyCircleDrawable extends Drawable {

	MapView mapView = null;
	int size = 10;
	double radius = 0;
	int zoom = 0;
	int color = Color.YELLOW;
	public AccuracyCircleDrawable(MapView mapView) {
		this.mapView = mapView;
	}
	/**
	 * Recomputes only when the zoom differs from the cached one; a 50 m radius that projects to 40
	 * px gives size 80, drawn as a 40 px radius.
	 */
	public void updateSize() {
		if (zoom == mapView.getZoomLevel()) return;
		size = Math.round(mapView.getProjection().metersToPixels((float)(radius)) * 2);
		zoom = mapView.getZoomLevel();
	}
	public void setColor(int c) {
		this.color = c;
	}
	public void setRadius(double r) {
		this.radius = r;
	}
	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		Paint innerCirclePaint = new Paint();
		innerCirclePaint.setStyle(Paint.Style.FILL);
		innerCirclePaint.setColor(color);
		// Alpha 70 of 255 keeps the map visible under the circle, which is centered on the bounds
		// rather than filling them.
		innerCirclePaint.setAlpha(70);
		innerCirclePaint.setAntiAlias(true);
		canvas.drawCircle(bounds.centerX(), bounds.centerY(), size/2, innerCirclePaint);
		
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
		updateSize();
		return size;
	}
	@Override
	public int getIntrinsicHeight() {
		updateSize();
		return size;
	}

}
