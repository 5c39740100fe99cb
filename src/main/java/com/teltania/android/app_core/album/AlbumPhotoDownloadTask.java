/*
 * Downloads an image over HTTP on a background thread, stamps a watermark band into its
 * bottom-right corner (title and subtitle text, an optional QR code and the app logo) and saves
 * the result as a JPEG in the device's image media store. start packs the inputs into
 * DownloadParams, creates the task holding the callback weakly and executes it. doInBackground
 * returns a DownloadResult whose resultCode is 0 when saved, 1 when it saw a cancel and 100 on any
 * failure. onPostExecute turns 0 into success and every other code into failure, while onCancelled
 * reports cancellation using the URL kept on the task.
 */
package com.teltania.android.app_core.album;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.util.DensityUtils;
import com.teltania.android.app_core.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 从URL中下载照片
 */
public class AlbumPhotoDownloadTask extends AsyncTask<AlbumPhotoDownloadTask.DownloadParams, Integer, AlbumPhotoDownloadTask.DownloadResult> {
    /**
     * Kept on the task because onCancelled() receives no result, so this is the only place it can
     * read which URL was cancelled.
     */
    private URL url;

    /**
     * Methods are invoked from onPostExecute or onCancelled on the main thread, at most one per
     * task run.
     */
    public interface DownloadCallback {
        void onDownloadSucceeded(URL url);
        void onDownloadFailed(URL url);
        void onDownloadCancelled(URL url);
    }

    /**
     * A weak reference, so a running download does not keep the callback (e.g. a fragment) alive;
     * once it is collected, outcomes are silently dropped.
     */
    WeakReference<DownloadCallback> callbackRef = null;

    private AlbumPhotoDownloadTask(DownloadCallback callback) {
        callbackRef = new WeakReference<>(callback);
    }

    /**
     * Must be called on the main thread, as AsyncTask.execute requires; the returned task lets the
     * caller cancel it.
     */
    public static AlbumPhotoDownloadTask start(DownloadCallback callback, URL url, String subtitle, String title, String qrContent) {
        DownloadParams params = new DownloadParams();
        params.url = url;
        params.subtitle = subtitle;
        params.title = title;
        params.qrContent = qrContent;

        AlbumPhotoDownloadTask task = new AlbumPhotoDownloadTask(callback);
        task.url = url;
        task.execute(params);

        return task;
    }

