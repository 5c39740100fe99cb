/*
 * An ImageView that lets the user pinch-zoom, drag and double-tap-zoom its picture by editing the
 * image matrix. After each layout pass, onGlobalLayout copies the matrix in effect into
 * baseMatrix, which every scale check and reset compares against. MatrixTouchListener passes each
 * touch event to a GestureDetector, whose GestureListener sends double taps back to the same
 * listener. It then tracks a touch mode: 1 for one finger, 2 for a pinch, 3 when the scale type
 * was CENTER. Bitmap dimensions recorded in setImageBitmap let restoreBounds keep a dragged
 * image's edges against the view.
 */
package com.teltania.android.app_core.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

public class MatrixImageView extends ImageView implements ViewTreeObserver.OnGlobalLayoutListener{
    private static final String TAG="MatrixImageView";

    /**
     * Matrix copied in onGlobalLayout. Double-tap zoom and the scaled-down reset both rebuild from
     * it, and its MSCALE_X value is the reference for isScaledDown and isScaleChanged.
     */
    private Matrix baseMatrix=new Matrix();
    /**
     * Bitmap size in pixels, set only by setImageBitmap. restoreBounds multiplies it by the matrix
     * scale to get the drawn size, so these stay 0 if the image is set any other way.
     */
    private float bitmapWidth;
    private float bitmapHeight;
    /**
     * Receives every touch event from MatrixTouchListener.onTouch before that method does its own
     * handling, so double taps are detected alongside drags and pinches.
     */
    private GestureDetector gestureDetector;
    public MatrixImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The same listener instance is given to GestureListener, so a double tap edits the same
        // workMatrix that drag and pinch use.
        MatrixTouchListener touchListener=new MatrixTouchListener();
        setOnTouchListener(touchListener);
        GestureListener listener=new GestureListener(touchListener);
        gestureDetector=new GestureDetector(getContext(), listener);

