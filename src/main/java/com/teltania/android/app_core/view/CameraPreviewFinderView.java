/*
 * Each onDraw paints up to three layers in order: the held bitmap if any, then a dark mask around
 * a centred square with a white outline, then the description lines centred below that square. The
 * setters only store state and call invalidate, so what they set shows on the next draw. The frame
 * and text positions come only from the view's current size, so they follow layout changes with no
 * extra code.
 */
package com.teltania.android.app_core.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Overlay on the camera preview of the scene scan: a square frame in the middle that the exhibit
 * should fill, the hint lines under it, and, after a shot, the captured picture held still
 * until reset.
 */
public class CameraPreviewFinderView extends View {
    /**
     * Kept non-null because setDescription turns a null argument into an empty array, so onDraw
     * can loop over it with no check.
     */
    private String[] description = new String[0];
    /**
     * Null means the live preview behind this view shows through the unmasked square; non-null
     * means onDraw covers the whole view with it before the mask.
     */
    private Bitmap bitmap = null;
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * ARGB colour with alpha 0x80, so the mask is black at about half opacity and the preview
     * stays visible under it.
     */
    private final Paint maskPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public CameraPreviewFinderView(Context context) {
        this(context, null);
    }

    public CameraPreviewFinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts dp to pixels: with density 2 the frame stroke is 6 px and the text is 28 px.
        float density = context.getResources().getDisplayMetrics().density;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3 * density);
        framePaint.setColor(Color.WHITE);
        maskPaint.setColor(0x80000000);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(14 * density);
        // Centre alignment makes the x passed to drawText the middle of each line, which is why
        // onDraw passes width / 2.
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Back to the live preview: drops the held picture. */
    public void reset() {
        bitmap = null;
        invalidate();
    }

    public void setDescription(String[] lines) {
        description = lines == null ? new String[0] : lines;
        invalidate();
    }

    /** Holds the captured picture over the preview. */
    public void showBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (bitmap != null) {
            // centre crop over the whole view
            float scale = Math.max(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
            float w = bitmap.getWidth() * scale;
            float h = bitmap.getHeight() * scale;
            canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    new RectF((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2), bitmapPaint);
        }
        // Seventy percent of the shorter side. Multiplying before dividing keeps integer
        // precision, so 1080 * 7 / 10 = 756.
        int side = Math.min(width, height) * 7 / 10;
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        RectF frame = new RectF(left, top, left + side, top + side);
        // Top and bottom strips span the full width, and the side strips span only frame.top to
        // frame.bottom, so the four rectangles never overlap and never paint inside the square.
        canvas.drawRect(0, 0, width, frame.top, maskPaint);
        canvas.drawRect(0, frame.bottom, width, height, maskPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, maskPaint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, maskPaint);
        canvas.drawRect(frame, framePaint);
        // The first baseline sits two text sizes below the frame, and each further line sits 1.5
        // text sizes lower. At 28 px text that is 56 px below the frame, then 42 px apart.
        float y = frame.bottom + textPaint.getTextSize() * 2;
        for (String line : description) {
            canvas.drawText(line, width / 2f, y, textPaint);
            y += textPaint.getTextSize() * 1.5f;
        }
    }
}
