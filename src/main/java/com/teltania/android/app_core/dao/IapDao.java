/*
 * Persists the in-app purchase options in T_IAP, with each row's name encrypted and a checksum in
 * MD5 over name, point, fee and a fixed suffix. saveIaps replaces all rows and writes the
 * checksum; readIap recomputes it and rejects rows whose stored value differs. listIaps returns
 * the rows that pass, or four built-in options when none do.
 */
package com.teltania.android.app_core.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.util.Digests;
import com.teltania.android.app_core.payment.PaymentOption;
import com.teltania.android.app_core.util.Crypto;

import java.util.ArrayList;

/**
 * data access object for IAP
 *
 */
public class IapDao {
    /**
     * list iaps
     *
     * @return list of Iap options
     */
    public static ArrayList<PaymentOption> listIaps() {
        // Holds the shared AppContext lock while reading; saveIaps synchronizes on the IapDao
        // class instead.
        synchronized (AppContext.getInstance().getLock()) {
            SQLiteDatabase db = AppContext.getInstance().getDatabase(1);
            ArrayList<PaymentOption> iaps = new ArrayList<PaymentOption>();

            String sql = "SELECT * FROM T_IAP ";

            Cursor cursor = db.rawQuery(sql, null);
            if (cursor == null) {
                return iaps;
            }
            String key = AppContext.getInstance().getApp().getResources().getString(R.string.app_description);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                PaymentOption iap = readIap(key, cursor);

                // Rows failing the checksum come back null and are skipped.
                if (iap != null)
                    iaps.add(iap);
                cursor.moveToNext();
            }
            cursor.close();
            // fall back to the default options when nothing valid is stored
            if (iaps.size() == 0) {
                iaps.add(new PaymentOption("kd_iap_coin_6_new", 6, 600, false));
                iaps.add(new PaymentOption("kd_iap_coin_12", 12, 1200, false));
                iaps.add(new PaymentOption("kd_iap_coin_25", 25, 2500, false));
                // The last default is the only one marked as a promotion.
                iaps.add(new PaymentOption("kd_iap_coin_78", 100, 9000, true));
            }
            return iaps;
        }
    }

    /**
     * save iaps to sqlite
     *
     * @param iaps list of iap options
     */
    public static synchronized void saveIaps(ArrayList<PaymentOption> iaps) {
        String key = AppContext.getInstance().getApp().getResources().getString(R.string.app_description);

        SQLiteDatabase db = AppContext.getInstance().getDatabase(0);
        // Deleting every row and inserting the new list commit together when
        // setTransactionSuccessful and endTransaction are reached; an empty list leaves the table
        // empty, and listIaps then falls back to its defaults.
        db.beginTransaction();

        db.execSQL("DELETE FROM T_IAP");
        SQLiteStatement statement = db.compileStatement("INSERT INTO T_IAP (NAME, POINT, FEE, PROMOTION, MD5) VALUES (?,?,?,?,?);");

        for (PaymentOption iap : iaps) {
            statement.clearBindings();
            // The name is stored encrypted, but the checksum below is computed over the plain id.
            statement.bindString(1, Crypto.encrypt(key, iap.getId()));
            statement.bindLong(2, iap.getPriceCents());
            statement.bindLong(3, iap.getPriceCentsRaw());
            statement.bindLong(4, iap.isSelected() ? 1 : 0);

            // Checksum input is id, priceCents and priceCentsRaw joined by underscores plus the
            // fixed suffix; for the default option kd_iap_coin_12 with 12 and 1200 it begins
            // kd_iap_coin_12_12_1200_.
            StringBuilder sb = new StringBuilder();
            sb.append(iap.getId());
            sb.append("_");
            sb.append(Integer.toString(iap.getPriceCents()));
            sb.append("_");
            sb.append(Integer.toString(iap.getPriceCentsRaw()));
            sb.append("_");
            sb.append("IAP_SALT_PLACEHOLDER");
            String md5 = Digests.md5(sb.toString());

            statement.bindString(5, md5);
            statement.execute();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * read one iap from cursor(databases)
     *
     * @param decryptKey decrypt key
     * @param cursor     cursor(databases)
     * @return iap option, or null if the stored checksum does not match
     */
    static PaymentOption readIap(String decryptKey, Cursor cursor) {
        // Rebuilds the checksum from the decrypted NAME and the POINT and FEE columns in the same
        // order and format saveIaps used, so a change to one side must be made to both.
        int name_index = cursor.getColumnIndex("NAME");
        int point_index = cursor.getColumnIndex("POINT");
        int fee_index = cursor.getColumnIndex("FEE");
        int promotion_index = cursor.getColumnIndex("PROMOTION");
        int md5_index = cursor.getColumnIndex("MD5");

        String name = Crypto.decrypt(decryptKey, cursor.getString(name_index));
        int point = cursor.getInt(point_index);
        int fee = cursor.getInt(fee_index);
        int promotion = cursor.getInt(promotion_index);

        String _md5 = cursor.getString(md5_index);

        StringBuilder sb = new StringBuilder();
        sb.append(name);
        sb.append("_");
        sb.append(Integer.toString(point));
        sb.append("_");
        sb.append(Integer.toString(fee));
        sb.append("_");
        sb.append("IAP_SALT_PLACEHOLDER");
        String md5 = Digests.md5(sb.toString());
        // A missing or altered MD5 yields null instead of an option.
        if (!md5.equals(_md5))
            return null;

        // Only PROMOTION value 1 counts as promoted.
        return new PaymentOption(name, point, fee, promotion == 1);
    }
}
