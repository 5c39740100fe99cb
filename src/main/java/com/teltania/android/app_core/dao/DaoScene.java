/*
 * Reads scenes of a site and per-user scene markers (check-in, contribution, report, favorite)
 * from the app's SQLite database, and writes new markers. The encrypted text fields in T_SCENE and
 * its QR and picture-hash tables are decrypted with a key taken from a string resource, and
 * readScene turns one cursor row into a Scene for both getScene and getSceneList. getScene and
 * getSceneList hold the AppContext lock. The has*, add* and toggleFavorite methods share one
 * filter in which a row with USER_ID 0 matches every user.
 */
package com.teltania.android.app_core.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.util.Crypto;
import com.teltania.android.app_core.util.Logger;

import java.util.ArrayList;

public class DaoScene {
    /**
     * Returns true when T_SITE_SCENE_CHECKIN holds at least one row for this site and scene that
     * belongs either to this user or to user 0. No columns are read from the row.
     */
    public static boolean hasCheckin(int siteID, int sceneID, int userID) {
        SQLiteDatabase db = AppContext.getInstance().getDatabase(1);

        // A row stored with USER_ID 0 counts for every user: a row (site 5, scene 9, user 0) makes
        // hasCheckin(5, 9, 42) return true.
        String querySql = "SITE_ID = ? AND SCENE_ID = ? AND (USER_ID = 0 OR USER_ID = ?)";
        String[] args = {Integer.toString(siteID), Integer.toString(sceneID), Integer.toString(userID)};
        boolean hasCheckin = false;

        Cursor cursor = db.query("T_SITE_SCENE_CHECKIN", null, querySql, args, null, null, null);

        // On an empty result moveToFirst leaves the cursor after the last row, so the flag stays
        // false; the cursor is closed before returning in both cases.
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            hasCheckin = true;
        }
        cursor.close();

