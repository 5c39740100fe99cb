/*
 * Fetches the signed-in user's new private messages from the server, attaches sender and receiver
 * users, groups them into conversations and stores them offline, then sends an in-app broadcast.
 * downloadNewMessages runs in a fixed order. It pages through the API into one list and keeps only
 * messages addressed to the current user. It resolves senders from the local user table, then from
 * the server. It builds or loads one ConversationInfo per receiver/sender/session key while
 * counting unread messages, and finally writes sessions and messages. doWork reports success in
 * every case, so a failed fetch is not retried by WorkManager.
 */
package com.teltania.android.app_core.worker;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.api.MessageApi;
import com.teltania.android.app_core.api.UserApi;
import com.teltania.android.app_core.api.ApiErrors;
import com.teltania.android.app_core.api.ApiErrors.ApiException2;
import com.teltania.android.app_core.dao.OfflineChatDao;
import com.teltania.android.app_core.dao.UserDao;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.privatemessager.conversation.ConversationInfo;
import com.teltania.android.app_core.privatemessager.conversation.PrivateMessage;
import com.teltania.android.app_core.privatemessager.conversation.TextMessage;
import com.teltania.android.app_core.util.Logger;

import java.util.ArrayList;
import java.util.Hashtable;

public class DownloadPrivateMessageWorker extends Worker {
    /**
     * Local broadcasts stay within this app's process; this one is sent once, at the end of a run
     * that produced at least one conversation key.
     */
    LocalBroadcastManager broadcastManager;
    public DownloadPrivateMessageWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    private void downloadNewMessages() {
        Logger.info("DownloadPrivateMessageWorker","doDownloadNewMessage");

        User user = AppContext.getInstance().getUser();
        // With no signed-in user there is nothing to fetch or save, so the run ends without error.
        if (user==null) {
            return;
        }

        // The same list is handed to every call, and the loop repeats while the call returns true;
        // an exception on any page ends the run before anything is saved, including messages
        // gathered from earlier pages.
        boolean hasMore = true;
        ArrayList<PrivateMessage> newMessages = new ArrayList();
        while (hasMore) {
            try {
                hasMore = MessageApi.fetchNewMessages(user.getUserId(), user.getLoginToken(), newMessages);
            } catch (ApiErrors.ApiException e) {
                Logger.error("DownloadPrivateMessageWorker","error get new message", e);
                return;
            }
        }

        ArrayList<Integer> apiUserIds = new ArrayList<>();
        ArrayList<PrivateMessage> apiMessages = new ArrayList<PrivateMessage>();
        for(PrivateMessage message : newMessages) {
            // Messages not addressed to the current user are dropped from the sender lookup and
            // from everything that follows.
            if (message.getReceiverId()!=user.getUserId()) {
                continue;
            }
            // Sender ids are collected without duplicates, so the local user lookup asks for each
            // id once.
            if (apiUserIds.contains(message.getSenderId()) == false) {
                apiUserIds.add(message.getSenderId());
            }
            apiMessages.add(message);
        }
        if (apiUserIds.size()>0) {
            Hashtable<Integer, User> users = UserDao.queryUsersByIds(apiUserIds);
            for(PrivateMessage message : apiMessages) {
                User sender = users.get(message.getSenderId());
                // A sender missing locally is fetched from the server, stored, and put into the
                // map, so later messages from the same sender reuse it; if the fetch fails, the
                // message is still kept, just without a sender.
                if (sender == null) {
                    try {
                        sender = UserApi.getUserInfo(message.getSenderId());
                    } catch (ApiException2 e) {
                        Logger.error("DownloadPrivateMessageWorker","get user brief from server info failed", e);
                    }
                    if (sender!=null) {
                        sender.saveToStorage();
                        users.put(sender.getUserId(), sender);
                    }
                }
                if (sender!=null) {
                    message.setSender(sender);
                }
                message.setReceiver(user);
            }
        }

        Hashtable<String, ConversationInfo> sessions = new Hashtable<>();
        Hashtable<String, ArrayList<PrivateMessage>> messages = new Hashtable<>();
        for(PrivateMessage m: apiMessages) {
            // Every kept message has the current user as receiver, so the key in effect separates
            // conversations by sender and session; for example, receiver 7, sender 42 and session
            // 3 give "7_42_3".
            String key = m.getReceiverId() + "_" + m.getSenderId() + "_" + m.getSessionId();
            ConversationInfo session = sessions.get(key);
            ArrayList<PrivateMessage> sessionMessages = messages.get(key);

            if (session == null) {
                // The stored session is looked up once per key; later messages with the same key
                // reuse the cached object, so unread counts and fields accumulate on one instance.
                session = OfflineChatDao.findSession(user.getUserId(), m.getSenderId(), m.getSessionId());
                if (session == null) {
                    session = new ConversationInfo();

                    // A session id of 0 marks a conversation not yet stored; the unread test below
                    // and the save-or-update choice at the end both depend on it.
                    session.setSessionId(0);
                    session.setUnreadCount(0);
                    session.setLatestTime(0);
                    session.setLastReadTime(0);
                    session.setExtra("");
                    session.setDraft("");
                }
                session.setKind(m.getReceiverId());
                session.setAlias(m.getReceiverRemark());
                session.setTitle(m.getReceiverNickname());
                session.setLastMessage(m.getReceiverAvatarUrl());

                session.setUserId(m.getSenderId());
                session.setUserName(m.getSenderRemark());
                session.setUserAvatarUrl(m.getSenderNickname());
                session.setUserDescription(m.getSenderAvatarUrl());

                session.setPostType(m.getSessionId());

                sessions.put(key, session);
            }

            if (m instanceof TextMessage) {
                session.setExtra("");
                session.setDraft(m.getContent());
            }

            // The list is registered even if none of its messages pass the filter below, so every
            // key reaches the write loop and is saved or updated.
            if (sessionMessages == null) {
                sessionMessages = new ArrayList<>();
                messages.put(key, sessionMessages);
            }

            // For a stored conversation, only messages newer than its stored latest time are kept
            // and counted as unread. For a new one, every message counts. The latest time only
            // moves forward, and only once the whole batch is sorted below.
            if (session.getSessionId()<=0 || m.getUpdateTime()> session.getLatestTime()) {
                sessionMessages.add(m);

                session.setUnreadCount(session.getUnreadCount() + 1);
            }

        }
        int counter = 0;
        if (messages.size()>0) {
            for(String key : messages.keySet()) {
                ConversationInfo session = sessions.get(key);
                ArrayList<PrivateMessage> sessionMessages = messages.get(key);

                if ((session==null) || (sessionMessages==null)) {
                    continue;
                }
                // Latest time becomes the newest update time among the kept messages and never
                // moves backwards; for example, a stored 100 with messages at 120 and 150 gives
                // 150.
                for (PrivateMessage m : sessionMessages) {
                    if (session.getLatestTime() < m.getUpdateTime()) {
                        session.setLatestTime(m.getUpdateTime());
                    }
                }

                // New sessions are inserted and existing ones updated, and the session is written
                // before its messages are saved against it.
                if (session.getSessionId() <=0) {
                    OfflineChatDao.saveSession(session);
                } else {
                    OfflineChatDao.updateSession(session);
                }
                OfflineChatDao.saveMessagesForSession(session, sessionMessages);
                counter += sessionMessages.size();
            }

            // The launch count kept in the app context grows by the number of messages saved in
            // this run, which is 0 when every message was older than its session.
            AppContext.getInstance().setLaunchCount(AppContext.getInstance().getLaunchCount() + counter);

            // 触发新消息的事件报告
            Intent intent = new Intent("ACTION_REPORT_NEW_PRIVATE_MESSAGE_RECEIVED");
            broadcastManager.sendBroadcast(intent);
        }

    }

    @NonNull
    @Override
    public Result doWork() {
        downloadNewMessages();
        return Result.success();
    }
}
