/*
 * Loads a site's metadata off the main thread and reports the outcome through a listener. The
 * constructor stores the site id in a params object, and start() hands that object to execute().
 * doInBackground looks the site up locally and asks the server for its metadata, passing the
 * stored sync tag. onPostExecute then turns the numeric result code into one listener callback,
 * and skips it when the listener is null.
 */
package com.teltania.android.app_core.task;

import android.os.AsyncTask;

import com.teltania.android.app_core.api.ApiErrors;
import com.teltania.android.app_core.api.SiteApi;
import com.teltania.android.app_core.dao.SiteDao;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.util.Logger;

public class SiteMetaLoadTask extends AsyncTask<SiteMetaLoadTask.SiteMetaLoadParams, Object, SiteMetaLoadTask.SiteMetaLoadResult> {
    /**
     * May be null; each callback in onPostExecute checks it first.
     */
    SiteMetaLoadListener listener = null;

    class SiteMetaLoadParams {
        int siteId;
    }
    /**
     * Built by the constructor and passed to execute() by start(), so start() may run only once
     * per instance, as an AsyncTask executes a single time.
     */
    SiteMetaLoadParams params = null;
    class SiteMetaLoadResult {
        int resultCode;
        int totalCount;
        int pendingCount;
        Site site;
        SiteMetaLoadParams params;
    }

    public interface SiteMetaLoadListener {
        void onSiteLoaded(int siteId, Site site);
        void onSiteLoadError(int siteId);
        void onNetworkError(int siteId);
        void onStatusUpdate(int siteId, int total, int pending);
        void onSiteNotFound(int siteId);
    }

    public SiteMetaLoadTask(int siteId, SiteMetaLoadListener listener) {
        params = new SiteMetaLoadParams();
        params.siteId = siteId;
        this.listener = listener;
    }

    @Override
    protected SiteMetaLoadResult doInBackground(SiteMetaLoadParams... siteMetaLoadParams) {
        // Only the first argument is read; start() passes exactly one.
        SiteMetaLoadParams params = siteMetaLoadParams[0];
        int siteId = params.siteId;

        SiteMetaLoadResult result = new SiteMetaLoadResult();
        result.params = params;

        // A site missing from local storage ends the task with RESULT_SITE_NOT_FOUND before any
        // network call is made.
        Site site = SiteDao.getSite(siteId);
        if (site == null) {
            result.resultCode = RESULT_SITE_NOT_FOUND;
            return result;
        } else {
            try {
                // The sync tag lets the server answer not-modified. That answer arrives as
                // NotModifiedException and maps to RESULT_NO_MODIFIED, while any other
                // ApiException maps to RESULT_NETWORK_ERROR.
                Site siteMeta = SiteApi.loadSiteMeta(site.getSiteId(), site.getSyncTag());
                result.resultCode = RESULT_SUCCESS;
                result.site = siteMeta;
                return result;
            } catch (ApiErrors.NotModifiedException e) {
                result.resultCode = RESULT_NO_MODIFIED;
                return result;
            } catch (ApiErrors.ApiException e) {
                result.resultCode = RESULT_NETWORK_ERROR;
                return result;
            }
        }
    }

    @Override
    protected void onPostExecute(SiteMetaLoadResult result) {
        // Runs on the main thread; RESULT_NO_MODIFIED is reported through onSiteLoadError rather
        // than a callback of its own.
        if (result.resultCode == RESULT_NETWORK_ERROR) {
            if (listener != null) {
                listener.onNetworkError(result.params.siteId);
            }
        } else if (result.resultCode==RESULT_NO_MODIFIED) {
            if (listener != null) {
                listener.onSiteLoadError(result.params.siteId);
            }
        } else if (result.resultCode==RESULT_SITE_NOT_FOUND) {
            if (listener != null) {
                listener.onSiteNotFound(result.params.siteId);
            }
        } else if (result.resultCode==RESULT_SITE_SYNCING) {
            if (listener != null) {
                listener.onStatusUpdate(result.params.siteId, result.totalCount, result.pendingCount);
            }
        } else if (result.resultCode==RESULT_SUCCESS) {
            if (listener != null) {
                listener.onSiteLoaded(result.params.siteId, result.site);
            }
        }

    }

    /**
     * Result codes carried in SiteMetaLoadResult.resultCode and matched by equality in
     * onPostExecute, so each value must stay distinct.
     */
    static final int RESULT_SUCCESS = 0;
    static final int RESULT_SITE_SYNCING = 3;
    static final int RESULT_NETWORK_ERROR = 4;
    static final int RESULT_SITE_NOT_FOUND = 5;
    static final int RESULT_NO_MODIFIED = 2;


    public void start() {
        Logger.info("SiteMetaLoadTask", "startTask");
        execute(params);
    }
}
