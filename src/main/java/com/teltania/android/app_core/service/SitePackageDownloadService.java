/*
 * Downloads and installs a site's tour package on the IntentService worker thread, one request at
 * a time. onStart records each requested Site and posts a start notification. onHandleIntent then
 * checks the database and runs startDownload, which gets a signed URL, downloads the package and
 * extracts it into the site directory. startDownload parses install.json and the optional hash,
 * qr, cat and sitemap JSON files into Scene and SiteMapPic objects and saves them through SiteDao.
 * Progress, failure and finish reach the UI as local broadcasts carrying the Site and as one
 * notification per site, and the site, progress, lastNotifyTime and progressTimer fields are
 * shared by the worker thread, the download listener and a Timer thread.
 */
package com.teltania.android.app_core.service;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.activity.MainContentActivity;
import com.teltania.android.app_core.api.ApiErrors;
import com.teltania.android.app_core.api.FileDownloader;
import com.teltania.android.app_core.api.SiteApi;
import com.teltania.android.app_core.dao.SiteDao;
import com.teltania.android.app_core.model.UserEvent;
import com.teltania.android.app_core.site.activity.SceneListActivity;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.site.model.SiteMapPic;
import com.teltania.android.app_core.userevent.UserEventManager;
import com.teltania.android.app_core.util.Crypto;
import com.teltania.android.app_core.util.FileUtils;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.util.PostFiles;
import com.teltania.android.app_core.util.ResourcePaths;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在线下载的景区游览包下载服务
 */
@Deprecated
public class SitePackageDownloadService extends IntentService {

    /**
     * Set in onCreate and cleared in onDestroy; every report method sends through it, so it must
     * be non-null whenever a download runs.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Intent action that both onStart and onHandleIntent react to; intents with any other action
     * are ignored apart from logging.
     */
    public static String DOWNLOAD_ACTION = "ACTION_DOWNLOAD_SITE";


    /**
     * Extra key under which the caller passes the Parcelable Site to download.
     */
    public static String SITE_EXTRA = "SITE";

    /**
     * Values sent as the CODE extra of the failure broadcast; only CODE_FAILED_DELETE makes
     * reportFailure also call ResourcePaths.removeSite.
     */
    public static int CODE_FAILED = 1;
    public static int CODE_FAILED_DELETE = 2;
    /**
     * Sent by onHandleIntent when the stored site already has rating 10, the value startDownload
     * and reportFinish set on a completed install.
     */
    public static int CODE_ALREADY_DOWNLOADED = 3;

    /**
     * Sites announced by onStart, keyed by site id, and removed again by reportFailure or
     * reportFinish; Hashtable methods are synchronized, and onStart and the report methods both
     * touch this table.
     */
    Hashtable<Integer, Site> sites = new Hashtable<Integer, Site>();
    /**
     * Time of the last progress broadcast in milliseconds; reportProgress drops reports closer
     * than 300 ms to it, and reportStart resets it to 0 so the next report always goes out.
     */
    long lastNotifyTime = 0;

    /**
     * The site being downloaded and its progress percentage, read by the download listener and by
     * the progress timer task as well as by startDownload.
     */
    Site site = null;
    int progress = 0;

    /**
     * Timer that creeps progress up after the download ends; it is cancelled by reportFailure,
     * reportFinish, onDestroy and before each new request.
     */
    Timer progressTimer = null;


    public SitePackageDownloadService() {
        super("SitePackageDownloadService");
    }

    /**
     * Turns the preference's special flag into 1 or 0; startDownload stores the value in the
     * site's map count once installation succeeds.
     */
    private int readSettingFlag() {
        return AppContext.getInstance().getPrefs().isSpecialFlagSet()?1:0;

    }






