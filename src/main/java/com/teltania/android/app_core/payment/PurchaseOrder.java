/*
 * Models one purchase order and drives its server-side state changes. fromJson fills an order from
 * JSON and toJson writes the same keys back, which is also how the order crosses a Parcel. Each
 * public action method builds a TaskParams, calls notifyStarted on the caller's thread and runs an
 * OrderTask. That task calls PurchaseApi in the background, updates status or review fields and
 * saves through PurchaseOrderDao; status changes also save a PurchaseOrderMessage and send a local
 * broadcast. onPostExecute then reports success or failure to the registered OrderListeners and
 * clears the processing flag.
 */
package com.teltania.android.app_core.payment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.api.PurchaseApi;
import com.teltania.android.app_core.api.ApiErrors.ApiException2;
import com.teltania.android.app_core.dao.PurchaseOrderDao;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.privatemessager.conversation.PurchaseOrderMessage;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseOrder implements Parcelable {
	int id;//订单ID
	public String orderNo;//订单编号
	public String buyerId;//购买者ID
	public String productId;//产品ID
	public int productType;//产品类型
	public String channel;//支付渠道
	public int status;//订单状态，0：等待付款，1：已支付，2：已取消，3：已收货，4：已退款
	/**
	 * Amount in cents; getFeeText divides it by 100 to show yuan.
	 */
	public int fee;//支付金额
	public String title;//订单标题
	public String description;//订单描述
	public long timestamp;//时间戳
	int postId;//帖子ID
	int buyerUserId;//买家用户ID
	int sellerUserId;//卖家用户ID
	
	private String buyerNick;
	private int buyerGender;
	
	private String buyerAvatar;
	private String buyerAvatarUrl;
	private String sellerNick;
	private int sellerGender;
	private String sellerAvatar;
	private String sellerAvatarUrl;
	
	/**
	 * Only post is written by toJson. The User references are not serialized, so they are null
	 * after fromJson or unparcelling.
	 */
	Post post;
	User buyer;
	User seller;
	
	//如果当前正在处理该订单，则值为true
	boolean processing = false;
	/**
	 * -1 is also the value fromJson keeps when the score key is absent; review() overwrites either
	 * the buyer pair or the seller pair.
	 */
	int buyerReviewScore = -1;
	int sellerReviewScore = -1;
	String buyerReviewComment = "";
	String sellerReviewComment = "";
	
	/**
	 * Kept free of duplicates by addListener; the notify methods iterate over a copy of this list.
	 */
	ArrayList<OrderListener> listeners = new ArrayList<OrderListener>();
	
	/**
	 * Each callback receives the action code passed to notifyStarted. onSucceeded gets a null
	 * message for reviews and for notifyClosed.
	 */
	public interface OrderListener{
		public void onStarted(int action, PurchaseOrder order);
		public void onSucceeded(int action, PurchaseOrder order, PurchaseOrderMessage message);
		public void onFailed(int action, PurchaseOrder order, int code, String message);
	}
	
	
	/**
	 * Every key except title is optional and falls back to 0, an empty string, or -1 for review
	 * scores. A missing title makes getString throw JSONException. The nested post is parsed only
	 * when present, otherwise post stays null.
	 */
	public static  PurchaseOrder fromJson(JSONObject jsonObj) throws JSONException
	{
		PurchaseOrder order = new PurchaseOrder();
		
		order.setId(jsonObj.optInt("id", 0));
		order.setOrderNo(jsonObj.optString("orderno", ""));
		order.setBuyerId(jsonObj.optString("buyerid", ""));
		order.setProductId(jsonObj.optString("productid", ""));
		order.setProductType(jsonObj.optInt("producttype", 0));
		order.setChannel(jsonObj.optString("channel", ""));
		
		order.setStatus(jsonObj.optInt("status", 0));
		order.setFee(jsonObj.optInt("fee", 0));
		order.setTitle(jsonObj.getString("title"));
		
		order.setDescription(jsonObj.optString("description", ""));
		
		order.setTimestamp(jsonObj.optLong("timestamp", 0));
		
		order.setPostId(jsonObj.optInt("postid", 0));
		order.setBuyerUserId(jsonObj.optInt("buyeruserid", 0));
		order.setSellerUserId(jsonObj.optInt("selleruserid", 0));
		
		order.setBuyerNick(jsonObj.optString("buyernick", ""));
		order.setBuyerGender(jsonObj.optInt("buyergender", 0));
		order.setBuyerAvatar(jsonObj.optString("buyeravatar", ""));
		order.setBuyerAvatarUrl(jsonObj.optString("buyeravatarurl", ""));
		order.setBuyerReviewScore(jsonObj.optInt("buyerreviewscore", -1));
		order.setBuyerReviewComment(jsonObj.optString("buyerreviewcomment", ""));
		
		order.setSellerNick(jsonObj.optString("sellernick", ""));
		order.setSellerGender(jsonObj.optInt("sellergender", 0));
		order.setSellerAvatar(jsonObj.optString("selleravatar", ""));
		order.setSellerAvatarUrl(jsonObj.optString("selleravatarurl", ""));
		order.setSellerReviewScore(jsonObj.optInt("sellerreviewscore", -1));
		order.setSellerReviewComment(jsonObj.optString("sellerreviewcomment", ""));
		
		JSONObject postJson = jsonObj.optJSONObject("post");
		if (postJson != null)
		{
			Post post = Post.fromJson(postJson);
			order.setPost(post);
		}
		
		return order;
	}
	
	public PurchaseOrder()
	{
		
	}
	
	/**
	 * Reads back the single JSON string written by writeToParcel. A JSONException is swallowed and
	 * yields null instead of an order.
	 */
	public static final Creator<PurchaseOrder> CREATOR =
			new Creator<PurchaseOrder>() {
				public PurchaseOrder createFromParcel(Parcel source) {
					try {
						JSONObject jsonObj = new JSONObject(source.readString());
						
						PurchaseOrder order = PurchaseOrder.fromJson(jsonObj);
						
						return order;
					} catch (JSONException e) {
					
					}
					
					return null;
				}
				
				public PurchaseOrder[] newArray(int size) {
					return new PurchaseOrder[size];
				}
			};
	
	/**
	 * Null title and description become empty strings, so a round trip through fromJson keeps the
	 * required title key. Other null strings are passed to put, which in org.json removes the key,
	 * and fromJson then restores them as empty strings.
	 */
	public JSONObject toJson() throws JSONException
	{
		JSONObject jsonObj = new JSONObject();
		
		jsonObj.put("id", getId());
		jsonObj.put("orderno", getOrderNo());
		jsonObj.put("buyerid", getBuyerId());
		jsonObj.put("productid", getProductId());
		jsonObj.put("producttype", getProductType());
		jsonObj.put("channel", getChannel());
		jsonObj.put("status", getStatus());
		jsonObj.put("fee", getFee());
		jsonObj.put("title", getTitle()==null?"":getTitle());
		jsonObj.put("description", getDescription()!=null?getDescription():"");
		jsonObj.put("timestamp", getTimestamp());
		
		jsonObj.put("postid", getPostId());
		jsonObj.put("buyeruserid", getBuyerUserId());
		jsonObj.put("selleruserid", getSellerUserId());
		
		jsonObj.put("buyernick", getBuyerNick());
		jsonObj.put("buyergender", getBuyerGender());
		jsonObj.put("buyeravatar", getBuyerAvatar());
		jsonObj.put("buyeravatarurl", getBuyerAvatarUrl());
		jsonObj.put("buyerreviewscore", getBuyerReviewScore());
		jsonObj.put("buyerreviewcomment", getBuyerReviewComment());
		
		jsonObj.put("sellernick", getSellerNick());
		jsonObj.put("sellergender", getSellerGender());
		jsonObj.put("selleravatar", getSellerAvatar());
		jsonObj.put("selleravatarurl", getSellerAvatarUrl());
		jsonObj.put("sellerreviewscore", getSellerReviewScore());
		jsonObj.put("sellerreviewcomment", getSellerReviewComment());
		
		
		// Post is nested only when set, matching the optional read in fromJson.
		if (this.post != null)
			jsonObj.put("post", this.post.toJson());

		return jsonObj;
	}
	
	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public String getOrderNo() {
		return orderNo;
	}

	public void setBuyerId(String buyerId) {
		this.buyerId = buyerId;
	}

	public String getBuyerId() {
		return buyerId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductType(int productType) {
		this.productType = productType;
	}

	public int getProductType() {
		return productType;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getChannel() {
		return channel;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public void setFee(int fee) {
		this.fee = fee;
	}

	public int getFee() {
		return fee;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Converts cents to a float in yuan and formats it with at most two decimals and no trailing
	 * zeros: 1550 gives 人民币15.5元, 1500 gives 人民币15元, 1999 gives 人民币19.99元.
	 */
	public String getFeeText()
	{
		float feeFloat = (float) ((float)this.fee/(float)100.0);
		DecimalFormat decimalFormat=new DecimalFormat("#####0.##");
		return "人民币" + decimalFormat.format(feeFloat) + "元";
	}

	public void setPostId(int postId) {
		this.postId = postId;
	}

	public int getPostId() {
		return postId;
	}

	public void setBuyerUserId(int buyerUserId) {
		this.buyerUserId = buyerUserId;
	}

	public int getBuyerUserId() {
		return buyerUserId;
	}

	public void setSellerUserId(int sellerUserId) {
		this.sellerUserId = sellerUserId;
	}

	public int getSellerUserId() {
		return sellerUserId;
	}

	public void setPost(Post post) {
		this.post = post;
	}

	public Post getPost() {
		return post;
	}

	public void setBuyerNick(String buyerNick) {
		this.buyerNick = buyerNick;
	}

	public String getBuyerNick() {
		return buyerNick;
	}

	public void setBuyerGender(int buyerGender) {
		this.buyerGender = buyerGender;
	}

	public int getBuyerGender() {
		return buyerGender;
	}

	public void setBuyerAvatar(String buyerAvatar) {
		this.buyerAvatar = buyerAvatar;
	}

	public String getBuyerAvatar() {
		return buyerAvatar;
	}

	public void setBuyerAvatarUrl(String buyerAvatarUrl) {
		this.buyerAvatarUrl = buyerAvatarUrl;
	}

	public String getBuyerAvatarUrl() {
		return buyerAvatarUrl;
	}

	public void setSellerNick(String sellerNick) {
		this.sellerNick = sellerNick;
	}

	public String getSellerNick() {
		return sellerNick;
	}

	public void setSellerGender(int sellerGender) {
		this.sellerGender = sellerGender;
	}

	public int getSellerGender() {
		return sellerGender;
	}

	public void setSellerAvatar(String sellerAvatar) {
		this.sellerAvatar = sellerAvatar;
	}

	public String getSellerAvatar() {
		return sellerAvatar;
	}

	public void setSellerAvatarUrl(String sellerAvatarUrl) {
		this.sellerAvatarUrl = sellerAvatarUrl;
	}

	public String getSellerAvatarUrl() {
		return sellerAvatarUrl;
	}

	/**
	 * Any code outside 0 to 4, including -1, falls through to the last branch.
	 */
	public String getStatusText()
	{
		if (getStatus() == 0) {
			return "等待付款";
		}
		else if (getStatus() == 4){
			return "已退款";
		}
		else if (getStatus() == 1) {
			return "已支付，待收货";
		}
		else if (getStatus() == 3) {
			return "已收货";
		}
		else if (getStatus() == 2) {
			return "已取消";
		}
		else
		{
			return "未知状态";
		}
	}

	
	public void setBuyerReviewScore(int buyerReviewScore) {
		this.buyerReviewScore = buyerReviewScore;
	}

	public int getBuyerReviewScore() {
		return buyerReviewScore;
	}

	public void setSellerReviewScore(int sellerReviewScore) {
		this.sellerReviewScore = sellerReviewScore;
	}

	public int getSellerReviewScore() {
		return sellerReviewScore;
	}

	public void setBuyerReviewComment(String buyerReviewComment) {
		this.buyerReviewComment = buyerReviewComment;
	}

	public String getBuyerReviewComment() {
		return buyerReviewComment;
	}

	public void setSellerReviewComment(String sellerReviewComment) {
		this.sellerReviewComment = sellerReviewComment;
	}

	public String getSellerReviewComment() {
		return sellerReviewComment;
	}
	
	/**
	 * Besides storing the User, copies its id, display name and avatar fields into the flat buyer
	 * fields that toJson writes. A null buyer clears only the reference and keeps the copied
	 * values.
	 */
	public void setBuyer(User buyer) {
		this.buyer = buyer;
		if (buyer != null)
		{
			this.setBuyerUserId(buyer.getUserId());
			this.setBuyerNick(buyer.getDisplayName());
			this.setBuyerAvatar(buyer.getAvatar());
			this.setBuyerAvatarUrl(buyer.getAvatarUrl());
		}
	}

	public User getBuyer() {
		return buyer;
	}

	/**
	 * Mirrors setBuyer for the seller fields.
	 */
	public void setSeller(User seller) {
		this.seller = seller;
		if (seller != null)
		{
			this.setSellerUserId(seller.getUserId());
			this.setSellerNick(seller.getDisplayName());
			this.setSellerAvatar(seller.getAvatar());
			this.setSellerAvatarUrl(seller.getAvatarUrl());
		}
	}

	public User getSeller() {
		return seller;
		
	}

	public int describeContents() {
		return 0;
	}
	
	/**
	 * The whole order is written as one JSON string, so CREATOR must read exactly one string. If
	 * toJson throws, nothing is written.
	 */
	public void writeToParcel(Parcel dest, int flags) 
	{
		try {
			dest.writeString(this.toJson().toString());
		} catch (JSONException e) {
		}
	}

	// 状态为-1、0或1时返回true
	public  boolean isPending()
	{
		int status = getStatus();
		if (status == -1 || status == 0 || status == 1)
			return true;
		return false;
	}
	
	/**
	 * Compares only status and the two review scores, so orders that differ only in fee or title
	 * count as the same. The argument must not be null, since its getters are called directly.
	 */
	public  boolean isSameOrder(PurchaseOrder order)
	{
		if (this.getStatus() != order.getStatus())
			return false;
		if (this.getBuyerReviewScore() != order.getBuyerReviewScore())
			return false;
		if (this.getSellerReviewScore() != order.getSellerReviewScore())
			return false;
		return true;
	}
	
	public  boolean isProcessing()
	{
		return this.processing;
	}
	
	
	/**
	 * Uses contains, so a listener equal to one already registered is not added again.
	 */
	public void addListener(OrderListener listener)
	{
		if (!this.listeners.contains(listener))
			listeners.add(listener);
	}
	
	public void removeListener(OrderListener listener)
	{
		listeners.remove(listener);
	}
	
	/**
	 * Marks the order as processing, then calls each listener over a snapshot of the list. Because
	 * of the snapshot, a listener can add or remove listeners inside its callback without a
	 * ConcurrentModificationException.
	 */
	void notifyStarted(int action, PurchaseOrder order)
	{
		this.processing = true;
		
		ArrayList<OrderListener> listener = new ArrayList<OrderListener>();
		listener.addAll(listeners);
		
		for(OrderListener l : listener)
		{
			l.onStarted(action, order);
		}
	}
	
	void notifyFailed(int action, PurchaseOrder order, int code, String message)
	{
		this.processing = false;
		Log.d("PurchaseOrder", "order process failed,code:" + code + ",msg:" + message);
		
		ArrayList<OrderListener> listener = new ArrayList<OrderListener>();
		listener.addAll(listeners);
		
		for(OrderListener l : listener)
		{
			l.onFailed(action, order, code, message);
		}
	}

	/**
	 * Clears processing before notifying, so a listener that checks isProcessing sees the finished
	 * state.
	 */
	void notifySucceeded(int action, PurchaseOrder order, PurchaseOrderMessage message)
	{
		this.processing = false;
		
		ArrayList<OrderListener> listener = new ArrayList<OrderListener>();
		listener.addAll(listeners);
		
		for(OrderListener l : listener)
		{
			l.onSucceeded(action, order, message);
		}
	}

	/**
	 * buyer is the acting user. Its id and login token authenticate every PurchaseApi call, and in
	 * a review its id decides which side's review is stored.
	 */
	class TaskParams
	{
		public int action;// 1 cancel, 3 confirm recv, 4 refund, 5 review
		public PurchaseOrder order;
		public User buyer;
		public User seller;

		public int score;
		public String comment;
	}
	/**
	 * code is 0 on success, 2 when the API call threw, and -1 for an unknown action. order is null
	 * unless the action succeeded.
	 */
	class TaskResult
	{
		public TaskParams params;
		
		public int code;
		public String message;
		public Object order;
		
		public PurchaseOrderMessage messageRecord;

	}
	
	/**
	 * doInBackground runs off the main thread, so network calls, database saves and message saving
	 * happen there. onPostExecute runs on the main thread and turns the result into listener
	 * calls.
	 */
	class OrderTask extends AsyncTask<TaskParams, Integer, TaskResult>
	{

		@Override
		protected TaskResult doInBackground(TaskParams... params) {
			TaskParams args = params[0];
			
			if (args.action == 1)
			{
				// Action 1 calls cancelOrder and, on success, sets status 2.
				PurchaseOrder order = args.order;
				try {
					PurchaseApi.cancelOrder(order.getId(), order.getOrderNo(), args.buyer.getUserId(), args.buyer.getLoginToken());
				} catch (ApiException2 e) {
					Log.d("PurchaseOrder", "error cancelling order", e);
					
					TaskResult result = new TaskResult();
					result.params = args;
					result.code = 2;
					result.order = null;
					result.message = "cancel order failed:" + e.getMessage();
					return result;
				}
				// Status changes only after the API call returns without an exception, so on
				// failure the order keeps its old status. The message built next reads this new
				// status.
				order.setStatus(2);
				PurchaseOrderDao.saveOrder(order);
				
				PurchaseOrderMessage messageRecord = createPrivateMessage(order, args.buyer, args.seller);
				
				
				
				// Tells local receivers that a self-sent private message was appended, keyed by
				// the message's timestamp.
				LocalBroadcastManager bcast = LocalBroadcastManager.getInstance(AppContext.getInstance().getApp());

				Intent intent = new Intent();
				intent.setAction("ACTION_REPORT_NEW_PRIVATE_MESSAGE_FROM_SELF_APPENDED");
				intent.putExtra("MESSAGE_LOCAL_ID", messageRecord.getTimestamp());
				bcast.sendBroadcast(intent);
				
				TaskResult result = new TaskResult();
				result.params = args;
				result.code = 0;
				result.order = order;
				result.message = "";
				result.messageRecord = messageRecord;

				return result;
			}
			else if (args.action == 3)
			{
				// Action 3 calls closeOrder and, on success, sets status 3.
				PurchaseOrder order = args.order;
				try {
					PurchaseApi.closeOrder(order.getId(), order.getOrderNo(), args.buyer.getUserId(), args.buyer.getLoginToken());
				} catch (ApiException2 e) {
					Log.d("PurchaseOrder", "error closing order", e);
					TaskResult result = new TaskResult();
					result.params = args;
					result.code = 2;
					result.order = null;
					result.message = "close order failed:" + e.getMessage();
					return result;
				}
				order.setStatus(3);
				PurchaseOrderDao.saveOrder(order);
				
				PurchaseOrderMessage messageRecord = createPrivateMessage(order, args.buyer, args.seller);

				LocalBroadcastManager bcast = LocalBroadcastManager.getInstance(AppContext.getInstance().getApp());

				Intent intent = new Intent();
				intent.setAction("ACTION_REPORT_NEW_PRIVATE_MESSAGE_FROM_SELF_APPENDED");
				intent.putExtra("MESSAGE_LOCAL_ID", messageRecord.getTimestamp());
				bcast.sendBroadcast(intent);

				TaskResult result = new TaskResult();
				result.params = args;
				result.code = 0;
				result.order = order;
				result.message = "";
				result.messageRecord = messageRecord;

				return result;
			}
			else if (args.action == 4)
			{
				// Action 4 calls refundOrder and, on success, sets status 4.
				PurchaseOrder order = args.order;
				try {
					PurchaseApi.refundOrder(order.getId(), order.getOrderNo(), args.buyer.getUserId(), args.buyer.getLoginToken());
				} catch (ApiException2 e) {
					Log.d("PurchaseOrder", "error closing order", e);
					TaskResult result = new TaskResult();
					result.params = args;
					result.code = 2;
					result.order = null;
					result.message = "close order failed:" + e.getMessage();
					return result;
				}
				order.setStatus(4);
				PurchaseOrderDao.saveOrder(order);
				
				PurchaseOrderMessage messageRecord = createPrivateMessage(order, args.buyer, args.seller);

				LocalBroadcastManager bcast = LocalBroadcastManager.getInstance(AppContext.getInstance().getApp());

				Intent intent = new Intent();
				intent.setAction("ACTION_REPORT_NEW_PRIVATE_MESSAGE_FROM_SELF_APPENDED");
				intent.putExtra("MESSAGE_LOCAL_ID", messageRecord.getTimestamp());
				bcast.sendBroadcast(intent);

				TaskResult result = new TaskResult();
				result.params = args;
				result.code = 0;
				result.order = order;
				result.message = "";
				result.messageRecord = messageRecord;

				return result;
			}
			else if (args.action == 5)
			{
				// Action 5 sends the score and comment. It changes no status, creates no message
				// and sends no broadcast.
				PurchaseOrder order = args.order;
				try {
					PurchaseApi.reviewOrder(order.getId(), order.getOrderNo(), args.buyer.getUserId(), args.buyer.getLoginToken(), args.score, args.comment);
				} catch (ApiException2 e) {
					Log.d("PurchaseOrder", "error reviewing order", e);
					TaskResult result = new TaskResult();
					result.params = args;
					result.code = 2;
					result.order = null;
					result.message = "close reviewing failed:" + e.getMessage();
					return result;
				}
				// When the acting user is this order's seller, the review goes to the seller
				// fields, otherwise to the buyer fields. For example, acting user 42 with
				// sellerUserId 42 sets sellerReviewScore.
				if (args.buyer.getUserId() == order.getSellerUserId())
				{
					order.setSellerReviewScore(args.score);
					order.setSellerReviewComment(args.comment);
				}
				else
				{
					order.setBuyerReviewScore(args.score);
					order.setBuyerReviewComment(args.comment);
				}
				PurchaseOrderDao.saveOrder(order);
				
				TaskResult result = new TaskResult();
				result.params = args;
				result.code = 0;
				result.order = order;
				result.message = "";
				result.messageRecord = null;
				return result;
			}
			else
			{
				// Any other action code, such as 0, returns code -1 without calling the API.
				TaskResult result = new TaskResult();
				result.params = args;
				result.code = -1;
				result.order = null;
				result.message = "unknow error";
				return result;
			}
		}
		
		/**
		 * Builds and saves a message from buyer to seller whose session id is the order's post id.
		 * It carries the order's id, number and current status, so it must be called after
		 * setStatus.
		 */
		PurchaseOrderMessage createPrivateMessage(PurchaseOrder order, User buyer, User seller)
		{
			PurchaseOrderMessage messageRecord = new PurchaseOrderMessage();
			
			messageRecord.setUpdateTime(System.currentTimeMillis());
			messageRecord.setSender(buyer);
			messageRecord.setReceiver(seller);
			
			messageRecord.setContent(order.getTitle());
			messageRecord.setNote("");
			messageRecord.setSessionId(order.getPostId());
			messageRecord.setOrderId(order.getId());
			messageRecord.setOrderNo(order.getOrderNo());
			messageRecord.setOrderStatus(order.getStatus());
			
			messageRecord.setOrder(order);
			
			messageRecord.save();
			
			return messageRecord;
		}

		protected void onPostExecute(TaskResult result) {
			Log.d("PurchaseOrder", "onPostExcution");

			if(result == null)
			{
				notifyFailed(result.params.action, null,
						-1, "unknow error");
				return;
			}
			else
			{
				// On failure the original params.order is passed on, because result.order is null
				// in that case.
				if (result.code == 0)
				{
					notifySucceeded(result.params.action, (PurchaseOrder) result.order, (PurchaseOrderMessage) result.messageRecord);
				}
				else
				{
					notifyFailed(result.params.action, result.params.order, result.code, result.message);
				}
			}
		}
	}
	
	/**
	 * Runs action 4: OrderTask calls refundOrder and, on success, sets status 4.
	 */
	public void cancel(User buyer, User seller)
	{
		AsyncTask<TaskParams, Integer, TaskResult> task = new OrderTask();
		
		TaskParams params = new TaskParams();
		params.action = 4;
		params.order = this;
		params.buyer = buyer;
		params.seller = seller;
		
		// onStarted fires synchronously here, before the background work begins. As with any
		// AsyncTask, execute must be called on the main thread.
		this.notifyStarted(params.action, this);
		
		task.execute(params);
	}
	
	/**
	 * Runs action 1: OrderTask calls cancelOrder and, on success, sets status 2.
	 */
	public void pay(User buyer, User seller)
	{
		AsyncTask<TaskParams, Integer, TaskResult> task = new OrderTask();
		
		TaskParams params = new TaskParams();
		params.action = 1;
		params.order = this;
		params.buyer = buyer;
		params.seller = seller;
		
		this.notifyStarted(params.action, this);
		
		task.execute(params);
	}
	
	/**
	 * Reports success with action 0 and no message, with no task or network call; it also clears
	 * processing.
	 */
	public void notifyClosed()
	{
		this.notifySucceeded(0, this, null);
	}
	
	/**
	 * Runs action 3: closeOrder, then status 3 on success.
	 */
	public void close(User buyer, User seller)
	{
		AsyncTask<TaskParams, Integer, TaskResult> task = new OrderTask();
		
		TaskParams params = new TaskParams();
		params.action = 3;
		params.order = this;
		params.buyer = buyer;
		params.seller = seller;
		
		this.notifyStarted(params.action, this);
		
		task.execute(params);
	}
	
	/**
	 * Runs action 5; score and comment are sent as given and stored on the order only if the API
	 * call succeeds.
	 */
	public void review(User buyer, User seller, int score, String comment)
	{
		AsyncTask<TaskParams, Integer, TaskResult> task = new OrderTask();
		
		TaskParams params = new TaskParams();
		params.action = 5;
		params.order = this;
		params.buyer = buyer;
		params.seller = seller;
		
		params.score = score;
		params.comment = comment;
		
		this.notifyStarted(params.action, this);
		
		task.execute(params);
	}
	
	/**
	 * Inserts a space before every fourth character after the first, so ABCDEFGHIJ becomes ABCD
	 * EFGH IJ. A null or empty order number gives an empty string.
	 */
	public String getFormattedOrderNo()
	{
		if (TextUtils.isEmpty(this.orderNo))
			return "";
		
		String ret = "";
		for(int i = 0; i < this.orderNo.length(); i++)
		{
			if (i > 0 && i%4 == 0)
				ret += " ";
			ret += this.orderNo.substring(i, i+1);
		}
		return ret;
	}


}
