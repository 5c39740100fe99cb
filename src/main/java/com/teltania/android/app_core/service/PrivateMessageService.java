/*
 * Downloads new private messages for the logged-in user, fills in sender details, groups the
 * messages into conversations stored through OfflineChatDao, and announces the results with local
 * broadcasts. All of the work runs in downloadNewMessages, which the single handled action
 * triggers. It pages through the server until no more messages are reported, then fills in
 * senders, groups the messages, drops those already stored, and saves the rest. Purchase-order
 * messages also refresh stored orders. The LocalBroadcastManager set in onCreate is the state
 * shared by the lifecycle methods and the download.
 */
package com.teltania.android.app_core.service;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.api.MessageApi;
import com.teltania.android.app_core.api.PostApi;
import com.teltania.android.app_core.api.PurchaseApi;
import com.teltania.android.app_core.api.UserApi;
import com.teltania.android.app_core.api.ApiErrors.ApiException;
import com.teltania.android.app_core.dao.OfflineChatDao;
import com.teltania.android.app_core.dao.PurchaseOrderDao;
import com.teltania.android.app_core.dao.UserDao;
import com.teltania.android.app_core.postupload.PostHelper;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.payment.PurchaseOrder;
import com.teltania.android.app_core.privatemessager.conversation.ConversationInfo;
import com.teltania.android.app_core.privatemessager.conversation.PrivateMessage;
import com.teltania.android.app_core.privatemessager.conversation.PurchaseOrderMessage;
import com.teltania.android.app_core.privatemessager.conversation.SystemMessage;
import com.teltania.android.app_core.privatemessager.conversation.TextMessage;
import com.teltania.android.app_core.util.Logger;

import java.util.ArrayList;
import java.util.Hashtable;

@Deprecated
public class PrivateMessageService extends IntentService {
    public PrivateMessageService() {
        super("PrivateMessageService");
    }

    /**
     * Set in onCreate and cleared in onDestroy; onHandleIntent runs between the two, so the
     * download can send broadcasts through it.
     */
    LocalBroadcastManager broadcastManager;

