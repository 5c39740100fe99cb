/*
 * Stores and reads cities in T_CITY, encrypting text columns and transforming coordinates with a
 * key read from a string resource, and tracks purchase state per row. saveCities replaces the
 * table content by upserting each city with a shared VERSION timestamp, then removing rows, with
 * their T_SITE rows and site resources, that did not receive that timestamp. readCity is the row
 * mapper used by the finders and list methods and reverses the column-to-property mapping that
 * saveCities writes. Writes go to database 0 and reads to database 1; purchase changes also update
 * the dispatcher's flag for the city key.
 */
package com.teltania.android.app_core.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.site.model.City;
import com.teltania.android.app_core.util.Crypto;
import com.teltania.android.app_core.util.ResourcePaths;

import java.util.ArrayList;

/**
 * data access object for city
 *
 */
public class CityDao {
    /**
     * mark a city as purchased
     *
     * @param cityKey city key, matched against the encrypted title column
     */
    public static void purchaseCity(String cityKey) {
        // The dispatcher flag is set before, and regardless of, the database update, so it reads
        // true even if no row matches.
        AppContext.getInstance().getDispatcher().putFlag(cityKey, true);

        String key = AppContext.getInstance().getApp().getResources().getString(R.string.app_description);
        SQLiteDatabase db = AppContext.getInstance().getDatabase(0);

        ContentValues values = new ContentValues();

        String purchaseToken = Crypto.createPurchaseToken(cityKey);
        values.put("PURCHASED", 1);
        values.put("PURCHASE_TOKEN", purchaseToken);

        // TITLE holds the encrypted city name, so the row matches only if encrypting cityKey gives
        // exactly the string saveCities stored there; otherwise the update changes zero rows
        // without any error.
        String encryptedCityKey = Crypto.encrypt(key, cityKey);
        String whereClause = "TITLE = ?";
        String args[] = {encryptedCityKey};

        db.update("T_CITY", values, whereClause, args);
    }

    /**
     * cancel all city purchases
     */
    public static void cancelAllPurchases() {
        SQLiteDatabase db = AppContext.getInstance().getDatabase(0);

        ContentValues values = new ContentValues();

        values.put("PURCHASED", 0);
        values.put("PURCHASE_TOKEN", "");

        // A null where clause updates every row; unlike purchaseCity and revokePurchase, no
        // dispatcher flags are changed here.
        db.update("T_CITY", values, null, null);
    }

    /**
     * query city by cityId
     *
     * @param cityId cityId
     * @return city
     */
    public static City findCityById(int cityId) {
        String key = AppContext.getInstance().getApp().getResources().getString(R.string.app_description);
        String sql = "SELECT * FROM T_CITY  WHERE CITY_ID = ?";

        SQLiteDatabase db = AppContext.getInstance().getDatabase(1);

        String[] args = {Integer.toString(cityId)};

        Cursor cursor = db.rawQuery(sql, args);

        City city = null;
        cursor.moveToFirst();
        // The loop body breaks after one pass, so only the first matching row is mapped; an empty
        // result returns null.
        while (!cursor.isAfterLast()) {
            city = readCity(key, cursor);
            break;
        }
        cursor.close();
        return city;
    }

    /**
     * query city by city title
     *
     * @param title city title
     * @return city
     */
    public static City findCityByTitle(String title) {
        String key = AppContext.getInstance().getApp().getResources().getString(R.string.app_description);
        String sql = "SELECT * FROM T_CITY  WHERE TITLE = ?";

        SQLiteDatabase db = AppContext.getInstance().getDatabase(1);

        // The title is encrypted before the lookup because TITLE stores ciphertext; a plain title
        // never matches.
        String encryptedCityTitle = Crypto.encrypt(key, title);
        String[] args = {encryptedCityTitle};

        Cursor cursor = db.rawQuery(sql, args);

        City city = null;
        cursor.moveToFirst();
        // Reads only the first match; the result is null when no row has this title.
        while (!cursor.isAfterLast()) {
            city = readCity(key, cursor);
            break;
        }
        cursor.close();
        return city;

    }

