/*
 * Holds a circle's center, radius and paint, which Shape.draw hands to Canvas.drawCircle.
 */
package com.teltania.android.app_core.shape;

import android.graphics.Paint;

/**
 * A circle shape
 *
 */
public class CircleShape extends Shape {
    public float centerX;
    public float centerY;
    /**
     * In the same canvas units as the center.
     */
    public float radius;

    public CircleShape(float centerX, float centerY, float radius, Paint paint) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
        this.paint = paint;
    }
}
