package com.teltania.android.app_core.privatemessager.conversation;

import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.postupload.PostHelper;
import com.teltania.android.app_core.postupload.PostHelperException;

/**
 * One stored chat session (a row of T_OFFLINE_CHAT_SESSION, see OfflineChatDao). The field names
 * follow the callers; what each column holds:
 * kind = login user id, title = login user avatar, lastMessage = login user avatar url,
 * alias = login user nick, userId = other user id, userAvatarUrl = other user avatar,
 * userDescription = other user avatar url, userName = other user nick, postType = post id,
 * postText = post thumbnail url, extra = subject, draft = last content.
 * sessionId is the row id; 0 means not stored yet.
 */
public class ConversationInfo {
	int sessionId;
	int kind;
	String alias;
	String title;
	String lastMessage;
	int userId;
	String userName;
	String userAvatarUrl;
	String userDescription;
	int postType;
	String postText;
	String extra;
	String draft;
	int unreadCount;
	long latestTime;
	long lastReadTime;

	Post post;

	public int getSessionId() {
		return sessionId;
	}

	public void setSessionId(long sessionId) {
		this.sessionId = (int) sessionId;
	}

	public int getKind() {
		return kind;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLastMessage() {
		return lastMessage;
	}

	public void setLastMessage(String lastMessage) {
		this.lastMessage = lastMessage;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserAvatarUrl() {
		return userAvatarUrl;
	}

	public void setUserAvatarUrl(String userAvatarUrl) {
		this.userAvatarUrl = userAvatarUrl;
	}

	public String getUserDescription() {
		return userDescription;
	}

	public void setUserDescription(String userDescription) {
		this.userDescription = userDescription;
	}

	public int getPostType() {
		return postType;
	}

	public void setPostType(int postType) {
		this.postType = postType;
		this.post = null;
	}

	public String getPostText() {
		return postText;
	}

	public void setPostText(String postText) {
		this.postText = postText;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public String getDraft() {
		return draft;
	}

	public void setDraft(String draft) {
		this.draft = draft;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	public long getLatestTime() {
		return latestTime;
	}

	public void setLatestTime(long latestTime) {
		this.latestTime = latestTime;
	}

	public long getLastReadTime() {
		return lastReadTime;
	}

	public void setLastReadTime(long lastReadTime) {
		this.lastReadTime = lastReadTime;
	}

	/**
	 * The post of this session (its id is postType), read from the local post cache; null when the
	 * session has no post or the post is not cached.
	 */
	public Post getPost() {
		if (post == null && postType > 0) {
			try {
				post = PostHelper.loadPost(postType);
			} catch (PostHelperException e) {
				post = null;
			}
		}
		return post;
	}

	/**
	 * The other user of this session.
	 */
	public User toUser() {
		User user = new User();
		user.setUserId(userId);
		user.setNickname(userName);
		user.setAvatar(userAvatarUrl);
		user.setAvatarUrl(userDescription);
		return user;
	}
}
