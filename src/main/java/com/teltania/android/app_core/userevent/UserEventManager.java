/*
 * Collects user events as JSON files in the app's files/log folder and schedules
 * UserEventUploadWorker to send them. addEvent stamps each event with network and last-known
 * location and writes it to its own log_ file. It then adds that file to the shared pending list
 * and enqueues upload work under one unique name: at once when 20 files are pending, otherwise
 * after a minute. getPendingFiles and removeUploadedFiles let an uploader read the list and drop
 * the files it has sent. The list is rebuilt from disk when the singleton is created, so files
 * left from an earlier run are picked up; every method that touches it locks the instance.
 */
package com.teltania.android.app_core.userevent;

import android.location.Location;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.util.Digests;
import com.teltania.android.app_core.model.UserEvent;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.util.NetworkUtils;
import com.teltania.android.app_core.worker.UserEventUploadWorker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class UserEventManager {
    /**
     * Created lazily by getInstance; the constructor needs AppContext to already hold the
     * application.
     */
    private static UserEventManager instance;

    private File logDir;

    /*
     * All log files pending to be uploaded to backend
     */
    private ArrayList<File> pendingFiles;

    /**
     * Shared by every upload request, so the work runs only while a network connection is
     * available.
     */
    private Constraints constraints;

    private UserEventManager() {
        Constraints.Builder builder = new Constraints.Builder();
        builder.setRequiredNetworkType(NetworkType.CONNECTED);
        constraints = builder.build();

        //Create user event log folder
        File local = AppContext.getInstance().getApp().getFilesDir();
        logDir = new File(local.getAbsolutePath()+ File.separator+"log");
        if (!logDir.exists()) {
            // A failed mkdirs is only logged; listFiles then returns null and the pending list
            // starts empty.
            boolean ret = logDir.mkdirs();
            if (!ret) {
                Logger.warn("UserEventManager","failed to create log dir:"+logDir.getAbsolutePath());
            }
        }

        pendingFiles = findPendingFiles();
        Logger.debug("UserEventManager", pendingFiles.size()+" pending user events found");
    }
    /**
     * Synchronized, so concurrent first calls build a single instance.
     */
    public static synchronized UserEventManager getInstance() {
        if (instance==null) {
            instance = new UserEventManager();
        }
        return instance;
    }

    /**
     * Load all pending files from user event log folder
     */
    private  ArrayList<File> findPendingFiles() {
        ArrayList<File> results = new ArrayList<>();
        File[] files = logDir.listFiles();
        if (files==null) {
            return results;
        }
        for (File file: files) {
            if (file.isFile()){
                String filename = file.getName();
                // Accepts plain files whose name starts with log_ and contains .json after the
                // first character, such as log_123_ab.json. Subfolders are ignored silently, and
                // other files are logged but left on disk.
                if (filename.indexOf("log_")==0 && filename.indexOf(".json")>0) {
                    results.add(file);
                } else {
                    Logger.debug("UserEventManager", "invalid user event log file :"+filename);
                }
            }
        }
        return results;
    }

    private File saveEventToFile(UserEvent event) throws IOException, JSONException {
        // The name is log_, the current time in milliseconds and an MD5 of the user id (0 with no
        // user), event name, latitude, longitude and location time. addEvent fills the location
        // before calling this, so the digest covers it. Two matching events in the same
        // millisecond get the same name, and the later one overwrites the earlier.
        String sid = (AppContext.getInstance().getUser()==null?0:AppContext.getInstance().getUser().getUserId())+"_"+event.getEventName()+"_"
                +event.getLatitude()+"_"+event.getLongitude()
                +"_"+event.getLocationTime();
        final String digest = Digests.md5(sid);
        String filename = "log_"+System.currentTimeMillis()+"_"+digest+".json";
        File file = new File(logDir,filename);

        Reader in = null;
        Writer out = null;

        // The JSON text is copied through a 1024-char buffer, and both streams are closed even if
        // writing fails.
        JSONObject json = event.toJson();
        in = new BufferedReader(new StringReader(json.toString()));
        out = new BufferedWriter(new FileWriter(file));

        try {
            int c;
            char[] buffer = new char[1024];
            while ((c = in.read(buffer)) != -1) {
                out.write(buffer, 0, c);
            }
            out.flush();
        } finally {
            out.close();
            in.close();
        }
        return file;
    }

    public synchronized ArrayList<File> getPendingFiles() {
        // Returns a copy, so a caller can iterate while addEvent keeps appending.
        return new ArrayList<File>(pendingFiles);
    }

    public void addEvent(UserEvent event) {
        // The whole body runs under the instance lock, which it shares with the other list
        // methods.
        synchronized (this) {
            //Fill network information to event
            final AppContext context = AppContext.getInstance();
            String networkType = "unknown";
            String networkSubType = "n/a";
            // Code 1 adds the Wi-Fi name and code 2 the mobile network name after the slash. 0, 10
            // and any other code keep n/a, giving for example No connection/n/a or unknown/n/a.
            int type = NetworkUtils.getNetworkType();
            switch (type) {
                case 1:
                    networkType = "Wifi";
                    networkSubType = NetworkUtils.getWifiName(context.getApp());
                    break;
                case 2:
                    networkType = "Cellular";
                    networkSubType = NetworkUtils.getMobileNetworkName();
                    break;
                case 0:
                    networkType = "No connection";
                    break;
                case 10:
                    networkType = "unknown";
                    break;
            }
            event.setNetwork(networkType + "/" + networkSubType);

            //Fill GPS information to event
            Location lastLocation = context.getSyncManager().getLatestLocation();
            // Without a known location all four fields are zero, so the file name digest then
            // differs only by user and event name.
            if (lastLocation!=null) {
                event.setLatitude(lastLocation.getLatitude());
                event.setLongitude(lastLocation.getLongitude());
                event.setLocationAccuracy(Math.round(lastLocation.getAccuracy()));
                event.setLocationTime(lastLocation.getTime());
            } else {
                event.setLatitude(0.0);
                event.setLongitude(0.0);
                event.setLocationAccuracy(0);
                event.setLocationTime(0L);
            }
            try {
                // A save failure is logged and the event dropped, but upload work is still
                // scheduled below.
                File file = saveEventToFile(event);
                this.pendingFiles.add(file);
                Logger.debug("UserEventManager", "user event added: "+event.getEventName()
                        +", f:"+file.getName()+", pending #:"+pendingFiles.size());
            } catch (IOException e) {
                Logger.error("UserEventManager", "error saving user event to file", e);
            } catch (JSONException e) {
                Logger.error("UserEventManager", "error saving user event to file", e);
            }
            // At 20 or more pending files, REPLACE swaps any delayed request for one that runs as
            // soon as the network allows. Below that, KEEP leaves an already queued request alone,
            // so a steady stream of events does not keep pushing its one-minute delay back.
            if (pendingFiles.size()>=20) {
                OneTimeWorkRequest.Builder uploader = new OneTimeWorkRequest.Builder(UserEventUploadWorker.class);
                uploader.setConstraints(this.constraints);
                OneTimeWorkRequest upload = uploader.build();
                WorkManager.getInstance(AppContext.getInstance().getApp())
                        .enqueueUniqueWork("workerUserEventUploader", ExistingWorkPolicy.REPLACE, upload);
            } else {
                OneTimeWorkRequest.Builder uploader = new OneTimeWorkRequest.Builder(UserEventUploadWorker.class);
                uploader.setConstraints(this.constraints);
                uploader.setInitialDelay(1, TimeUnit.MINUTES);
                OneTimeWorkRequest upload = uploader.build();
                WorkManager.getInstance(AppContext.getInstance().getApp())
                        .enqueueUniqueWork("workerUserEventUploader", ExistingWorkPolicy.KEEP, upload);
            }
        }
    }

    public synchronized void removeUploadedFiles(ArrayList<File> uploaded) {
        // Files leave the list before deletion; one that fails to delete stays on disk and is
        // found again by findPendingFiles on the next start.
        this.pendingFiles.removeAll(uploaded);
        for (File file: uploaded) {
                if (!file.delete()) {
                    Logger.debug("UserEventManager", "failed to delete local user event file:"+file.getAbsolutePath());
                }
        }
    }

    public synchronized void uploadPending() {
        // Does nothing when the list is empty; otherwise it replaces any queued upload with an
        // undelayed one under the same unique name.
        if (pendingFiles.size()>0) {
            Logger.debug("UserEventManager", "uploadUserEvent");

            OneTimeWorkRequest.Builder uploader = new OneTimeWorkRequest.Builder(UserEventUploadWorker.class);
            uploader.setConstraints(this.constraints);
            OneTimeWorkRequest upload = uploader.build();
            WorkManager.getInstance(AppContext.getInstance().getApp())
                    .enqueueUniqueWork("workerUserEventUploader", ExistingWorkPolicy.REPLACE, upload);
        }
    }
}
