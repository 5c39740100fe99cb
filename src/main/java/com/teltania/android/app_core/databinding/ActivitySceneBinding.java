/*
 * Holds typed references to the views of the scene activity layout. inflate inflates the layout
 * and optionally adds it to a parent. The private constructor then looks up each view once by id,
 * so callers read fields instead of calling findViewById. The layout's root must be a FrameLayout,
 * as the cast in inflate requires.
 */
package com.teltania.android.app_core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.FrameLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.teltania.android.app_core.R;

/**
 * View binding of activity_scene.xml, written out by hand (this build has no view-binding generator).
 */
public final class ActivitySceneBinding {
    /**
     * Kept private; callers reach it through getRoot, for example to pass to setContentView.
     */
    private final FrameLayout rootView;
    /**
     * Each field is assigned once in the constructor. An id missing from the layout leaves its
     * field null with no error, because findViewById returns null.
     */
    public final ViewPager2 viewPager;
    public final View outgoingView;
    public final View incomingPrimaryView;
    public final View incomingSecondaryView;
    public final View buttonBack;
    public final View buttonScan;
    public final View buttonAgCode;
    public final View buttonLike;
    public final View buttonDislike;
    public final View buttonActions;
    public final View buttonFavorite;
    public final View buttonCheckIn;
    public final View buttonContribute;
    public final View buttonReport;
    public final View buttonFastForward;
    public final View buttonRewind;
    public final View buttonAutoPlay;
    public final View buttonCompass;
    /**
     * The typed fields rely on findViewById's generic return, so a view of another class under
     * that id throws ClassCastException when the constructor assigns it.
     */
    public final ImageView buttonPlay;
    public final View layoutFeedback;
    public final View layoutToolbar;
    public final View layoutCompass;
    public final View layoutActions;
    public final View layoutFastForward;
    public final View layoutRewind;
    public final ImageView imageRadar;
    public final ImageView imageSceneRadar;
    public final ImageView imageCompass;
    public final ImageView imageFavorite;
    public final ImageView imageAutoPlay;
    public final ImageView imageVolume;
    public final TextView textSpeed;
    public final TextView textCompass;
    public final TextView textAutoPlay;
    public final TextView textDuration;
    public final ProgressBar progressLoading;
    public final View badgeCheckedIn;
    public final View badgeContributed;
    public final View badgeReported;

    private ActivitySceneBinding(FrameLayout rootView) {
        this.rootView = rootView;
        // Each lookup searches the whole subtree under the root.
        this.viewPager = rootView.findViewById(R.id.viewPager);
        this.outgoingView = rootView.findViewById(R.id.outgoingView);
        this.incomingPrimaryView = rootView.findViewById(R.id.incomingPrimaryView);
        this.incomingSecondaryView = rootView.findViewById(R.id.incomingSecondaryView);
        this.buttonBack = rootView.findViewById(R.id.buttonBack);
        this.buttonScan = rootView.findViewById(R.id.buttonScan);
        this.buttonAgCode = rootView.findViewById(R.id.buttonAgCode);
        this.buttonLike = rootView.findViewById(R.id.buttonLike);
        this.buttonDislike = rootView.findViewById(R.id.buttonDislike);
        this.buttonActions = rootView.findViewById(R.id.buttonActions);
        this.buttonFavorite = rootView.findViewById(R.id.buttonFavorite);
        this.buttonCheckIn = rootView.findViewById(R.id.buttonCheckIn);
        this.buttonContribute = rootView.findViewById(R.id.buttonContribute);
        this.buttonReport = rootView.findViewById(R.id.buttonReport);
        this.buttonFastForward = rootView.findViewById(R.id.buttonFastForward);
        this.buttonRewind = rootView.findViewById(R.id.buttonRewind);
        this.buttonAutoPlay = rootView.findViewById(R.id.buttonAutoPlay);
        this.buttonCompass = rootView.findViewById(R.id.buttonCompass);
        this.buttonPlay = rootView.findViewById(R.id.buttonPlay);
        this.layoutFeedback = rootView.findViewById(R.id.layoutFeedback);
        this.layoutToolbar = rootView.findViewById(R.id.layoutToolbar);
        this.layoutCompass = rootView.findViewById(R.id.layoutCompass);
        this.layoutActions = rootView.findViewById(R.id.layoutActions);
        this.layoutFastForward = rootView.findViewById(R.id.layoutFastForward);
        this.layoutRewind = rootView.findViewById(R.id.layoutRewind);
        this.imageRadar = rootView.findViewById(R.id.imageRadar);
        this.imageSceneRadar = rootView.findViewById(R.id.imageSceneRadar);
        this.imageCompass = rootView.findViewById(R.id.imageCompass);
        this.imageFavorite = rootView.findViewById(R.id.imageFavorite);
        this.imageAutoPlay = rootView.findViewById(R.id.imageAutoPlay);
        this.imageVolume = rootView.findViewById(R.id.imageVolume);
        this.textSpeed = rootView.findViewById(R.id.textSpeed);
        this.textCompass = rootView.findViewById(R.id.textCompass);
        this.textAutoPlay = rootView.findViewById(R.id.textAutoPlay);
        this.textDuration = rootView.findViewById(R.id.textDuration);
        this.progressLoading = rootView.findViewById(R.id.progressLoading);
        this.badgeCheckedIn = rootView.findViewById(R.id.badgeCheckedIn);
        this.badgeContributed = rootView.findViewById(R.id.badgeContributed);
        this.badgeReported = rootView.findViewById(R.id.badgeReported);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates without a parent, so the root's layout_ attributes from the XML are not turned into
     * layout params here.
     */
    public static ActivitySceneBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivitySceneBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Always inflates with attachToRoot false, so inflate returns the layout's own root rather
        // than the parent, and the cast below holds; a given parent only supplies layout params.
        View root = inflater.inflate(R.layout.activity_scene, parent, false);
        // With attachToParent true, a null parent throws NullPointerException here; the
        // one-argument overload avoids this by passing false.
        if (attachToParent) {
            parent.addView(root);
        }
        // Throws ClassCastException if the layout's root view is not a FrameLayout.
        return new ActivitySceneBinding((FrameLayout) root);
    }
}
