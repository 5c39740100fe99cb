/*
 * Custom ViewGroup that lays out up to four cities side by side, each a square logo with a
 * one-line name centered beneath it. initViews creates the four image and text pairs once. setData
 * fills them from a list, loads logos through loadCityImage and hides unused cells. onMeasure
 * derives the square cell size from the width and stores it for onLayout, so layout depends on a
 * prior measure pass. A tap on either view of a cell reports that cell's City, stored as the view
 * tag, to the listener given to setOnCityClickListener.
 */
package com.teltania.android.app_core.site.layout;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.drawable.CircleBitmapDrawable;
import com.teltania.android.app_core.imageloader.ImageLoader;
import com.teltania.android.app_core.site.model.City;
import com.teltania.android.app_core.sitemedia.CityLogoSource;

import java.util.ArrayList;

// 图文一体的cell，一行四个城市
public class ListItemCityRowLayout extends ViewGroup {
    /**
     * Indexed by cell position 0 to 3, with titleViews using the same index, so imageViews.get(i)
     * and titleViews.get(i) always belong to one city.
     */
    ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
    ArrayList<TextView> titleViews = new ArrayList<TextView>();

    /**
     * Round placeholder logo. It stays null when the resource is not a BitmapDrawable, and then
     * cells show no image until a logo loads.
     */
    CircleBitmapDrawable placeholderDrawable = null;

    /**
     * List from the previous setData call, kept so the next call can tell which cells changed.
     */
    ArrayList<City> cities;

    int cellWidth;
    int cellHeight;
    CityClickListener listener = null;

    public ListItemCityRowLayout(Context context) {
        super(context);
        initViews();
    }

