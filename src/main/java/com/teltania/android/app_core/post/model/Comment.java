/*
 * Holds one comment on a post and converts it to and from a JSONObject with snake_case keys.
 * toJson and fromJson use the same key set, so a comment survives a round trip. The Parcelable
 * methods reuse that pair: they write the JSON text as a single parcel string and parse it back.
 * fromJson fills defaults for absent keys. The avatar helpers hand the stored avatar value to
 * Post.AvatarUrl to build a loadable URL.
 */
package com.teltania.android.app_core.post.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.bumptech.glide.load.model.GlideUrl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论
 *
 */
public class Comment implements Parcelable {
    private int commentId;	// 评论ID
    private int postId;	// 这个评论属于哪个贴子
    private String text;	// 评论内容
    private int posterId;	// 这个评论者ID
    private String posterNickname;	// 这个评论者昵称
    private String posterAvatar;	// 评论者头像URL
    private long timestamp;	// 评论的时间戳
    /**
     * Stays -1 after fromJson when the JSON has no score key, so a missing score can be told apart
     * from a real score of 0.
     */
    int score; // 这个评论的评分

    private int replyToCommentId; // 回复哪个评论
    String replyToUserNickname; // 回复的回复者昵称
    int type;    // 评论类型


    public void setType(int type) {
        this.type = type;
    }

    public int getCommentId() {
        return commentId;
    }


    /**
     * Keys here must match those read by fromJson. org.json drops a key whose value is null, so a
     * null text or nickname is left out and comes back as an empty string after fromJson.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("comment_id", getCommentId());
        json.put("post_id", getPostId());
        json.put("text", getText());
        json.put("poster_id", getPosterId());

        json.put("poster_nickname", getPosterNickname());
        json.put("poster_avatar", getPosterAvatar());

        json.put("timestamp", getTimestamp());
        json.put("reply_to_comment_id", getReplyToCommentId());

        json.put("reply_to_user_nickname", getReplyToUserNickname());
        json.put("type", getType());
        json.put("score", getScore());


        return json;
    }
    public int getPostId() {
        return postId;
    }

    public String getPosterAvatar() {
        return posterAvatar;
    }

    /**
     * Returns a Glide model whose cache key is built from the raw avatar value, not from the URL
     * it resolves to.
     */
    public GlideUrl getAvatarImage() {
        return new Post.AvatarUrl(this.getPosterAvatar());
    }

    /**
     * 构建用户头像URL
     */
    @Deprecated
    public String getAvatarUrl() {
        return Post.AvatarUrl.buildAvatarUrl(this.getPosterAvatar());
    }

    public int getPosterId() {
        return posterId;
    }

    /**
     * 发表评论者的昵称，构建为匿名显示
     * 匿名显示为昵称首字加“**”
     */
    public String getAnonymizedNickname() {
        // Keeps only the first char and masks the rest, e.g. "Alice" becomes "A**"; a null or
        // empty nickname gives "".
        String name = getPosterNickname();
        if (TextUtils.isEmpty(name)) return "";
        if (name.length() > 0) return name.substring(0, 1) + "**";
        return "";
    }

    public String getPosterNickname() {
        return posterNickname;
    }

    public int getReplyToCommentId() {
        return replyToCommentId;
    }

    public String getReplyToUserNickname() {
        return replyToUserNickname;
    }

    public int getScore() {
        return score;
    }

    public String getText() {
        return text;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getType() {
        return type;
    }

    public void setCommentId(int commentId) {
        this.commentId = commentId;
    }

    public void setPostId(int postId) {
        this.postId = postId;
    }

    public void setPosterAvatar(String posterAvatar) {
        this.posterAvatar = posterAvatar;
    }

    public void setPosterId(int posterId) {
        this.posterId = posterId;
    }

    public void setPosterNickname(String posterNickname) {
        this.posterNickname = posterNickname;
    }

    public void setReplyToCommentId(int replyToCommentId) {
        this.replyToCommentId = replyToCommentId;
    }

    public void setReplyToUserNickname(String replyToUserNickname) {
        this.replyToUserNickname = replyToUserNickname;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Each field is read with an opt method and a default. An absent or unconvertible key yields 0
     * or "" (score yields -1) instead of an exception.
     */
    public static Comment fromJson(JSONObject json) throws JSONException {
        Comment result = new Comment();

        result.setCommentId(json.optInt("comment_id", 0));
        result.setPostId(json.optInt("post_id", 0));
        result.setText(json.optString("text", ""));
        result.setPosterId(json.optInt("poster_id", 0));

        result.setPosterNickname(json.optString("poster_nickname", ""));
        result.setPosterAvatar(json.optString("poster_avatar", ""));

        result.setTimestamp(json.optLong("timestamp", 0));
        result.setReplyToCommentId(json.optInt("reply_to_comment_id", 0));
        result.setType(json.optInt("type", 0));
        result.setScore(json.optInt("score", -1));
        result.setReplyToUserNickname(json.optString("reply_to_user_nickname", ""));


        return result;
    }


    public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel source) {
            // Expects exactly the one string written by writeToParcel; a string that is not valid
            // JSON makes this return null rather than a Comment.
            try {
                return fromJson(new JSONObject(source.readString()));
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            // Writes the whole comment as one JSON string, which createFromParcel must read back
            // at the same position in the parcel.
            dest.writeString(toJson().toString());
        } catch (JSONException e) {
        }
    }
}
