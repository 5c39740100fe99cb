/*
 * Shows a site scene's name and a banner image sized from the screen width. bind compares the new
 * site and scene with those from the previous bind. It redraws on the first bind, or when the site
 * id, the scene type or the scene id differ, so rebinding the same scene does not restart the
 * image load.
 */
package com.teltania.android.app_core.site.comment.holder;

import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.imageloader.ImageLoader;
import com.teltania.android.app_core.share.SceneSource;
import com.teltania.android.app_core.site.activity.SiteCommentActivity;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.site.model.Site;

import java.lang.ref.WeakReference;

public class SiteViewHolder extends RecyclerView.ViewHolder {
    private ImageView image;
    private TextView title;

    private Site site;
    private Scene scene;

    SiteViewHolder(View itemView, SiteCommentActivity activity) {
        super(itemView);
        WeakReference<SiteCommentActivity> activityRef = new WeakReference<>(activity);

        image = itemView.findViewById(R.id.imageView);
        title = itemView.findViewById(R.id.textViewSite);
    }

    public static SiteViewHolder create(SiteCommentActivity activity) {
        View itemView = activity.getLayoutInflater().inflate(R.layout.layout_listitem_post_site_scene_comment_site, null);
        return new SiteViewHolder(itemView, activity);
    }

    public void bind(int position, Site site, Scene scene) {
        boolean sceneChanged;
        // First bind: there is no previous site or scene to compare with.
        if (this.site == null || this.scene == null) {
            sceneChanged = true;
        } else if ((site.getSiteId() != this.site.getSiteId()) || (scene.getType() != this.scene.getType()) || (scene.getId() != this.scene.getId())) {
            sceneChanged = true;
        } else {
            sceneChanged = false;
        }

        this.site = site;
        this.scene = scene;

        if (sceneChanged) {
            title.setText(scene.getNameCn());

            // Clearing the old drawable first keeps the previous scene's image from showing while
            // the new one loads.
            image.setImageDrawable(null);
            SceneSource sceneSource = new SceneSource(this.site, this.scene);
            DisplayMetrics metrics = AppContext.getInstance().getDisplayMetrics();
            int screenWidth = metrics.widthPixels;
            int width = screenWidth;
            // Height is 57% of the screen width: a 1080-pixel-wide screen asks for 1080 by 615,
            // since the cast drops the fraction of 615.6.
            int height = (int) (screenWidth * 0.57f);
            ImageLoader.getInstance().load(image, sceneSource, width, height, 0, null);
        }
    }
}
