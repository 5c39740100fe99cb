/*
 * Models one chat message. It holds sender and receiver ids with their display fields, the session
 * id, times and send state. save() writes the message into the offline store and creates or
 * updates its conversation first. send() runs a SendTask that calls the server off the main thread
 * and reports back to the SendListener from onPostExecute. Subclasses supply getType() and may
 * override toJson().
 */
package com.teltania.android.app_core.privatemessager.conversation;

import android.os.AsyncTask;
import android.util.Log;

import com.teltania.android.app_core.api.MessageApi;
import com.teltania.android.app_core.api.ApiErrors.ApiException;
import com.teltania.android.app_core.dao.OfflineChatDao;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.util.Logger;

public abstract class PrivateMessage {
	public abstract int getType();
	
	int senderId;
	String senderNickname;
	String senderAvatarUrl;
	String senderRemark;
	User sender;
	
	long timestamp;
	
	int sessionId;
	String messageUuid;
	String content;
	
	long updateTime;
	
	int receiverId;
	String receiverNickname;
	String receiverAvatarUrl;
	String receiverRemark;
	User receiver; //消息接收用户
	
	/**
	 * True from send() until onPostExecute or a notify method clears it; read through isSending().
	 */
	boolean sending;
	boolean sent;
	
	String note;
	
	/**
	 * Passing null clears only the User reference; the id and display fields keep their previous
	 * values.
	 */
	public void setSender(User sender) {
		this.sender = sender;
		if (sender !=null)
		{
			setSenderId(sender.getUserId());
			setSenderRemark(sender.getDisplayName());
			setSenderNickname(sender.getAvatar());
			setSenderAvatarUrl(sender.getAvatarUrl());
		}
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	


	/**
	 * Callbacks for send(); they are invoked from onPostExecute, so they run on the UI thread.
	 */
	public interface SendListener
	{
		void onSent(PrivateMessage sentMessage);
		void onSendFailed(int errorCode, String errorMessage, PrivateMessage message);
	}
	SendListener listener;

	public void setListener(SendListener listener) {
		this.listener = listener;
	}



	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}



	public void setContent(String content) {
		this.content = content;
	}


	

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public void setReceiverNickname(String receiverNickname) {
		this.receiverNickname = receiverNickname;
	}

	public void setReceiverAvatarUrl(String receiverAvatarUrl) {
		this.receiverAvatarUrl = receiverAvatarUrl;
	}

	public void setReceiverRemark(String receiverRemark) {
		this.receiverRemark = receiverRemark;
	}

	public void setReceiverId(int receiverId) {
		this.receiverId = receiverId;
	}
	
	/**
	 * Like setSender: when receiver is not null, its id and display fields are copied onto this
	 * message.
	 */
	public void setReceiver(User receiver) {
		this.receiver = receiver;
		if (receiver!=null)
		{
			setReceiverId(receiver.getUserId());
			setReceiverRemark(receiver.getDisplayName());
			setReceiverAvatarUrl(receiver.getAvatarUrl());
			setReceiverNickname(receiver.getAvatar());
		}
	}

	/**
	 * A new message is not sending, not sent, has update time 0 and an empty note.
	 */
	public PrivateMessage() {
		super();
		sending = false;
		updateTime = 0;
		note = "";
	}
	public void setNote(String note)
	{
		this.note=note;
	}

	public String getSenderNickname() {
		return senderNickname;
	}
	public String getSenderAvatarUrl() {
		return senderAvatarUrl;
	}
	public String getSenderRemark() {
		return senderRemark;
	}

	public int getSenderId() {
		return senderId;
	}
	public User getSender()
	{
		return sender;
	}
	public long getTimestamp() {
		return timestamp;
	}

	public int getSessionId() {
		return sessionId;
	}

	public String getMessageUuid() {
		return messageUuid;
	}

