/*
 * Order message of type 4 carrying an order number, id and status. It adds a grouped display form
 * of the order number and a status sentence dated from the update time. parseJson() reads the
 * three fields from JSON and toJson() writes them under the same keys. The PurchaseOrder object is
 * set separately and is not part of the JSON.
 */
package com.teltania.android.app_core.privatemessager.conversation;

import android.text.TextUtils;

import com.teltania.android.app_core.payment.PurchaseOrder;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 购买订单消息，包括：订单号、订单ID、订单状态
 *
 */
public class PurchaseOrderMessage  extends PrivateMessage{
	String orderNo;
	int orderId;
	int orderStatus;
	@Override
	public int getType()
	{
		// Type code that distinguishes this subclass from other PrivateMessage kinds.
		return 4;
	}
	public int getOrderId() {
		return orderId;
	}

	public String getOrderNo() {
		return orderNo;
	}
	/**
	 * Inserts a space before every fourth character after the first: "123456789" gives "1234 5678
	 * 9". A null or empty number gives "".
	 */
	public String getFormattedOrderNo()
	{
		if (TextUtils.isEmpty(orderNo))
		{
			return "";
		}
		String formattedOrderNo="";
		for (int i=0;i<orderNo.length();i++)
		{
			if ( (i>0) && (i%4==0))
			{
				formattedOrderNo += " ";
			}
			formattedOrderNo+= orderNo.substring(i, i+1);
		}
		return formattedOrderNo;
	}

	public int getOrderStatus() {
		return orderStatus;
	}
	/**
	 * 返回订单的状态文本信息
	 */
	public String getStatusText(boolean isBuyer)
	{
		// The date uses the device's default time zone and locale. Statuses 4, -1, 1, 2 and 3 each
		// pick one of two sentences depending on isBuyer; any other status returns an empty
		// string.
		String s="";
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(getUpdateTime());
		String dateString = dateFormat.format(cal.getTime());

		if (getOrderStatus()==4)
		{

			if (isBuyer)
			{
				s="您于"+dateString+"完成了退款操作";
			}	else {
				s="卖家已经于"+dateString+"完成了退款操作";

			}
		}else if (getOrderStatus()==-1)
		{
			if (isBuyer)
			{
				s="买家于"+dateString+"支付失败";
			}else {
				s="您于"+dateString+"支付失败";
			}
		}else if (getOrderStatus()==1)
		{
			if (isBuyer)
			{
				s="买家于"+dateString+"完成支付";
			}else {
				s="您已经于"+dateString+"完成支付";
			}
		}else if (getOrderStatus()==2)
		{
			if (isBuyer)
			{
				s="您于"+dateString+"取消了订单";
			}else {
				s="卖家已经于"+dateString+"取消了订单";
			}
		}		else if (getOrderStatus()==3)
		{
			if (isBuyer)
			{
				s="买家于"+dateString+"确认了收货";
			}else {
				s="您于"+dateString+"确认了收货";
			}
		}
		return s;
	}
	/**
	 * Not read or written by parseJson or toJson.
	 */
	PurchaseOrder order;
	public PurchaseOrder getOrder() {
		return order;
	}
	/**
	 * At most one leading and one trailing double quote are removed, so "\"{...}\"" becomes
	 * "{...}". An empty string, or a single quote character, throws from charAt, and a missing key
	 * throws JSONException.
	 */
	public void parseJson(String jsonString) throws JSONException
	{
		if (jsonString.charAt(0)=='"')
		{
			jsonString = jsonString.substring(1, jsonString.length());
		}
		if (jsonString.charAt(jsonString.length()-1)=='\"')
		{
			jsonString = jsonString.substring(0, jsonString.length()-1);
		}
		JSONObject jObj = new JSONObject(jsonString);
		setOrderId(jObj.getInt("order_id"));
		setOrderNo(jObj.getString("order_no"));
		setOrderStatus(jObj.getInt("order_status"));
	}
	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public void setOrderStatus(int orderStatus) {
		this.orderStatus = orderStatus;
	}

	public void setOrder(PurchaseOrder order) {
		this.order = order;
	}
	
	@Override
	public String toJson(){
		// Writes the keys that parseJson reads. A null order number drops its key, because
		// JSONObject.put with null removes the mapping, so parseJson would reject the result. A
		// JSONException yields "".
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("order_id", getOrderId());
			jsonObject.put("order_status", getOrderStatus());
			jsonObject.put("order_no", getOrderNo());
			
			return jsonObject.toString();
		} catch (JSONException e) {
			return "";
		}	}
}
