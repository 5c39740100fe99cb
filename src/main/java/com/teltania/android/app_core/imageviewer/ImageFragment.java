/*
 * Shows one image in a zoomable photo view, with a progress bar and an error panel as the two
 * other states. newInstance puts the image in the argument bundle and the swipe control in a
 * field. onCreate reads the image back and makes a handler on the main looper. onCreateView picks
 * an image source from the image's local path and URL, then starts the shared ImageLoader with
 * this fragment as its listener. The loader's start, error and finish callbacks post codes 1, 2
 * and 3 to the handler, which switches which of the three views is visible.
 */
package com.teltania.android.app_core.imageviewer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.imageloader.FileAndUrlImageSource;
import com.teltania.android.app_core.imageloader.FileImageSource;
import com.teltania.android.app_core.imageloader.ImageLoadListener;
import com.teltania.android.app_core.imageloader.ImageLoader;
import com.teltania.android.app_core.imageloader.ImageSource;
import com.teltania.android.app_core.imageloader.UrlImageSource;
import com.teltania.android.app_core.post.fragment.Image;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.view.PhotoView;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageFragment extends Fragment implements ImageLoadListener {
    @Override
    public void onDownloaded(URL url, File localFile) {
        Logger.log("ImageFragment", "onDownloadFinish");
        // Goes through loadHandler, which only exists after onCreate, so these callbacks rely on
        // loading being started from onCreateView; code 3 reveals the photo view.
        loadHandler.sendEmptyMessage(3);
    }

    @Override
    public void onError(URL url, File localFile, String errorString) {
        Logger.log("ImageFragment", "onDownloadFail");
        // Code 2 shows the error panel; onCreateView also calls this directly when no image source
        // could be built.
        loadHandler.sendEmptyMessage(2);
    }

    @Override
    public void onLoadStart(URL url, File localFile) {
        Logger.log("ImageFragment", "onDownloadStart");
        // Code 1 shows the progress bar and hides the photo view until the load ends one way or
        // the other.
        loadHandler.sendEmptyMessage(1);
    }

    @Override
    public void onProgress(URL url, File localFile, int progress, int total) {

    }

    /**
     * Bound to the main looper, so the visibility changes run on the UI thread whichever thread
     * the loader reports from; each known code leaves exactly one of the three views visible and
     * other codes are ignored.
     */
    class LoadStateHandler extends Handler {
        public LoadStateHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)  {
                case 1:
                    progressBar.setVisibility(View.VISIBLE);
                    errorLayout.setVisibility(View.INVISIBLE);
                    photoView.setVisibility(View.INVISIBLE);
                    break;
                case 2:
                    progressBar.setVisibility(View.INVISIBLE);
                    errorLayout.setVisibility(View.VISIBLE);
                    photoView.setVisibility(View.INVISIBLE);
                    break;
                case 3:
                    progressBar.setVisibility(View.INVISIBLE);
                    errorLayout.setVisibility(View.INVISIBLE);
                    photoView.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    }
    private Image image;
    private PhotoView photoView;

    private ProgressBar progressBar;
    private View errorLayout;
    /**
     * Lock, unlock and dismiss control of the surrounding pager; set by newInstance, or taken from
     * the container in onCreateView while still null.
     */
    private PhotoSwipeControl swipeControl = null;
    private LoadStateHandler loadHandler = null;
    /**
     * The plain gesture callbacks all return false or do nothing.
     */
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
    };
    // created before the fragment is attached, so the context is still null here
    private androidx.core.view.GestureDetectorCompat gestureDetector = new androidx.core.view.GestureDetectorCompat(getContext(), gestureListener);

    public ImageFragment() {
        // Double taps are claimed by returning true from onDoubleTap, while the other double-tap
        // callbacks return false.
        gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return false;
            }
        });
    }


    /**
     * The image goes into the fragment's arguments under "PIC", where onCreate looks for it; the
     * swipe control goes straight into a field.
     */
    public static ImageFragment newInstance(Image image, PhotoSwipeControl swipeControl) {
        ImageFragment f = new ImageFragment();
        f.setSwipeControl(swipeControl);
        // Supply the image as an argument.
        Bundle args = new Bundle();
        args.putParcelable("PIC", image);
        f.setArguments(args);

        return f;
    }

    void setSwipeControl(PhotoSwipeControl control) {
        swipeControl = control;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the bundle from newInstance; a fragment built without arguments gets null from
        // getArguments() and fails here.
        image = getArguments().getParcelable("PIC");

        loadHandler = new LoadStateHandler(Looper.getMainLooper());
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_imageview_page, null);

        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);

        errorLayout = (View)view.findViewById(R.id.layoutLoadError);
        errorLayout.setVisibility(View.INVISIBLE);

        photoView = (PhotoView) view.findViewById(R.id.imageView);
        // A page the system recreated has no swipe control set; its container is the pager that
        // newInstance was given.
        if (swipeControl == null && container instanceof PhotoSwipeControl) {
            swipeControl = (PhotoSwipeControl) container;
        }
        photoView.setOnPhotoViewEventListener(swipeControl);
        photoView.setVisibility(View.VISIBLE);


        // The image's own rotation is passed on to the loader, and cached results may be used.
        ImageLoader.LoadOptions options = new ImageLoader.LoadOptions();
        options.width = 0;
        options.height = 0;
        options.rotation = image.rotation;
        options.skipCache = false;


        ImageSource source = null;
        // callers of the viewer put the local file in filePath
        if (TextUtils.isEmpty(image.localPath)) image.localPath = image.filePath;
        // Source choice: a path alone gives a file source, a URL alone a URL source, both a
        // combined source, and neither leaves null. Example: localPath empty, filePath "/a.jpg",
        // url empty, so localPath becomes "/a.jpg" and a FileImageSource is used.
        if (!TextUtils.isEmpty(image.localPath) && TextUtils.isEmpty(image.url)) {
            Log.d("ImageFragment", "image file:" + image.localPath);
            source = new FileImageSource(new File(image.localPath));
        } else if (!TextUtils.isEmpty(image.url) && TextUtils.isEmpty(image.localPath)) {
            Log.d("ImageFragment", "image url:" + image.url);
            // A malformed URL is logged and leaves source null, which ends in the error state
            // below.
            try {
                source = new UrlImageSource(new URL(image.url));
            } catch (MalformedURLException e) {
                Log.e("ImageFragment", "invalid image url format", e);
            }
        } else if (!TextUtils.isEmpty(image.url) && !TextUtils.isEmpty(image.localPath)) {
            Log.d("ImageFragment", "image url:" + image.url);
            Log.d("ImageFragment", "local file:" + image.localPath);
            try {
                source = new FileAndUrlImageSource(new File(image.localPath), new URL(image.url));
            } catch (MalformedURLException e) {
                Log.e("ImageFragment", "invalid image url format", e);
            }
        } else {
            source = null;
        }
        // Without a source the error state is posted through the handler, so the page shows the
        // error panel in place of the photo view.
        if (source != null) {
            ImageLoader.getInstance().loadWithOptions(photoView, source, this, options);
        } else {
            onError(null, null, "");
        }
        return view;
    }
}
