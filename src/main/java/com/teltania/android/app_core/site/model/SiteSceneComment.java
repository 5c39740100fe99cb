/*
 * Holds one comment on a site scene (text, timestamp, score, author details, like and reply
 * counts, and a status code) and parcels it for transfer between Android components. writeToParcel
 * writes the ten fields through their getters, and CREATOR reads them back in the same sequence
 * through the setters, so that order is the contract between them. No field is checked or
 * defaulted: strings may be null and numbers start at 0.
 */
package com.teltania.android.app_core.site.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SiteSceneComment implements Parcelable {
    private int commentId;
    private String content;
    private long createTime;
    private int score;
    private String authorName;
    private String authorAvatar;
    private String authorUrl;
    private int likeCount;
    private int replyCount;
    private int status;

    public int getStatus() {
        return status;
    }

    public String getContent() {
        return content;
    }

    public int getCommentId() {
        return commentId;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setReplyCount(int replyCount) {
        this.replyCount = replyCount;
    }

    public int getReplyCount() {
        return replyCount;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getAuthorAvatar() {
        return authorAvatar;
    }

    public String getAuthorUrl() {
        return authorUrl;
    }

    public int getScore() {
        return score;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCommentId(int commentId) {
        this.commentId = commentId;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setAuthorAvatar(String authorAvatar) {
        this.authorAvatar = authorAvatar;
    }

    public void setAuthorUrl(String authorUrl) {
        this.authorUrl = authorUrl;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    /**
     * Reads an int, a string, a long, an int, three strings and three ints, mirroring
     * writeToParcel. A type mismatch at any position would misread every value after it.
     */
    public static final Parcelable.Creator<SiteSceneComment> CREATOR = new Parcelable.Creator<SiteSceneComment>() {
        @Override
        public SiteSceneComment createFromParcel(Parcel in) {
            SiteSceneComment siteSceneComment = new SiteSceneComment();
            siteSceneComment.setCommentId(in.readInt());
            siteSceneComment.setContent(in.readString());
            siteSceneComment.setCreateTime(in.readLong());
            siteSceneComment.setScore(in.readInt());
            siteSceneComment.setAuthorName(in.readString());
            siteSceneComment.setAuthorAvatar(in.readString());
            siteSceneComment.setAuthorUrl(in.readString());
            siteSceneComment.setLikeCount(in.readInt());
            siteSceneComment.setReplyCount(in.readInt());
            siteSceneComment.setStatus(in.readInt());

            return siteSceneComment;
        }

        @Override
        public SiteSceneComment[] newArray(int size) {
            return new SiteSceneComment[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes through the getters, which return the fields unchanged, so the stored values go
        // out as they are; a null string is written as null and readString returns it as null.
        dest.writeInt(getCommentId());
        dest.writeString(getContent());
        dest.writeLong(getCreateTime());
        dest.writeInt(getScore());
        dest.writeString(getAuthorName());
        dest.writeString(getAuthorAvatar());
        dest.writeString(getAuthorUrl());
        dest.writeInt(getLikeCount());
        dest.writeInt(getReplyCount());
        dest.writeInt(getStatus());
    }
}
