/*
 * Holds one site's descriptive, location, cache and download data as a Parcelable so it can be
 * passed between Android components. writeToParcel and CREATOR.createFromParcel move the fields as
 * an unnamed sequence, so both must keep the same order and types. updateDistance stores the
 * distance in metres from a caller-supplied Location, and formatDistance turns it into a localized
 * label. needsRefresh compares syncTag, updateTime and cacheDuration to decide whether cached data
 * has expired. isSceneDownloaded checks the site's directory on disk through ResourcePaths.
 */
package com.teltania.android.app_core.site.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.adapter.listadapter.AbstractViewHolder;
import com.teltania.android.app_core.util.ResourcePaths;

import java.io.File;
import java.util.ArrayList;

public class Site implements Parcelable {
    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    int siteId;

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getShortName() {
        return shortName;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    String name;
    String address;

    public void setViewHolder(AbstractViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    int status;
    /**
     * Neither viewHolder nor priority is written to the parcel, so a Site rebuilt by CREATOR has a
     * null view holder and a priority of 0.
     */
    AbstractViewHolder viewHolder;

    String region; // 城市\地区
    String country; // 国家/地区
    double latitude; // 纬度
    double longitude; // 经度
    String introduction; // 简介

    public int getRating() {
        return rating;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getStatus() {
        return status;
    }

    public AbstractViewHolder getViewHolder() {
        return viewHolder;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    String shortName;
    int downloadState = 0; // 站点的全部文件的下载状态
    int siteType; // 站点类型

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public boolean isSynced() {
        return isSynced;
    }

    int rating; // 评级
    int imageCount = 0; // 图片数量
    int mapCount = 0; // 地图数量
    int commentCount = 0; // 评论数量
    int selectedIndex = -1; // 选中项目
    public boolean isLocal() {
        return isLocal;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    boolean isFavorite; // 是否收藏
    private boolean isDownloaded = false; // 是否已下载
    private boolean isSynced = false; // 是否已同步
    int photoCount = 0; // 照片数量
    String mapUrl = ""; // 地图地址

    /**
     * Returns true when no sync tag is stored, with TextUtils.isEmpty covering both null and the
     * empty string. Otherwise it returns true only once the current time passes updateTime plus
     * cacheDuration, both in System.currentTimeMillis units. Example: updateTime 1,000,000 and
     * cacheDuration 60,000 report a refresh from 1,060,001 on.
     */
    public boolean needsRefresh() {
        if (TextUtils.isEmpty(this.getSyncTag()))
            return true;
        else {
            return System.currentTimeMillis() > (this.getUpdateTime() + this.getCacheDuration());
        }
    }

    boolean isLocal = false; // 是否来自于本地
    String note = ""; // 备注
    float distance = -1; // 距离当前点的距离，-1表示未知
    int priority = 0; // 优先级

    long modifiedTime; // 最后一次修改时间
    String extraInfo; // 附加信息

    /**
     * Returns false early when the site directory from ResourcePaths.getSiteDir is absent, then
     * reports whether a "scene" entry exists inside it; only existence is checked, not content.
     */
    public boolean isSceneDownloaded() {
        java.io.File f = ResourcePaths.getSiteDir(this);
        if (!f.exists()) return false;
        java.io.File fSite = new java.io.File(f, "scene");
        if (!fSite.exists()) return false;
        return true;
    }

    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setLocal(boolean local) {
        isLocal = local;
    }

    /**
     * Location.distanceBetween writes the distance in metres from the given location to this
     * site's latitude and longitude into the first slot of the array, and that value is stored. A
     * null location resets distance to -1, which formatDistance turns into null.
     */
    public void updateDistance(Location l) {
        if (l == null)
            setDistance(-1);
        else {
            float[] distance = new float[1];
            Location.distanceBetween(l.getLatitude(), l.getLongitude(),
                    this.getLatitude(), this.getLongitude(), distance);
            setDistance(distance[0]);
        }
    }

    /**
     * Starts empty, and setTags replaces null with a new empty list, so through the methods shown
     * here tags is never null.
     */
    ArrayList<String> tags = new ArrayList<String>();
    /**
     * Rebuilds a Site by reading values in exactly the order writeToParcel writes them. A Parcel
     * carries no field names, so adding, removing or reordering a field in one method without the
     * other shifts every later read. Booleans come back from ints, where any non-zero value means
     * true.
     */
    public static final Creator<Site> CREATOR = new Creator<Site>() {
        @Override
        public Site createFromParcel(Parcel source) {
            Site site = new Site();
            site.setSiteId(source.readInt());
            site.setSiteType(source.readInt());
            site.setName(source.readString());
            site.setAddress(source.readString());
            site.setRegion(source.readString());
            site.setCountry(source.readString());
            site.setShortName(source.readString());
            site.setStatus(source.readInt());
            site.setLatitude(source.readDouble());
            site.setLongitude(source.readDouble());
            site.setIntroduction(source.readString());
            site.setRating(source.readInt());
            site.setMapCount(source.readInt());
            site.setDistance(source.readFloat());
            site.setPublic(source.readInt() != 0);
            site.setFavorite(source.readInt() != 0);
            site.setPhotoCount(source.readInt());
            site.setEnabled(source.readInt() != 0);
            site.setCommentCount(source.readInt());
            site.setDownloaded(source.readInt() != 0);
            site.setSynced(source.readInt() != 0);
            // Assigned directly rather than through setNote, so a null note written to the parcel
            // stays null instead of becoming an empty string.
            site.note = source.readString();
            site.setDownloadState(source.readInt());
            site.setImageCount(source.readInt());
            site.setSyncTag(source.readString());
            site.setUpdateTime(source.readLong());
            site.setSelectedIndex(source.readInt());
            site.setSortIndex(source.readInt());
            site.setCacheDuration(source.readLong());
            site.setMapUrl(source.readString());
            site.setLocal(source.readInt() != 0);
            site.setModifiedTime(source.readLong());
            site.setExtraInfo(source.readString());
            // readStringList fills the list passed to it, so a fresh list is created first and
            // then handed to setTags.
            ArrayList<String> tags = new ArrayList<String>();
            source.readStringList(tags);
            site.setTags(tags);

            return site;
        }

        @Override
        public Site[] newArray(int size) {
            return new Site[size];
        }
    };
    String syncTag; // 同步标志
    long updateTime; // 更新时间，用于Cache
    long cacheDuration; // Cache 持续时间

    public long getCacheDuration() {
        return cacheDuration;
    }

    public void setCacheDuration(long cacheDuration) {
        this.cacheDuration = cacheDuration;
    }

    /**
     * Leaves every field at its declared default: distance -1 (unknown), selectedIndex and
     * sortIndex -1, isEnabled true, note and mapUrl empty, and an empty tags list.
     */
    public Site() {
    }

    public void setEnabled(boolean enabled) {
        this.isEnabled = enabled;
    }

    boolean isPublic;
    boolean isEnabled = true;

    public int getPriority() {
        return priority;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public int getImageCount() {
        return imageCount;
    }

    public void setImageCount(int imageCount) {
        this.imageCount = imageCount;
    }

    public void setPhotoCount(int photoCount) {
        this.photoCount = photoCount;
    }

    public void setMapCount(int mapCount) {
        this.mapCount = mapCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public float getDistance() {
        return distance;
    }

    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
    }

    public int getSiteType() {
        return siteType;
    }

    public void setSiteType(int siteType) {
        this.siteType = siteType;
    }

    public String getMapUrl() {
        return mapUrl;
    }

    public void setMapUrl(String mapUrl) {
        this.mapUrl = mapUrl;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public String getNote() {
        return note;
    }

    /**
     * Normalises null to an empty string, so a note set this way never reads back as null.
     */
    public void setNote(String note) {
        if (note == null) {
            this.note = "";
        } else {
            this.note = note;
        }
    }

    public int getSiteId() {
        return siteId;
    }

    public void setSiteId(int siteId) {
        this.siteId = siteId;
    }

    public void setDownloaded(boolean downloaded) {
        isDownloaded = downloaded;
    }

    public void setSynced(boolean synced) {
        isSynced = synced;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getSyncTag() {
        return syncTag;
    }

    public void setSyncTag(String syncTag) {
        this.syncTag = syncTag;
    }

    /**
     * Returns the stored list itself, so changes made by the caller alter this site's tags.
     */
    public ArrayList<String> getTags() {
        return tags;
    }

    /**
     * Keeps a reference to the given list rather than a copy; null becomes a new empty list.
     */
    public void setTags(ArrayList<String> tags) {
        if(tags == null) {
            this.tags = new ArrayList<String>();
        }else {
            this.tags = tags;
        }
    }

    /**
     * Picks a unit band from the distance in metres and appends a localized unit string from the
     * app resources; a negative (unknown) distance gives null. Under 1,000 m it rounds to whole
     * metres, so 950.4 gives "950". Under 300 km it rounds to whole kilometres, so 12,345 gives
     * "12". The last two bands keep one decimal.
     */
    public String formatDistance() {
        if (distance >= 0) {
            // 低于1KM
            if (distance < 1000) {
                return Integer.toString(Math.round(distance))
                        + AppContext.getInstance().getApp().getString(R.string.unit_meter);
            }
            // 1KM到300KM
            else if (distance >= 1000 && distance < 300 * 1000) {
                return Integer.toString(Math.round(distance / 1000))
                        + AppContext.getInstance().getApp().getString(R.string.unit_km);
            }
            // 300KM到10000KM
            else if (distance < 10 * 1000 * 1000) {
                // Scales to thousands of kilometres with one decimal: 2,345,000 m times 10 divided
                // by 1,000,000 is 23.45, which rounds to 23, and the float division by 10 gives
                // "2.3".
                return Float.toString((float) Math.round((distance * 10)
                        / (1000 * 1000)) / 10)
                        + AppContext.getInstance().getApp().getString(R.string.unit_kkm);

            }
            // 大于10000KM
            else {
                // Applies the same rounding in units of 10,000 km: 12,000,000 m gives 120,000,000
                // / 10,000,000 = 12, shown as "1.2".
                return Float.toString((float) Math.round((distance * 10)
                        / (1000 * 10000)) / 10)
                        + AppContext.getInstance().getApp().getString(R.string.unit_10kkm);
            }
        } else {
            return null;
        }
    }

    // 排序
    int sortIndex = -1;

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(siteId);
        dest.writeInt(siteType);
        dest.writeString(name);
        dest.writeString(address);
        dest.writeString(region);
        dest.writeString(country);
        dest.writeString(shortName);
        dest.writeInt(status);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(introduction);
        dest.writeInt(rating);
        dest.writeInt(mapCount);
        dest.writeFloat(distance);
        dest.writeInt(isPublic ? 1 : 0);
        dest.writeInt(isFavorite ? 1 : 0);
        dest.writeInt(photoCount);
        dest.writeInt(isEnabled ? 1 : 0);
        dest.writeInt(commentCount);
        dest.writeInt(isDownloaded ? 1 : 0);
        dest.writeInt(isSynced ? 1 : 0);
        dest.writeString(note);
        dest.writeInt(downloadState);
        dest.writeInt(imageCount);
        dest.writeString(syncTag);
        dest.writeLong(updateTime);
        dest.writeInt(selectedIndex);
        dest.writeInt(sortIndex);
        dest.writeLong(cacheDuration);
        dest.writeString(mapUrl);
        dest.writeInt(isLocal ? 1 : 0);
        dest.writeLong(modifiedTime);
        dest.writeString(extraInfo);
        dest.writeStringList(tags);
    }

}
