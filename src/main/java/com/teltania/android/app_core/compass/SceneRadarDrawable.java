/*
 * Draws a round radar: a shaded disc, an outline circle, an inner ring and a highlight wedge, with
 * one dot for each scene placed by its bearing and distance. The four background shapes are built
 * once into layers and reused until onBoundsChange clears them. Dots are drawn on a canvas turned
 * by minus rotation, and each one is then turned again by its own bearing. The setters only store
 * values and do not redraw, so new scenes, a new selection or a new rotation show at the next
 * draw. The selected scene's dot is held back and drawn last, so it sits on top.
 */
package com.teltania.android.app_core.compass;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.teltania.android.app_core.util.DensityUtils;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.shape.ArcShape;
import com.teltania.android.app_core.shape.CircleShape;
import com.teltania.android.app_core.shape.Shape;

import java.util.ArrayList;

public class SceneRadarDrawable extends Drawable {

    /**
     * Given in degrees, as canvas.rotate takes them, and subtracted from every dot's bearing.
     */
    float rotation = 0.0f;

    Paint fillPaint;
    Paint outlinePaint;
    Paint ringPaint;
    Paint highlightPaint;
    Paint edgeDotPaint;
    Paint midDotPaint;
    Paint nearDotPaint;
    Paint selectedDotPaint;

    /**
     * Read by reference at each draw, so it is whatever list setScenes last stored.
     */
    ArrayList<Scene> scenes = new ArrayList<Scene>();
    Scene selectedScene = null;
    /**
     * Null means the background shapes must be rebuilt from the current bounds at the next draw.
     */
    ArrayList<Shape> layers = null;

    public SceneRadarDrawable() {
        // Paint.setColor takes ARGB, so values such as 0 or 0xffffff carry an alpha of zero; each
        // setAlpha after setColor gives the real opacity and must stay after it. Here the fill
        // becomes black at alpha 220.
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeWidth(0);
        fillPaint.setColor(0);
        fillPaint.setAlpha(220);
        fillPaint.setAntiAlias(false);
        fillPaint.setDither(true);

        outlinePaint = new Paint();
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(DensityUtils.dpToPx(1));
        outlinePaint.setColor(0xffffff);
        outlinePaint.setAlpha(200);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setDither(true);

        ringPaint = new Paint();
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(DensityUtils.dpToPx(1));
        ringPaint.setColor(0xf0f0f0);
        ringPaint.setAlpha(80);
        ringPaint.setAntiAlias(true);
        ringPaint.setDither(true);

        highlightPaint = new Paint();
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setColor(Color.WHITE);
        highlightPaint.setAlpha(100);
        highlightPaint.setAntiAlias(false);
        highlightPaint.setDither(true);

        edgeDotPaint = new Paint();
        edgeDotPaint.setStyle(Paint.Style.FILL);
        // For fill paints the stroke width sets the size of drawPoint dots. draw() also uses this
        // width to pull the radii in, so a changed width moves both the rim and the dots.
        edgeDotPaint.setStrokeWidth(DensityUtils.dpToPx(3));
        edgeDotPaint.setColor(0xa0a0a0);
        edgeDotPaint.setAlpha(255);
        edgeDotPaint.setAntiAlias(false);
        edgeDotPaint.setDither(true);

        midDotPaint = new Paint();
        midDotPaint.setStyle(Paint.Style.FILL);
        midDotPaint.setStrokeWidth(DensityUtils.dpToPx(3));
        midDotPaint.setColor(0x00b3ff);
        midDotPaint.setAlpha(255);
        midDotPaint.setAntiAlias(false);
        midDotPaint.setDither(true);

        nearDotPaint = new Paint();
        nearDotPaint.setStyle(Paint.Style.FILL);
        nearDotPaint.setStrokeWidth(DensityUtils.dpToPx(3));
        nearDotPaint.setColor(0x00ff00);
        nearDotPaint.setAlpha(255);
        nearDotPaint.setAntiAlias(false);
        nearDotPaint.setDither(true);

        selectedDotPaint = new Paint();
        selectedDotPaint.setStyle(Paint.Style.FILL);
        selectedDotPaint.setStrokeWidth(DensityUtils.dpToPx(3));
        selectedDotPaint.setColor(0xffff0000);
        selectedDotPaint.setAlpha(255);
        selectedDotPaint.setAntiAlias(false);
        selectedDotPaint.setDither(true);

    }
    /**
     * Shapes draw in list order, so later shapes paint over earlier ones.
     */
    void drawLayers(ArrayList<Shape> shapes, Canvas canvas) {
        for (Shape s : shapes) {
            s.draw(canvas);
        }
    }

