/*
 * Handles DownloadManager completion broadcasts by looking up the finished download's row by id. A
 * successful file is handed to SiteDownloadManager's site package worker with its local URI. On
 * failure, every site linked to that download id is found, its download id is cleared, and one
 * "download_fail" user event is recorded per site. Other statuses are only logged.
 */
package com.teltania.android.app_core.broadcastreceiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.dao.SiteDao;
import com.teltania.android.app_core.download.SiteDownloadManager;
import com.teltania.android.app_core.model.UserEvent;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.userevent.UserEventManager;
import com.teltania.android.app_core.util.Logger;

import java.util.ArrayList;

public class DownloadReceiver extends BroadcastReceiver {
    private DownloadManager downloadManager = null;
    /**
     * Fetched from the application context once per receiver instance, on its first broadcast (a
     * receiver declared in the manifest may be made before the application has started).
     */
    private DownloadManager getDownloadManager() {
        if (downloadManager == null)
            downloadManager = (DownloadManager)AppContext.getInstance().getApp().getSystemService(Context.DOWNLOAD_SERVICE);
        return downloadManager;
    }
    /**
     * Records target = siteId, target2 = url and target3 = "reason:" + reason. For example, reason
     * "x" becomes "reason:x", and the empty reason set by onReceive becomes "reason:".
     */
    void reportDownloadFailure(int siteId, String url, String reason){
        {
            UserEvent event = new UserEvent();
            event.setEventName("download_fail");
            event.setTarget(siteId);
            event.setTarget2(url);
            event.setTarget3("reason:" +reason);
            UserEventManager.getInstance().addEvent(event);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the extra yields -1, and the query below then filters on that id.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);


        Logger.debug("DownloadReceiver","broadcast received:" + intent.getAction() + ", downloadId:" + downloadId + ",thread:" + Thread.currentThread().getName());
        if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);

            Cursor c = getDownloadManager().query(query);
            // An empty cursor, meaning the id has no row, skips all handling; the cursor is still
            // closed at the end.
            if(c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int localUri = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                int status = c.getInt(columnIndex);
                String localUriStr = c.getString(localUri);
                Logger.debug("DownloadReceiver","DownloadManager status:" + status + ",localUri:" + localUriStr);
                switch(status){
                    case DownloadManager.STATUS_SUCCESSFUL:
                        Logger.debug("DownloadReceiver","DownloadManager successful, id:" + downloadId + ", start the sitePackageWorker");
                        // The local URI string is passed exactly as DownloadManager reports it,
                        // and may be null.
                        SiteDownloadManager.getInstance().startSitePackageWorker(downloadId, localUriStr);
                        break;
                    case DownloadManager.STATUS_FAILED:
                        String reason = c.getString(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                        // Null reason and URI are replaced with "" so the log line and each event
                        // carry empty text rather than "null".
                        if(reason==null) {
                            reason = "";
                        }
                        String url = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
                        if(url==null){
                            url = "";
                        }
                        // The sites are read before clearDownloadId runs, so the list still holds
                        // the sites tied to this id when the failure events are built. All of them
                        // get the same url and reason.
                        Logger.error("DownloadReceiver","DownloadManager failed, id:" + downloadId + ",reason:" + reason + ",uri:" + url);
                        {
                            //1。查询
                            ArrayList<Site> sites = SiteDao.getSitesByDownloadId(downloadId);
                            //2。清除downloadId
                            SiteDao.clearDownloadId(downloadId);
                            //3。报告多个site下载失败
                            for(Site s : sites){
                                reportDownloadFailure(s.getSiteId(),url,reason);
                            }
                        }

                        break;
                    default:
                        // Any other status, such as pending, running or paused, is logged and
                        // nothing else is done.
                        Logger.debug("DownloadReceiver","DownloadManager other, id:" + downloadId);
                        break;
                }
            }
            // The cursor is closed whether or not a row was found, but only for
            // ACTION_DOWNLOAD_COMPLETE intents, since no query is made for other actions.
            c.close();
        }
    }
}
