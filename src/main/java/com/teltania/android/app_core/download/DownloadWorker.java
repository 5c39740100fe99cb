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

import repository.SiteRepository;

import network.SiteUrls;

import analytics.Analytics;

import logging.AppLogger;

/**
 * Downloads a site's meta file and then its package to KEY_DESTINATION, publishing PROGRESS from 0
 * to 100 and reporting every outcome as a network_download event.
 */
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
        urlString = SiteUrls.INSTANCE.getUrl(siteId);
        // 0 is what getInt returns when SITE_ID is absent, so it is treated as no site.
        if (siteId == 0) {
            return finishWithFailure(siteId, urlString, startTime, "fail:invalid site id");
        }

        AppLogger.debug("DownloadWorker", "start worker, running attempt:" + getRunAttemptCount());
        AppLogger.debug("DownloadWorker", "download file from: " + urlString);

        Site site = SiteRepository.getSite(siteId);
        //先下载站点meta文件，如果失败，直接放弃
        try {
            SiteUrls.INSTANCE.downloadMeta(site.getMetaUrl(), site.getMetaFile());
            setProgressAsync(new Data.Builder().putInt("PROGRESS",1).build());
        } catch (Exception ex) {
            AppLogger.exception("DownloadWorker", "failed downloading siteMeta", ex);
            return finishWithFailure(siteId, urlString, startTime, "fail:querySiteMeta");
        }


        HttpURLConnection.setFollowRedirects(true);

        HttpURLConnection conn;
        try {
            URL url =  new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
        } catch (Exception ex) {
            AppLogger.exception("DownloadWorker", "exception", ex);
            return finishWithFailure(siteId, urlString, startTime, "fail:" + ex);
        }

        // Each limit is 5 seconds; the read timeout applies to each read call, not to the whole
        // download.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.setInstanceFollowRedirects(true);
        try {
            conn.connect();
        } catch (IOException ex) {
            AppLogger.exception("DownloadWorker", "connection exception", ex);
            return finishWithFailure(siteId, urlString, startTime, "fail:" + ex);
        }

        int responseCode=200;
        try {
            responseCode = conn.getResponseCode();
            AppLogger.debug("DownloadWorker", "http response code:" + responseCode);
            if (responseCode != 200) {
                AppLogger.error("DownloadWorker", "http fail, status code:" + responseCode);
                return finishWithFailure(siteId, urlString, startTime, "fail:httpStatus:" + responseCode);
            }
        } catch (IOException ex) {
            AppLogger.error("DownloadWorker", "http fail getting response code" + ex);
            conn.disconnect();
            return finishWithFailure(siteId, urlString, startTime, "fail:" + ex);
        }

        FileOutputStream fileOutputStream;
        try {
            fileOutputStream = new FileOutputStream(localFile);
        } catch (FileNotFoundException ex) {
            AppLogger.exception("DownloadWorker", "exception", ex);
            conn.disconnect();
            return finishWithFailure(siteId, urlString, startTime, "fail:" + ex);
        }

        try {
            int fileSize = conn.getContentLength();
            AppLogger.debug("DownloadWorker", "file size:" + fileSize);
            InputStream inputStream = conn.getInputStream();

            byte[] buffer = new byte[1024 * 1024];
            int len;
            long currentProgress=0;
            int oldPercent = 0;
            while ((len = inputStream.read(buffer)) > -1) {
                fileOutputStream.write(buffer, 0, len);
                currentProgress += len;
                // Maps bytes read onto 1..100, because the meta step already reported 1. For
                // example, 100 MB of a 200 MB file gives round(49.5) = 50, published as 51, and
                // the last chunk gives 100.
                long progress =  Math.round((99.0*currentProgress)/fileSize);; //99%完成

                // True once progress reaches oldPercent, so after the first chunk an update is
                // sent only when the percentage rises by at least one point.
                if (((int) progress+1-oldPercent) >= 1) {
                    //如果下载进度有1%的提高，更新一下进度
                    setProgressAsync(new Data.Builder().putInt("PROGRESS", (int) progress + 1).build());
                    oldPercent = (int)progress+1;
                }
            }
            inputStream.close();
            AppLogger.debug("DownloadWorker", "download saved to: " + localFile);
            // Integer division truncates, so 1,572,864 bytes reports as "1mb".
            result = "success:fileSize:" + fileSize / 1024 / 1024 + "mb";

            return finishWithSuccess(siteId, urlString, startTime, localFile, result);
        } catch (IOException ex) {
            AppLogger.exception("DownloadWorker", "exception", ex);
            // Run attempts count from 0, so a transfer error is retried on the first two runs
            // only; failures before the transfer never retry.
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


    ListenableWorker.Result finishWithFailure(int siteId, String urlString, long startTime, String errorMessage) {
        AppLogger.debug("DownloadWorker", "worker failed:" + errorMessage);
        reportDownloadEvent(urlString, startTime, errorMessage);
        // Every failure path resets the site's download status before returning failure.
        SiteRepository.updateDownloadStatus(siteId, 0, "");
        return ListenableWorker.Result.failure();
    }

    ListenableWorker.Result finishWithSuccess(int siteId, String urlString, long startTime, String localFile, String message) {
        AppLogger.debug("DownloadWorker", "worker success, siteId:" + siteId + ", file saved to:" + localFile);
        reportDownloadEvent(urlString, startTime, message);
        // These keys are the only output data; failure and retry carry none.
        return ListenableWorker.Result.success(new Data.Builder()
                .putString("LOCAL_URI", localFile)
                .putString("DOWNLOAD_URL", urlString)
                .putInt("SITE_ID", siteId)
                .build());
    }


    void reportDownloadEvent(String url, long startTime, String result) {
        UserEvent userEvent = new UserEvent();
        userEvent.setType("network_download");
        // Duration spans the whole run, including the meta download.
        userEvent.setDuration(Long.toString(System.currentTimeMillis() - startTime));
        userEvent.setUrl(url);
        userEvent.setMessage(result);
        Analytics.getInstance().track(userEvent);
    }
}
