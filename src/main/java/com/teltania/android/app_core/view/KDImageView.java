/*
 * Draws one drawable centered in the view, scaled by fill or fit mode and rotated about the view
 * center by the current rotation angle. A single ValueAnimator drives either a fade-in of alpha or
 * a turn of rotation toward orientation, and starting either one cancels the other. The view's
 * height is derived from its measured width.
 */
package com.teltania.android.app_core.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Custom ImageView,support 2 image scaling methods,i.e., SCALE_MODE_FILL and SCALE_MODE_FIT.
 * It also support rotating to specfied degrees, and drawable fading in.
 */
public class KDImageView extends View {
	public KDImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	public KDImageView(Context context) {
		super(context);
	}
	
	Drawable drawable;
	/**
	 * 0 fills, 1 fits; any other value draws the drawable at its intrinsic size.
	 */
	int scaleMode = 0;
	/**
	*  SCALE_MODE_FILL 、  SCALE_MODE_FIT permitted.
	*/
	public void setScale(int mode) {
		this.scaleMode = mode;
	}
	

	public Drawable getDrawable() {
		return drawable;
	}
	
	/**
	 * Set drawable, without any animation
	 */
	public void setDrawable(Drawable drawable) {
		setDrawableAnimated(drawable, 0);
	}
	
    /**
     * onMeasure multiplies the width by this value to get the height.
     */
    float widthHeightRatio = 0.57f;
    
    /**
     * 设置高度与宽度之比，例如0.5 宽度:高度为2:1
     */
    public void setWidthHeightRatio(float v) {
    	widthHeightRatio = v;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec); // 高度不进行参考

         int w = widthSize;
        // The height spec is ignored: a width of 1000 with the default 0.57 measures 570 tall.
        int h = Math.round(w * widthHeightRatio);
        
