/*
 * Draws a tilting compass dial whose scale turns with the heading and leans with the pitch, plus a
 * needle coloured by speed band and a speed caption at the centre. Callers push state through
 * setOrientation, setSpeed and setRotationOffset, and draw reads those fields on each frame. The
 * dial geometry (tick lines, rim circle, direction labels, north triangle) and the needle path are
 * built into ticks and needlePath on the first draw after a bounds change, because onBoundsChange
 * clears ticks. Each later draw projects that cached geometry through an android.graphics.Camera,
 * so the same shapes serve every orientation.
 */
package com.teltania.android.app_core.compass;

import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.shape.CircleShape;
import com.teltania.android.app_core.shape.LineShape;
import com.teltania.android.app_core.shape.PathShape;
import com.teltania.android.app_core.shape.Shape;
import com.teltania.android.app_core.shape.TextShape;
import com.teltania.android.app_core.util.DensityUtils;
import com.teltania.android.app_core.util.GeoUtils;

import java.util.ArrayList;

// 绘制一个指南针
//
// 1、刻度盘随朝向旋转，随俯仰角倾斜
// 2、指针可设置一个角度偏移项
// 3、指针颜色区分速度区间，中心显示速度文字
//
public class CompassDrawable extends Drawable {
    /**
     * Degrees applied as a Z-axis camera rotation of the whole dial on each draw; set only through
     * setOrientation.
     */
    float heading = 0;
    float lastHeading = -9999; // 上次的朝向

    /**
     * Clamped to ±60 only at draw time, so getPitch still returns the raw value.
     */
    float pitch = 0; // 倾斜角度

    float tilt = 0;
    float lastTilt = -9999; // 上次的 tilt

    /**
     * Degrees by which the needle and its shadow are turned relative to the dial; the dial itself
     * is not affected.
     */
    float rotationOffset = 0; // 偏移角度
    /**
     * Starts negative, so the needle uses the unknown-speed colour until setSpeed is called.
     */
    float speed = -10;

    /**
     * Null or empty hides the centre caption; setSpeed keeps it in step with speed.
     */
    String speedText = null; //速度

    // 方向
    String eastLabel = "东";
    /**
     * These defaults are replaced by localized strings in the constructor; north gets a triangle
     * rather than a label.
     */
    String southLabel = "南";
    String westLabel = "西";

    // 绘制图形资源
    Paint labelPaint; // 画方向标签的
    Paint minorTickPaint; // 画次要刻度的
    Paint majorTickPaint; // 画主要刻度的
    Paint northPaint; // 画北的标记的
    Paint markPaint; // 画南方刻度的
    Paint shadowPaint; // 画圆的
    /**
     * The three speed paints are the needle colour bands chosen in draw. Their colour literals
     * carry no alpha byte, so the later setAlpha(210) is what makes them visible.
     */
    Paint unknownSpeedPaint; // 画速度指针的
    Paint mediumSpeedPaint; // 画速度指针的
    Paint fastSpeedPaint; // 画速度指针的
    Paint needleShadowPaint; // 画指针阴影的
    Paint speedTextPaint; // 绘制速度文字

    /**
     * Cached dial geometry in coordinates shifted by translateX/translateY; null means draw must
     * rebuild it, and onBoundsChange forces that.
     */
    ArrayList<Shape> ticks = null;
    Shape centerCircle = null;
    /**
     * Built in the same pass as ticks and drawn twice per frame: once with the shadow paint, once
     * in the speed colour.
     */
    Path needlePath = null;


