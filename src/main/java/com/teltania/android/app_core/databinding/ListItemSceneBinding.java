/*
 * Gives typed access to the views of the scene list item layout. Each field is looked up once by
 * id when the binding is built, so callers reach the views without searching again. The inflate
 * methods build the layout and wrap its root, and getRoot returns that root for adding to a list
 * or container.
 */
package com.teltania.android.app_core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.FrameLayout;

import com.teltania.android.app_core.R;

/**
 * View binding of list_item_scene.xml, written out by hand (this build has no view-binding generator).
 */
public final class ListItemSceneBinding {
    private final FrameLayout rootView;
    public final TextView textDebug;
    public final TextView textTitle;
    public final TextView textTitleEn;
    public final TextView textAuthor;
    public final View layoutAuthor;
    public final ImageView imageMark;
    public final ImageView imageCheckedIn;
    public final ImageView imageWatermark;
    public final ImageView imageAuthor;
    public final ImageView imageScene;

    /**
     * Each lookup runs once over the inflated tree, so a field is null when the layout has no view
     * with that id.
     */
    private ListItemSceneBinding(FrameLayout rootView) {
        this.rootView = rootView;
        this.textDebug = rootView.findViewById(R.id.textDebug);
        this.textTitle = rootView.findViewById(R.id.textTitle);
        this.textTitleEn = rootView.findViewById(R.id.textTitleEn);
        this.textAuthor = rootView.findViewById(R.id.textAuthor);
        this.layoutAuthor = rootView.findViewById(R.id.layoutAuthor);
        this.imageMark = rootView.findViewById(R.id.imageMark);
        this.imageCheckedIn = rootView.findViewById(R.id.imageCheckedIn);
        this.imageWatermark = rootView.findViewById(R.id.imageWatermark);
        this.imageAuthor = rootView.findViewById(R.id.imageAuthor);
        this.imageScene = rootView.findViewById(R.id.imageScene);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ListItemSceneBinding inflate(LayoutInflater inflater) {
        // With no parent, the root's layout_ attributes are not resolved against any container,
        // and nothing is attached.
        return inflate(inflater, null, false);
    }

    public static ListItemSceneBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The view is always inflated unattached. If true were passed here, inflate would return
        // the parent rather than the item, and the FrameLayout cast below would then fail.
        View root = inflater.inflate(R.layout.list_item_scene, parent, false);
        // Callers must give a non-null parent whenever attachToParent is true.
        if (attachToParent) {
            parent.addView(root);
        }
        // The layout's root must be a FrameLayout, or this cast throws ClassCastException.
        return new ListItemSceneBinding((FrameLayout) root);
    }
}
