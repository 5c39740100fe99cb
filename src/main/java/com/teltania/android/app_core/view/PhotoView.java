/*
 * An ImageView that pans, pinch-zooms, double-tap-toggles, rotates and snaps back its image by
 * editing the image matrix. PhotoTouchListener runs a touch-mode state machine: a down starts mode
 * 4 (press), or toggles between fitToView and zoomIn when it comes within 500 ms of the previous
 * press; moving past 10 pixels turns the press into a drag (1), and a second finger starts a pinch
 * (2). The PhotoSwipeControl listener gets lock on each down and pinch start, unlock when a drag
 * hands off or the gesture ends, and onDismiss when a press is released without moving and no
 * further down follows within 600 ms. getContentRect maps the drawable's bounds through the
 * current matrix, and the drag limits, autoFitImage and fitToView all work from that on-screen
 * rectangle.
 */
package com.teltania.android.app_core.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.teltania.android.app_core.imageviewer.PhotoSwipeControl;
import com.teltania.android.app_core.util.Logger;

/**
 * 支持滑动(Swipe)和缩放(Zoom, Pinch)的ImageView
 */
public class PhotoView extends ImageView {
    private static final String TAG = "PhotoView";

    /**
     * Once disableTouch clears this flag, onTouch returns false for every event; nothing in this
     * class sets it back to true.
     */
    boolean touchEnabled = true;
    /**
     * The current rotation animation, if any. A new rotation ends it first, which applies its
     * final frame before the next matrix is read.
     */
    ValueAnimator animator;

