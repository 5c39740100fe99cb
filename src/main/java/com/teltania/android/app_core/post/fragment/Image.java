package com.teltania.android.app_core.post.fragment;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One image handed to the image viewer: a remote url, a local file, or both, with its rotation in
 * degrees. filePath and localPath both name the local file.
 */
public class Image implements Parcelable {
    public String url;
    public int rotation;
    public String filePath;
    public String localPath;

    public Image() {
    }

    protected Image(Parcel in) {
        url = in.readString();
        rotation = in.readInt();
        filePath = in.readString();
        localPath = in.readString();
    }

    public static final Creator<Image> CREATOR = new Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel in) {
            return new Image(in);
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeInt(rotation);
        dest.writeString(filePath);
        dest.writeString(localPath);
    }
}
