/*
 * Downloads a URL into a local file over HttpURLConnection and reports start, progress, completion
 * or error to an optional listener. download parses the URL and passes it to downloadUrl with
 * 30-second timeouts. downloadUrl connects, accepts only HTTP 200, and streams the body to the
 * file in 10 KB chunks. Connection and transfer failures call onError, delete the file and throw
 * DownloadException. A non-200 status deletes the file and throws without calling onError.
 */
package com.teltania.android.app_core.api;

import com.teltania.android.app_core.api.ApiErrors.DownloadException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownloader {
    /**
     * All callbacks run synchronously on the thread that called download, in the order onStart,
     * then any onProgress calls, then either onComplete or onError.
     */
    public interface DownloadListener {
        public void onComplete(String url, File file);
        public void onError(String url, File file);
        public void onProgress(String url, File file, int percent);

        public void onStart(String url, File file);
    }


    /**
     * The listener may be null. A malformed URL reports onError and throws, but leaves any
     * existing file at localFile in place.
     */
    public static void download(String url, File localFile, DownloadListener listener) throws DownloadException {
        if (listener != null) {
            listener.onStart(url, localFile);
        }
        URL imgUrl = null;
        try {
            imgUrl = new URL(url);
        }
        catch (MalformedURLException e) {
            if (listener != null) {
                listener.onError(url, localFile);
            }
            throw new DownloadException(url, localFile, e);
        }
        // 30000 ms is 30 seconds each for connecting and for each read.
        downloadUrl(imgUrl, localFile, listener, 30000, 30000);
    }

    private static void downloadUrl(URL url, File file, DownloadListener listener, int connectTimeout, int readTimeout) throws DownloadException {
        int responseCode;

        // step 1: connect
        HttpURLConnection conn;
        InputStream responseStream = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
        }
        catch (IOException e) {
            if (listener != null) {
                listener.onError(url.toString(), file);
            }
            // No stream has been opened at this point, so this removes whatever file already sits
            // at that path, such as an earlier download.
            deleteFile(file);
            throw new DownloadException(url, file, e);
        }

        // step 2: get http response
        try {
            responseCode = conn.getResponseCode();
        }
        catch (IOException e) {
            if (listener != null) {
                listener.onError(url.toString(), file);
            }
            conn.disconnect();

            deleteFile(file);
            throw new DownloadException(url, file, e);
        }

        // Any status other than 200, for example 206 or 304, counts as a failure. The status code
        // is put in the exception message.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            conn.disconnect();

            deleteFile(file);
            throw new DownloadException(url.toString(), file,"HttpStateCode:" + responseCode);
        }

        // step 3: download content
        conn.getContentType();
        // getContentLength returns -1 when the server sends no length. The contentLength > 0 check
        // below then suppresses every onProgress call, although the download still completes.
        int contentLength = conn.getContentLength();

        FileOutputStream outStream = null;
        try {
            responseStream = conn.getInputStream();
            // Opening the stream truncates an existing file, so a partial earlier copy is replaced
            // rather than appended to.
            outStream = new FileOutputStream(file);

            byte[] buffer = new byte[1024*10];
            int totalBytes = 0;
            int bytesReaded;
            bytesReaded = responseStream.read(buffer);
            while (bytesReaded != -1) {
                totalBytes += bytesReaded;
                outStream.write(buffer, 0, bytesReaded);

                // Example: 20480 of 81920 bytes gives 25. Progress is reported after every chunk
                // of up to 10 KB when the content length is known.
                double percent = (double)totalBytes*100.0 / (double)contentLength;
                if (listener != null && contentLength > 0) {
                    listener.onProgress(url.toString(), file, (int)percent);
                }
                bytesReaded = responseStream.read(buffer);
            }

            // The output is closed before onComplete so the listener sees a fully written file.
            // The finally block closes it again.
            outStream.close();


            // step 4: clean & exit
            responseStream.close();
            if (listener != null) {
                listener.onComplete(url.toString(), file);
            }
        }
        catch (IOException e) {
            if (listener != null) {
                listener.onError(url.toString(), file);
            }
            deleteFile(file);
            throw new DownloadException(url, file, e);
        }
        finally {
            if (outStream != null) {
                try { outStream.close(); } catch (IOException ignored) { }
            }
            if (responseStream != null) {
                try { responseStream.close(); } catch (IOException ignored) { }
            }
            conn.disconnect();
        }

    }

    /**
     * Null paths, missing paths and directories are skipped. Exceptions and the boolean result of
     * delete are both ignored, so a file that cannot be removed stays silently.
     */
    static void deleteFile(File file) {
        if (file == null) return;
        if (!file.exists()) return;
        if (!file.isFile()) return;
        try {
            file.delete();
        }
        catch (Exception e) {
            //ignore errors
        }
    }
}
