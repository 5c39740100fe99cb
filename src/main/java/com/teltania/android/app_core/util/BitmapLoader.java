/*
 * Decodes image files into smaller bitmaps and rewrites photos as downscaled, upright JPEGs. Both
 * methods first read only the image bounds, pick an integer subsampling factor from them, then
 * decode with RGB_565 pixels to cut memory use. decodeSampledBitmap returns the bitmap, or null on
 * failure, and deletes a file it cannot decode. resizeAndSaveImage also reads the EXIF
 * orientation, rotates and scales so the shorter side matches maxSize, and writes the result at
 * JPEG quality 90, returning whether the whole chain succeeded.
 */
package com.teltania.android.app_core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapLoader {
    /**
     * Returns null when the path is missing or not a regular file, when decoding fails, or when
     * memory runs out, so callers must handle null.
     */
    public static Bitmap decodeSampledBitmap(File pathName,
                                             int reqWidth, int reqHeight) {
        if (!pathName.exists() || !pathName.isFile()) {
            Log.e("BitMapLoaderHelper", "Image file doesn't exist:" + pathName.toString());
            return null;
        } else {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass fills only outWidth and outHeight and allocates no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(pathName.getAbsolutePath(), options);

            // The smaller of the two ratios keeps both sides at or above the request, e.g.
            // 4000x3000 with a 1000x1000 request gives min(4.0, 3.0) = 3.
            int inSampleSize = (int) Math.floor(Math.min((double) options.outWidth / reqWidth, (double) options.outHeight / reqHeight));
            // An image smaller than the request gives a ratio below 1, and an undecodable header
            // leaves the bounds at -1; both are clamped to 1, meaning full size.
            if (inSampleSize < 1) {
                inSampleSize = 1;
            }

            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;
            // RGB_565 stores two bytes per pixel and has no alpha channel.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeFile(pathName.getAbsolutePath(), options);
                // A null result means the data could not be decoded, so the file is deleted, and
                // later calls for the same path stop at the existence check.
                if (bitmap == null) {
                    Log.e("BitMapLoaderHelper", "corrupted bitmap file:" + pathName.getAbsolutePath());
                    pathName.delete();
                }
            } catch (Exception e) {
                Log.e("BitMapLoaderHelper", "getting bitmap failed", e);
            } catch (final OutOfMemoryError oOM) {
                Log.e("BitMapLoaderHelper", "getting bitmap failed", oOM);
            }

            return bitmap;
        }
    }

    /**
     * Returns true only once destFile has been written. A missing source, unreadable EXIF, or a
     * failure in decoding, transforming or writing returns false, and a failed write can still
     * leave destFile created.
     */
    public static boolean resizeAndSaveImage(File pathName, File destFile, int maxSize) {
        if (!pathName.exists() || !pathName.isFile()) {
            return false;
        } else {
            int rotation = 0;

            ExifInterface exifInterface = null;
            try {
                exifInterface = new ExifInterface(pathName.getAbsolutePath());
            } catch (IOException e) {
                return false;
            }

            // Inspect camera orientation EXIF tag
            int orientation = exifInterface.getAttributeInt("Orientation", -1);
            if (orientation != -1) {
                // We only recognize a subset of orientation tag values
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotation = 270;
                        break;
                    // Normal, mirrored and transposed values all land here, so such images are
                    // saved without rotation.
                    default:
                        rotation = 0;
                        break;
                }
            }
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(pathName.getAbsolutePath(), options);

            // Sampling uses the shorter side, e.g. 4000x3000 with maxSize 1000 gives 3; the final
            // size comes from the scale step below.
            int inSampleSize = (int) Math.floor(((float) Math.min(options.outWidth, options.outHeight) / (float)maxSize));
            // A source whose short side is under maxSize, or an unreadable header with bounds of
            // -1, is clamped to 1.
            if (inSampleSize < 1) {
                inSampleSize = 1;
            }


            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeFile(pathName.getAbsolutePath(), options);
            } catch (Exception e) {
                Log.e("BitMapLoaderHelper", "getting bitmap failed", e);
                return false;
            } catch (final OutOfMemoryError oOM) {
                Log.e("BitMapLoaderHelper", "getting bitmap failed", oOM);
                return false;
            }

            if (bitmap == null) {
                return false;
            }

            Bitmap resultBitmap = null;
            // Measured on the decoded bitmap, which subsampling has already shrunk.
            int shortWidth = Math.min(bitmap.getWidth(), bitmap.getHeight());
            Logger.debug("BitMapLoaderHelper", String.format("bitmap width: %d, height: %d, shortwidth: %d",
                    bitmap.getWidth(), bitmap.getHeight(), shortWidth));
            // Transforms when the short side still exceeds maxSize or a rotation is needed. With a
            // rotation the scale is applied even above 1, so the short side always ends at
            // maxSize, e.g. 800 with maxSize 1000 scales by 1.25.
            if ((shortWidth > maxSize) || rotation > 0 ) {
                float scaleWidth = ((float) maxSize) / shortWidth;

                final Matrix matrix = new Matrix();
                if (rotation > 0) {
                    // setRotate resets the matrix, and postScale then applies after the rotation;
                    // rotating keeps the short side's length, so one factor serves both steps.
                    matrix.setRotate(rotation);
                }
                matrix.postScale(scaleWidth, scaleWidth);
                try {
                    Logger.debug("BitMapLoaderHelper", String.format("resize bitmap,width:%d, height:%d, shortW: %d, scale: %f, rotate: %d",
                            bitmap.getWidth(), bitmap.getHeight(), shortWidth, scaleWidth,rotation));
                    // The last argument turns on filtering for smoother scaled output.
                    resultBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                } catch (Exception e) {
                    Logger.error("BitMapLoaderHelper", "error process bitmap", e);
                    return false;
                } catch (OutOfMemoryError oom) {
                    Logger.error("BitMapLoaderHelper", "error process bitmap, out of memory");
                    return false;
                }
            }
            else {
                // With no rotation and a short side already within maxSize, the decoded bitmap is
                // written as it is.
                resultBitmap = bitmap;
            }

            if (resultBitmap != null) {
                try {
                    FileOutputStream fos = new FileOutputStream(destFile);

                    // Writes JPEG at quality 90; a false return still leaves destFile created.
                    boolean compressed = resultBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    fos.close();
                    if (!compressed) {
                        return false;
                    }
                } catch (java.io.FileNotFoundException e) {
                    Logger.error("BitMapLoaderHelper", "error process bitmap", e);
                    return false;
                } catch (java.io.IOException e) {
                    Logger.error("BitMapLoaderHelper", "error process bitmap", e);
                    return false;
                }
            }
            else {
                return false;
            }


            return true;
        }
    }
}
