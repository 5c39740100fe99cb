/*
 * Offers two ways to share a RedpackShare through WxApiManager and shows the share's wxTitle as
 * the description. Each share option calls its share method and then dismisses the dialog, even
 * when the share was skipped because its URL is missing. The close icon cancels instead.
 */
package com.teltania.android.app_core.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.model.RedpackShare;
import com.teltania.android.app_core.wxapi.WxApiManager;

public class SendRedpackDialog extends Dialog {
    RedpackShare share = null;
    TextView descriptionView;
    /**
     * share must be non-null: its wxTitle is read here, and the click handlers read it later.
     */
    public SendRedpackDialog(Context context, RedpackShare share) {
        super(context, R.style.SendRedpackDialog);
        setContentView(R.layout.layout_send_redpack_dialog);
        this.share = share;
        View v = findViewById(R.id.imageViewClose);
        v.setClickable(true);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });

        v = findViewById(R.id.layoutShareWX);
        v.setClickable(true);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareToWeChat(SendRedpackDialog.this.share);
                // dismiss, unlike cancel, does not fire an OnCancelListener, so a listener can
                // tell a share choice from closing.
                dismiss();
            }
        });
        v = findViewById(R.id.layoutShareWXMoments);
        v.setClickable(true);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareToMoments(SendRedpackDialog.this.share);
                dismiss();
            }
        });

        descriptionView = (TextView) findViewById(R.id.textViewDescription);
        descriptionView.setText(share.wxTitle);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }
    public static SendRedpackDialog create(Context context, RedpackShare share) {
        SendRedpackDialog dialog = new SendRedpackDialog(context, share);
        dialog.show();
        return dialog;
    }

    /**
     * Sends the page only when share.hasWxUrl() is true and otherwise does nothing; the last
     * argument is always an empty string.
     */
    void shareToWeChat(RedpackShare share) {

        if (share.hasWxUrl()) {
            WxApiManager.getInstance().shareWebpageWithDescription(share.wxDescription, share.wxImageUrl, share.wxUrl, "");
        }
    }

    /**
     * Same rule, using the moments URL and title.
     */
    void shareToMoments(RedpackShare share) {

        if (share.hasWxMomentsUrl()) {
            WxApiManager.getInstance().shareWebpage(share.wxMomentsTitle, share.wxMomentsUrl, "");
        }
    }
}
