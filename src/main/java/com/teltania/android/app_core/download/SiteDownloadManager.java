/*
 * Downloads a site's offline package in two stages: the system DownloadManager fetches the file,
 * then a WorkManager job (SitePackageWorker) processes it. startDownload enqueues the download and
 * stores its id through SiteDao.setDownloading. Once a finished download is found,
 * startSitePackageWorker enqueues the worker and stores its work id against that download id.
 * synchronizeDownloads walks the sites SiteDao reports as pending and checks the worker if a work
 * id is stored, otherwise the download. It resets the site through SiteDao.clearSiteDownload when
 * the download or worker is failed or missing. On Site, getModifiedTime holds the download id and
 * getExtraInfo the work id.
 */
package com.teltania.android.app_core.download;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.api.SiteApi;
import com.teltania.android.app_core.util.Digests;
import com.teltania.android.app_core.dao.SiteDao;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.util.PostFiles;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

public class SiteDownloadManager {
    /**
     * Created when the class loads, and the field initializers below read AppContext, so the app
     * must already be set in AppContext before this class is first used.
     */
    private static SiteDownloadManager instance = new SiteDownloadManager();
    private LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(AppContext.getInstance().getApp());
    private DownloadManager downloadManager = (DownloadManager)AppContext.getInstance().getApp().getSystemService(Context.DOWNLOAD_SERVICE);

    private SiteDownloadManager() {

    }

    public static SiteDownloadManager getInstance() {
        return instance;
    }