    void initViews() {
        Drawable placeholder = getResources().getDrawable(R.drawable.city_logo_null);
        if (placeholder instanceof BitmapDrawable) {
            placeholderDrawable = new CircleBitmapDrawable((BitmapDrawable) placeholder);
        }
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        for (int i = 0; i < 4; i++) {
            ImageView imageView = new ImageView(getContext());
            TextView textView = new TextView(getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageDrawable(placeholderDrawable);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is the City bound in setData, or null for an empty cell, so a tap on
                    // an empty cell, or a tap with no listener, does nothing.
                    City city = (City)v.getTag();
                    if (city != null && listener != null) {
                        listener.onCityClick(city);
                    }
                }
            });
            textView.setTextSize(12.0f);
            textView.setTextColor(0xFF000000);
            textView.setSingleLine();
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    City city = (City)v.getTag();
                    if (city != null && listener != null) {
                        listener.onCityClick(city);
                    }
                }
            });
            addView(imageView);
            addView(textView);
            imageViews.add(imageView);
            titleViews.add(textView);
        }
    }

    void loadCityImage(int position, City city) {
        // The logo is requested as a square a quarter of the screen width; on a 1080-pixel screen
        // that is 270 by 270.
        int cellImageWidth = AppContext.getInstance().getDisplayMetrics().widthPixels/4;
        // Reset to the placeholder first so a reused cell does not keep the previous city's logo
        // while the new one loads.
        imageViews.get(position).setImageDrawable(placeholderDrawable);
        CityLogoSource cityLogoSource = new CityLogoSource(city);
        ImageLoader.LoadOptions opt = new ImageLoader.LoadOptions();
        opt.width = cellImageWidth;
        opt.height = (int)(cellImageWidth * (float)1.0);
        opt.scaleMode = 0;
        opt.drawableType = 2;
        opt.animate = false;
        ImageLoader.getInstance().loadWithOptions(imageViews.get(position), cityLogoSource, null, opt);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        int left = 10;
        int top = 10;
        int right = left+cellWidth;
        int bottom = top + cellHeight;

        // Cells go left to right with a 10-pixel gap before each; with cellWidth 257 they start at
        // x = 10, 277, 544 and 811. A cell whose image is not VISIBLE is skipped without
        // advancing. This keeps the shown cells packed, because setData only hides trailing cells.
        for(int i = 0; i < 4; i++) {
            if (imageViews.get(i).getVisibility() == VISIBLE) {
                imageViews.get(i).layout(left,top,right, bottom);

                top = bottom;
                bottom = top + titleViews.get(i).getMeasuredHeight();
                // Centers the name under its image using the width measured in onMeasure; the text
                // starts right at the image's bottom edge.
                int textLeft = (left + right)/2 - titleViews.get(i).getMeasuredWidth() / 2;
                int textRight = textLeft+titleViews.get(i).getMeasuredWidth();
                int textTop = top;
                int textBottom = bottom;
                titleViews.get(i).layout(textLeft, textTop, textRight, textBottom);

                // next cell
                left = right + 10;
                right = left + cellWidth;
                top = 10;
                bottom = top+cellHeight;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);

        int width = 0;
        int height = 0;

        // Measure modes are ignored: the row always takes the full size offered in the width spec.
        width = desiredWidth;

        // Four cells plus five 10-pixel gaps fill the width. For 1080 pixels, (1080 - 50) / 4 =
        // 257 by integer division, and cells are square, so cellHeight is 257 too.
        int cellWidthPx = (int)Math.round((float)((width-10*5)/4));
        int cellHeightPx = (int)Math.round((float)(cellWidthPx*1.0));
        cellWidth = cellWidthPx;
        cellHeight = cellHeightPx;

        int gridHeight = 0;
        for(int i = 0; i < 4; i++) {
            ViewGroup.LayoutParams imageViewLayoutParams =  imageViews.get(i).getLayoutParams();
            imageViewLayoutParams.width = cellWidthPx;
            imageViewLayoutParams.height = cellHeightPx;
            measureChild(imageViews.get(i), MeasureSpec.makeMeasureSpec(cellWidthPx, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(cellHeightPx, MeasureSpec.EXACTLY));
            measureChild(titleViews.get(i), MeasureSpec.makeMeasureSpec(cellWidthPx, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            // The row is as tall as the tallest image-plus-name column plus one pixel. A 257-pixel
            // image with 40-pixel text gives 298, so the measured height is 10 + 298 + 5 = 313.
            int rowHeight = 1 + cellHeightPx + titleViews.get(i).getMeasuredHeight();
            if (rowHeight > gridHeight) {
                gridHeight = rowHeight;
            }
        }
        height = 10 + gridHeight ;
        setMeasuredDimension(width, height+5);
    }

    public void setData(ArrayList<City> cities) {
        // A cell is rebound unless both lists have an entry at that index with equal names. With
        // an old list A, B, C and a new list A, X, only index 0 is skipped.
        ArrayList<Boolean> needUpdate = new ArrayList<Boolean>();
        for(int i = 0; i < 4; i++) {
            boolean n = true;
            if (this.cities != null && cities != null) {
                if (this.cities.size() >= (i+1) && cities.size() >= (i+1)) {
                    City city0 = this.cities.get(i);
                    City city1 = cities.get(i);
                    if (city0.getName().equals(city1.getName())) {
                        n = false;
                    }
                }
            }
            needUpdate.add(n);
        }


        this.cities = cities;
        int position = 0;
        while (position < 4 && position < cities.size()) {
            City city = cities.get(position);
            if (needUpdate.get(position)) {
                titleViews.get(position).setText(city.getName());
                loadCityImage(position, city);
            }
            // Tags, clickability and visibility are refreshed even for unchanged cells, so a click
            // reports the City object from the newest list.
            titleViews.get(position).setTag(city);
            titleViews.get(position).setClickable(true);
            titleViews.get(position).setVisibility(View.VISIBLE);
            imageViews.get(position).setTag(city);
            imageViews.get(position).setClickable(true);
            imageViews.get(position).setVisibility(View.VISIBLE);
            position = position +1;
        }
        // Leftover cells become INVISIBLE rather than GONE, and lose their click and tag, so taps
        // on them are ignored; in the A, X example cells 2 and 3 land here.
        while (position < 4) {
            titleViews.get(position).setTag(null);
            titleViews.get(position).setClickable(false);
            titleViews.get(position).setVisibility(View.INVISIBLE);
            imageViews.get(position).setTag(null);
            imageViews.get(position).setClickable(false);
            imageViews.get(position).setVisibility(View.INVISIBLE);
            position=position+1;
        }
    }

    public static interface CityClickListener {
        void onCityClick(City city);
    }

    public void setOnCityClickListener(CityClickListener listener) {
        this.listener = listener;
    }
}
