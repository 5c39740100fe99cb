/*
 * Describes one image in a post. It carries local data from before upload (URIs, size, position,
 * local IDs) and remote data after upload (storage key, rotation). toJson and fromJson share one
 * key set and back both the Parcelable methods and Post's local JSON. Display URLs come from the
 * nested ImageUrl, which signs a path built from the remote key, the rotation and a thumbnail
 * flag. ImageUrl also gives Glide a cache key built from the same three values.
 */
package com.teltania.android.app_core.post.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.bumptech.glide.load.model.GlideUrl;
import com.teltania.android.app_core.util.UrlSigner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 关于一个贴子中的图片
 */
public class PostImage implements Parcelable {
    // 本地存储
    private int localId;    // 贴子图片在本地存储中的ID
    private int localPostId;    // 贴子图片所在本地存储贴子的ID

    // 本地图片以及信息
    private String imageUri; // 图片URI(发送之前）
    private String thumbnailUri; // 图片的缩略图
    private int width;
    private int height;
    private double latitude;   // 图片拍摄位置
    private double longitude;  // 图片拍摄位置

    // 远程图片以及信息
    private String remoteKey;    // 远程服务器上文件的访问KEY（仅发送后）
    /**
     * Becomes part of both the image path and the cache key, so each rotation is fetched and
     * cached separately.
     */
    private int rotation;    // 显示时候的旋转度数

    /**
     * All keys are optional: missing strings become "" and missing numbers 0. Post.fromServerJson
     * builds images itself and sets only the remote key and rotation.
     */
    public static PostImage fromJson(JSONObject json) throws JSONException {
        PostImage img = new PostImage();
        img.setImageUri(json.optString("image_uri", ""));
        img.setThumbnailUri(json.optString("thumbnail_uri", ""));
        img.setRotation(json.optInt("rotation", 0));
        img.setRemoteKey(json.optString("remote_key", ""));
        img.setLocalId(json.optInt("local_id", 0));
        img.setLatitude(json.optDouble("latitude", 0));
        img.setLongitude(json.optDouble("longitude", 0));
        img.setLocalPostId(json.optInt("local_post_id", 0));
        img.setWidth(json.optInt("width", 0));
        img.setHeight(json.optInt("height", 0));

        return img;
    }

    /**
     * thumbnail picks the thumbnail variant over the large one. The URL is built from
     * getRemoteKey, so a null key ends up as the text "null" in the path.
     */
    public GlideUrl getImageModel(boolean thumbnail) {
        return new ImageUrl(getRemoteKey(), getRotation(), thumbnail);
    }
    public int getHeight() {
        return height;
    }
    public String getImageUri() {
        return imageUri;
    }

    /**
     * Keys must match fromJson; null strings are left out by org.json and read back as "".
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("image_uri", getImageUri());
        json.put("thumbnail_uri", getThumbnailUri());
        json.put("rotation", getRotation());
        json.put("remote_key", getRemoteKey());
        json.put("local_id", getLocalId());
        json.put("latitude", getLatitude());
        json.put("longitude", getLongitude());
        json.put("local_post_id", getLocalPostId());
        json.put("width", getWidth());
        json.put("height", getHeight());

        return json;
    }

    public double getLatitude() {
        return latitude;
    }

    public int getLocalId() {
        return localId;
    }

    public int getLocalPostId() {
        return localPostId;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * 获得一个图片的URL
     */
    @Deprecated
    public String getRegularUrl() {
        // Same URL string that getImageModel(false) would request, but without the Glide cache
        // key.
        return ImageUrl.buildUrl(this.getRemoteKey(), this.getRotation(), false);
    }

    /**
     * 获得一个图片的缩略图URL
     */
    @Deprecated
    public String getThumbnailUrl() {
        return ImageUrl.buildUrl(this.getRemoteKey(), this.getRotation(), true);
    }

    public String getRemoteKey() {
        return remoteKey;
    }

    public int getRotation() {
        return rotation;
    }

    public String getThumbnailUri() {
        return thumbnailUri;
    }

    public int getWidth() {
        return width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public void setLocalPostId(int localPostId) {
        this.localPostId = localPostId;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setRemoteKey(String remoteKey) {
        this.remoteKey = remoteKey;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setThumbnailUri(String thumbnailUri) {
        this.thumbnailUri = thumbnailUri;
    }

    public static final Parcelable.Creator<PostImage> CREATOR = new Parcelable.Creator<PostImage>() {
        @Override
        public PostImage createFromParcel(Parcel source) {
            try {
                // Reads the one string written by writeToParcel; invalid JSON yields null.
                return fromJson(new JSONObject(source.readString()));
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public PostImage[] newArray(int size) {
            return new PostImage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            dest.writeString(toJson().toString());
        } catch (JSONException e) {
        }
    }

    /**
     * Glide model for a post image: buildUrl signs the request URL, while getCacheKey uses only
     * key, rotation and size, so each image variant maps to one cache entry.
     */
    static class ImageUrl extends GlideUrl {
        private String key;
        private boolean thumbnail;
        private int rotation;
        public ImageUrl(String key, int rotation, boolean thumbnail) {
            super(buildUrl(key, rotation, thumbnail));

            this.key = key;
            this.thumbnail = thumbnail;
            this.rotation = rotation;
        }

        /**
         * Appends "-postPicThumbnailR" or "-postPicBigR" plus the rotation to the key. For
         * example, key "k" with rotation 90 and thumbnail true gives "/k-postPicThumbnailR90",
         * which UrlSigner.buildAuthUrl signs before the res host is prefixed.
         */
        private static String buildUrl(String remoteKey, int rotation, boolean thumbnail) {
            String url;

            if (thumbnail) {
                url = "http://res.example" + UrlSigner.buildAuthUrl("/" + remoteKey + "-postPicThumbnailR" + rotation, "CDN_URL_KEY_PLACEHOLDER", 3600);
            } else {
                url = "http://res.example" + UrlSigner.buildAuthUrl("/" + remoteKey + "-postPicBigR" + rotation, "CDN_URL_KEY_PLACEHOLDER", 3600);
            }

            return url;
        }

        @Override
        public String getCacheKey() {
            // E.g. key "k", rotation 90, thumbnail false gives "postImage_k_90_regular".
            return new StringBuilder("postImage_")
                    .append(key)
                    .append("_")
                    .append(rotation)
                    .append("_")
                    .append(thumbnail ? "thumbnail" : "regular").toString();
        }
    }
}