    /**
     * Reads the localized direction abbreviations through AppContext, so the application must be
     * reachable there before the drawable is created. All paint sizes are converted from dp to
     * pixels once, here.
     */
    public CompassDrawable() {
        // 获取本地化的方向名称
        southLabel = AppContext.getInstance().getApp().getString(R.string.title_south_abbrevation);
        eastLabel = AppContext.getInstance().getApp().getString(R.string.title_east_abbrevation);
        westLabel = AppContext.getInstance().getApp().getString(R.string.title_west_abbrevation);


        labelPaint =new Paint( );
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setStrokeWidth(0);
        labelPaint.setTextSize(DensityUtils.dpToPx(14f));
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setAntiAlias(false);
        labelPaint.setDither(true);
        labelPaint.setAlpha(255);

        minorTickPaint =new Paint( );
        minorTickPaint.setStyle(Paint.Style.STROKE);
        minorTickPaint.setStrokeWidth(DensityUtils.dpToPx(1f));
        minorTickPaint.setColor(0xffffffff);
        minorTickPaint.setAlpha(255);
        minorTickPaint.setAntiAlias(false);
        minorTickPaint.setDither(true);

        majorTickPaint =new Paint( );
        majorTickPaint.setStyle(Paint.Style.STROKE);
        majorTickPaint.setStrokeWidth(DensityUtils.dpToPx(2f));
        majorTickPaint.setColor(0xffffffff);
        majorTickPaint.setAlpha(255);
        majorTickPaint.setAntiAlias(false);
        majorTickPaint.setDither(true);

        northPaint =new Paint( );
        northPaint.setStyle(Paint.Style.STROKE);
        northPaint.setStrokeWidth(DensityUtils.dpToPx(8f));
        northPaint.setColor(0xffff0000);
        northPaint.setAlpha(255);
        northPaint.setAntiAlias(false);
        northPaint.setDither(true);

        markPaint =new Paint( );
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeWidth(DensityUtils.dpToPx(8f));
        markPaint.setColor(0xff0090ff);
        markPaint.setAlpha(255);
        markPaint.setAntiAlias(false);
        markPaint.setDither(true);

        shadowPaint =new Paint( );
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setColor(Color.BLACK);
        shadowPaint.setAlpha(100);
        shadowPaint.setStrokeWidth(0);

        unknownSpeedPaint =new Paint( );
        unknownSpeedPaint.setStyle(Paint.Style.FILL);
        unknownSpeedPaint.setColor(0xa0a0a0);
        unknownSpeedPaint.setAlpha(210);
        unknownSpeedPaint.setAntiAlias(false);
        unknownSpeedPaint.setDither(true);

        mediumSpeedPaint =new Paint( );
        mediumSpeedPaint.setStyle(Paint.Style.FILL);
        mediumSpeedPaint.setColor(0x00b3ff);
        mediumSpeedPaint.setAlpha(210);
        mediumSpeedPaint.setAntiAlias(false);
        mediumSpeedPaint.setDither(true);

        fastSpeedPaint =new Paint( );
        fastSpeedPaint.setStyle(Paint.Style.FILL);
        fastSpeedPaint.setColor(Color.GREEN);
        fastSpeedPaint.setAlpha(210);
        fastSpeedPaint.setAntiAlias(false);
        fastSpeedPaint.setDither(true);

        needleShadowPaint =new Paint( );
        needleShadowPaint.setStyle(Paint.Style.FILL);
        needleShadowPaint.setColor(Color.BLACK);
        needleShadowPaint.setAlpha(80);
        needleShadowPaint.setAntiAlias(false);
        needleShadowPaint.setDither(true);

        speedTextPaint =new Paint( );
        speedTextPaint.setStyle(Paint.Style.FILL);
        speedTextPaint.setStrokeWidth(0);
        speedTextPaint.setTextSize(DensityUtils.dpToPx(20f));
        speedTextPaint.setColor(Color.WHITE);
        speedTextPaint.setTextAlign(Paint.Align.CENTER);
        speedTextPaint.setAntiAlias(false);
        speedTextPaint.setDither(true);
    }