    /**
     * list all cities
     *
     * @return List of City
     */
    public static ArrayList<City> listCities() {
        // Holds the shared AppContext lock for the whole read; saveCities and updateCityMeta
        // instead synchronize on the CityDao class, a different monitor.
        synchronized (AppContext.getInstance().getLock()) {
            SQLiteDatabase db = AppContext.getInstance().getDatabase(1);
            ArrayList<City> cities = new ArrayList<City>();

            String sql = "SELECT * FROM T_CITY ";

            Cursor cursor = db.rawQuery(sql, null);
            // A null cursor yields an empty list rather than an exception.
            if (cursor == null) {
                return cities;
            }
            String key = AppContext.getInstance().getApp().getResources().getString(R.string.app_description);

            cursor.moveToFirst();
            // Every row is mapped, purchased or not, in the order the query returns them.
            while (!cursor.isAfterLast()) {
                City city = readCity(key, cursor);
                cities.add(city);
                cursor.moveToNext();
            }
            cursor.close();

            return cities;
        }
    }


    /**
     * list all purchased cities
     *
     * @return List of City
     */
    public static ArrayList<City> listPurchasedCities() {
        synchronized (AppContext.getInstance().getLock()) {
            SQLiteDatabase db = AppContext.getInstance().getDatabase(1);
            ArrayList<City> cities = new ArrayList<City>();

            // Purchased rows are those purchaseCity set to 1; cancelAllPurchases and
            // revokePurchase reset them to 0.
            String sql = "SELECT * FROM T_CITY WHERE PURCHASED = 1";

            Cursor cursor = db.rawQuery(sql, null);

            String key = AppContext.getInstance().getApp().getResources().getString(R.string.app_description);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                City city = readCity(key, cursor);

                // A purchased row is kept only when isDownloaded() also returns true for the
                // mapped city.
                if (city.isDownloaded()) {
                    cities.add(city);
                }
                cursor.moveToNext();
            }
            cursor.close();
            return cities;
        }
    }

    /**
     * save cities data to sqlite
     *
     * @param cities list of City
     */
    public static synchronized void saveCities(ArrayList<City> cities) {
        // One timestamp for the whole batch: every city saved now gets VERSION = ts, and any row
        // left with another VERSION is treated as no longer listed. Example: with ts 1000, saved
        // ids 1 and 2, and an old row id 3 at VERSION 900, rows 1 and 2 end at 1000 while row 3
        // and its T_SITE rows are deleted.
        long ts = System.currentTimeMillis();
        String key = AppContext.getInstance().getApp().getResources().getString(R.string.app_description);

        SQLiteDatabase db = AppContext.getInstance().getDatabase(0);
        // All updates, inserts and deletes share one transaction that commits only if
        // setTransactionSuccessful is reached; an exception skips it, so endTransaction in the
        // finally block rolls everything back.
        db.beginTransaction();
        SQLiteStatement statement = null;

        try {
            ArrayList<City> citiesToInsert = new ArrayList<City>();

            int numCityUpdated = 0;
            for (City city : cities) {
                ContentValues values = new ContentValues();

                // Text fields are encrypted and coordinates transformed with the same key readCity
                // uses to reverse them.
                values.put("TITLE", Crypto.encrypt(key, city.getName()));
                values.put("SUBTITLE", Crypto.encrypt(key, city.getDescription()));
                values.put("LAT", Crypto.transformCoordinate(key, city.getLatitude()));
                values.put("LNG", Crypto.transformCoordinate(key, city.getLongitude()));
                values.put("VERSION", ts);

                int cityId = city.getId();
                values.put("KEY", Crypto.encrypt(key, city.getCountry()));
                values.put("CITY_ID", city.getId());
                values.put("NUM_SITE", city.getSortOrder());
                values.put("TAG", Crypto.encrypt(key, city.getPinyin()));
                values.put("COUNTRY", city.getCnName());
                values.put("COUNTRY_PY", city.getSubtitle());
                values.put("COUNTRY_ID", city.getScope());
                values.put("COUNTRY_CONTINENT", city.getEnglishName());
                values.put("IS_HOT", city.getType());

                values.put("PRICE", city.getFlag());
                values.put("PRICE_TOKEN", city.getLocalPath());

                String whereClause = "CITY_ID=?";
                String[] args = {Integer.toString(cityId)};

                // Update by CITY_ID first; a return of zero means no such row, so the city is
                // queued for insert. The update leaves PURCHASED, PURCHASE_TOKEN and MD5
                // untouched, keeping purchase and meta state across refreshes.
                int num = db.update("T_CITY", values, whereClause, args);
                if (num <= 0) {
                    citiesToInsert.add(city);
                } else {
                    numCityUpdated++;
                }
            }

            Log.d("DaoCity", "city updated:" + numCityUpdated);
            // Compiled once and reused for each new city; the 17 placeholder positions must match
            // the column list in order.
            statement = db.compileStatement("INSERT INTO T_CITY " +
                    "(TITLE, LAT, LNG, MD5, KEY, CITY_ID, NUM_SITE, TAG, COUNTRY, " +
                    "COUNTRY_PY, COUNTRY_ID, COUNTRY_CONTINENT, IS_HOT, VERSION," +
                    "SUBTITLE, " +
                    "PRICE, PRICE_TOKEN) " +
                    "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");

            int numCityInserted = 0;
            for (City city : citiesToInsert) {
            	// Clears bindings from the previous city so no value carries over.
            	statement.clearBindings();
                statement.bindString(1, Crypto.encrypt(key, city.getName()));
                statement.bindDouble(2, Crypto.transformCoordinate(key, city.getLatitude()));
                statement.bindDouble(3, Crypto.transformCoordinate(key, city.getLongitude()));
                // New rows start with an empty MD5 that updateCityMeta can fill later; PURCHASED
                // and PURCHASE_TOKEN are not in the column list.
                statement.bindString(4, "");
                statement.bindString(5, Crypto.encrypt(key, city.getCountry()));
                statement.bindLong(6, city.getId());
                statement.bindLong(7, city.getSortOrder());
                statement.bindString(8, Crypto.encrypt(key, city.getPinyin()));
                statement.bindString(9, city.getCnName());
                statement.bindString(10, city.getSubtitle());
                statement.bindLong(11, city.getScope());
                statement.bindString(12, city.getEnglishName());
                statement.bindLong(13, city.getType());
                statement.bindLong(14, ts);
                statement.bindString(15, Crypto.encrypt(key, city.getDescription()));

                statement.bindLong(16, city.getFlag());
                statement.bindString(17, city.getLocalPath());

                statement.execute();
                numCityInserted++;
            }
            Log.d("DaoCity", "city inserted:" + numCityInserted);


            ArrayList<Integer> cityIds = new ArrayList<Integer>();
            // Rows not stamped with ts in this batch are the stale cities; their ids are collected
            // before anything is deleted so their sites can still be found.
            String sql = "SELECT CITY_ID FROM T_CITY WHERE VERSION <> ?";
            String args[] = {Long.toString(ts)};

            Cursor idCursor = db.rawQuery(sql, args);
            idCursor.moveToFirst();
            while (!idCursor.isAfterLast()) {
                Integer id = idCursor.getInt(idCursor.getColumnIndex("CITY_ID"));
                cityIds.add(id);


                idCursor.moveToNext();
            }
            idCursor.close();

            // remove the sites (and their resources) of cities that are no longer listed
            for (int cityId : cityIds) {
                sql = "SELECT * FROM T_SITE WHERE CITY_ID = ?";
                String[] args1 = {Integer.toString(cityId)};
                Cursor siteCursor = db.rawQuery(sql, args1);

                siteCursor.moveToFirst();
                while (!siteCursor.isAfterLast()) {

                    // Site rows are decoded with SiteDao.cursorToSite and the same key before
                    // being passed to ResourcePaths.removeSite, which has to happen while the
                    // T_SITE rows still exist.
                    ResourcePaths.removeSite(SiteDao.cursorToSite(key, siteCursor));
                    siteCursor.moveToNext();
                }
                siteCursor.close();

                db.delete("T_SITE", "CITY_ID = ?", new String[]{Integer.toString(cityId)});
            }

            // Removes the same stale rows whose ids were gathered above; if cities is empty, every
            // city row is deleted because none carries ts.
            db.delete("T_CITY", "VERSION <> ?", new String[]{Long.toString(ts)});


            db.setTransactionSuccessful();

            // The dispatcher's city list is set to null only on the success path, after the
            // transaction is marked successful.
            AppContext.getInstance()
                    .getDispatcher()
                    .setCities(null);
        } finally {
            // statement stays null if an update throws before compilation, hence the check.
            if (statement != null) {
                statement.close();
            }
            db.endTransaction();
        }
    }

    /**
     * read city from cursor(databases)
     *
     * @param decryptKey decrypt key
     * @param cursor     cursor(databases)
     * @return city
     */
    static City readCity(String decryptKey, Cursor cursor) {
        // Expects a cursor on a row from a SELECT * of T_CITY, since it looks up every column by
        // name, including PURCHASED, PURCHASE_TOKEN and the CITY_META columns that saveCities does
        // not write.
        int title_index = cursor.getColumnIndex("TITLE");
        int subtitle_index = cursor.getColumnIndex("SUBTITLE");

        int lat_index = cursor.getColumnIndex("LAT");
        int lng_index = cursor.getColumnIndex("LNG");

        int cityId_index = cursor.getColumnIndex("CITY_ID");

        int countryId_index = cursor.getColumnIndex("COUNTRY_ID");
        int country_index = cursor.getColumnIndex("COUNTRY");
        int country_continent_index = cursor.getColumnIndex("COUNTRY_CONTINENT");
        int hot_index = cursor.getColumnIndex("IS_HOT");

        int purchased_index = cursor.getColumnIndex("PURCHASED");
        int purchase_token_index = cursor.getColumnIndex("PURCHASE_TOKEN");

        int country_py_index = cursor.getColumnIndex("COUNTRY_PY");
        int tag_index = cursor.getColumnIndex("TAG");

        int num_site_index = cursor.getColumnIndex("NUM_SITE");
        int cityKey_index = cursor.getColumnIndex("KEY");
        int md5_index = cursor.getColumnIndex("MD5");

        int meta_ts_index = cursor.getColumnIndex("CITY_META_TS");
        int meta_ttl_index = cursor.getColumnIndex("CITY_META_TTL");

        int price_index = cursor.getColumnIndex("PRICE");
        int price_token_index = cursor.getColumnIndex("PRICE_TOKEN");

        City city = new City();
        // Decryption and transformCoordinate use decryptKey, which must be the key saveCities
        // encrypted with.
        city.setName(Crypto.decrypt(decryptKey, cursor.getString(title_index)));
        city.setDescription(Crypto.decrypt(decryptKey, cursor.getString(subtitle_index)));
        city.setLatitude(Crypto.transformCoordinate(decryptKey, cursor.getDouble(lat_index)));
        city.setLongitude(Crypto.transformCoordinate(decryptKey, cursor.getDouble(lng_index)));

        city.setId(cursor.getInt(cityId_index));
        city.setScope(cursor.getInt(countryId_index));
        city.setCnName(cursor.getString(country_index));
        city.setEnglishName(cursor.getString(country_continent_index));
        city.setType(cursor.getInt(hot_index));

        // Any PURCHASED value other than 1 maps to not selected.
        city.setSelected(cursor.getInt(purchased_index) == 1);
        city.setMapUrl(cursor.getString(purchase_token_index));
        city.setSubtitle(cursor.getString(country_py_index));

        city.setPinyin(Crypto.decrypt(decryptKey, cursor.getString(tag_index)));
        city.setSortOrder(cursor.getInt(num_site_index));

        city.setCountry(Crypto.decrypt(decryptKey, cursor.getString(cityKey_index)));

        city.setPhotoUrl(cursor.getString(md5_index));
        city.setUpdateTime(cursor.getLong(meta_ts_index));
        city.setCacheTime(cursor.getLong(meta_ttl_index));

        city.setFlag(cursor.getInt(price_index));
        city.setLocalPath(cursor.getString(price_token_index));

        return city;
    }

    /**
     * mark a city as not purchased
     *
     * @param cityKey city key, matched against the encrypted title column
     */
    public static void revokePurchase(String cityKey) {
        // Mirrors purchaseCity: clears the dispatcher flag first, then resets PURCHASED and
        // PURCHASE_TOKEN on the row whose TITLE equals the encrypted key.
        AppContext.getInstance().getDispatcher().putFlag(cityKey, false);

        String key = AppContext.getInstance().getApp().getResources().getString(R.string.app_description);
        SQLiteDatabase db = AppContext.getInstance().getDatabase(0);

        ContentValues values = new ContentValues();

        values.put("PURCHASED", 0);
        values.put("PURCHASE_TOKEN", "");
        String encryptedCityKey = Crypto.encrypt(key, cityKey);
        String whereClause = "TITLE = ?";
        String args[] = {encryptedCityKey};

        db.update("T_CITY", values, whereClause, args);

    }


    /**
     * update city meta info
     *
     * @param cityId  cityId
     * @param cityMd5  city meta info md5
     * @param metaTs   city meta info timestamp
     * @param metaTtl  city meta info ttl
     */
    public static synchronized void updateCityMeta(int cityId, String cityMd5, long metaTs, long metaTtl) {
        // Writes the meta columns only for an existing CITY_ID; an unknown id updates nothing and
        // the transaction still commits.
        SQLiteDatabase db = AppContext.getInstance().getDatabase(0);
        db.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put("MD5", cityMd5);
            values.put("CITY_META_TS", metaTs);
            values.put("CITY_META_TTL", metaTtl);

            String whereClause = "CITY_ID=?";
            String[] args = {Integer.toString(cityId)};
            db.update("T_CITY", values, whereClause, args);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