    @Override
    protected DownloadResult doInBackground(DownloadParams... inParams) {
        DownloadParams param = inParams[0];
        HttpURLConnection httpConn = null;

        DownloadResult result = new DownloadResult();
        result.params = param;

        try {
            httpConn = (HttpURLConnection)param.url.openConnection();
            // 2 s to connect and 5 s per read; exceeding either surfaces as an IOException from
            // getResponseCode or the stream, giving code 100.
            httpConn.setConnectTimeout(2000);
            httpConn.setReadTimeout(5000);
        } catch(IOException e) {
            Logger.error("AlbumPhotoDownloadTask", "error download file", e);
            result.resultCode = 100;
            return result;
        }

        // Checked before getResponseCode, which is the call that actually sends the request, so a
        // cancel here avoids any network traffic.
        if(isCancelled()) {
            try {
                httpConn.disconnect();
            } catch(Exception e) {

            }
            Logger.info("AlbumPhotoDownloadTask", "cancelled");
            result.resultCode = 1;
            return result;
        }

        int responseCode;
        try {
            responseCode = httpConn.getResponseCode();
        } catch(Exception e) {
            try {
                httpConn.disconnect();
            } catch(Exception e1) {
            }
            Logger.error("AlbumPhotoDownloadTask", "error download file", e);
            result.resultCode = 100;
            return result;
        }

        if(isCancelled()) {
            try {
                httpConn.disconnect();
            } catch(Exception e) {
            }
            Logger.info("AlbumPhotoDownloadTask", "cancelled");
            result.resultCode = 1;
            return result;
        }

        // Any status other than 200 falls through to the else branch and ends as failure 100.
        if(responseCode == HttpURLConnection.HTTP_OK) {
            String contentType = httpConn.getContentType();
            int contentLength = httpConn.getContentLength();

            try {
                InputStream inputStream = httpConn.getInputStream();
                // decodeStream returns null when the body is not a decodable image, handled just
                // below.
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();

                if(bitmap == null) {
                    try {
                        httpConn.disconnect();
                    } catch(Exception e) {
                    }
                    Logger.warn("AlbumPhotoDownloadTask", "error download file, image could not be decoded");
                    result.resultCode = 100;
                    return result;
                }

                //如果下载在中途取消，不执行下一步
                if(isCancelled()) {
                    bitmap.recycle();
                    try {
                        httpConn.disconnect();
                    } catch(Exception e) {
                    }
                    result.resultCode = 1;
                    return result;
                }

                float imageWidth = bitmap.getWidth();
                float imageHeight = bitmap.getHeight();

                // Decoded bitmaps may be immutable, so the pixels are copied into a new bitmap of
                // the same size and config that the Canvas can draw on.
                Bitmap mutableBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                Canvas canvas = new Canvas(mutableBitmap);
                canvas.drawBitmap(bitmap, 0, 0, null);
                bitmap.recycle();

                // Default band when there is no text: right edge 10dp from the image's right,
                // bottom 10dp and top 60dp above the image bottom, giving a 50dp band height.
                float layoutRight = imageWidth - DensityUtils.dpToPx(10f);
                float layoutBottom = imageHeight - DensityUtils.dpToPx(10f);
                float layoutTop = imageHeight - DensityUtils.dpToPx(60f);


                // txtLeft moves leftward as elements are placed: text width, 5dp gap, QR square,
                // 5dp gap, then the logo square ends at it.
                float txtLeft = layoutRight;
                float textBaseline = layoutBottom;

                // With a title the band has two lines: the 20dp subtitle at the bottom and the
                // 30dp title above it, both left-aligned at the same x.
                if(!TextUtils.isEmpty(param.title)) {

                    Paint paint = new Paint();
                    paint.setColor(Color.WHITE);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setTextSize(DensityUtils.dpToPx(30f));
                    paint.setAntiAlias(true);

                    Paint paintSubtitle = new Paint();
                    paintSubtitle.setColor(Color.WHITE);
                    paintSubtitle.setStyle(Paint.Style.FILL);
                    paintSubtitle.setTextSize(DensityUtils.dpToPx(20f));
                    paintSubtitle.setAntiAlias(true);


                    String subtitle = param.subtitle == null ? "" : param.subtitle.trim();
                    float width1 = paint.measureText(param.title.trim());
                    float width2 = paintSubtitle.measureText(subtitle);
                    float maxWidth = imageWidth * 0.67f;
                    // Block width is the wider line, capped at 67% of the image; e.g. a 1000px
                    // image caps it at 670px, so an 800px title still shifts txtLeft by only 670.
                    float width = (Math.max(width1, width2)) >= maxWidth ? maxWidth: Math.max(width1, width2);
                    txtLeft -= width;


                    float bkgLeft = txtLeft;
                    // Puts the subtitle baseline so that its descent ends 10dp above the image
                    // bottom.
                    float textLineBottom = imageHeight - paintSubtitle.descent() - DensityUtils.dpToPx(10f);
                    canvas.drawText(subtitle, bkgLeft, textLineBottom, paintSubtitle);
                    layoutBottom = textLineBottom + paintSubtitle.descent();
                    // ascent is negative, so subtracting it moves the title baseline up by
                    // subtitle descent plus title ascent height, stacking the title directly above
                    // the subtitle.
                    textLineBottom -= paintSubtitle.descent() - paint.ascent();
                    canvas.drawText(param.title.trim(), bkgLeft, textLineBottom, paint);
                    // layoutTop and layoutBottom now enclose both lines, and their difference
                    // sizes the QR and logo squares.
                    layoutTop = textLineBottom + paint.ascent();
                    textBaseline = textLineBottom;

                    txtLeft -= DensityUtils.dpToPx(5);
                } else if(!TextUtils.isEmpty(param.subtitle)) {
                    String text1 = param.subtitle;

                    Paint paint = new Paint();
                    paint.setColor(Color.WHITE);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setTextSize(DensityUtils.dpToPx(40f));
                    paint.setAntiAlias(true);
                    float textLineDescent = paint.descent();
                    float textWidth = paint.measureText(text1);

                    float maxWidth = imageWidth * 0.67f;
                    float width = (textWidth) >= maxWidth ? maxWidth: (textWidth);

                    txtLeft -= width;

                    float bkgLeft = txtLeft;
                    float textLineBottom = imageHeight - textLineDescent - DensityUtils.dpToPx(10f);

                    canvas.drawText(text1, bkgLeft, textLineBottom, paint);

                    layoutTop = textLineBottom + paint.ascent();
                    layoutBottom = textLineBottom + paint.descent();
                    textBaseline = textLineBottom;


                    txtLeft -= DensityUtils.dpToPx(5);
                }

                // The QR code and logo are squares of this side, so they match the text block's
                // height (50dp when there is no text).
                float layoutHeight = layoutBottom - layoutTop;

                if(!TextUtils.isEmpty(param.qrContent)) {
                    //生成二维码
                    Bitmap bitmapQr = createQrCode(param.qrContent);

                    // Square placed immediately left of the text, top-aligned with the text block.
                    float left = txtLeft - layoutHeight;
                    float top = layoutTop;
                    float right = left + layoutHeight;
                    float bottom = top + layoutHeight;
                    // createQrCode returns null on an encoding error; the QR is then skipped but
                    // its space and gap are still reserved.
                    if(bitmapQr != null) {
                        canvas.drawBitmap(bitmapQr,null, new RectF(left, top, right, bottom), null);
                        bitmapQr.recycle();
                    }

                    txtLeft -= layoutHeight;
                    //左侧
                    txtLeft -= DensityUtils.dpToPx(5);
                } else {
                    //没有二维码时，水印从文字基线开始绘制
                    layoutTop = textBaseline - layoutHeight;
                }

                // The logo is drawn on every successful download, whatever text or QR content was
                // given.
                Bitmap logoBitmap = BitmapFactory.decodeResource(AppContext.getInstance().getApp().getResources(), R.drawable.logo_water_mark);
                {
                    // The logo uses a square of the same size, left of the QR code or of the text.
                    // Without a QR code its bottom is the last text baseline (the band's bottom
                    // without text).
                    float left = txtLeft - layoutHeight;
                    float top = layoutTop;
                    float right = left + layoutHeight;
                    float bottom = top + layoutHeight;
                    canvas.drawBitmap(logoBitmap,null, new RectF(left, top, right, bottom), null);
                    logoBitmap.recycle();
                }

                // Stays false when the media store insert yields no uri, which turns into result
                // code 100.
                boolean saved = false;
                //保存bitmap到相册
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                    values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
                    values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/PhotoAlbum");
                    values.put(MediaStore.Images.Media.IS_PENDING, true);

                    ContentResolver resolver = AppContext.getInstance().getApp().getContentResolver();
                    Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    // A null uri skips writing, and the download is then reported as failed.
                    if(uri != null) {
                        OutputStream out = resolver.openOutputStream(uri);
                        // JPEG at quality 85; the saved image is the watermarked copy, not the
                        // downloaded bytes.
                        mutableBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                        out.flush();
                        out.close();
                        values.put(MediaStore.Images.Media.IS_PENDING, false);
                        resolver.update(uri, values, null, null);
                        saved = true;
                    }
                } else {
                    // Before Android 10 no path column is set, so the media store chooses the
                    // location.
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                    values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);

                    ContentResolver resolver = AppContext.getInstance().getApp().getContentResolver();
                    Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    if(uri != null) {
                        OutputStream out = resolver.openOutputStream(uri);
                        mutableBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                        out.flush();
                        out.close();
                        saved = true;
                    }
                }

                // The working bitmap is released only on this path; an IOException thrown while
                // saving skips it.
                mutableBitmap.recycle();

                result.resultCode = saved ? 0 : 100;
            } catch(IOException e) {
                Logger.error("AlbumPhotoDownloadTask", "error download file", e);
                result.resultCode = 100;
            }
        } else {
            Logger.warn("AlbumPhotoDownloadTask", "error download file, http status code:" + responseCode);
            result.resultCode = 100;
        }

        // Reached after success, HTTP error or IOException; the early returns above disconnect on
        // their own.
        try {
            httpConn.disconnect();
        } catch(Exception e) {

        }

        return result;
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        DownloadCallback callback = callbackRef.get();

        // Code 1 normally never arrives here, because a cancelled AsyncTask calls onCancelled
        // instead of onPostExecute.
        if(result.resultCode == 0) {
            //下载成功
            if(callback != null) {
                callback.onDownloadSucceeded(result.params.url);
            }
        } else {
            //下载失败
            if(callback != null) {
                callback.onDownloadFailed(result.params.url);
            }
        }
    }

    @Override
    protected void onCancelled() {
        //下载取消
        DownloadCallback callback2 = callbackRef.get();
        if(callback2 != null) {
            callback2.onDownloadCancelled(url);
        }
    }

    /**
     * Inputs of one run; empty title and subtitle leave only the logo (and QR) in the default
     * band.
     */
    static class DownloadParams {
        URL url;
        String subtitle;
        String title;
        String qrContent;
    }

    /**
     * resultCode: 0 saved, 1 cancelled, 100 failed; params echoes the input so onPostExecute can
     * report the URL.
     */
    static class DownloadResult {
        int resultCode;
        DownloadParams params;
    }

    /**
     * Encodes the text as a 300x300 UTF-8 QR code and copies the bit matrix pixel by pixel as
     * black or white into an RGB_565 bitmap; the caller scales it into the band-height square.
     */
    private Bitmap createQrCode(String url) {
        try {
            Map<EncodeHintType, String> hst = new HashMap<EncodeHintType, String>();
            hst.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            BitMatrix m = new MultiFormatWriter().encode(url, BarcodeFormat.QR_CODE, 300, 300, hst);
            int h = m.getHeight();
            int w = m.getWidth();
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            for (int x1 = 0; x1 < w; x1++) {
                for (int y1 = 0; y1 < h; y1++) {
                    bitmap.setPixel(x1, y1, m.get(x1, y1) ? Color.BLACK : Color.WHITE);
                }
            }
            return bitmap;
        } catch (Exception ex) {
            Log.d("AlbumPhotoDownloadTask", "error", ex);
            return null;
        }
    }
}
