package com.teltania.android.app_core.privatemessager.conversation;

import android.os.AsyncTask;

import com.teltania.android.app_core.dao.OfflineChatDao;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.post.model.Post;

import java.util.ArrayList;

/**
 * The messages of one chat (login user, other user, post), oldest first, as stored by
 * OfflineChatDao. The local id of a stored message is its getTimestamp().
 * Older pages are loaded with loadOlderMessages (ResultListener: onResultCount before,
 * onResultFlag after, with whether more remain; observers get onMessagesLoaded with the page,
 * newest first). Newer stored messages are appended with loadNewMessages (StatusListener:
 * onStatusCount before, onStatusFlag after; observers get onMessageAdded for each).
 */
public class MessageThread extends ArrayList<PrivateMessage> {
	static final int PAGE_SIZE = 20;

	public interface MessageObserver {
		void onMessagesLoaded(ArrayList<PrivateMessage> messages, int options, int nextOffset, int limit);
		void onMessageAdded(PrivateMessage newMessage, boolean readByUser, int options, int nextOffset, int limit);
	}

	public interface ResultListener {
		void onResultText(int what, String text, int arg1, int arg2, int arg3);
		void onResultFlag(int resultCode, boolean reponseResult, int lastCount, int startOffset, int limit);
		void onResultCount(int what, int startOffset, int limit);
	}

	public interface StatusListener {
		void onStatusFlag(int code, boolean flag, int lastItemCount, int startOffset, int limit);
		void onStatusCount(int code, int lastCount, int afterCount);
		void onStatusText(int code, String status, int lastItemCount, int sartOffset, int limit);
	}

	Post post;
	User me;
	User other;

	ArrayList<MessageObserver> observers = new ArrayList<MessageObserver>();
	ResultListener messageListener;
	StatusListener statusListener;

	boolean loadingOlder = false;
	boolean loadingNewer = false;
	boolean reloadNewer = false;

	public MessageThread(Post post, User me, User other) {
		this.post = post;
		this.me = me;
		this.other = other;
	}

	public void addObserver(MessageObserver observer) {
		if (!observers.contains(observer)) {
			observers.add(observer);
		}
	}

	public void removeObserver(MessageObserver observer) {
		observers.remove(observer);
	}

	public void setMessageListener(ResultListener listener) {
		this.messageListener = listener;
	}

	public void setStatusListener(StatusListener listener) {
		this.statusListener = listener;
	}

	/**
	 * The stored session of this chat, or null while nothing has been stored for it.
	 */
	ConversationInfo findSession() {
		if (me == null || other == null) {
			return null;
		}
		return OfflineChatDao.findSession(me.getUserId(), other.getUserId(), post != null ? post.getId() : 0);
	}

	/**
	 * Appends a message (already stored by the caller) to the end and tells the observers, then
	 * the status listener.
	 */
	public void appendMessage(PrivateMessage message, boolean readByUser) {
		add(message);
		ArrayList<MessageObserver> copy = new ArrayList<MessageObserver>(observers);
		for (MessageObserver observer : copy) {
			observer.onMessageAdded(message, readByUser, 0, size(), 0);
		}
		if (statusListener != null) {
			statusListener.onStatusFlag(0, true, size(), 0, 0);
		}
	}

	public void addMessage(PrivateMessage message) {
		appendMessage(message, true);
	}

	boolean containsLocalId(long localId) {
		for (PrivateMessage m : this) {
			if (m.getTimestamp() == localId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Shows the stored message with this local id (e.g. one that a background task appended):
	 * loads the stored messages newer than those shown, unless it is shown already.
	 */
	public void loadAround(long localId) {
		if (localId > 0 && containsLocalId(localId)) {
			return;
		}
		loadNewMessages();
	}

	/**
	 * Loads one page of stored messages older than the oldest one shown.
	 */
	public void loadOlderMessages() {
		if (loadingOlder) {
			return;
		}
		loadingOlder = true;
		long oldest = 0;
		for (PrivateMessage m : this) {
			if (m.getTimestamp() > 0 && (oldest == 0 || m.getTimestamp() < oldest)) {
				oldest = m.getTimestamp();
			}
		}
		final int offset = size();
		if (messageListener != null) {
			messageListener.onResultCount(0, offset, PAGE_SIZE);
		}
		final long before = oldest;
		new AsyncTask<Void, Void, ArrayList<PrivateMessage>>() {
			@Override
			protected ArrayList<PrivateMessage> doInBackground(Void... voids) {
				ConversationInfo session = findSession();
				if (session == null) {
					return new ArrayList<PrivateMessage>();
				}
				// An empty thread starts from the newest stored message.
				if (before <= 0 && offset > 0) {
					return new ArrayList<PrivateMessage>();
				}
				markRead(session);
				return OfflineChatDao.listOldMessages(session, false, before, PAGE_SIZE);
			}

			@Override
			protected void onPostExecute(ArrayList<PrivateMessage> messages) {
				loadingOlder = false;
				// The page comes newest first; the thread keeps oldest first.
				for (PrivateMessage m : messages) {
					add(0, m);
				}
				ArrayList<MessageObserver> copy = new ArrayList<MessageObserver>(observers);
				for (MessageObserver observer : copy) {
					observer.onMessagesLoaded(messages, 0, size(), PAGE_SIZE);
				}
				if (messageListener != null) {
					messageListener.onResultFlag(0, messages.size() >= PAGE_SIZE, messages.size(), offset, PAGE_SIZE);
				}
			}
		}.execute();
	}

	/**
	 * Appends the stored messages newer than the newest one shown (e.g. after the message
	 * manager has downloaded new ones).
	 */
	public void loadNewMessages() {
		if (loadingNewer) {
			reloadNewer = true;
			return;
		}
		loadingNewer = true;
		long newest = 0;
		for (PrivateMessage m : this) {
			if (m.getTimestamp() > newest) {
				newest = m.getTimestamp();
			}
		}
		final int lastCount = size();
		if (statusListener != null) {
			statusListener.onStatusCount(0, lastCount, 0);
		}
		final long after = newest;
		new AsyncTask<Void, Void, ArrayList<PrivateMessage>>() {
			@Override
			protected ArrayList<PrivateMessage> doInBackground(Void... voids) {
				ConversationInfo session = findSession();
				if (session == null) {
					return new ArrayList<PrivateMessage>();
				}
				markRead(session);
				return OfflineChatDao.listNewMessages(session, after, false, 0);
			}

			@Override
			protected void onPostExecute(ArrayList<PrivateMessage> messages) {
				loadingNewer = false;
				for (PrivateMessage m : messages) {
					if (containsLocalId(m.getTimestamp())) {
						continue;
					}
					add(m);
					ArrayList<MessageObserver> copy = new ArrayList<MessageObserver>(observers);
					for (MessageObserver observer : copy) {
						observer.onMessageAdded(m, true, 0, size(), 0);
					}
				}
				if (statusListener != null) {
					statusListener.onStatusFlag(0, messages.size() > 0, lastCount, lastCount, 0);
				}
				if (reloadNewer) {
					reloadNewer = false;
					loadNewMessages();
				}
			}
		}.execute();
	}

	/**
	 * The messages of an open chat count as read.
	 */
	static void markRead(ConversationInfo session) {
		if (session.getUnreadCount() > 0) {
			session.setUnreadCount(0);
			session.setLastReadTime(System.currentTimeMillis());
			OfflineChatDao.updateSessionStats(session);
		}
	}
}
