/*
 * Downloads new private messages on a background looper thread, keeps only those addressed to the
 * logged-in user, fills in sender details, groups the messages into conversations and stores them
 * offline, then sends a local broadcast. The constructor starts the thread, which installs a
 * MessageHandler and calls resume(). The handler then runs two self-rescheduling jobs: a message
 * download every pollInterval ms and a user registration every 30 minutes. pause(), resume() and
 * refresh() act only through the shared handler field, so they do nothing until the thread has
 * created it.
 */
package com.teltania.android.app_core.privatemessager;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.dao.OfflineChatDao;
import com.teltania.android.app_core.dao.UserDao;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.api.MessageApi;
import com.teltania.android.app_core.api.UserApi;
import com.teltania.android.app_core.api.ApiErrors.ApiException;
import com.teltania.android.app_core.privatemessager.conversation.ConversationInfo;
import com.teltania.android.app_core.privatemessager.conversation.PrivateMessage;
import com.teltania.android.app_core.privatemessager.conversation.TextMessage;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * 即时消息管理器，
 * 负责定期从服务器上获取新消息，保存到本地，并通过设置事件，通知界面程序进行操作
 */
public class PrivateMessageManager {
	/**
	 * Set on the poll thread once its Looper is prepared; stays null when the constructor does not
	 * start the thread, so pause(), resume() and refresh() then have no effect.
	 */
	private Handler handler = null;

	/**
	 * Delay between downloads in milliseconds: 1000 * 60 * 10 = 600000, i.e. 10 minutes. It is
	 * read each time a download is rescheduled, so a new value takes effect from the next
	 * reschedule.
	 */
	private int pollInterval = 1000 * 60 * 10;
	
	private LocalBroadcastManager localBroadcaster;
	private static PrivateMessageManager instance=null;
	
