/*
 * Stores chat conversations and their messages in two local SQLite tables, T_OFFLINE_CHAT_SESSION
 * and T_OFFLINE_CHAT_MESSAGE, and reads them back as ConversationInfo and PrivateMessage objects.
 * Session writes go through sessionToValues and message writes through inline ContentValues. Reads
 * go through sessionFromCursor and messageFromCursor, which must stay paired column for column
 * with the write side. Messages are tied to a session by CHAT_SESSION_ID, so a session needs the
 * row id that saveSession assigns before its messages are saved. Most methods hold the shared
 * AppContext lock, and the message lists page by local row id rather than by time.
 */
package com.teltania.android.app_core.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.privatemessager.conversation.ConversationInfo;
import com.teltania.android.app_core.privatemessager.conversation.ConversationList;
import com.teltania.android.app_core.privatemessager.conversation.MediaMessage;
import com.teltania.android.app_core.privatemessager.conversation.PrivateMessage;
import com.teltania.android.app_core.privatemessager.conversation.PurchaseOrderMessage;
import com.teltania.android.app_core.privatemessager.conversation.SystemMessage;
import com.teltania.android.app_core.privatemessager.conversation.TextMessage;
import com.teltania.android.app_core.util.Logger;

import java.util.ArrayList;

import org.json.JSONException;

public class OfflineChatDao {
	/**
	 * Inserts one message row under the given session and returns the same message object, with
	 * its new local row id written through setTimestamp. messageFromCursor reads ID back into that
	 * same field, so later paging by ID lines up. SUBJECT is always stored empty, and POST_ID
	 * takes the message's own session id, which messageFromCursor restores with setSessionId.
	 */
	public static PrivateMessage saveMessage(ConversationInfo session, PrivateMessage pm) {
		synchronized (AppContext.getInstance().getLock()) {
			ContentValues values = new ContentValues();

			SQLiteDatabase database = AppContext.getInstance().getDatabase(0);


			values.put("CHAT_SESSION_ID", session.getSessionId());

			values.put("SENDER_USER_ID", pm.getSenderId());
			values.put("RECEIVER_USER_ID", pm.getReceiverId());
			values.put("POST_ID", pm.getSessionId());
			values.put("TIMESTAMP", pm.getUpdateTime());
			values.put("MESSAGE_URL", pm.getNote());
			values.put("MESSAGE_TYPE", pm.getType());
			values.put("MESSAGE_DATA", pm.toJson());

			values.put("SUBJECT", "");
			values.put("CONTENT", pm.getContent());


			database.insert("T_OFFLINE_CHAT_MESSAGE", "ID", values);

			// LAST_INSERT_ROWID is read right after the insert while the lock is still held, so no
			// other insert made by a method holding the same lock can come in between; if the
			// query yields no row, newId stays 0.
			Cursor cursor=database.rawQuery("select LAST_INSERT_ROWID() as ID ", null);
			cursor.moveToFirst();
			long newId=0;
			if (!cursor.isAfterLast()) {
				newId=cursor.getLong(0);
			}
			cursor.close();

			pm.setTimestamp(newId);
			return pm;
		}
	}

