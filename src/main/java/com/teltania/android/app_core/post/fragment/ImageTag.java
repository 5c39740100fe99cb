/*
 * Carries two ratio values and four integer bounds between Android components as a Parcelable.
 */
package com.teltania.android.app_core.post.fragment;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageTag implements Parcelable{
    public double xRatio, yRatio;
    public int left, top, right, bottom;

    public static final Creator<ImageTag> CREATOR = new Creator<ImageTag>() {
        @Override
        public ImageTag createFromParcel(Parcel in) {
            // Reads the fields in exactly the order writeToParcel writes them: two doubles, then
            // left, top, right and bottom. Adding or reordering a field needs the same change in
            // both places.
            ImageTag t = new ImageTag();
            t.xRatio = in.readDouble();
            t.yRatio = in.readDouble();
            t.left = in.readInt();
            t.top = in.readInt();
            t.right = in.readInt();
            t.bottom = in.readInt();
            return t;
        }

        @Override
        public ImageTag[] newArray(int size) {
            return new ImageTag[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeDouble(xRatio);
        parcel.writeDouble(yRatio);
        parcel.writeInt(left);
        parcel.writeInt(top);
        parcel.writeInt(right);
        parcel.writeInt(bottom);
    }
}
