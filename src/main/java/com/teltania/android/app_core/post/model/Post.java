/*
 * Models a post with its text, images, audio, comments, liked-user IDs, location and counters, and
 * converts it between two JSON shapes. fromServerJson reads the server's upper-case keys and
 * throws when a required one is missing. fromJson reads the lower-case local shape that toJson
 * writes. That local shape is the one format behind both saveToFile/loadFromFile, which keep it in
 * a file found by GUID, and the Parcelable methods, which pass it as one string.
 * getContentElements turns the stored content into an ordered list of text and images, and
 * AvatarUrl turns the avatar value into a URL for Glide.
 */
package com.teltania.android.app_core.post.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.bumptech.glide.load.model.GlideUrl;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.util.FileUtils;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.util.PostFiles;
import com.teltania.android.app_core.util.UrlSigner;
import com.teltania.android.app_core.util.filter.WavFormatException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 贴子模型
 */
public class Post implements Parcelable {
    private int localId;    // 贴子的本地ID
    private int id; // 贴子的服务器端ID
    /**
     * Names the file used by saveToFile, so it must be set before saving; fromJson and
     * fromServerJson default it to "".
     */
    private String guid = "";
    private String content; // 贴子内容
    /**
     * getContentElements treats only 1 as JSON; any other value is handled as plain text.
     */
    private int contentFormat = 0;  // 贴子内容格式  0为txt文本内容，1为josn文本内容
    /**
     * toJson iterates these lists directly, so they must not be set to null.
     */
    private ArrayList<PostImage> images = new ArrayList<>(); // 贴子的图片
    private ArrayList<Integer> likedUserIds = new ArrayList<>();  // 点过赞的用户的ID数组
    private ArrayList<Comment> comments = new ArrayList<>();

    private PostAudio audio;  // 一段音频

    private boolean liked = false;

    private int posterId;    // 贴子发表者的ID
    private String posterNickname;    // 贴子发表者的昵称
    private String posterAvatar;    // 贴子发表者的头像URL
    private long timestamp; // 贴子发表的时间戳
    private int numLikes;    // 贴子被赞的数量
    private int numReplies;  // 评论数目
    private String address;    // 可读的地址
    private double latitude;   // 贴子发表者的当前纬度
    private double longitude;  // 贴子发表者的当前经度
    private double locationAccuracy; // 发送位置时，记录的位置精度
    private long locationTs; // 发送位置时，记录的位置获取的时间戳
    private String city;    // 贴子发表者的当前城市
    private int type;    // 贴子的类型
    private String tags;    // 贴子的关键词
    private double score;     // 贴子的评分
    private int agPromotionIndex; // 在活动信息中的排序序号

    private boolean hasMoreComments = false;       // 是否还有更多评论

    private int siteId; // 主题景点ID
    /**
     * Not written by toJson, so it is lost across saveToFile/loadFromFile and parceling; only
     * sceneId survives.
     */
    private Scene scene;
    private int sceneId;    // 随手拍所在景点主题中的景点ID
    private int rewardPoints = 0;   // 接收到的打赏积分

    private int numPurchaseReviews; // 关联的购物评论数目
    private int recentSales; // 最近销量

    private int top = 0;

    private int pageView = 0;   // 帖子浏览次数

    /**
     * Not filled by getContentElements, which builds a new list on every call, and not written by
     * toJson.
     */
    public ArrayList<Object> contentElements = null; // 解析后的贴子内容元素（String和PostImage）

    /**
     * Looks up the file by the id it is given. saveToFile names the file by GUID, so pass the GUID
     * to read a saved post back. Returns null if no regular file exists there.
     */
    public static Post loadFromFile(String id) throws IOException, JSONException {
        File file = PostFiles.getPostFile(id);

        if (file.exists() && file.isFile()) {
            return fromJson(FileUtils.readJson(file));
        } else {
            return null;
        }
    }

