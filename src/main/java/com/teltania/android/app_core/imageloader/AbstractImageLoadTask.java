/*
 * Runs one image load off the UI thread and returns the decoded bitmap to a view that is held only
 * weakly. doInBackground reads a single LoadParams and asks the subclass's loadBitmap for a
 * bitmap. It wraps the outcome in a LoadResult whose code is 101 when the view is already gone,
 * and, when not cancelled, 0 on success or 1 when no bitmap came back. Subclasses share
 * decodeSampledBitmap, which downsamples, rotates and caches a file under the key ImageLoader
 * reads. onPostExecute clears the view's task tag and shows the bitmap only if the view's mark tag
 * still names the loaded file.
 */
package com.teltania.android.app_core.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.task.TaskResult;

import java.io.File;
import java.lang.ref.WeakReference;

public abstract class AbstractImageLoadTask extends AsyncTask<AbstractImageLoadTask.LoadParams, Integer, AbstractImageLoadTask.LoadResult> {

    /**
     * Input for one task; only params[0] is read, so each execute call carries exactly one of
     * these.
     */
    protected static class LoadParams
    {
        ImageSource source = null;
        ImageLoadListener listener = null;
        ImageLoader.LoadOptions options = null;
    }

    /**
     * Carries the bitmap back together with, in data, the params that produced it, which
     * onPostExecute uses to match the result against the view.
     */
    protected static class LoadResult extends TaskResult<LoadParams>
    {
        Bitmap bitmap = null;
    }

    /**
     * Weak so a queued or running task does not keep a discarded view alive; getView returns null
     * once the view has been collected.
     */
    private final WeakReference<View> view;

    public AbstractImageLoadTask(View view) {
        this.view = new WeakReference<View>(view);
    }

    @Override
    protected LoadResult doInBackground(LoadParams... params) {
        LoadParams param = params[0];

        LoadResult result = new LoadResult();
        result.data = param;

        // Checked before loading, so a task whose view was already collected skips the load
        // entirely and returns code 101 with no bitmap.
        View view = getView();
        if (view == null) {
            result.code = 101;
            return result;
        }

        Bitmap bitmap = loadBitmap(param.source, param.options, param.listener);

        // After cancellation the bitmap is dropped from the result even if one was decoded; it may
        // still be in the cache, because decodeSampledBitmap caches before returning.
        if (!isCancelled() ) {
            if (bitmap != null) {
                result.bitmap = bitmap;
                result.code = 0;
            } else {
                result.code = 1;
            }
        } else {
            result.bitmap = null;
        }

        return result;
    }

    abstract protected Bitmap loadBitmap(ImageSource source, ImageLoader.LoadOptions options, ImageLoadListener listener);

    /**
     * Decodes in two passes, first reading only the bounds and then the pixels with a whole-number
     * sample size, and needs positive options.width and options.height, which loadWithOptions
     * ensures. Example: a 4000x3000 file with a 1000x1000 target gives ratios 4.0 and 3.0, so
     * scale mode 0 samples by 3 and other modes by 4. Returns null when the file is missing,
     * cannot be decoded, or decoding throws or runs out of memory.
     */
    Bitmap decodeSampledBitmap(File image, ImageLoader.LoadOptions options)
    {
        Bitmap result = null;
        if (image.exists() && image.isFile())
        {
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            // With inJustDecodeBounds set the call returns no pixels and only fills outWidth and
            // outHeight.
            decodeOptions.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(image.getAbsolutePath(), decodeOptions);

            //calculate sample lvl
            double xRatio = (double)decodeOptions.outWidth / options.width;
            double yRatio = (double)decodeOptions.outHeight / options.height;

            int inSampleSize = 0;
            // scale mode 0 shrinks by the smaller ratio, any other mode by the larger one
            if (options.scaleMode == 0)
                inSampleSize = (int)Math.floor(Math.min(xRatio, yRatio));
            else
                inSampleSize = (int)Math.floor(Math.max(xRatio, yRatio));

            // Ratios below 1 mean the file is already smaller than the target, so it is decoded at
            // full size and never upscaled here.
            if (inSampleSize < 1)
                inSampleSize = 1;
            decodeOptions.inJustDecodeBounds = false;
            decodeOptions.inSampleSize = inSampleSize;
            // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888 but has no alpha;
            // LoadOptions defaults to it.
            if (options.useRgb565) {
                decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            } else {
                decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            }

            try {
                result = BitmapFactory.decodeFile(image.getAbsolutePath(), decodeOptions);
                // Rotation is skipped for any multiple of 360, including 0 and negative values
                // such as -360.
                if (result != null && options.rotation % 360 != 0) {
                    Matrix matrix = new Matrix();

                    matrix.setScale(1, 1);
                    matrix.setRotate(options.rotation);
                    // The rotated copy replaces the decoded bitmap, which is recycled right away
                    // to free its pixels.
                    Bitmap bitmap1 = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, false);
                    result.recycle();
                    result = bitmap1;
                }

                if (result != null)
                {
                    // The sampled and rotated result is what gets cached, so a later load with the
                    // same path, width and rotation skips decoding.
                    cacheBitmap(image, result, options);
                } else {
                    //delete the file that could not be decoded
                    image.delete();
                }
            } catch(Exception e) {
                Log.e("AbstractImageLoadTask", "Image decode failed:" + image.toString(), e);
                result = null;
            } catch (OutOfMemoryError error) {
                Log.e("AbstractImageLoadTask", "Out of memory decoding image:" + image.toString(), error);
                result = null;
            }
        }
        else
        {
            Log.e("AbstractImageLoadTask","Image file doesn't exist:"+image.toString());
        }

        return result;
    }

    public View getView() {
        return view == null ? null : view.get();
    }

    /**
     * A cancelled task shows nothing and leaves the view's tags as they are.
     */
    @Override
    protected void onCancelled(LoadResult result) {
    }

    @Override
    protected void onPostExecute(LoadResult result) {

        View view = getView();
        if (view == null)
            return ;

        // Cleared before the match check, so the view stops pointing at this finished task whether
        // or not its result is shown.
        view.setTag(R.id.tag_imageloader_task, null);
        //check if it's the correct loaded result
        if (result != null &&  result.bitmap != null && result.code == 0 && result.data.source.getFile().getAbsolutePath().equals(view.getTag(R.id.tag_imageloader_mark)))
        {

                // Reached only when the mark tag still equals this file's path; a newer load or
                // setPlaceholder changes the mark, so stale results are dropped.
                ImageLoader.displayBitmap(view, result.bitmap, result.data.options);

        }
    }

    synchronized void cacheBitmap(File file, Bitmap bitmap, ImageLoader.LoadOptions options)
    {
        if (bitmap != null) {
            // key combines the file path, requested width and rotation
            String cacheKey = file.getAbsolutePath() + "_" + options.width + "_" + options.rotation;
            // The key format must stay identical to the one in ImageLoader.loadFromCache or cached
            // bitmaps are never found; height is not part of it, so loads differing only in height
            // share one entry.
            AppContext.getInstance().getDispatcher().putBitmap(cacheKey, bitmap);

        }
    }
}
