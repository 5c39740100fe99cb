/*
 * Reads the scenes of one city from T_CITY_POI under the shared AppContext lock, decrypting text
 * columns and transforming coordinates with the key from a string resource. listScenes runs the
 * query and readScene maps each row to a Scene.
 */
package com.teltania.android.app_core.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.util.Crypto;

import java.util.ArrayList;

/**
 * data access object for scene
 *
 */
public class SceneDao {
    /**
     * list scenes for a city
     * @param cityId cityId
     * @return list of scenes
     */
    public static ArrayList<Scene> listScenes(int cityId) {
        synchronized (AppContext.getInstance().getLock()) {

            long start_ts = System.currentTimeMillis();

            String key = AppContext.getInstance().getApp().getResources().getString(R.string.app_description);
            SQLiteDatabase db = AppContext.getInstance().getDatabase(1);

            ArrayList<Scene> scenes = new ArrayList<Scene>();

            String[] columns = null;
            // ORDER BY is appended to the selection string; query places it after WHERE, and the
            // orderBy argument is null, so rows come back by ID ascending.
            String conditions = "CITY_ID = ? ORDER BY ID ASC";
            String cityIdStr = Integer.toString(cityId);
            String whereArgs[] = {cityIdStr};

            // Null columns select every column, which readScene needs because it looks each one up
            // by name.
            Cursor cursor = db.query("T_CITY_POI", columns, conditions, whereArgs, null, null, null);

            cursor.moveToFirst();

            // An unknown cityId gives an empty list.
            while (!cursor.isAfterLast()) {
                Scene scene = readScene(key, cursor);

                scenes.add(scene);
                cursor.moveToNext();
            }
            cursor.close();

            return scenes;
        }
    }

    /**
     * Column names and Scene properties differ: SITE_ID goes to type, SCENE_KEY to subtitle,
     * SITE_KEY to audioUrl, TITLE to nameCn, AUDIO_URL to region and PIC_URL to address.
     */
    protected static Scene readScene(String key, Cursor cursor) {
        Scene scene = new Scene();
        int sceneId = cursor.getInt(cursor.getColumnIndex("SCENE_ID"));
        int siteId = cursor.getInt(cursor.getColumnIndex("SITE_ID"));

        scene.setId(sceneId);
        scene.setType(siteId);

        String sceneKey = cursor.getString(cursor.getColumnIndex("SCENE_KEY"));
        scene.setSubtitle(Crypto.decrypt(key, sceneKey));

        String siteKey = cursor.getString(cursor.getColumnIndex("SITE_KEY"));
        scene.setAudioUrl(Crypto.decrypt(key, siteKey));

        String title = cursor.getString(cursor.getColumnIndex("TITLE"));
        scene.setNameCn(Crypto.decrypt(key, title));

        String titleEn  = cursor.getString(cursor.getColumnIndex("TITLE_EN"));
        scene.setNameEn(Crypto.decrypt(key, titleEn));

        String audioUrl = cursor.getString(cursor.getColumnIndex("AUDIO_URL"));
        scene.setRegion(Crypto.decrypt(key, audioUrl));

        String picUrl = cursor.getString(cursor.getColumnIndex("PIC_URL"));
        scene.setAddress(Crypto.decrypt(key, picUrl));

        // Coordinates pass through the same transformCoordinate call CityDao applies to city rows,
        // with the same key.
        double actualLat = Crypto.transformCoordinate(key, cursor.getDouble(cursor.getColumnIndex("LAT")));
        double actualLng = Crypto.transformCoordinate(key, cursor.getDouble(cursor.getColumnIndex("LNG")));

        scene.setLatitude(actualLat);
        scene.setLongitude(actualLng);
        return scene;
    }
}
