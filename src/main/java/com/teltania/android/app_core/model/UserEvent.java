/*
 * Describes one user event: a name, up to three target strings, network, location and lock state,
 * client version and a timestamp. It is turned into a JSONObject or a Parcel. timestamp and
 * version are filled in when the object is built, so every construction, including the one in
 * createFromParcel, reads AppContext. toJson sends the timestamp in whole seconds, while toString
 * and the parcel keep milliseconds.
 */
package com.teltania.android.app_core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltania.android.app_core.AppContext;

import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The three targets and network start as "", extra starts as null, and location accuracy and time
 * stay 0 until set.
 */
public class UserEvent  implements Parcelable {
    //事件名称
    private String eventName;
    //事件对象
    private String target = "";
    //扩展对象
    private String target2 = "";
    //扩展对象
    private String target3 = "";
    //用户网络状态
    private String network = "";
    //是否模拟定位
    private int simulated = 0;
    //纬度
    private double latitude = 0;
    //经度
    private double longitude = 0;
    //时间戳, 时间精确到毫秒
    private long timestamp = System.currentTimeMillis();

    //扩展信息
    private String extra ;
    //设备类型
    private int deviceType = 1;
    //锁屏状态
    private int locked = 0;
    //客户端的版本号
    private String version = AppContext.getInstance().getVersionName();
    //当前位置的精度信息
    private int locationAccuracy;
    //定位时间
    private long locationTime;

    public String getTarget() {
        return target;
    }
    public String getTarget2() {
        return target2;
    }
    public String getTarget3() {
        return target3;
    }
    public long getTimestamp() {
        return timestamp;
    }

    public String getVersion() {
        return version;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }
    public void setExtra(String extra ) {
        this.extra = extra;
    }
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
    public void setLocationAccuracy(int locationAccuracy) {
        this.locationAccuracy = locationAccuracy;
    }
    public void setLocationTime(long locationTime) {
        this.locationTime = locationTime;
    }
    public void setLocked(int locked) {
        this.locked = locked;
    }
    public void setNetwork(String network) {
        this.network = network;
    }
    /**
     * The int overloads store decimal text, e.g. 42 becomes "42", so the targets always travel as
     * strings.
     */
    public void setTarget(int target) {
        this.target = Integer.toString(target);
    }
    public void setTarget(String target) {
        this.target = target;
    }
    public void setTarget2(int target2) {
        this.target2 = Integer.toString(target2);
    }
    public void setTarget2(String target2) {
        this.target2 = target2;
    }
    public void setTarget3(int target3) {
        this.target3 = Integer.toString(target3);
    }
    public void setTarget3(String target3) {
        this.target3 = target3;
    }
    /**
     * Replaces target3 with the JSON text of the map. An entry that put rejects, such as a
     * non-finite Double, is skipped silently. Hashtable enumeration order is not defined, so the
     * key order in the text can vary between calls.
     */
    public void setTarget3FromMap(Hashtable<String, Object> map) {
        JSONObject json = new JSONObject();
        String key;
        for (Enumeration<String> keys = map.keys(); keys.hasMoreElements(); ) {
            key = keys.nextElement();
            try {
                json.put(key, map.get(key));
            } catch (JSONException e) {
            }
        }
        setTarget3(json.toString());
    }
    public int getDeviceType() {
        return deviceType;
    }
    public String getEventName() {
        return eventName;
    }
    public String getExtra() {
        return extra;
    }
    public int getSimulated() {
        return simulated;
    }

    /**
     * The integer division turns 5123 ms into 5. locked is written as the int that isLocked
     * returns.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("event", getEventName());
        json.put("target", getTarget());
        json.put("target2", getTarget2());
        json.put("target3", getTarget3());
        json.put("network", getNetwork());
        json.put("is_simu", getSimulated());
        json.put("lat", getLatitude());
        json.put("lon", getLongitude());
        json.put("", getExtra());
        json.put("dev_type", getDeviceType());
        json.put("locked", isLocked());
        json.put("version", getVersion());
        json.put("", getTimestamp()/1000);
        json.put("location_accuracy", getLocationAccuracy());
        json.put("location_time", getLocationTime());
        return json;
    }
    @Override
    public String toString() {
        // Fields are joined with '/' and the timestamp stays in milliseconds; null fields such as
        // an unset extra appear as "null".
        StringBuilder sb = new StringBuilder();
        sb.append(getEventName()).append("/").append(getTarget()).append("/").append(getTarget2()).append("/").append(getTarget3())
                .append("/").append(getNetwork()).append("/").append(getExtra()).append("/").append(getLatitude()).append("/").append(getLongitude())
                .append("/").append(getLocationAccuracy()).append("/").append(getLocationTime()).append("/").append(isLocked()).append("/").append(getTimestamp());
        return sb.toString();
    }

    public double getLatitude() {
        return latitude;
    }
    public double getLongitude() {
        return longitude;
    }
    public int getLocationAccuracy() {
        return locationAccuracy;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Must write fields in the same order that createFromParcel reads them.
        out.writeString(this.eventName);
        out.writeString(this.target);
        out.writeString(this.target2);
        out.writeString(this.target3);
        out.writeString(this.network);
        out.writeInt(this.simulated);
        out.writeDouble(this.latitude);
        out.writeDouble(this.longitude);
        out.writeLong(this.timestamp);
        out.writeString(this.extra);
        out.writeInt(this.deviceType);
        out.writeInt(this.locked);
        out.writeString(this.version);
        out.writeInt(this.locationAccuracy);
        out.writeLong(this.locationTime);
    }

    public long getLocationTime() {
        return locationTime;
    }

    public static final Parcelable.Creator<UserEvent> CREATOR = new Parcelable.Creator<UserEvent>() {
        @Override
        public UserEvent createFromParcel(Parcel source) {
            // The constructor first sets a fresh timestamp and the current version; both are then
            // overwritten by the parceled values.
            UserEvent event = new UserEvent();
            event.eventName = source.readString();
            event.target = source.readString();
            event.target2 = source.readString();
            event.target3 = source.readString();
            event.network = source.readString();
            event.simulated = source.readInt();
            event.latitude = source.readDouble();
            event.longitude = source.readDouble();
            event.timestamp = source.readLong();
            event.extra = source.readString();
            event.deviceType = source.readInt();
            event.locked = source.readInt();
            event.version = source.readString();
            event.locationAccuracy = source.readInt();
            event.locationTime = source.readLong();
            return event;
        }

        @Override
        public UserEvent[] newArray(int size) {
            return new UserEvent[size];
        }
    };
    /**
     * Returns the stored int, not a boolean.
     */
    public int isLocked() {
        return locked;
    }

    public String getNetwork() {
        return network;
    }
}
