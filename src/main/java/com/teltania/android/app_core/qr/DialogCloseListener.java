/*
 * Finishes the given activity whether its dialog is cancelled or any button is clicked, so one
 * instance serves as both listeners.
 */
package com.teltania.android.app_core.qr;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Closes the activity when its dialog is confirmed or cancelled.
 */
public final class DialogCloseListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    private final Activity activity;

    public DialogCloseListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        activity.finish();
    }

    /**
     * The button is ignored; every choice closes.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        activity.finish();
    }
}
