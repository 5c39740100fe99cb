/*
 * Loads the map pictures of one site from T_SITE_MAP_PIC, using the string-resource key to decrypt
 * each picture path, and returns them in query order. getSiteMapPics is synchronized on the class,
 * not on the AppContext lock.
 */
package com.teltania.android.app_core.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.site.model.SiteMapPic;
import com.teltania.android.app_core.util.Crypto;

import java.util.ArrayList;

public class DaoSiteMapPic {

    /**
     * Returns an empty list when the site has no rows.
     */
    synchronized public static ArrayList<SiteMapPic> getSiteMapPics(int siteID) {
        String encryptionKey = AppContext.getInstance().getApp().getResources().getString(R.string.app_description);
        SQLiteDatabase db = AppContext.getInstance().getDatabase(1);

        ArrayList<SiteMapPic> picList = new ArrayList<SiteMapPic>();
        String sql = "SELECT * FROM T_SITE_MAP_PIC WHERE SITE_ID = ?";
        Cursor cursor;
        cursor = db.rawQuery(sql, new String[]{Integer.toString(siteID)});

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            SiteMapPic pic = readSiteMapPic(encryptionKey, cursor);
            picList.add(pic);
            cursor.moveToNext();
        }

        cursor.close();

        return picList;
    }

    static SiteMapPic readSiteMapPic(String secretKey, Cursor cursorSiteMapPic) {
        int siteMapPicColId, siteIDColId, pixelPerMeterColId, columnColId;

        siteMapPicColId = cursorSiteMapPic.getColumnIndex("ID");
        siteIDColId = cursorSiteMapPic.getColumnIndex("SITE_ID");
        pixelPerMeterColId = cursorSiteMapPic.getColumnIndex("IDX");
        columnColId = cursorSiteMapPic.getColumnIndex("PIC_URL");

        SiteMapPic siteMapPic = new SiteMapPic();


        // Fields come from columns with other names: height from SITE_ID, width from IDX; the path
        // is decrypted from PIC_URL.
        siteMapPic.setPicId(cursorSiteMapPic.getInt(siteMapPicColId));
        siteMapPic.setHeight(cursorSiteMapPic.getInt(siteIDColId));
        siteMapPic.setWidth(cursorSiteMapPic.getInt(pixelPerMeterColId));
        siteMapPic.setPath(Crypto.decryptString(secretKey, cursorSiteMapPic.getString(columnColId)));

        return siteMapPic;
    }
}
