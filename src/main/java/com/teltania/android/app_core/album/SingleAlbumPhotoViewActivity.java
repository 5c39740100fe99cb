/*
 * Shows one album photo passed as ALBUM_PHOTO, such as one opened from the album grid with a
 * shared-element transition. Glide loads the full image into a PhotoView and shows a cached
 * thumbnail meanwhile. The progress bar stays until the full request succeeds or fails, and a
 * failure also reveals the error layout. Dismissing the photo view finishes the activity with its
 * exit transition.
 */
package com.teltania.android.app_core.album;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.teltania.android.app_core.BaseAppCompatActivity;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.album.model.AlbumPhoto;
import com.teltania.android.app_core.imageviewer.PhotoSwipeControl;
import com.teltania.android.app_core.view.PhotoView;

public class SingleAlbumPhotoViewActivity extends BaseAppCompatActivity {


    private ProgressBar progressBar;
    private View errorLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_single_album_photo_view);

        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        errorLayout = findViewById(R.id.layoutLoadError);
        // The error layout starts hidden but keeps its space; only onLoadFailed makes it visible.
        errorLayout.setVisibility(View.INVISIBLE);
        PhotoView imageView = (PhotoView)findViewById((R.id.imageView));
        imageView.setVisibility(View.VISIBLE);

        photo = getIntent().getParcelableExtra("ALBUM_PHOTO");

        PhotoSwipeControl eventListener =new PhotoSwipeControl() {
            @Override
            public void onDismiss() {
                finishAfterTransition();
            }

            @Override
            public void unlock() {

            }

            @Override
            public void lock() {

            }
        };

        imageView.setOnPhotoViewEventListener(eventListener);

        RequestBuilder<Drawable> full = Glide.with(this)
                .load(photo.getImageKey(false));
        // The thumbnail request only reads Glide's cache, so a missing thumbnail causes no extra
        // fetch while the full image is awaited.
        RequestBuilder<Drawable> thumb = (RequestBuilder<Drawable>) Glide.with(this)
                .load(photo.getImageKey(true)).onlyRetrieveFromCache(true);
        full.thumbnail(thumb);
        // The listener is attached to the full request only, so thumbnail results never hide the
        // progress bar.
        full.listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException exception, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                // Returning false lets Glide still apply its normal failure handling to the
                // target.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);

                return false;
            }
        });
        full.into(imageView);
    }

    AlbumPhoto photo;
}
