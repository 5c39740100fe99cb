package com.teltania.android.app_core.privatemessager.conversation;

import com.teltania.android.app_core.dao.OfflineChatDao;

import java.util.ArrayList;

/**
 * The stored chat sessions of one login user, most recent first (OfflineChatDao.listSessions).
 * Listeners hear when the list has been loaded again.
 */
public class ConversationList extends ArrayList<ConversationInfo> {
	public static int TYPE_REFRESH = 1;

	public interface SessionListener {
		void onProgress(int action, int progressPercent);
		void onError(int action, int error, int lastProgress, String lastUrl);
		void onLoaded(int action, int numberOfLoaded);
	}

	ArrayList<SessionListener> listeners = new ArrayList<SessionListener>();

	public void addListener(SessionListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(SessionListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Reloads the sessions of the given login user from the local store and tells the listeners
	 * (action TYPE_REFRESH).
	 */
	public void refresh(int loginUserId) {
		ConversationList sessions = OfflineChatDao.listSessions(loginUserId);
		clear();
		addAll(sessions);
		ArrayList<SessionListener> copy = new ArrayList<SessionListener>(listeners);
		for (SessionListener listener : copy) {
			listener.onLoaded(TYPE_REFRESH, size());
		}
	}
}
