/*
 * Footer that shows a site's download state and starts a download. setData stores the Site and
 * calls updateButton, which picks between a downloaded view and a to-be-downloaded view with a
 * download button. A tap on that button disables it, shows an in-progress label and notifies the
 * listener given to setListener. Both state views start GONE, so nothing shows until a non-null
 * Site is set.
 */
package com.teltania.android.app_core.site.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.adapter.listadapter.AbstractViewHolder;
import com.teltania.android.app_core.site.model.Site;

public class SiteDownloadViewHolder extends AbstractViewHolder<Site> {
    /**
     * Site from the last setData call, read by updateButton; call updateButton again to refresh
     * the views after its values change.
     */
    Site site;

    Button downloadButton;
    View downloadedView;
    View toBeDownloadView;
    DownloadListener listener = null;
    public SiteDownloadViewHolder(Context context) {
        super(context);
    }

    void notifyDownload() {
        if (listener != null) {
            listener.onDownload();
        }
    }
    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }
    @Override
    public void setData(Site data) {
        this.site = data;
        updateButton();
    }

    @Override
    protected View createView(Context context) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.layout_listitem_scene_list_footer_download, null);
        downloadButton  = (Button) view.findViewById(R.id.buttonDownload);

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled before notifying so a second tap cannot start another
                // download; only updateButton enables it again.
                downloadButton.setText("下载中...");
                downloadButton.setEnabled(false);
                notifyDownload();
            }
        });

        downloadedView = view.findViewById(R.id.textViewDownloaded);
        downloadedView.setVisibility(View.GONE);
        toBeDownloadView = view.findViewById(R.id.layoutToBeDownload);
        toBeDownloadView.setVisibility(View.GONE);

        return view;
    }
    public interface DownloadListener {
        void onDownload();
    }

    public void updateButton() {
        // With no Site yet, the views keep their current state.
        if (site == null)
            return;
        // A getRating() of 10 shows only the downloaded view. A value of 2 shows a disabled button
        // whose #PERCENTAGE# is filled from getPriority(), so 40 puts 40 into the template. Any
        // other value enables the button with #SIZE# filled from getShortName().
        if (site.getRating() == 10) {
            downloadedView.setVisibility(View.VISIBLE);
            toBeDownloadView.setVisibility(View.GONE);
        } else {
            downloadedView.setVisibility(View.GONE);
            toBeDownloadView.setVisibility(View.VISIBLE);
            if (site.getRating() == 2) {
                downloadButton.setEnabled(false);
                String downloadingText = getContext().getString(R.string.activity_scenelist_button_downloading);
                downloadingText = downloadingText.replace("#PERCENTAGE#", Integer.toString(site.getPriority()));
                downloadButton.setText(downloadingText);
            } else {
                downloadButton.setEnabled(true);
                String downloadTextTemplate = getContext().getString(R.string.activity_scenelist_button_download);
                String downloadText = downloadTextTemplate.replace("#SIZE#", site.getShortName());
                downloadButton.setText(downloadText);
            }
        }
    }
}
