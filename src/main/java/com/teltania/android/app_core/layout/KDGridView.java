/*
 * A GridView that measures itself with a very large AT_MOST height, so it reports the full height
 * of all its rows.
 */
package com.teltania.android.app_core.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class KDGridView extends GridView {

    //构造函数，在xml(layout文件)中调用时会用到
    public KDGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    // 以最大可用高度测量，使所有子项都能完整显示
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Shifting right by 2 keeps the value inside the bits MeasureSpec uses for the size,
        // because the top two bits hold the mode.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);

        super.onMeasure(widthMeasureSpec, expandSpec);

    }
}
