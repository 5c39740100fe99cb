/*
 * Holds a user's profile, seller ratings and session tokens, converts them to and from a
 * JSONObject, and parcels itself by writing that JSON as a single string. Most fields start at the
 * same defaults (0, "", -1, false) that fromJson uses as fallbacks, so a missing key leaves a
 * field as on a new User. score, lastLoginTime and balance are not in the JSON, so toJson,
 * fromJson and a parcel round trip do not carry them. saveToStorage hands the object to UserDao.
 */
package com.teltania.android.app_core.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.teltania.android.app_core.dao.UserDao;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable {
	int userId = 0;
	String email = "";
	String mobile = "";
	String nickname = "";
	int gender = -1;
	String avatar = "";
	String avatarUrl = "";
	String notes = "";
	String city = "";
	String province = "";
	String country = "";

	String tokenShare = "";
	private long timestampRegister = 0;
	/**
	 * -1 marks a rating that was never received; fromJson falls back to the same value.
	 */
	private double positivePercentageSeller = -1;
	private double positivePercentageBuyer = -1;
	private boolean identityVerified = false;
	private int sellerLevel = -1;
	private int sellerResponseScore = -1;
	String loginToken = "";
	int score = -1;
	long lastLoginTime = 0;
	double balance  = -1;

	public User() {

	}
	/**
	 * Every read uses an opt method, so missing keys never throw; optString without a fallback
	 * yields "" for a missing key. gender uses optInt without a fallback, so an absent gender
	 * becomes 0 rather than the field's -1 default.
	 */
	public static User fromJson(JSONObject userJson) throws JSONException {
		User user = new User();
		user.setUserId(userJson.optInt(""));
		user.setNickname(userJson.optString("nickname"));
		user.setAvatar(userJson.optString("avatar"));
		user.setAvatarUrl(userJson.optString("avatar_url", ""));
		user.setGender(userJson.optInt("gender"));
		user.setEmail(userJson.optString("email"));
		user.setMobile(userJson.optString("mobile"));
		user.setNotes(userJson.optString("notes"));
		user.setCity(userJson.optString("city"));
		user.setProvince(userJson.optString("province"));
		user.setCountry(userJson.optString("country"));

		user.setTimestampRegister(userJson.optLong("timestampregister", 0));
		user.setPositivePercentageSeller(userJson.optDouble("positivepercentageseller", -1));
		user.setPositivePercentageBuyer(userJson.optDouble("positivepercentagebuyer", -1));
		user.setIdentityVerified(userJson.optBoolean("identityverified", false));
		user.setSellerLevel(userJson.optInt("sellerlevel", -1));
		user.setSellerResponseScore(userJson.optInt("sellerresponsescore", -1));

		user.setLoginToken(userJson.optString("logintoken", ""));
		user.setTokenShare(userJson.optString("tokenshare", ""));
		return user;
	}
	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public void setCity(String city) {
		this.city = city;
	}
	public void setBalance(double balance) {
		this.balance = balance;
	}

	public void setCountry(String country) {
		this.country = country;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public void setGender(int gender) {
		this.gender = gender;
	}


	public void setUserId(int userId) {
		this.userId = userId;
	}
	public void setIdentityVerified(boolean identityVerified) {
		this.identityVerified = identityVerified;
	}

	public void setLoginToken(String loginToken) {
		this.loginToken = loginToken;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public String getNickname() {
		return nickname;
	}
	public void setNotes(String notes) {
		this.notes = notes;
	}
	public void setLastLoginTime(long lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}
	public void setScore(int score) {
		this.score = score;
	}
	public void setPositivePercentageBuyer(double positivePercentageBuyer) {
		this.positivePercentageBuyer = positivePercentageBuyer;
	}
	public void setPositivePercentageSeller(double positivePercentageSeller) {
		this.positivePercentageSeller = positivePercentageSeller;
	}
	public void setProvince(String province) {
		this.province = province;
	}
	public void setSellerLevel(int sellerLevel) {
		this.sellerLevel = sellerLevel;
	}
	public void setSellerResponseScore(int sellerResponseScore) {
		this.sellerResponseScore = sellerResponseScore;
	}
	public void setTimestampRegister(long timestampRegister) {
		this.timestampRegister = timestampRegister;
	}
	public void setTokenShare(String tokenShare) {
		this.tokenShare = tokenShare;
	}

	public String getAvatar() {
		return avatar;
	}
	public String getAvatarUrl() {
		return avatarUrl;
	}
	public String getCity() {
		return city;
	}
	public double getBalance() {
		return balance;
	}

	public String getCountry() {
		return country;
	}

	public String getEmail() {
		return email;
	}

	public int getGender() {
		return gender;
	}

	public int getUserId() {
		return userId;
	}
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("", getUserId());
		json.put("nickname", getNickname());
		json.put("avatar", getAvatar());
		json.put("avatar_url", getAvatarUrl());
		json.put("gender", getGender());
		json.put("email", getEmail());
		json.put("mobile", getMobile());
		json.put("notes", getNotes());
		json.put("city", getCity());
		json.put("province", getProvince());
		json.put("country", getCountry());
		json.put("timestampregister", getTimestampRegister());
		json.put("positivepercentageseller", getPositivePercentageSeller());
		json.put("positivepercentagebuyer", getPositivePercentageBuyer());
		json.put("identityverified", isIdentityVerified());
		json.put("sellerlevel", getSellerLevel());
		json.put("sellerresponsescore", getSellerResponseScore());

		json.put("logintoken", getLoginToken());
		json.put("tokenshare", getTokenShare());
		return json;
	}

	public String getLoginToken() {
		return loginToken;
	}

	public String getMobile() {
		return mobile;
	}

	/**
	 * returns a nickname/email/mobile with medium privacy protection
	 */
	public String getDisplayName() {
		// Picks the first non-empty source in this order: nickname, then masked email, then masked
		// mobile; returns null when all three are empty.
		if (!TextUtils.isEmpty(nickname)) {
			return nickname;
		}
		if (!TextUtils.isEmpty(getEmail())) {
			// try protect the email as a privacy protection
			int atIndex = getEmail().indexOf("@");
			String username;
			if (atIndex > 0) {
				username = getEmail().substring(0, atIndex);
			} else {
				username = getEmail();
			}
			if (username.length() < 3) {
				return username;
			} else {
				return username.substring(0, 1) + "*" + username.substring(username.length() - 1, username.length());
			}
		}
		if (!TextUtils.isEmpty(getMobile())) {
			String mobile = getMobile();
            // A number of six or more characters keeps its first three and last two around one
            // '*', so "12345678901" becomes "123*01"; a shorter number is returned unchanged.
            if (mobile.length() < 6) {
				return mobile;
			} else {
                return mobile.substring(0, 3) + "*" + mobile.substring(mobile.length() - 2, mobile.length());
			}
		}
		return null;
	}

	public String getNotes() {
		return notes;
	}

	public long getLastLoginTime() {
		return lastLoginTime;
	}

	public int getScore() {
		return score;
	}

	public double getPositivePercentageBuyer() {
		return positivePercentageBuyer;
	}
	public double getPositivePercentageSeller() {
		return positivePercentageSeller;
	}
	public String getProvince() {
		return province;
	}
	public int getSellerLevel() {
		return sellerLevel;
	}
	public int getSellerResponseScore() {
		return sellerResponseScore;
	}

	public long getTimestampRegister() {
		return timestampRegister;
	}

	public String getTokenShare() {
		return tokenShare;
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		try {
			// The whole object travels as one string, the text of toJson.
			out.writeString(toJson().toString());
		} catch (JSONException e) {

		}
	}

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		@Override
		public User createFromParcel(Parcel source) {
			// Parses the single string back through fromJson and returns null when it is not valid
			// JSON, so code that unparcels a User must handle null.
			try {
				return User.fromJson(new JSONObject(source.readString()));
			} catch (JSONException e) {
				return null;
			}
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};

	public boolean isIdentityVerified() {
		return identityVerified;
	}

	/**
	 * save/update a user to storage.
	 */
	public void saveToStorage() {
		UserDao.saveUser(this);
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
}
