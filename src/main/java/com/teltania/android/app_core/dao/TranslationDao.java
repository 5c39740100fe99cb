/*
 * Stores translation history in the T_TRANSLATION table and converts rows to and from
 * TranslationItem objects through toContentValues and fromCursor. The write methods take the
 * AppContext lock and use database 0. queryPage reads through database 1 without taking the lock.
 * insertTranslation writes the new row id back into the item's historyId, and deleteById and
 * updateTranslatedText use that id to find the row later. A translated item is stored with
 * IS_TRANSLATED 1 and is read back with status 3.
 */
package com.teltania.android.app_core.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.translation.TranslationItem;

import java.util.ArrayList;

public class TranslationDao {
    /**
     * Returns the same item object that was passed in, now holding its new row id. The insert and
     * the LAST_INSERT_ROWID query both run inside the lock, so no other locked writer can insert
     * between them and change the id the query reports.
     */
    public static TranslationItem insertTranslation(TranslationItem item) {
        synchronized (AppContext.getInstance().getLock()) {
            SQLiteDatabase db = AppContext.getInstance().getDatabase(0);

            ContentValues v = toContentValues(item);
            db.insert("T_TRANSLATION", null, v);

            // 查找新的ID
            Cursor cursor = db.rawQuery("select LAST_INSERT_ROWID() as ID ",null);
            cursor.moveToFirst();
            // If the query returns no row, historyId keeps the value the item already had.
            if (!cursor.isAfterLast())
            {
                item.historyId = cursor.getInt(cursor.getColumnIndex("ID"));
            }
            cursor.close();

            return item;
        }
    }

    public static void deleteAll()
    {
        synchronized (AppContext.getInstance().getLock()) {
            SQLiteDatabase db = AppContext.getInstance().getDatabase(0);
            db.execSQL("DELETE FROM T_TRANSLATION");
        }
    }

    public static void deleteById(int historyId)
    {
        synchronized (AppContext.getInstance().getLock()) {
            SQLiteDatabase db = AppContext.getInstance().getDatabase(0);
            // The id is passed as a bound argument. An id that matches no row deletes nothing.
            db.delete("T_TRANSLATION","ID=?",new String[]{Integer.toString(historyId)});
        }
    }

    /**
     * Only status 3 counts as translated. Any other status writes IS_TRANSLATED 0 and leaves
     * TRANSLATED_TEXT unset, so an item with status 1 and some translatedText is stored without
     * the text. TIMESTAMP is the time this conversion runs, and AUDIO is always an empty string.
     */
    private static ContentValues toContentValues(TranslationItem item)
    {
        ContentValues v = new ContentValues();
        v.put("ORIGINAL_TEXT", item.text);
        v.put("ORIGINAL_LANGUAGE", item.fromLang);
        v.put("TRANSLATED_LANGUAGE", item.toLang);
        // 状态3表示已翻译
        if (item.status == 3) {
            v.put("TRANSLATED_TEXT", item.translatedText);
            v.put("IS_TRANSLATED", 1);
        }
        else {
            v.put("IS_TRANSLATED", 0);
        }
        if (item.isLeft)
        {
            v.put("IS_LEFT", 1);
        }
        else
        {
            v.put("IS_LEFT", 0);
        }


        v.put("TIMESTAMP", System.currentTimeMillis());
        v.put("AUDIO", "");

        return v;
    }

    /**
     * startIndex is a row offset, not a page number, and rows come newest first by ID. For
     * example, startIndex 20 and pageSize 10 return the 21st to 30th newest rows. An offset past
     * the end gives an empty list.
     */
    public static ArrayList<TranslationItem> queryPage(int startIndex, int pageSize)
    {
        SQLiteDatabase db = AppContext.getInstance().getDatabase(1);
        ArrayList<TranslationItem> list = new ArrayList<TranslationItem>();
        Cursor cursor = db.rawQuery("SELECT * FROM T_TRANSLATION ORDER BY ID DESC " +
                " LIMIT " + pageSize + " OFFSET " + startIndex,null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            TranslationItem item = fromCursor(cursor);
            list.add(item);
            cursor.moveToNext();
        }
        cursor.close();

        return list;
    }

    /**
     * Status comes back only as 3 or 0, so an item saved with any status other than 3 reads back
     * as 0. IS_LEFT becomes true only for the stored value 1.
     */
    protected static TranslationItem fromCursor(Cursor cursor)
    {
        int indexId = cursor.getColumnIndex("ID");
        int indexOriginalText = cursor.getColumnIndex("ORIGINAL_TEXT");
        int indexOriginalLanguage = cursor.getColumnIndex("ORIGINAL_LANGUAGE");
        int indexTranslatedText = cursor.getColumnIndex("TRANSLATED_TEXT");
        int indexTranslatedLanguage = cursor.getColumnIndex("TRANSLATED_LANGUAGE");
        int indexIsTranslated = cursor.getColumnIndex("IS_TRANSLATED");
        int indexIsLeft = cursor.getColumnIndex("IS_LEFT");
        int indexTimestamp = cursor.getColumnIndex("TIMESTAMP");
        int indexAudio = cursor.getColumnIndex("AUDIO");

        TranslationItem item = new TranslationItem();
        item.historyId = cursor.getInt(indexId);
        item.text = cursor.getString(indexOriginalText);
        item.fromLang = cursor.getInt(indexOriginalLanguage);
        item.toLang = cursor.getInt(indexTranslatedLanguage);

        int isTranslated = cursor.getInt(indexIsTranslated);
        if (isTranslated == 1)
        {
            item.translatedText = cursor.getString(indexTranslatedText);
            item.status = 3;
        }
        else {
            item.status = 0;
        }

        int isLeft = cursor.getInt(indexIsLeft);
        if (isLeft == 1)
            item.isLeft = true;
        else
            item.isLeft = false;

        return item;
    }

    /**
     * Setting IS_TRANSLATED to 1 makes later reads of this row return status 3. The id is
     * concatenated into the WHERE clause. An unknown id updates zero rows.
     */
    public static void updateTranslatedText(int historyId, String translatedText)
    {
        synchronized (AppContext.getInstance().getLock()) {
            SQLiteDatabase db = AppContext.getInstance().getDatabase(0);
            ContentValues values = new ContentValues();
            values.put("TRANSLATED_TEXT",translatedText);
            values.put("IS_TRANSLATED", 1);
            db.update("T_TRANSLATION", values,"ID=" +  historyId, null);
        }
    }

}
