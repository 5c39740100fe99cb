/*
 * Holds a line segment's two end points and paint; Shape.draw draws it with Canvas.drawLine from
 * start to stop.
 */
package com.teltania.android.app_core.shape;

import android.graphics.Paint;

/**
 * A line shape
 *
 */
public class LineShape extends Shape {
    public float startX;
    public float startY;
    public float stopX;
    public float stopY;


    public LineShape(float startX, float startY, float stopX, float stopY, Paint paint) {
        this.startX = startX;
        this.startY = startY;
        this.stopX = stopX;
        this.stopY = stopY;
        this.paint = paint;
    }

}
