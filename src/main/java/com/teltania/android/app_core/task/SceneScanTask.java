/*
 * Runs a scene scan on its own thread. It submits the type, target id, location and image through
 * SceneScanApi, then polls the returned task id every two seconds until progress reaches 100 or a
 * cancel is requested. Each stage is reported through ScanListener: onStarted, onTaskSubmitted,
 * onPollingStarted, then onProgress for each poll. The run ends in onCompleted, onCancelled,
 * onSubmitFailed, onEmptyTaskId or onPollFailed. All callbacks come from the worker thread, not
 * the main thread, so listeners must switch threads before touching views.
 */
package com.teltania.android.app_core.task;

import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.teltania.android.app_core.api.ApiErrors;
import com.teltania.android.app_core.api.SceneScanApi;

import java.io.File;
import java.util.ArrayList;

public class SceneScanTask implements Runnable {
    int sceneType=0;
    int targetId=0;
    Location location=null;
    File imageFile = null;
    Thread thread = null;
    /**
     * Volatile because cancel sets it from another thread while run reads it between polls.
     */
    volatile boolean cancelled = false;
    ScanListener listener = null;

    public interface ScanListener {
        void onStarted();
        void onTaskSubmitted(String taskId);
        void onSubmitFailed();
        void onPollingStarted(String taskId);
        void onProgress(String taskId, int progress);
        void onPollFailed(String taskId);
        void onCompleted(String taskId, ArrayList<Integer> result, long consumed);
        void onEmptyTaskId();
        void onCancelled(String taskId);
    }
    SceneScanTask(int sceneType, int targetId, Location location, File imageFile, ScanListener listener) {
        this.sceneType = sceneType;
        this.targetId = targetId;
        this.location = location;
        this.imageFile = imageFile;
        this.listener = listener;
        this.cancelled = false;
    }

    public static SceneScanTask startScan(int sceneType, int targetId, Location location, File imageFile, ScanListener listener) {
        SceneScanTask r = new SceneScanTask(sceneType, targetId, location, imageFile, listener);

        r.startThread();
        return r;
    }

    /**
     * Only sets the flag, which takes effect at the next check in run. A submit in progress still
     * finishes, and a sleeping poll loop reacts within about two seconds plus one query.
     */
    public void cancel() {
        cancelled = true;
    }
    public void notifyCancelled(String taskId) {
        if (listener != null) {
            listener.onCancelled(taskId);
        }
    }

    public void notifyEmptyTaskId() {
        if (listener != null) {
            listener.onEmptyTaskId();
        }
    }
    public void notifyPollFailed(String taskId) {
        if (listener!=null) {
            listener.onPollFailed(taskId);
        }
    }
    public void notifyTaskCreated(String taskId) {
        if (listener!=null) {
            listener.onPollingStarted(taskId);
        }
    }
    public void notifyCompleted(String taskId, ArrayList<Integer> result, long time) {
        if (listener != null) {
            listener.onCompleted(taskId, result, time);
        }
    }

    public void notifyProgress(String taskId, int progress) {
        if (listener != null) {
            listener.onProgress(taskId, progress);
        }
    }
    public void notifySubmitFailed() {
        if (listener != null) {
            listener.onSubmitFailed();
        }
    }

    public void notifyStarted() {
        if (listener != null) {
            listener.onStarted();
        }
    }

    public void notifySubmitted(String taskId) {
        if (listener != null) {
            listener.onTaskSubmitted(taskId);
        }
    }
    void startThread() {
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void run() {
        notifyStarted();

        long startTime = System.currentTimeMillis();
        String taskId = null;
        try {
            taskId = SceneScanApi.submitSceneScan(sceneType, targetId, location, imageFile);
            // Fires before the empty-id check, so listeners may get onTaskSubmitted with an empty
            // or null id.
            notifySubmitted(taskId);
        } catch (ApiErrors.ApiException2 e) {
            Log.e("SceneScanTask","error submit scene scan task", e);
            notifySubmitFailed();
            return;
        }
        if (TextUtils.isEmpty(taskId)) {
            Log.e("SceneScanTask", "empty scene scan task id retrieved");
            notifyEmptyTaskId();
            return;
        }

        // Reports onPollingStarted; notifyTaskCreated forwards to that callback.
        notifyTaskCreated(taskId);
        ArrayList<Integer> result = new ArrayList<Integer>();
        int progress = 0;
        // the cancel flag as seen when the polling loop stopped
        boolean wasCancelled = cancelled;
        // Cancel is read once before the first sleep and then after each query, so a cancel during
        // submit skips polling entirely.
        while (!wasCancelled && progress<100) {
            try {
                // An interrupt during the sleep ends the scan as a poll failure, not as a cancel.
                Thread.currentThread().sleep(2000);
            } catch (InterruptedException e) {
                Log.e("SceneScanTask","error calling thread sleep");
                notifyPollFailed(taskId);
                return;
            }
            try {
                // The same result list is passed to every query and is later handed to
                // onCompleted.
                progress = SceneScanApi.queryScanTaskResult(taskId, result);
                notifyProgress(taskId, progress);
            } catch (ApiErrors.InvalidCouponException e) {
                Log.e("SceneScanTask","error checking task status");
                notifyPollFailed(taskId);
                return;
            } catch (ApiErrors.ApiException3 e) {
                Log.e("SceneScanTask","error checking task status");
                notifyPollFailed(taskId);
                return;
            }
            wasCancelled = cancelled;
        }
        if (wasCancelled) {
            notifyCancelled(taskId);
            // The server-side cancel is attempted after the listener has been told, and its errors
            // are ignored.
            if (!TextUtils.isEmpty(taskId)) {
                try {
                    SceneScanApi.cancelSceneScanTask(taskId);
                } catch (ApiErrors.InvalidCouponException e) {
                } catch (ApiErrors.ApiException3 e) {
                }
            }
            return;
        } else {
            // Elapsed time counts from before submission, so it includes the upload and every poll
            // interval.
            notifyCompleted(taskId, result, System.currentTimeMillis() - startTime);
        }
    }
}
