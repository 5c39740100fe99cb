/*
 * A page that displays one AlbumPhoto: onCreate reads the photo from the arguments, and
 * onCreateView fills the caption, site and scene rows and the relative date, then loads the image
 * through Glide from cache only. When that load fails, an original button fetches the full image
 * without the cache-only limit. The download button checks storage permission and starts
 * AlbumPhotoDownloadTask with the site as subtitle, the scene as title and a QR link chosen from
 * the photo's keys. The fragment is the task's callback and only logs each outcome.
 */
package com.teltania.android.app_core.album;

import android.Manifest;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.album.model.AlbumPhoto;
import com.teltania.android.app_core.imageviewer.PhotoSwipeControl;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.util.PermissionUtils;
import com.teltania.android.app_core.util.TimeFormatter;
import com.teltania.android.app_core.view.PhotoView;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AlbumPhotoFragment extends Fragment implements AlbumPhotoDownloadTask.DownloadCallback {
    /**
     * Read from the arguments in onCreate, so it is restored when the system recreates the
     * fragment.
     */
    AlbumPhoto photo;
    /**
     * Set only by newInstance and not stored in the Bundle, so a recreated page falls back to the
     * container in onCreateView.
     */
    PhotoSwipeControl swipeControl;
    void setImageViewerListener(PhotoSwipeControl imageViewerListener) {
        swipeControl = imageViewerListener;
    }

    private PhotoView photoView;
    private ProgressBar progressBar;
    private Button originalButton;
    private Button downloadButton;

    private View loadErrorLayout;

    /**
     * The "PIC" key must match the one read in onCreate.
     */
    public static AlbumPhotoFragment newInstance(AlbumPhoto photo, PhotoSwipeControl imageViewerListener) {
        AlbumPhotoFragment fragment = new AlbumPhotoFragment();
        fragment.setImageViewerListener(imageViewerListener);
        Bundle args = new Bundle();
        args.putParcelable("PIC", photo);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Outcome callbacks here only log; no view changes on cancel, success or failure.
     */
    @Override
    public void onDownloadCancelled(URL url) {
        Logger.info("AlbumPhotoFragment", "onDownloadCancel," + url);
    }

    @Override
    public void onDownloadSucceeded(URL url) {
        Logger.info("AlbumPhotoFragment", "onDownloadSuccess," + url);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fails with a NullPointerException if the fragment was created without arguments, e.g.
        // not via newInstance.
        photo = getArguments().getParcelable("PIC");

        Handler messageHandler = new MessageHandler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.layout_album_photo_fragment, null);

        siteLayout = result.findViewById(R.id.layoutPhotoSite);
        siteText = (TextView)result.findViewById(R.id.textViewSite);
        sceneLayout = result.findViewById(R.id.layoutPhotoScene);
        sceneText = (TextView)result.findViewById(R.id.textViewScene);

        contentText = (TextView)result.findViewById(R.id.textViewContent);
        dateText = (TextView)result.findViewById(R.id.textViewDT);

        progressBar = (ProgressBar) result.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);

        loadErrorLayout = result.findViewById(R.id.layoutLoadError);
        loadErrorLayout.setVisibility(View.INVISIBLE);
        photoView = (PhotoView) result.findViewById(R.id.imageView);
        // A page the system recreated has no swipe control set; its container is the pager that
        // newInstance was given.
        if (swipeControl == null && container instanceof PhotoSwipeControl) {
            swipeControl = (PhotoSwipeControl) container;
        }
        photoView.setOnPhotoViewEventListener(swipeControl);
        photoView.setVisibility(View.VISIBLE);

        originalButton = (Button)result.findViewById(R.id.buttonOriginal);
        // Loads the full image (getImageKey(false)) without cache-only restriction and without
        // transformation; the button hides on success and reappears on failure. Returning false
        // lets Glide still set the result or error on photoView.
        originalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RequestBuilder<Drawable> requestBuilder = Glide.with(AlbumPhotoFragment.this).load(photo.getImageKey(false)).apply(RequestOptions.noTransformation());
                requestBuilder.listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        originalButton.setVisibility(View.VISIBLE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        originalButton.setVisibility(View.GONE);
                        return false;
                    }
                });
                requestBuilder.into(photoView);

            }
        });
        // Hidden until the cache-only load at the end of this method fails.
        originalButton.setVisibility(View.GONE);

        //下载按钮
        downloadButton = (Button)result.findViewById(R.id.buttonDownload);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The download starts only when checkPermission reports the permission granted;
                // otherwise the tap just logs.
                if(!PermissionUtils.checkPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, "需要访问您的手机相册以便将照片存储到相册", 10348)) {
                    Logger.info("AlbumPhotoFragment", "WRITE_EXTERNAL_STORAGE is not granted");
                } else {
                    Logger.info("AlbumPhotoFragment", "download photo to album");

                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    String imageFileName = "JPEG_" + timeStamp + "_";

                    File storageDir = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES);
                    try {
                        URL imageUrl = new URL(photo.getImageUrl());


                        String qrContent = "";
                        // QR target: with no scene but both site and siteKey, the link is the
                        // site's scene list; with scene and sceneKey it is the scene page;
                        // otherwise it stays empty and the task draws no QR code.
                        if(TextUtils.isEmpty(photo.scene) && !TextUtils.isEmpty(photo.site) && !TextUtils.isEmpty(photo.siteKey)) {
                            qrContent = "http://h5.app.example/Page/sceneList/" + photo.siteKey;
                        } else if(!TextUtils.isEmpty(photo.scene) && !TextUtils.isEmpty(photo.sceneKey)) {
                            qrContent = "http://h5.app.example/Page/scene/" + photo.sceneKey;
                        }
                        // site becomes the watermark subtitle and scene the title, so a photo with
                        // a scene gets two text lines, while a site-only photo gets one 40dp line.
                        AlbumPhotoDownloadTask.start(AlbumPhotoFragment.this, imageUrl, photo.site, photo.scene, qrContent);

                    } catch(Exception e) {
                        // Reached e.g. when getImageUrl is not a valid URL; no task is started.
                        Logger.error("AlbumPhotoFragment", "error creating album photo file", e);
                    }
                }
            }
        });

        if(!TextUtils.isEmpty(photo.content)) {
            contentText.setText(photo.content);
            contentText.setVisibility(View.VISIBLE);
        } else {
            contentText.setVisibility(View.GONE);
        }

        // The scene row is shown only under a non-empty site; without a site both rows are hidden.
        if(!TextUtils.isEmpty(photo.site)) {
            siteText.setText(photo.site);
            siteLayout.setVisibility(View.VISIBLE);

            if(!TextUtils.isEmpty(photo.scene)) {
                sceneText.setText(photo.scene);
                sceneLayout.setVisibility(View.VISIBLE);
            } else {
                sceneLayout.setVisibility(View.GONE);
            }
        } else {
            siteLayout.setVisibility(View.GONE);
            sceneLayout.setVisibility(View.GONE);
        }
        dateText.setText(TimeFormatter.formatRelativeTime(photo.timestamp));


        // Cache-only request for the full image, with the getImageKey(true) version shown as a
        // thumbnail meanwhile; a cache miss ends in onLoadFailed and reveals the original button.
        RequestBuilder<Drawable> requestBuilder = (RequestBuilder<Drawable>)Glide.with(this).load(photo.getImageKey(false)).apply(RequestOptions.fitCenterTransform()).onlyRetrieveFromCache(true);
        requestBuilder.thumbnail(Glide.with(getActivity()).load(photo.getImageKey(true)));
        requestBuilder.listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                originalButton.setVisibility(View.VISIBLE);
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                originalButton.setVisibility(View.GONE);
                return false;
            }
        });
        requestBuilder.into(photoView);

        return result;
    }

    /**
     * View references assigned in onCreateView and only used there.
     */
    private View siteLayout;
    private TextView siteText;
    private View sceneLayout;
    private TextView sceneText;
    private TextView dateText;
    private TextView contentText;

    @Override
    public void onDownloadFailed(URL url) {
        Logger.info("AlbumPhotoFragment", "onDownloadFail," + url);
    }

    /**
     * Bound to the main looper and handles no messages.
     */
    class MessageHandler extends android.os.Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
        }
    }

}
