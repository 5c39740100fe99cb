/*
 * Drives the toolbar row of a site's scene list. createView binds eight buttons, each forwarding
 * its tap to the single SceneToolbarListener, and updateButtons decides from the bound Site which
 * of them show and how opaque they are. setData stores the site and runs updateButtons; buttons
 * appear only for a site whose image count is exactly 1, and for any other count all eight are
 * hidden. The distance from the latest known location decides reachability, which dims the
 * auto-play and scan buttons. setCommentCount writes the count into the site, so a later
 * updateButtons shows the same badge.
 */
package com.teltania.android.app_core.site.layout;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.adapter.listadapter.AbstractViewHolder;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.util.GeoUtils;
import com.teltania.android.app_core.util.LocalPurchaseCleaner;

public class SceneToolbarViewHolder extends AbstractViewHolder<Site>   {

    // Toolbar
    View playButton;
    View commentsButton;
    View downloadButton;
    View picMapButton;
    View sceneMapButton;
    View autoPlayButton;
    View agCodeButton;
    View scanButton;

    TextView commentCountText;
    View commentCountLayout;
    View downloadProgress;
    TextView downloadText;

    TextView packageSizeText;

    /**
     * One callback per toolbar button; with a null listener every tap does nothing.
     */
    public interface SceneToolbarListener
    {
        void onPlay();
        void onComments();
        void onDownload();
        void onPicMap();
        void onSceneMap();
        void onAutoPlay();
        void onAgCode();
        void onScan();
    }

    Site site=null;
    SceneToolbarListener listener=null;

    public SceneToolbarViewHolder(Context context) {
        super(context);
    }

    public void setListener(SceneToolbarListener listener)
    {
        this.listener=listener;
    }

    @Override
    public void setData(Site data) {
        site=data;
        updateButtons();
    }

    /**
     * Writes the count into the site through setDownloadState, the same value updateButtons reads
     * back with getDownloadState, so the badge survives a rebind of this site. Needs setData to
     * have stored a non-null site first. A count of 0 or less hides the badge, and 7 shows "7".
     */
    public void setCommentCount(int num)
    {
        site.setDownloadState(num);
        if (num>0) {
            commentCountText.setText(Integer.toString(num));
            commentCountLayout.setVisibility(View.VISIBLE);
        }
        else commentCountLayout.setVisibility(View.GONE);
    }

    @Override
    protected View createView(Context context) {
        // Inflated with no parent, so no layout parameters from the list are applied here.
        ViewGroup root = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.layout_listitem_scene_list_toolbar, null);

