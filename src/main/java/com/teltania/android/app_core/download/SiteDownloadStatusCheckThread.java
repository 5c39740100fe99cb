/*
 * Polls one site's download on its own thread until the download succeeds, fails or the thread is
 * cancelled, and reports to an optional Handler. It follows the same two stages as
 * SiteDownloadManager. While only a download id is known it polls queryDownloadState and scales
 * progress into 0–90; once a work id is known it polls getWorkerStatus and moves progress from 91
 * to 99. Polls are 500 ms apart. Progress, failure and success go out as messages 80001, 80002 and
 * 80003, each with the Site as obj. The volatile fields let other threads call cancel() and read
 * the thread's state.
 */
package com.teltania.android.app_core.download;

import android.os.Handler;
import android.os.Message;

import com.teltania.android.app_core.dao.SiteDao;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.util.Logger;

import java.util.concurrent.ExecutionException;

public class SiteDownloadStatusCheckThread extends Thread {
    /**
     * Set by cancel(). The loop reads it once per pass, so a poll that is already under way
     * finishes first, and a cancelled thread skips the final reporting.
     */
    volatile boolean cancelled = false;
    volatile boolean running = false;
    // 0 not started, 1 running, 2 succeeded, 3 failed
    volatile int status = 0;
    /**
     * Loaded in the constructor and null when SiteDao has no such site. Its rating, modified time
     * and extra info hold the download state, download id and work id, and priority holds the
     * progress.
     */
    Site site;

    /**
     * Counts worker-running polls up to a cap of 9, so the reported progress climbs 91, 92 and so
     * on, then holds at 99.
     */
    int pollCount = 0;

    /**
     * May be null; then the thread only updates the Site and writes to the log.
     */
    Handler handler;

    public SiteDownloadStatusCheckThread(int siteId) {
        this(null, siteId);
    }

    public SiteDownloadStatusCheckThread(Handler handler, int siteId) {
        // The site is read on the thread that constructs this object, not inside run().
        site = SiteDao.getSite(siteId);
        this.handler = handler;
    }

    /**
     * Sets status 3 and resets the in-memory site to the to-be-downloaded state before sending
     * 80002, so the handler sees the reset values. Nothing is written to SiteDao here.
     */
    private void onDownloadFail() {
        Logger.debug("SiteDownloadStatusCheckThread", "onDownloadFail, siteId:" + site.getSiteId());
        status = 3;
        site.setRating(0);
        site.setModifiedTime(0);
        site.setExtraInfo("");
        if (handler != null) {
            Message m = new Message();
            m.what = 80002;
            m.obj = site;
            handler.sendMessage(m);
        }
    }

    /**
     * Progress is kept in priority. The same Site object goes out with every message, so a handler
     * that reads it later may see a newer value.
     */
    private void updateProgress(int progress) {
        site.setPriority(progress);
        if (handler != null) {
            Message m = new Message();
            m.what = 80001;
            m.obj = site;
            handler.sendMessage(m);
        }
    }

    /**
     * Rating 10 marks the site as downloaded; the thread status becomes 2 and 80003 is sent.
     */
    private void onDownloadSuccess() {
        Logger.debug("SiteDownloadStatusCheckThread", "onDownloadSuccess, siteId:" + site.getSiteId());
        status = 2;
        site.setRating(10);
        site.setModifiedTime(0);
        site.setExtraInfo("");
        if (handler != null) {
            Message m = new Message();
            m.what = 80003;
            m.obj = site;
            handler.sendMessage(m);
        }
    }

    public void cancel() {
        cancelled = true;
    }

