/*
 * Downloads a site's file in the background as a WorkManager worker: it reads the destination path
 * and site id from the input data, fetches the site meta first, then streams the HTTP body into
 * the local file. While streaming it publishes PROGRESS values that climb toward 100. Most
 * outcomes end in finishWithFailure or finishWithSuccess, which log and record a network_download
 * user event. The exception is an I/O error during streaming on an early run, which returns a
 * retry instead.
 */
package com.teltania.android.app_core.download;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.teltania.android.app_core.model.UserEvent;
import com.teltania.android.app_core.site.model.Site;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.teltania.android.app_core.api.SiteApi;

import com.teltania.android.app_core.dao.SiteDao;

import com.teltania.android.app_core.userevent.UserEventManager;

import com.teltania.android.app_core.util.Logger;

public class DownloadWorker extends Worker {

    public DownloadWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
        //定义进度数据，比较简单，直接用INT型数
        Data progressData = new Data.Builder().putInt("PROGRESS", 0).build();
        setProgressAsync(progressData);
    }



    @Override
    @NonNull
    public ListenableWorker.Result doWork() {
        long startTime = System.currentTimeMillis();

        String urlString;
        String localFile;
        String result;

        localFile = getInputData().getString("KEY_DESTINATION");
        int siteId = getInputData().getInt("SITE_ID", 0);
        urlString = SiteApi.getSignedSiteUrl(siteId);
        // 0 is the default when SITE_ID is absent from the input, so a missing id ends here as a
        // failure.
        if (siteId == 0) {
            return finishWithFailure(siteId, urlString, startTime, "fail:invalid site id");
        }

        Logger.debug("DownloadWorker", "start worker, running attempt:" + getRunAttemptCount());
        Logger.debug("DownloadWorker", "download file from: " + urlString);

        Site site = SiteDao.getSite(siteId);
        //先下载站点meta文件，如果失败，直接放弃
        try {
            SiteApi.loadSiteMeta(site.getSiteId(), null);
            setProgressAsync(new Data.Builder().putInt("PROGRESS",1).build());
        } catch (Exception ex) {
            Logger.exception("DownloadWorker", "failed downloading siteMeta", ex);
            return finishWithFailure(siteId, urlString, startTime, "fail:querySiteMeta");
        }


        // This static setting applies to every HttpURLConnection in the process, not only this
        // one.
        HttpURLConnection.setFollowRedirects(true);

        HttpURLConnection conn;
        try {
            URL url =  new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
        } catch (Exception ex) {
            Logger.exception("DownloadWorker", "exception", ex);
            return finishWithFailure(siteId, urlString, startTime, "fail:" + ex);
        }

        // A timeout during connect fails the work, but a read timeout inside the copy loop below
        // goes through the retry path.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.setInstanceFollowRedirects(true);
        try {
            conn.connect();
        } catch (IOException ex) {
            Logger.exception("DownloadWorker", "connection exception", ex);
            return finishWithFailure(siteId, urlString, startTime, "fail:" + ex);
        }

        int responseCode=200;
        try {
            responseCode = conn.getResponseCode();
            Logger.debug("DownloadWorker", "http response code:" + responseCode);
            // Only an exact 200 is accepted, so other success codes such as 206 also fail without
            // retry.
            if (responseCode != 200) {
                Logger.error("DownloadWorker", "http fail, status code:" + responseCode);
                conn.disconnect();
                return finishWithFailure(siteId, urlString, startTime, "fail:httpStatus:" + responseCode);
            }
        } catch (IOException ex) {
            Logger.error("DownloadWorker", "http fail getting response code" + ex);
            conn.disconnect();
            return finishWithFailure(siteId, urlString, startTime, "fail:" + ex);
        }

        FileOutputStream fileOutputStream;
        try {
            // Opening the stream creates or truncates the destination file before any byte is
            // read.
            fileOutputStream = new FileOutputStream(localFile);
        } catch (FileNotFoundException ex) {
            Logger.exception("DownloadWorker", "exception", ex);
            conn.disconnect();
            return finishWithFailure(siteId, urlString, startTime, "fail:" + ex);
        }

        try {
            int fileSize = conn.getContentLength();
            Logger.debug("DownloadWorker", "file size:" + fileSize);
            InputStream inputStream = conn.getInputStream();

            byte[] buffer = new byte[1024 * 1024];
            int len;
            long currentProgress=0;
            int oldPercent = 0;
            while ((len = inputStream.read(buffer)) > -1) {
                fileOutputStream.write(buffer, 0, len);
                currentProgress += len;
                // Scaling by 99 and then adding 1 keeps the published value at most 100; e.g. with
                // fileSize 200 MB, after 100 MB progress is round(49.5)=50 and 51 is published.
                long progress =  Math.round((99.0*currentProgress)/fileSize);; //99%完成

                // This publishes only when progress is at least the last published value; e.g.
                // with oldPercent 51 a progress of 50 is skipped and 51 publishes 52. With
                // oldPercent starting at 0, the first chunk always publishes.
                if (((int) progress+1-oldPercent) >= 1) {
                    //如果下载进度有1%的提高，更新一下进度
                    setProgressAsync(new Data.Builder().putInt("PROGRESS", (int) progress + 1).build());
                    oldPercent = (int)progress+1;
                }
            }
            inputStream.close();
            Logger.debug("DownloadWorker", "download saved to: " + localFile);
            // Integer division reports whole MiB, so 5.9 MiB appears as 5mb.
            result = "success:fileSize:" + currentProgress / 1024 / 1024 + "mb";

            return finishWithSuccess(siteId, urlString, startTime, localFile, result);
        } catch (IOException ex) {
            Logger.exception("DownloadWorker", "exception", ex);
            // WorkManager counts run attempts from 0, so runs 0 and 1 retry and the third run
            // fails.
            if (getRunAttemptCount() < 2) {
                return ListenableWorker.Result.retry();
            }
            else {
                return finishWithFailure(siteId, urlString, startTime, "fail:retry attempted:" + getRunAttemptCount());
            }
        } finally {
            conn.disconnect();
            try {
                fileOutputStream.close();
            } catch (IOException e) {
                /*ignore*/
            }
        }
    }


    /**
     * Unlike success, failure also calls SiteDao.clearSiteDownload for the site.
     */
    ListenableWorker.Result finishWithFailure(int siteId, String urlString, long startTime, String errorMessage) {
        Logger.debug("DownloadWorker", "worker failed:" + errorMessage);
        reportDownloadEvent(urlString, startTime, errorMessage);
        SiteDao.clearSiteDownload(siteId);
        return ListenableWorker.Result.failure();
    }

    ListenableWorker.Result finishWithSuccess(int siteId, String urlString, long startTime, String localFile, String message) {
        Logger.debug("DownloadWorker", "worker success, siteId:" + siteId + ", file saved to:" + localFile);
        reportDownloadEvent(urlString, startTime, message);
        // These output keys hand the saved path, the signed URL and the site id to whatever
        // consumes this work's result.
        return ListenableWorker.Result.success(new Data.Builder()
                .putString("LOCAL_URI", localFile)
                .putString("DOWNLOAD_URL", urlString)
                .putInt("SITE_ID", siteId)
                .build());
    }


    void reportDownloadEvent(String url, long startTime, String result) {
        // The event stores the URL as target, the elapsed milliseconds since doWork started as
        // text in target2, and the result message in target3.
        UserEvent userEvent = new UserEvent();
        userEvent.setEventName("network_download");
        userEvent.setTarget2(Long.toString(System.currentTimeMillis() - startTime));
        userEvent.setTarget(url);
        userEvent.setTarget3(result);
        UserEventManager.getInstance().addEvent(userEvent);
    }
}
