package com.teltania.android.app_core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A picture on the device picked for a post. The picker fills its fields so: description is the
 * picture file path (and its key), path the thumbnail path, width the rotation in degrees, height
 * the index in the picker list, orientation the MediaStore id.
 */
public class LocalPicture implements Parcelable {
    private String description;
    private String path;
    private int width;
    private int height;
    private int orientation;
    private double latitude;
    private double longitude;

    public LocalPicture() {
    }

    protected LocalPicture(Parcel in) {
        description = in.readString();
        path = in.readString();
        width = in.readInt();
        height = in.readInt();
        orientation = in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    public static final Creator<LocalPicture> CREATOR = new Creator<LocalPicture>() {
        @Override
        public LocalPicture createFromParcel(Parcel in) {
            return new LocalPicture(in);
        }

        @Override
        public LocalPicture[] newArray(int size) {
            return new LocalPicture[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(description);
        dest.writeString(path);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(orientation);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    /** Where the picture was taken (the last location when the camera shot it). */
    public void setLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }
}
