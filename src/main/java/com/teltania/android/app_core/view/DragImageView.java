/*
 * Shows one drawable that the user can drag with one finger and pinch-zoom with two, keeping its
 * on-screen position in imageRect. onDraw first fits the drawable centered in the view, once per
 * setDrawable; after that, imageRect is changed by touch handling and the settle animation.
 * onTouchEvent switches between drag and pinch through touchMode, and it saves the rect and finger
 * midpoint when a pinch starts. On release, adjustBounds computes target bounds that close edge
 * gaps or refit a too-small image, then animates imageRect toward them with a ValueAnimator that
 * any new touch cancels.
 */
package com.teltania.android.app_core.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class DragImageView extends View {

	private Drawable drawable;
	private Rect imageRect = new Rect();
	// 最后移动的位置
	private float lastX = 0;
	private float lastY = 0;
	
	/**
	 * True until fitDrawableToView has computed the first fitted rect; setDrawable sets it again
	 * so a new drawable is refitted instead of keeping the old gesture state.
	 */
	private boolean boundsDirty = true;
	

	/**
	 * 0 when no finger is down, 1 while dragging with one pointer, 2 while pinching; ACTION_MOVE
	 * acts only in modes 1 and 2.
	 */
	private int touchMode = 0;

	/**
	 * Span between the first two pointers at ACTION_POINTER_DOWN; it is copied into pinchBaseSpan,
	 * which the pinch scale is computed against.
	 */
	private double initialPinchSpan;
    
    ValueAnimator boundsAnimator = null; // bounds 动画
    int startLeft = 0, startTop = 0, startRight = 0, startBottom = 0; // remember initial bounds when animation started;
    int targetLeft = 0, targetTop = 0, targetRight = 0, targetBottom = 0;// bounds after edge adjustments.
    int pinchMidX = 0, pinchMidY = 0; // initial center point of the two touch points.
    double pinchBaseSpan = 0; // initial span between two touch points.
    Rect pinchStartRect = null; // initial image bounds. when pinching started.
    
	public DragImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	private Paint textPaint = new Paint();
	
	public DragImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.BLACK);
		textPaint.setStyle(Style.FILL);
		textPaint.setTextSize(35);
	}

	/**
	 * 检查边界，如果图片超出移动区域，进行动画效果的边界调整
	 */
	public void adjustBounds() {
		// 如果图片宽或高超出View，分别在水平和竖直方向上对齐边框
		if(imageRect.width() > getWidth() || imageRect.height() > getHeight()) {
			// Per axis, an image larger than the view must not leave a gap, so a gap on the left
			// pins left to 0 and a gap on the right pins right to the view width, keeping the
			// size.
			if (imageRect.width() > getWidth()) {
				if (imageRect.left > 0) { //图片顶着左边框
					targetLeft = 0;
					targetRight = targetLeft + imageRect.width();
				} else if (imageRect.right < getWidth()) { //图片顶着右边框
					targetRight = getWidth();
					targetLeft = targetRight - imageRect.width();
				} else {
					targetLeft = imageRect.left;
					targetRight = imageRect.right;
				}
			} else {
				// An axis that fits inside the view is pulled back fully inside: overflowing right
				// aligns to the right edge, overflowing left aligns to 0, otherwise the position
				// stays.
				if (imageRect.right > getWidth()) {
					targetRight = getWidth();
					targetLeft = targetRight - imageRect.width();
				} else if (imageRect.left < 0) {
					targetLeft = 0;
					targetRight = targetLeft + imageRect.width();
				} else {
					targetLeft = imageRect.left;
					targetRight = imageRect.right;
				}
			}
			if (imageRect.height() > getHeight()) {
				if (imageRect.top > 0) {
					targetTop = 0;
					targetBottom = targetTop + imageRect.height();
				} else if (imageRect.bottom < getHeight()) {
					targetBottom = getHeight();
					targetTop = targetBottom - imageRect.height();
				} else {
					targetTop = imageRect.top;
					targetBottom = imageRect.bottom;
				}
			} else {
				if (imageRect.bottom > getHeight()) {
					targetBottom = getHeight();
					targetTop = targetBottom - imageRect.height();
				} else if (imageRect.top < 0) {
					targetTop = 0;
					targetBottom = targetTop + imageRect.height();
				} else {
					targetTop = imageRect.top;
					targetBottom = imageRect.bottom;
				}
			}
		} else {
			// 否则，宽高都没有超过View，等比缩放并居中
			double scale = 1;
			// Both dimensions fit, so the image is scaled by the smaller ratio to fill one
			// dimension and centered in the other; e.g. a 540x540 rect in a 1080x1920 view gives
			// ratios 2 and about 3.56, so scale 2, size 1080x1080, top (1920-1080)/2=420, bottom
			// 1500.
			if ((double)getWidth() / imageRect.width() < (double)getHeight() / imageRect.height()) {
			    scale = (double)getWidth() / imageRect.width();
			    targetLeft = 0;
			    targetRight = targetLeft + getWidth();
			    double height = imageRect.height() * scale;
			    targetTop = (int) ((getHeight() - height) / 2);
			    targetBottom = (int)(targetTop + height);
			} else {
			    scale = (double)getHeight() / imageRect.height();
			    targetTop = 0;
				targetBottom = targetTop + getHeight();
			    double width = imageRect.width() * scale;
			    targetLeft = (int) ((getWidth() - width) / 2);
			    targetRight = (int)(targetLeft + width);
			}
		}
		
		// The current rect is the animation start; if it already equals the target no animator is
		// created, so a settled image causes no redraws.
		startTop = imageRect.top;
		startLeft = imageRect.left;
		startRight = imageRect.right;
		startBottom = imageRect.bottom;
		if(targetTop != startTop || targetLeft != startLeft || targetRight != startRight || targetBottom != startBottom) {
			// Cancelling first keeps two animators from writing imageRect at the same time.
			if(boundsAnimator != null) {
				boundsAnimator.cancel();
			}
			// Progress runs 0 to 100 and each edge is interpolated linearly between start and
			// target, e.g. left going from -200 to 0 is -100 at p=50; the decelerate interpolator
			// slows the motion near the end.
			boundsAnimator = ValueAnimator.ofInt(0, 100);
			boundsAnimator.setInterpolator(new DecelerateInterpolator());
			boundsAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
				    int p = (int)animation.getAnimatedValue();
					int updateLeft = (int)(startLeft + (targetLeft - startLeft) * p/100.0);
					int updateTop = (int)(startTop + (targetTop - startTop) * p/100.0);
					int updateRight = (int)(startRight + (targetRight - startRight) * p/100.0);
					int updateBottom = (int)(startBottom + (targetBottom - startBottom) * p/100.0);
					imageRect.set(updateLeft, updateTop, updateRight, updateBottom);
					invalidate();
				}
			});
			boundsAnimator.setDuration(200);
			boundsAnimator.start();
		}
	}

	/**
	 * Requires a non-null drawable, which onDraw checks. While boundsDirty it computes the fitted,
	 * centered rect: a 500x250 drawable in a 1000x2000 view has 1000/500=2 below 2000/250=8, so
	 * width 1000, height 500, top 750, bottom 1250; later calls just apply the gesture-modified
	 * imageRect.
	 */
	public void fitDrawableToView() {
            //设置成等比缩放，然后计算图片在View中的位置。
            if(boundsDirty) {
				int rectTop, rectLeft, rectRight, rectBottom;
				if((double) getWidth() / drawable.getIntrinsicWidth() < (double) getHeight() / drawable.getIntrinsicHeight()) {
					rectRight = getWidth();
					double height = drawable.getIntrinsicHeight() * ((double) getWidth() / drawable.getIntrinsicWidth());
					rectTop = (int)((getHeight() - height) / 2);
					rectBottom = (int) (rectTop + height);
					rectLeft = 0;
				} else {
					rectBottom = getHeight();
					double width = drawable.getIntrinsicWidth() * ((double) getHeight() / drawable.getIntrinsicHeight());
					rectLeft = (int)((getWidth() - width) / 2);
					rectRight = (int)(rectLeft + width);
					rectTop = 0;
				}
				imageRect.set(rectLeft, rectTop, rectRight, rectBottom);
				boundsDirty = false;
				Log.i("rect1______", imageRect.left + "," + imageRect.top + "," + imageRect.right + "," + imageRect.bottom);
			}

			// Runs on every draw so the drawable follows changes that touches and the animator
			// make to imageRect.
			drawable.setBounds(imageRect);
			Log.i("rect2______", imageRect.left + "," + imageRect.top + "," + imageRect.right + "," + imageRect.bottom);
			Log.i("center_______", +imageRect.centerX() + "," + imageRect.centerY() );
    }
	
	public Drawable getDrawable() {
		return drawable;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn without a drawable or with a zero intrinsic size, which also keeps the
		// fit computation from dividing by zero.
		if(drawable == null|| drawable.getIntrinsicHeight() == 0 || drawable.getIntrinsicWidth() == 0) {
			return;
		}
		  //设置成等比缩放，然后计算图片在View中的位置。
		  fitDrawableToView();
          drawable.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			Log.d("DragImageView", "ACTION_DOWN");
			// A new touch stops the settle animation so the image stays where the finger catches
			// it; nulling the field makes the next adjustBounds build a fresh animator.
			if(boundsAnimator != null) {
				boundsAnimator.cancel();
				boundsAnimator = null;
			}
			touchMode = 1; //只有一个点触摸
			lastX = event.getX();
			lastY = event.getY();

			break;
		// Rect, midpoint and span are saved here because every pinch move recomputes the rect from
		// this start state rather than from the previous move, so rounding does not accumulate.
		case MotionEvent.ACTION_POINTER_DOWN: { // 第一个点已经按下，又有第二个点按下
			Log.d("DragImageView", "ACTION_POINTER_DOWN");
			touchMode = 2; // 两个点触摸（至少两个）
			float x1 = event.getX(0);
			float y1 = event.getY(0);
			float x2 = event.getX(1);
			float y2 = event.getY(1);
			
			initialPinchSpan = Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1-y2, 2));
			pinchMidX = Math.round((x1+x2) / 2 );
			pinchMidY = Math.round((y1+y2) / 2 );
			pinchStartRect = new Rect();
			pinchStartRect.set(imageRect);

			pinchBaseSpan = initialPinchSpan;
			break;
		}
		case MotionEvent.ACTION_POINTER_UP: // 某一个点松开，仍然有一个没有松开
			Log.d("DragImageView", "ACTION_POINTER_UP");
			// The lifted pointer's index tells which of the first two pointers remains; resetting
			// lastX and lastY to it keeps the next drag move from jumping by the distance between
			// the fingers.
			touchMode = 1;
			// 记录余下的一个触摸点位置
			if (event.getActionIndex() == 0) {
				lastX = event.getX(1);
				lastY = event.getY(1);
			} else {
				lastX = event.getX(0);
				lastY = event.getY(0);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			Log.d("DragImageView", "ACTION_MOVE");
			if(touchMode == 1) {
				// Offsets are the movement since the previous event, truncated to whole pixels.
				int offsetX = (int) (event.getX() - lastX);
				int offsetY = (int) (event.getY() - lastY);
				// 记录最后一个触摸点位置，为下一次移动时的开始位置
				lastX = event.getX();
				lastY = event.getY();
				// 限制一下位移范围（自己控制）
				
				if(imageRect.width() < getWidth()) {
					// Resistance: when the image is narrower than the view and this step would
					// push an edge past the view bound, only half the step is applied, e.g.
					// offsetX 10 becomes 5; adjustBounds pulls the image back on release.
					if(offsetX > 0) {
						if(imageRect.right + offsetX > getWidth()) {
							offsetX = offsetX / 2;
						}
					} else if(offsetX < 0) {
						if (imageRect.left + offsetX < 0) {
							offsetX = offsetX / 2;
						}
					}
				}
				
				if(imageRect.height() < getHeight()) {
					if(offsetY > 0) {
						if(imageRect.bottom + offsetY > getHeight()) {
							offsetY = offsetY / 2;
						}
					} else if(offsetY < 0) {
						if (imageRect.top + offsetY < 0) {
							offsetY = offsetY / 2;
						}
					}
				}

				imageRect .offset(offsetX, offsetY);
				invalidate();
			} 
			else if(touchMode == 2){
				// Pinch moves are ignored if fewer than two pointers are reported.
				if(event.getPointerCount() >= 2) {
					float x1 = event.getX(0);
					float y1 = event.getY(0);
					float x2 = event.getX(1);
					float y2 = event.getY(1);
					
					int midX = Math.round((x1+x2) / 2);
					int midY = Math.round((y1+y2) / 2);
					
					// The midpoint's shift since the pinch began pans the scaled image along with
					// the fingers.
					int offsetX = midX - pinchMidX;
					int offsetY = midY - pinchMidY;
					
					imageRect.centerX();
					imageRect.centerY();
					
					double newSpan = Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1-y2, 2));
					
					// Scale relative to the span at pinch start, e.g. fingers 200px apart that
					// move to 300px apart give 1.5.
					double scale = newSpan / pinchBaseSpan;
					
					//以开始缩放时的中心点和边界，按比例计算各边的偏移。
					int distLeft = pinchMidX - pinchStartRect.left;
					// Each edge's distance from the starting midpoint is scaled, so the point
					// under the fingers stays put; e.g. left 100 with pinchMidX 300 and scale 1.5
					// gives distLeft 200, round(300)-200=100, newDistLeft -100, so left becomes 0.
					int distRight = pinchStartRect.right - pinchMidX;
					int newDistLeft =(int) -( Math.round(distLeft * scale) - distLeft);
					int newDistRight =(int) (Math.round(distRight * scale) - distRight);
					
					int distTop = pinchMidY - pinchStartRect.top;
					int distBottom = pinchStartRect.bottom - pinchMidY;
					int newDistTop = (int) -(Math.round(distTop * scale) - distTop);
					int newDistBottom = (int) (Math.round(distBottom * scale) - distBottom);

					imageRect.set(pinchStartRect.left + newDistLeft, pinchStartRect.top + newDistTop, pinchStartRect.right + newDistRight, pinchStartRect.bottom + newDistBottom);
				
					//然后根据坐标位置，加上移动的偏离 
					imageRect.offset(offsetX, offsetY);
					
					invalidate();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			Log.d("DragImageView", "ACTION_UP");
			touchMode = 0;
			// Lifting the last finger settles the image into legal bounds with an animation.
			adjustBounds();
			break;
		}
		// Returning true for every event, ACTION_DOWN included, keeps the view receiving the rest
		// of the gesture.
		return true;
	}
	
	/**
	 * Only marks the rect for refitting; the fit is computed at the next onDraw, and no invalidate
	 * is issued here.
	 */
	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
		boundsDirty = true;
	}
}
