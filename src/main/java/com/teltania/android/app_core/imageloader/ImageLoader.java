/*
 * Binds images to views asynchronously through a lazily created singleton. loadWithOptions
 * normalizes the target size and tags the view with the file path it expects. It then shows a
 * cached bitmap at once if one exists, or else cancels the view's previous task and starts a new
 * one. Existing files go to a LocalImageLoadTask on a single-thread executor, and everything else
 * goes to a RemoteImageLoadTask on a cached thread pool. The mark tag names the wanted file and
 * the task tag holds the running task, so a reused view only shows its latest request.
 */
package com.teltania.android.app_core.imageloader;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.drawable.CircleBitmapDrawable;
import com.teltania.android.app_core.drawable.RoundRectBitmapDrawable;
import com.teltania.android.app_core.view.DragImageView;
import com.teltania.android.app_core.view.KDImageView;

import java.io.File;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// 图片异步加载，异步将加载的图片和view绑定起来
public class ImageLoader {

    /**
     * Created by the first getInstance call.
     */
    static ImageLoader instance = null;

    /**
     * Runs remote loads; a cached pool lets several downloads run at the same time.
     */
    ExecutorService cachedThreadPool = null;

    /**
     * Runs local decodes one at a time in submission order.
     */
    ExecutorService singleThreadExecutor = null;

    ImageLoader()
    {

    }

    /**
     * cancel(false) only sets the cancelled flag without interrupting, so a running task stops at
     * its next isCancelled check, and even a finished load is then routed to onCancelled instead
     * of onPostExecute.
     */
    public static void cancelLoad(View view)
    {
        if (view == null) {
            return ;
        }

        // Anything other than an AbstractImageLoadTask stored under this tag would make this cast
        // throw ClassCastException.
        AsyncTask task = (AbstractImageLoadTask)view.getTag(R.id.tag_imageloader_task);
        if (task != null) {
            task.cancel(false);
            view.setTag(R.id.tag_imageloader_task, null);
        }
    }

