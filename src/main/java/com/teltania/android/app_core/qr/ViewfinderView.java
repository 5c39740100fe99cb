/*
 * Draws the scanning overlay above a camera preview: a dark mask around the framing rectangle from
 * CameraManager2, a pulsing laser line across its middle, and dots for candidate points from the
 * decoder. Nothing is drawn until setCameraManager has been called and the manager returns both
 * rectangles. addPossibleResultPoint collects points into a list that onDraw swaps out on each
 * frame. Each point is therefore drawn large once, then small and faint one frame later. While no
 * result bitmap is set, onDraw schedules its own redraw of the frame area every 80 ms.
 */
package com.teltania.android.app_core.qr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.qr.camera.CameraManager2;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示一个扫描框
 */
public final class ViewfinderView extends View {

    /**
     * One alpha step per frame, rising and falling over 8 frames, so at the 80 ms redraw interval
     * the laser pulses about every 640 ms.
     */
    private static final int[] SCANNER_ALPHA = {0, 64, 128, 192, 255, 192, 128, 64};

    private final Paint paint;
    /**
     * When set, the bitmap is drawn at alpha 160 in place of the laser and dots, and the mask uses
     * resultColor; clearResultBitmap resets it.
     */
    private Bitmap resultBitmap;

    private final int maskColor;
    private final int resultColor;
    private final int laserColor;
    private final int possibleResultColor;
    private int scannerAlphaIndex;
    /**
     * Points added since the last frame. addPossibleResultPoint and onDraw both lock on the list
     * object, and onDraw installs a fresh list before drawing the old one.
     */
    private List<ResultPoint> possibleResultPoints;
    /**
     * Points from the previous frame, drawn smaller and fainter; null when that frame had none.
     */
    private List<ResultPoint> lastPossibleResultPoints;

    // This constructor is used when the class is built from an XML resource.
    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Initialize these once for performance rather than calling them every time in onDraw().
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Resources resources = getResources();
        maskColor = resources.getColor(R.color.qr_viewfinder_mask);
        resultColor = resources.getColor(R.color.qr_result_view);
        laserColor = resources.getColor(R.color.qr_viewfinder_laser);
        possibleResultColor = resources.getColor(R.color.qr_possible_result_points);
        scannerAlphaIndex = 0;
        possibleResultPoints = new ArrayList<ResultPoint>(5);
        lastPossibleResultPoints = null;
    }

    private CameraManager2 cameraManager;

    public void setCameraManager(CameraManager2 cameraManager) {
        this.cameraManager = cameraManager;
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        if (cameraManager ==null) {
            return;
        }
        Rect framingRect = cameraManager.getFramingRect();
        Rect previewFramingRect = cameraManager.getFramingRectInPreview();
        if (framingRect == null || previewFramingRect == null) {
            return;
        }

        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // Draw the exterior (i.e. outside the framing rect) darkened
        paint.setColor(resultBitmap != null ? resultColor : maskColor);
        // Four rectangles cover everything outside framingRect; the +1 on right and bottom leaves
        // the frame's edge row and column unmasked.
        canvas.drawRect(0, 0, width, framingRect.top, paint);
        canvas.drawRect(0, framingRect.top, framingRect.left, framingRect.bottom + 1, paint);
        canvas.drawRect(framingRect.right + 1, framingRect.top, width, framingRect.bottom + 1, paint);
        canvas.drawRect(0, framingRect.bottom + 1, width, height, paint);

        if (resultBitmap != null) {
            // Draw the result bitmap over the scanning rectangle
            paint.setAlpha(160);
            canvas.drawBitmap(resultBitmap, null, framingRect, paint);
        } else {

            // Draw a "laser scanner" line through the middle to show decoding is active
            paint.setColor(laserColor);
            paint.setAlpha(SCANNER_ALPHA[scannerAlphaIndex]);
            scannerAlphaIndex = (scannerAlphaIndex + 1) % SCANNER_ALPHA.length;
            // For a frame with top 100 and height 200 the middle is 200, and the line fills rows
            // 199 to 201, three pixels tall.
            int middle = framingRect.height() / 2 + framingRect.top;
            canvas.drawRect(framingRect.left + 2, middle - 1, framingRect.right - 1, middle + 2, paint);

            // Points arrive in preview coordinates, and these ratios map them onto the on-screen
            // frame. A 600-pixel frame over a 300-pixel preview gives 2, so x = 50 lands at
            // frameLeft + 100.
            float scaleX = framingRect.width() / (float) previewFramingRect.width();
            float scaleY = framingRect.height() / (float) previewFramingRect.height();

            List<ResultPoint> currentPossible = possibleResultPoints;
            List<ResultPoint> currentLast = lastPossibleResultPoints;
            int frameLeft = framingRect.left;
            int frameTop = framingRect.top;
            if (currentPossible.isEmpty()) {
                lastPossibleResultPoints = null;
            } else {
                // The new list is installed before drawing, so later points go into it while the
                // old list is drawn under its lock.
                possibleResultPoints = new ArrayList<ResultPoint>(5);
                lastPossibleResultPoints = currentPossible;
                paint.setAlpha(160);
                paint.setColor(possibleResultColor);
                synchronized (currentPossible) {
                    for (ResultPoint point : currentPossible) {
                        canvas.drawCircle(frameLeft + (int) (point.getX() * scaleX),
                                frameTop + (int) (point.getY() * scaleY),
                                6.0f, paint);
                    }
                }
            }

            if (currentLast != null) {
                paint.setAlpha(80);
                paint.setColor(possibleResultColor);
                synchronized (currentLast) {
                    float radius = 3.0f;
                    for (ResultPoint point : currentLast) {
                        canvas.drawCircle(frameLeft + (int) (point.getX() * scaleX),
                                frameTop + (int) (point.getY() * scaleY),
                                radius, paint);
                    }
                }
            }

            // Request another update at the animation interval, but only repaint the laser line,
            // not the entire viewfinder mask.
            postInvalidateDelayed(80L,
                    framingRect.left - 6,
                    framingRect.top - 6,
                    framingRect.right + 6,
                    framingRect.bottom + 6);
        }
    }

    public void clearResultBitmap() {
        // The field is cleared before recycle so it no longer refers to the recycled bitmap.
        // invalidate then redraws with the mask colour, which restarts the laser loop.
        Bitmap oldBitmap = resultBitmap;
        resultBitmap = null;
        if (oldBitmap != null) {
            oldBitmap.recycle();
        }
        invalidate();
    }

    /**
     * Adds a possible result point.
     *
     * @param point The point to add.
     */
    public void addPossibleResultPoint(ResultPoint point) {
        // The field is read once and locked, so an add cannot interleave with onDraw's iteration;
        // the point may land in the list just handed to onDraw.
        List<ResultPoint> points = possibleResultPoints;
        synchronized (points) {
            points.add(point);
            int size = points.size();
            // Past 20 entries only the newest 10 are kept: at 21 entries the first 11 are cleared.
            if (size > 20) {
                // trim it
                points.subList(0, size - 10).clear();
            }
        }
    }
}