    public int getStatus() {
        return status;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isRunning() {
        return running;
    }


    @Override
    public void run() {
        Logger.debug("SiteDownloadStatusCheckThread", "start running,threadId:" + getId());

        // The constructor found no such site; status stays 0 and running is never set.
        if (site==null) {
            return;
        }

        status = 1;
        running = true;
        pollCount = 0;

        // site status 2: downloading
        if (site.getRating() == 2) {
            // If either id is missing from the copy loaded at construction, the site is reloaded,
            // because the ids may have been stored after this thread was created.
            if (site.getModifiedTime() <= 0 || site.getExtraInfo().isEmpty()) {
                Site latestSite = SiteDao.getSite(site.getSiteId());
                if (latestSite == null) {
                    running = false;
                    return;
                }
                site.setRating(latestSite.getRating());
                site.setExtraInfo(latestSite.getExtraInfo());
                site.setModifiedTime(latestSite.getModifiedTime());
            }

            // Each pass either returns with a result or ends at the 500 ms sleep; the loop also
            // ends if a reload leaves a rating other than 2.
            while(site.getRating() == 2 && !cancelled) {
                // A download id is needed; zero or a negative value fails at once in the else
                // branch.
                if (site.getModifiedTime() > 0) {
                    if (!(site.getExtraInfo().isEmpty())) {
                        //使用worker上报结果
                        try {
                            // Blocks on WorkManager for each poll.
                            int workerStatus = SiteDownloadManager.getInstance().getWorkerStatus(site.getExtraInfo());
                            switch(workerStatus) {
                                case 12:
                                    Logger.debug("SiteDownloadStatusCheckThread",
                                            "DownloadProgressCheckerThread RUNNING, STATE_WORK_FAIL, siteId:"
                                                    + site.getSiteId() + ",threadId:" + getId());
                                    onDownloadFail();
                                    running = false;
                                    return;
                                case 13:
                                    Logger.debug("SiteDownloadStatusCheckThread",
                                            "DownloadProgressCheckerThread RUNNING, STATE_WORK_SUCCESS, siteId:"
                                                    + site.getSiteId() + ",threadId:" + getId());
                                    onDownloadSuccess();
                                    running = false;
                                    return;
                                case 11:
                                    Logger.debug("SiteDownloadStatusCheckThread",
                                            "DownloadProgressCheckerThread RUNNING, STATE_WORK_RUNNING, siteId:"
                                                    + site.getSiteId() + ",threadId:" + getId());
                                    if (pollCount < 9) {
                                        pollCount++;
                                    }
                                    updateProgress(90+pollCount);
                                    break;
                                // A worker WorkManager doesn't know counts as a failure, which
                                // matches the reset in SiteDownloadManager.
                                case 10:
                                    Logger.debug("SiteDownloadStatusCheckThread",
                                            "DownloadProgressCheckerThread RUNNING, STATE_WORK_UNKNOWN, siteId:"
                                                    + site.getSiteId() + ",threadId:" + getId());
                                    onDownloadFail();
                                    running = false;
                                    return;
                            }
                        } catch (ExecutionException e) {
                            // An execution error is only printed; the thread sleeps and polls
                            // again.
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            // Interruption ends the thread without notifying the handler.
                            running = false;
                            return;
                        }
                    } else {
                        // This local variable shadows the status field, so this branch leaves the
                        // thread's status unchanged.
                        DownloadStatus status = SiteDownloadManager.getInstance().queryDownloadState(site.getModifiedTime());
                        switch (status.getSiteId()) {
                            case 3:
                                //更新状态为下载成功
                                Site s = SiteDao.getSite(site.getSiteId());
                                if (s!=null) {
                                    site.setRating(s.getRating());
                                    site.setModifiedTime(s.getModifiedTime());
                                    site.setPriority(90);
                                    site.setExtraInfo(s.getExtraInfo());
                                } else {
                                    running = false;
                                    return;
                                }
                                Logger.debug("SiteDownloadStatusCheckThread",
                                        "DownloadProgressCheckerThread RUNNING, STATE_DOWNLOAD_SUCCESS, siteId:"
                                                + site.getSiteId() + ",workerid:" + s.getExtraInfo() +",threadId:" + getId());
                                break;
                            case 2:
                                //更新进度到失败，退出
                                Logger.debug("SiteDownloadStatusCheckThread",
                                        "DownloadProgressCheckerThread RUNNING, STATE_DOWNLOAD_FAIL, siteId:"
                                                + site.getSiteId() + ",threadId:" + getId());
                                onDownloadFail();
                                running = false;
                                return;
                            case 1:
                                //更新进度，0.9*progress
                                int progress = Math.round(((float)(status.getStatus() * 0.9f)));
                                updateProgress(progress);
                                Logger.debug("SiteDownloadStatusCheckThread",
                                        "DownloadProgressCheckerThread RUNNING, STATE_DOWNLOAD_RUNNING, siteId:"
                                                + site.getSiteId() + ",progress:"+progress+"%,threadId:" + getId());
                                break;
                            case 0:
                                //更新进度到失败，退出循环
                                Logger.debug("SiteDownloadStatusCheckThread",
                                        "DownloadProgressCheckerThread RUNNING, STATE_DOWNLOAD_UNKNOWN, siteId:"
                                                + site.getSiteId() + ",threadId:" + getId());
                                onDownloadFail();
                                running = false;
                                return;
                        }
                    }

                    try {
                        // The sleep sets the polling interval; an interrupt here also ends the
                        // thread without a report.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        running = false;
                        return;

                    }
                } else {
                    //更新进度到失败，退出
                    Logger.debug("SiteDownloadStatusCheckThread",
                            "DownloadProgressCheckerThread RUNNING, empty download id, siteId:"
                                    + site.getSiteId() + ",threadId:" + getId());
                    onDownloadFail();
                    running = false;
                    return;
                }
            }
        }

        // Reached when the loop ends without returning, or when the rating was not 2 to begin
        // with. A cancelled thread reports nothing.
        if (!cancelled) {
            // site status 10: downloaded
            if (site.getRating() == 10) {
                Logger.debug("SiteDownloadStatusCheckThread",
                        "DownloadProgressCheckerThread RUNNING, STATUS_DOWNLOADED, siteId:"
                                + site.getSiteId() + ",threadId:" + getId());
                onDownloadSuccess();
            }
            // site status 0: to be downloaded
            if (site.getRating() == 0) {
                // Rating 0 reports failure; any rating other than 0 or 10 reports nothing.
                Logger.debug("SiteDownloadStatusCheckThread",
                        "DownloadProgressCheckerThread RUNNING, Download Failed, siteId:"
                                + site.getSiteId() + ",threadId:" + getId());
                onDownloadFail();
            }
        }

        // Cleared here and before each early return made after it was set.
        running = false;
    }
}
