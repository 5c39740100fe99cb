/*
 * Shows a red-pack message with an opening animation and two ways to close it. Tapping the content
 * area just cancels, while tapping the open label starts PointStatementActivity and then cancels.
 * The show listener starts the open animation on the content area, and the close animation is
 * loaded alongside it. create both builds and shows the dialog.
 */
package com.teltania.android.app_core.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.user.PointStatementActivity;

public class RedpackDialog extends Dialog {
    public static RedpackDialog create(Context context, String message) {
        RedpackDialog dialog = new RedpackDialog(context, message);
        dialog.show();
        return dialog;
    }

    private TextView messageView = null;
    private View openView = null;

    private View contentView = null;

    private Animation openAnimation = null;
    private Animation closeAnimation = null;

    public RedpackDialog(Context context, String message) {
        super(context, R.style.RedpackDialog);

        setContentView(R.layout.layout_redpack_dialog);
        this.messageView =  (TextView) findViewById(R.id.textViewMessage);
        this.messageView.setText(message);
        this.contentView = findViewById(R.id.layoutContent);

        this.contentView.setClickable(true);
        this.contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clickability is switched off before cancelling, so further taps during dismissal
                // do not run the handler again.
                RedpackDialog.this.contentView.setClickable(false);
                cancel();
            }
        });

        this.openView = findViewById(R.id.textViewOpen);
        this.openView.setClickable(true);
        this.openView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same guard as the content tap. The activity is started from the dialog's context
                // before the dialog is cancelled.
                RedpackDialog.this.openView.setClickable(false);
                Intent intent = new Intent(RedpackDialog.this.getContext(), PointStatementActivity.class);
                getContext().startActivity(intent);

                cancel();

            }
        });

        ImageView redpackView = (ImageView) findViewById(R.id.imageViewRedpack);

        // Both animations are loaded once per dialog, and their listener methods have empty
        // bodies.
        this.openAnimation = AnimationUtils.loadAnimation(context, R.anim.redpack_open);
        this.openAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        this.closeAnimation = AnimationUtils.loadAnimation(context, R.anim.redpack_close);
        this.closeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The back key and taps outside also cancel, like a tap on the content area.
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // Starting the animation in the show listener makes it play when the window appears rather
        // than during construction.
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                contentView.startAnimation(openAnimation);
            }
        });
    }
}