	public String getContent() {
		return content;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public String getReceiverNickname() {
		return receiverNickname;
	}

	public String getReceiverAvatarUrl() {
		return receiverAvatarUrl;
	}

	public String getReceiverRemark() {
		return receiverRemark;
	}

	public int getReceiverId() {
		return receiverId;
	}

	public String getNote() {
		return note;
	}
	/**
	 * type 1 is the only request kind SendTask acts on.
	 */
	class SendRequest
	{
		public int type;
		public PrivateMessage message;
	}
	class SendResult
	{
		public SendRequest request;
		public int code;
		public String errorMessage;
		public Object data;
	}
	/**
	 * Sends one request per execution; send() creates a new task each time because an AsyncTask
	 * runs only once.
	 */
	class SendTask extends AsyncTask<SendRequest, Integer, SendResult>
	{

		@Override
		protected SendResult doInBackground(SendRequest... requests) {
			
			SendRequest request = requests[0];
			
			PrivateMessage.this.sending = true;
			
			// Any other type skips the server call and falls through to the result with code -1,
			// for which onPostExecute calls no listener.
			if (request.type==1)
			{	
				PrivateMessage message = request.message;
				try {
					// Requires a sender with a login token. A null sender throws a
					// NullPointerException here, which this ApiException handler does not catch.
					User sender = message.getSender();
					MessageApi.sendMessage(sender.getUserId(), sender.getLoginToken(), message);
				} catch (ApiException e) {
					//失败的话，直接通知用户
					Log.d("PrivateMessage", "send message failed", e);
					SendResult result = new SendResult();
					result.code = 2;
					result.data =null;
					result.errorMessage = "send message failed:"+e.getMessage();
					result.request =request;
					return result;
				}
				// After the server accepts the message, it is marked sent and its stored timestamp
				// record is updated with the update time before success is reported.
				message.sent = true;
				OfflineChatDao.updateMessageTimestamp(message.getTimestamp(), message.getUpdateTime());
				SendResult result = new SendResult();
				result.code = 0;
				result.data = message;
				result.errorMessage = "";
				result.request =request;
				return result;
			}
			
			SendResult result = new SendResult();
			result.code =-1;
			result.data = null;
			result.errorMessage = "unknow error";
			result.request=request;
			return result;
		}
		/**
		 * Runs on the UI thread after doInBackground. Code 0 goes to onSent with the message; any
		 * other code of a type-1 request goes to onSendFailed with that code, which is 2 for an
		 * API failure.
		 */
		@Override
		protected void onPostExecute(SendResult items)
		{
			PrivateMessage.this.sending=false;
	    	if (items.code==0) //成功处理
	    	{
	    		if (items.request.type ==1)
	    		{
	    			notifySent((PrivateMessage)items.data);
	    		}
	    	}	else {
	    		if (items.request.type ==1)
	    		{
	    			notifySendFailed(items.code, items.errorMessage, items.request.message);
	    		}
	    	}			
		}
	}
	/**
	 * Clears sending again, in case this is called outside the task; without a listener the
	 * failure is only logged.
	 */
	void notifySendFailed(int errorCode, String errorMessage, PrivateMessage message)
	{
		Logger.debug("PrivateMessage", "onPrivateMessageSendFailed");

		sending = false;
		if (listener !=null)
		{
			listener.onSendFailed(errorCode, errorMessage, message);
		}
	}
	void notifySent(PrivateMessage sentMessage)
	{
		Logger.debug("PrivateMessage", "onPrivateMessageSent");

		sending = false;
		if (listener!=null)
		{
			listener.onSent(sentMessage);
		}
	}
	/**
	 * The conversation is looked up by sender, receiver and session; the message is saved under it
	 * whether the session was found or created.
	 */
	public void save()
	{
		ConversationInfo info = OfflineChatDao.findSession(this.getSenderId(), this.getReceiverId(), this.getSessionId());
		if (info==null)
		{
			info = new ConversationInfo();
			info.setKind(this.getSenderId());
			info.setAlias(this.getSenderRemark());
			info.setTitle(this.getSenderNickname());
			info.setLastMessage(this.getSenderAvatarUrl());
			info.setUserId(this.getReceiverId());
			info.setUserName(this.getReceiverRemark());
			info.setUserAvatarUrl(this.getReceiverNickname());
			info.setUserDescription(this.getReceiverAvatarUrl());
			info.setPostType(this.getSessionId());
			info.setPostText(this.getMessageUuid());
			info.setExtra("");
			info.setDraft(this.getContent());
			// A new conversation's latest time is the current clock time, not the message's update
			// time.
			info.setLatestTime(System.currentTimeMillis());
			
	
			OfflineChatDao.saveSession(info);
		}	else {
			info.setKind(this.getSenderId());
			info.setAlias(this.getSenderRemark());
			info.setTitle(this.getSenderNickname());
			info.setLastMessage(this.getSenderAvatarUrl());
			info.setUserId(this.getReceiverId());
			info.setUserName(this.getReceiverRemark());
			info.setUserAvatarUrl(this.getReceiverNickname());
			info.setUserDescription(this.getReceiverAvatarUrl());
			info.setPostType(this.getSessionId());
			info.setPostText(this.getMessageUuid());
			
			// For a stored session, latest time is raised only when it is older than this
			// message's update time, and it is then set to the current time. Draft and extra are
			// left unchanged.
			if (info.getLatestTime()<this.getUpdateTime())
			{
				info.setLatestTime(System.currentTimeMillis());
			}
			OfflineChatDao.updateSession(info);
		}
		
		OfflineChatDao.saveMessage(info, this);
	}
	/**
	 * 发送私信到服务器
	 */
	public void send()
	{
		// Set before the task starts, so isSending() is already true when send() returns.
		sending=true;
		SendTask task =new SendTask();
		
		SendRequest request = new SendRequest();
		request.type=1;
		request.message=this;

		// AsyncTask.execute must be called from the main thread.
		task.execute(request);			
	}

	
	
	public void setSenderNickname(String senderNickname) {
		this.senderNickname = senderNickname;
	}
	public void setSenderAvatarUrl(String senderAvatarUrl) {
		this.senderAvatarUrl = senderAvatarUrl;
	}
	public void setSenderRemark(String senderRemark) {
		this.senderRemark = senderRemark;
	}
	public void setSenderId(int senderId) {
		this.senderId = senderId;
	}
	/**
	 * 将消息对象转换为JSON字符串
	 */
	public String toJson()
	{
		// The base version returns an empty string; subclasses provide their own JSON form.
		return "";
	}
	public boolean isSending() {
		return sending;
	}
}
