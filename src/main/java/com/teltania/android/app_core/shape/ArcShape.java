/*
 * Holds one arc's parameters, which Shape.draw passes unchanged to Canvas.drawArc.
 */
package com.teltania.android.app_core.shape;

import android.graphics.Paint;
import android.graphics.RectF;

/**
 * A Arc/Ellipse shape
 *
 */
public class ArcShape extends Shape {
    public RectF bounds;
    public float startAngle;
    public float sweepAngle;
    /**
     * Passed to drawArc; true joins the arc's ends to the center of bounds, giving a wedge.
     */
    public boolean useCenter;

    public ArcShape(RectF bounds, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
        this.bounds = bounds;
        this.startAngle = startAngle;
        this.sweepAngle = sweepAngle;
        this.useCenter = useCenter;
        this.paint = paint;
    }
}
