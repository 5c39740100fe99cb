/*
 * A targeted entry whose landing is a URL, with a flag for opening it in a browser and optional
 * share texts. The share strings stay empty and hasShare stays false until setShare is called,
 * which TargetedItem.parse does only when SHARE was present. toString gives a one-line summary.
 */
package com.teltania.android.app_core.list;

import java.util.ArrayList;

public class UrlItem extends TargetedItem {
    String url;
    boolean hasShare = false;
    String shareTitle = "";
    String shareContent = "";
    String shareWeibo = "";

    boolean openInBrowser = false;

    UrlItem(String title, String key, String pic, ArrayList<Rule> rules, String url, boolean openInBrowser) {
        super(title, key, pic, rules);
        this.url = url;
        this.openInBrowser = openInBrowser;
    }

    /**
     * Marks the item as shareable even if every text passed in is empty.
     */
    public void setShare(String shareTitle, String shareContent, String shareWeibo) {
        hasShare = true;
        this.shareTitle = shareTitle;
        this.shareContent = shareContent;
        this.shareWeibo = shareWeibo;

    }

    public String getUrl() {
        return url;
    }

    public String getShareContent() {
        return shareContent;
    }

    public String getShareWeibo() {
        return shareWeibo;
    }

    public String getShareTitle() {
        return shareTitle;
    }

    public boolean isOpenInBrowser() {
        return openInBrowser;
    }

    public boolean hasShare() {
        return hasShare;
    }

    @Override
    public String toString() {
        // Produces, for example, "SiteListURLCommercialItem,KEY:k1,PIC_URL:p.png,LINK:u".
        StringBuilder sb = new StringBuilder();
        sb.append("SiteListURLCommercialItem");
        sb.append(",KEY:").append(getKey());
        sb.append(",PIC_URL:").append(getPicUrl());
        sb.append(",LINK:").append(getUrl());
        return sb.toString();
    }
}
