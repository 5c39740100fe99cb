/*
 * Carries one map picture's id, pixel size and path between Android components as a Parcelable.
 * writeToParcel writes id, height, width and path, and CREATOR reads them back in that same order,
 * so the two methods must change together.
 */
package com.teltania.android.app_core.site.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SiteMapPic implements Parcelable {
    public String getPath() {
        return path;
    }

    public int getWidth() {
        return width;
    }

    public void setPicId(int picId) {
        this.picId = picId;
    }

    private int picId;
    private int height;
    private int width;
    private String path;

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Height is read before width to match writeToParcel; swapping the order on either side would
     * silently exchange the two dimensions.
     */
    public static final Creator<SiteMapPic> CREATOR = new Creator<SiteMapPic>() {
        @Override
        public SiteMapPic createFromParcel(Parcel in) {
            SiteMapPic siteMapPic = new SiteMapPic();
            siteMapPic.setPicId(in.readInt());
            siteMapPic.setHeight(in.readInt());
            siteMapPic.setWidth(in.readInt());
            siteMapPic.setPath(in.readString());
            return siteMapPic;
        }

        @Override
        public SiteMapPic[] newArray(int size) {
            return new SiteMapPic[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(picId);
        dest.writeInt(height);
        dest.writeInt(width);
        dest.writeString(path);
    }
}
