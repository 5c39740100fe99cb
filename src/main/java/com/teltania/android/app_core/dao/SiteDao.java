/*
 * Reads and writes the SQLite site table and its scene, POI, map picture and author tables through
 * static methods that keep no state of their own. Each reader runs a query and turns every row
 * into a Site through cursorToSite. Writers change rows inside a transaction or a single update.
 * Several text columns are passed through Crypto.encrypt and coordinates through Crypto.scramble
 * with a key read from a string resource, and cursorToSite applies decrypt and scramble with the
 * same key on read. The STATUS column carries a download lifecycle: setDownloading writes 2,
 * finishDownload writes 10, and the clear methods write 0, which getPendingSites and
 * getDownloadedSites query for.
 */
package com.teltania.android.app_core.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.site.model.Author;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.site.model.SiteMapPic;
import com.teltania.android.app_core.util.Crypto;
import com.teltania.android.app_core.util.Logger;

import java.util.ArrayList;

/**
 * Every public method except finishDownload and updateSite takes AppContext's lock; those two are
 * declared synchronized static and so lock on the SiteDao class instead, which does not exclude
 * the methods that use AppContext's lock.
 */
public class SiteDao
{
    /**
     * 获得某个城市的景点
     */
    public static ArrayList<Site> getSitesByCity(int cityId)
    {
        // The key is read from the string resource on each call and must match the one used when
        // the rows were written, since cursorToSite decrypts with it. Reads use the handle from
        // getDatabase(1), while writers in this class use getDatabase(0).
        synchronized (AppContext.getInstance().getLock()) {
            String aKey = AppContext.getInstance().getApp().getResources().getString(R.string.app_description);
            SQLiteDatabase db=AppContext.getInstance().getDatabase(1);
            ArrayList<Site> result=new ArrayList<Site>();

            // cityId is bound as a parameter. An unknown city yields an empty list, because
            // moveToFirst on an empty cursor leaves it after the last row and the loop body never
            // runs.
            Cursor cursor = db.rawQuery("SELECT * FROM T_SITE WHERE CITY_ID = ?", new String[]{Integer.toString(cityId)});
            cursor.moveToFirst();

            while(!cursor.isAfterLast()) {
                Site site=cursorToSite(aKey, cursor);
                result.add(site);
                cursor.moveToNext();
            }
            cursor.close();
            return result;
        }
    }

    /**
     * 获得所有离线的景点
     */
    public static ArrayList<Site> getDownloadedSites()
    {
        synchronized (AppContext.getInstance().getLock()) {
            String aKey = AppContext.getInstance().getApp().getResources().getString(R.string.app_description);
            SQLiteDatabase db=AppContext.getInstance().getDatabase(1);
            ArrayList<Site> result=new ArrayList<Site>();

            // 10 is the STATUS that finishDownload writes, so this lists sites whose download
            // completed and has not been reset by a clear method since.
            Cursor cursor = db.rawQuery("SELECT * FROM T_SITE WHERE STATUS = 10", null);

            Logger.log("DaoSite","downloaded site list retrieved,count:"+cursor.getCount());
            cursor.moveToFirst();

            while(!cursor.isAfterLast()) {
                Site site=cursorToSite(aKey, cursor);
                result.add(site);
                cursor.moveToNext();
            }
            cursor.close();
            return result;
        }
    }

