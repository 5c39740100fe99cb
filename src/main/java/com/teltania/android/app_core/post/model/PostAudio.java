/*
 * Holds one audio clip attached to a post: a local URI before upload, a remote key after it, local
 * IDs and a length. toJson and fromJson share one key set. The Parcelable methods pass that JSON
 * as a single string, so all three stay in step.
 */
package com.teltania.android.app_core.post.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PostAudio implements Parcelable {
    String uri; // 音频本地文件URI（发送前）
    String remoteKey; // 远程服务器上的文件KEY（发送后)
    int localId;    // 在本地贴子中的ID
    int localPostId;    // 在本地对应贴子中的ID
    int audioLength;    // 音频长度

    public int getAudioLength() {
        return audioLength;
    }

    public String getUri() {
        return uri;
    }

    /**
     * Keys must match fromJson; a null uri or remote key is left out, since org.json drops null
     * values.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("audio_uri", getUri());
        json.put("remote_key", getRemoteKey());
        json.put("local_id", getLocalId());
        json.put("audio_length", getAudioLength());
        json.put("local_post_id", getLocalPostId());

        return json;
    }

    /**
     * Every key is optional: a missing URI or remote key becomes "" and a missing number becomes
     * 0.
     */
    public static PostAudio fromJson(JSONObject json) throws JSONException{
        PostAudio result = new PostAudio();
        result.setUri(json.optString("audio_uri", ""));
        result.setRemoteKey(json.optString("remote_key", ""));
        result.setLocalId(json.optInt("local_id", 0));
        result.setAudioLength(json.optInt("audio_length", 0));
        result.setLocalPostId(json.optInt("local_post_id", 0));

        return result;
    }

    public int getLocalId() {
        return localId;
    }

    public int getLocalPostId() {
        return localPostId;
    }

    public String getRemoteKey() {
        return remoteKey;
    }

    public void setAudioLength(int audioLength) {
        this.audioLength = audioLength;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public void setLocalPostId(int localPostId) {
        this.localPostId = localPostId;
    }

    public void setRemoteKey(String remoteKey) {
        this.remoteKey = remoteKey;
    }

    public static final Parcelable.Creator<PostAudio> CREATOR = new Parcelable.Creator<PostAudio>() {
        @Override
        public PostAudio createFromParcel(Parcel source) {
            try {
                // Reads the one string written by writeToParcel; invalid JSON yields null.
                return fromJson(new JSONObject(source.readString()));
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public PostAudio[] newArray(int size) {
            return new PostAudio[size];
        }
    };
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            // The whole clip is written as one string so createFromParcel can rebuild it with
            // fromJson.
            dest.writeString(toJson().toString());
        } catch (JSONException e) {
        }
    }
}
