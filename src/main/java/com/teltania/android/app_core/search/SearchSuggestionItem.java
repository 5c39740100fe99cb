package com.teltania.android.app_core.search;

/**
 * One city or country suggestion of the search box: its type, shown text, id, match rank (lower
 * is better) and the object it stands for.
 */
public class SearchSuggestionItem {
    public int mType;
    public String mText;
    public int mID;
    public int mRank;
    public Object mObj;

    public SearchSuggestionItem() {
    }
}
