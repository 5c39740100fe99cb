/*
 * Builds a header bar with a back button and a title from a layout, pins it to a RelativeLayout
 * and slides its inner content in and out. A state value, kept by the calls and by the animation
 * listeners, lets show and hide ignore calls that would not change what is shown. Back clicks go
 * to an optional HeaderBarListener.
 */
package com.teltania.android.app_core.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.util.Logger;

public class HeaderBarViewHolder {
    Animation hideAnimation;
    // status:
    // 0-showing
    // 1-hided
    // 2-running show animation
    // 3-running hide animation
    private int state = 0;

    private ViewGroup parentView;
    private View headerView;
    private View contentView;
    Animation showAnimation;

    ImageView backButton;
    TextView titleView;
    HeaderBarListener listener = null;

    public HeaderBarViewHolder(AppCompatActivity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated without a parent, so the root's layout params are dropped and attachTo supplies
        // its own.
        this.headerView = inflater.inflate(R.layout.layout_kd_header_bar, null);
        this.contentView = this.headerView.findViewById(R.id.layoutContent);
        this.showAnimation = AnimationUtils.loadAnimation(activity, R.anim.kd_head_bar_slide_in);
        this.hideAnimation = AnimationUtils.loadAnimation(activity, R.anim.kd_head_bar_slide_out);

        // Hiding moves state to 3 at start and 1 at end; the show listener below does the same
        // with 2 and 0.
        this.hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                Logger.log("KDHeaderBarViewHolder","mAnimationHide.onAnimationEnd");

                state = 1;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {
                Logger.log("KDHeaderBarViewHolder","mAnimationHide.onAnimationStart");
                state = 3;

            }
        });

        this.showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                Logger.log("KDHeaderBarViewHolder", "mAnimationShow.onAnimationEnd");
                state = 0;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {
                Logger.log("KDHeaderBarViewHolder","mAnimationShow.onAnimationStart");
                state = 2;
            }
        });
        this.backButton = this.headerView.findViewById(R.id.imageViewBack);
        this.backButton.setClickable(true);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener!=null)
                    listener.onBackClicked();
            }
        });
        this.titleView = (TextView)this.headerView.findViewById(R.id.textViewTitle);
    }

    /**
     * Adds the bar at full width and its own height; with no position rule, RelativeLayout places
     * it at the top-left.
     */
    public void attachTo(RelativeLayout layout) {
        parentView = layout;
        Logger.log("KDHeaderBarViewHolder", "attach to relative layout");
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(this.headerView, params);
    }

    /**
     * Needs a prior attachTo; before that, parentView is null.
     */
    public void detach() {
        parentView.removeView(headerView);
    }

    /**
     * Acts only while the bar is shown or showing. Setting 3 before startAnimation makes a second
     * hide before the animation starts a no-op, and a running show animation is replaced by the
     * hide.
     */
    public void hide() {
        if (state==2 || state==0) {
            Logger.log("KDHeaderBarViewHolder", "display hiding animation");
            state = 3;
            // Only the inner content animates; the header view stays in the layout and keeps its
            // space.
            contentView.startAnimation(this.hideAnimation);
        }
    }

    public void setListener(HeaderBarListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        this.titleView.setText(title);
    }

    public void show() {
        // Acts only while the bar is hidden or hiding, mirroring hide; the bar starts in state 0,
        // so a show before any hide does nothing.
        if (state ==3 || state==1) {
            Logger.log("KDHeaderBarViewHolder", "display showing animation");
            state = 2;
            contentView.startAnimation(this.showAnimation);
        }

    }

    public interface HeaderBarListener {
        void onBackClicked();
    }
}
