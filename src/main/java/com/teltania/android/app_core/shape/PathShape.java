/*
 * Wraps a Path and paint so Shape.draw can render it with Canvas.drawPath.
 */
package com.teltania.android.app_core.shape;

import android.graphics.Paint;
import android.graphics.Path;

/**
 * A path shape
 *
 */
public class PathShape extends Shape {
    public Path path;

    public PathShape(Path path, Paint paint) {
        this.path = path;
        this.paint = paint;
    }

}
