/*
 * Two Robolectric tests cover the database. The first checks that the application started from the
 * manifest fills AppContext and opens a database file whose path ends with "teltania" and holds
 * the core tables. The second builds an in-memory database shaped like schema version 2 and runs
 * DatabaseHelper.onUpgrade from 2 to 42 on it.
 */
package com.teltania.android.app_core;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.test.core.app.ApplicationProvider;

import com.teltania.android.app_core.database.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class KDApplicationTest {
    @Test
    public void startsAsTheManifestDeclaresItWithContextAndDatabase() {
        // Robolectric creates the application class named in the manifest, so the context can be
        // assigned as a KDApplication.
        KDApplication app = ApplicationProvider.getApplicationContext();
        assertSame(app, AppContext.getInstance().getApp());
        assertTrue(AppContext.getInstance().getPrefs() != null);

        SQLiteDatabase db = AppContext.getInstance().getDatabase(0);
        assertTrue(db.getPath().endsWith("teltania"));
        Set<String> tables = new HashSet<>();
        // sqlite_master lists every table. The found set is the assertion message, so a failure
        // shows which tables exist.
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null)) {
            while (c.moveToNext()) tables.add(c.getString(0));
        }
        assertTrue(tables.toString(), tables.containsAll(java.util.Arrays.asList("T_CITY", "T_SITE", "T_SCENE", "T_TRANSLATION", "T_OFFLINE_CHAT_SESSION")));
    }

    @Test
    public void aVersionTwoDatabaseUpgradesWithItsLocalPostTables() {
        KDApplication app = ApplicationProvider.getApplicationContext();
        // An install at schema version 2: its tables with the columns that no later step adds.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE T_CITY (TITLE TEXT PRIMARY KEY, LAT REAL, LNG REAL, MD5 TEXT);");
        db.execSQL("CREATE TABLE T_SITE (ID INTEGER PRIMARY KEY, TITLE TEXT, HAS_CATEGORY INTEGER DEFAULT 0 NOT NULL, SCENE_COUNT INTEGER DEFAULT 0 NOT NULL);");
        db.execSQL("CREATE TABLE T_SCENE (ID INTEGER, SITE_ID INTEGER, TITLE TEXT);");
        // Calling onUpgrade directly runs the upgrade steps from version 2 without an open helper
        // checking the stored version.
        new DatabaseHelper(app).onUpgrade(db, 2, 42);
        // The queries name each column, so a missing table or column throws here. The count check
        // then confirms that both queries ran.
        try (Cursor c = db.rawQuery("SELECT SITE_ID, SCENE_ID, LOCATION_ACCURACY, LOCATION_TS FROM T_LOCAL_POST", null);
             Cursor i = db.rawQuery("SELECT WIDTH, HEIGHT FROM T_LOCAL_POST_IMAGE", null)) {
            assertTrue(c.getColumnCount() == 4 && i.getColumnCount() == 2);
        }
        db.close();
    }
}