    /**
     * 开始下载
     */
    void startDownload() {
        // Local copy of the field, used for the rest of the install steps.
        Site site = this.site;

        int flag = readSettingFlag();

        progress =0;
        // A null URL means no signed package address could be obtained, and it is reported with
        // the network-failure message.
        String packageUrl = SiteApi.getSignedSiteUrl(site.getSiteId());
        Logger.debug("SitePackageDownloadService", "package url:" + packageUrl);
        if (packageUrl == null) {
            reportFailure(site, CODE_FAILED, getBaseContext().getString(R.string.service_site_package_download_fail_network));
            return;
        }
        // Progress starts at 10 once a URL exists; the download then maps onto the range 10 to 60.
        reportProgress(site, progress = 10);

        FileDownloader.DownloadListener listener = new FileDownloader.DownloadListener() {
            @Override
            public void onError(String url, File saveFile) {

            }

            @Override
            public void onStart(String url, File saveFile) {
            }

            @Override
            public void onComplete(String url, File saveFile) {
                // Moves the base from 10 to 60 once the file is fully downloaded, so the creeping
                // timer and later reports start from there.
                progress += 50;
            }

            @Override
            public void onProgress(String url, File saveFile, int progressPercent) {
                // Scales the download percentage into a 50-point range above the current base, for
                // example 40% with base 10 gives 10 + 40*50/100 = 30.
                advanceProgress(SitePackageDownloadService.this.site, SitePackageDownloadService.this.progress, 50, progressPercent);
            }
        };


        File downloadDir = new File(PostFiles.getExternalCacheRoot(), "DOWNLOAD");
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }
        // The millisecond timestamp suffix gives each download its own file in the cache DOWNLOAD
        // folder.
        File yxtPackageFile = new File(downloadDir, "XIFESCK" + Long.toString(System.currentTimeMillis()));
        try {
            FileDownloader.download(packageUrl, yxtPackageFile, listener);
        } catch (ApiErrors.DownloadException ex) {
            reportFailure(this.site, CODE_FAILED, getBaseContext().getString(R.string.service_site_package_download_fail_network));
            return;
        }