    /**
     * The broadcast goes only to receivers registered with LocalBroadcastManager in this process,
     * and it carries the site id under SITE_ID.
     */
    private void broadcastDownloadStart(int siteId) {
        Intent localIntent = new Intent("ACTION_REPORT_SITE_PACKAGE_DOWNLOAD_STATUS_START");
        localIntent.putExtra("SITE_ID", siteId);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Synchronized with startDownload, so a sync pass and a new enqueue never interleave. The
     * interrupt check lets a pass stop between sites; checkSiteDownload re-sets the flag when a
     * worker lookup is interrupted.
     */
    public synchronized void synchronizeDownloads() {
        Logger.debug("SiteDownloadManager", "synchronizing downloading site status");
        List<Site> downloadingSites = SiteDao.getPendingSites();
        for (Site s: downloadingSites) {
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            Logger.debug("SiteDownloadManager", "downloading site found, siteId:" + s.getSiteId() + ",title:" + s.getName() + ",downloadId:"+s.getModifiedTime() + ",workId:" + s.getExtraInfo());
            checkSiteDownload(s);
        }
    }

    /**
     * The stored ids decide the check: with neither id the site is reset; with a work id the
     * worker's state decides; with only a download id the DownloadManager row decides. The setters
     * change only this in-memory Site; the stored row is reset by clearSiteDownload.
     */
    private void checkSiteDownload(Site site) {
        // Download id 0 and an empty work id leave nothing to track, so the site goes back to the
        // to-be-downloaded state.
        if ((site.getModifiedTime() == 0 && site.getExtraInfo().isEmpty() )) {
            Logger.debug("SiteDownloadManager", "downloading site with no download id nor workerId, reset site status to be downloaded, siteId:" + site.getSiteId());
            site.setRating(0);
            site.setModifiedTime(0);
            site.setExtraInfo("");
            SiteDao.clearSiteDownload(site.getSiteId());
        } else if (!site.getExtraInfo().isEmpty()) {
            Logger.debug("SiteDownloadManager", "downloading site with workerId, check the worker status, siteId:" + site.getSiteId());
            try {
                // Blocks until WorkManager answers and returns one of the 10–13 codes from
                // getWorkerStatus.
                int status = SiteDownloadManager.getInstance().getWorkerStatus(site.getExtraInfo());

                switch(status) {
                    // getWorkerStatus also maps CANCELLED to 12, so a cancelled worker resets the
                    // site as well.
                    case 12: // worker failed
                        site.setRating(0);
                        site.setModifiedTime(0);
                        site.setExtraInfo("");
                        Logger.debug("SiteDownloadManager", "site package worker failed, reset site status to be downloaded, siteId:" + site.getSiteId());
                        SiteDao.clearSiteDownload(site.getSiteId());
                        break;
                    case 13: // worker succeeded
                        Logger.debug("SiteDownloadManager", "site package worker succeeded, leave as it is, siteId:" + site.getSiteId());
                        break;
                    case 11: // worker running
                        Logger.debug("SiteDownloadManager", "site package worker is running, leave as it is, siteId:" + site.getSiteId());
                        break;
                    // getWorkerStatus returns 10 when WorkManager has no WorkInfo for the id or
                    // reports a state outside the listed ones.
                    case 10: // worker not found
                        site.setRating(0);
                        site.setModifiedTime(0);
                        site.setExtraInfo("");
                        Logger.debug("SiteDownloadManager", "site package worker not found, reset site status to be downloaded, siteId:" + site.getSiteId());
                        SiteDao.clearSiteDownload(site.getSiteId());
                        break;
                }
            } catch (ExecutionException e) {
                // After an execution failure the site is left as it is and is checked again on the
                // next sync.
                Logger.error("SiteDownloadManager", "site package worker status check exception, siteId:" + site.getSiteId(), e);
            } catch (InterruptedException e) {
                Logger.error("SiteDownloadManager", "site package worker status check exception, siteId:" + site.getSiteId(), e);
                // Restores the interrupt flag so that synchronizeDownloads stops before the next
                // site.
                Thread.currentThread().interrupt();
            }

        } else {
            Logger.debug("SiteDownloadManager", "downloading site with no workerId, check the download task status, siteId:" + site.getSiteId());
            DownloadStatus downloadStatus = queryDownloadState(site.getModifiedTime());
            // The cases follow the 0–3 state codes that queryDownloadState builds.
            switch (downloadStatus.getSiteId()) {
                case 0: // download task not found
                    Logger.debug("SiteDownloadManager", "site package download task not found, reset site status to be downloaded, siteId:" + site.getSiteId());
                    site.setRating(0);
                    site.setModifiedTime(0);
                    site.setExtraInfo("");
                    SiteDao.clearSiteDownload(site.getSiteId());
                    break;
                case 3: // download succeeded
                    Logger.debug("SiteDownloadManager", "site package download succeeded, start site package worker for site, siteId:" + site.getSiteId());
                    // Passes the download id and the finished file's local URI. The work id is
                    // then stored against that download id, so the next sync takes the worker
                    // branch for this site.
                    SiteDownloadManager.getInstance().startSitePackageWorker(site.getModifiedTime(), downloadStatus.getMessage());
                    break;
                case 2: // download failed
                    Logger.debug("SiteDownloadManager", "site package download failed, reset site status to be downloaded, siteId:" + site.getSiteId());
                    site.setRating(0);
                    site.setModifiedTime(0);
                    site.setExtraInfo("");
                    SiteDao.clearSiteDownload(site.getSiteId());
                    break;
                // Pending and paused downloads also arrive here, because queryDownloadState maps
                // both to 1.
                case 1: // download running
                    Logger.debug("SiteDownloadManager", "site package download is running, leave as it is, siteId:" + site.getSiteId());
                    break;
            }
        }
    }

    /**
     * Throws SiteNotFoundException when SiteDao has no site with this id. Returns the
     * DownloadManager id, which is also stored as the site's download id. The start broadcast is
     * sent before the enqueue.
     */
    public synchronized long startDownload(int siteId) throws SiteNotFoundException {
        Site site = SiteDao.getSite(siteId);
        if (site == null) {
            throw new SiteNotFoundException();
        }


        String strUrl = SiteApi.getSignedSiteUrl(siteId);
        broadcastDownloadStart(siteId);

        // Packages go into a DOWNLOAD folder under the external cache root, which is created on
        // first use.
        File dirdownload = new File(PostFiles.getExternalCacheRoot(), "DOWNLOAD");
        if (!dirdownload.exists()) {
            dirdownload.mkdirs();
        }
        // The file name is a digest of a fixed prefix plus the site id, so each site has one fixed
        // path and a repeat download of the same site writes to the same file.
        File downloadFile = new File(dirdownload, Digests.digest("KD_SITE_PACKAGE_" + site.getSiteId()));


        Logger.debug("SiteDownloadManager", "download site package, url:" + strUrl + ",to:" + downloadFile.toString());

        // The notification is shown, and metered and roaming networks are allowed, so the download
        // is not held back for an unmetered connection.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(strUrl))
                .setTitle("口袋导游:"+site.getName())
                .setDescription("景点语音讲解离线包")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationUri(Uri.fromFile(downloadFile))
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true);


        // This id is what queryDownloadState later filters on.
        long enqueue = downloadManager.enqueue(request);
        SiteDao.setDownloading(site.getSiteId(), enqueue);
        Logger.debug("SiteDownloadManager", "download manager enqueue, id:" + enqueue);

        // mark the site as downloading
        site.setRating(2);
        // These setters change only this local Site: rating 2 marks it as downloading and the
        // modified time holds the download id.
        site.setModifiedTime(enqueue);

        return enqueue;
    }

