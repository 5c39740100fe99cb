/*
 * Renders one album photo row. The constructor finds the row's views and sends a tap on the image
 * to the activity's photo detail screen. bind fills the text views from an AlbumPhoto and starts a
 * Glide thumbnail load. The photo bound last is kept in currentPhoto, which the click handler and
 * the Glide listener both read when they fire. The image's aspect ratio comes from the photo's
 * width and height when they are known. Otherwise the first successful load measures the drawable
 * and writes its size back into the AlbumPhoto, so later binds of that object can size the row
 * before the image arrives.
 */
package com.teltania.android.app_core.album.adapter;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.album.MyAlbumActivity;
import com.teltania.android.app_core.album.model.AlbumPhoto;

import java.lang.ref.WeakReference;

public class PhotoViewHolder extends RecyclerView.ViewHolder {
    WeakReference<MyAlbumActivity> activityRef;

    private ImageView photoImage;
    private View siteLayout;

    private TextView siteText;

    private View sceneLayout;
    private TextView sceneText;
    private TextView contentText;
    private TextView dateText;

    /**
     * This is set by bind and read later by the click handler and the load listener, so both act
     * on whichever photo is bound at the time they run.
     */
    private AlbumPhoto currentPhoto;

    PhotoViewHolder(View view, MyAlbumActivity mActivity) {
        super(view);
        activityRef = new WeakReference<>(mActivity);
        photoImage = view.findViewById(R.id.imageView);
        siteLayout = view.findViewById(R.id.layoutPhotoSite);
        sceneLayout = view.findViewById(R.id.layoutPhotoScene);
        siteText = view.findViewById(R.id.textViewSite);
        sceneText = view.findViewById(R.id.textViewScene);
        contentText = view.findViewById(R.id.textViewContent);
        dateText = view.findViewById(R.id.textViewDT);

        photoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity is held weakly, so a tap after it has been collected is ignored.
                MyAlbumActivity activity = activityRef.get();
                if (activity != null)
                    activity.openPhotoDetail(currentPhoto, view);
            }
        });
    }

    public static PhotoViewHolder create(MyAlbumActivity activity, ViewGroup parent) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_listitem_album_photo, parent, false);
        return new PhotoViewHolder(itemView, activity);
    }

    /**
     * Rebinding the very same AlbumPhoto instance only refreshes its position and skips the views
     * and image load. A different instance is rebound fully, even if its contents are equal.
     */
    public void bind(int position, AlbumPhoto photo) {
        boolean needUpdate = true;
        if (currentPhoto != null && currentPhoto == photo) {
            needUpdate = false;
        }
        currentPhoto = photo;
        // The position is written into the model on every bind, including the skipped ones, so the
        // model always carries the row index it was last shown at.
        currentPhoto.position = position;
        if (needUpdate) {
            // When the size is already known, the ratio is set from it up front, so the row keeps
            // its final height while the image loads. For example, 1200 by 800 gives the ratio
            // "1200:800".
            if (currentPhoto.width > 0 && currentPhoto.height > 0) {
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) photoImage.getLayoutParams();
                params.dimensionRatio = String.format("%d:%d", currentPhoto.width, currentPhoto.height);
            }
            // Empty or null site, scene and preview values hide their whole layout, so a recycled
            // row never shows text left over from an earlier photo.
            if (TextUtils.isEmpty(photo.site)) {
                siteLayout.setVisibility(View.GONE);
            } else {
                siteText.setText(photo.site);
                siteLayout.setVisibility(View.VISIBLE);
            }

            if (TextUtils.isEmpty(photo.scene)) {
                sceneLayout.setVisibility(View.GONE);
            } else {
                sceneLayout.setVisibility(View.VISIBLE);
                sceneText.setText(photo.scene);
            }
            if (TextUtils.isEmpty(photo.previewText)) {
                contentText.setVisibility(View.GONE);
            } else {
                contentText.setText(photo.previewText);
                contentText.setVisibility(View.VISIBLE);
            }
            dateText.setText(com.teltania.android.app_core.util.TimeFormatter.formatRelativeTime(photo.timestamp));
            {
                RequestOptions photoOption = new RequestOptions();
                // Passing true requests the thumbnail key, whose Glide cache key depends on the
                // photo's identity rather than on the signed URL.
                RequestBuilder<Drawable> req = Glide.with(itemView.getContext())
                        .load((Object) photo.getImageKey(true))
                        .apply(photoOption.fitCenterTransform());
                // Cross-fades from the placeholder or old drawable to the new image over 500 ms.
                req.transition(DrawableTransitionOptions.withCrossFade(500));
                // Once loaded, remember the real size so the aspect ratio is known next time
                req.listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false lets Glide run its normal failure handling on the
                        // target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // The size is measured only once per photo object. After the write-back
                        // below, later binds take the branch that sets the ratio up front instead.
                        if (currentPhoto.width == 0 || currentPhoto.height == 0) {
                            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)photoImage.getLayoutParams();
                            params.dimensionRatio = String.format("%d:%d", resource.getIntrinsicWidth(), resource.getIntrinsicHeight());
                            // The params are reapplied here so the layout is redone with the new
                            // ratio, because the image has already been laid out.
                            photoImage.setLayoutParams(params);
                            currentPhoto.width = resource.getIntrinsicWidth();
                            currentPhoto.height = resource.getIntrinsicHeight();
                        }
                        // Returning false lets Glide still place the drawable into the ImageView.
                        return false;
                    }
                });

                req.into(photoImage);
            }
        }
    }
}
