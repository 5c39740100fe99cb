/*
 * Paints a diagonal ribbon with a text label toward the lower right. The canvas is shifted down
 * and right by a quarter of the height and turned -45 degrees about its center. A faint black
 * shadow band 3px deeper and the colored band from half to three-quarters of the height are drawn,
 * with the text centered on the band. Band edges are rounded from fractions of the height, e.g.
 * height 100 gives 50 to 75. The setters only store values for the next draw.
 */
package com.teltania.android.app_core.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.teltania.android.app_core.util.DensityUtils;

/**
 * 显示右侧下方斜写"推荐"等字样
 *
 */
public class KDRightBottomStripeView extends View {
	String text = "签到";
	int backgroundColor = Color.YELLOW;
	int textColor = Color.DKGRAY;
	public KDRightBottomStripeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		Paint paint = new Paint();
		canvas.translate(canvas.getHeight() / 4, canvas.getHeight() / 4);
        
        canvas.rotate(-45, canvas.getWidth() / 2, canvas.getHeight() / 2);
        
        paint.setAntiAlias(true);
		paint.setStyle(Style.FILL);
		paint.setColor(Color.BLACK);
		paint.setAlpha(50);

		canvas.drawRect(0f, Math.round(getHeight() * 0.5f), canvas.getWidth() , Math.round(getHeight() * 0.75f)  + 3, paint);
		
		paint.setAntiAlias(true);
		paint.setStyle(Style.FILL);
		paint.setColor(backgroundColor);
		paint.setAlpha(230);
		Rect rect = new Rect(0, Math.round(getHeight() * 0.5f), canvas.getWidth() , Math.round(getHeight() * 0.75f) );
		canvas.drawRect(rect, paint);
		
		//string
		paint.setStrokeWidth(3f);
		paint.setTextSize(DensityUtils.dpToPx(12f));
		paint.setColor(textColor);
		paint.setAlpha(255);
		
		String text = this.text;
		   
    	FontMetricsInt fontMetrics = paint.getFontMetricsInt();  
    	// Subtracting the font's top and bottom from the band's edges puts the middle of the glyph
    	// box at the middle of the band.
    	int baseline = (rect.bottom + rect.top - fontMetrics.bottom - fontMetrics.top) / 2;  

    	paint.setTextAlign(Align.CENTER);  
    	canvas.drawText(text, rect.centerX(), baseline, paint); 
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	@Override
	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}
	
	public void setTextColor(int color) {
		textColor = color;
	}
}
