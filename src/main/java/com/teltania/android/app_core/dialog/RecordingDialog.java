/*
 * Shows a centered recording indicator whose microphone image follows the input level. create
 * builds and shows the dialog and binds the content area and the level image. Tapping the content
 * area cancels the dialog, which fires the cancel listener given to create. setLevel rescales each
 * level against the smallest and largest non-zero levels this dialog has seen so far.
 */
package com.teltania.android.app_core.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltania.android.app_core.R;

/**
 * 录音对话框
 *
 */

public class RecordingDialog extends Dialog {
    public static RecordingDialog create(Context context, String hintString, OnCancelListener cancelListener) {
        RecordingDialog dialog = new RecordingDialog(context, R.style.LoadingDialog);
        dialog.setTitle("");
        dialog.setContentView(R.layout.layout_recording_dialog);
        View contentView = dialog.findViewById(R.id.layoutContent);
        TextView labelView = (TextView)dialog.findViewById(R.id.textViewLabel);
        labelView.setText(hintString);
        dialog.bindViews(contentView, (ImageView)dialog.findViewById(R.id.imageViewRecording));
        dialog.setCancelable(true);
        dialog.setOnCancelListener(cancelListener);
        dialog.getWindow().getAttributes().gravity= Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        dialog.getWindow().setAttributes(lp);
        dialog.show();
        return dialog;
    }

    ImageView levelImage = null;
    View contentView = null;

    public RecordingDialog(Context context, int theme) {
        super(context, theme);
    }


    void bindViews(View contentView, ImageView levelImage) {
        this.levelImage = levelImage;
        this.contentView = contentView;
        this.contentView.setClickable(true);
        this.contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RecordingDialog.this.cancel();
            }
        });
    }


    /**
     * Running bounds of the non-zero levels passed to setLevel; the starting minimum of 10000 is
     * replaced by any smaller level.
     */
    int minLevel = 10000;
    int maxLevel = 0;
    /**
     * Level 0 shows the empty image without changing the bounds; any other level's position
     * between the bounds picks one of five steps. For example, after levels 3000 and 5000 the
     * bounds are 3000 and 5000, so 4000 gives 0.5 and the level3 image. A first level below 10000
     * gives 0, because both bounds then equal it, and a level equal to the current minimum also
     * maps to 0.
     */
    public void setLevel(int level) {
        float leveledProgress = 0.0f;
        if (level != 0) {
            if (level < minLevel)
                minLevel = level;
            if (level > maxLevel)
                maxLevel = level;
            if (maxLevel - minLevel != 0)
                leveledProgress = ((float)(level - minLevel))/((float)(maxLevel - minLevel));

        }
        if (leveledProgress == 0.0f) {
            levelImage.setImageResource(R.drawable.button_microphone_white_level0);
        }
        else if ((leveledProgress > 0.0f) && (leveledProgress <= 0.2)) {
            levelImage.setImageResource(R.drawable.button_microphone_white_level1);
        } else if ((leveledProgress > 0.2) && (leveledProgress <= 0.4)) {
            levelImage.setImageResource(R.drawable.button_microphone_white_level2);
        } else if ((leveledProgress > 0.4) && (leveledProgress <= 0.6)) {
            levelImage.setImageResource(R.drawable.button_microphone_white_level3);
        } else if ((leveledProgress > 0.6) && (leveledProgress <= 0.8)) {
            levelImage.setImageResource(R.drawable.button_microphone_white_level4);
        } else {
            // A level that sets a new maximum gives 1.0 and lands here.
            levelImage.setImageResource(R.drawable.button_microphone_white_level5);

        }
    }


}
