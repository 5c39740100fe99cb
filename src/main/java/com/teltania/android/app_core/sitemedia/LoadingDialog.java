/*
 * A cancelable, centered loading dialog that shows a message and, for a site whose rating is 0, a
 * button that starts that site's download. createAndShow sets the site and the content view first,
 * because setMessage and updateDownloadButton look up views in that content and
 * updateDownloadButton reads the site's rating.
 */
package com.teltania.android.app_core.sitemedia;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.download.SiteDownloadManager;
import com.teltania.android.app_core.download.SiteNotFoundException;
import com.teltania.android.app_core.site.model.Site;

public class LoadingDialog extends Dialog {
    Button downloadButton = null;
    Site site = null;
    public LoadingDialog(Context context, int theme) {
        super(context, theme);
    }

    public static LoadingDialog createAndShow(Context context, DialogInterface.OnCancelListener cancelListener, Site site, CharSequence message) {
        LoadingDialog dialog = new LoadingDialog(context, R.style.LoadingDialog);
        dialog.setTitle("");
        dialog.setSite(site);
        dialog.setContentView(R.layout.layout_onine_audio_loading_dialog);
        dialog.setMessage(message);
        // dialog attributes
        dialog.setCancelable(true);
        dialog.setOnCancelListener(cancelListener);

        // Writing the attributes back with setAttributes applies the centered gravity.
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        dialog.getWindow().setAttributes(lp);

        dialog.show();

        // Runs after show and needs a non-null site; any rating other than 0 leaves the button as
        // the layout defines it.
        dialog.updateDownloadButton();
        return dialog;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // focus changes are ignored
    }

    void updateDownloadButton() {
        if (site.getRating() == 0) {


            // The button is looked up and its listener attached only on the first call; later
            // calls just make it visible again.
            if (downloadButton == null) {
                downloadButton = (Button) findViewById(R.id.buttonDownload);
                downloadButton.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Hiding the button first blocks a second tap. On success the rating
                        // becomes 2, so later updates no longer show the button; on failure only a
                        // toast appears and the button stays hidden.
                        downloadButton.setVisibility(View.INVISIBLE);
                        try {
                            SiteDownloadManager.getInstance().startDownload(site.getSiteId());
                            site.setRating(2);
                            Toast.makeText(getContext(), R.string.activity_scene_site_added_to_download, Toast.LENGTH_LONG).show();
                        } catch (SiteNotFoundException ex) {
                            Toast.makeText(getContext(), "下载失败， 请稍后重试", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
            downloadButton.setVisibility(View.VISIBLE);
        }
    }

    public void setMessage(CharSequence message) {
        TextView txt = (TextView) findViewById(R.id.textview);
        // A null or empty message removes the text view from the layout instead of leaving blank
        // space.
        if (message != null && message.length() > 0) {
            txt.setVisibility(View.VISIBLE);
            txt.setText(message);
            txt.invalidate();
        } else {
            txt.setVisibility(View.GONE);
        }
    }

    void setSite(Site site) {
        this.site = site;
    }
}