    /**
     * Chooses the display path by view type, checked in this order; the first two branches ignore
     * drawableType, and a view of none of the three kinds is left unchanged.
     */
    static void displayBitmap(View view, Bitmap bitmap, ImageLoader.LoadOptions options) {
        if (view instanceof KDImageView) {
            KDImageView imageView = (KDImageView) view;

            BitmapDrawable drawable = new BitmapDrawable(view.getResources(), bitmap);

            imageView.setOrientation(options.rotation);
            if (options.animate)
            {
                imageView.setDrawableAnimated(drawable, 300);
            }
            else
            {
                imageView.setDrawable(drawable);
            }

        } else if (view instanceof DragImageView) {
            ((DragImageView) view).setDrawable(new BitmapDrawable(view.getResources(), bitmap));
        } else if (view instanceof ImageView) {
            Drawable drawable = null;
            // drawable type 2: circle, 1: round rect, otherwise plain bitmap
            if (options.drawableType == 2)
            {
                drawable = new CircleBitmapDrawable(bitmap);
            }
            else if (options.drawableType == 1)
            {
                drawable = new RoundRectBitmapDrawable(bitmap);
            }
            else
            {
                drawable = new BitmapDrawable(view.getResources(), bitmap);
            }
            // With animate set, a plain ImageView fades in from a fully transparent color over 500
            // ms, while the KDImageView branch uses its own 300 ms animation.
            if (options.animate)
            {
                TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[] {
                        new ColorDrawable(0),
                        drawable
                        });
                ((ImageView) view).setImageDrawable(transitionDrawable);
                transitionDrawable.startTransition(500);
            }
            else
            {
                ((ImageView) view).setImageDrawable(drawable);
            }
        }
    }

    /**
     * loadWithOptions writes default sizes and swaps width and height into this object, so reusing
     * one instance carries those changes into the next load.
     */
    public static class LoadOptions {
        /**
         * Target size in pixels; 0 or less means the display size.
         */
        public int width, height;
        public int scaleMode = 0;//0: 按较小比例缩放, 其他: 按较大比例缩放
        public int drawableType = 0;//0: 位图, 1: 圆角矩形, 2: 圆形
        public boolean animate = true;//是否要渐入的动画效果
        public int rotation = 0;//旋转角度

        public boolean skipCache = false;//是否忽略缓存, 默认根据cache状态加载
        public boolean useRgb565 = true;//是否使用rgb565类型位图，而不是32位argb
    }

    /**
     * Returns null when skipCache is set, when nothing is stored under the key, or when the stored
     * bitmap has been recycled; callers decode again in every one of these cases.
     */
    private synchronized Bitmap loadFromCache(File file, LoadOptions options)
    {
        Bitmap cachedBitmap = null;

        //skipCache强制跳过cache，直接从文件重新加载
        if (options.skipCache)
        {
            cachedBitmap = null;
        }
        else
        {
            // Uses the width already adjusted by loadWithOptions, matching the key built in
            // AbstractImageLoadTask.cacheBitmap.
            String cacheKey = file.getAbsolutePath() + "_" + options.width + "_" + options.rotation;
            cachedBitmap = AppContext.getInstance().getDispatcher().getBitmap(cacheKey);

            if (cachedBitmap != null)
            {
                if (cachedBitmap.isRecycled())
                {
                    cachedBitmap = null;
                }
            }
        }

        return cachedBitmap;
    }

    public static ImageLoader getInstance()
    {
        if (instance == null)
            instance = new ImageLoader();
        return instance;
    }

    //从 source 加载到 view中
    //  view: 图像显示的view
    //  width,height:  生成图像的大小
    //  rotation: 旋转角度
    public void load(View view, ImageSource source, int width, int height, int rotation, ImageLoadListener listener) {
        LoadOptions options = new LoadOptions();
        options.width = width;
        options.height = height;
        options.rotation = rotation;
        // This path always consults the cache; drawableType, scaleMode, animate and useRgb565 keep
        // their defaults.
        options.skipCache = false;

        loadWithOptions(view, source, listener, options);

    }

    /**
     * Must be called on the UI thread because it touches view tags, may display immediately and
     * starts an AsyncTask; it is synchronized on the singleton, so lazy executor creation cannot
     * race.
     */
    public synchronized void loadWithOptions(View view, ImageSource source, ImageLoadListener listener, LoadOptions options) {
        AppContext appContext = AppContext.getInstance();
        DisplayMetrics dm = appContext.getDisplayMetrics();

        if (options.width <= 0) {
            options.width = dm.widthPixels;
        }

        if (options.height <= 0) {
            options.height = dm.heightPixels;
        }

        // Swaps width and height when the rotation is nearer 90 or 270 than 0 or 180, so the
        // bounds apply to the image before rotation. Example: 270 % 180 = 90, which lies in 45 to
        // 134, so a 200x100 request becomes 100x200; -90 gives abs(-90) = 90 and also swaps.
        int r = Math.abs(options.rotation % 180);
        if (r >= 45 && r < 135) {
            int w = options.width;
            options.width = options.height;
            options.height = w;
        }

        File file = source.getFile();
        // Set before any async work; onPostExecute compares against this value to discard results
        // from older requests.
        view.setTag(R.id.tag_imageloader_mark, file.getAbsolutePath());

        //从缓存加载
        //如果是ListView中的图片，加载之前首先要把之前的任务取消掉
        Bitmap cachedBitmap = null;
        if (!options.skipCache)
        {
            cachedBitmap = loadFromCache(file, options);
        }
        // A cache hit is shown synchronously and starts no task; an older pending task for this
        // view is not cancelled, but its result is dropped if it loads a different file, since the
        // mark no longer matches.
        if (cachedBitmap != null && !cachedBitmap.isRecycled())
        {
            displayBitmap(view, cachedBitmap, options);
        }
        else
        {
            cancelLoad(view);

            AbstractImageLoadTask.LoadParams params = new AbstractImageLoadTask.LoadParams();
            params.source = source;
            params.listener = listener;
            System.currentTimeMillis();
            params.options = options;

            AbstractImageLoadTask loadTask = null;
            ExecutorService executorService = null;

            // An existing file, including a URL's cache file from an earlier download, goes to the
            // local decoder; a missing file goes to the remote task, which downloads to that path
            // first.
            if (file != null && file.isFile() && file.exists()) {
                if (singleThreadExecutor == null)
                {
                    singleThreadExecutor = Executors.newSingleThreadExecutor();
                }
                executorService = singleThreadExecutor;
                loadTask = new LocalImageLoadTask(view);
            }
            else
            {
                if (cachedThreadPool == null) {
                    cachedThreadPool = Executors.newCachedThreadPool();
                }
                executorService = cachedThreadPool;
                loadTask = new RemoteImageLoadTask(view);
            }

            // Stored before execution so cancelLoad can find this task on the view's next request.
            view.setTag(R.id.tag_imageloader_task, loadTask);
            loadTask.executeOnExecutor(executorService, params);
        }
    }

    //从文件加载图片
    public void loadFile(View view, File file, int width, int height, int rotation)
    {
        // Passes no listener, so no progress or error callbacks are made.
        load(view, new FileImageSource(file), width, height, rotation, null);
    }

    public void loadFileWithOptions(View view, File file, LoadOptions options) {
        ImageSource source = new FileImageSource(file);
        loadWithOptions(view, source, null, options);
    }

    public void setPlaceholder(ImageView imageView, int resId)
    {
        // A timestamp string never equals an absolute file path, so any pending task for this view
        // discards its result instead of replacing the placeholder.
        imageView.setTag(R.id.tag_imageloader_mark, Long.toString(System.currentTimeMillis()));
        imageView.setImageResource(resId);
    }

    //从URL加载图片
    //  imageUrl: 图片的URL
    //  view: 显示图片的view, 如果是KDImageView，会做orientation旋转
    //  rotation: 图片旋转角度
    public void loadUrl(View view, URL imageUrl, int width, int height, int rotation) {
        load(view, new UrlImageSource(imageUrl), width, height, rotation, null);
    }

    public void loadUrlWithOptions(View view, URL imageUrl, LoadOptions options) {
        ImageSource source = new UrlImageSource(imageUrl);
        loadWithOptions(view, source, null, options);
    }
}