    /**
     * Only the fields below are set; location, comments, audio and local IDs keep their defaults.
     * ID, CONTENT, TS, USER_ID and USER_NICK are read with get methods and throw JSONException
     * when absent; the rest fall back to defaults.
     */
    public static Post fromServerJson(JSONObject json) throws JSONException {
        Post result = new Post();

        // CONTENT is stored verbatim; how it is read depends on CONTENT_FORMAT, as
        // getContentElements shows.
        result.setId(json.getInt("ID"));
        result.setGuid(json.optString("GUID", ""));
        result.setContent(json.getString("CONTENT"));
        result.setContentFormat(json.optInt("CONTENT_FORMAT", 0));
        result.setTimestamp(json.getLong("TS"));
        result.setPosterId(json.getInt("USER_ID"));
        result.setPosterNickname(json.getString("USER_NICK"));
        result.setPosterAvatar(json.optString("USER_AVATAR", ""));
        result.setType(json.optInt("TYPE", 0));
        result.setNumLikes(json.optInt("NUM_LIKES", 0));
        result.setNumReplies(json.optInt("NUM_COMMENTS", 0));

        JSONArray imageArray = json.optJSONArray("IMAGES");
        // Each image needs STORAGE_KEY and ROTATION; one element lacking either aborts the whole
        // parse with JSONException.
        if (imageArray != null && imageArray.length() > 0) {
            for (int i = 0; i < imageArray.length(); i++) {
                JSONObject obj = imageArray.getJSONObject(i);
                PostImage img = new PostImage();
                img.setRemoteKey(obj.getString("STORAGE_KEY"));
                img.setRotation(obj.getInt("ROTATION"));

                result.addImage(img);
            }
        }

        return result;
    }

    /**
     * Reads the shape written by toJson, key for key. Most fields use opt methods, so a missing
     * key gives its default: score and agpromotionindex default to -1, the others to 0, "" or
     * false.
     */
    public static Post fromJson(JSONObject json) throws JSONException {
        Post result = new Post();
        // id is the server ID and localid the local one; both default to 0 when absent.
        result.setId(json.optInt("id", 0));
        result.setContent(json.optString("text", ""));
        result.setLocalId(json.optInt("localid", 0));

        JSONArray imageArray = json.optJSONArray("images");
        if (imageArray != null) {
            for (int i = 0; i < imageArray.length(); i++) {
                // A malformed image entry is skipped and the rest still load. Comments and liked
                // IDs below work differently: one bad element makes the whole call throw.
                try {
                    JSONObject imgJson = imageArray.getJSONObject(i);
                    PostImage img = PostImage.fromJson(imgJson);
                    result.addImage(img);
                } catch (JSONException ex) {
                }
            }
        }

        // Audio stays null when the key is absent, matching toJson, which writes it only when
        // present.
        JSONObject audioObj = json.optJSONObject("audio");
        if (audioObj != null) {
            result.setAudio(PostAudio.fromJson(audioObj));
        }

        result.setPosterId(json.optInt("posterid", 0));
        result.setPosterNickname(json.optString("posternickname", ""));
        result.setPosterAvatar(json.optString("posteravatar", ""));
        result.setTimestamp(json.optLong("timestamp", 0));
        result.setNumLikes(json.optInt("numlikes", 0));
        result.setNumReplies(json.optInt("numreplies", 0));
        result.setNumPurchaseReviews(json.optInt("numpurchasereviews", 0));
        result.setRecentSales(json.optInt("numrecentsales", 0));
        result.setAddress(json.optString("address", ""));
        result.setLatitude(json.optDouble("latitude", 0));
        result.setLongitude(json.optDouble("longitude", 0));
        result.setLocationAccuracy(json.optDouble("location_accuracy", 0));
        result.setLocationTs(json.optLong("location_ts", 0));
        result.setHasMoreComments(json.optBoolean("hasmorecomments", false));
        result.setCity(json.optString("city", ""));
        result.setType(json.optInt("type", 0));
        result.setTags(json.optString("tags", ""));
        result.setScore(json.optDouble("score", -1));
        result.setAgPromotionIndex(json.optInt("agpromotionindex", -1));
        result.setSiteId(json.optInt("siteid", 0));
        result.setSceneId(json.optInt("sceneid", 0));
        result.setRewardPoints(json.optInt("rewardpoints", 0));
        // This key is camelCase, unlike its neighbours, and must stay so to match toJson.
        result.contentFormat = json.optInt("contentFormat", 0);
        result.guid = json.optString("guid", "");

        result.liked = json.optBoolean("liked", false);
        result.top = json.optInt("top", 0);

        result.pageView = json.optInt("pageview", 0);

        // Replaces the default empty list only when the array is present; each element must be a
        // JSON object.
        JSONArray commentsObj = json.optJSONArray("comments");
        if (commentsObj != null) {
            ArrayList<Comment> list = new ArrayList<>();

            for (int i = 0; i < commentsObj.length(); i++) {
                list.add(Comment.fromJson(commentsObj.getJSONObject(i)));
            }
            result.setComments(list);
        }

        // getInt also converts numeric strings, but a non-numeric element throws and fails the
        // parse.
        JSONArray likeObj = json.optJSONArray("liked_user_ids");
        if (likeObj != null) {
            ArrayList<Integer> list = new ArrayList<>();

            for (int i = 0; i < likeObj.length(); i++) {
                list.add(likeObj.getInt(i));
            }
            result.setLikedUserIds(list);
        }

        return result;
    }


