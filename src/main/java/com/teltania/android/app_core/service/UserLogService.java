/*
 * Stores user events as individual JSON files in a "log" folder under the app's files directory
 * and later uploads them in one batch. An ACTION_LOG intent carries a parcelable UserEvent that
 * saveUserEvent writes to its own log_<millis>.json file. An ACTION_UPLOAD intent triggers
 * uploadUserEvents, which reads the matching files into a list, sends it through UserEventApi and
 * then empties the folder. onStartCommand runs before the worker thread sees an intent: it records
 * each upload's start id in taskId and stamps it on the intent, so that when several uploads are
 * queued only the newest one actually runs. IntentService handles intents one at a time, so saves
 * and uploads do not run at the same moment.
 */
package com.teltania.android.app_core.service;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.api.UserEventApi;
import com.teltania.android.app_core.api.ApiErrors.ApiException2;
import com.teltania.android.app_core.model.UserEvent;
import com.teltania.android.app_core.util.NetworkUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class UserLogService extends IntentService {
    /**
     * Start id of the most recent ACTION_UPLOAD intent, written in onStartCommand and compared in
     * onHandleIntent; older queued uploads see a mismatch and do nothing.
     */
    int taskId=0;

    public UserLogService()
    {
        super("UserLogService");
    }

    /**
     * Removes every entry in the log folder, whatever its name, and returns quietly when the
     * folder is missing because listFiles then yields null.
     */
    void deleteLogFiles()
    {
        File logPath = new File(AppContext.getInstance().getApp().getFilesDir() + File.separator + "log");
        File[] logFiles = logPath.listFiles();
        if (logFiles==null)
            return;
        ArrayList<JSONObject> userEventList = new ArrayList<JSONObject>();
        for(File file : logFiles) {
            file.delete();
        }
    }
    /**
     * Files are deleted only after uploadUserEvents returns without throwing, so an ApiException2,
     * JSONException or IOException leaves them on disk for the next upload.
     */
    void uploadUserEvents()
    {


        if (NetworkUtils.isNetworkAvailable()) {
            try {
                ArrayList<JSONObject> userEventList = loadUserEvents();
                Log.d("UserLogService", "start uploading user event, count:" + userEventList.size());
                // An empty folder, or one holding only unparseable files, makes no network call.
                if (userEventList.size() > 0) {
                    UserEventApi.uploadUserEvents(userEventList);
                    deleteLogFiles();
                }
            } catch (ApiException2 e)
            {
                Log.e("UserLogService", "uploading filed:", e);
            } catch (JSONException e)
            {
                Log.e("UserLogService", "uploading filed:", e);
            } catch (IOException e)
            {
                Log.e("UserLogService", "uploading filed:", e);
            }
        }
        else
        {
            Log.d("UserLogService", "Network is not enabled, ignore user event upload");
        }


    }

    /**
     * Any IOException while reading a file aborts the whole load and reaches the caller; a JSON
     * parse failure skips only that file.
     */
    ArrayList<JSONObject> loadUserEvents() throws IOException, JSONException
    {
        String log_filename_prefix = "log_";
        String log_filename_suffix = ".json";

        File logPath = new File(AppContext.getInstance().getApp().getFilesDir() + File.separator + "log");
        File[] logFiles = logPath.listFiles();
        ArrayList<JSONObject> userEventList = new ArrayList<JSONObject>();
        if (logFiles==null)
            return userEventList;
        for(File file : logFiles)
        {
            if (file.isFile()) {
                String filename = file.getName();
                // The name must start with "log_" and contain ".json" after its first character:
                // "log_123.json" is accepted, "old_log_1.json" and "log_123.txt" are not.
                if (filename.indexOf(log_filename_prefix) == 0 && filename.indexOf(log_filename_suffix) > 0) {

                    BufferedReader asciiReader = new BufferedReader(new FileReader(file));

                    String str = "";
                    String line = "";
                    while ((line = asciiReader.readLine()) != null) {
                        // Lines are joined without separators, which still parses because JSON
                        // does not depend on line breaks between tokens.
                        str = str + line;
                    }
                    asciiReader.close();
                    try {
                        JSONObject jsonObj = new JSONObject(str);
                        userEventList.add(jsonObj);
                    } catch (Exception e) {
                        // The unparseable file stays in the folder and is removed with the rest
                        // after the next successful upload.
                        Log.e("UserLogService", "error loading user event file", e);
                    }
                }
            }
        }
        return userEventList;
    }

    void saveUserEvent(UserEvent event) throws IOException, JSONException
    {
        File logPath = new File(AppContext.getInstance().getApp().getFilesDir().getAbsolutePath() + File.separator + "log");
        if (! logPath.exists())
        {
            logPath.mkdirs();

        }

        // The name is built from the current time in milliseconds, so each call writes a new file
        // that loadUserEvents will pick up.
        File logFile = new File(logPath.getAbsolutePath()+ File.separator + "log_"+System.currentTimeMillis()+".json");

        JSONObject jsonObj = event.toJson();
        String userJson = jsonObj.toString();

        BufferedReader reader = new BufferedReader(new StringReader(userJson));
        BufferedWriter writer = new BufferedWriter(new FileWriter(logFile));

        try {
            char [] buf = new char[1024];
            int numRead = 0;

            while ((numRead = reader.read(buf)) != -1){

                writer.write(buf, 0, numRead);
            }

            writer.flush();
        } finally {
            // Closing the writer in finally flushes and releases the file even when a write fails.
            writer.close();
            reader.close();
        }


    }
    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        if ("ACTION_UPLOAD".equals(action))
        {
            // An intent without the extra reads as 0.
            int id = intent.getIntExtra("taskid", 0);
            if (id==taskId)
            {
                uploadUserEvents();
            }
        }
        else
        if ("ACTION_LOG".equals(action))
        {
            UserEvent event = intent.getParcelableExtra("EVENT");
            try
            {
                saveUserEvent(event);
            }
            catch (IOException e)
            {
                Log.d("UserLogService", "error logging", e);
            }
            catch (JSONException e)
            {
                Log.d("UserLogService", "error logging", e);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("ACTION_UPLOAD".equals(intent.getAction()))
        {
            taskId = startId;
            // The start id travels on the intent so that onHandleIntent can tell whether a newer
            // upload arrived while this one was queued.
            intent.putExtra("taskid", startId);

        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public ComponentName startService(Intent service) {
        return super.startService(service);

    }
}
