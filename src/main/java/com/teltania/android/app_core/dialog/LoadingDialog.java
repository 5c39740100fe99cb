/*
 * Shows a centered progress dialog with an optional message, an optional percentage and a cancel
 * button. create builds, wires and shows it in one call. The bind methods store the cancel button
 * and progress label from the layout, and the other methods use those stored views later.
 */
package com.teltania.android.app_core.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.teltania.android.app_core.R;

/**
 * 通用Loading对话框
 *
 */

public class LoadingDialog extends Dialog {
    /**
     * Keep this order: the layout is set before any findViewById, and the progress view is bound
     * before dialog.show() because the overridden show hides it. The gravity is changed on the
     * window's attributes and then written back with setAttributes so the window applies it.
     */
    public static LoadingDialog create(Context context, CharSequence message, boolean bCancellable, OnCancelListener cancelListener) {
        LoadingDialog dialog = new LoadingDialog(context, R.style.LoadingDialog);
        dialog.setTitle("");
        dialog.setContentView(R.layout.layout_loading_dialog);
        dialog.bindCancelButton((Button)dialog.findViewById(R.id.buttonCancel));
        dialog.bindProgressView((TextView)dialog.findViewById(R.id.textViewProgress));
        dialog.setMessage(message);
        dialog.setCancelable(bCancellable);
        dialog.setOnCancelListener(cancelListener);
        dialog.getWindow().getAttributes().gravity= Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        dialog.getWindow().setAttributes(lp);
        dialog.show();
        return dialog;
    }

    Button cancelButton;

    /**
     * This constructor alone leaves cancelButton and progressView unset; show, setProgress and the
     * button methods need create to have bound them.
     */
    public LoadingDialog(Context context, int theme) {
        super(context, theme);
    }

    public void hideCancelButton() {
        this.cancelButton.setVisibility(View.GONE);
    }

    void bindCancelButton(Button b) {
        this.cancelButton = b;
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoadingDialog.this.cancel();
            }
        });
    }

    public void setMessage(CharSequence message) {
        TextView tv = (TextView)findViewById(R.id.textview);
        // A null or empty message hides the text view instead of showing an empty line.
        if (message != null && message.length() > 0) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(message);
            tv.invalidate();
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    /**
     * max must be non-zero. The long division truncates before rounding, so progress 37 of max 200
     * gives 3700 / 200 = 18 and shows "18%".
     */
    public void setProgress(int progress, int max) {
        progressView.setVisibility(View.VISIBLE);
        int percent = Math.round(progress * 100L / max);
        progressView.setText(String.format("%1$d%%", percent));
    }


    TextView progressView;

    void bindProgressView(TextView tv) {
        this.progressView = tv;
    }
    public void showCancelButton() {
        this.cancelButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }
    /**
     * Keeps the percentage hidden until setProgress is first called.
     */
    public void show() {
        this.progressView.setVisibility(View.GONE);
        super.show();
    }
}