    /**
     * Dispatches on the concrete Shape subclass, and a shape of any other type is skipped. Used
     * directly for centerCircle and, through drawElements, for every entry in ticks.
     */
    void drawElement(Shape shape, Canvas canvas) {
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
    void drawElements(ArrayList<Shape> shapes, Canvas canvas) {
        for (Shape shape : shapes) {
            drawElement(shape, canvas);
        }
    }

    public float getPitch() { return this.pitch; }
    /** The heading set by setOrientation. */
    public float getAzimuth() { return this.heading; }

    // 目标（当前讲解点）的距离和方向，距离 <0 表示未知
    float distance = -1;
    float targetBearing = 0;
    public float getDistance() { return this.distance; }
    public void setDistance(float distance) { this.distance = distance; }
    public float getTargetBearing() { return this.targetBearing; }
    public void setTargetBearing(float targetBearing) { this.targetBearing = targetBearing; }
    public float getRotationOffset() { return this.rotationOffset; }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();

        // Half the size with the sign flipped, and integer division truncates odd sizes: width 301
        // gives -150. Adding it to bounds.centerX() puts the dial centre at bounds.left. For
        // bounds anchored at the origin that point is (0,0), which is the pivot that Camera
        // rotations turn about.
        float translateX = -bounds.width() / 2;
        float translateY = -bounds.height() / 2;

        // Geometry is computed at the first draw after a bounds change; later draws reuse the
        // cached shapes and needle path.
        if (ticks == null) {
            // 绘制刻度
            ticks = new ArrayList<>();
            // The outer radius is 40% of the smaller side, so a 500 px side gives 200 px. The
            // shadow disc centerCircle uses this radius.
            float RO = Math.min(bounds.width(), bounds.height()) * 0.8f / 2; // 外径
            centerCircle = new CircleShape(bounds.centerX()+translateX, bounds.centerY()+translateY, RO, shadowPaint);

            Paint.FontMetrics fontMetrics = labelPaint.getFontMetrics();
            // fontMetrics.top is negative, so this pulls the tick rim in by one label line height
            // plus 4 px. That leaves room for the south label outside the rim.
            float RT = RO+fontMetrics.top - fontMetrics.bottom - 4;

            // The inner radii step in from the rim. The 3° ticks run from RT down to MajorR. The
            // 6° ticks run from MediumR down to MinorR, or down to M2R (2 dp further in) at every
            // 30°.
            float MajorR = RT - DensityUtils.dpToPx(10f);
            float MediumR = MajorR-DensityUtils.dpToPx(3f);
            float MinorR = MediumR -DensityUtils.dpToPx(4f) ;
            float M2R = MediumR - DensityUtils.dpToPx(6f);

            int nTicks = 120;
            // 120 ticks at 3° steps, measured clockwise from the top with x = sin and y = -cos, so
            // i = 30 (90°) lands on the right. Every 30th tick (each 90°) is major. i = 120 (360°,
            // the top) is drawn in red as north, and i = 60 (180°, the bottom) uses markPaint.
            for (int i = 1; i <= nTicks; i++) {
                double angle = i * (Math.PI / 180) * 3;
                float R = MajorR; // 内圆半径
                Paint paint;
                if (i % 30 != 0) {
                    paint = minorTickPaint;
                }
                else {
                    paint = majorTickPaint;
                }
                // 刻度线
                if (i == 4 * 30)  {
                    paint = northPaint;
                }
                else if (i == 2* 30)
                    paint = markPaint;
                ticks.add(new LineShape(
                        bounds.centerX()+ (float)Math.sin(angle)*RT + translateX,
                        bounds.centerY() - (float)Math.cos(angle)*RT + translateY,
                        bounds.centerX()+(float)Math.sin(angle)*R + translateX,
                        bounds.centerY()-(float)Math.cos(angle)*R + translateY, paint));
            }

            // Inner scale of 60 ticks every 6°, with every fifth (30°) reaching in to M2R. All of
            // them share minorTickPaint and start at the MediumR circle that is added after the
            // loop.
            for (int i = 1; i <= 60; i++) {
                double angle = i * (Math.PI / 180) * 6;
                float R = 0; // 内圆半径
                if (i % 5 != 0) {
                    // 小刻度
                    R = MinorR;
                }
                else {
                    // 大刻度
                    R = M2R;
                }
                ticks.add(new LineShape(
                        bounds.centerX()+ (float)Math.sin(angle)*MediumR + translateX,
                        bounds.centerY() - (float)Math.cos(angle)*MediumR + translateY,
                        bounds.centerX()+(float)Math.sin(angle)*R + translateX,
                        bounds.centerY()-(float)Math.cos(angle)*R + translateY, minorTickPaint));
            }
            ticks.add(new CircleShape(bounds.centerX()+translateX, bounds.centerY()+translateY, MediumR, minorTickPaint));

             // 文字

            float textY = bounds.centerY() + RT - fontMetrics.top;
            // The south label sits below the rim: subtracting the negative top puts its baseline
            // one ascent beyond RT.
            ticks.add(new TextShape(bounds.centerX()+translateX,  textY+translateY, southLabel, labelPaint));

            // Adding -(top+bottom)/2 centres the text vertically on the dial's horizontal axis.
            // The x offsets push the west and east labels half a line height outside RT.
            textY = bounds.centerY()-fontMetrics.top/2-fontMetrics.bottom/2;
            ticks.add(new TextShape(bounds.centerX()-RT + fontMetrics.top/2-fontMetrics.bottom/2 + translateX,  textY+translateY, westLabel, labelPaint));
            ticks.add(new TextShape(bounds.centerX()+RT - fontMetrics.top/2+fontMetrics.bottom/2 + translateX,  textY+translateY, eastLabel, labelPaint));

            // north mark
            Path path = new Path();
            // North is marked by a small triangle, stroked with northPaint, lying 5 to 10 dp
            // beyond the rim.
            path.moveTo(bounds.centerX()+translateX, bounds.centerY() + translateY - RT - DensityUtils.dpToPx(10f));
            path.lineTo(bounds.centerX() + translateX + DensityUtils.dpToPx(4f), bounds.centerY() + translateY - RT - DensityUtils.dpToPx(5f));
            path.lineTo(bounds.centerX() + translateX - DensityUtils.dpToPx(4f), bounds.centerY() + translateY - RT - DensityUtils.dpToPx(5f));
            path.close();
            ticks.add(new PathShape(path, northPaint));


            // Needle path
            path = new Path();

            // 画指针
            path.moveTo(bounds.centerX()+translateX, bounds.centerY() + translateY - MinorR + DensityUtils.dpToPx(10f));
            // The needle is an arrowhead. Its tip is 10 dp inside MinorR above the centre, its
            // wings sit MinorR/2 to each side at MinorR/1.5 below, and its notch is MinorR/2
            // below.
            path.lineTo(bounds.centerX() + translateX + Math.round(MinorR/2), bounds.centerY() + translateY + Math.round(MinorR/1.5));
            path.lineTo(bounds.centerX() + translateX, bounds.centerY() + translateY + Math.round(MinorR/2));
            path.lineTo(bounds.centerX() + translateX - Math.round(MinorR/2), bounds.centerY() + translateY + Math.round(MinorR/1.5));
            path.close();

            this.needlePath = path;
        }

        // This outer save pairs with the final restore. The inner save made before the dial concat
        // is undone before the needle's own transform is applied.
        canvas.save();

        // Y and X are the camera's Z and X rotations in degrees; heading turns the dial within its
        // own plane.
        float Y = heading;
        lastHeading = heading;

        float X = 0;

        // 限制倾斜角度，不修改 pitch 本身
        float clampedPitch = pitch;
        if (clampedPitch > 60)  {
            clampedPitch = 60;
        }
        else if (clampedPitch < -60) {
            clampedPitch = -60;
        }

        // The clamped pitch is scaled down and negated. Pitch 33 tilts the dial -30° about the X
        // axis, and the ±60 limit gives at most about ±54.5°.
        X = -clampedPitch / 1.1f;

        float tiltX = 0;
        boolean tiltValid = true;
        if (lastTilt > -360) {
           tiltX = 0;
        }
        else  {
            tiltX = 0;
        }
        lastTilt = tilt;

        // A new Matrix and Camera are made on each frame. The camera's X and Z rotations yield a
        // transform about the origin, and postTranslate then moves that origin back to the dial
        // centre on the canvas.
        Matrix transform  = new Matrix();
        Camera camera = new Camera();
        camera.save();
        camera.rotateX(X);
        camera.rotateZ(Y);
        camera.getMatrix(transform);
        transform. postTranslate(-translateX, -translateY);

        canvas.save() ;
        canvas.concat(transform);

        // The shadow disc is drawn first, so the ticks and labels are drawn over it.
        drawElement(centerCircle, canvas);
        drawElements(ticks, canvas);

        // The needle shadow is drawn in the tilted dial plane, turned by rotationOffset about the
        // dial centre.
        canvas.rotate(rotationOffset);

        canvas.drawPath(needlePath, needleShadowPaint); // 指针阴影

        Paint paint;
        // Speed bands: a negative value or 1000 and above uses the grey unknown paint, 50 up to
        // 1000 uses the blue mediumSpeedPaint, and 0 up to 50 uses the green fastSpeedPaint. For
        // example, 30 gives green and 120 gives blue.
        if (speed < 0 || speed >= 1000) {
            paint = unknownSpeedPaint;
        }
        else if (speed >= 50) {
            paint = mediumSpeedPaint;
        } else {
            paint = fastSpeedPaint;
        }

        // The same camera still holds the dial's X and Z rotations. It gets a further Z rotation
        // of -rotationOffset and a 20 dp shift along its Z axis, so the coloured needle is
        // projected apart from its shadow.
        camera.rotateZ(-rotationOffset);
        camera.translate(0, 0, -DensityUtils.dpToPx(20f));
        camera.getMatrix(transform);
        // Restoring drops the dial transform, so the needle matrix replaces it instead of
        // compounding with it.
        canvas.restore();

        transform. postTranslate(-translateX, -translateY);

        canvas. concat(transform);
        canvas.drawPath(needlePath, paint); //指针
        canvas.restore();

        // 绘制速度
        if (!TextUtils.isEmpty(this.speedText)) {
            // Drawn after the last restore, in plain bounds coordinates, so the caption stays
            // upright and centred whatever the tilt of the dial.
            Paint.FontMetrics fontMetrics = speedTextPaint.getFontMetrics();
            float textY = bounds.centerY() - fontMetrics.top/2-fontMetrics.bottom/2;
            canvas.drawText(speedText, bounds.centerX(), textY, speedTextPaint);
        }
    }

    // 设置速度，如果<0表示速度未知
    public void setSpeed(float speed) {
        this.speed = speed;
        // Only positive speeds get a caption. A value of 0 or below clears the text, although 0
        // still picks the green band in draw.
        if (speed > 0) {
            this.speedText = GeoUtils.formatSpeed(speed);
        }
        else {
            this.speedText = "";
        }
    }

    /**
     * Only stores the values; the new angles take effect at the next draw.
     */
    public void setOrientation(float heading, float pitch, float tilt) {
        this.heading = heading;
        this.pitch = pitch;
        this.tilt = tilt;

    }

    /**
     * Takes effect on the next draw and turns the needle and its shadow, not the dial.
     */
    public void setRotationOffset(float rotation) {
        this.rotationOffset = rotation;
    }

    @Override
    protected void onBoundsChange(@NonNull Rect bounds) {
        super.onBoundsChange(bounds);
        // Dropping the cache makes the next draw rebuild all geometry for the new size.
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