    /**
     * True after a drawable is set, after fitToView, and after an autoFitImage that scaled the
     * image up; pinchZoom and zoomIn clear it. A double tap zooms in when it is true and fits the
     * image otherwise.
     */
    boolean fitted = true;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setScaleType(ScaleType.FIT_CENTER);
        // The field initializer at its declaration below runs before this constructor body, so
        // this assignment is the value the field keeps.
        setOnTouchListener(touchListener= new PhotoTouchListener());
    }

    PhotoTouchListener touchListener = null;

    // =========ON TOUCH LISTENER==========
    class PhotoTouchListener implements OnTouchListener {
        /**
         * Finger spacing at the previous pinch step, set on ACTION_POINTER_DOWN and after each
         * step that is applied.
         */
        private float lastDistance;
        /**
         * 0 idle, 1 drag, 2 pinch, 4 pressed but not yet moved. onTouch branches on it, and
         * LongPressTask reads it.
         */
        private int touchMode = 0;

        /**
         * Time of the last press that did not complete a double tap. A double tap, a drag, a pinch
         * or a second finger sets it to 0, so neither the next down nor a pending LongPressTask
         * can match it.
         */
        long lastTapTime = 0;

        /**
         * Reference point for movement: the finger position in a one-finger gesture, or the
         * midpoint of pointers 0 and 1 during a pinch.
         */
        private PointF lastPoint = new PointF();

        public PhotoTouchListener() {
        }

        private float spacing(MotionEvent event) {
            // With fewer than two pointers it returns 10, a value that pinchZoom's distance test
            // rejects.
            if (event.getPointerCount() < 2)
                return 10.0f;
            float x = event.getX(1) - event.getX(0);
            float y = event.getY(1) - event.getY(0);
            return (float) Math.sqrt(x * x + y * y);
        }

        /**
         * Set when a press becomes a drag, and cleared by the first drag step that moves the
         * image. So only the first step of a drag can hand a horizontal move at an edge back out
         * of this view.
         */
        boolean canZoom = false;

        private void notifyPinchStart() {
            // Copied to a local before the null check; with no listener set, both helpers do
            // nothing.
            PhotoSwipeControl listener = eventListener;
            if (listener != null) {
                listener.lock();
            }
        }

        private void notifyDragEnd() {
            PhotoSwipeControl listener = eventListener;
            if (listener != null) {
                listener.unlock();
            }
        }

        /**
         * 缩放(Pinch Zoom)
         * 
         * @param event
         */
        private void pinchZoom(MotionEvent event) {

            if (event.getPointerCount() < 2) {
                return;
            }

            float distance = spacing(event);
            // Calculate the distance between fingers, if too short,
            // the accuracy
            // of the scale will drop.
            if (distance <= 10f) {
                return;
            }

            float scale;
            // The step ratio is squared, so fingers 100 and then 110 pixels apart scale the image
            // by 1.21 rather than 1.1.
            scale = distance / lastDistance;
            lastDistance = distance;
            scale = scale * scale;

            RectF rect = getContentRect();
            if (rect == null) {
                return;
            }

            // When the picture already fits inside both dimensions, shrinking is damped to a
            // quarter: a squared ratio of 0.8 becomes 1 - 0.2/4 = 0.95.
            if (rect.width() < getWidth() && rect.height() < getHeight()) {
                // 如果图片小于视窗尺寸, 则限制缩小的尺寸
                if (scale < 1.0f)
                    scale = 1.0f - (1.0f - scale) / 4.0f;
            }


            // current center of two fingers
            float newCenterX = (event.getX(0) + event.getX(1)) / 2;
            float newCenterY = (event.getY(0) + event.getY(1)) / 2;

            // move origin center
            float moveX = newCenterX - lastPoint.x;
            float moveY = newCenterY - lastPoint.y;
            lastPoint.set(newCenterX, newCenterY);

            // The midpoint's movement is applied as a pan before scaling around the new midpoint,
            // so the image follows the fingers while it zooms.
            Matrix matrix = getImageMatrix();
            matrix.postTranslate(moveX, moveY);
            matrix.postScale(scale, scale, newCenterX, newCenterY);
            setImageMatrix(matrix);
            invalidate();
            fitted = false;
        }

        /**
         * Pans by the movement since lastPoint. It returns false to hand the gesture off: at once
         * if the image is no wider than the view, or on the first step of a mostly horizontal drag
         * whose edge already touches the view side it is moving toward. Each hand-off sets
         * touchMode to 0 and calls notifyDragEnd.
         */
        public boolean drag(MotionEvent event) {
            if (touchMode != 1)
                return true;

            float dx = event.getX() - lastPoint.x;
            float dy = event.getY() - lastPoint.y;

            boolean horizontal = false;
            if (Math.abs(dx) > Math.abs(dy)) {
                horizontal = true;
            }

            RectF rect = getContentRect();
            if (rect == null) {
                return true;
            }

            // 如果图片小于等于view宽度, 不要再移动了, 而是把该事件交给view page
            if (rect.width() <= getWidth()) {
                Logger.debug(TAG, "hand over to view page");
                touchMode = 0;
                notifyDragEnd();
                return false;
            }

            // 如果图片已经到了边缘, 交给viewpager提供左右翻滚机会（原则上只有左右滑动才可以翻页）

            if (dx < 0) {
                if (rect.right <= getWidth()) {

                    // Past an edge the horizontal motion is halved as resistance, so a 30-pixel
                    // move shifts the image by 15.
                    dx = dx / 2;

                    if (canZoom && horizontal) {
                        touchMode = 0;
                        notifyDragEnd();
                        Logger.debug(TAG, "drag reach right edge");
                        return false;
                    }
                }
            } else if (dx > 0) {
                if (rect.left >= 0) {
                    dx = dx / 2;

                    if (canZoom && horizontal) {
                        touchMode = 0;
                        notifyDragEnd();
                        Logger.debug(TAG, "drag reach left edge");
                        return false;
                    }
                }
            }

            // 限制移动的边界

            boolean reach_vertical_edge = false;
            // Vertical halving works like this: an image taller than the view resists once its
            // trailing edge reaches the view edge, and a shorter one resists once it touches the
            // top when moving up or the bottom when moving down.
            if (dy < 0) {
                if (rect.height() >= getHeight()) {
                    if (rect.bottom <= getHeight())
                        reach_vertical_edge = true;
                } else if (rect.top <= 0) {
                    reach_vertical_edge = true;
                }
            } else if (dy > 0) {
                if (rect.height() >= getHeight()) {
                    if (rect.top >= 0)
                        reach_vertical_edge = true;
                } else if (rect.bottom >= getHeight()) {
                    reach_vertical_edge = true;
                }
            }
            if (reach_vertical_edge)
                dy = dy / 2;


            // lastPoint moves only when the image moves; a hand-off leaves it unchanged.
            lastPoint.set(event.getX(), event.getY());
            Matrix matrix = getImageMatrix();
            matrix.postTranslate(dx, dy);
            setImageMatrix(matrix);
            invalidate();
            canZoom = false;
            return true;

        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // When touch is disabled, returning false leaves every event unhandled here.
            if (!touchEnabled)
                return false;
            boolean result = true;
            Logger.debug(TAG, "onTouch");

            switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Logger.debug(TAG, "ACTION_DOWN");
                // MATRIX is set on each down so the matrix edits that follow are drawn instead of
                // the FIT_CENTER layout.
                setScaleType(ScaleType.MATRIX);

                notifyPinchStart();
                long interval = System.currentTimeMillis() - lastTapTime;
                // Two downs less than 500 ms apart count as a double tap. The first must have been
                // a plain press, because drags, pinches and an earlier double tap set lastTapTime
                // to 0.
                if (interval < 500) // time pressed is short (double click)
                {
                    lastTapTime = 0;

                    if (fitted)
                        zoomIn();
                    else
                        fitToView();
                    touchMode = 0;
                } else {
                    lastTapTime = System.currentTimeMillis();

                    touchMode = 4; //long press
                }
                lastPoint.set(event.getX(), event.getY());
                break;

            case MotionEvent.ACTION_UP:
                Logger.debug(TAG, "ACTION_UP");
                if (touchMode == 4)
                {
                    // The task captures this press's time. A new down within 600 ms changes
                    // lastTapTime or touchMode, which makes the task do nothing.
                    postDelayed(new LongPressTask(lastTapTime), 600);
                }
            // ACTION_UP falls through to here, so both an up and a cancel end a drag or pinch with
            // autoFitImage and call notifyDragEnd.
            case MotionEvent.ACTION_CANCEL:
                if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    Logger.debug(TAG, "ACTION_CANCEL");
                }
                if (touchMode == 1) // Drag
                {
                    lastTapTime = 0;
                    touchMode = 0;
                    autoFitImage();
                }
                if (touchMode == 2) // Pinch zoom
                {
                    lastTapTime = 0;
                    touchMode = 0;

                    autoFitImage();
                }

                notifyDragEnd();

                result = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                Logger.debug(TAG, "ACTION_POINTER_UP");
                // Lifting one of the fingers ends the pinch. The remaining finger does not start
                // dragging, because touchMode becomes 0 and mode 0 ignores moves.
                if (touchMode == 2) // finish pinch zoom
                {
                    touchMode = 0;
                    autoFitImage();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                Logger.debug(TAG, "ACTION_POINTER_DOWN");

                lastTapTime = 0;
                // The pinch pair is always pointers 0 and 1; a further finger landing re-bases the
                // midpoint and spacing on those same two.
                lastPoint.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                lastDistance = spacing(event);
                touchMode = 2;
                notifyPinchStart();
                break;
            case MotionEvent.ACTION_MOVE:
                Logger.debug(TAG, "ACTION_MOVE");
                if (touchMode == 2) {
                    pinchZoom(event);
                } else if (touchMode == 1) {
                    result = drag(event);
                }
                else if (touchMode == 4)
                {
                    // A press becomes a drag only after moving more than 10 pixels from the down
                    // point. For example, a move of (6, 8) is exactly 10 and stays a press.
                    float dx = event.getX() - lastPoint.x;
                    float dy = event.getY() - lastPoint.y;
                    double d = Math.sqrt(dx*dx + dy*dy);
                    if (d > 10)
                    {
                        touchMode = 1;
                        lastTapTime = 0;
                        canZoom = true;
                    }
                }
                break;
            default:
                // Any other action is reported as not handled.
                result = false;
                break;

            }

            return result;
        }

        /**
         * Posted 600 ms after a press is released. It calls onDismiss only if touchMode is still 4
         * and lastTapTime still equals the captured time.
         */
        class LongPressTask implements Runnable {
            long pressTime = 0;

            public LongPressTask(long pressTime) {
                super();
                this.pressTime = pressTime;
            }

            @Override
            public void run() {
                if (touchMode == 4) {
                    if (pressTime == lastTapTime) {
                        PhotoSwipeControl listener = PhotoView.this.eventListener;
                        if (listener != null) {
                            listener.onDismiss();
                        }
                    }
                }
            }
        }

    }

    // =========PUBLIC METHODS==========

    public void rotateImage(int angle, boolean animation) {
        Logger.debug(TAG, "rotateImage:" + angle);
        // Rotates around the centre of the image as it is currently drawn, and does nothing until
        // a drawable is set.
        RectF rect = getContentRect();
        if (rect == null)
            return;
        setScaleType(ScaleType.MATRIX);
        if (!animation) {
            if (animator != null && animator.isRunning())
                animator.end();

            Matrix matrix = getImageMatrix();
            if (rect != null) {
                matrix.postRotate(angle, rect.centerX(), rect.centerY());
            } else {
                matrix.postRotate(angle);
            }

            setImageMatrix(matrix);
            invalidate();
        } else {
            if (animator != null && animator.isRunning())
                animator.end();
            // Animates whole degrees from 0 to angle over 100 ms. Each frame starts again from a
            // copy of the starting matrix, so the rotation steps do not add up.
            animator = ValueAnimator.ofInt(0, angle);
            animator.setInterpolator(new LinearInterpolator());

            animator.addUpdateListener(new RotateUpdateListener(getImageMatrix(), rect.centerX(), rect.centerY()));

            animator.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationCancel(Animator arg0) {

                }

                @Override
                public void onAnimationEnd(Animator arg0) {
                }

                @Override
                public void onAnimationRepeat(Animator arg0) {

                }

                @Override
                public void onAnimationStart(Animator arg0) {

                }

            });
            animator.setDuration(100);
            animator.start();
        }

    }

    /**
     *  禁止触摸.
     */
    public void disableTouch() {
        touchEnabled = false;
    }


    /**
     * Called when a drag or pinch ends. An image smaller than the view on either axis is scaled up
     * by the smaller ratio and centred. Otherwise, on an axis where the image is larger than the
     * view it is pulled so no gap shows at an edge, and on an axis where it is not it is centred.
     */
    void autoFitImage() {
        Logger.debug(TAG, "autoFitImage");
        RectF rect=getContentRect();
        if (rect == null) {
            return;
        }

        boolean needAutoFit = false;

        // 图片显示宽度小于视窗宽度, 尝试放大
        float scale_x = 1.0f;
        if (rect.width() < getWidth())
            scale_x = getWidth() / rect.width();

        float scale_y = 1.0f;
        if (rect.height() < getHeight())
            scale_y = getHeight() / rect.height();

        // Example: in a 1000x800 view an image drawn at 500x700 gives scale_x 2 and scale_y about
        // 1.14. The smaller value, 1.14, makes it about 571x800, filling the height.
        float scale = 1.0f;
        if (scale_x > 1.0f || scale_y > 1.0f)
            scale = Math.min(scale_x, scale_y);

        float offsetX = 0.0f;
        float offsetY = 0.0f;
        if (scale > 1.0f) {
            needAutoFit = true;
        } else { // 检查位移
            if (rect.width() > getWidth()) {
                // 图片放大状态下, 边缘离开视窗边缘, 移动到边缘
                if (rect.right < getWidth()) {
                    offsetX = getWidth() - rect.right;
                    needAutoFit = true;
                } else if (rect.left > 0) {
                    offsetX = 0.0f - rect.left;
                    needAutoFit = true;
                }
            } else // 否则, 图片居中
            {
                offsetX = getWidth() / 2 - rect.centerX();
                needAutoFit = true;
            }

            if (rect.height() > getHeight()) {
                // 图片放大状态下, 边缘离开视窗边缘, 移动到边缘
                if (rect.bottom < getHeight()) {
                    offsetY = getHeight() - rect.bottom;
                    needAutoFit = true;
                } else if (rect.top > 0) {
                    offsetY = 0.0f - rect.top;

                    needAutoFit = true;
                }
            } else {
                offsetY = getHeight() / 2 - rect.centerY();
                needAutoFit = true;
            }
        }


        if (needAutoFit) {
            Logger.debug(TAG, "autoFitImage: needAutoFit");
            // Scaling about the image centre keeps that centre in place, so the translation
            // computed from the old rect still moves it to the view centre.
            if (scale > 1.0f) {
                Logger.debug(TAG, "autoFitImage: put to center");
                Matrix matrix = getImageMatrix();
                float transX = getWidth() / 2 - rect.centerX();
                float transY = getHeight() / 2 - rect.centerY();
                matrix.postScale(scale, scale, rect.centerX(), rect.centerY());
                matrix.postTranslate(transX, transY);
                setImageMatrix(matrix);
                invalidate();
                fitted = true;
            } else {
                Matrix matrix = getImageMatrix();
                matrix.postTranslate(offsetX, offsetY);
                setImageMatrix(matrix);
                invalidate();
            }
        }
    }

    // 最大化图片
    void fitToView() {
        RectF rect = getContentRect();
        if (rect == null) {
            return;
        }
        // Scales by the smaller of the two view-to-image ratios, so the whole image just fits
        // whether that enlarges or shrinks it, then centres it. Example: an image drawn 2000x1000
        // in a 1000x800 view gives min(0.5, 0.8) = 0.5.
        float scale_x = getWidth() / rect.width();
        float scale_y = getHeight() / rect.height();

        float scale = Math.min(scale_x, scale_y);

        float transX = getWidth() / 2.0f - rect.centerX();
        float transY = getHeight() / 2.0f - rect.centerY();

        Matrix matrix=getImageMatrix();
        matrix.postScale(scale, scale, rect.centerX(), rect.centerY());
        matrix.postTranslate(transX, transY);
        setImageMatrix(matrix);
        invalidate();
        fitted = true;
    }

    /**
     * Doubles the current scale about the view centre with no upper limit. Because fitted is
     * cleared, the next double tap calls fitToView.
     */
    void zoomIn() {
        Matrix matrix = getImageMatrix();
        matrix.postScale(2, 2, getWidth() / 2, getHeight() / 2);
        setImageMatrix(matrix);
        invalidate();
        fitted = false;

    }


    /**
     * Copies the matrix at animation start, so every frame rotates from the same base instead of
     * from the previous frame.
     */
    class RotateUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        Matrix startMatrix;
        float pivotX;
        float pivotY;

        RotateUpdateListener(Matrix matrix, float pivotX, float pivotY) {
            this.startMatrix = new Matrix(matrix);
            this.pivotX = pivotX;
            this.pivotY = pivotY;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animator) {
            // ValueAnimator.ofInt produces Integer values, hence the cast.
            int angle = (Integer) animator.getAnimatedValue();

            Logger.debug(TAG, "onAnimationUpdate:" + angle);
            Matrix matrix = new Matrix(startMatrix);
            matrix.postRotate(angle, pivotX, pivotY);
            setImageMatrix(matrix);
            invalidate();
        }
    }

    // =========IMAGE DRAWABLE==========
    RectF drawableRect;

    /**
     * Maps the drawable's intrinsic bounds through the current image matrix into view coordinates.
     * It returns null until a non-null drawable has been set, and every caller then does nothing.
     */
    RectF getContentRect() {
        if (drawableRect != null) {
            RectF rect = new RectF();
            Matrix matrix = getImageMatrix();
            matrix.mapRect(rect, drawableRect);
            return rect;
        }
        return null;
    }

    @Override
    public void setImageDrawable(Drawable bm) {
        // A null drawable is ignored, so the previous image and drawableRect stay in place.
        if (bm == null) {
            return;
        }
        // Resets to FIT_CENTER before installing the drawable, so each new image starts fitted.
        setScaleType(ScaleType.FIT_CENTER);
        super.setImageDrawable(bm);
        int width = bm.getIntrinsicWidth();
        int height = bm.getIntrinsicHeight();
        // Drawables without an intrinsic size report -1. Clamping to 1 keeps drawableRect
        // non-empty, so the size ratios elsewhere never divide by zero.
        if (width <= 0) {
            width = 1;
        }

        if (height <= 0) {
            height = 1;
        }

        drawableRect = new RectF(0.0f, 0.0f, width, height);
        fitted = true;
    }

    /**
     * Read by the touch helpers and by LongPressTask; when it is null, gestures are handled
     * without any notification.
     */
    PhotoSwipeControl eventListener = null;

    public void setOnPhotoViewEventListener(PhotoSwipeControl listener) {
        eventListener = listener;
    }


}
