package com.teltania.android.app_core;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class KDApplicationTest {
    @Test
    public void startsAsTheManifestDeclaresItWithContextAndDatabase() {
        KDApplication app = ApplicationProvider.getApplicationContext();
        assertSame(app, AppContext.getInstance().getApp());
        assertTrue(AppContext.getInstance().getPrefs() != null);

        SQLiteDatabase db = AppContext.getInstance().getDatabase(0);
        assertTrue(db.getPath().endsWith("teltania"));
        Set<String> tables = new HashSet<>();
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null)) {
            while (c.moveToNext()) tables.add(c.getString(0));
        }
        assertTrue(tables.toString(), tables.containsAll(java.util.Arrays.asList("T_CITY", "T_SITE", "T_SCENE", "T_TRANSLATION", "T_OFFLINE_CHAT_SESSION")));
    }
}
