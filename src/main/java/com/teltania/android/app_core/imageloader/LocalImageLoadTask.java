/*
 * Loads an image already on disk through the shared sampling, rotation and caching of
 * AbstractImageLoadTask; a missing or non-regular file yields null, which the base task reports as
 * code 1.
 */
package com.teltania.android.app_core.imageloader;

import android.graphics.Bitmap;
import android.view.View;

import java.io.File;

public class LocalImageLoadTask extends AbstractImageLoadTask {

    public LocalImageLoadTask(View view) {
        super(view);
    }

    @Override
    protected Bitmap loadBitmap(ImageSource source, ImageLoader.LoadOptions options, ImageLoadListener listener)
    {
        File file = source.getFile();

        // Rechecked here because the file can disappear between scheduling and running.
        if (file != null && file.exists() && file.isFile()) {
            return decodeSampledBitmap(file, options);
        }
        return null;
    }
}
