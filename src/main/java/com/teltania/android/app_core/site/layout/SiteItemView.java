/*
 * Draws one site card: a cropped, slightly transparent image that fills the card inside fixed
 * padding, with the site name centered just above the middle line and the address centered just
 * below it. onMeasure fixes the height at 0.57 of the offered width, and onLayout places the three
 * children by hand from those sizes. setSite binds a Site, reloads the name and image only when
 * the site id changes, and tags every child with the site, so a tap on any of them reports it
 * through OnSiteClickListener.
 */
package com.teltania.android.app_core.site.layout;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.imageloader.ImageLoader;
import com.teltania.android.app_core.sitemedia.SiteImageSource;
import com.teltania.android.app_core.site.model.Site;

public class SiteItemView extends ViewGroup {
    public SiteItemView(Context context) {
        super(context);
        initViews();
    }

    public interface OnSiteClickListener {
        void onSiteClick(Site site);
    }

    OnSiteClickListener siteClickListener;

    ImageView imageView;
    TextView titleView;
    TextView subtitleView;

    Site site;

    void initViews() {
        setBackgroundColor(0);

        // One handler serves all three children and reads the site from the tapped view's tag, so
        // taps before setSite, while the tags are null, are ignored.
        View.OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                Site site = (Site) v.getTag();
                if (site != null) {
                    if (siteClickListener != null) {
                        siteClickListener.onSiteClick(site);
                    }
                }
            }
        };

        imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setBackgroundColor(0xFF101010);
        imageView.setBackgroundColor(0);
        imageView.setAlpha(0.8f);
        imageView.setClickable(true);
        imageView.setOnClickListener(listener);

        titleView = new TextView(getContext());
        titleView.setTextSize(20);
        titleView.setTextColor(0xFF000000);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setShadowLayer(2, 2, 2, 0xFF000000);
        titleView.setClickable(true);
        titleView.setOnClickListener(listener);

        subtitleView = new TextView(getContext());
        subtitleView.setTextSize(12);
        subtitleView.setTextColor(0xFF000000);
        subtitleView.setSingleLine();
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        subtitleView.setTextColor(0xFFFFFFFF);
        subtitleView.setShadowLayer(2, 2, 2, 0xFF000000);
        subtitleView.setClickable(true);
        subtitleView.setOnClickListener(listener);

        addView(imageView);
        addView(titleView);
        addView(subtitleView);
    }


    /**
     * Plain fields used by onMeasure and onLayout, separate from the View's own padding, so
     * setPadding does not move the children.
     */
    int paddingTop = 1;
    int paddingBottom = 5;
    int paddingLeft = 5;
    int paddingRight = 5;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int width = r -l;
        int height = b - t;

        // The image fills the card minus the padding: on a 1080 by 616 card it spans 5,1 to
        // 1075,611, and halfHeight is 308.
        imageView.layout(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom);
        int halfHeight = height / 2;

        // title sits horizontally centered just above the middle line
        int titleLeft = (width - titleView.getMeasuredWidth()) / 2;
        titleView.layout(titleLeft, halfHeight - titleView.getMeasuredHeight(), titleLeft + titleView.getMeasuredWidth(), halfHeight);

        // subtitle sits horizontally centered just below the middle line
        int subtitleLeft = (width - subtitleView.getMeasuredWidth()) / 2;
        subtitleView.layout(subtitleLeft, halfHeight, subtitleLeft + subtitleView.getMeasuredWidth(), halfHeight + subtitleView.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // The height always follows the width at 0.57, whatever the height spec: a width of 1080
        // gives round(615.6) = 616.
        float ratio = 0.57f;
        int width = widthSize;
        int height = Math.round(width * ratio);

        int widthAfterPadding = widthSize - paddingLeft - paddingRight;
        measureChild(imageView, MeasureSpec.makeMeasureSpec(widthAfterPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height - paddingTop - paddingBottom, MeasureSpec.EXACTLY));

        // The title and subtitle may be as wide as the padded width and as tall as their text
        // needs; longer text ends in an ellipsis.
        measureChild(titleView, MeasureSpec.makeMeasureSpec(widthAfterPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        measureChild(subtitleView, MeasureSpec.makeMeasureSpec(widthAfterPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));


        setMeasuredDimension(width, height);
    }


    public void setOnSiteClickListener(OnSiteClickListener l) {
        this.siteClickListener = l;
    }

    public void setSite(Site site) {
        boolean updateImage = true;
        // Binding the same site id again skips the name and image reload but still refreshes the
        // address and the tags.
        if (site != null && this.site != null && site.getSiteId() == this.site.getSiteId()) {
            updateImage = false;
        }
        this.site = site;

        if (updateImage) {
            titleView.setText(site.getName());
            SiteImageSource imageSource = new SiteImageSource(site);

            int width = AppContext.getInstance().getDisplayMetrics().widthPixels;
            // The placeholder replaces the previous site's picture until the new image loads; the
            // image is requested at screen width by 57 percent of it.
            imageView.setImageResource(R.drawable.place_holder_site);
            ImageLoader.LoadOptions options = new ImageLoader.LoadOptions();
            options.width = width;
            options.height = (int) (width * 0.57f);
            options.drawableType = 1;
            ImageLoader.getInstance().loadWithOptions(imageView, imageSource, null, options);
        }
        subtitleView.setText(site.getAddress());


        imageView.setTag(site);
        titleView.setTag(site);
        subtitleView.setTag(site);
    }
}
