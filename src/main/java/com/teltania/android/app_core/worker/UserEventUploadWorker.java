/*
 * Reads each pending user event file as one JSON object and uploads all of them in a single
 * request, then removes the files once the request succeeds. A failed upload asks WorkManager to
 * retry with the files left in place. With no files, or none that can be read, the worker reports
 * success.
 */
package com.teltania.android.app_core.worker;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.teltania.android.app_core.api.UserEventApi;
import com.teltania.android.app_core.api.ApiErrors.ApiException2;
import com.teltania.android.app_core.userevent.UserEventManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

import org.json.JSONObject;

public class UserEventUploadWorker extends Worker {
    public UserEventUploadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        ArrayList<File> files = UserEventManager.getInstance().getPendingFiles();
        Log.d("UserEventUploadWorker","start uploading user event, count:" + files.size());
        if (files.size()>0) {
            ArrayList<JSONObject> evts = new ArrayList<>();
            for(File f : files) {
                try {
                    BufferedReader reader = new BufferedReader(
                            new FileReader(f));
                    String line = "";
                    String content = "";
                    while ((line = reader.readLine()) != null) {
                        // Lines are joined without separators; JSON treats line breaks outside
                        // strings as whitespace, so the parsed object is the same.
                        content += line;
                    }
                    reader.close();
                    JSONObject jsonObject = new JSONObject(content);
                    evts.add(jsonObject);
                } catch (Exception e) {
                    // A file that cannot be read or parsed is skipped, and the remaining files are
                    // still loaded and uploaded.
                    Log.e("UserEventUploadWorker", "error loading user event file", e);
                }
            }
            if (evts.size()>0) {
                try {
                    UserEventApi.uploadUserEvents(evts);
                    // The whole pending list is passed for removal, including any file skipped
                    // during loading.
                    UserEventManager.getInstance().removeUploadedFiles(files);
                } catch (ApiException2 e) {
                    Log.e("UserEventUploadWorker", "uploading filed:", e);
                    // Retry leaves every file in place, so the next attempt reads and sends the
                    // same events again.
                    return Result.retry();
                }
            }
        }
        return Result.success();
    }
}
