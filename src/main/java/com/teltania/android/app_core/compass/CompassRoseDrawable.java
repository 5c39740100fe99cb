/*
 * Draws a flat compass rose: a ring with 12 ticks and an arrowhead needle coloured by speed band.
 * draw turns the canvas about the bounds centre by -heading and then by rotation, so the ring,
 * ticks and needle all rotate together. The geometry is built in bounds coordinates on the first
 * draw after a bounds change and then reused. Reuse works because rotation is applied to the
 * canvas rather than built into the shapes.
 */
package com.teltania.android.app_core.compass;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.teltania.android.app_core.shape.CircleShape;
import com.teltania.android.app_core.shape.LineShape;
import com.teltania.android.app_core.shape.PathShape;
import com.teltania.android.app_core.shape.Shape;
import com.teltania.android.app_core.shape.TextShape;
import com.teltania.android.app_core.util.DensityUtils;

import java.util.ArrayList;

// 绘制一个简单的罗盘
// 外圈为圆环加刻度，中间为指向箭头，箭头颜色区分速度
//
public class CompassRoseDrawable extends Drawable {
    /**
     * Extra degrees added on top of -heading in draw; set through setRotation.
     */
    float rotation = 0;
    float heading = 0; // 实际指向朝向
    /**
     * The negative start selects the unknown-speed grey until setSpeed is called.
     */
    float speed = -10;

    Paint ringPaint;
    Paint tickPaint;

    Paint unknownSpeedPaint; // 画速度指针的
    Paint mediumSpeedPaint; // 画速度指针的
    Paint fastSpeedPaint; // 画速度指针的

    ArrayList<Shape> ticks = null;
    Path needlePath = null;


    /**
     * The colour literals here carry no alpha byte, so each setAlpha(255) call is what makes its
     * paint opaque. Stroke widths are converted from dp to pixels through DensityUtils.
     */
    public CompassRoseDrawable () {
        ringPaint =new Paint( );
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(DensityUtils.dpToPx(2f));
        ringPaint.setColor(0xffffff);
        ringPaint.setAlpha(255);
        ringPaint.setAntiAlias(false);
        ringPaint.setDither(true);

        tickPaint =new Paint( );
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeWidth(DensityUtils.dpToPx(1f));
        tickPaint.setColor(0xffffff);
        tickPaint.setAlpha(255);
        tickPaint.setAntiAlias(false);
        tickPaint.setDither(true);

        unknownSpeedPaint =new Paint( );
        unknownSpeedPaint.setStyle(Paint.Style.FILL);
        unknownSpeedPaint.setColor(0xa0a0a0);
        unknownSpeedPaint.setAlpha(255);
        unknownSpeedPaint.setAntiAlias(false);
        unknownSpeedPaint.setDither(true);

        mediumSpeedPaint =new Paint( );
        mediumSpeedPaint.setStyle(Paint.Style.FILL);
        mediumSpeedPaint.setColor(0x00b3ff);
        mediumSpeedPaint.setAlpha(255);
        mediumSpeedPaint.setAntiAlias(false);
        mediumSpeedPaint.setDither(true);

        fastSpeedPaint =new Paint( );
        fastSpeedPaint.setStyle(Paint.Style.FILL);
        fastSpeedPaint.setColor(Color.GREEN);
        fastSpeedPaint.setAlpha(255);
        fastSpeedPaint.setAntiAlias(false);
        fastSpeedPaint.setDither(true);
    }


    /**
     * The same Shape dispatch as in CompassDrawable, written inline; a Shape of any other subclass
     * is skipped.
     */
    void drawElements(ArrayList<Shape> shapes, Canvas canvas) {
        for (Shape shape : shapes) {
            if (shape instanceof LineShape) {
                LineShape line = (LineShape)shape;
                canvas.drawLine(line.startX, line.startY, line.stopX, line.stopY, shape.paint);
            }
            else if (shape instanceof CircleShape) {
                CircleShape circle = (CircleShape)shape;
                canvas.drawCircle(circle.centerX, circle.centerY, circle.radius, shape.paint);
            }
            else if (shape instanceof PathShape) {
                PathShape pathShape = (PathShape)shape;
                canvas.drawPath(pathShape.path, shape.paint);
            }
            else if (shape instanceof TextShape) {
                TextShape textShape = (TextShape)shape;
                canvas.drawText(textShape.text, textShape.x, textShape.y, shape.paint);
            }
        }
    }