        // Replaces any timer still running; after a 500 ms delay the task adds 1 every 500 ms, so
        // from 60 it takes 39 ticks, about 19.5 s, to reach 99, unless reportFinish or
        // reportFailure cancels it first.
        if(progressTimer!=null)
            progressTimer.cancel();
        final Timer timer = new Timer();
        progressTimer = timer;

        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer stops itself at 99, so the bar never shows 100 before reportFinish,
                // and it clears progressTimer only if no newer timer has replaced it.
                if(progress!=99) {
                    progress ++;
                    reportProgress(SitePackageDownloadService.this.site, progress);
                } else {
                    timer.cancel();
                    if (progressTimer == timer)
                        progressTimer = null;
                }
            }
        }, 500, 500);


        File yxtPackDownloadDir = ResourcePaths.getSiteDir(site);
        ResourcePaths.deleteSiteFiles(site);
        try {
            // On any IOException, including an entry rejected for leaving the target folder, the
            // whole install fails with the unknown-failure message; the package file is deleted
            // only after a successful extraction.
            unzip(site, yxtPackageFile.getAbsolutePath(), yxtPackDownloadDir.getAbsolutePath(), progress, 20);
            yxtPackageFile.delete();
        } catch (IOException e) {
            Log.e("SitePackageDownloadService", "Error unzip package file", e);
            reportFailure(site, CODE_FAILED, getBaseContext().getString(R.string.service_site_package_download_fail_unkown));
            return;
        }


        // install.json is required: the site name, location, main audio and image and the sublist
        // of scenes all come from it.
        File installJsonFile = new File(yxtPackDownloadDir, "scene" +File.separator+"install.json");
        String json = "";
        ArrayList<Scene> scenes = new ArrayList<Scene>();
        //建立一张表，用于二维码、特征码关联后面加入的对应的scene
        Hashtable<Integer, Scene> sceneTable = new Hashtable<Integer, Scene>();

        // A missing install.json still pushes progress to 100 before the failure is reported.
        if (!installJsonFile.isFile() || !installJsonFile.exists()) {
            reportProgress(site, 100);
            reportFailure(site, CODE_FAILED, getBaseContext().getString(R.string.service_site_package_download_fail_unkown));
            return;
        } else {
            try {
                // Read through Crypto.openInputStream, the same opener unzip uses for the package,
                // then deleted once its bytes are in memory and decoded with the platform default
                // charset.
                InputStream is = Crypto.openInputStream(installJsonFile);
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                byte[] buf = new byte[10240];
                try {
                    int readed = is.read(buf);
                    while (readed != -1) {
                        os.write(buf, 0, readed);
                        readed = is.read(buf);
                    }
                } finally {
                    is.close();
                }
                os.flush();
                os.close();
                installJsonFile.delete();
                json = new String(os.toByteArray());
            } catch (IOException ex) {
                Log.e("SitePackageDownloadService", "Error reading install.json: " + installJsonFile.getAbsolutePath());
                reportFailure(site, CODE_FAILED, getBaseContext().getString(R.string.service_site_package_download_fail_unkown));
                return;
            } catch (RuntimeException ex) {
                Log.e("SitePackageDownloadService", "Error reading install.json: " + installJsonFile.getAbsolutePath());
                reportFailure(site, CODE_FAILED, getBaseContext().getString(R.string.service_site_package_download_fail_unkown));
                return;
            }

            if (TextUtils.isEmpty(json)) {
                Log.e("SitePackageDownloadService", "Empty package installion json: " + installJsonFile.getAbsolutePath());
                reportFailure(site, CODE_FAILED, getBaseContext().getString(R.string.service_site_package_download_fail_unkown));
                return;
            }

            // Each flag stays null when install.json lacks its key; later steps turn all of them
            // except enableSceneMap into 0 or 1 from what the package actually contains.
            Integer enableSceneMap = null;
            Integer enableSceneMapPic = null;
            Integer enableCategory = null;
            Integer enableAGCode = null;
            Integer enableSceneScan = null;

            Scene mainScene = null;
            try {
                JSONObject jsonObj = new JSONObject(json);
                Log.d("SitePackageDownloadService", "install.json:" + json);
                if(jsonObj.has("enable_scene_map")){
                    enableSceneMap =jsonObj.getInt("enable_scene_map");
                    Log.d("SitePackageDownloadService","enable scene map:"+enableSceneMap);
                }
                if(jsonObj.has("enable_scene_map_pic")){
                    enableSceneMapPic = jsonObj.getInt("enable_scene_map_pic");
                    Log.d("SitePackageDownloadService","enable scene map pic:"+enableSceneMapPic);
                }
                if(jsonObj.has("has_ag_code")){
                    enableAGCode =jsonObj.getInt("has_ag_code");
                    Log.d("SitePackageDownloadService","enable ag code:"+enableAGCode);
                }
                if(jsonObj.has("has_category")){
                    enableCategory =jsonObj.getInt("has_category");
                    Log.d("SitePackageDownloadService","enable category:"+enableCategory);
                }
                if(jsonObj.has("enable_scene_scan")){
                    enableSceneScan =jsonObj.getInt("enable_scene_scan");
                    Log.d("SitePackageDownloadService","enable scehe scan:"+enableSceneScan);
                }

                // The site itself becomes scene id 0 with the site id as its type; every required
                // key read with getString, getDouble or getJSONArray throws JSONException when
                // absent and fails the install.
                mainScene = new Scene();
                mainScene.setId(0);
                mainScene.setType(site.getSiteId());
                mainScene.setNameCn(jsonObj.getString("name"));

                if(!jsonObj.isNull("ename")){
                    mainScene.setNameEn(jsonObj.getString("ename"));
                }
                mainScene.setLatitude(jsonObj.getDouble("lat"));
                mainScene.setLongitude(jsonObj.getDouble("lng"));
                //主景点音频路径，如果是个文件的，则不需要处理，否则，需要把site id加上
                String mainAudioPath = jsonObj.getString("audio");
                File audioFile = new File(yxtPackDownloadDir, "scene"+File.separator + mainAudioPath);

                // If the path does not name an existing file under scene/, the site id and an
                // underscore are put before the file name, so "audio/main.mp3" for site 42 becomes
                // "audio/42_main.mp3"; a path with no slash, a leading slash or a trailing slash
                // is kept as it is.
                if(audioFile.exists() && audioFile.isFile()){
                    mainScene.setRegion(mainAudioPath);
                } else {
                    int index = mainAudioPath.lastIndexOf("/");
                    if(index>0 && index<mainAudioPath.length()-1) {
                        String prefix = mainAudioPath.substring(0, index+1);
                        String path = mainAudioPath.substring(index+1);
                        mainAudioPath = prefix + site.getSiteId() + "_" + path;
                    }
                    mainScene.setRegion(mainAudioPath);
                }

                //主景点照片路径
                String mainPhotoPath =jsonObj.getString("img");
                File mainPhotoFile = new File(yxtPackDownloadDir, "scene"+File.separator + mainPhotoPath);
                if(mainPhotoFile.exists() && mainPhotoFile.isFile()){
                    mainScene.setAddress(mainPhotoPath);
                } else {
                    int index = mainPhotoPath.lastIndexOf("/");
                    if(index>0 && index<mainPhotoPath.length()-1) {
                        String prefix = mainPhotoPath.substring(0, index+1);
                        String path = mainPhotoPath.substring(index+1);
                        mainPhotoPath = prefix + site.getSiteId() + "_" + path;
                    }
                    mainScene.setAddress(mainPhotoPath);
                }
                scenes.add(mainScene);
                sceneTable.put(mainScene.getId(), mainScene);


                JSONArray subscenes = jsonObj.getJSONArray("sublist");

                boolean hasAGCode = false;

                // Sub-scenes keep their audio and image paths unchanged; discount goes into the
                // thumbnail URL and featured == 1 marks the scene as a favourite.
                for (int i = 0; i < subscenes.length(); i++) {
                    JSONObject oneSubScene = (JSONObject) subscenes.get(i);
                    Scene newSubScene = new Scene();
                    newSubScene.setId(oneSubScene.getInt("subid"));
                    newSubScene.setType(site.getSiteId());
                    newSubScene.setNameCn(oneSubScene.getString("name"));
                    if(!oneSubScene.isNull("ename")){
                        newSubScene.setNameEn(oneSubScene.getString("ename"));
                    }
                    newSubScene.setRegion(oneSubScene.getString("audio"));
                    newSubScene.setAddress(oneSubScene.getString("img"));
                    newSubScene.setLatitude(oneSubScene.getDouble("lat"));
                    newSubScene.setLongitude(oneSubScene.getDouble("lng"));
                    // The repid is read unless has_ag_code was present and not 1; when it is read,
                    // a missing repid throws and fails the install.
                    if(enableAGCode==null || enableAGCode!=null && enableAGCode==1) {
                        newSubScene.setCategory(oneSubScene.getString("repid"));
                        if(!TextUtils.isEmpty(newSubScene.getCategory())){
                            hasAGCode = true;
                        }
                    }
                    if(!oneSubScene.isNull("discount")){
                        newSubScene.setThumbnailUrl(oneSubScene.getString("discount"));
                    }

                    newSubScene.setFavorite(oneSubScene.optInt("featured", 0)==1);
                    scenes.add(newSubScene);
                    sceneTable.put(newSubScene.getId(), newSubScene);
                }
                // Replaces the install.json value: the flag ends as 1 only if some sub-scene got a
                // non-empty repid, otherwise 0, so it is never null afterwards.
                if(hasAGCode) {
                    enableAGCode = new Integer(1);
                } else {
                    enableAGCode = new Integer(0);
                }
            } catch (JSONException exception) {
                reportFailure(site, CODE_FAILED, getBaseContext().getString(R.string.service_site_package_download_fail_unkown));
                return;
            }

            // Scanning stays enabled only if it was requested and at least one hash or QR entry
            // gets attached below; otherwise the flag ends as 0.
            if(enableSceneScan!=null &&  enableSceneScan.intValue()==1) {
                enableSceneScan = 0;
                try {
                    File hashJsonFile = new File(yxtPackDownloadDir, "scene" + File.separator+"hash.json");
                    if(hashJsonFile.exists() && hashJsonFile.isFile()) {
                        // hash.json is an array of objects keyed by scene id string, each mapping
                        // to an array of key/value objects; for example [{"3":[{"k":"v"}]}] adds
                        // extra k=v to scene 3. Unknown scene ids are skipped.
                        String jsonStr = FileUtils.readText(hashJsonFile);
                        hashJsonFile.delete();
                        Log.d("SitePackageDownloadService", "hash.json:" + jsonStr);
                        if (!TextUtils.isEmpty(jsonStr)) {
                            JSONArray array = new JSONArray(jsonStr);
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject oneItem = array.getJSONObject(i);
                                Iterator<String> iterator = oneItem.keys();
                                while (iterator.hasNext()) {
                                    String sceneIdStr = iterator.next();

                                    int sceneId = Integer.parseInt(sceneIdStr);
                                    Scene scene = sceneTable.get(sceneId);
                                    if (scene != null) {
                                        JSONArray extraList = oneItem.getJSONArray(sceneIdStr);
                                        for (int j = 0; j < extraList.length(); j++) {
                                            JSONObject extraObj = extraList.getJSONObject(j);
                                            Iterator<String> extraIterator = extraObj.keys();
                                            while (extraIterator.hasNext()) {
                                                String key = extraIterator.next();
                                                String value = extraObj.getString(key);
                                                scene.addExtra(key, value);
                                                enableSceneScan = 1;
                                                Log.d("SitePackageDownloadService", "scene phash found, sceneid:" + scene.getId() + ",hashkey:" + key+",hashvalue:"+value);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    }
                } catch (Exception ex) {

                }

                try {
                    File qrJsonFile = new File(yxtPackDownloadDir, "scene" + File.separator+"qr.json");
                    if(qrJsonFile.exists() && qrJsonFile.isFile()) {
                        // qr.json has the same outer shape, but each scene id maps to an array of
                        // strings; for example [{"3":["a","b"]}] adds "a" and "b" to scene 3's
                        // photos.
                        String jsonStr = FileUtils.readText(qrJsonFile);
                        qrJsonFile.delete();
                        Log.d("SitePackageDownloadService", "qr.json:" + jsonStr);
                        if (!TextUtils.isEmpty(jsonStr)) {
                            JSONArray array = new JSONArray(jsonStr);
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject oneItem = array.getJSONObject(i);
                                Iterator<String> iterator = oneItem.keys();
                                while (iterator.hasNext()) {
                                    String sceneIdStr = iterator.next();

                                    int sceneId = Integer.parseInt(sceneIdStr);
                                    Scene scene = sceneTable.get(sceneId);
                                    if (scene != null) {
                                        JSONArray extraList = oneItem.getJSONArray(sceneIdStr);
                                        for (int j = 0; j < extraList.length(); j++) {
                                            String qr = extraList.getString(j);
                                            scene.addPhoto(qr);
                                            enableSceneScan = 1;
                                            Log.d("SitePackageDownloadService", "scene qr found, sceneid:" + scene.getId() + ",qr:" + qr);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();

                }
            } else {
                enableSceneScan = 0;
            }



            //得到分类信息
            if(enableCategory==null || enableCategory!=null && enableCategory==1) {
                enableCategory = 0;
                File jsonFile = new File(yxtPackDownloadDir, "scene" + File.separator + "cat.json");
                if (jsonFile.exists() && jsonFile.isFile()) {
                    try {
                        // cat.json is an object keyed by scene id string; each entry's cat1, cat2
                        // and so on are joined with "/" up to the first missing or empty one. For
                        // example cat1 "Park", cat2 "Lake" and no cat3 gives the detail
                        // "Park/Lake".
                        String jsonStr = FileUtils.readText(jsonFile);
                        jsonFile.delete();
                        if (!TextUtils.isEmpty(jsonStr)) {
                            JSONObject catObj = new JSONObject(jsonStr);
                            for (Iterator iterator = scenes.iterator(); iterator.hasNext(); ) {
                                Scene scene = (Scene) iterator.next();
                                JSONObject catJsonObj = catObj.optJSONObject(Integer.toString(scene.getId()));
                                if (catJsonObj != null) {
                                    String categoryString = "";
                                    // The loop has no upper bound and ends only at the first empty
                                    // catN; an entry without cat1 sets the scene's detail to "".
                                    for (int i = 1; ; i++) {
                                        String c = catJsonObj.optString("cat" + Integer.toString(i), "");
                                        if (!TextUtils.isEmpty(c)) {
                                            if (TextUtils.isEmpty(categoryString))
                                                categoryString = categoryString + c;
                                            else
                                                categoryString = categoryString + "/" + c;
                                        }
                                        if (TextUtils.isEmpty(c)) {
                                            if (!TextUtils.isEmpty(categoryString)) {
                                                enableCategory = 1;
                                                Log.d("SitePackageDownloadService", "scene category info found: id=" + scene.getId() + ",category=" + categoryString);
                                                scene.setDetail(categoryString);
                                            } else {
                                                scene.setDetail("");
                                            }
                                            break;
                                        }

                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {

                    }
                }
            } else {
                enableCategory = 0;
            }

            //得到平面图信息
            ArrayList<SiteMapPic> siteMapPics = new ArrayList<SiteMapPic>();
            // Same null-as-enabled rule as the category flag; the flag ends as 1 only if at least
            // one picture is read from sitemap.json.
            if(enableSceneMapPic==null || enableSceneMapPic!=null && enableSceneMapPic==1) {
                enableSceneMapPic = 0;
                File jsonFile = new File(yxtPackDownloadDir, "scene"+File.separator + "sitemap.json");
                if (jsonFile.exists() && jsonFile.isFile()) {
                    try {
                        String jsonStr = FileUtils.readText(jsonFile);
                        jsonFile.delete();
                        if (!TextUtils.isEmpty(jsonStr)) {
                            // Each array element's img becomes one SiteMapPic path; an element
                            // without img throws, which ends the loop but keeps the pictures
                            // already added.
                            JSONArray siteMapArray = new JSONArray(jsonStr);
                            for (int i = 0; i < siteMapArray.length(); i++) {
                                JSONObject pic = siteMapArray.getJSONObject(i);
                                if (pic != null) {
                                    SiteMapPic siteMapPic = new SiteMapPic();
                                    siteMapPic.setPath(pic.getString("img"));
                                    siteMapPics.add(siteMapPic);
                                    enableSceneMapPic = 1;
                                    Log.d("SitePackageDownloadService", "scene map pic found:" + siteMapPic.getPath());
                                }
                            }
                        }
                    } catch (Exception ex) {

                    }
                }
            } else {
                enableSceneMapPic = 0;
            }

            //保存更新景点数据库

            Log.d("SitePackageDownloadService","saveSiteMeta, enableCategory:"+enableCategory
                    +",enableAGCode:"+enableAGCode
                    +",enableSceneMap:"+enableSceneMap
                    +",enableSceneMapPic:"+enableSceneMapPic
                    +",enableScenScan:"+enableSceneScan);
             // Only enableSceneMap can still be null here, so it is the only flag passed as null
             // when its key was absent; 10 is the same rating that marks a finished site, and the
             // extraction folder becomes the stored site path.
             SiteDao.updateSite(site.getSiteId(), enableCategory == null ? null : new Boolean(enableCategory == 1),
                    enableSceneMap == null ? null : new Boolean(enableSceneMap == 1),
                    enableSceneMapPic == null ? null : new Boolean(enableSceneMapPic == 1),
                    enableAGCode == null ? null : new Boolean(enableAGCode == 1),
                    enableSceneScan == null ? null : new Boolean(enableSceneScan == 1),
                    yxtPackDownloadDir.getAbsolutePath(), 10, "",0,
                    scenes.size(),
                    scenes, siteMapPics, null);

            // Updates the in-memory Site the same way, so the finish broadcast carries the
            // installed state; the map count receives the preference flag read at the start.
            site.setRating(10);
            site.setMapCount(flag);
            site.setPhotoCount(scenes.size());

            // Passes null as this site's scenes to the dispatcher; the parsed scene list itself
            // was stored through SiteDao above.
            AppContext.getInstance().getDispatcher().putScenes(site.getSiteId(), null);

        }
        try {
            // Waits 300 ms, the same interval reportProgress throttles by, before the finish
            // broadcast and notification go out.
            Thread.currentThread().sleep(300);
        } catch (InterruptedException e) {
        }


        reportFinish(site);
    }

    /**
     * Stops the progress timer first, so no progress broadcast can follow the failure, then logs a
     * download_fail event and sends a broadcast with SITE, MSG and CODE extras. A null site is
     * allowed here and yields event target 0.
     */
    void reportFailure(Site site, int code, String msg) {
        Timer timer = progressTimer;
        if(timer!=null) {
            timer.cancel();
            progressTimer = null;
        }
        if (code == CODE_FAILED_DELETE) {
            ResourcePaths.removeSite(site);
        }

        UserEvent event = new UserEvent();
        event.setEventName("download_fail");
        event.setTarget(site == null ? 0 : site.getSiteId());
        event.setTarget3(msg);
        UserEventManager.getInstance().addEvent(event);

        Intent intent = new Intent("ACTION_REPORT_SITE_PACKAGE_DOWNLOAD_STATUS_FAILED");
        intent.putExtra("SITE", site);
        intent.putExtra("MSG", msg);
        intent.putExtra("CODE", code);
        broadcastManager.sendBroadcast(intent);

        if (site != null)
            sites.remove(site.getSiteId());
    }

    /**
     * Cancels the timer, broadcasts the site with rating 10, drops it from the pending table and
     * logs download_ok. It then replaces the site's notification with a finished one that opens
     * SceneListActivity for this site id.
     */
    void reportFinish(Site site) {
        Timer timer = progressTimer;
        if(timer!=null) {
            timer.cancel();
            progressTimer = null;
        }

        Intent intent = new Intent("ACTION_REPORT_SITE_PACKAGE_DOWNLOAD_STATUS_FINISH");
        site.setRating(10);
        intent.putExtra("SITE", site);
        broadcastManager.sendBroadcast(intent);
        sites.remove(site.getSiteId());

        UserEvent event = new UserEvent();
        event.setEventName("download_ok");
        event.setTarget(site.getSiteId());
        UserEventManager.getInstance().addEvent(event);

        Intent localIntent = new Intent(this, SceneListActivity.class);
        Bundle sceneListBundle = new Bundle();
        sceneListBundle.putInt("SITE_ID", site.getSiteId());
        localIntent.putExtra("bundle", sceneListBundle);

        // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take the new extras instead
        // of keeping the old ones.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, localIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String notificationTitle = getResources().getString(R.string.service_site_package_download_finish_notification_title);
        notificationTitle = notificationTitle.replace("#APPNAME#", getResources().getString(R.string.app_name));


        String notificationBody = getResources().getString(R.string.service_site_package_download_finish_notification_body);
        notificationBody = notificationBody.replace("#SITE#", site.getName());

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                this);
        notificationBuilder
                .setSmallIcon(R.drawable.logo_small)
                .setContentTitle(notificationTitle)
                .setContentText(notificationBody)
                .setTicker(notificationTitle)
                .setAutoCancel(true)
                .setProgress(100,100, false)
                .setVibrate(new long[]{0, 100, 200, 400})
                .setCategory("progress")
                .setDefaults(2)
                .setContentIntent(pIntent);
        Notification n = notificationBuilder.build();
        NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The tag "SITE_DOWNLOAD" and the site id are shared by the start, progress and finish
        // notifications, so each replaces the previous one for the same site.
        mNotifyManager.notify("SITE_DOWNLOAD", site.getSiteId(), n);

    }

    /**
     * 报告游览包一个下载进度的改变
     *
     * @param site
     * @param progress
     */


    void reportProgress(Site site, int progress) {
        // Priority carries the percentage and rating 2 marks the site as in progress; both are set
        // even when the broadcast below is throttled.
        site.setPriority(progress);
        site.setRating(2);
        long current = System.currentTimeMillis();
        // Reports closer than 300 ms apart only update the Site: for example, calls at t=1000 and
        // t=1200 send one broadcast, and a call at t=1300 sends the next.
        if (current - lastNotifyTime < 300)//300ms更新显示一次
            return;
        lastNotifyTime = current;
        Intent intent = new Intent("ACTION_REPORT_SITE_PACKAGE_DOWNLOAD_STATUS_PROGRESS");
        intent.putExtra("SITE", site);
        broadcastManager.sendBroadcast(intent);


        Intent localIntent = new Intent(this, MainContentActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, localIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String notificationTitle = getResources().getString(R.string.service_site_package_download_progress_notification_title);
        notificationTitle = notificationTitle.replace("#APPNAME#", getResources().getString(R.string.app_name));


        String notificationBody = getResources().getString(R.string.service_site_package_download_progress_notification_body);
        notificationBody = notificationBody.replace("#SITE#", site.getName());

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                this);
        notificationBuilder
                .setSmallIcon(R.drawable.logo_small)
                .setContentTitle(notificationTitle)
                .setContentText(notificationBody)
                .setAutoCancel(true)
                .setProgress(100, progress, false)
                .setCategory("progress")
                .setContentIntent(pIntent);
        Notification n = notificationBuilder.build();
        NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyManager.notify("SITE_DOWNLOAD", site.getSiteId(), n);


    }

    /**
     * Maps a percentage of a sub-step onto the overall bar: start + progress*range/100 with
     * integer division, so start 60, range 20 and 55% give 71.
     */
    void advanceProgress(Site site, int start, int range, int progress) {
        this.reportProgress(site, start + progress * range / 100);
    }


    /**
     * Runs from onStart for every queued request, before the worker reaches it; resetting
     * lastNotifyTime lets the first progress report of a download through at once.
     */
    void reportStart(Site site) {
        this.lastNotifyTime = 0;
        Intent intent = new Intent("ACTION_REPORT_SITE_PACKAGE_DOWNLOAD_STATUS_START");
        intent.putExtra("SITE", site);
        broadcastManager.sendBroadcast(intent);

        Intent localIntent = new Intent(this, MainContentActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, localIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String notificationTitle = getResources().getString(R.string.service_site_package_download_start_notification_title);
        notificationTitle = notificationTitle.replace("#APPNAME#", getResources().getString(R.string.app_name));

        String notificationBody = getResources().getString(R.string.service_site_package_download_start_notification_body);
        notificationBody = notificationBody.replace("#SITE#", site.getName());

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                this);
        notificationBuilder
                .setSmallIcon(R.drawable.logo_small)
                .setContentTitle(notificationTitle)
                .setContentText(notificationBody)
                .setAutoCancel(true)
                .setProgress(100,0, false)
                .setCategory("progress")
                .setContentIntent(pIntent);
        Notification n = notificationBuilder.build();
        NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyManager.notify("SITE_DOWNLOAD", site.getSiteId(), n);
    }


    /**
     * 解压缩到指定路径
     *
     * @param zipfile
     * @param folderPath
     * @throws IOException
     */
    void unzip(Site site, String zipfile, String folderPath, int startProgress, int range)
            throws IOException {

        // Extracts every entry under folderPath, creating directories as needed and overwriting
        // existing files; the package is opened through Crypto.openInputStream. The startProgress
        // and range arguments are not read.
        byte[] buffer = new byte[1024 * 10];
        if (!folderPath.endsWith("/"))
            folderPath = folderPath + "/";

        File desDir = new File(folderPath);
        if (!desDir.isDirectory())
            desDir.mkdirs();
        // The canonical base path is what each entry's canonical path is compared with.
        String basePath = desDir.getCanonicalPath();
        InputStream is = Crypto.openInputStream(new File(zipfile));
        ZipInputStream in = new ZipInputStream(new BufferedInputStream(is, 1024 * 10));
        ZipEntry entry = null;


        try {
            while ((entry = in.getNextEntry()) != null) {
                String outFilename = folderPath + entry.getName();


                File entryFile = new File(outFilename);
                String entryPath = entryFile.getCanonicalPath();
                // An entry whose resolved path is neither the base folder nor inside it, such as
                // "../x", aborts the whole extraction with an IOException.
                if (!entryPath.equals(basePath) && !entryPath.startsWith(basePath + File.separator)) {
                    throw new IOException("Zip entry outside target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    if (!entryFile.isDirectory())
                        entryFile.mkdirs();
                    continue;
                }

                File parentDir = entryFile.getParentFile();
                if (parentDir != null && !parentDir.isDirectory()) {
                    parentDir.mkdirs();
                }

                FileOutputStream fos = new FileOutputStream(entryFile, false);
                BufferedOutputStream out = new BufferedOutputStream(fos, 1024 * 10);
                try {
                    int readed = in.read(buffer, 0, buffer.length);
                    while (readed != -1) {
                        out.write(buffer, 0, readed);
                        readed = in.read(buffer, 0, buffer.length);
                    }
                    // closeEntry runs only after the entry has been read to its end, and the
                    // output file is closed in the finally block even when writing fails.
                    in.closeEntry();
                    out.flush();
                } finally {
                    out.close();
                }
            }

        } finally {
            // Closing the ZipInputStream also closes the wrapped buffered and Crypto streams.
            in.close();
        }


    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if(progressTimer!=null){
            progressTimer.cancel();
            progressTimer = null;
        }
        sites.clear();
        broadcastManager = null;
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Site site = intent.getParcelableExtra(SITE_EXTRA);

            if (DOWNLOAD_ACTION.equals(action)) {
                if(progressTimer!=null) {
                    progressTimer.cancel();
                    progressTimer = null;
                }
                Site siteDbObj = SiteDao.getSite(site.getSiteId());
                if(siteDbObj==null){
                    reportFailure(site,CODE_FAILED, getBaseContext().getString(R.string.service_site_package_download_fail_invalid_site));
                    return;
                }
                // The stored copy, not the intent's, is sent with the already-downloaded failure.
                if(siteDbObj.getRating()==10){
                    reportFailure(siteDbObj,CODE_ALREADY_DOWNLOADED, getBaseContext().getString(R.string.service_site_package_download_fail_already_downloaded));
                    return;
                }

                Log.d("SitePackageDownloadService", "site download service received, site_id:" + site.getSiteId());

                UserEvent event = new UserEvent();
                event.setEventName("download_start");
                event.setTarget(site.getSiteId());
                UserEventManager.getInstance().addEvent(event);

                this.site=site;
                progress=0;
                this.startDownload();



            }
        }
    }


    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        String action = intent.getAction();
        if (DOWNLOAD_ACTION.equals(action)) {
            Site site = (Site) intent.getParcelableExtra(SITE_EXTRA);
            if (site != null) {
                sites.put(site.getSiteId(), site);
                reportStart(site);
            }
        }
        Log.d("SitePackageDownloadService", "onStart Service");
    }
}
