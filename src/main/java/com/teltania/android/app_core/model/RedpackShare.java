/*
 * Carries share text, an image link and two link targets (wx and wx moments), and passes them
 * between components as a Parcelable. writeToParcel and createFromParcel must keep the same
 * six-field order, because a parcel is read back by position.
 */
package com.teltania.android.app_core.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class RedpackShare implements Parcelable {
	public String wxTitle = null;
	public String wxDescription = null;
	public String wxImageUrl = null;
	public String wxUrl = null;
	public String wxMomentsTitle = null;
	public String wxMomentsUrl = null;
	/**
	 * True when both links are null or empty.
	 */
	public boolean isBothUrlsEmpty() {
		return TextUtils.isEmpty(wxUrl) && TextUtils.isEmpty(wxMomentsUrl);
	}
	public boolean hasWxUrl() {
		return !TextUtils.isEmpty(wxUrl);
	}
	public boolean hasWxMomentsUrl() {
		return !TextUtils.isEmpty(wxMomentsUrl);
	}
	@Override
	public String toString() {
		return "wx, url:" + wxUrl + ",wxmoments url:" + wxMomentsUrl;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(wxTitle);
		out.writeString(wxDescription);
		out.writeString(wxImageUrl);
		out.writeString(wxUrl);
		out.writeString(wxMomentsTitle);
		out.writeString(wxMomentsUrl);
	}

	public static final Parcelable.Creator<RedpackShare> CREATOR = new Parcelable.Creator<RedpackShare>() {
		@Override
		public RedpackShare createFromParcel(Parcel source) {
			// Reads the fields back in exactly the order writeToParcel wrote them.
			RedpackShare share = new RedpackShare();
			share.wxTitle = source.readString();
			share.wxDescription = source.readString();
			share.wxImageUrl = source.readString();
			share.wxUrl = source.readString();
			share.wxMomentsTitle = source.readString();
			share.wxMomentsUrl = source.readString();
			return share;
		}

		@Override
		public RedpackShare[] newArray(int size) {
			return new RedpackShare[size];
		}
	};
}
