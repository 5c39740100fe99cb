/*
 * A Parcelable pair of code type and payload, so a code can be written into a Parcel as Intents
 * and Bundles require.
 */
package com.teltania.android.app_core.qr;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A scanned code: its type (TYPE_ACTIVATION for activation codes) and the payload sent to the
 * server.
 */
public class Code implements Parcelable {
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_ACTIVATION = 1;

    public int type;
    public String payload;

    public Code(int type, String payload) {
        this.type = type;
        this.payload = payload;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Written as int then string; createFromParcel reads in the same order, so both must
        // change together.
        out.writeInt(type);
        out.writeString(payload);
    }

    /**
     * Parcelable requires this field to be named CREATOR.
     */
    public static final Parcelable.Creator<Code> CREATOR = new Parcelable.Creator<Code>() {
        @Override
        public Code createFromParcel(Parcel source) {
            return new Code(source.readInt(), source.readString());
        }

        @Override
        public Code[] newArray(int size) {
            return new Code[size];
        }
    };
}