	/**
	 * Inserts a new session row, leaving ID for SQLite to assign, and stores the assigned row id
	 * back on the passed object, which is returned. That id is what saveMessage writes as
	 * CHAT_SESSION_ID.
	 */
	public static ConversationInfo saveSession(ConversationInfo session) {
		synchronized (AppContext.getInstance().getLock()) {
			SQLiteDatabase database = AppContext.getInstance().getDatabase(0);

			database.insert("T_OFFLINE_CHAT_SESSION", null, sessionToValues(session));
			Cursor cursor=database.rawQuery("select LAST_INSERT_ROWID() as ID ", null);
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				session.setSessionId( cursor.getLong( cursor.getColumnIndex("ID")));
			}
			cursor.close();
			return session;
		}
	}
	
	/**
	 * Saves only the messages that involve either side of the session: a message passes when its
	 * sender or receiver equals the session's kind or userId. Example: with kind 7 and userId 9, a
	 * message from 9 to 7 is saved and one from 3 to 4 is dropped. Calling saveMessage re-enters
	 * the same lock, which Java monitors allow.
	 */
	public static void saveMessagesForSession(ConversationInfo pms,
			ArrayList<PrivateMessage> messages) {
		synchronized (AppContext.getInstance().getLock()) {
			for(PrivateMessage msg: messages) {
				if ((pms.getKind() == msg.getSenderId() || pms.getUserId() == msg.getSenderId()) ||
					(pms.getKind() == msg.getReceiverId() || pms.getUserId() == msg.getReceiverId())) {
					saveMessage(pms, msg);
				}
			}
		}
		
	}


	/**
	 * Deletes by local row id while synchronized on the OfflineChatDao class monitor, not on the
	 * AppContext lock that the other methods hold.
	 */
	public synchronized static void deleteMessage(long msgId) {
		SQLiteDatabase database = AppContext.getInstance().getDatabase(1);

		database.execSQL("DELETE FROM T_OFFLINE_CHAT_MESSAGE WHERE ID = " + msgId);
	}
	/**
	 * Maps every session field except the row id onto its column, and each pairing must match
	 * sessionFromCursor. For example, kind goes to LOGIN_USER_ID, userId to ANOTHER_USER_ID and
	 * postType to POST_ID, which are also the three keys findSession matches on.
	 */
	private static ContentValues sessionToValues(ConversationInfo session) {
		ContentValues values = new ContentValues();
		values.put("LOGIN_USER_ID", session.getKind());
		values.put("LOGIN_USER_AVATAR", session.getTitle());
		values.put("LOGIN_USER_AVATAR_URL", session.getLastMessage());
		values.put("LOGIN_USER_NICK", session.getAlias());
		values.put("ANOTHER_USER_ID", session.getUserId());
		values.put("ANOTHER_USER_AVATAR",session.getUserAvatarUrl());
		values.put("ANOTHER_USER_AVATAR_URL", session.getUserDescription());
		values.put("ANOTHER_USER_NICK", session.getUserName());
		values.put("POST_ID", session.getPostType());
		values.put("POST_THUMBNAIL_URL", session.getPostText());
		values.put("SUBJECT", session.getExtra());
		values.put("CONTENT", session.getDraft());
        values.put("LAST_READ_MESSAGE_TIMESTAMP", session.getLastReadTime());
        values.put("TIMESTAMP_LAST_MESSAGE", session.getLatestTime());
		values.put("COUNT_NEW_MESSAGES", session.getUnreadCount());


		return values;
	}

	/**
	 * Returns null both when no row has that id and when a type 4 row's JSON fails to parse, since
	 * the DaoException is dropped.
	 */
	public static PrivateMessage findMessage(long messageId) {
		synchronized (AppContext.getInstance().getLock()) {
			SQLiteDatabase database = AppContext.getInstance().getDatabase(1);
			ArrayList<PrivateMessage> siteList = new ArrayList<PrivateMessage>();
			StringBuilder query = new StringBuilder();

			query.append("SELECT * FROM T_OFFLINE_CHAT_MESSAGE  WHERE ID = ");

			query.append(messageId);

			Cursor cursor = database.rawQuery(query.toString(), null);

			cursor.moveToFirst();
			PrivateMessage pms = null;
			if (!cursor.isAfterLast()) {
				try {
					pms = messageFromCursor(cursor);
				} catch (DaoException ex) {

				}
			}
			cursor.close();
			return pms;
		}
	}
	/**
	 * Looks up the session by login user (kind), other user and post; only the first matching row
	 * is returned, and null when none matches.
	 */
	public static ConversationInfo findSession(int kind, int userId, int postId) {
		synchronized (AppContext.getInstance().getLock()) {
			SQLiteDatabase database = AppContext.getInstance().getDatabase(1);

			StringBuilder query = new StringBuilder();

			query.append("SELECT * FROM T_OFFLINE_CHAT_SESSION WHERE  LOGIN_USER_ID =  ");
			query.append(kind);
			query.append(" AND ANOTHER_USER_ID = ");
			query.append(userId);
			query.append(" AND POST_ID = ");
			query.append(postId);

			Cursor cursor = database.rawQuery(query.toString(), null);
			ConversationInfo session = null;

			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				session = sessionFromCursor(cursor);
			}

			cursor.close();
			return session;
		}
	}
	/**
	 * Pages backward through a session's messages by local row id, newest first. Example:
	 * beforeMessageId 50 with count 20 selects IDs below 50 in descending order, at most 20 rows.
	 * A beforeMessageId of 0 or less starts from the newest row, and a count of 0 or less drops
	 * the LIMIT. A null session gives an empty list.
	 */
	public static ArrayList<PrivateMessage> listOldMessages(ConversationInfo session,
														 boolean bypassSelfMessages, long beforeMessageId,
														 int count) {
		synchronized (AppContext.getInstance().getLock()) {
			SQLiteDatabase database = AppContext.getInstance().getDatabase(1);

			ArrayList<PrivateMessage> msgList = new ArrayList<PrivateMessage>();

			if (session == null) return msgList;

			Logger.debug("DaoPrivateMessage", "listOldPrivateMessage, pmsid:"+session.getSessionId()+",byPassSelf:"+bypassSelfMessages+",beforeMsgLocalID:"+beforeMessageId+",count:"+count);

			StringBuilder query = new StringBuilder();

			query.append("SELECT * FROM T_OFFLINE_CHAT_MESSAGE  WHERE CHAT_SESSION_ID = ");
			query.append(session.getSessionId());

			if (beforeMessageId > 0) {
				query.append(" AND ID < ").append(beforeMessageId);
			}

			query.append(" ORDER BY ID DESC ");

			if (count > 0) {
				query.append(" LIMIT ").append(count);
			}

			Cursor cursor = database.rawQuery(query.toString(), null);

			cursor.moveToFirst();


			// Rows that messageFromCursor cannot build are skipped. Both the skipping and the
			// self-message filter happen after the LIMIT, so the list can hold fewer than count
			// messages even when more exist further back.
			while (!cursor.isAfterLast()) {
				PrivateMessage pm = null;

				try {
					pm = messageFromCursor(cursor);
				} catch (DaoException ex) {
					cursor.moveToNext();
					continue;
				}
				if (!bypassSelfMessages || pm.getSenderId() != session.getKind()) {
					// Fills the display fields from the session. When the receiver is the login
					// user (kind), the session's login-user fields describe the receiver and its
					// other-user fields describe the sender; otherwise the roles are swapped.
					if (pm.getReceiverId() == session.getKind()) {
						pm.setReceiverNickname(session.getTitle());
						pm.setReceiverAvatarUrl(session.getLastMessage());
						pm.setReceiverRemark(session.getAlias());

						pm.setSenderNickname(session.getUserAvatarUrl());
						pm.setSenderAvatarUrl(session.getUserDescription());
						pm.setSenderRemark(session.getUserName());
					} else {
						pm.setSenderNickname(session.getTitle());
						pm.setSenderAvatarUrl(session.getLastMessage());
						pm.setSenderRemark(session.getAlias());

						pm.setReceiverNickname(session.getUserAvatarUrl());
						pm.setReceiverAvatarUrl(session.getUserDescription());
						pm.setReceiverRemark(session.getUserName());
					}
					msgList.add(pm);
				}
				cursor.moveToNext();
			}
			cursor.close();

			return msgList;
		}
	}
	/**
	 * Pages forward from afterMessageId in ascending ID order, so the oldest new message comes
	 * first. Unlike listOldMessages, the ID > condition is always applied, so 0 matches every row
	 * with a positive ID. Filtering and name filling work as in listOldMessages.
	 */
	public static ArrayList<PrivateMessage> listNewMessages(ConversationInfo session,
															long afterMessageId,
														 boolean bypassSelfMessages,

														 int count) {
		synchronized (AppContext.getInstance().getLock()) {
			SQLiteDatabase database = AppContext.getInstance().getDatabase(1);
			ArrayList<PrivateMessage> msgList = new ArrayList<PrivateMessage>();

			if (session == null) return msgList;

			StringBuilder query = new StringBuilder();

			query.append("SELECT * FROM T_OFFLINE_CHAT_MESSAGE  WHERE CHAT_SESSION_ID = ");
			query.append(session.getSessionId());

			query.append(" AND ID > ").append(afterMessageId);

			query.append(" ORDER BY ID ASC ");

			if (count > 0) {
				query.append(" LIMIT ").append(count);
			}

			Cursor cursor = database.rawQuery(query.toString(), null);

			cursor.moveToFirst();


			while (!cursor.isAfterLast()) {
				PrivateMessage pm = null;

				try {
					pm = messageFromCursor(cursor);
				} catch (DaoException ex) {
					cursor.moveToNext();
					continue;
				}
				if (!bypassSelfMessages || pm.getSenderId() != session.getKind()) {
					if (pm.getReceiverId() == session.getKind()) {
						pm.setReceiverNickname(session.getTitle());
						pm.setReceiverAvatarUrl(session.getLastMessage());
						pm.setReceiverRemark(session.getAlias());

						pm.setSenderNickname(session.getUserAvatarUrl());
						pm.setSenderAvatarUrl(session.getUserDescription());
						pm.setSenderRemark(session.getUserName());
					} else {
						pm.setSenderNickname(session.getTitle());
						pm.setSenderAvatarUrl(session.getLastMessage());
						pm.setSenderRemark(session.getAlias());

						pm.setReceiverNickname(session.getUserAvatarUrl());
						pm.setReceiverAvatarUrl(session.getUserDescription());
						pm.setReceiverRemark(session.getUserName());
					}
					msgList.add(pm);
				}
				cursor.moveToNext();
			}
			cursor.close();

			return msgList;
		}
	}
	/**
	 * Returns all sessions of one login user, most recently active first by
	 * TIMESTAMP_LAST_MESSAGE; an unknown kind yields an empty list.
	 */
	public static ConversationList listSessions(int kind) {
		synchronized (AppContext.getInstance().getLock()) {
			SQLiteDatabase database = AppContext.getInstance().getDatabase(1);

			ConversationList sessionList = new ConversationList();

			StringBuilder query = new StringBuilder();

			query.append("SELECT * FROM T_OFFLINE_CHAT_SESSION  WHERE ");
			query.append("LOGIN_USER_ID = ");
			query.append(kind);
			query.append(" ORDER BY TIMESTAMP_LAST_MESSAGE DESC ");

			Cursor cursor = database.rawQuery(query.toString(), null);

			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				ConversationInfo session = sessionFromCursor(cursor
						);
				sessionList.add(session);
				cursor.moveToNext();
			}
			cursor.close();

			return sessionList;
		}

	}

	/**
	 * Builds the message subtype from MESSAGE_TYPE, then sets the fields shared by every type.
	 * Only type 4 can fail: its MESSAGE_DATA JSON is parsed, and a JSONException is rethrown as
	 * DaoException, which the list methods use to skip the row.
	 */
	protected static PrivateMessage messageFromCursor(Cursor cursor) throws DaoException {

		PrivateMessage pm;

		int colID = cursor.getColumnIndex("ID");
		int colChatSessionId = cursor.getColumnIndex("CHAT_SESSION_ID");
		int colSenderId = cursor.getColumnIndex("SENDER_USER_ID");
		int colReceiverId = cursor.getColumnIndex("RECEIVER_USER_ID");
		int colPostId = cursor.getColumnIndex("POST_ID");
		int colSubject = cursor.getColumnIndex("SUBJECT");
		int colContent = cursor.getColumnIndex("CONTENT");
		int colTimestamp = cursor.getColumnIndex("TIMESTAMP");
		int colType = cursor.getColumnIndex("MESSAGE_TYPE");
		int colData = cursor.getColumnIndex("MESSAGE_DATA");
		int colUrl = cursor.getColumnIndex("MESSAGE_URL");

		// type 1: text, 4: purchase order (JSON data), 5: system, anything else: media
		int MsgType = cursor.getInt(colType);
		if (MsgType == 1) {
			pm = new TextMessage();
		}
		else if (MsgType == 4) {
			PurchaseOrderMessage orderMessage = new PurchaseOrderMessage();
			pm = orderMessage;
			String data = cursor.getString(colData);
			try {
				orderMessage.parseJson(data);
			} catch (JSONException e) {
				throw new DaoException(e);
			}
		}else if (MsgType == 5) {
			pm = new SystemMessage();
		} else {
			// Media rows keep their numeric type and take the media URL from MESSAGE_DATA, while
			// the MESSAGE_URL column goes to the note below.
			pm = new MediaMessage();
			((MediaMessage) pm).setType(cursor.getInt(colType));
			((MediaMessage) pm).setUrl(cursor.getString(colData));
		}

		pm.setContent(cursor.getString(colContent));
		// The row id is stored as the timestamp, matching what saveMessage does after its insert;
		// the stored TIMESTAMP column goes to updateTime instead.
		pm.setTimestamp(cursor.getInt(colID));
		pm.setReceiverId(cursor.getInt(colReceiverId));
		pm.setSenderId(cursor.getInt(colSenderId));
		pm.setUpdateTime(cursor.getLong(colTimestamp));
		pm.setSessionId(cursor.getInt(colPostId));

		pm.setNote(cursor.getString(colUrl));

		return pm;
	}
	/**
	 * Reverses sessionToValues column for column and also restores the row id as the session id.
	 */
	protected static ConversationInfo  sessionFromCursor(Cursor cursor
			) {
		int field_id = cursor.getColumnIndex("ID");
		int field_login_user_id = cursor.getColumnIndex("LOGIN_USER_ID");
		int field_login_user_avatar = cursor.getColumnIndex("LOGIN_USER_AVATAR");
		int field_login_user_avatar_url = cursor.getColumnIndex("LOGIN_USER_AVATAR_URL");
		int field_login_user_nick = cursor.getColumnIndex("LOGIN_USER_NICK");
		int field_another_user_id = cursor.getColumnIndex("ANOTHER_USER_ID");
		int field_another_user_avatar= cursor.getColumnIndex("ANOTHER_USER_AVATAR");
		int field_another_user_avatar_url = cursor.getColumnIndex("ANOTHER_USER_AVATAR_URL");
		int field_another_user_nick = cursor.getColumnIndex("ANOTHER_USER_NICK");
		int field_post_id = cursor.getColumnIndex("POST_ID");
		int field_post_thumbnail_url = cursor.getColumnIndex("POST_THUMBNAIL_URL");
		int field_subject = cursor.getColumnIndex("SUBJECT");
		int field_content = cursor.getColumnIndex("CONTENT");
        int field_last_read_time = cursor.getColumnIndex("LAST_READ_MESSAGE_TIMESTAMP");
        int field_latest_time = cursor.getColumnIndex("TIMESTAMP_LAST_MESSAGE");
        int field_unread_count = cursor.getColumnIndex("COUNT_NEW_MESSAGES");


		ConversationInfo session = new ConversationInfo();

		session.setSessionId(cursor.getInt(field_id));
		session.setKind(cursor.getInt(field_login_user_id));
		session.setTitle(cursor.getString(field_login_user_avatar));
		session.setLastMessage(cursor.getString(field_login_user_avatar_url));
		session.setAlias(cursor.getString(field_login_user_nick));
		session.setUserId(cursor.getInt(field_another_user_id));
		session.setUserAvatarUrl(cursor.getString(field_another_user_avatar));
		session.setUserDescription(cursor.getString(field_another_user_avatar_url));
		session.setUserName(cursor.getString(field_another_user_nick));
		session.setPostType(cursor.getInt(field_post_id));
		session.setPostText(cursor.getString(field_post_thumbnail_url));
		session.setExtra(cursor.getString(field_subject));
		session.setDraft(cursor.getString(field_content));
        session.setLastReadTime(cursor.getLong(field_last_read_time));
		session.setLatestTime(cursor.getLong(field_latest_time));
        session.setUnreadCount(cursor.getInt(field_unread_count));
        return session;
	}

	/**
	 * Overwrites only the TIMESTAMP column of the message with this row id; messageFromCursor
	 * reads that column as updateTime.
	 */
	public static void updateMessageTimestamp(long id, long timestamp) {
		synchronized (AppContext.getInstance().getLock()) {
			SQLiteDatabase database = AppContext.getInstance().getDatabase(0);

			ContentValues values = new ContentValues();
			values.put("TIMESTAMP", timestamp);
			database.update("T_OFFLINE_CHAT_MESSAGE", values, "ID=" + id, null);
		}
	}
	/**
	 * Rewrites every mapped column of an existing session, keyed by its row id, so saveSession
	 * must have set that id first.
	 */
	public static void updateSession(ConversationInfo session) {
		synchronized (AppContext.getInstance().getLock()) {
			SQLiteDatabase database = AppContext.getInstance().getDatabase(0);

			ContentValues values = sessionToValues(session);
			database.update("T_OFFLINE_CHAT_SESSION", values, "ID=" + session.getSessionId(), null);
		}
	}

	/**
	 * Updates only the three counters and leaves names, draft and other fields as stored, so it
	 * can run after new messages arrive without rewriting the whole row.
	 */
	public static void updateSessionStats(ConversationInfo session) {
		synchronized (AppContext.getInstance().getLock()) {
			SQLiteDatabase database = AppContext.getInstance().getDatabase(0);

			ContentValues values = new ContentValues();
			values.put("TIMESTAMP_LAST_MESSAGE", session.getLatestTime());
			values.put("COUNT_NEW_MESSAGES", session.getUnreadCount());
            values.put("LAST_READ_MESSAGE_TIMESTAMP", session.getLastReadTime());

			database.update("T_OFFLINE_CHAT_SESSION", values, "ID=" + session.getSessionId(), null);
		}
	}
}
