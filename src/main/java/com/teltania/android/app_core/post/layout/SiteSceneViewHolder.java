/*
 * Renders a list row that shows a scene's cover image with a site label and a scene label. setData
 * writes into the views that createView finds, and redraws only when the scene's type or id
 * changes.
 */
package com.teltania.android.app_core.post.layout;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.adapter.listadapter.AbstractViewHolder;
import com.teltania.android.app_core.imageloader.ImageLoader;
import com.teltania.android.app_core.share.SceneSource;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.site.model.Site;

public class SiteSceneViewHolder extends AbstractViewHolder<SiteSceneViewHolder.SiteSceneData> {
    ImageView coverView;

    TextView siteNameView;
    TextView sceneNameView;

    Site site;
    Scene scene;

    public static class SiteSceneData {
        Site site;
        Scene scene;

        public SiteSceneData(Site site, Scene scene) {
            this.site = site;
            this.scene = scene;
        }
    }

    public SiteSceneViewHolder(Context context) {
        super(context);
    }

    @Override
    public void setData(SiteSceneData data) {
        boolean isSceneDifferent = true;
        if (this.scene != null) {
            // Scenes count as the same only when both type and id match, so equal ids of different
            // types still trigger a redraw.
            if (data.scene.getType() == this.scene.getType() && data.scene.getId() == this.scene.getId()) {
                isSceneDifferent = false;
            }
        }
        this.scene = data.scene;
        this.site = data.site;

        if (isSceneDifferent) {
            String siteName = this.scene.getTicket();
            String sceneName = this.scene.getNameCn();

            siteNameView.setText(siteName);
            // The scene label is shown only when it is non-empty and the scene id is non-zero;
            // otherwise it is hidden.
            if (!TextUtils.isEmpty(sceneName) && (this.scene.getId() != 0)) {
                sceneNameView.setText(sceneName);
                sceneNameView.setVisibility(View.VISIBLE);
            } else {
                sceneNameView.setText("");
                sceneNameView.setVisibility(View.GONE);
            }
            coverView.setImageDrawable(null);
            SceneSource source = new SceneSource(site, scene);
            // The cover is loaded at screen width with 0.57 of that as its height; for example,
            // 1080px wide gives 615px, truncated from 615.6.
            int w = AppContext.getInstance().getDisplayMetrics().widthPixels;
            int h = (int) (w * 0.57f);
            ImageLoader.getInstance().load(coverView, source, w, h, 0, null);
        }
    }

    @Override
    protected View createView(Context context) {
        final ViewGroup parent = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.layout_listitem_post_site_scene, null);
        coverView = (ImageView) parent.findViewById(R.id.imageView);

        siteNameView = (TextView)parent.findViewById(R.id.textViewSite);
        sceneNameView = (TextView)parent.findViewById(R.id.textViewScene);

        return parent;
    }
}