    public float getHeading() {return this.heading; }

    public void setSpeed(float speed) { this.speed = speed; }
    public void setHeading(float heading) { this.heading = heading;}


    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();

        canvas.save() ;
        // Rotating by -heading turns the rose against the heading: heading 90 rotates it 90°
        // counter-clockwise about the centre.
        canvas.rotate(-heading, bounds.centerX(), bounds.centerY()); // 正北方向
        canvas.rotate(rotation, bounds.centerX(), bounds.centerY());

        if (ticks == null) {
            // 绘制刻度
            ticks = new ArrayList<>();
            // RO is half the smaller side less half the 2 dp ring stroke, so the stroke stays
            // inside the bounds, and each inner radius steps in by another 2 dp. With 2 dp = 4 px,
            // a 100 px square gives RO 48, RO2 44, RO3 40 and RO4 36.
            int RO = Math.round(Math.min(bounds.width(), bounds.height()) / 2.0f - DensityUtils.dpToPx(2f) / 2); // 外径
            int RO2 = RO - DensityUtils.dpToPx(2f);
            int RO3 = RO2 - DensityUtils.dpToPx(2f);
            int RO4 = RO3 - DensityUtils.dpToPx(2f);

            ticks.add(new CircleShape(bounds.centerX(), bounds.centerY(), RO, ringPaint));
            // Ticks are placed every 30° clockwise from the top and drawn from R outward to the
            // ring. Every third tick (90°, 180°, 270°, 360°) starts further in, at RO3, so the
            // four cardinal ticks are longer.
            for (int i = 1; i <= 12; i++) {
                double angle = i * (Math.PI / 180) * 30;
                int R = 0; // 内圆半径
                if (i % 3 == 0) {
                    // 大刻度
                    R = RO3;
                }
                else {
                    // 小刻度
                    R = RO2;
                }
                ticks.add(new LineShape(
                        bounds.centerX()+ (float)Math.sin(angle)*R,
                        bounds.centerY() - (float)Math.cos(angle)*R,
                        bounds.centerX()+(float)Math.sin(angle)*RO,
                        bounds.centerY()-(float)Math.cos(angle)*RO, tickPaint));
            }
            // needle path
            Path path = new Path();
            // The needle tip sits 2 px inside RO4 above the centre, while the wings and notch
            // scale with the bounds. A 100 px square gives wings 20 px to each side at 25 px
            // below, and a notch 16 px below.
            path.moveTo(bounds.centerX(), bounds.centerY() - RO4 - 2);
            path.lineTo(bounds.centerX() + Math.round(bounds.width()/5), bounds.centerY() + Math.round(bounds.height()/4));
            path.lineTo(bounds.centerX(), bounds.centerY() + Math.round(bounds.height()/6));
            path.lineTo(bounds.centerX() - Math.round(bounds.width()/5), bounds.centerY() + Math.round(bounds.height()/4));
            path.close();
            this.needlePath = path;
        }
        drawElements(ticks, canvas);

        Paint paint;
        // Grey when the speed is unknown (below 0, or 1000 and above), blue from 50, and green
        // from 0 up to 50.
        if (speed < 0 || speed >= 1000) {
            paint = unknownSpeedPaint;
        }
        else if (speed >= 50) {
            paint = mediumSpeedPaint;
        } else {
            paint = fastSpeedPaint;
        }
        canvas.drawPath(needlePath, paint);

        canvas.restore();
    }

    /**
     * Takes effect at the next draw.
     */
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    @Override
    protected void onBoundsChange(@NonNull Rect bounds) {
        super.onBoundsChange(bounds);
        // Forces the next draw to rebuild the ring, ticks and needle for the new size.
        ticks = null;
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
