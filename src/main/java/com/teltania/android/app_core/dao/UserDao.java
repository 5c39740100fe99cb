/*
 * Keeps brief user profiles in T_OFFLINE_USER_PROFILE_BRIEF. saveUser writes one profile through
 * SQLiteDatabase.replace, which is an insert-or-replace. queryUsersByIds reads a batch of profiles
 * back into a table keyed by user id. Both methods run under the AppContext lock, the write on
 * database 0 and the read on database 1. fromCursor maps the column names to User setters.
 */
package com.teltania.android.app_core.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.model.User;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class UserDao {
    /**
     * Builds one SQL IN query from all the ids. Ids with no stored row are simply absent from the
     * result, and duplicate ids collapse into one entry. An empty list returns an empty table
     * without querying.
     */
    public static Hashtable<Integer, User> queryUsersByIds(ArrayList<Integer> ids) {
        synchronized (AppContext.getInstance().getLock()) {

            SQLiteDatabase db = AppContext.getInstance().getDatabase(1);
            Hashtable<Integer,User> result = new Hashtable<Integer,User>();
            if (ids.size()<=0)
                return result;

            String sql;
            sql = "SELECT * FROM T_OFFLINE_USER_PROFILE_BRIEF WHERE  " + "ID IN (";
            Iterator<Integer> i = ids.iterator();
            while (i.hasNext()) {
                Integer id = i.next();
                // Each id is appended as its decimal text followed by a comma, so ids [5, 7]
                // produce "ID IN (5,7,".
                sql = sql + id.toString() + ",";

            }

            // The trailing 0 closes the list after the last comma, giving "ID IN (5,7,0);". It
            // matches only a row with ID 0, which saveUser never writes because it requires an id
            // above 0.
            sql = sql + "0);";
            Cursor cursor = db.rawQuery(sql, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                User user = fromCursor(cursor);
                if (user != null)
                    result.put(user.getUserId(), user);
                cursor.moveToNext();
            }
            cursor.close();
            return result;
        }
    }

    /**
     * The NICK column feeds the nickname and SLOGON feeds the notes. Note that saveUser fills NICK
     * from getDisplayName(), so what comes back as the nickname is the display name that was
     * saved.
     */
    static User fromCursor(Cursor cursor){
        User user = new User();

        int idxUserId = cursor.getColumnIndex("ID");
        int idxNickname = cursor.getColumnIndex("NICK");
        int idxAvatar = cursor.getColumnIndex("AVATAR");
        int idxAvatarUrl = cursor.getColumnIndex("AVATAR_URL");
        int idxGender = cursor.getColumnIndex("GENDER");
        int idxCity = cursor.getColumnIndex("CITY");
        int idxProvince = cursor.getColumnIndex("PROVINCE");
        int idxCountry = cursor.getColumnIndex("COUNTRY");
        int idxNotes = cursor.getColumnIndex("SLOGON");
        user.setUserId(cursor.getInt(idxUserId));
        user.setNickname(cursor.getString(idxNickname));
        user.setGender(cursor.getInt(idxGender));
        user.setAvatar(cursor.getString(idxAvatar));
        user.setAvatarUrl(cursor.getString(idxAvatarUrl));
        user.setCity(cursor.getString(idxCity));
        user.setProvince(cursor.getString(idxProvince));
        user.setCountry(cursor.getString(idxCountry));
        user.setNotes(cursor.getString(idxNotes));
        return user;
    }


    public static void saveUser(User user){
        synchronized (AppContext.getInstance().getLock()) {

            SQLiteDatabase db = AppContext.getInstance().getDatabase(0);
            // A null user or an id of 0 or less is silently skipped, and nothing is written.
            if (user!=null && user.getUserId() > 0) {
                ContentValues v = new ContentValues();
                v.put("ID", user.getUserId());
                v.put("NICK", user.getDisplayName());
                v.put("AVATAR", user.getAvatar());
                v.put("AVATAR_URL", user.getAvatarUrl());
                v.put("GENDER", user.getGender());
                v.put("CITY", user.getCity());
                v.put("PROVINCE", user.getProvince());
                v.put("COUNTRY", user.getCountry());
                v.put("SLOGON", user.getNotes());

                db.replace( "T_OFFLINE_USER_PROFILE_BRIEF", null, v);
            }
        }
    }

}