    public void setSelectedScene(Scene scene) {
        // Matched by reference against the scenes in draw(), not by value.
        this.selectedScene = scene;
    }
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setScenes(ArrayList<Scene> scenes) {
        // Keeps the caller's list, so later changes to that list show at the next draw.
        this.scenes = scenes;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Clearing the cache makes the next draw rebuild the circles for the new size.
        layers = null;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();

        // The halving is done in int before the float conversion, so a 201-pixel-wide square gives
        // 100, not 100.5.
        float radius = Math.min(bounds.width(), bounds.height()) / 2;
        // With radius 100 and a dot width of 6, outerRadius is 97, innerRadius is 94 and
        // ringRadius is about 31.3.
        float outerRadius = radius - edgeDotPaint.getStrokeWidth() / 2;
        float innerRadius = outerRadius - edgeDotPaint.getStrokeWidth() / 2;
        float ringRadius = innerRadius / 3;
        // Built from the bounds at the first draw after a bounds change, then reused by later draws.
        if (layers == null) {
            layers = new ArrayList<Shape>();
            layers.add(new CircleShape(bounds.centerX(), bounds.centerY(), radius, fillPaint));
            layers.add(new CircleShape(bounds.centerX(), bounds.centerY(), innerRadius - outlinePaint.getStrokeWidth() / 2, outlinePaint));
            layers.add(new CircleShape(bounds.centerX(), bounds.centerY(), ringRadius, ringPaint));
            RectF rf = new RectF(bounds.centerX() - innerRadius, bounds.centerY() - innerRadius, bounds.centerX() + innerRadius, bounds.centerY() + innerRadius);
            layers.add(new ArcShape(rf, 240, 60, true, highlightPaint));
        }
        drawLayers(layers, canvas);

        // This count is used to undo both this save and the one below in one step at the end.
        int saveCount = canvas.save();
        canvas.rotate(-rotation, bounds.centerX(), bounds.centerY());

        // This second save marks the state turned only by minus rotation. Each scene restores to
        // it before adding its own bearing, so bearings never stack up across scenes.
        canvas.save();
        boolean hasSelect = false;
        float xSelect = 0, ySelect = 0;
        for (Scene scene : scenes) {
            // A scene with a negative distance or a bearing below -800 gets no dot at all.
            if ((scene.getDistance() >= 0) && (scene.getBearing() >= -800)) {
                canvas.restore();
                canvas.save();
                canvas.rotate((float) scene.getBearing(), bounds.centerX(), bounds.centerY());
                // Each dot is placed straight above the centre, and the bearing rotation carries
                // it round to its direction.
                float x = bounds.centerX();
                float y;
                Paint paint;
                // Distances from 1000 up sit on the edge, 50 to 1000 between the inner ring and the outline, below 50 inside the ring
                if (scene.getDistance() < 0 || scene.getDistance() >= 1000) {
                    y = bounds.centerY() - outerRadius;
                    paint = edgeDotPaint;
                } else if (scene.getDistance() < 1000 && scene.getDistance() >= 50) {
                    // A distance of 525 gives (525 - 50) / 950 = 0.5, so the dot lies halfway
                    // between the ring and the outline: about 62.7 px above centre with the radii
                    // above.
                    y = bounds.centerY() - ringRadius - (innerRadius - ringRadius) * (scene.getDistance() - 50) / 950;
                    paint = midDotPaint;
                } else {
                    // A distance of 25 lands at half the ring radius, and a distance of 0 lands on
                    // the centre.
                    y = bounds.centerY() - ringRadius * scene.getDistance() / 50;
                    paint = nearDotPaint;
                }
                // The selected dot's position is kept here and drawn after the loop, so no later
                // dot can cover it.
                if (scene == this.selectedScene) {
                    hasSelect = true;
                    xSelect = x;
                    ySelect = y;
                } else {
                    canvas.drawPoint(x, y, paint);
                }
            }
        }
        if (hasSelect) {
            // Restoring and saving again brings the canvas back to the minus rotation state before
            // the selected bearing is applied.
            canvas.restore();
            canvas.save();
            canvas.rotate((float) selectedScene.getBearing(), bounds.centerX(), bounds.centerY());
            canvas.drawPoint(xSelect, ySelect, selectedDotPaint);
        }
        // Undoes both saves, so the caller's canvas is left as it was given.
        canvas.restoreToCount(saveCount);
    }

    @Override
    public void setAlpha(int i) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // Reported as translucent whatever the paints hold.
        return PixelFormat.TRANSLUCENT;
    }
}
