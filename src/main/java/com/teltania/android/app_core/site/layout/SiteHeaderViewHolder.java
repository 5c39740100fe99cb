/*
 * Shows the site header: a wide photo, the site's name and address, a badge for a given scene, and
 * a bottom-right layout. setData forwards to updateHeader, which reloads the photo and texts only
 * when the site id differs from the previous bind. It recalculates the badge every time and then
 * calls updateBottomRight.
 */
package com.teltania.android.app_core.site.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.adapter.listadapter.AbstractViewHolder;
import com.teltania.android.app_core.imageloader.ImageLoader;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.sitemedia.SiteImageSource;
import com.teltania.android.app_core.util.filter.ContentFlags;
import com.teltania.android.app_core.view.KDRecommendView;

public class SiteHeaderViewHolder extends AbstractViewHolder<SiteHeaderViewHolder.SiteHeaderData> {
    Site site;
    private TextView titleText;
    private TextView titleEnText;
    private ImageView photoView;
    private KDRecommendView recommendView;

    private View bottomRightLayout;

    public static class SiteHeaderData
    {
        public Site site;
        public Scene scene;
    }

    public interface SiteHeaderEvent
    {

    }

    public SiteHeaderViewHolder(Context context) {
        super(context);
    }

    @Override
    public void setData(SiteHeaderData data) {
        updateHeader(data.site, data.scene);
    }

    /**
     * siteChanged stays true on the first bind or whenever either site is null; only a matching id
     * on two non-null sites skips the reload. Expects a non-null site, since the texts and
     * updateBottomRight read from it.
     */
    void updateHeader(Site site, Scene scene)
    {
        boolean siteChanged=true;
        if (site!=null && this.site!=null && site.getSiteId()==this.site.getSiteId()) siteChanged=false;
        this.site=site;
        if (siteChanged)
        {
            SiteImageSource source = new SiteImageSource(site);
            int width = AppContext.getInstance().getDisplayMetrics().widthPixels;

            // The photo is the full display width and 0.57 times as tall; e.g. 1080 pixels wide
            // gives (int)615.6, which is 615 pixels high. The old bitmap is cleared first so the
            // previous site's photo is not shown.
            photoView.setImageBitmap(null);
            ImageLoader.getInstance().load(photoView, source, width,(int) (width * 0.57f), 0, null);
            titleText.setText(this.site.getName());
            titleEnText.setText(this.site.getAddress());
        }
        // Uses the same badge order as the scene rows: ContentFlags.isVisible wins over
        // scene.isFavorite, and the labels come from string resources. A null scene hides the
        // badge.
        if (scene!=null)
        {
            if (ContentFlags.isVisible(scene.getType(), scene.getId())) {
                recommendView.setText(getContext().getString(R.string.activity_main_site_view_favorite));
                recommendView.setTextColor(Color.WHITE);
                recommendView.setBackgroundColor(0xff00b3ff);
                recommendView.setVisibility(View.VISIBLE);
            } else if (scene.isFavorite()) {
                recommendView.setText(getContext().getString(R.string.activity_main_site_view_recommand));
                recommendView.setTextColor(Color.DKGRAY);
                recommendView.setBackgroundColor(Color.YELLOW);
                recommendView.setVisibility(View.VISIBLE);
            } else recommendView.setVisibility(View.GONE);
        }
        else recommendView.setVisibility(View.GONE);

        updateBottomRight();
    }

    @Override
    protected View createView(Context context) {
        ViewGroup root = (ViewGroup) View.inflate(context, R.layout.layout_listitem_scene_list_site_header, null);
        titleText = (TextView) root.findViewById(R.id.textViewTitle);
        titleEnText = (TextView) root.findViewById(R.id.textViewTitleEn);
        photoView=(ImageView) root.findViewById(R.id.imageViewSite);
        recommendView = (KDRecommendView) root.findViewById(R.id.imageViewRecommend);
        // The badge and the bottom-right layout start hidden until updateHeader decides whether to
        // show them.
        recommendView.setVisibility(View.GONE);
        bottomRightLayout = root.findViewById(R.id.layoutBottomRight);
        bottomRightLayout.setVisibility(View.GONE);

        return root;
    }

    /**
     * 更新右下角布局
     */
    public void updateBottomRight()
    {
        // The bottom-right layout is shown only when the site's rating is exactly 10; this
        // requires a site to be bound already.
        if (site.getRating() == 10)
        {
            bottomRightLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            bottomRightLayout.setVisibility(View.GONE);
        }
    }

    public void setHeaderListener(SiteHeaderEvent event)
    {

    }
}