        this.setBackgroundColor(0xFF000000);
        // The picture starts fitted, and the first layout pass records that fitted matrix as
        // baseMatrix.
        this.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Registered once, so onGlobalLayout runs on every later layout pass and re-captures
        // baseMatrix each time.
        this.getViewTreeObserver().addOnGlobalLayoutListener(this);
        setBackgroundColor(0xFFFF0000);
    }

    /**
     * Forwards only double taps to the touch listener. onDown reports the down event as handled,
     * and every other override just calls the default behaviour.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private final MatrixTouchListener zoomListener;

        public GestureListener(MatrixTouchListener zoomListener) {
            this.zoomListener=zoomListener;
        }


        @Override
        public boolean onDown(MotionEvent arg0) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent arg0) {
            zoomListener.zoomOnDoubleTap();
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent arg0) {
            return super.onDoubleTapEvent(arg0);
        }

        @Override
        public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
            return super.onFling(arg0, arg1, arg2, arg3);
        }

        @Override
        public void onLongPress(MotionEvent arg0) {
            super.onLongPress(arg0);
        }

        @Override
        public boolean onScroll(MotionEvent arg0, MotionEvent arg1,
                                float arg2, float arg3) {
            return super.onScroll(arg0, arg1, arg2, arg3);
        }

        @Override
        public void onShowPress(MotionEvent arg0) {
            super.onShowPress(arg0);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent arg0) {
            return super.onSingleTapConfirmed(arg0);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent arg0) {
            return super.onSingleTapUp(arg0);
        }
    }

    public class MatrixTouchListener implements OnTouchListener {
        /**
         * Upper limit on MSCALE_X that scaleBy enforces during a pinch. doubleTapScale is the
         * factor applied on top of baseMatrix by a double tap, and that path does not check
         * maxScale.
         */
        float maxScale=6.0f;
        float doubleTapScale=2.0f;

        private float lastDistance;
        /**
         * 0 before any touch, 1 after a down (drag), 2 once a second finger lands (pinch), 3 when
         * the down came while the scale type was CENTER. An up does not reset it.
         */
        private int touchMode=0;
        /**
         * Scratch matrix reused by every operation: each one loads it from the current image
         * matrix or baseMatrix, changes it, then passes it to setImageMatrix.
         */
        private Matrix workMatrix=new Matrix();
        /**
         * Finger position at the previous drag step, set on the down event and after each drag
         * move that is allowed.
         */
        private PointF lastPoint=new PointF();

        /**
         * Euclidean distance between pointers 0 and 1, so the event must carry at least two
         * pointers. For example, pointers at (0,0) and (30,40) give 50.
         */
        private float spacing(MotionEvent event)
        {
            float x=event.getX(1) - event.getX(0);
            float y=event.getY(1) - event.getY(0);
            return (float)Math.sqrt(x*x +y*y);
        }

        private void onTouchDown()
        {
            // Any scale type other than CENTER becomes MATRIX so the edited matrix is what gets
            // drawn. Under CENTER the mode becomes 3 instead, which stops ACTION_POINTER_DOWN from
            // starting a pinch.
            if (getScaleType() != ImageView.ScaleType.CENTER)
            {
                setScaleType(ImageView.ScaleType.MATRIX);
            }
            else
                touchMode=3;

        }

        // Whether the shown matrix is scaled below the original size
        private boolean isScaledDown()
        {
            // Only index 0 (MSCALE_X) is compared, so a horizontal scale below the one captured
            // after layout counts as scaled down.
            float currentMatrixValues[]=new float[9];
            MatrixImageView.this.getImageMatrix().getValues(currentMatrixValues); //new matrix

            float originMatrixValues[]=new float[9];
            MatrixImageView.this.baseMatrix.getValues(originMatrixValues); //original

            if (currentMatrixValues[0] < originMatrixValues[0])
                return true;
            else
                return false;
        }

        /**
         * True when the current horizontal scale differs at all from baseMatrix, by exact float
         * comparison. A drag only moves the image, and a double tap only resets it, when this
         * holds.
         */
        private boolean isScaleChanged()
        {
            float currentMatrixValues[]=new float[9];
            MatrixImageView.this.getImageMatrix().getValues(currentMatrixValues); //new matrix

            float originMatrixValues[]=new float[9];
            MatrixImageView.this.baseMatrix.getValues(originMatrixValues); //original

            if (currentMatrixValues[0] !=originMatrixValues[0])
                return true;
            else
                return false;
        }


        /**
         * Scale image, make sure image won't be larger than maxScale
         * @return real scale factor
         */
        private float scaleBy(float scaleFactor, float matrixValue[])
        {
            // Caps the factor so MSCALE_X ends exactly at maxScale. For example, at scale 4 a
            // factor of 2 would give 8, which exceeds 6, so the factor becomes 6/4 = 1.5.
            float current_scale=matrixValue[Matrix.MSCALE_X];

            if (current_scale * scaleFactor > maxScale)
                scaleFactor=maxScale/matrixValue[Matrix.MSCALE_X];

            // The pivot is the view centre, not the fingers. The caller must load workMatrix first
            // and pass it to setImageMatrix afterwards.
            workMatrix.postScale(scaleFactor, scaleFactor, getWidth()/2, getHeight()/2);
            return scaleFactor;
        }

        /**
         * Runs when the finger lifts or the gesture is cancelled. After a one-finger gesture it
         * shifts the image so no gap shows at the left or top and the far edges are not pulled
         * inside the view; in any other mode it only resets to baseMatrix when the scale dropped
         * below it.
         */
        private void restoreBounds()
        {
            if (touchMode ==1)
            {
                float matrixValues[] = new float[9];
                workMatrix.set(getImageMatrix()); //put current matrix to workMatrix
                workMatrix.getValues(matrixValues);

                float dx=0.0f, dy=0.0f;
                // Index 2 is MTRANS_X. Example: a view 1000 wide showing a 400-pixel bitmap at
                // scale 5 draws it 2000 wide, so MTRANS_X must lie in [-1000, 0]; a value of -1200
                // gives dx = -1000 - (-1200) = 200.
                if (matrixValues[2] > 0)
                    dx = -matrixValues[2];
                else if (matrixValues[2] < -(bitmapWidth * matrixValues[0] - getWidth())) {
                    dx = -(bitmapWidth * matrixValues[0] - getWidth()) - matrixValues[2];
                }

                // The same clamp applied vertically, using MTRANS_Y (index 5) and MSCALE_Y (index
                // 4). dy is still 0 in the second test, so it compares MTRANS_Y alone.
                if (matrixValues[5] > 0)
                    dy = 0 - matrixValues[5];
                else if (dy + matrixValues[5] < -(bitmapHeight * matrixValues[4] - getHeight()))
                    dy = -(bitmapHeight * matrixValues[4] - getHeight()) - matrixValues[5];
                workMatrix.postTranslate(dx, dy);
                setImageMatrix(workMatrix);
            }
            else if (isScaledDown())
            {
                // Returning to baseMatrix makes a pinch that shrank the picture below its fitted
                // size spring back.
                workMatrix.set(MatrixImageView.this.baseMatrix);
                setImageMatrix(workMatrix);
            }
        }

        /**
         * Turns the ratio of the new finger spacing to the previous one into a scale step: a
         * spacing of 100 and then 120 gives 1.2. lastDistance is updated each step, so the steps
         * multiply; a spacing of 10 pixels or less is skipped without touching lastDistance.
         */
        private void pinchZoom(MotionEvent event)
        {
            if (event.getPointerCount() < 2)
            {
                return;
            }

            float newDistance=spacing(event);

            if (newDistance > 10f) {
                float scale = newDistance / lastDistance;
                lastDistance=newDistance;
                workMatrix.set(getImageMatrix());
                float matrixValues[]=new float[9];
                workMatrix.getValues(matrixValues);
                scaleBy(scale, matrixValues);
                setImageMatrix(workMatrix);
            }
        }

        /**
         * Works as a toggle. Any scale other than baseMatrix's goes back to baseMatrix; otherwise
         * the image zooms to doubleTapScale times the base around the view centre.
         */
        public void zoomOnDoubleTap()
        {
            if (isScaleChanged())
            {
                workMatrix.set(MatrixImageView.this.baseMatrix);
                setImageMatrix(workMatrix);
                Log.d(TAG,"Double Click: Zoom to orginal");
            }
            else
            {
                float scale=doubleTapScale;
                workMatrix.set(MatrixImageView.this.baseMatrix);
                workMatrix.postScale(scale, scale, getWidth()/2, getHeight()/2);
                setImageMatrix(workMatrix);

                Log.d(TAG,"Double Click: Zoom to scale " + scale);
            }
        }

        /**
         * Moves the image by the finger's movement since lastPoint, but only while the scale
         * differs from the base scale. Otherwise nothing moves and lastPoint keeps its old value.
         * Bounds are not checked here; restoreBounds pulls the edges back on release.
         */
        public void drag(MotionEvent event)
        {
            if (!isScaleChanged())
                return;
            float dx=event.getX() - lastPoint.x;
            float dy=event.getY() - lastPoint.y;

            lastPoint.set(event.getX(), event.getY());
            workMatrix.set(getImageMatrix());
            Log.d(TAG, "drag before:" + workMatrix.toString());

            float matrixValues[]=new float[9];
            workMatrix.getValues(matrixValues);
            workMatrix.postTranslate(dx, dy);
            Log.d(TAG, "drag after:" + workMatrix.toString());

            setImageMatrix(workMatrix);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            Log.d(TAG, "onTouch");
            // The detector sees every event first, so a double tap can reset or zoom the matrix in
            // the same pass as the mode change below.
            gestureDetector.onTouchEvent(event);
            switch (event.getActionMasked())
            {
                case MotionEvent.ACTION_DOWN:
                    // Every new gesture starts as a drag; onTouchDown may then change the mode to
                    // 3.
                    touchMode=1;
                    lastPoint.set(event.getX(), event.getY());
                    onTouchDown();
                    break;
                case MotionEvent.ACTION_UP :
                case MotionEvent.ACTION_CANCEL:
                    restoreBounds();
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Under CENTER a second finger is ignored. Otherwise its spacing becomes the
                    // reference distance for the first pinch step.
                    if (touchMode==3)
                        break;
                    touchMode=2;
                    lastDistance=spacing(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchMode==2)//zoom
                    {
                        Log.d(TAG,"zoom");
                        pinchZoom(event);
                    }
                    else if (touchMode==1)
                    {
                        Log.d(TAG,"move");
                        drag(event);
                    }
                    break;

            }


            // Returning true for every event keeps the rest of the gesture coming to this
            // listener.
            return true;
        }
    }

    @Override
    public void onGlobalLayout() {
        // Copies whatever image matrix is in effect at this layout pass. While FIT_CENTER is still
        // set this is the fitted matrix; once the scale type is MATRIX it is the user's current
        // matrix.
        baseMatrix.set(getImageMatrix());

        float matrixValues[]=new float[9];
        baseMatrix.getValues(matrixValues);

        Log.d(TAG, "onGlobalLayout, scale_x=" + matrixValues[Matrix.MSCALE_X]);
    }

    @Override
    public void setImageBitmap(Bitmap bm)
    {
        // The size is read after the superclass call, so a null bitmap throws at getWidth.
        super.setImageBitmap(bm);
        bitmapWidth=bm.getWidth();
        bitmapHeight=bm.getHeight();

        Log.d(TAG, "Bitmap width:" + bitmapWidth);
    }
}