        return hasCheckin;
    }

    /**
     * Same check as hasCheckin, run against T_SITE_SCENE_CONTRIBUTE.
     */
    public static boolean hasContribute(int siteID, int sceneID, int userID) {
        SQLiteDatabase db = AppContext.getInstance().getDatabase(1);

        String querySql = "SITE_ID = ? AND SCENE_ID = ? AND (USER_ID = 0 OR USER_ID = ?)";
        String[] args = {Integer.toString(siteID), Integer.toString(sceneID), Integer.toString(userID)};
        boolean hasContribute = false;

        Cursor cursor = db.query("T_SITE_SCENE_CONTRIBUTE", null, querySql, args, null, null, null);

        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            hasContribute = true;
        }
        cursor.close();

        return hasContribute;
    }

    /**
     * Same check as hasCheckin, run against T_SITE_SCENE_FAVORITE; toggleFavorite uses the same
     * filter to decide whether to delete or insert.
     */
    public static boolean hasFavorite(int siteID, int sceneID, int userID) {
        SQLiteDatabase db = AppContext.getInstance().getDatabase(1);

        String querySql = "SITE_ID = ? AND SCENE_ID = ? AND (USER_ID = 0 OR USER_ID = ?)";
        String[] args = {Integer.toString(siteID), Integer.toString(sceneID), Integer.toString(userID)};

        Cursor cursor = db.query("T_SITE_SCENE_FAVORITE", null, querySql, args, null, null, null);
        boolean hasFavorite = false;
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            hasFavorite = true;
        }
        cursor.close();

        return hasFavorite;
    }

    /**
     * Same check as hasCheckin, run against T_SITE_SCENE_REPORT.
     */
    public static boolean hasReport(int siteID, int sceneID, int userID) {
        SQLiteDatabase db = AppContext.getInstance().getDatabase(1);

        String querySql = "SITE_ID = ? AND SCENE_ID = ? AND (USER_ID = 0 OR USER_ID = ?)";
        String[] args = {Integer.toString(siteID), Integer.toString(sceneID), Integer.toString(userID)};
        boolean hasReport = false;

        Cursor cursor = db.query("T_SITE_SCENE_REPORT", null, querySql, args, null, null, null);

        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            hasReport = true;
        }
        cursor.close();

        return hasReport;
    }


    /**
     * Looks up one scene by site and scene ID and returns null when no row matches; if several
     * rows matched, only the first would be read.
     */
    public static Scene getScene(int siteID, int sceneID) {
        // Holds the same AppContext lock as getSceneList, findCities and searchSuggestions, so
        // these reads do not interleave with one another.
        synchronized(AppContext.getInstance().getLock()) {
            // This one key is passed to every Crypto call made by readScene for this lookup.
            String encryptionKey = AppContext.getInstance().getApp().getResources().getString(R.string.app_description);
            SQLiteDatabase db = AppContext.getInstance().getDatabase(1);
            String querySql = "SITE_ID = ? AND ID = ? ";
            String[] args = {Integer.toString(siteID), Integer.toString(sceneID)};
            Scene scene = null;

            Cursor cursorScene = db.query("T_SCENE", null, querySql, args, null, null, null);

            cursorScene.moveToFirst();
            if (!cursorScene.isAfterLast()) {
                scene = readScene(encryptionKey, cursorScene);
            }
            cursorScene.close();

            return scene;
        }
    }



    /**
     * Loads every scene of the site ordered by ID, then fills each one with values copied from the
     * Site. Only for local sites does it also load QR strings and picture-hash pairs for each
     * scene.
     */
    public static ArrayList<Scene> getSceneList(Site site) {
        synchronized(AppContext.getInstance().getLock()) {
            Logger.debug(DaoScene.class.getSimpleName(), "start loading scene list from db...");

            long t1 = System.currentTimeMillis();

            String encryptionKey = AppContext.getInstance().getApp().getResources().getString(R.string.app_description);
            SQLiteDatabase db = AppContext.getInstance().getDatabase(1);

            ArrayList<Scene> sceneList = new ArrayList<Scene>();
            // The ORDER BY clause rides on the selection string because the orderBy argument of
            // query is null; the query therefore ends with WHERE site_id = ? ORDER BY id ASC.
            String querySql = "site_id = ? ORDER BY id ASC";
            String[] args = {Integer.toString(site.getSiteId())};

            Cursor cursorScene = db.query("T_SCENE", null, querySql, args, null, null, null);

            String queryQrSql = "SITE_ID = ? AND SCENE_ID = ? ";
            String[] argsQr;

            String queryPicHashSql = "SITE_ID = ? AND SCENE_ID = ? ";
            String[] argsPicHash;


            // Every row is decoded by readScene while the cursor points at it. The list is
            // complete before the cursor is closed and before the per-scene queries below run.
            cursorScene.moveToFirst();
            while (!cursorScene.isAfterLast()) {
                Scene scene = readScene(encryptionKey, cursorScene);
                sceneList.add(scene);

                cursorScene.moveToNext();
            }


            cursorScene.close();



            // The logged time covers only the T_SCENE read; the per-scene QR and picture-hash
            // queries below are not included.
            long t2 = System.currentTimeMillis();

            Logger.debug(DaoScene.class.getSimpleName(), "Scene list loaded from db, time:" + (t2 - t1) + "ms");



            // Copy site data into each scene; local sites also load QR codes and picture hashes
            for(Scene scene: sceneList) {
                scene.setAudioUrl(site.getNote());
                scene.setTicket(site.getName());
                scene.setVideoUrl(site.getAddress());

                // For a local site this adds two queries per scene, so 30 scenes cost 60 extra
                // queries while the lock is held.
                if (site.isLocal()) {
                    Cursor cursorQr;

                    argsQr = new String[]{Integer.toString(site.getSiteId()), Integer.toString(scene.getId())};
                    cursorQr = db.query("T_SCENE_QR", null, queryQrSql, argsQr, null, null, null);

                    cursorQr.moveToFirst();
                    while (!cursorQr.isAfterLast()) {
                        // Each QR row is decrypted and added as one photo, in the order the cursor
                        // returns the rows.
                        scene.addPhoto(Crypto.decryptString(encryptionKey, cursorQr.getString(cursorQr.getColumnIndex("QR"))));
                        cursorQr.moveToNext();
                    }
                    cursorQr.close();


                    Cursor cursorPicHash;
                    argsPicHash = new String[]{Integer.toString(site.getSiteId()), Integer.toString(scene.getId())};
                    cursorPicHash = db.query("T_SCENE_PICHASH", null, queryPicHashSql, argsPicHash, null, null, null);

                    cursorPicHash.moveToFirst();
                    while (!cursorPicHash.isAfterLast()) {
                        int keyIndex = cursorPicHash.getColumnIndex("KEY");
                        int valueIndex = cursorPicHash.getColumnIndex("VALUE");
                        // The KEY and VALUE columns are decrypted separately and stored as one
                        // extra pair on the scene.
                        scene.addExtra(Crypto.decryptString(encryptionKey, cursorPicHash.getString(keyIndex)), Crypto.decryptString(encryptionKey, cursorPicHash.getString(valueIndex)));
                        cursorPicHash.moveToNext();
                    }
                    cursorPicHash.close();
                }
            }
            return sceneList;
        }
    }

    /**
     * Builds a Scene from the row the cursor currently points at; the caller positions and closes
     * the cursor. Column indexes are looked up again on every call.
     */
    protected static Scene readScene(String secretKey, Cursor cursorScene) {
        // Scene fields are filled from columns whose names differ from the setters: type from
        // SITE_ID, region from AUDIO, address from PIC, category from AG_CODE, thumbnail from
        // PIC_DISCOUNT, detail from CATEGORY, URL from AUTHOR_KEY and subtitle from KEY.
        int sceneColId, siteIdColId, nameColId, nameEnColId, regionColId, addressColId, latitudeColId, longitudeColId, categoryColId, thumbnailColId, favoriteColId, detailColId, visitColId, urlColId, sub7ColId;

        sceneColId = cursorScene.getColumnIndex("ID");
        siteIdColId = cursorScene.getColumnIndex("SITE_ID");
        nameColId = cursorScene.getColumnIndex("TITLE");
        nameEnColId = cursorScene.getColumnIndex("TITLE_EN");
        regionColId = cursorScene.getColumnIndex("AUDIO");
        addressColId = cursorScene.getColumnIndex("PIC");
        latitudeColId = cursorScene.getColumnIndex("LAT");
        longitudeColId = cursorScene.getColumnIndex("LNG");
        categoryColId = cursorScene.getColumnIndex("AG_CODE");
        thumbnailColId = cursorScene.getColumnIndex("PIC_DISCOUNT");
        favoriteColId = cursorScene.getColumnIndex("FEATURED");
        detailColId = cursorScene.getColumnIndex("CATEGORY");
        visitColId = cursorScene.getColumnIndex("IS_TRIAL");
        urlColId = cursorScene.getColumnIndex("AUTHOR_KEY");
        sub7ColId = cursorScene.getColumnIndex("KEY");

        Scene scene =  new Scene();
        scene.setId(cursorScene.getInt(sceneColId));
        scene.setType(cursorScene.getInt(siteIdColId));
        scene.setNameCn(Crypto.decryptString(secretKey, cursorScene.getString(nameColId)));
        scene.setNameEn(Crypto.decryptString(secretKey, cursorScene.getString(nameEnColId)));
        scene.setRegion(Crypto.decryptString(secretKey, cursorScene.getString(regionColId)));
        scene.setAddress(Crypto.decryptString(secretKey, cursorScene.getString(addressColId)));
        // Latitude and longitude are read as doubles and passed through decryptDouble, unlike the
        // text columns, which go through decryptString.
        scene.setLatitude(Crypto.decryptDouble(secretKey, cursorScene.getDouble(latitudeColId)));
        scene.setLongitude(Crypto.decryptDouble(secretKey, cursorScene.getDouble(longitudeColId)));
        scene.setCategory(Crypto.decryptString(secretKey, cursorScene.getString(categoryColId)));

        scene.setThumbnailUrl(Crypto.decryptString(secretKey, cursorScene.getString(thumbnailColId)));
        // Only the value 1 sets the flag; 0, 2 or any other integer gives false. The same rule
        // applies to IS_TRIAL for visited.
        scene.setFavorite(cursorScene.getInt(favoriteColId) == 1);
        scene.setDetail(Crypto.decryptString(secretKey, cursorScene.getString(detailColId)));
        scene.setVisited(cursorScene.getInt(visitColId) == 1);
        // The URL is stored as-is and is not decrypted.
        scene.setUrl(cursorScene.getString(urlColId));

        // If reading or decrypting KEY throws, the exception is swallowed and the subtitle becomes
        // the empty string, so the rest of the row still loads.
        String sub7 = "";
        try {
            sub7 = Crypto.decryptString(secretKey, cursorScene.getString(sub7ColId));
        } catch(Exception e) {
        }
        scene.setSubtitle(sub7);

        return scene;
    }


    /**
     * Inserts a timestamped check-in row unless hasCheckin's filter already finds one, which makes
     * repeated calls add only one row. Because a user-0 row also matches, no user-specific row is
     * added while a user-0 row exists.
     */
    public static void addCheckin(int siteID, int sceneID, int userID) {
        SQLiteDatabase db = AppContext.getInstance().getDatabase(0);

        String querySql = "SITE_ID = ? AND SCENE_ID = ? AND (USER_ID = 0 OR USER_ID = ?)";
        String[] args = {Integer.toString(siteID), Integer.toString(sceneID), Integer.toString(userID)};
        boolean hasCheckin = false;

        Cursor cursor = db.query("T_SITE_SCENE_CHECKIN", null, querySql, args, null, null, null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            hasCheckin = true;
        }
        cursor.close();

        if (!hasCheckin) {
            SQLiteStatement statement = db.compileStatement("INSERT INTO T_SITE_SCENE_CHECKIN (SITE_ID, SCENE_ID, USER_ID,TIMESTAMP) VALUES (?,?,?,?);");
            statement.clearBindings();
            statement.bindLong(1, siteID);
            statement.bindLong(2, sceneID);
            statement.bindLong(3, userID);
            // The timestamp is the current time in milliseconds since the epoch.
            statement.bindLong(4, System.currentTimeMillis());
            statement.execute();

            statement.close();
        }
    }

    /**
     * Same check-then-insert as addCheckin, applied to T_SITE_SCENE_CONTRIBUTE.
     */
    public static void addContribute(int siteID, int sceneID, int userID) {
        SQLiteDatabase db = AppContext.getInstance().getDatabase(0);

        String querySql = "SITE_ID = ? AND SCENE_ID = ? AND (USER_ID = 0 OR USER_ID = ?)";
        String[] args = {Integer.toString(siteID), Integer.toString(sceneID), Integer.toString(userID)};
        boolean hasContribute = false;

        Cursor cursor = db.query("T_SITE_SCENE_CONTRIBUTE", null, querySql, args, null, null, null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            hasContribute = true;
        }
        cursor.close();

        if (!hasContribute) {
            SQLiteStatement statement = db.compileStatement("INSERT INTO T_SITE_SCENE_CONTRIBUTE (SITE_ID, SCENE_ID, USER_ID,TIMESTAMP) VALUES (?,?,?,?);");
            statement.clearBindings();
            statement.bindLong(1, siteID);
            statement.bindLong(2, sceneID);
            statement.bindLong(3, userID);
            statement.bindLong(4, System.currentTimeMillis());
            statement.execute();

            statement.close();
        }
    }

    /**
     * Same check-then-insert as addCheckin, applied to T_SITE_SCENE_REPORT.
     */
    public static void addReport(int siteID, int sceneID, int userID) {
        SQLiteDatabase db = AppContext.getInstance().getDatabase(0);

        String querySql = "SITE_ID = ? AND SCENE_ID = ? AND (USER_ID = 0 OR USER_ID = ?)";
        String[] args = {Integer.toString(siteID), Integer.toString(sceneID), Integer.toString(userID)};
        boolean hasReport = false;

        Cursor cursor = db.query("T_SITE_SCENE_REPORT", null, querySql, args, null, null, null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            hasReport = true;
        }
        cursor.close();

        if (!hasReport) {
            SQLiteStatement statement = db.compileStatement("INSERT INTO T_SITE_SCENE_REPORT (SITE_ID, SCENE_ID, USER_ID,TIMESTAMP) VALUES (?,?,?,?);");
            statement.clearBindings();
            statement.bindLong(1, siteID);
            statement.bindLong(2, sceneID);
            statement.bindLong(3, userID);
            statement.bindLong(4, System.currentTimeMillis());
            statement.execute();

            statement.close();
        }
    }


    /**
     * Flips the favorite state and returns the new state: false after deleting the existing rows,
     * true after inserting a new one.
     */
    public static boolean toggleFavorite(int siteID, int sceneID, int userID) {
        SQLiteDatabase db = AppContext.getInstance().getDatabase(0);

        String queryFavoriteSql = "SITE_ID = ? AND SCENE_ID = ? AND (USER_ID = 0 OR USER_ID = ?)";
        String[] args = {Integer.toString(siteID), Integer.toString(sceneID), Integer.toString(userID)};

        Cursor cursor = db.query("T_SITE_SCENE_FAVORITE", null, queryFavoriteSql, args, null, null, null);

        boolean hasBeenFavorite = false;

        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            hasBeenFavorite = true;
        }
        cursor.close();

        if (hasBeenFavorite) {
            // The delete uses the same filter as the lookup, so it also removes a shared USER_ID 0
            // row, which turns the favorite off for every user.
            db.delete("T_SITE_SCENE_FAVORITE", "SITE_ID = ? AND SCENE_ID = ? AND (USER_ID = 0 OR USER_ID = ?)", new String[]{Integer.toString(siteID), Integer.toString(sceneID), Integer.toString(userID)});
            return false;
        }

        // Unlike the other marker tables, the favorite insert writes no TIMESTAMP.
        SQLiteStatement statement = db.compileStatement("INSERT INTO T_SITE_SCENE_FAVORITE (SITE_ID, SCENE_ID, USER_ID) VALUES (?,?,?);");
        statement.clearBindings();

        statement.bindLong(1, siteID);
        statement.bindLong(2, sceneID);
        statement.bindLong(3, userID);
        statement.execute();

        statement.close();
        return true;
    }

}
