/*
 * Base class for drawable shapes; each subclass keeps its geometry in public fields and sets the
 * shared paint in its constructor.
 */
package com.teltania.android.app_core.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A shape to draw
 *
 */
public abstract class Shape {
    public Paint paint;

    /**
     * Picks the Canvas call by testing the concrete subclass in turn; a subclass not listed here
     * falls through and draws nothing, so a new shape type needs its own branch.
     */
    public void draw(Canvas canvas) {
        if (this instanceof LineShape) {
            LineShape line = (LineShape) this;
            canvas.drawLine(line.startX, line.startY, line.stopX, line.stopY, paint);
        } else if (this instanceof CircleShape) {
            CircleShape circle = (CircleShape) this;
            canvas.drawCircle(circle.centerX, circle.centerY, circle.radius, paint);
        } else if (this instanceof PathShape) {
            PathShape path = (PathShape)this;
            canvas.drawPath(path.path, paint);
        } else if (this instanceof TextShape) {
            TextShape text = (TextShape) this;
            canvas.drawText(text.text, text.x, text.y, paint);
        } else if (this instanceof ArcShape) {
            ArcShape arc = (ArcShape) this;
            canvas.drawArc(arc.bounds, arc.startAngle, arc.sweepAngle, arc.useCenter, paint);
        }
    }


}
