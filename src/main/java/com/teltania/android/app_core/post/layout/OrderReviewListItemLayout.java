/*
 * Builds one review row in code: a fixed-size avatar at top left, the nickname with a time stamp
 * beside it, a five-star rating bar at the top right, and the review text below the taller of the
 * avatar and the name block. The child views are created once in the constructor. onMeasure sizes
 * the children and works out the row height, and onLayout places them from those measured sizes,
 * so positions are only right after a measure pass. setComment fills the views and starts the
 * avatar load.
 */
package com.teltania.android.app_core.post.layout;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.teltania.android.app_core.imageloader.ImageLoader;
import com.teltania.android.app_core.post.model.Comment;
import com.teltania.android.app_core.user.UserAvatarSource;
import com.teltania.android.app_core.util.TimeFormatter;

public class OrderReviewListItemLayout extends ViewGroup {
    ImageView avatarView;
    TextView nickView;
    TextView timeView;
    TextView contentView;
    RatingBar ratingBar;


    public OrderReviewListItemLayout(Context context) {
        this(context, null);
    }

    public OrderReviewListItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OrderReviewListItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);

    }

    /**
     * Children are added without layout params; their sizes come only from onMeasure and their
     * positions from onLayout, not from the order they are added in.
     */
    void initViews(Context context)
    {
        avatarView = new ImageView(context);
        addView(avatarView);
        contentView = new TextView(context);
        contentView.setTextSize(14);
        contentView.setTextColor(Color.BLACK);
        contentView.setSingleLine(false);
        addView(contentView);

        nickView = new TextView(context);
        nickView.setTextSize(12);
        addView(nickView);
        timeView = new TextView(context);
        timeView.setTextSize(12);
        addView(timeView);

        ratingBar = new RatingBar(context);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1);
        ratingBar.setIsIndicator(false);
        // Disabling the bar stops it from taking touches, so it only shows the score set in
        // setComment.
        ratingBar.setEnabled(false);
        addView(ratingBar);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int left0, top0, right0, bottom0;
        // Height of the nickname, gap and time stacked together; the shorter of this column and
        // the avatar is centred against the taller one.
        int nickBlockHeight = nickView.getMeasuredHeight() + TIMESTAMP_MARGIN_TOP + timeView.getMeasuredHeight();
        if(nickBlockHeight > avatarView.getMeasuredHeight()) {
            // Name block taller, for example 70 against a 60 avatar: the avatar moves down by (70
            // - 60) / 2 = 5, so its top is 7.
            top0 = (nickBlockHeight - avatarView.getMeasuredHeight()) / 2 + TOP_MARGIN_TOP;
        }else
        {
            top0 = TOP_MARGIN_TOP;
        }
        left0 = LEFT_MARGIN_LEFT;
        right0 = left0 + avatarView.getMeasuredWidth();
        bottom0 = top0 + avatarView.getMeasuredHeight();
        avatarView.layout(left0, top0, right0, bottom0);

        if(nickBlockHeight > avatarView.getMeasuredHeight()) {
            top0 = TOP_MARGIN_TOP;
        }else
        {
            // Avatar taller, for example 60 against a name block of 15 + 3 + 15 = 33: the nickname
            // top is 2 + (60 - 33) / 2 = 15.
            top0 = TOP_MARGIN_TOP + (avatarView.getMeasuredHeight() - nickBlockHeight) / 2;
        }
        left0 = right0 + AVATAR_MARGIN_RIGHT;
        right0 = left0 + nickView.getMeasuredWidth();
        bottom0 = top0 + nickView.getMeasuredHeight();
        nickView.layout(left0, top0, right0, bottom0);

        // The time starts at the nickname's left edge, 3 px below the nickname.
        top0 = top0 + nickView.getMeasuredHeight() + TIMESTAMP_MARGIN_TOP;
        right0 = left0 + timeView.getMeasuredWidth();
        bottom0 = top0 + timeView.getMeasuredHeight();
        timeView.layout(left0, top0, right0, bottom0);

        // The avatar was laid out above, so getHeight already gives its new height. With a 60
        // avatar and a 33 name block the text starts at 60 + 15 = 75.
        top0 = Math.max(nickBlockHeight, avatarView.getHeight()) + CONTENT_MARGIN_TOP;
        left0 = LEFT_MARGIN_LEFT;

        right0 = left0 + contentView.getMeasuredWidth();
        bottom0 = top0 + contentView.getMeasuredHeight();
        contentView.layout(left0, top0, right0, bottom0);


        top0 = TOP_MARGIN_TOP;
        bottom0 = top0 + ratingBar.getMeasuredHeight();
        // The rating bar hangs from the right edge at the top margin, whatever the height of the
        // avatar and name column.
        right0 = width - RIGHT_MARGIN_RIGHT;
        left0 = right0 - ratingBar.getMeasuredWidth();
        ratingBar.layout(left0, top0, right0, bottom0);

    }


    /**
     * Spacing values are raw pixels passed straight to measure and layout, not scaled for screen
     * density.
     */
    final static int AVATAR_MARGIN_RIGHT = 5;
    final static int TIMESTAMP_MARGIN_TOP = 3;

    final static int LEFT_MARGIN_LEFT = 2;
    final static int RIGHT_MARGIN_RIGHT = 2;
    final static int TOP_MARGIN_TOP = 2;
    final static int CONTENT_MARGIN_TOP = 15;
    /**
     * The avatar is measured at exactly this size, and setComment asks the image loader for the
     * same size.
     */
    final static int AVATAR_SIZE = 60;
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        // The width is used as given in any mode. The height spec is read but not used, so the row
        // is always as tall as its content.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int y = TOP_MARGIN_TOP;
        measureChild(avatarView, MeasureSpec.makeMeasureSpec(AVATAR_SIZE, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(AVATAR_SIZE, MeasureSpec.EXACTLY));
        // The nickname and time are measured unconstrained, so each takes its natural text size.
        measureChild(nickView, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        measureChild(timeView, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));



        // For example: 2 + max(60, 33) + 15 = 77 before the text is added.
        y = y + Math.max(avatarView.getMeasuredHeight(), nickView.getMeasuredHeight() + TIMESTAMP_MARGIN_TOP + timeView.getMeasuredHeight()) + CONTENT_MARGIN_TOP;

        // The review text may be at most the row width minus both side margins, so long text wraps
        // onto more lines and grows taller.
        measureChild(contentView, MeasureSpec.makeMeasureSpec(width - LEFT_MARGIN_LEFT - RIGHT_MARGIN_RIGHT, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The rating bar is measured but adds nothing to the row height, because it sits in the
        // header band.
        measureChild(ratingBar, MeasureSpec.makeMeasureSpec(width - LEFT_MARGIN_LEFT - RIGHT_MARGIN_RIGHT, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Text height plus 15 px of bottom space; 77 + 40 + 15 gives a row 132 px tall.
        y = y + contentView.getMeasuredHeight() + 15;
        setMeasuredDimension(width, y);
    }


    public void setComment(Comment comment)
    {
        contentView.setText(comment.getText());
        // A zero timestamp hides the time with INVISIBLE, so it still keeps its measured space and
        // the name block does not shift.
        if(comment.getTimestamp() == 0)
        {
            timeView.setVisibility(INVISIBLE);
        }else {
            timeView.setVisibility(VISIBLE);
            timeView.setText(TimeFormatter.formatRelativeTime(comment.getTimestamp()));
        }
        // Requests the avatar decoded at AVATAR_SIZE on both sides, with no animation and with the
        // cache allowed.
        ImageLoader.LoadOptions loadOptions = new ImageLoader.LoadOptions();
        loadOptions.animate = false;
        loadOptions.height = AVATAR_SIZE;
        loadOptions.width = AVATAR_SIZE;
        loadOptions.rotation = 0;
        nickView.setText(comment.getPosterNickname());
        loadOptions.skipCache = false;
        ImageLoader.getInstance().loadWithOptions(avatarView, new UserAvatarSource(comment.getPosterAvatar()), null, loadOptions);
        // The score is halved for the five-star bar; for example, a score of 8 shows 4 stars.
        ratingBar.setRating(comment.getScore() / 2);


    }
}
