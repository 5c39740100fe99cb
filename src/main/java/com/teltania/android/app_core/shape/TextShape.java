/*
 * Holds a string and its drawing position; Shape.draw passes x and y to Canvas.drawText, where y
 * is the text baseline.
 */
package com.teltania.android.app_core.shape;

import android.graphics.Paint;

/**
 * A text shape
 *
 */
public class TextShape extends Shape {
    public String text;
    public float x;
    public float y;

    public TextShape(float x, float y, String text, Paint paint) {
        this.x = x;
        this.y = y;
        this.text = text;
        this.paint = paint;
    }
}