        setMeasuredDimension(w, h);
    }
	
	/**
	 * Get orientation
	 */
	public int getOrientation() {
		return orientation;
	}
	
	/**
	 * Rotate to a specified degree
	 */
	public void setOrientation(int orientation) {
		setOrientationAnimated(orientation, 0);
	}

	/**
	 * rotation is the angle being drawn; orientation is the angle it is heading to.
	 */
	int rotation = 0;
	int alpha = 255; 
    ValueAnimator animator;
	int orientation = 0;
	

	/**
	 * A non-positive duration cancels any running animation and snaps rotation to orientation, so
	 * an interrupted turn ends at its target; otherwise alpha animates linearly from 0 to 255 over
	 * duration milliseconds.
	 */
	public void setDrawableAnimated(Drawable d, int duration) {
		drawable = d;
		
		alpha = 255;
		if(duration > 0){ //动画形式进行变化
			if(animator != null) {
				animator.cancel();
			}
			animator = ValueAnimator.ofInt(0, 255);
			animator.setInterpolator(new LinearInterpolator());
			animator.addUpdateListener(new AlphaAnimatorListener());
			animator.setDuration(duration);
			animator.start();
		} else {
			if(animator != null) {
				animator.cancel();
			}
			rotation = orientation;
			this.invalidate();
		}
	}
	
	/**
	 * Animates from the angle currently drawn, so a turn interrupted midway continues from where
	 * it is; alpha is reset to 255 because the cancelled animator may have been a fade left
	 * part-way.
	 */
	public void setOrientationAnimated(int orientation, int duration) {
		if(duration > 0) {
		this.orientation = orientation;
			if(animator != null) {
				animator.cancel();
			}
			alpha = 255;
			animator = ValueAnimator.ofInt(rotation, this.orientation);
			animator.setInterpolator(new LinearInterpolator());
			animator.addUpdateListener(new OrientationAnimatorListener());
			animator.setDuration(duration);
			animator.start();
		} else {
			if(animator != null) {
				animator.cancel();
			}
			alpha = 255;
			rotation = orientation;
			this.orientation = rotation;
			this.invalidate();
		}
	}
	
	private static final int SCALE_MODE_FILL = 0; // 填充控件
	private static final int SCALE_MODE_FIT = 1;		// 在控件内完整显示图片
	

	/**
	 * 计算图片填充布局之后的缩放比例。
	 * @param parentW
	 * @param parentH
	 * @param contentW
	 * @param contentH
	 * @param rotation
	 */
	float calculateFillScale(int parentW, int parentH, int contentW, int contentH, int rotation) {
		float scale = 1;
		// Angles whose remainder mod 180, made positive, lies in [45,135) count as sideways, so
		// the content width is compared with the parent height; e.g. -90 gives 90.
		int mode = (int) Math.abs(rotation % 180);
		if(mode >= 45 && mode < 135) {
			// The larger ratio covers the whole parent and crops the other axis: parent 1000x570
			// and content 400x300 at 0 degrees give max(2.5, 1.9)=2.5, i.e. 1000x750.
			scale = Math.max((float)parentH/contentW, (float)parentW/contentH);
		} else {
			scale = Math.max((float)parentW/contentW, (float)parentH/contentH);
		}
		return scale;
	}
	
	/**
	 * 计算"图片完整显示在布局内"之后的缩放比例。
	 * @param parentW
	 * @param parentH
	 * @param contentW
	 * @param contentH
	 * @param rotation
	 */
	float calculateFitScale(int parentW, int parentH, int contentW, int contentH, int rotation) {
		int mode = (int) Math.abs(rotation % 180);
		float scale = 1;
		if(mode >= 45 && mode < 135) {
			// Each factor is capped at 1, so the image is shrunk to fit but never enlarged; parent
			// 1000x570 and content 2000x300 at 0 degrees give min(0.5, 1)=0.5.
			float scale1 = contentW > parentH ? (float)parentH / contentW : 1;
			float scale2 = contentH > parentW ? (float)parentW / contentH: 1;
			scale = Math.min(scale1, scale2);
		} else {
			float scale1 = contentW > parentW ? (float)parentW / contentW : 1;
			float scale2 = contentH > parentH ? (float)parentH / contentH: 1;
			scale = Math.min(scale1, scale2);
		}
		return scale;
	}
	
	@Override
	public void draw(Canvas canvas) {
		 // super.draw is not called, so only the background and the drawable are painted; the
		 // background is stretched over the whole canvas.
		 Drawable bg= getBackground();
		 //先画显示背景图
		 if(bg != null) {
			 bg.setBounds(0,  0,  canvas.getWidth() , canvas.getHeight());
			 bg.draw(canvas);
		 }
		
		// 再画当前显示图像
		if(drawable != null) {
			int contentW = drawable.getIntrinsicWidth();
			int contentH = drawable.getIntrinsicHeight();

			float scale1 = 1;
			if(scaleMode == SCALE_MODE_FILL) {
				scale1 = calculateFillScale(canvas.getWidth(), canvas.getHeight(), contentW, contentH, rotation);
			} else if(scaleMode == SCALE_MODE_FIT) {
				scale1 = calculateFitScale(canvas.getWidth(), canvas.getHeight(), contentW, contentH, rotation);
			}

			canvas.save();
			int w = (int)(contentW * scale1);
			int h = (int)(contentH * scale1);
			// Bounds are centered on the unrotated canvas, so rotating about the canvas center
			// turns the drawable about its own center; save and restore keep the rotation from
			// affecting later drawing.
			int left = (canvas.getWidth() - w ) / 2;
			int top = (canvas.getHeight() - h) / 2;
			
			canvas.rotate(rotation, canvas.getWidth() / 2, canvas.getHeight() / 2);
			
			
			drawable.setBounds(left, top, w+left, h+top);
			// 设置动画进行的透明度
			drawable.setAlpha(alpha);
			drawable.draw(canvas);
			canvas.restore();
		}
	}
	
	/**
	 * Writes each animated angle into rotation and redraws.
	 */
	class OrientationAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			rotation = (int) animation.getAnimatedValue();
			invalidate();
		}
	}
	
	/**
	 * Writes each animated alpha and redraws.
	 */
	class AlphaAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			alpha = (int) animation.getAnimatedValue();
			invalidate();
		}
	}
}