    void downloadNewMessages() {
        User user = AppContext.getInstance().getUser();
        if (user==null) {
            return;
        }
        ArrayList<PrivateMessage> messages = new ArrayList<PrivateMessage>();
        boolean needMore = true;
        // fetchNewMessages appends to messages and returns whether another page is needed; an API
        // error on any page returns at once, so pages fetched earlier are neither saved nor
        // broadcast.
        while(needMore) {
            try {
                needMore = MessageApi.fetchNewMessages(user.getUserId(), user.getLoginToken(), messages);
            } catch (ApiException e) {
                Logger.error("PrivateMessageService", "error get new message", e);
                return;
            }
        }

        //補充發送者的資料
        ArrayList<Integer> userIds = new ArrayList<Integer>();
        ArrayList<PrivateMessage> needUpdateUserNameMessages = new ArrayList<PrivateMessage>();
        for(PrivateMessage message: messages) {
            // Only messages addressed to the current user are kept, and each sender id is
            // collected once for a single batch lookup.
            if (message.getReceiverId() != user.getUserId()) {
                continue;
            }
            if (!userIds.contains(message.getSenderId())) {
                userIds.add(message.getSenderId());
            }
            needUpdateUserNameMessages.add(message);
        }
        if (userIds.size()>0) {
            Hashtable<Integer, User> userHashtable = UserDao.queryUsersByIds(userIds);

            for(PrivateMessage message: needUpdateUserNameMessages) {
                User brieUser = userHashtable.get(message.getSenderId());
                // Senders missing from the local store are fetched one at a time, saved and added
                // to the table, so later messages from the same sender reuse them; if the fetch
                // fails, the message gets no sender here but is still processed.
                if (brieUser == null) {
                    //未提前緩存發送者的資料
                    try {
                        brieUser = UserApi.getUserInfo(message.getSenderId());
                    } catch (ApiException e) {
                        Logger.error("PrivateMessageService", "get user brief from server info failed", e);
                    }
                    if (brieUser!=null) {
                        brieUser.saveToStorage();
                        userHashtable.put(brieUser.getUserId(), brieUser);
                    }
                }
                if (brieUser!=null) {
                    message.setSender(brieUser);
                }
                // 设置接收者的信息
                message.setReceiver(user);
            }
        }

        Hashtable<String, ConversationInfo> infoHashTable = new Hashtable<String, ConversationInfo>();
        Hashtable<String, ArrayList<PrivateMessage>> messagesSet = new Hashtable<String, ArrayList<PrivateMessage>>();
        for(PrivateMessage message: needUpdateUserNameMessages) {
            // The key joins receiver, sender and session ids, for example 7_42_3 for receiver 7,
            // sender 42 and session 3, so each pair of users has one conversation per session id.
            String uniqueKeyForConversation = message.getReceiverId()+"_"+message.getSenderId()+"_"+message.getSessionId();
            ConversationInfo info = infoHashTable.get(uniqueKeyForConversation);
            ArrayList<PrivateMessage> sessionMessages = messagesSet.get(uniqueKeyForConversation);
            // The first message of a key loads the stored conversation, or starts a new one with
            // session id 0 and zeroed counters and times; a session id of 0 or less marks a
            // conversation that has not been saved yet.
            if (info == null) {
                info = OfflineChatDao.findSession(user.getUserId(), message.getSenderId(), message.getSessionId());
                if (info == null) {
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
                infoHashTable.put(uniqueKeyForConversation, info);
            }
            // Every message of a known type overwrites the draft, so the last one in fetch order
            // decides it; order statuses 0 to 4 each map to a fixed text, and any other status
            // maps to a generic one.
            if (message instanceof TextMessage) {
                info.setExtra("");
                info.setDraft(message.getContent());
            } else if (message instanceof PurchaseOrderMessage) {
                info.setExtra("");
                info.setDraft(((PurchaseOrderMessage) message).getOrderStatus()==0?"收到卖家授权购买":
                        ((PurchaseOrderMessage) message).getOrderStatus()==2?"卖家取消购买授权":
                                ((PurchaseOrderMessage) message).getOrderStatus()==1?"买家完成支付":
                                        ((PurchaseOrderMessage) message).getOrderStatus()==4?"卖家完成退款":
                                                ((PurchaseOrderMessage) message).getOrderStatus()==3?"买家确认收货":"订单状态更新");
            } else if (message instanceof SystemMessage) {
                info.setExtra("");
                info.setDraft(message.getContent());
            }
            // The list is registered before the duplicate check, so a conversation whose messages
            // are all already stored is still saved or updated, with an empty list.
            if (sessionMessages == null) { //新增的消息
                sessionMessages = new ArrayList<PrivateMessage>();
                messagesSet.put(uniqueKeyForConversation, sessionMessages);
            }
            // This check drops messages already stored. For a stored session only messages newer
            // than its stored latest time count; the latest time is raised only when the session is
            // saved below, so with a latest time of 100 and messages at 150 then 120, both are
            // added. A new session takes every message.
            if ((info.getSessionId() <= 0) || (message.getUpdateTime() > info.getLatestTime())) {
                sessionMessages.add(message);
                info.setUnreadCount(info.getUnreadCount()+1);
            }else {
                continue;
            }

        }

        //保存session信息
        int newCount = 0;
        if (messagesSet.size()>0) {
            //从服务器端加载本地没有的post信息
            ArrayList<Integer> postIds = new ArrayList<Integer>();

            // The conversation's post type is used as a post id; positive ids with no local post
            // file are collected once each and fetched in one batch, and a failure is only logged
            // while saving continues.
            for(String sessionKey: messagesSet.keySet()) {
                ConversationInfo info = infoHashTable.get(sessionKey);
                if ((info.getPostType() > 0) && (!PostHelper.hasPostFile(info.getPostType()))){
                    if (!postIds.contains(info.getPostType())) {
                        postIds.add(info.getPostType());
                    }
                }
            }
            if (postIds.size()>0) {
                try {
                    PostApi.getPostsByIds(postIds);
                } catch (ApiException e) {
                    Logger.error("PrivateMessageService", "error loading post info", e);
                }
            }

            for(String sessionKey:messagesSet.keySet()) {
                ConversationInfo info = infoHashTable.get(sessionKey);
                ArrayList<PrivateMessage> sessionMessages = messagesSet.get(sessionKey);
                if (info==null || sessionMessages==null) {
                    continue;
                }
                // Before saving, the latest time is raised to the newest accepted message, and the
                // duplicate check compares against this value on the next download.
                for (PrivateMessage m : sessionMessages) {
                    if (info.getLatestTime() < m.getUpdateTime()) {
                        info.setLatestTime(m.getUpdateTime());
                    }
                }
                // Unsaved conversations are inserted and known ones are updated, and then their
                // accepted messages are stored.
                if (info.getSessionId()<=0) {
                    OfflineChatDao.saveSession(info);
                } else {
                    OfflineChatDao.updateSession(info);
                }
                OfflineChatDao.saveMessagesForSession(info, sessionMessages);
                newCount+=sessionMessages.size();
            }
            // The number of messages saved in this run is added to the AppContext launch count.
            AppContext.getInstance().setLaunchCount(AppContext.getInstance().getLaunchCount() + newCount);

            //更新订单的信息
            for(PrivateMessage message: needUpdateUserNameMessages) {
                // This walks every message addressed to the user, including the ones dropped as
                // already stored, so order handling runs for those as well.
                if (message instanceof PurchaseOrderMessage) {
                    PurchaseOrderMessage orderMessage = (PurchaseOrderMessage)message;
                    // For status 0 the order is queried and saved when one comes back; the
                    // new-order broadcast carrying ORDERNO is sent even if the query failed or
                    // returned nothing.
                    if (orderMessage.getOrderStatus() == 0) { //需要更新订单创建的信息
                        PurchaseOrder order = null;
                        try {
                            order = PurchaseApi.queryOrder(orderMessage.getOrderNo(), "", user.getUserId(), user.getLoginToken());
                            if (order!=null) {
                                PurchaseOrderDao.saveOrder(order);
                            }
                        } catch (ApiException e) {
                        }
                        Intent intent = new Intent(PrivateMessageService.ACTION_REPORT_NEW_ORDER_RECEIVED);
                        intent.putExtra("ORDERNO", orderMessage.getOrderNo());
                        broadcastManager.sendBroadcast( intent);
                    } else { //需要更新订单状态的信息
                        PurchaseOrderDao.updateOrderStatus(orderMessage.getOrderNo(),orderMessage.getOrderStatus());
                        Intent intent = new Intent(PrivateMessageService.ACTION_REPORT_ORDER_STATUS_UPDATED);
                        intent.putExtra("ORDERNO", orderMessage.getOrderNo());
                        broadcastManager.sendBroadcast(intent);
                    }
                }
            }

            // Sent once per run, and only when at least one conversation was touched.
            Intent intent = new Intent(PrivateMessageService.ACTION_REPORT_NEW_PRIVATE_MESSAGE_RECEIVED);
            broadcastManager.sendBroadcast( intent);
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        broadcastManager = null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Only this action is handled; a null intent and other actions are ignored.
            if (ACTION_DOWNLOAD_NEW_MESSAGE.equals(action)) {
                downloadNewMessages();
            }
        }
    }

    /**
     * The trigger action is private, while the three report actions are public so receivers can
     * register for them through LocalBroadcastManager.
     */
    private static final String ACTION_DOWNLOAD_NEW_MESSAGE="com.teltania.android.app_core.service.PrivateMessageService.ACTION.DOWNLOAD_NEW_MESSAGE";

    public static final String ACTION_REPORT_NEW_ORDER_RECEIVED="ACTION_REPORT_NEW_ORDER_RECEIVED";
    public static final String ACTION_REPORT_NEW_PRIVATE_MESSAGE_RECEIVED="ACTION_REPORT_NEW_PRIVATE_MESSAGE_RECEIVED";
    public static final String ACTION_REPORT_ORDER_STATUS_UPDATED="ACTION_REPORT_ORDER_STATUS_UPDATED";
}