        scanButton =  root.findViewById(R.id.buttonSceneScan);
        scanButton.setClickable(true);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener!=null) listener.onScan();
            }
        });
        playButton = root.findViewById(R.id.buttonPlay);
        playButton.setClickable(true);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener!=null) listener.onPlay();
            }
        });

        commentsButton = root.findViewById(R.id.buttonComments);
        commentsButton.setClickable(true);
        commentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener!=null) listener.onComments();
            }
        });

        downloadButton = root.findViewById(R.id.buttonDownload);
        downloadButton.setClickable(true);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener!=null) listener.onDownload();
                // Disabled right after notifying, so repeated taps do not reach the listener
                // again; updateButtons makes it clickable again only when the site's rating is 0,
                // and keeps it unclickable when the rating is 2.
                downloadButton.setClickable(false);
            }
        });
        packageSizeText = (TextView) root.findViewById(R.id.textViewPackageSize);

        picMapButton = root.findViewById(R.id.buttonPicMap);
        picMapButton.setClickable(true);
        picMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener!=null) listener.onPicMap();
            }
        });

        sceneMapButton = root.findViewById(R.id.buttonSceneMap);
        sceneMapButton.setClickable(true);
        sceneMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener!=null) listener.onSceneMap();
            }
        });
        autoPlayButton=root.findViewById(R.id.buttonAutoPlay);
        autoPlayButton.setClickable(true);
        autoPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener!=null) listener.onAutoPlay();
            }
        });
        agCodeButton=root.findViewById(R.id.buttonAGCode);
        agCodeButton.setClickable(true);
        agCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener!=null) listener.onAgCode();
            }
        });

        commentCountLayout = root.findViewById(R.id.layoutNumComment);
        commentCountText = (TextView) root.findViewById(R.id.textViewNumComment);
        // The comment badge and the download progress start hidden and appear only once
        // updateButtons or setCommentCount finds a reason to show them.
        commentCountLayout.setVisibility(View.GONE);

        downloadProgress = root.findViewById(R.id.progressDownload);
        downloadProgress.setVisibility(View.GONE);
        downloadText = (TextView)root.findViewById(R.id.textViewDownload);


        return root;
    }

    /**
     * Result of the last reachability check, kept between calls; it stays false until
     * updateButtons has run for a single-image site.
     */
    boolean  reachable=false;
    /**
     * Recomputes the visibility of every button from the current site, and also writes a fresh
     * distance into the site. Returns at once when no site is bound, and requires createView to
     * have run.
     */
    public void updateButtons() {
        if (site==null) return;
        // Only a site with exactly one image gets a toolbar; any other count falls through to the
        // branch that hides all eight buttons.
        if (site.getImageCount()== 1)
        {
            //更新距离和可否到达
            Location location = AppContext.getInstance().getSyncManager().getLatestLocation();
            if(location!=null)
            {
                // Distance from the latest location to the site's coordinates, cast to float; with
                // no location the distance is set to -1 and passed to GeoUtils.isReachable
                // unchanged.
                site.setDistance((float)GeoUtils.distance(location.getLatitude(), location.getLongitude(), site.getLatitude(), site.getLongitude()));
            }
            else site.setDistance(-1.0f);

            reachable = GeoUtils.isReachable(site.getDistance());

            // Scene map and auto-play appear only for a downloaded site; auto-play is shown either
            // way, and only its opacity (1.0 or 0.5) reflects whether the site is reachable.
            if (site.isDownloaded())
            {
                sceneMapButton.setVisibility(View.VISIBLE);
                //显示自动播放按钮,未到达时半透明
                if (reachable) {
                    autoPlayButton.setAlpha(1.0f);
                    autoPlayButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    autoPlayButton.setAlpha(0.5f);
                    autoPlayButton.setVisibility(View.VISIBLE);
                }

            }
            else
            {
                sceneMapButton.setVisibility(View.GONE);
                autoPlayButton.setVisibility(View.GONE);
            }

            //显示场景扫描按钮，如果是本地景点
            if (site.isLocal()) {
                // Scan stays visible for a local site but is fully opaque only when the site is
                // reachable and its region is supported; failing either check leaves it at half
                // opacity.
                scanButton.setVisibility(View.VISIBLE);
                if (reachable && LocalPurchaseCleaner.isRegionSupported(site.getRegion()))
                    scanButton.setAlpha(1.0f);
                else scanButton.setAlpha(0.5f);
            }
            else scanButton.setVisibility(View.GONE);

            //显示AG码按钮，如果是公共景点
            if (site.isPublic())
            {
                // Unlike scan, the AG code button's opacity depends only on region support, not on
                // distance.
                if (LocalPurchaseCleaner.isRegionSupported(site.getRegion()))
                    agCodeButton.setAlpha(1.0f);
                else agCodeButton.setAlpha(0.5f);
                agCodeButton.setVisibility(View.VISIBLE);
            }
            else agCodeButton.setVisibility(View.GONE);



            // Play is shown for every single-image site. Comments depend on app flag 12, and their
            // badge is refreshed from the stored count.
            playButton.setVisibility(View.VISIBLE);
            if (AppContext.getInstance().isFlagSet(12)) {
                commentsButton.setVisibility(View.VISIBLE);
                int num = site.getDownloadState();
                if (num>0) {
                    commentCountText.setText(Integer.toString(num));
                    commentCountLayout.setVisibility(View.VISIBLE);
                }
                else commentCountLayout.setVisibility(View.GONE);

            }
            else commentsButton.setVisibility(View.GONE);
            // The rating picks the download button's state. A rating of 0 shows an enabled button
            // with the short name and a download label, 2 shows a disabled button with a progress
            // bar and a percentage, and any other value hides the button.
            if (site.getRating()==0)
            {
                downloadButton.setVisibility(View.VISIBLE);
                downloadButton.setClickable(true);
                downloadProgress.setVisibility(View.GONE);
                packageSizeText.setText(site.getShortName());
                downloadText.setText(R.string.activity_scenelist_button_site_download);
            }
            else if (site.getRating()==2)
            {
                downloadButton.setVisibility(View.VISIBLE);
                downloadButton.setClickable(false);
                downloadProgress.setVisibility(View.VISIBLE);
                // The priority is shown as the percentage; e.g. a priority of 45 becomes "45%".
                packageSizeText.setText(Integer.toString(site.getPriority())+"%");
                downloadText.setText(R.string.activity_scenelist_button_site_downloading);
            }
            else
            {
                downloadButton.setVisibility(View.GONE);
            }
            // The picture map needs a synced site with at least one tag; a null tag list counts as
            // none.
            if (site.isSynced() && site.getTags()!=null && site.getTags().size()>0){
                picMapButton.setVisibility(View.VISIBLE);
            }
            else picMapButton.setVisibility(View.GONE);
        }
        else
        {
            // Hides all eight buttons; the comment badge and the progress views are not touched
            // here.
            playButton.setVisibility(View.GONE);
            downloadButton.setVisibility(View.GONE);
            commentsButton.setVisibility(View.GONE);
            picMapButton.setVisibility(View.GONE);
            sceneMapButton.setVisibility(View.GONE);
            autoPlayButton.setVisibility(View.GONE);
            scanButton.setVisibility(View.GONE);
            agCodeButton.setVisibility(View.GONE);
        }
    }
}