    // Download state: 0 unknown, 1 running, 2 failed, 3 succeeded
    DownloadStatus queryDownloadState(long downloadId) {
        // These defaults (state 0, empty URI, progress 0) are returned when the cursor has no row
        // for the id, so an unknown download id reads as not found.
        String localUri = "";
        int status = 0;
        int progress = 0;
        DownloadManager.Query downloadQuery = new DownloadManager.Query();
//set the query filter to our previously Enqueued download
        downloadQuery.setFilterById(downloadId);

//Query the download manager about downloads that have been requested.
        Cursor cursor= downloadManager.query(downloadQuery);
        if(cursor.moveToFirst()){
            //column for status
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int columnProgress = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            int columnTotal = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            int columnLocalUri = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
            int currentStatus = cursor.getInt(columnIndex);
            long currentProgress = cursor.getLong(columnProgress);
            long total = cursor.getLong(columnTotal);

            localUri = cursor.getString(columnLocalUri);

            // Pending, paused and running all map to 1, but only paused and running compute a
            // progress value.
            switch(currentStatus){
                case DownloadManager.STATUS_FAILED:
                    status = 2;
                    break;
                case DownloadManager.STATUS_PENDING:
                    status = 1;
                    break;
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_RUNNING: {
                    status = 1;
                    // The percent is computed on longs so large byte counts cannot overflow. For
                    // example, 300 of 1200 bytes gives 300*100/1200 = 25. A total that is not
                    // positive skips the division.
                    if (total > 0) {
                        progress = (int) (currentProgress * 100 / total);
                    }
                    break;
                }

                case DownloadManager.STATUS_SUCCESSFUL:
                    status = 3;
                    progress = 100;
                    break;
                // Any other status code falls back to 0, which callers treat as a download that
                // was not found.
                default:
                    status = 0;

            }
        }

        DownloadStatus downloadStatus = new DownloadStatus(status, localUri, progress);
        cursor.close();
        return downloadStatus;
    }

    // Worker state: 10 unknown, 11 running, 12 failed, 13 succeeded
    int getWorkerStatus(String workId) throws ExecutionException, InterruptedException {
        // Starts at 10 (unknown) and keeps that value when WorkManager returns no WorkInfo for the
        // id.
        int ret = 10;
        // The stored work id must be a UUID string, as written by startSitePackageWorker.
        ListenableFuture<WorkInfo> future = WorkManager.getInstance(AppContext.getInstance().getApp()).getWorkInfoById(UUID.fromString(workId));
        // get() blocks the calling thread until the lookup completes, so this should not run on
        // the main thread.
        WorkInfo status = future.get();
        if (status != null) {
            Logger.debug("SiteDownloadManager", "worker status:" + status);
            if (status.getState() == WorkInfo.State.FAILED)
            {
                ret = 12;
            } else if (status.getState() == WorkInfo.State.SUCCEEDED) {
                ret = 13;
            } else if (status.getState() == WorkInfo.State.CANCELLED) {
                // A cancelled worker counts as failed.
                ret = 12;
            }  else if (status.getState() == WorkInfo.State.BLOCKED
                    || status.getState() == WorkInfo.State.ENQUEUED
                    || status.getState() == WorkInfo.State.RUNNING) {
                // Blocked, enqueued and running all count as running; any other state keeps 10.
                ret = 11;
            }
        }
        return ret;
    }

    /**
     * Enqueues one SitePackageWorker whose only input is the local URI, then stores the new work
     * id against downloadId through SiteDao.setDownloadWorkId.
     */
    public void startSitePackageWorker(long downloadId, String localUri) {
        Logger.debug("SiteDownloadManager", "startSitePackageWorkerFromDownloadId, downloadId:" + downloadId + ",localUri:" + localUri);

        // Empty constraints add no network, battery or storage requirement before the worker runs.
        Constraints constraints = new Constraints.Builder()
                .build();

        Data input = new Data.Builder()
                .putString("LOCAL_URI", localUri)
                .build();



        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SitePackageWorker.class)
                .setInputData(input)
                .setConstraints(constraints)
                .addTag("sitePackageDownloadWorkerV2")
                .build();


        // The request id is fixed when the request is built, so storing it after the enqueue still
        // records the id of the job that was enqueued.
        WorkManager.getInstance(AppContext.getInstance().getApp()).enqueue(request);
        Logger.debug("SiteDownloadManager", "sitePackageWorker enqueued, id:" + request.getId().toString());
        SiteDao.setDownloadWorkId(downloadId, request.getId().toString());
    }



}
