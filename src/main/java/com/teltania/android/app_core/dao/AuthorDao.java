/*
 * Loads an Author by key, looking first in the dispatcher's cache and otherwise querying T_AUTHOR
 * in database 1. A found row is mapped by readAuthor and then stored in the cache under its KEY
 * column, so a later call with the same key skips the query.
 */
package com.teltania.android.app_core.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.site.model.Author;

public class AuthorDao {
	/**
	 * Created eagerly when the class loads; the private constructor keeps this the only instance.
	 */
	private static AuthorDao instance = new AuthorDao();
	
	private AuthorDao() {
	}
	
	public static AuthorDao getInstance() {
		return instance;
	}
	
	/**
	 * Expects a cursor already positioned on a row that has all six columns.
	 */
	private Author readAuthor(Cursor cursor) {
		int key_index = cursor.getColumnIndex("KEY");
		int name_index = cursor.getColumnIndex("NAME");
		int name_en_index = cursor.getColumnIndex("NAME_EN");
		int picuri_index = cursor.getColumnIndex("PIC_URI");
		int birthday_index = cursor.getColumnIndex("BIRTHDAY");
		int deathday_index = cursor.getColumnIndex("DEATHDAY");
		
		Author author = new Author();
		author.setKey(cursor.getString(key_index));
		author.setName(cursor.getString(name_index));
		author.setNameEn(cursor.getString(name_en_index));
		author.setPicUri(cursor.getString(picuri_index));
		author.setBirthday(cursor.getString(birthday_index));
		author.setDeathday(cursor.getString(deathday_index));
		return author;
	}
	
	public Author loadAuthor(String siteKey) {
		// First check from cache
    	Author author= AppContext.getInstance().getDispatcher().getAuthor(siteKey);
		if (author != null) {
			return author;
		}
		
		SQLiteDatabase db = AppContext.getInstance().getDatabase(1);
		
		String sql = "SELECT * FROM T_AUTHOR WHERE T_AUTHOR.'KEY' = ?";
		
		String[] args = { siteKey };
		Cursor cursor = db.rawQuery(sql, args);
		
		cursor.moveToFirst();
		Author result = null;
		// Runs at most once: only the first matching row is read, and an empty result leaves
		// result null, which is returned without caching.
		while (!cursor.isAfterLast()) {
			author = readAuthor(cursor);
			result = author;
			break;
		}
		
		cursor.close();
		
		if (result != null) {
			AppContext.getInstance().getDispatcher().putAuthor(result.getKey(), result);
		}
		return result;
	}
}
