/*
 * Base list entry holding a title, key and picture URL. A null title is stored as an empty string,
 * while key and URL are kept as given.
 */
package com.teltania.android.app_core.list;

public class ListItem {
    String picUrl = null;
    String key = null;
    String title = null;

    public String getKey() {
        return key;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public String getTitle() {
        return title;
    }

    ListItem(String title, String key, String picUrl) {
        this.key = key;
        this.picUrl = picUrl;
        if (title == null) {
            this.title = "";
        } else {
            this.title = title;
        }
    }
}
