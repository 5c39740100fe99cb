/*
 * Holds one points record (amount, notes, product, payment channel, creation time and owning user)
 * plus optional purchase data, and converts it to and from a JSONObject for storage. getFileName
 * turns the identifying fields into a digest that the store uses as the record's file name, so the
 * same field values always map to the same name. Built from a null User, a record gets user id 0,
 * the id the store's guest reassignment collects.
 */
package com.teltania.android.app_core.model;

import android.text.TextUtils;

import com.teltania.android.app_core.util.Digests;

import org.json.JSONException;
import org.json.JSONObject;

public class PointStatement {
	/**
	 * Set to 0 by the User-based constructor; only the constructor used by fromJson supplies a
	 * stored value.
	 */
	int localIdNumber;
	//点数
	int points;
	//描述
	String notes;
	long createTime;
	//产品ID
	String productId = "";
	//产品种类
	int productType = 0;
	//支付渠道
	String paymentChannel = "";
	String googlePurchaseToken = "";
	String googleOrderId = "";
	//华为支付的InAppData
	String huaweiInAppData = "";
	/**
	 * Part of getFileName's input, so changing it through setUserId also changes the file name
	 * this record maps to.
	 */
	int userId;

	public String getGoogleOrderId() {
		return googleOrderId;
	}
	public String getGooglePurchaseToken() {
		return googlePurchaseToken;
	}
	public void setGoogleOrderId(String orderId) {
		this.googleOrderId = orderId;
	}
	public void setGooglePurchaseToken(String purchaseToken) {
		this.googlePurchaseToken = purchaseToken;
	}
	public void setHuaweiInAppData(String data) {
		this.huaweiInAppData = data;
	}
	public String getHuaweiInAppData() {
		return this.huaweiInAppData;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}
	/**
	 * A null user gives user id 0, and the local id always starts at 0 here.
	 */
	public PointStatement(User user, int points, String notes, String productId, int productType, String paymentChannel, long timestamp) {
		if (user == null) {
			this.userId = 0;
		} else {
			this.userId = user.getUserId();
		}
		this.localIdNumber = 0;
		this.points = points;
		this.notes = notes;
		this.createTime = timestamp;
		this.productId = productId;
		this.productType = productType;
		this.paymentChannel = paymentChannel;
	}

	public PointStatement(int localId, int userId, int points, String notes, String productId, int productType, String paymentChannel, long timestamp) {
		this.userId = userId;
		this.localIdNumber = localId;
		this.points = points;
		this.notes = notes;
		this.createTime = timestamp;
		this.productId = productId;
		this.productType = productType;
		this.paymentChannel = paymentChannel;
	}

	public int getLocalId() {
		return localIdNumber;
	}
	public String getNotes() {
		return notes;
	}

	public String getPaymentChannel() { return paymentChannel; }

	public int getPoints() {
		return points;
	}

	public String getProductId() {
		return this.productId;
	}

	public int getProductType() {
		return productType;
	}

	public long getCreateTime() {
		return createTime;
	}

	/**
	 * Joins user id, points, product id (null becomes empty), product type, create time and notes
	 * with underscores, e.g. 7_100_p1_2_5000_bonus_, then passes the text to Digests.md5. Payment
	 * channel and purchase data are not in the input, so records that differ only in those fields
	 * share one name.
	 */
	String getFileName() {
		StringBuilder fileNameBuilder = new StringBuilder();
		fileNameBuilder.append(Integer.toString(getUserId())).append("_")
				.append(Integer.toString(getPoints())).append("_").append(getProductId() == null ? "" : getProductId())
			.append("_").append(Integer.toString(getProductType())).append("_")
				.append(Long.toString(getCreateTime())).append("_").append(getNotes()).append("_").append("");
		return Digests.md5(fileNameBuilder.toString()) ;
	}

	public int getUserId() {
		return userId;
	}

	/**
	 * The required values use getInt, getString and getLong, which throw JSONException when a key
	 * is absent. Payment channel, token and order id are optional: isNull is true for a missing
	 * key or a JSON null, which leaves their empty-string defaults in place.
	 */
	public static PointStatement fromJson(JSONObject json) throws JSONException {
		int localId = json.getInt("");
		int userId = json.getInt("USER_ID");
		int points = json.getInt("POINT");
		String notes = json.getString("NOTES");
		long createTime = json.getLong("");
		String localProductId = json.getString("PRODUCT_ID");
		int productType = json.getInt("PRODUCT_TYPE");
		String paymentChannel = "";
		if (!json.isNull("PAYMENT_CHANNEL")) {
			paymentChannel = json.getString("PAYMENT_CHANNEL");
		}
		PointStatement statement =  new PointStatement(localId, userId, points, notes, localProductId, productType, paymentChannel, createTime);
		if (!json.isNull("GOOGLE_BILL_PURCHASE_TOKEN")) {
			statement.setGooglePurchaseToken(json.getString("GOOGLE_BILL_PURCHASE_TOKEN"));
		}
		if (!json.isNull("GOOGLE_BILL_ORDER_ID")) {
			statement.setGoogleOrderId(json.getString("GOOGLE_BILL_ORDER_ID"));
		}
		return statement;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("", getLocalId());
		json.put("USER_ID", getUserId());
		json.put("POINT", getPoints());
		json.put("NOTES", getNotes());
		json.put("", getCreateTime());
		json.put("PRODUCT_ID", getProductId());
		json.put("PRODUCT_TYPE", getProductType());
		json.put("PAYMENT_CHANNEL", getPaymentChannel());
		// The order id is only written together with a non-empty purchase token.
		if (!TextUtils.isEmpty(getGooglePurchaseToken())) {
			json.put("GOOGLE_BILL_PURCHASE_TOKEN", getGooglePurchaseToken());
			json.put("GOOGLE_BILL_ORDER_ID", getGoogleOrderId());
		}
		if (!TextUtils.isEmpty(getHuaweiInAppData())) {
			json.put("HUAWEI_INAPP_DATA", getHuaweiInAppData());
		}
		return json;
	}
}
