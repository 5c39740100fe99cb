/*
 * Paints a diagonal corner ribbon with a text label. The canvas is shifted up and left by a
 * quarter of the height and turned -45 degrees about its center. A faint black band 3px deeper is
 * drawn as a shadow, then the colored band from a quarter to half the height, then the text
 * centered on the band. The setters only store values, which show on the next draw.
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
 * 显示斜写"推荐"字样的角标
 *
 */
public class KDRecommendView extends View {
	String text = "推荐";
	int backgroundColor = Color.YELLOW;
	int textColor = Color.DKGRAY;
	public KDRecommendView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		Paint paint = new Paint();
		canvas.translate(-canvas.getHeight() / 4, -canvas.getHeight() / 4);
        
        canvas.rotate(-45, canvas.getWidth() / 2, canvas.getHeight() / 2);
        
        paint.setAntiAlias(true);
		paint.setStyle(Style.FILL);
		paint.setColor(Color.BLACK);
		paint.setAlpha(50);

		canvas.drawRect(0f, getHeight() / 4, canvas.getWidth() , getHeight() / 2 + 3, paint);
		
		paint.setAntiAlias(true);
		paint.setStyle(Style.FILL);
		paint.setColor(backgroundColor);
		paint.setAlpha(230);
		Rect rect = new Rect(0, getHeight() / 4, canvas.getWidth() , getHeight() / 2);
		canvas.drawRect(rect, paint);
		
		//string
		paint.setStrokeWidth(3f);
		paint.setTextSize(DensityUtils.dpToPx(12f));
		paint.setColor(textColor);
		paint.setAlpha(255);
		
		String text = this.text;  
		   
    	FontMetricsInt fontMetrics = paint.getFontMetricsInt();  
    	// Baseline that centers the glyph box in rect: rect top 25 and bottom 50 with font top -30
    	// and bottom 8 give (75-8+30)/2=48.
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
