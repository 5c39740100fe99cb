/*
 * Keeps the search history used for system search suggestions and matches cities against typed
 * text. Recent searches are trimmed of duplicates on save and returned newest first, at most
 * MAX_HISTORY_SIZE rows, as a MatrixCursor with SearchManager column names. findCities and
 * searchSuggestions both load the city list once into the dispatcher's cache and then rank cities
 * by prefix matches on names and comma-separated alternative names. Both run under the AppContext
 * lock.
 */
package com.teltania.android.app_core.dao;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.search.SearchSuggestionItem;
import com.teltania.android.app_core.site.model.City;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DaoSearch {
    /**
     * Caps the rows read by both getRecentSearches and the duplicate scan in saveRecentSearch.
     */
    private static final int MAX_HISTORY_SIZE = 10;

    public synchronized static Cursor getRecentSearches() {
        SQLiteDatabase db = AppContext.getInstance().getDatabase(1);

        // The aliases rename the table columns to the SearchManager suggestion column names, in
        // the same order as the columns array below.
        String sql = "SELECT " + " ID AS _id" + " , ICON1 AS suggest_icon_1" + " , TEXT1 AS suggest_text_1" + " , TEXT2 AS suggest_text_2" + " , QUERY AS suggest_intent_query" + " , INTENT_ACTION AS suggest_intent_action" + " , INTEXT_DATA AS suggest_intent_data" + " FROM T_RECENT_SEARCH" + " ORDER BY ID DESC LIMIT ?";
        String[] columns = {"_id", SearchManager.SUGGEST_COLUMN_ICON_1, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_QUERY, SearchManager.SUGGEST_COLUMN_INTENT_ACTION, SearchManager.SUGGEST_COLUMN_INTENT_DATA};

        Cursor sqlCursor = db.rawQuery(sql, new String[]{Integer.toString(MAX_HISTORY_SIZE)});
        // The rows are copied into an in-memory MatrixCursor, so the returned cursor still works
        // after the SQL cursor and the database are closed below.
        MatrixCursor cursor = new MatrixCursor(columns);
        sqlCursor.moveToFirst();
        while (!sqlCursor.isAfterLast()) {
            cursor.addRow(new Object[]{sqlCursor.getInt(0), sqlCursor.getString(1), sqlCursor.getString(2), sqlCursor.getString(3), sqlCursor.getString(4), sqlCursor.getString(5), sqlCursor.getString(6)});

            sqlCursor.moveToNext();
        }
        sqlCursor.close();
        db.close();

        return cursor;
    }

    /**
     * A null or empty query is ignored. If the query already equals TEXT1 of the newest row,
     * nothing changes. Otherwise older copies among the newest ten rows are deleted and a fresh
     * row is inserted.
     */
    public static void saveRecentSearch(String query, String line2, String icon, String intentAction, String intentData) {
        if (TextUtils.isEmpty(query)) {
            return;
        }
        SQLiteDatabase db = AppContext.getInstance().getDatabase(0);
        // Only the newest ten rows are checked for duplicates, and older rows are neither compared
        // nor deleted here.
        String queryHistorySql = "SELECT * FROM T_RECENT_SEARCH ORDER BY ID DESC LIMIT ?";

        Cursor cursorHistory = db.rawQuery(queryHistorySql, new String[]{Integer.toString(MAX_HISTORY_SIZE)});
        ArrayList<String> removedID = new ArrayList<String>();
        int topPos = 0;

        cursorHistory.moveToFirst();
        while (!cursorHistory.isAfterLast()) {
            int index = cursorHistory.getColumnIndex("TEXT1");
            String oldQuery = cursorHistory.getString(index);
            // Example: history newest-first "paris", "rome", "oslo", saving "rome" collects the ID
            // of the second row, which is deleted before "rome" is inserted again.
            if (oldQuery.equals(query)) {
                if (topPos == 0) {//If query is already the most recent query, just return
                    cursorHistory.close();
                    db.close();
                    return;
                } else {
                    removedID.add(cursorHistory.getString(cursorHistory.getColumnIndex("ID")));
                }
            }
            cursorHistory.moveToNext();
            topPos++;
        }
        cursorHistory.close();


        // The deletes and the insert commit together, so the old copy is never removed without the
        // new row being added.
        db.beginTransaction();
        //Remove other query records
        for (String id : removedID) {
            db.delete("T_RECENT_SEARCH", "ID =? ", new String[]{id});
        }

        //Insert new record
        ContentValues values = new ContentValues();
        values.put("ICON1", icon);
        values.put("TEXT1", query);
        values.put("TEXT2", line2);
        values.put("QUERY", query);
        values.put("INTENT_ACTION", intentAction);
        values.put("INTEXT_DATA", intentData);

        db.insert("T_RECENT_SEARCH", null, values);

        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * Stores a search whose intent data is "COUNTRY" and whose icon is the app's ic_country
     * drawable resource URI.
     */
    public synchronized static void saveCountrySearch(String query) {
        saveRecentSearch(query, "", "android.resource://" + AppContext.getInstance().getApp().getPackageName() + "/drawable/ic_country", Intent.ACTION_SEARCH, "COUNTRY");
    }
    /**
     * Stores a search whose intent data is "KEYWORD" and whose icon is the app's ic_recent_search
     * drawable resource URI.
     */
    public synchronized static void saveKeywordSearch(String query) {
        saveRecentSearch(query, "", "android.resource://" + AppContext.getInstance().getApp().getPackageName() + "/drawable/ic_recent_search", Intent.ACTION_SEARCH, "KEYWORD");
    }

    /*
    Returns the cities matching the filter, sorted by match rank
     */
    public static ArrayList<City> findCities(final String filter) {
        // The city list is cached on the dispatcher; only on the first call does it load from
        // CityDao, choosing listPurchasedCities or listCities by flag 7.
        synchronized (AppContext.getInstance().getLock()) {
            ArrayList<City> cityList = AppContext.getInstance().getDispatcher().getCities();
            if (cityList == null) {
                if (AppContext.getInstance().isFlagSet(7)) {
                    cityList = CityDao.listPurchasedCities();
                } else {
                    cityList = CityDao.listCities();
                }
                AppContext.getInstance().getDispatcher().setCities(cityList);
            }

            // If CityDao also returns null, an empty list is searched and the result is empty; the
            // null is what was stored in the cache.
            if (cityList == null) {
                cityList = new ArrayList<City>();
            }
            ArrayList<City> res = new ArrayList<City>();

            for (City city : cityList) {
                // A negative rank excludes the city. A matching rank is written into the shared
                // cached City object through setPosition, so a later call overwrites it.
                int rank = city.matchRank(filter);
                if (rank >= 0) {
                    city.setPosition(rank);
                    res.add(city);
                }
            }

            if (res.size() > 0) {
                // Sorts ascending by rank, then by scope, then by ID, so equal-ranked cities come
                // out in a fixed order.
                Collections.sort(res, new Comparator<City>() {
                    @Override
                    public int compare(City lhs, City rhs) {
                        if (lhs.getPosition() == rhs.getPosition()) {
                            if (lhs.getScope() > rhs.getScope()) return 1;
                            else if (lhs.getScope() < rhs.getScope()) return -1;
                            else {
                                if (lhs.getId() > rhs.getId()) {
                                    return 1;
                                } else if (lhs.getId() < rhs.getId()) {
                                    return -1;
                                }
                            }

                            return 0;
                        } else if (lhs.getPosition() > rhs.getPosition()) return 1;
                        else return -1;
                    }
                });


            }

            return res;
        }
    }

    private static final int SEARCH_TYPE_CITY = 1;
    private static final int SEARCH_TYPE_COUNTRY = 2;

    private static final int MAX_SUGGESTION_NUM = 20;

    /**
     * Builds up to 20 suggestions: country-type items from the Chinese name or subtitle list come
     * first, then city-type items from the name or pinyin list, each group sorted by rank. An
     * empty filter returns an empty list.
     */
    public synchronized static ArrayList<SearchSuggestionItem> searchSuggestions(String filter) {
        synchronized (AppContext.getInstance().getLock()) {
            if (TextUtils.isEmpty(filter)) {
                return new ArrayList<SearchSuggestionItem>();
            }

            // Both the filter and the city strings are lowercased, so the prefix matches below
            // ignore case.
            String filterLower = filter.toLowerCase();

            ArrayList<SearchSuggestionItem> matchCnNameList = new ArrayList<SearchSuggestionItem>();
            ArrayList<SearchSuggestionItem> matchPinyinList = new ArrayList<SearchSuggestionItem>();

            ArrayList<String> addedCityNameList = new ArrayList<String>();

            ArrayList<City> cityList = AppContext.getInstance().getDispatcher().getCities();

            if (cityList == null) {
                if (AppContext.getInstance().isFlagSet(7)) {
                    cityList = CityDao.listPurchasedCities();
                } else {
                    cityList = CityDao.listCities();
                }
                AppContext.getInstance().getDispatcher().setCities(cityList);
            }
            if (cityList == null) {
                cityList = new ArrayList<City>();
            }

            for (City city : cityList) {
                // A Chinese name is recorded as seen even when it does not match, so later cities
                // with the same Chinese name are skipped. Nothing more is added once 20 country
                // items are collected.
                if (!addedCityNameList.contains(city.getCnName()) && matchCnNameList.size() < MAX_SUGGESTION_NUM) {
                    addedCityNameList.add(city.getCnName());

                    boolean matched = false;
                    int rank = -1;
                    // A name prefix match gets rank 1. Otherwise subtitle entry n gets rank n + 1,
                    // so with subtitle "a,b,c" the filter "b" gives rank 3; empty entries still
                    // use up a rank.
                    if (city.getCnName().toLowerCase().indexOf(filterLower) == 0) {
                        rank = 1;
                        matched = true;
                    } else if (!TextUtils.isEmpty(city.getSubtitle())) {
                        String[] subtitle = city.getSubtitle().toLowerCase().split(",");
                        rank = 1;
                        for (String sub : subtitle) {
                            rank++;
                            if (!TextUtils.isEmpty(sub)) {
                                if (sub.indexOf(filterLower) == 0) {
                                    matched = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (matched) {
                        SearchSuggestionItem cnItem = new SearchSuggestionItem();
                        cnItem.mType = SEARCH_TYPE_COUNTRY;
                        cnItem.mText = city.getCnName();
                        // The ID is shifted by 1000000, so city 42 yields item ID 1000042 here
                        // while its city-type item below carries 42.
                        cnItem.mID = city.getId() + 1000000;
                        cnItem.mRank = rank;

                        matchCnNameList.add(cnItem);
                    }
                }
                //Add English (Pinyin)
                if (matchPinyinList.size() < MAX_SUGGESTION_NUM) {
                    // The pinyin branch has no name deduplication and applies the same rank rule:
                    // name prefix gives 1, pinyin entry n gives n + 1.
                    boolean matched = false;
                    int rank = -1;

                    if (city.getName().toLowerCase().indexOf(filterLower) == 0) {
                        rank = 1;
                        matched = true;
                    } else if (!TextUtils.isEmpty(city.getPinyin())) {
                        String[] pinyin = city.getPinyin().toLowerCase().split(",");
                        rank = 1;
                        for (String py : pinyin) {
                            rank++;
                            if (!TextUtils.isEmpty(py)) {
                                if (py.indexOf(filterLower) == 0) {
                                    matched = true;
                                    break;
                                }
                            }
                        }
                    }

                    if (matched) {
                        SearchSuggestionItem pinyinItem = new SearchSuggestionItem();
                        pinyinItem.mType = SEARCH_TYPE_CITY;

                        pinyinItem.mText = city.getName();
                        pinyinItem.mID = city.getId();
                        pinyinItem.mObj = city;
                        pinyinItem.mRank = rank;

                        matchPinyinList.add(pinyinItem);
                    }
                }
            }

            // Ranks sort ascending. Collections.sort is stable, so items with equal rank keep the
            // order of the city list.
            Comparator<SearchSuggestionItem> sortByRank = new Comparator<SearchSuggestionItem>() {
                @Override
                public int compare(SearchSuggestionItem lhs, SearchSuggestionItem rhs) {
                    if (lhs.mRank== rhs.mRank) return 0;
                    else if (lhs.mRank > rhs.mRank) return 1;
                    return -1;
                }
            };
            Collections.sort(matchCnNameList, sortByRank);
            Collections.sort(matchPinyinList, sortByRank);


            ArrayList<SearchSuggestionItem> searchResultList = new ArrayList<SearchSuggestionItem>();
            int index = 0, total = 0;
            // Country items fill the result first; with 20 country matches no city-type items are
            // added at all.
            while (index < matchCnNameList.size() && total < MAX_SUGGESTION_NUM) {
                total++;
                SearchSuggestionItem cityItem = matchCnNameList.get(index);
                searchResultList.add(cityItem);
                index++;
            }
            index = 0;
            while (index < matchPinyinList.size() && total < MAX_SUGGESTION_NUM) {
                total++;
                SearchSuggestionItem cityItem = matchPinyinList.get(index);
                searchResultList.add(cityItem);
                index++;
            }

            return searchResultList;
        }
    }
}
