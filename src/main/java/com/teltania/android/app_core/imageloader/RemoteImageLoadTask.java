/*
 * Downloads an image from the source's URL into the source's file and decodes it with the shared
 * sampling code. The body is written to a temp file and moved onto the target path only after a
 * complete, uncancelled read. Because of this, a partial download never sits at the path that
 * ImageLoader treats as ready for local decoding. Cancellation is checked after connecting, after
 * the response code and after each chunk.
 */
package com.teltania.android.app_core.imageloader;

import android.graphics.Bitmap;
import android.view.View;

import com.teltania.android.app_core.util.FileUtils;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.util.ResourcePaths;
import com.teltania.android.app_core.util.filter.WavFormatException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RemoteImageLoadTask extends AbstractImageLoadTask {

    public RemoteImageLoadTask(View view) {
        super(view);
    }

    @Override
    protected Bitmap loadBitmap(ImageSource source, ImageLoader.LoadOptions options, ImageLoadListener listener)
    {
        Bitmap bitmap = null;
        if (listener != null)
        {

            // Called with null URL and file, before the source is read.
            listener.onLoadStart(null,null);
        }



        // A null file or a null URL ends the load with the same error message before any network
        // access.
        File file = source.getFile();
        if (file == null)
        {
            if (listener != null)
            {
                listener.onError(null, file,"empty file / url");
            }
            return null;
        }

        URL url = source.getUrl();
        if (url == null)
        {
            if (listener != null)
            {
                listener.onError(url, file, "empty file / url");
            }
            return null;
        }

        // Creates the target's directory if missing so the later move can place the file there.
        File parentFile = file.getParentFile();
        if (!parentFile.exists() || !parentFile.isDirectory())
        {
            parentFile.mkdirs();
        }

        HttpURLConnection connection = null;

        InputStream is = null;
        FileOutputStream os = null;

        try {
            connection = (HttpURLConnection) url.openConnection();

            // Timeouts are 2 s to connect and 5 s to read; openConnection does not contact the
            // server, so most network failures appear at getResponseCode instead.
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(5000);
        } catch (IOException e) {
            if (listener != null)
            {
                listener.onError(url, file,"error connecting to server");
            }
            return null;
        }

        if (isCancelled()) {
            connection.disconnect();
            return null;
        }

        // The initial value is either overwritten or the method returns before it is read.
        int code = 201;
        try {
            code = connection.getResponseCode();
        } catch (Exception e) {
            connection.disconnect();
            if (listener != null)
            {
                listener.onError(url, file,"error getting response code");
            }
            return null;
        }


        if (isCancelled()) {
            connection.disconnect();
            return null;
        }

        File tempFile = null;
        try {
            tempFile = ResourcePaths.createTempDownloadFile();
        } catch (IOException e) {
            Logger.error("RemoteImageLoadTask", "error getting the temp download file", e);
            if (listener != null)
            {
                listener.onError(url, file,"fail to create temp download file");
            }
            connection.disconnect();
            return null;
        }
        // A failing or null temp file aborts the load with the same error and closes the
        // connection.
        if (tempFile == null)
        {
            Logger.warn("RemoteImageLoadTask", "null temp download file");
            if (listener != null)
            {
                listener.onError(url, file, "fail to create temp download file");
            }
            connection.disconnect();
            return null;
        }

        // Only status 200 counts as success; any other status reports an error and leaves the
        // bitmap null.
        if (code == HttpURLConnection.HTTP_OK) {
            String mimeType = connection.getContentType();

            int contentLength = connection.getContentLength();

            try {
                is = connection.getInputStream();
                os = new FileOutputStream(tempFile);

                int bytesRead = -1;
                int totalBytesRead = 0;
                // Reads in 10240-byte chunks and reports progress after each one. Example: for a
                // 40960-byte body, a full first chunk gives 10240 * 100.0 / 40960 = 25, so
                // onProgress receives 25.
                byte[] buffer = new byte[10240];
                while ((bytesRead = is.read(buffer)) != -1) {

                    totalBytesRead += bytesRead;


                    os.write(buffer, 0, bytesRead);
                    double progressRate = totalBytesRead *100.0/ contentLength;
                    if (listener != null) {
                        listener.onProgress(url, file, (int) progressRate, contentLength);
                    }
                    // Checked after the chunk is written, so breaking out leaves a partial temp
                    // file, which the branch below deletes.
                    if (this.isCancelled()) {
                        break;
                    }
                }
                os.close();
                is.close();

                if (isCancelled())
                {
                    Logger.info("RemoteImageLoadTask","file download canceled");
                    if (tempFile.exists() && tempFile.isFile()) {
                        try {
                            tempFile.delete();
                        } catch (Exception e2) {

                        }
                    }
                }
                else
                {
                    try {
                        // Moved before onDownloaded so listeners see the file at its final path;
                        // the decode that follows also caches the bitmap.
                        FileUtils.moveFile(tempFile, file);
                        if (listener != null)
                        {
                            listener.onDownloaded(url, file);
                        }
                        bitmap = decodeSampledBitmap( file,  options);
                    } catch (WavFormatException e) {
                        if (listener != null) {
                            listener.onError(url, file, "error moving download file to file");
                        }
                        connection.disconnect();
                        return null;
                    }
                }
            } catch (IOException e) {
                // On a read or write failure both streams are closed, the partial temp file is
                // removed and the listener gets one error; the method then falls through to
                // disconnect and returns null.
                if (listener != null)
                {
                    listener.onError(url, file, "error reading content from server");
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e2) {
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e2) {
                    }
                }
                if (tempFile != null && tempFile.exists() &&  tempFile.isFile())
                {
                    try {
                        tempFile.delete();
                    } catch (Exception e2) {

                    }
                }
            }
        } else {
            if (listener != null)
            {
                listener.onError(url, file,"error response code");
            }
        }


        // Reached after success, cancellation during the read, a non-200 status and read errors,
        // so the connection is closed on each of those paths.
        connection.disconnect();

        return bitmap;
    }
}
