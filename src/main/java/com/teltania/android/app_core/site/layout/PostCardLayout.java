/*
 * Custom ViewGroup that draws a post as a card. A cover photo fills the card, with a dark strip
 * across its top. On the strip sit an avatar, seller and address lines on the left, and rating and
 * recent sales right-aligned. bindPost sets texts and starts image loads; onMeasure sizes the card
 * from the width and measures the texts; onLayout places every child from those sizes. Children
 * are added in drawing order, so the strip lies over the cover and under the texts.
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
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.post.model.PostImage;
import com.teltania.android.app_core.postupload.PostHelper;
import com.teltania.android.app_core.user.UserAvatarSource;
import com.teltania.android.app_core.util.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class PostCardLayout extends ViewGroup {
    ImageView backgroundImage;
    ImageView coverImage;
    ImageView avatarImage;
    TextView titleText;
    TextView sellerText;
    TextView sloganText;
    TextView salesText;
    TextView ratingText;

    boolean expanded = false;

    Post post;

    public PostCardLayout(Context context) {
        super(context);
        initViews(context);
    }

    void initViews(Context context) {
        setBackgroundColor(0xFFFFFFFF);
        coverImage = new ImageView(context);
        coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverImage.setBackgroundColor(0xFF101010);
        addView(coverImage);
        backgroundImage = new ImageView(context);
        // Alpha 0xF0 makes the strip nearly opaque over the cover photo.
        backgroundImage.setBackgroundColor(0xF0303030);
        addView(backgroundImage);

        sloganText= new TextView(context);
        sloganText.setText("口袋推荐当地服务");
        sloganText.setTextSize(16.0f);
        sloganText.setSingleLine(true);
        sloganText.setEllipsize(TextUtils.TruncateAt.END);
        sloganText.setTextColor(0xffffffff);
        sloganText.setShadowLayer(1, 2.0f, 2.0f, 0xFF000000);
        addView(sloganText);

        titleText= new TextView(context);
        titleText.setTextSize(14.0f);
        titleText.setSingleLine(true);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setTextColor(0xffffffff);
        addView(titleText);

        avatarImage = new ImageView(context);
        avatarImage.setBackgroundColor(0xFF000000);
        avatarImage.setPadding(2, 2, 2, 2);
        avatarImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(avatarImage);

        salesText= new TextView(context);
        salesText.setSingleLine(true);
        salesText.setTextColor(0xffffffff);
        salesText.setTextSize(12.0f);
        addView(salesText);

        ratingText= new TextView(context);
        ratingText.setSingleLine(true);
        ratingText.setTextColor(0xffffffff);
        ratingText.setTextSize(12.0f);
        addView(ratingText);

        sellerText= new TextView(context);
        sellerText.setSingleLine(true);
        sellerText.setTextColor(0xffffffff);
        sellerText.setTextSize(14.0f);
        sellerText.setEllipsize(TextUtils.TruncateAt.END);
        addView(sellerText);
    }

    public void bindPost(Post post, boolean expanded) {
        boolean needBind = true;
        // Rebinding is skipped when the same post id comes back with the same expanded flag, so
        // list rebinds do not restart image loads. Rating and sales below are refreshed on every
        // call.
        if (this.post != null && post.getId() == this.post.getId() && expanded == this.expanded) {
            needBind = false;
        }
        this.post = post;
        this.expanded = expanded;
        titleText.setTag(post);

        // A score of zero or less hides the rating but keeps its space (INVISIBLE). Otherwise it
        // is rounded to one decimal: 7.46 becomes 74.6, rounds to 75 and prints as 7.5.
        if (this.post.getScore() <= 0) {
            ratingText.setVisibility(INVISIBLE);
        } else {
            ratingText.setVisibility(VISIBLE);
            ratingText.setText("评分:"+Math.round(this.post.getScore()*10)/10.0 +"/10");
        }
        salesText.setText("最近销量:"+this.post.getRecentSales());

        if (needBind) {
            titleText.setText(this.post.getAddress());
            sellerText.setText("卖家:" + this.post.getPosterNickname());
            // The slogan is hidden on every full bind, so its fixed text shows only before the
            // first one.
            sloganText.setVisibility(GONE);

            ArrayList<PostImage> images = post.getImages();
            if (images != null && images.size() > 0) {
                // The cover is requested at screen width by 0.57 of that width, cast down; on a
                // 1080-pixel screen that is 1080 by 615.
                int width = AppContext.getInstance().getDisplayMetrics().widthPixels;
                int height = (int) (width * 0.57f);

                // Clear the old cover first so a reused card shows its dark background, not the
                // previous post's photo, while loading.
                coverImage.setImageDrawable(null);
                try {
                    // Rotation is taken modulo 180. Values near 90, such as 90, 270 or -90, turn
                    // the image on its side, so the requested width and height are swapped; 0 or
                    // 180 keep the normal order.
                    int rotation = (images.get(0).getRotation() % 180);
                    if (Math.abs(rotation) >= 45 && Math.abs(rotation) < 135) {
                        URL url = PostHelper.getImageUrl(images.get(0), height, width);
                        ImageLoader.getInstance().loadUrl(coverImage, url, height, width, images.get(0).getRotation());
                    } else {
                        URL url = PostHelper.getImageUrl(images.get(0), width, height);
                        ImageLoader.getInstance().loadUrl(coverImage, url, width, height, images.get(0).getRotation());
                    }
                } catch (MalformedURLException e) {
                    Logger.error("ListItemViewPost", "error loading image from network", e);
                }
            } else {
                coverImage.setImageDrawable(null);
            }

            // The default avatar appears at once, then a 70 by 70 load starts for the poster's
            // avatar, matching the 70-pixel avatar box in onLayout.
            avatarImage.setImageResource(R.drawable.default_avatar);
            ImageLoader.LoadOptions options = new ImageLoader.LoadOptions();
            options.animate = false;
            options.skipCache = false;
            options.height = 70;
            options.width = 70;
            ImageLoader.getInstance().loadWithOptions(avatarImage, new UserAvatarSource(post.getPosterAvatar()), null, options);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = (r-l);
        int height = (b-t);
        coverImage.layout(0, 0, width, height);

        int avatarSize = 70;

        avatarImage.layout(5, 5, 5+avatarSize, 5+avatarSize);

        // textHeight tracks the lowest bottom edge of the strip content, starting from the
        // avatar's bottom at 75 pixels.
        int textHeight = Math.max(0, 5+avatarSize);

        // Seller and then address text sit right of the avatar at x = 80 (5 + 70 + 5), stacked
        // from y = 5.
        sellerText.layout(5+avatarSize+5, 5,
                5+avatarSize+5+sellerText.getMeasuredWidth(),
                5 + sellerText.getMeasuredHeight());
        textHeight = Math.max(textHeight, 5 + sellerText.getMeasuredHeight());

        titleText.layout(5+avatarSize+5, 5 + sellerText.getMeasuredHeight(),
                5+avatarSize+5+titleText.getMeasuredWidth(),
                5 + sellerText.getMeasuredHeight()+titleText.getMeasuredHeight());
        textHeight = Math.max(textHeight, 5 + sellerText.getMeasuredHeight()+titleText.getMeasuredHeight());

        // Rating and sales are right-aligned 10 pixels from the edge, in a column as wide as the
        // wider of the two. Sales goes under rating when rating is visible, and at the top
        // otherwise.
        int rightWidth = salesText.getMeasuredWidth();
        int rightTop = 5;
        if (ratingText.getVisibility() == VISIBLE) {
            rightWidth = Math.max(ratingText.getMeasuredWidth(), salesText.getMeasuredWidth());
            ratingText.layout( width-10-rightWidth, rightTop, width-10, rightTop+ratingText.getMeasuredHeight());
            rightTop = rightTop + ratingText.getMeasuredHeight();
        }
        salesText.layout(width-10-rightWidth, rightTop, width-10, rightTop+salesText.getMeasuredHeight());

        rightTop = rightTop + salesText.getMeasuredHeight();
        textHeight = Math.max(rightTop, textHeight);
        // The strip ends 5 pixels below the lowest left or right content, so it is at least 80
        // pixels tall.
        backgroundImage.layout(0, 0, 0+width, textHeight+5);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);

        int width = 0;
        int height = 0;

        width = desiredWidth;
        height = Math.max(100, width/3);

        measureChild(salesText, MeasureSpec.makeMeasureSpec(width-5-10, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        measureChild(ratingText, MeasureSpec.makeMeasureSpec(width-5-10, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Width left for the left text column: card width minus the 5 and 10 pixel margins, the
        // 70-pixel avatar, a 5-pixel gap and the wider of the sales and rating texts.
        int textWidth = width-5-10-70-5-Math.max(salesText.getMeasuredWidth(), ratingText.getMeasuredWidth());
        measureChild(titleText, MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        measureChild(sloganText, MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        measureChild(sellerText, MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));


        // Card height is 0.57 of the width, rounded, whatever the height spec; 1080 gives 616.
        height = Math.round(0.57f*width);

        setMeasuredDimension(width, height);
    }
}
