/*
 * Holds one album photo's data and turns its remote key into signed image addresses for Glide. A
 * photo is built either from a server JSON object by fromJson or from a Parcel by CREATOR. Both
 * paths finish by calling updatePreviewText, so previewText is always derived from content and
 * contentFormat and is never parcelled. width and height are not in the JSON and start at zero
 * until the list holder records them after the first image load. The nested PhotoKey builds the
 * signed URL and overrides Glide's cache key, so cached images are found by photo identity rather
 * than by URL.
 */
package com.teltania.android.app_core.album.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.bumptech.glide.load.model.GlideUrl;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.util.UrlSigner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumPhoto implements Parcelable {
    public String content = "";
    public String remoteKey = "";
    public int rotation = 0;
    public String site = "";
    public String siteKey = "";
    public String scene = "";
    public String sceneKey = "";
    public long timestamp = 0;
    public int width = 0;
    public int height = 0;
    public int contentFormat = 0;
    /**
     * This is overwritten by the list holder on every bind and carried through the Parcel.
     */
    public int position = 0;
    public String previewText = "";

    /**
     * Any missing or mistyped key makes a get call throw JSONException, which rejects the whole
     * photo. Content is trimmed before the preview is derived from it, and width and height stay
     * 0.
     */
    public static AlbumPhoto fromJson(JSONObject jsonObject) throws JSONException {
        AlbumPhoto photo = new AlbumPhoto();
        photo.content = jsonObject.getString("CONTENT").trim();
        photo.remoteKey = jsonObject.getString("REMOTE_KEY");
        photo.rotation = jsonObject.getInt("ROTATION");
        photo.site = jsonObject.getString("SITE");
        photo.siteKey = jsonObject.getString("SITE_KEY");
        photo.scene = jsonObject.getString("SCENE");
        photo.sceneKey = jsonObject.getString("SCENE_KEY");
        photo.contentFormat = jsonObject.getInt("CONTENT_FORMAT");
        photo.timestamp = jsonObject.getLong("TS");
        photo.updatePreviewText();
        return photo;
    }

    /**
     * Content with format 1 is a JSON array, and the preview is the text of its first object that
     * has a "text" key. Any other format uses the content as it is. The result is capped at 100
     * characters plus "...", so a 150-character text becomes 103 characters.
     */
    protected void updatePreviewText() {
        if (TextUtils.isEmpty(content)) {
            previewText = "";
        } else if (contentFormat == 1) {
            try {
                // The preview is reset before parsing, so a malformed array or an array with no
                // "text" entry leaves it empty. For example, [{"img":"a"},{"text":"Hi"}] yields
                // "Hi".
                previewText = "";
                JSONArray array = new JSONArray(content);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    if (jsonObject.has("text")) {
                        previewText = jsonObject.getString("text");
                        break;
                    }
                }
            } catch (JSONException e) {
                Logger.error("AlbumPhoto", "error consolidating album photo", e);
            }
        } else {
            previewText = content;
        }

        // previewText is never null at this point, because each branch assigns a string and the
        // format 1 branch starts from "".
        if (previewText.length() > 100)
            previewText = previewText.substring(0, 100) + "...";
    }

    /**
     * The returned key carries the rotation and size, so each rotation and size of a photo is
     * cached separately.
     */
    public GlideUrl getImageKey(boolean isThumbnail) {
        return new PhotoKey(remoteKey, rotation, isThumbnail);
    }

    /**
     * Returns the signed full-size URL as a plain string, without the custom cache key.
     */
    public String getImageUrl() {
        return PhotoKey.buildUrl(remoteKey, rotation, false);
    }

    public static final Creator<AlbumPhoto> CREATOR = new Creator<AlbumPhoto>() {
        @Override
        public AlbumPhoto createFromParcel(Parcel source) {
            AlbumPhoto photo = new AlbumPhoto();
            photo.content = source.readString();
            photo.remoteKey = source.readString();
            photo.rotation = source.readInt();
            photo.site = source.readString();
            photo.siteKey = source.readString();
            photo.scene = source.readString();
            photo.sceneKey = source.readString();
            photo.timestamp = source.readLong();
            photo.width = source.readInt();
            photo.height = source.readInt();
            photo.position = source.readInt();
            photo.contentFormat = source.readInt();
            photo.updatePreviewText();
            return photo;
        }

        @Override
        public AlbumPhoto[] newArray(int size) {
            return new AlbumPhoto[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(content);
        dest.writeString(remoteKey);
        dest.writeInt(rotation);
        dest.writeString(site);
        dest.writeString(siteKey);
        dest.writeString(scene);
        dest.writeString(sceneKey);
        dest.writeLong(timestamp);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(position);
        dest.writeInt(contentFormat);
    }

    /**
     * Extends GlideUrl so that Glide downloads from the signed URL while caching under a stable
     * key. The three fields exist only to build that key.
     */
    static class PhotoKey extends GlideUrl {
        private String remoteKey;
        private boolean thumbnail;
        private int rotation;

        public PhotoKey(String remoteKey, int rotation, boolean thumbnail) {
            // buildUrl is static so the URL can be built inside the super call, before any field
            // is assigned.
            super(buildUrl(remoteKey, rotation, thumbnail));

            this.remoteKey = remoteKey;
            this.thumbnail = thumbnail;
            this.rotation = rotation;
        }

        /**
         * The path is the remote key plus a size suffix and the rotation. For example, key "abc"
         * at rotation 90 as a thumbnail gives "/abc-albumPhotoThumbnailR90", which UrlSigner then
         * signs.
         */
        private static String buildUrl(String remoteKey, int rotation, boolean thumbnail) {
            final int SIGNER_TIMEOUT = 3600;
            String url;
            final String SIGNER_KEY = "YOUR_URL_SIGNING_KEY";
            if (thumbnail)
                url = UrlSigner.buildAuthUrl("/" + remoteKey + "-albumPhotoThumbnailR" + rotation, SIGNER_KEY, SIGNER_TIMEOUT);
            else
                url = UrlSigner.buildAuthUrl("/" + remoteKey + "-albumPhotoR" + rotation, SIGNER_KEY, SIGNER_TIMEOUT);

            url = "http://site-res.example" + url;
            return url;
        }

        // Cache key built from the photo identity instead of the signed URL
        @Override
        public String getCacheKey() {
            // For example, key "abc" at rotation 90 as a thumbnail gives
            // "postImage_abc_90_thumbnail", so re-signing the URL does not create a new cache
            // entry.
            return "postImage_" + remoteKey + "_" + rotation + "_" + (thumbnail ? "thumbnail" : "regular");
        }
    }
}