	/**
	 * The thread and broadcaster exist only when AppContext.isFlagSet(1) is true; otherwise the
	 * instance is inert and downloads never send a broadcast.
	 */
	private PrivateMessageManager()
	{
		if (AppContext.getInstance().isFlagSet(1))
		{
			Thread thread = new Thread(new PollThread(), "Thread.PrivateMessageManager");
			thread.setDaemon(true);
			thread.start();
			localBroadcaster = LocalBroadcastManager.getInstance(AppContext.getInstance().getApp());
		}
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one instance, and so start only one
	 * poll thread.
	 */
	public synchronized static PrivateMessageManager getInstance()
	{
		if (instance==null)
		{
			instance=new PrivateMessageManager();
		}
		return instance;
	}
	/**
	 * Body of the daemon poll thread: it prepares a Looper, creates the handler and queues the
	 * first jobs through resume(), then stays in Looper.loop() for the life of the process.
	 */
	private class PollThread implements Runnable {
		@Override
		public void run() {
	        Logger.debug("PrivateMessageManager", "start thread");
 	        // 子线程里面第一步，必须调用这个，Handler才能生效
 	        Looper.prepare();
	        // Must follow Looper.prepare(), because a Handler created on this thread binds to the
	        // thread's Looper.
	        handler = new MessageHandler();
	        resume(); // 开始工作
	        Looper.loop();
	
		}
	}
	/**
	 * Message codes for the two periodic jobs; pause() and resume() cancel them by these codes.
	 */
	private final static int MESSAGE_DOWNLOAD_NEW_MESSAGES=0;
	private final static int MESSAGE_REG_USER=1;
	class MessageHandler extends Handler
	{
		
		@Override
		public void handleMessage (Message msg)
		{
			User user =AppContext.getInstance().getUser();
			// Returning here skips the reschedule below, so polling stops while logged out or
			// offline and restarts only after resume() or refresh() queues a job again.
			if ( (user==null) || (!NetworkUtils.isNetworkAvailable()))
			{
				//没有登录或者没联网，不需要下载消息
				return;
			}
			switch (msg.what)
			{
			case MESSAGE_DOWNLOAD_NEW_MESSAGES:
				doDownloadNewMessages(user);
				// Each job queues its own next run, which gives a fixed delay after each download
				// rather than a fixed rate.
				handler.sendEmptyMessageDelayed(MESSAGE_DOWNLOAD_NEW_MESSAGES, pollInterval);
				break;
			case MESSAGE_REG_USER:
				doRegUser(user);
				// 30*60*1000 = 1800000 ms, so registration repeats every 30 minutes.
				handler.sendEmptyMessageDelayed(MESSAGE_REG_USER, 30*60 * 1000);
				break;
			default:
				
			}
		}
	}
	/**
	 * 刷新消息，通知消息线程立刻下载新信息
	 */
	public void refresh()
	{
		// Drops any pending download before queueing an immediate one, so only one download chain
		// stays scheduled. The registration schedule is left as it is.
		if (handler!=null)
		{
			handler.removeMessages(MESSAGE_DOWNLOAD_NEW_MESSAGES);
			handler.sendEmptyMessage(MESSAGE_DOWNLOAD_NEW_MESSAGES);
		}
	}
	/**
	 * 暂停后台线程，例如页面某个Activity进入后台，则可以暂停即时消息线程
	 */
	public void pause()
	{
    	Logger.debug("PrivateMessageManager", "pause");

		// Cancels queued runs only; a job already running still finishes and reschedules itself.
		if (handler!=null)
		{
			handler.removeMessages(MESSAGE_DOWNLOAD_NEW_MESSAGES);
			handler.removeMessages(MESSAGE_REG_USER);
		}
	}
	/**
	 * 重启后台线程
	 * 
	 */
	public void resume()
	{
	    Logger.debug("PrivateMessageManager", "resume");

		// Clearing both codes before posting stops repeated resume() calls from starting parallel
		// chains of downloads and registrations.
		if (handler!=null)
		{
			handler.removeMessages(MESSAGE_DOWNLOAD_NEW_MESSAGES);
			handler.removeMessages(MESSAGE_REG_USER);
			handler.sendEmptyMessage(MESSAGE_DOWNLOAD_NEW_MESSAGES);
			handler.sendEmptyMessage(MESSAGE_REG_USER);
		}
	}
	

	
	/**
	 * A failed ApiException is only logged; the caller reschedules anyway, so the next attempt
	 * comes 30 minutes later.
	 */
	private void doRegUser(User user)
	{
		Log.d("PrivateMessageManager", "doRegUser");
		try {
			MessageApi.registerUser(user.getUserId(), user.getLoginToken());
		} catch (ApiException e) {
			Log.e("PrivateMessageManager", "heart beat reg user info failed", e);
		}
	}
	/**
	 * 进行一次消息下载
	 */
	private void doDownloadNewMessages(User user)
	{
		// Flow: fetch pages, keep only messages for this user, attach sender User objects (local
		// store first, then server), group by conversation key, store the sessions and messages,
		// and broadcast.
		Logger.debug("PrivateMessageManager", "doDownloadNewMessage");

		ArrayList<PrivateMessage> messages=new ArrayList<PrivateMessage>();
		
		boolean b=false;
		// fetchNewMessages appends to the list and returns true while more pages remain. Any
		// ApiException discards every page fetched so far, and nothing is stored.
		do
		{
			try {
				b=MessageApi.fetchNewMessages(user.getUserId(), user.getLoginToken(), messages);
			} catch (ApiException e) {
				Logger.error("PrivateMessageManager", "error get new message", e);
				return ;
			}
		}while (b);
		ArrayList<Integer> senderUserIds=new ArrayList<Integer>();
		ArrayList<PrivateMessage> tmpMessages=new ArrayList<PrivateMessage>();
		// Messages for another receiver are dropped. senderUserIds collects each sender id once,
		// so senders 5, 5, 9 give [5, 9] for a single local query.
		for (PrivateMessage m:messages)
		{
			if (m.getReceiverId()!=user.getUserId())
			{
				continue;
			}
			if (!senderUserIds.contains(m.getSenderId())) {
				senderUserIds.add(m.getSenderId());
			}
			tmpMessages.add(m);
		}
		if (senderUserIds.size()>0)
		{
			Hashtable<Integer, User> hashtable = UserDao.queryUsersByIds(senderUserIds);
			for (PrivateMessage m:tmpMessages)
			{
				// A sender missing locally is fetched from the server, saved, and added to the
				// table, so later messages from the same sender reuse it. If the fetch fails, the
				// message keeps the sender fields it arrived with.
				User senderUser = hashtable.get(m.getSenderId());
				if (senderUser==null)
				{
					try {
						senderUser = UserApi.getUserInfo(m.getSenderId());
					} catch (ApiException e) {
						Logger.error("PrivateMessageManager", "get user brief from server info failed", e);
					}
					if (senderUser!=null)
					{
						senderUser.saveToStorage();
						hashtable.put(senderUser.getUserId(), senderUser);		
					}
				}
				if (senderUser!=null) {
					m.setSender(senderUser);
				}
				m.setReceiver(user);
			}
		}
		
		/*
		 * 将私信按照 接收用户、发送用户、会话ID 分成一个一个组
		 * 
		 */
		Hashtable<String, ConversationInfo> infoHashtable = new Hashtable<String, ConversationInfo>();
		// Groups are keyed by receiver, sender and session: receiver 7, sender 12, session 3 gives
		// "7_12_3".
		Hashtable<String, ArrayList<PrivateMessage>> messageHashtable=new Hashtable<String, ArrayList<PrivateMessage>>();
		for (PrivateMessage message: tmpMessages)
		{
			String key = message.getReceiverId()+"_"+message.getSenderId()+"_"+message.getSessionId();
			ConversationInfo info = infoHashtable.get(key);
			
			ArrayList<PrivateMessage> am=messageHashtable.get(key);
			
			
			// The first message of a group loads the stored session or builds a new one with
			// session id 0. The fields set below come from that first message only.
			if (info ==null)
			{
				info = OfflineChatDao.findSession(user.getUserId(), 
						message.getSenderId(), 
						message.getSessionId());
				if (info==null)
				{
					info = new ConversationInfo();
					info.setSessionId(0);
					info.setUnreadCount(0);
					info.setLatestTime(0);
					info.setLastReadTime(0);
					info.setExtra("");
					info.setDraft("");
				}
				
				info.setKind(message.getReceiverId());
				info.setAlias(message.getReceiverRemark());
				info.setTitle(message.getReceiverNickname());
				info.setLastMessage(message.getReceiverAvatarUrl());
				info.setUserId(message.getSenderId());
				info.setUserName(message.getSenderRemark());
				info.setUserAvatarUrl(message.getSenderNickname());
				info.setUserDescription(message.getSenderAvatarUrl());
				info.setPostType(message.getSessionId());
				
				
				infoHashtable.put(key, info);
			}
			
			
			// For text messages the draft is overwritten with the message content, so after the
			// loop a group's draft holds the content of its last text message.
			if (message instanceof TextMessage)
			{
				info.setExtra("");
				info.setDraft(message.getContent());
			}
			// The list is created even if no message passes the time filter below, so such a group
			// is still written back and still counts toward sending the broadcast.
			if (am==null)
			{
				am = new ArrayList<PrivateMessage>();
				messageHashtable.put(key, am);
			}
			// A stored session only takes messages newer than its stored latest time, which is
			// raised only after this loop. A new session takes every message.
			if ( (info.getSessionId()<=0) || (message.getUpdateTime()>info.getLatestTime()))
			{
				am.add(message);
				info.setUnreadCount(info.getUnreadCount()+1);
			}
		}
		int totalMessageCount=0;
		if (messageHashtable.size()>0)
		{
			// Latest time becomes the largest update time among the accepted messages. For
			// example, a stored 100 and accepted 150 and 120 give 150. A group with no accepted
			// messages keeps its stored time.
			for (String key:messageHashtable.keySet())
			{
				ConversationInfo info=infoHashtable.get(key);
				ArrayList<PrivateMessage> am=messageHashtable.get(key);
				if ( (info==null) || (am==null))
				{
					continue;
				}
				for (PrivateMessage m: am)
				{
					if (info.getLatestTime()<m.getUpdateTime())
					{
						info.setLatestTime(m.getUpdateTime());
					}
				}
				// Session id 0 or lower marks a session that is not stored yet, so it is inserted;
				// any other session is updated. The messages are saved afterwards.
				if (info.getSessionId()<=0)
				{
					OfflineChatDao.saveSession(info);
				}	else {
					OfflineChatDao.updateSession(info);
				}
				OfflineChatDao.saveMessagesForSession(info, am);
				totalMessageCount +=am.size();
			}
			// The launch count is raised by the number of messages stored in this run.
			AppContext.getInstance().setLaunchCount(AppContext.getInstance().getLaunchCount()+totalMessageCount);

			// The broadcast carries no extras; receivers reread the offline store. It is sent
			// whenever at least one group was formed, even if zero messages were stored.
			if (localBroadcaster !=null)
			{
				Intent intent = new Intent("ACTION_REPORT_NEW_PRIVATE_MESSAGE_RECEIVED");
				localBroadcaster.sendBroadcast(intent);
			}
		}		
	}
	/**
	 * 设置消息轮询的间隔，单位毫秒
	 */
	public void setPollInterval(int pollInterval) {
		// Only assigns the field; an already queued download keeps its old delay.
		this.pollInterval = pollInterval;
	}
}
