package com.teltania.android.app_core.site.model;

/**
 * Author of scene texts, as read from a site's meta and stored in T_AUTHOR.
 */
public class Author {
    private String key;
    private String name;
    private String nameEn;
    private String picUri;
    private String birthday;
    private String deathday;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameEn() {
        return nameEn;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public String getPicUri() {
        return picUri;
    }

    public void setPicUri(String picUri) {
        this.picUri = picUri;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getDeathday() {
        return deathday;
    }

    public void setDeathday(String deathday) {
        this.deathday = deathday;
    }

    /**
     * The avatar key on the image server is the picture URI.
     */
    public String getAvatarKey() {
        return picUri;
    }

    /**
     * The local avatar file is named after the last segment of the picture URI.
     */
    public String getAvatarFileName() {
        if (picUri == null) {
            return null;
        }
        return picUri.substring(picUri.lastIndexOf('/') + 1);
    }
}
