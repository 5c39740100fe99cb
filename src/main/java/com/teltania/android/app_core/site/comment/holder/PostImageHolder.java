/*
 * Base for image rows that loads one post image into an ImageView with Glide, using a centre crop,
 * a light grey placeholder and a 500 ms cross-fade. A remote key wins over a local thumbnail,
 * which is read from the new-post file location by name.
 */
package com.teltania.android.app_core.site.comment.holder;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.teltania.android.app_core.post.model.PostImage;
import com.teltania.android.app_core.util.ResourcePaths;

import java.io.File;

public abstract class PostImageHolder extends RecyclerView.ViewHolder {
    public PostImageHolder(View itemView) {
        super(itemView);
    }

    /**
     * If the image has neither a remote key nor a thumbnail, no load is made and the view keeps
     * whatever it showed before.
     */
    void loadImage(PostImage img, ImageView iv) {
        if (!TextUtils.isEmpty(img.getRemoteKey())) {
            RequestBuilder<Drawable> builder = Glide.with(itemView.getContext())
                    .load(img.getImageModel(true))
                    .placeholder(new ColorDrawable(0xfff0f0f0))
                    .apply(RequestOptions.centerCropTransform());
            builder.transition(DrawableTransitionOptions.withCrossFade(500));
            builder.into(iv);
        } else if (!TextUtils.isEmpty(img.getThumbnailUri())) {
            File imageFile = ResourcePaths.getNewPostFileByName(img.getThumbnailUri());

            RequestBuilder<Drawable> builder = Glide.with(itemView.getContext())
                    .load(imageFile)
                    .placeholder(new ColorDrawable(0xfff0f0f0))
                    .apply(RequestOptions.centerCropTransform());
            builder.transition(DrawableTransitionOptions.withCrossFade(500));
            builder.into(iv);
        }
    }
}