    /**
     * 根据ID获得景点
     */
    public static Site getSite(int siteId)
    {
        synchronized (AppContext.getInstance().getLock()) {
            String aKey = AppContext.getInstance().getApp().getResources().getString(R.string.app_description);
            SQLiteDatabase db=AppContext.getInstance().getDatabase(1);
            // Only the first matching row is mapped; with no row the method returns null, so
            // callers must check for it.
            String sql="SELECT * FROM T_SITE WHERE ID = "+siteId;
            Cursor cursor = db.rawQuery(sql, null);
            Site site=null;
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                site=cursorToSite(aKey, cursor);
            }
            cursor.close();

            return site;
        }
    }

    /**
     * 根据正在下载的下载ID获得景点
     */
    public static ArrayList<Site> getSitesByDownloadId(long downloadId)
    {
        synchronized (AppContext.getInstance().getLock()) {
            String aKey = AppContext.getInstance().getApp().getResources().getString(R.string.app_description);
            SQLiteDatabase db=AppContext.getInstance().getDatabase(1);

            // Several sites can share one download id, hence a list. setDownloading writes the id,
            // while finishDownload and the clear methods reset it to 0, so passing 0 matches every
            // site that was reset.
            String sql="SELECT * FROM T_SITE WHERE DOWNLOAD_ID = "+downloadId;
            Cursor cursor = db.rawQuery(sql, null);
            ArrayList<Site> sites=new ArrayList<Site>();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Site site = cursorToSite(aKey, cursor);
                sites.add(site);
                cursor.moveToNext();
            }
            cursor.close();

            return sites;
        }
    }

    /**
     * 在本地保存由服务器返回的某城市的景点和POI
     * @param cityId - 城市ID
     * @param sitesOnServer - 景点列表
     * @param scenesOnServer - POI列表
     */
    public static void mergeSites(int cityId, ArrayList<Site> sitesOnServer, ArrayList<Scene> scenesOnServer)
    {
        synchronized (AppContext.getInstance().getLock()) {
            // Every row updated or inserted in this call gets this timestamp as VERSION, and the
            // delete after the insert loop uses it to drop the city's sites that the server did
            // not send.
            long versionNumber = System.currentTimeMillis(); // 用来标识同一批更新的景点
            String aKey = AppContext.getInstance().getApp().getResources().getString(R.string.app_description);
            // The updates, inserts and both deletes share one transaction, so an exception
            // anywhere rolls back the whole merge and the city keeps its previous rows.
            SQLiteDatabase db=AppContext.getInstance().getDatabase(0);
            db.beginTransaction();
            try {
                // T_SITE先UPDATE，不覆盖DOWNLOAD_ID和STATUS这些内部维护的字段
                ArrayList<Site> sitesToInserted=new ArrayList<Site>(); // 更新数据库时失败的景点，接着需要Insert
                for (Site site : sitesOnServer) {
                    Logger.log("DaoSite","site to be merged, id:"+site.getSiteId()+",title:"+site.getName()
                        +",sceneMap:"+site.isDownloaded()+",scenePicMap:"+site.isSynced()
                        +",hasCategory:"+site.isFavorite()+",hasAGCode:"+site.isPublic()
                        +",sceneScan:"+site.isLocal());
                    // A site whose getSiteType differs from cityId is neither updated nor
                    // inserted. If its row already sits under cityId, the version delete below
                    // removes it.
                    if (site.getSiteType() != cityId) {
                        continue;
                    }

                    // Only server-side columns are set, so an update leaves STATUS, DOWNLOAD_ID,
                    // DOWNLOAD_WORK_ID, LOCAL_FOLDER, MD5, ON_SD, the SITE_META columns,
                    // HAS_CATEGORY, ENABLE_SCENE_MAP_PIC, ENABLE_SCENE_SCAN and HAS_AG_CODE as
                    // they were.
                    ContentValues values = new ContentValues();
                    values.put("CITY_ID", site.getSiteType());
                    values.put("CITY", site.getRegion());
                    values.put("COUNTRY", site.getCountry());
                    values.put("TITLE", site.getName());
                    values.put("TITLE_EN", site.getAddress());

                    // SIZE holds the short name and an enabled mark joined by "|" and encrypted
                    // together. The mark is "1" for a disabled site and "0" otherwise, so short
                    // name "Abc" on a disabled site stores the encryption of "Abc|1".
                    String enabledMark="0";
                    if (site.isEnabled()==false)
                    {
                        enabledMark="1";
                    }
                    values.put("SIZE", Crypto.encrypt(aKey, site.getShortName()+"|"+enabledMark));
                    values.put("TYPE", site.getStatus());
                    // Coordinates go through Crypto.scramble with the same key, and cursorToSite
                    // passes the stored value through scramble again when reading.
                    values.put("LAT", Crypto.scramble(aKey, site.getLatitude()));
                    values.put("LNG", Crypto.scramble(aKey, site.getLongitude()));
                    values.put("VERSION", versionNumber);
                    values.put("SCENE_COUNT", site.getPhotoCount());
                    values.put("NUM_LIKE", site.getCommentCount());
                    values.put("PIC", Crypto.encrypt(aKey, site.getIntroduction()));
                    values.put("KEY", Crypto.encrypt(aKey, site.getNote()));
                    values.put("ENABLE_SCENE_MAP", site.isDownloaded()?1:0);
                    // An update that matches no row means the site is new locally, so it is queued
                    // for insert. ID is the only match key.
                    int rows=db.update("T_SITE", values, "ID=?", new String[]{ Integer.toString(site.getSiteId())});
                    if (rows <= 0) {
                        sitesToInserted.add(site);
                    }
                }

                // KEY is an SQLite keyword, so it is quoted in the column list. MD5 is set to an
                // empty string, and the download and flag columns are left to the table's
                // defaults.
                String sql = "INSERT INTO T_SITE (ID, CITY_ID, CITY, COUNTRY, TITLE, TITLE_EN, SIZE, TYPE, LAT, LNG, MD5, SCENE_COUNT,NUM_LIKE,PIC, 'KEY', VERSION,ENABLE_SCENE_MAP) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
                // One compiled statement is reused for every insert; clearBindings before each row
                // keeps no value from the previous site.
                SQLiteStatement statement = db.compileStatement(sql);

                for (Site site : sitesToInserted) {
                    if (site.getSiteType() != cityId) {
                        continue;
                    }
                    statement.clearBindings();
                    statement.bindLong(1, site.getSiteId());
                    statement.bindLong(2, site.getSiteType());
                    // bindString rejects null with IllegalArgumentException, so a new site with a
                    // null region, country, name or address aborts and rolls back the whole merge.
                    // The update path above stores nulls through ContentValues instead.
                    statement.bindString(3, site.getRegion());
                    statement.bindString(4, site.getCountry());
                    statement.bindString(5, site.getName());
                    statement.bindString(6, site.getAddress());

                    // Same SIZE encoding as the update path; cursorToSite splits it back at the
                    // last "|".
                    String enabledMark="0";
                    if (site.isEnabled()==false)
                    {
                        enabledMark="1";
                    }
                    statement.bindString(7, Crypto.encrypt(aKey, site.getShortName()+"|"+enabledMark));

                    statement.bindLong(8, site.getStatus());
                    statement.bindDouble(9, Crypto.scramble(aKey, site.getLatitude()));
                    statement.bindDouble(10, Crypto.scramble(aKey, site.getLongitude()));
                    statement.bindString(11, "");
                    statement.bindLong(12, site.getPhotoCount());
                    statement.bindLong(13, site.getCommentCount());
                    statement.bindString(14, Crypto.encrypt(aKey, site.getIntroduction()));
                    statement.bindString(15, Crypto.encrypt(aKey, site.getNote()));
                    statement.bindLong(16, versionNumber);
                    statement.bindLong(17, site.isDownloaded()?1:0);
                    statement.execute();
                }

                statement.close();

                // Removes this city's rows that were not stamped in this call. Example: city 5
                // holds sites 1 and 3 and the server sends 1 and 2; site 1 is updated, 2 is
                // inserted, both get the new VERSION, and site 3 is deleted whatever its STATUS.
                db.delete("T_SITE", "VERSION<>? AND CITY_ID=?", new String[]{Long.toString(versionNumber), Integer.toString(cityId)});

                // 重建该城市的POI
                db.delete("T_CITY_POI", "CITY_ID = ?", new String[]{Integer.toString(cityId)});

                // POIs are not merged row by row. Every row for the city was just deleted and the
                // server list is inserted in full, so an empty scenesOnServer leaves the city with
                // none. Text fields are encrypted and coordinates scrambled as for sites.
                String sqlScene = "INSERT INTO T_CITY_POI (CITY_ID, SITE_ID, SCENE_ID, SITE_KEY, SCENE_KEY, TITLE, TITLE_EN, LAT, LNG, PIC_URL, AUDIO_URL) VALUES (?,?,?,?,?,?,?,?,?,?,?);";
                SQLiteStatement statementScene = db.compileStatement(sqlScene);
                for (Scene scene : scenesOnServer) {
                    statementScene.clearBindings();
                    // CITY_ID comes from the argument rather than from the scene, so every POI in
                    // the list is stored under cityId, while SITE_ID is taken from the scene's
                    // getType.
                    statementScene.bindLong(1, cityId);
                    statementScene.bindLong(2, scene.getType());
                    statementScene.bindLong(3, scene.getId());

                    statementScene.bindString(4, Crypto.encrypt(aKey, scene.getAudioUrl()));
                    statementScene.bindString(5, Crypto.encrypt(aKey, scene.getSubtitle()));
                    statementScene.bindString(6, Crypto.encrypt(aKey, scene.getNameCn()));
                    statementScene.bindString(7, Crypto.encrypt(aKey, scene.getNameEn()));
                    statementScene.bindDouble(8, Crypto.scramble(aKey, scene.getLatitude()));
                    statementScene.bindDouble(9, Crypto.scramble(aKey, scene.getLongitude()));
                    statementScene.bindString(10, Crypto.encrypt(aKey, scene.getAddress()));
                    statementScene.bindString(11, Crypto.encrypt(aKey, scene.getRegion()));
                    statementScene.execute();
                }

                statementScene.close();

                // Success is marked only after every step ran. endTransaction in the finally block
                // commits if this line was reached and rolls back otherwise.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * 清除一个景点的下载ID
     */
    public static void clearDownloadId(long downloadId)
    {
        synchronized (AppContext.getInstance().getLock()) {
            // Every site sharing this download id is reset to STATUS 0, download id 0 and an empty
            // work id, which removes it from both getPendingSites and getDownloadedSites.
            SQLiteDatabase db = AppContext.getInstance().getDatabase(0);
            ContentValues values = new ContentValues();
            values.put("STATUS", 0);
            values.put("DOWNLOAD_ID", 0);
            values.put("DOWNLOAD_WORK_ID","");
            db.update("T_SITE", values, "DOWNLOAD_ID=? ", new String[]{Long.toString(downloadId)});
        }
    }


    /**
     * 标记一个景点下载完毕
     * 1、修改景点的下载信息
     * 2、修改POI的下载信息
     * 3、修改景点地图的下载信息
     * @param siteId - 景点ID
     * @param folder - 存放景点信息的目录
     * @param poiList - POI列表
     * @param mapPicList - 地图图片列表
     */
    synchronized public static void finishDownload(int siteId, String folder, ArrayList<Scene> poiList, ArrayList<SiteMapPic>  mapPicList)
    {
        // A non-positive siteId returns before the key is read or the database is touched. poiList
        // and mapPicList must not be null, since size is called on both.
        if (siteId<=0)
        {
            return;
        }
        String aKey = AppContext.getInstance().getApp().getResources().getString(R.string.app_description);

        SQLiteDatabase db = AppContext.getInstance().getDatabase(0);
        db.beginTransaction();
        try {
            // Each POI's row is found by getType as SITE_ID and getId as ID, the same pair
            // updateSite inserts. Its PIC and AUDIO are replaced with the encrypted getAddress and
            // getRegion, and a POI with no matching row changes nothing.
            String sql = "UPDATE T_SCENE SET PIC = ?, AUDIO = ? WHERE SITE_ID = ? AND ID = ? ";
            SQLiteStatement statement = db.compileStatement(sql);
            for (int i = 0; i < poiList.size(); i++) {
                Scene poi = poiList.get(i);
                statement.clearBindings();
                statement.bindString(1, Crypto.encrypt(aKey, poi.getAddress()));
                statement.bindString(2, Crypto.encrypt(aKey, poi.getRegion()));
                statement.bindLong(3, poi.getType());
                statement.bindLong(4, poi.getId());

                statement.execute();
            }
            statement.close();


            // Pictures are matched by IDX, which updateSite numbers from 1 in list order, so each
            // SiteMapPic passed here must carry that index in getWidth; the third picture needs
            // getWidth 3 to update its row.
            sql = "UPDATE T_SITE_MAP_PIC SET PIC_URL = ? WHERE SITE_ID = ? AND IDX = ? ";
            statement = db.compileStatement(sql);
            for (int i = 0; i < mapPicList.size(); i++) {
                SiteMapPic scene = mapPicList.get(i);
                statement.clearBindings();
                statement.bindString(1, Crypto.encrypt(aKey, scene.getPath()));
                statement.bindLong(2, siteId);
                statement.bindLong(3, scene.getWidth());

                statement.execute();
            }
            statement.close();

            // 修改景点状态为下载完毕，清除DOWNLOAD_ID
            ContentValues values = new ContentValues();
            // STATUS 10 makes getDownloadedSites return the site. Clearing DOWNLOAD_ID in the same
            // transaction means getSitesByDownloadId no longer finds it under its old id.
            values.put("STATUS", 10);
            values.put("LOCAL_FOLDER", folder);
            values.put("DOWNLOAD_ID", 0);
            values.put("DOWNLOAD_WORK_ID","");
            db.update("T_SITE", values, "ID=?", new String[]{Integer.toString(siteId)});
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * 将光标中的景点信息转为景点
     */
    protected static Site cursorToSite(String aKey, Cursor cursor) {
        // Columns are looked up by name, so the query must select all of them; every caller in
        // this class uses SELECT *. The method takes no lock and does not move the cursor, so
        // callers own the position. The GUID lookup result is not kept.
        int columnIdx0 = cursor.getColumnIndex("ID");
        int columnIdx1 = cursor.getColumnIndex("CITY_ID");
        int columnIdx2 = cursor.getColumnIndex("TITLE");
        int columnIdx3 = cursor.getColumnIndex("TITLE_EN");
        int columnIdx4 = cursor.getColumnIndex("PIC");
        int columnIdx5 = cursor.getColumnIndex("COUNTRY");
        int columnIdx6 = cursor.getColumnIndex("CITY");
        int columnIdx7 = cursor.getColumnIndex("SIZE");
        int columnIdx8 = cursor.getColumnIndex("TYPE");
        cursor.getColumnIndex("GUID");
        int columnIdx10 = cursor.getColumnIndex("LAT");
        int columnIdx11 = cursor.getColumnIndex("LNG");
        int columnIdx12 = cursor.getColumnIndex("STATUS");
        int columnIdx13 = cursor.getColumnIndex("ON_SD");
        int columnIdx14 = cursor.getColumnIndex("HAS_CATEGORY");
        int columnIdx15 = cursor.getColumnIndex("SCENE_COUNT");
        int columnIdx16 = cursor.getColumnIndex("NUM_LIKE");
        int columnIdx17 = cursor.getColumnIndex("ENABLE_SCENE_MAP");
        int columnIdx18 = cursor.getColumnIndex("ENABLE_SCENE_MAP_PIC");
        int columnIdx19 = cursor.getColumnIndex("ENABLE_SCENE_SCAN");
        int columnIdx20 = cursor.getColumnIndex("HAS_AG_CODE");
        int columnIdx21 = cursor.getColumnIndex("KEY");
        int columnIdx22 = cursor.getColumnIndex("SITE_META_MD5");
        int columnIdx23 = cursor.getColumnIndex("SITE_META_TS");
        int columnIdx24 = cursor.getColumnIndex("SITE_META_TTL");
        int columnIdx25 = cursor.getColumnIndex("LOCAL_FOLDER");
        int columnIdx26 = cursor.getColumnIndex("DOWNLOAD_ID");
        int columnIdx27 = cursor.getColumnIndex("DOWNLOAD_WORK_ID");

        Site fri = new Site();
        fri.setSiteId(cursor.getInt(columnIdx0));
        fri.setSiteType(cursor.getInt(columnIdx1));
        fri.setName(cursor.getString(columnIdx2));
        fri.setAddress(cursor.getString(columnIdx3));
        // PIC, SIZE and KEY are decrypted with aKey, undoing the encryption applied by mergeSites.
        fri.setIntroduction(Crypto.decrypt(aKey, cursor.getString(columnIdx4)));
        fri.setCountry(cursor.getString(columnIdx5));
        fri.setRegion(cursor.getString(columnIdx6));
        String shortNameAndEnabledMark=Crypto.decrypt(aKey, cursor.getString(columnIdx7));
        // The split is at the last "|". With no "|" the site counts as enabled. Otherwise it is
        // enabled only when the suffix is exactly "0", so "Abc|1" gives "Abc" disabled, and
        // "A|B|0" gives short name "A|B" with suffix "0", which is enabled.
        int index=shortNameAndEnabledMark.lastIndexOf("|");
        if (index<0) {
            fri.setShortName(shortNameAndEnabledMark);
            fri.setEnabled(true);
        }
        else
        {
            fri.setShortName(shortNameAndEnabledMark.substring(0, index));
            fri.setEnabled("0".equals(shortNameAndEnabledMark.substring(index+1)));
        }
        // Several columns are stored through setters with other names: STATUS goes to rating,
        // ON_SD to mapCount, LOCAL_FOLDER to mapUrl, DOWNLOAD_ID to modifiedTime and
        // DOWNLOAD_WORK_ID to extraInfo.
        fri.setStatus(cursor.getInt(columnIdx8));
        fri.setLatitude(Crypto.scramble(aKey, cursor.getDouble(columnIdx10)));
        fri.setLongitude(Crypto.scramble(aKey, cursor.getDouble(columnIdx11)));
        fri.setRating(cursor.getInt(columnIdx12));
        fri.setMapCount(cursor.getInt(columnIdx13));
        // Each flag column counts as true only when it holds exactly 1; 0 or any other number
        // gives false.
        int isFavorite=cursor.getInt(columnIdx14);
        fri.setFavorite(isFavorite==1);
        fri.setPhotoCount(cursor.getInt(columnIdx15));
        fri.setCommentCount(cursor.getInt(columnIdx16));
        int isDownloaded = cursor.getInt(columnIdx17);
        fri.setDownloaded(isDownloaded==1);
        int isSynced = cursor.getInt(columnIdx18);
        fri.setSynced(isSynced==1);
        int isLocal = cursor.getInt(columnIdx19);
        fri.setLocal(isLocal==1);
        int isPublic=cursor.getInt(columnIdx20);
        fri.setPublic(isPublic==1);

        fri.setNote(Crypto.decrypt(aKey, cursor.getString(columnIdx21)));
        fri.setSyncTag(cursor.getString(columnIdx22));
        // SITE_META_TS and SITE_META_TTL are read as longs; updateSite writes them together with
        // SITE_META_MD5.
        fri.setUpdateTime(cursor.getLong(columnIdx23));
        fri.setCacheDuration(cursor.getLong(columnIdx24));

        fri.setMapUrl(cursor.getString(columnIdx25));
        fri.setModifiedTime(cursor.getLong(columnIdx26));
        fri.setExtraInfo(cursor.getString(columnIdx27));

        return fri;
    }

    /**
     * 获取下载中景点的信息
     */
    public static ArrayList<Site> getPendingSites()
    {
        synchronized (AppContext.getInstance().getLock()) {
            String aKey = AppContext.getInstance().getApp().getResources().getString(R.string.app_description);
            SQLiteDatabase db = AppContext.getInstance().getDatabase(1);

            // 2 is the STATUS that setDownloading writes, so this lists sites whose download
            // started and has neither finished nor been cleared.
            String sql="SELECT * FROM T_SITE WHERE  STATUS =  2";
            Cursor cursor = db.rawQuery(sql, null);
            ArrayList<Site> pendingSites = new ArrayList<Site>();

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                Site site = cursorToSite(aKey, cursor);
                pendingSites.add(site);
                cursor.moveToNext();
            }
            cursor.close();

            return pendingSites;
        }
    }

    /**
     * 保存服务器返回的景点信息
     * @param siteId - 景点ID
     * @param hasCategory - 是否有分类
     * @param isSceneMapEnabled - 是否启用场景地图
     * @param isSceneMapPicEnabled - 是否启用场景地图图片
     * @param hasAGCode - 是否有AG编码
     * @param isSceneScanEnabled - 是否启用场景扫描
     * @param mapUrl - 本地目录
     * @param status - 景点状态
     * @param shage5Md5 - 景点元数据的MD5
     * @param cacheTTL - 景点元数据的缓存时长
     * @param sceneCount - POI数量
     * @param scenes  - POI列表
     * @param pics - 地图图片列表
     * @param authors - 相关作者列表
     */
    synchronized public static void updateSite(
            int siteId,
            Boolean hasCategory,
            Boolean isSceneMapEnabled,
            Boolean isSceneMapPicEnabled,
            Boolean hasAGCode,
            Boolean isSceneScanEnabled,
            String mapUrl,
            Integer status,
            String shage5Md5,
            long cacheTTL,
            Integer sceneCount,
            ArrayList<Scene> scenes,
            ArrayList<SiteMapPic>  pics,
            ArrayList<Author> authors)
    {
        // Each argument left null leaves its part of the data unchanged. A non-positive siteId
        // returns with nothing written.
        if (siteId<=0)
        {
            return;
        }
        String aKey = AppContext.getInstance().getApp().getResources().getString(R.string.app_description);

        SQLiteDatabase db = AppContext.getInstance().getDatabase(0);
        db.beginTransaction();
        try {
            // 保存场景、场景图片哈希和场景二维码
            if (scenes!= null) {
                // A non-null scene list, even an empty one, first deletes the site's scenes, QR
                // codes and picture hashes and then inserts the new ones. The deletes key on
                // siteId, while each insert uses the scene's getType as SITE_ID.
                db.execSQL("DELETE FROM T_SCENE WHERE SITE_ID = "+siteId);
                db.execSQL("DELETE FROM T_SCENE_QR WHERE SITE_ID = "+siteId);
                db.execSQL("DELETE FROM T_SCENE_PICHASH WHERE SITE_ID = "+siteId);
                String sql = "INSERT INTO T_SCENE (ID, SITE_ID, TITLE, TITLE_EN, PIC, AUDIO, LAT, LNG, AG_CODE, CATEGORY, PIC_DISCOUNT, FEATURED, AUTHOR_KEY, IS_TRIAL, KEY) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
                SQLiteStatement statement = db.compileStatement(sql);
                for (int i = 0; i < scenes.size(); i++) {
                    Scene scene = scenes.get(i);
                    statement.clearBindings();
                    statement.bindLong(1, scene.getId());
                    statement.bindLong(2, scene.getType());
                    statement.bindString(3, Crypto.encrypt(aKey, scene.getNameCn()));
                    statement.bindString(4, Crypto.encrypt(aKey, scene.getNameEn()));
                    statement.bindString(5, Crypto.encrypt(aKey, scene.getAddress()));
                    statement.bindString(6, Crypto.encrypt(aKey, scene.getRegion()));
                    statement.bindDouble(7, Crypto.scramble(aKey, scene.getLatitude()));
                    statement.bindDouble(8, Crypto.scramble(aKey, scene.getLongitude()));


                    statement.bindString(9, Crypto.encrypt(aKey, scene.getCategory()));
                    statement.bindString(10, Crypto.encrypt(aKey, scene.getSummary()));
                    statement.bindString(11, Crypto.encrypt(aKey, scene.getThumbnailUrl()));
                    statement.bindLong(12, scene.isFavorite()?1:0);
                    // AUTHOR_KEY is bound from getUrl without encryption, and bindString throws on
                    // null. The KEY column holds the encrypted subtitle, or an empty string when
                    // the subtitle is null.
                    statement.bindString(13, scene.getUrl());
                    statement.bindLong(14, scene.isVisited()?1:0);
                    statement.bindString(15, (scene.getSubtitle()==null?"": Crypto.encrypt(aKey, scene.getSubtitle())));

                    statement.execute();

                    // Extras become T_SCENE_PICHASH rows: Scene.splitPair splits each string, and
                    // its first two elements are stored, encrypted, as KEY and VALUE. The
                    // statement is compiled for each scene and closed after its loop.
                    if (scene.getExtras()!=null&&scene.getExtras().size()>0)
                    {
                        String sqlExtra = "INSERT INTO T_SCENE_PICHASH (SITE_ID, SCENE_ID, 'KEY', VALUE) VALUES (?,?,?,?)";
                        SQLiteStatement statementExtra = db.compileStatement(sqlExtra);
                        for (String extra : scene.getExtras())
                        {
                            String[] values = Scene.splitPair(extra);
                            statementExtra.clearBindings();
                            statementExtra.bindLong(1,scene.getType());
                            statementExtra.bindLong(2,scene.getId());
                            statementExtra.bindString(3, Crypto.encrypt(aKey, values[0]));
                            statementExtra.bindString(4, Crypto.encrypt(aKey, values[1]));

                            statementExtra.execute();
                        }
                        statementExtra.close();
                    }

                    // Each string in getPhotos becomes one encrypted QR row for the scene,
                    // compiled and closed per scene like the extras.
                    if (scene.getPhotos()!=null&&scene.getPhotos().size()>0)
                    {
                        String sqlQR = "INSERT INTO T_SCENE_QR (SITE_ID, SCENE_ID, QR) VALUES (?,?,?)";
                        SQLiteStatement statementQR = db.compileStatement(sqlQR);
                        for (String qr : scene.getPhotos())
                        {
                            statementQR.clearBindings();
                            statementQR.bindLong(1,scene.getType());
                            statementQR.bindLong(2,scene.getId());
                            statementQR.bindString(3, Crypto.encrypt(aKey, qr));

                            statementQR.execute();
                        }
                        statementQR.close();
                    }
                }

                statement.close();
            }

            // 保存地图图片
            if (pics!=null) {
                // IDX is the 1-based list position, so the first picture gets 1; finishDownload
                // later finds the rows by this index.
                db.execSQL("DELETE FROM T_SITE_MAP_PIC WHERE SITE_ID = " + siteId);

                String sql = "INSERT INTO T_SITE_MAP_PIC (SITE_ID, IDX, PIC_URL) VALUES (?,?,?);";
                SQLiteStatement statement = db.compileStatement(sql);

                for (int i = 0; i < pics.size(); i++) {
                    SiteMapPic pic = pics.get(i);
                    statement.clearBindings();
                    statement.bindLong(1, siteId);
                    statement.bindLong(2, i+1);
                    statement.bindString(3, Crypto.encrypt(aKey, pic.getPath()));

                    statement.execute();
                }
                statement.close();
            }

            Logger.log("DaoSite", "update site switch");
            ContentValues values = new ContentValues();
            // SQLiteDatabase.update throws on empty ContentValues, so the T_SITE update runs only
            // when at least one column was set.
            boolean valueSet=false;

            if (hasCategory!=null) {
                values.put("HAS_CATEGORY", hasCategory?1:0);
                valueSet=true;
            }
            Logger.log("DaoSite", "hasCategory:"+hasCategory);

            if (isSceneMapEnabled!=null) {
                values.put("ENABLE_SCENE_MAP", isSceneMapEnabled?1:0);
                valueSet=true;
            }
            Logger.log("DaoSite", "isSceneMapEnabled:"+isSceneMapEnabled);

            if (isSceneMapPicEnabled!=null) {
                values.put("ENABLE_SCENE_MAP_PIC", isSceneMapPicEnabled?1:0);
                valueSet=true;
            }
            Logger.log("DaoSite", "isSceneMapPicEnabled:"+isSceneMapPicEnabled);

            if (isSceneScanEnabled!=null) {
                values.put("ENABLE_SCENE_SCAN", isSceneScanEnabled?1:0);
                valueSet=true;
            }
            Logger.log("DaoSite", "isSceneScanEnabled:"+isSceneScanEnabled);

            if (hasAGCode!=null) {
                values.put("HAS_AG_CODE", hasAGCode?1:0);
                valueSet=true;
            }
            Logger.log("DaoSite", "hasAGCode:"+hasAGCode);

            // The MD5, a fresh timestamp and cacheTTL are written only together; with a null MD5
            // the cacheTTL argument is ignored.
            if (shage5Md5!=null) {
                values.put("SITE_META_MD5", shage5Md5);
                values.put("SITE_META_TS", System.currentTimeMillis());
                values.put("SITE_META_TTL", cacheTTL);
                valueSet=true;
            }

            if (status != null) {
                values.put("STATUS", status);
                valueSet=true;
            }
            if (mapUrl!=null) {
                values.put("LOCAL_FOLDER", mapUrl);
                valueSet=true;
            }
            if (sceneCount!=null) {
                values.put("SCENE_COUNT", sceneCount);
                valueSet=true;
            }

            if (valueSet==true) {
                db.update("T_SITE", values, "ID=?", new String[]{Integer.toString(siteId)});
            }

            // Authors are not tied to the site. Each one goes through replace, which runs INSERT
            // OR REPLACE, so a row that conflicts on a unique constraint of T_AUTHOR is replaced
            // rather than duplicated.
            if (authors!=null)
            {
                for (Author author : authors){
                    ContentValues valuesAuthor = new ContentValues();
                    valuesAuthor.put("KEY", author.getKey());
                    valuesAuthor.put("NAME", author.getName());
                    valuesAuthor.put("NAME_EN", author.getNameEn());
                    valuesAuthor.put("PIC_URI", author.getPicUri());
                    valuesAuthor.put("BIRTHDAY", author.getBirthday());
                    valuesAuthor.put("DEATHDAY", author.getDeathday());

                    db.replace("T_AUTHOR", null, valuesAuthor);
                }
            }

            // All scene, picture, site flag and author writes commit together or roll back
            // together.
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * 清除一个景点的下载状态和下载ID
     * @param siteId - 景点ID
     */
    public static void clearSiteDownload(int siteId)
    {
        synchronized (AppContext.getInstance().getLock()) {
            // Same reset as clearDownloadId, but keyed by site id, so it affects exactly one site
            // whatever download it belongs to.
            SQLiteDatabase db = AppContext.getInstance().getDatabase(0);
            ContentValues values = new ContentValues();
            values.put("STATUS", 0);
            values.put("DOWNLOAD_ID", 0);
            values.put("DOWNLOAD_WORK_ID","");
            db.update("T_SITE", values, "ID=?", new String[]{Integer.toString(siteId)});
        }
    }

    /**
     * 标记一个景点开始下载
     */
    public static void setDownloading(int siteId, long downloadId)
    {
        synchronized (AppContext.getInstance().getLock()) {

            // STATUS 2 is what getPendingSites looks for. The work id is emptied here, so
            // setDownloadWorkId must be called after this, with the same downloadId, for a work id
            // to remain.
            SQLiteDatabase db = AppContext.getInstance().getDatabase(0);
            ContentValues values = new ContentValues();
            values.put("STATUS", 2);
            values.put("DOWNLOAD_ID", downloadId);
            values.put("DOWNLOAD_WORK_ID","");
            db.update("T_SITE", values, "ID=?", new String[]{Integer.toString(siteId)});
        }
    }

    /**
     * 记录下载景点的WorkerId
     * @param downloadId - 景点下载的downloadId
     * @param workerId - 记录下载景点的WorkerId
     */
    public static void setDownloadWorkId(long downloadId, String workerId)
    {
        synchronized (AppContext.getInstance().getLock()) {
            // Rows are found by DOWNLOAD_ID, so every site sharing the download gets the work id;
            // if no site has that id, nothing changes.
            SQLiteDatabase db = AppContext.getInstance().getDatabase(0);
            ContentValues values = new ContentValues();
            values.put("DOWNLOAD_WORK_ID", workerId);
            db.update("T_SITE", values, "DOWNLOAD_ID=? ", new String[]{Long.toString(downloadId)});
        }
    }
}