    /**
     * Glide model for the poster's avatar; see AvatarUrl for how the URL and cache key are formed.
     */
    public GlideUrl getAvatarImage() {
        return new AvatarUrl(this.getPosterAvatar());
    }

    public void setScore(double score) {
        this.score = score;
    }

    public void setSiteId(int siteId) {
        this.siteId = siteId;
    }

    /**
     * 构建用户头像URL
     */
    @Deprecated
    public String getAvatarUrl() {
        return AvatarUrl.buildAvatarUrl(this.getPosterAvatar());
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getPosterId() {
        return posterId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getPosterNickname() {
        return posterNickname;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getRewardPoints() {
        return rewardPoints;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Scene getScene() {
        return scene;
    }

    /**
     * 如果是随手拍到某一景点主题，返回该景点ID
     */
    public int getSceneId() {
        return sceneId;
    }

    public double getScore() {
        return score;
    }

    public int getSiteId() {
        return siteId;
    }

    public String getTags() {
        // Never returns null, so toJson writes a tags string even when none was set.
        return tags == null ? "" : tags;
    }

    public String getContent() {
        return content;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getTop() {
        return top;
    }

    public int getType() {
        return type;
    }

    public boolean hasMoreComments() {
        return hasMoreComments;
    }

    /**
     * Inserts at index 0, shifting existing comments back; addComment appends at the end instead.
     */
    public void prependComment(Comment comment) {
        comments.add(0, comment);
    }

    public boolean isLiked() {
        return liked;
    }

    /**
     * Writes the toJson shape to the file named by the current GUID; loadFromFile with that GUID
     * reads it back.
     */
    public void saveToFile() throws JSONException, WavFormatException {
        File file = PostFiles.getPostFile(getGuid());

        FileUtils.writeJson(this.toJson(), file);
    }


    public void setAgPromotionIndex(int agPromotionIndex) {
        this.agPromotionIndex = agPromotionIndex;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAudio(PostAudio audio) {
        this.audio = audio;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /**
     * 添加一个评论
     */
    public void addComment(Comment comment) {
        comments.add(comment);
    }

    public void addImage(PostImage img) {
        images.add(img);
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up in this post, and
     * getComments hands the same list back.
     */
    public void setComments(ArrayList<Comment> comments) {
        this.comments = comments;
    }

    public void setContentFormat(int contentFormat) {
        this.contentFormat = contentFormat;
    }

    public int getAgPromotionIndex() {
        return agPromotionIndex;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getAddress() {
        return address;
    }

    public void setHasMoreComments(boolean hasMoreComments) {
        this.hasMoreComments = hasMoreComments;
    }

    public PostAudio getAudio() {
        return audio;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCity() {
        return city;
    }

    public void setImages(ArrayList<PostImage> images) {
        this.images = images;
    }

    public ArrayList<Comment> getComments() {
        return comments;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * 获得贴子内容元素列表
     * 包含String以及PostImage
     */
    public ArrayList<Object> getContentElements() {
        // Format 1 content is a JSON array of objects, each holding either "text" or "img_idx", an
        // index into getImages(). Example: with two images, [{"text":" hi
        // "},{"img_idx":1},{"img_idx":5}] gives ["hi", image 1]; index 5 is out of range and
        // dropped.
        if (getContentFormat() == 1) {
            ArrayList<Object> result = new ArrayList<>();

            ArrayList<PostImage> images = getImages();
            try {
                JSONArray content = new JSONArray(getContent());

                for (int i = 0; i < content.length(); i++) {
                    JSONObject obj = content.getJSONObject(i);
                    // An object with both keys counts as text only; text fragments that are blank
                    // after trimming are dropped.
                    if (obj.has("text")) {
                        String textFragment = obj.getString("text").trim();
                        if (!TextUtils.isEmpty(textFragment)) {
                            result.add(textFragment);
                        }
                    } else if (obj.has("img_idx")) {
                        int idx = obj.getInt("img_idx");
                        if (images != null && idx >= 0 && idx < images.size()) {
                            result.add(images.get(idx));
                        }
                    }
                }
            } catch (JSONException ex) {
                // A parse error is logged, and the elements collected before it are returned, not
                // discarded.
                Logger.error("Post", "error extractContentElement", ex);
            }

            return result;
        } else {
            // Any other format gives the trimmed content as one element, followed by every image
            // in list order.
            ArrayList<Object> result = new ArrayList<>();
            if (!TextUtils.isEmpty(getContent())) {
                result.add(getContent().trim());
            }

            ArrayList<PostImage> images = getImages();
            if (images != null) {
                result.addAll(images);
            }

            return result;
        }
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public int getContentFormat() {
        return contentFormat;
    }

    public void setLikedUserIds(ArrayList<Integer> likedUserIds) {
        this.likedUserIds = likedUserIds;
    }

    public String getGuid() {
        return guid;
    }

    public int getId() {
        return id;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public ArrayList<PostImage> getImages() {
        return images;
    }

    public void setLocationAccuracy(double locationAccuracy) {
        this.locationAccuracy = locationAccuracy;
    }

    /**
     * Every key here must match fromJson. Audio is written only when present, and the lists are
     * written as arrays even when empty.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("id", getId());

        json.put("text", getContent());
        json.put("localid", getLocalId());
        json.put("posterid", getPosterId());
        json.put("posternickname", getPosterNickname());
        json.put("posteravatar", getPosterAvatar());
        json.put("timestamp", getTimestamp());

        json.put("numlikes", getNumLikes());
        json.put("numreplies", getNumReplies());
        json.put("numpurchasereviews", getNumPurchaseReviews());
        json.put("numrecentsales", getRecentSales());

        json.put("address", getAddress());
        json.put("latitude", getLatitude());
        json.put("longitude", getLongitude());
        json.put("location_accuracy", getLocationAccuracy());
        json.put("location_ts", getLocationTs());

        json.put("type", getType());
        json.put("city", getCity());
        json.put("tags", getTags());
        json.put("score", getScore());
        json.put("agpromotionindex", getAgPromotionIndex());
        json.put("siteid", getSiteId());
        json.put("sceneid", getSceneId());
        json.put("guid", getGuid());

        json.put("liked", isLiked());

        JSONArray imagesArray = new JSONArray();
        // Images are written in list order, which img_idx in format-1 content depends on because
        // it indexes that list.
        for (PostImage img : images) {
            imagesArray.put(img.toJson());
        }
        json.put("images", imagesArray);

        if (audio != null) {
            json.put("audio", audio.toJson());
        }

        JSONArray likedIds = new JSONArray();
        for (Integer id : likedUserIds) {
            likedIds.put(id);
        }
        json.put("liked_user_ids", likedIds);

        JSONArray commentsArray = new JSONArray();
        // Each comment is written by Comment.toJson, and fromJson reads it back with
        // Comment.fromJson.
        for (Comment comment : this.comments) {
            commentsArray.put(comment.toJson());
        }
        json.put("comments", commentsArray);
        json.put("hasmorecomments", hasMoreComments());

        json.put("rewardpoints", getRewardPoints());
        json.put("contentFormat", this.contentFormat);
        json.put("top", this.top);
        json.put("pageview", this.pageView);

        return json;
    }

    public void setNumLikes(int numLikes) {
        // Negative counts are stored as 0, e.g. -3 becomes 0; setNumReplies does the same.
        this.numLikes = (numLikes >= 0 ? numLikes : 0);
    }

    public void setLocationTs(long ts) {
        this.locationTs = ts;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getLocalId() {
        return localId;
    }

    public void setNumPurchaseReviews(int numPurchaseReviews) {
        this.numPurchaseReviews = numPurchaseReviews;
    }

    public void setRecentSales(int recentSales) {
        this.recentSales = recentSales;
    }

    public void setNumReplies(int numReplies) {
        this.numReplies = (numReplies >= 0 ? numReplies : 0);
    }

    public double getLocationAccuracy() {
        return locationAccuracy;
    }

    public void setPageView(int pageView) {
        this.pageView = pageView;
    }

    public void setPosterAvatar(String posterAvatar) {
        this.posterAvatar = posterAvatar;
    }

    public long getLocationTs() {
        return locationTs;
    }

    public void setPosterId(int posterId) {
        this.posterId = posterId;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getNumLikes() {
        return numLikes;
    }

    public int getNumPurchaseReviews() {
        return numPurchaseReviews;
    }

    public int getRecentSales() {
        return recentSales;
    }

    public int getNumReplies() {
        return numReplies;
    }

    public void setPosterNickname(String posterNickname) {
        this.posterNickname = posterNickname;
    }

    public int getPageView() {
        return pageView;
    }

    public void setRewardPoints(int rewardPoints) {
        this.rewardPoints = rewardPoints;
    }

    public static final Parcelable.Creator<Post> CREATOR = new Parcelable.Creator<Post>() {
        @Override
        public Post createFromParcel(Parcel source) {
            try {
                // Reads the single JSON string written by writeToParcel; an unparseable string
                // yields null instead of a Post.
                return fromJson(new JSONObject(source.readString()));
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public Post[] newArray(int size) {
            return new Post[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            // The entire post, comments and images included, travels as one JSON string rather
            // than field by field.
            dest.writeString(toJson().toString());
        } catch (JSONException e) {
        }
    }

    public void setScene(Scene scene) {
        this.scene = scene;
    }

    public String getPosterAvatar() {
        return posterAvatar;
    }

    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Glide URL for avatars: the request URL comes from buildAvatarUrl, while the cache key uses
     * the raw avatar value.
     */
    static class AvatarUrl extends GlideUrl {
        private String url;

        public AvatarUrl(String url) {
            super(buildAvatarUrl(url));

            this.url = url;
        }

        static String buildAvatarUrl(String posterAvatarUrl) {
            Logger.debug("Post", posterAvatarUrl);
            String avatarUrl = "";

            if (!TextUtils.isEmpty(posterAvatarUrl)) {
                if (posterAvatarUrl.indexOf("ugc") == 0) {
                    avatarUrl = "http://res.example" + UrlSigner.buildAuthUrl("/" + posterAvatarUrl + "-userAvatarSmall", "CDN_URL_KEY_PLACEHOLDER", 3600);
                } else if (posterAvatarUrl.indexOf("http") != 0) {
                    avatarUrl = "http://community.example/" + posterAvatarUrl + "-avatarSmall";
                } else {
                    avatarUrl = posterAvatarUrl;
                }
            }

            // Reached only when the input was null or empty, since every branch above yields a
            // non-empty string; it then falls back to the signed default avatar.
            if (TextUtils.isEmpty(avatarUrl)) {
                avatarUrl = "http://res.example" + UrlSigner.buildAuthUrl("//default_avatar.jpg-userAvatarSmall", "CDN_URL_KEY_PLACEHOLDER", 3600);
            }

            return avatarUrl;
        }

        @Override
        public String getCacheKey() {
            // Keyed on the raw value, so a null avatar gives "postAvatarImage_null", and one
            // avatar value maps to one cache entry whatever URL buildAvatarUrl produced.
            return "postAvatarImage_" + url;
        }
    }
}
