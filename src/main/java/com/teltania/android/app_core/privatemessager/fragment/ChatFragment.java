/*
 * Shows one private conversation with another user as a scrolling list, and lets the user type
 * text messages, resend failed ones and, when the logged-in user owns the linked post, create
 * purchase orders. The host must call init with the thread, post and order list before the view is
 * built. onCreateView then wires the list, registers three callbacks on the MessageThread and asks
 * it for older messages. Those callbacks feed MessageAdapter, which turns messages into typed
 * rows, adds time rows when messages are more than two minutes apart, and keeps an optional loader
 * row at the top that pulls the next page of history. onDestroyView removes the callbacks, and
 * onDestroy lowers the poll rate that onCreate raised.
 */
package com.teltania.android.app_core.privatemessager.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.dao.OfflineChatDao;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.payment.PurchaseOrder;
import com.teltania.android.app_core.payment.PurchaseOrderList;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.privatemessager.PrivateMessageManager;
import com.teltania.android.app_core.privatemessager.PrivateMessagerActivity;
import com.teltania.android.app_core.privatemessager.PurchaseOrderCreateActivity;
import com.teltania.android.app_core.privatemessager.PurchaseOrderViewActivity;
import com.teltania.android.app_core.privatemessager.conversation.MediaMessage;
import com.teltania.android.app_core.privatemessager.conversation.MessageThread;
import com.teltania.android.app_core.privatemessager.conversation.PrivateMessage;
import com.teltania.android.app_core.privatemessager.conversation.PurchaseOrderMessage;
import com.teltania.android.app_core.privatemessager.conversation.SystemMessage;
import com.teltania.android.app_core.privatemessager.conversation.TextMessage;
import com.teltania.android.app_core.privatemessager.layout.OrderMessageLayout;
import com.teltania.android.app_core.privatemessager.layout.ProductMessageLayout;
import com.teltania.android.app_core.privatemessager.layout.TextMessageViewHolder;
import com.teltania.android.app_core.share.PostLauncher;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.util.TimeFormatter;

import java.util.ArrayList;

public class ChatFragment extends Fragment implements TextMessageViewHolder.MessageActionListener {


    /**
     * Must run before onCreateView, which reads all four values; the post may be null for a chat
     * that is not tied to a post, and then order messages are hidden and the add button is not
     * shown.
     */
    public void init(User user, Post post, MessageThread mgr, PurchaseOrderList orderManager) {
        this.messageManager = mgr;
        this.chatUser = user;
        this.post = post;
        this.orderManager = orderManager;
    }

    /**
     * Message source for this chat; it is also handed to the adapter as its initial message list,
     * so MessageThread must be usable as an ArrayList of PrivateMessage.
     */
    MessageThread messageManager;
    /**
     * Shared order list whose entries are looked up by order number and updated in place when
     * order messages or the order screen report a status change.
     */
    PurchaseOrderList orderManager;

    /**
     * The other party of the conversation; every outgoing message built here uses it as receiver.
     */
    User chatUser;
    /**
     * Filled from AppContext in onCreateView, so it is null until the view exists; callbacks
     * compare sender and poster ids against it.
     */
    User loginUser;
    Post post;

    MessageAdapter adapter;

    ListView listView;
    ImageButton addButton;
    EditText editText;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 comes from startPurchaseOrder; only result code 123 with a non-null ORDER
        // extra creates an order message.
        if(requestCode == 1) {
            if(resultCode == 123) {
                Logger.info("ChatFragment", "on activity result, requestCode:" + requestCode + ",resultCode:" + resultCode);
                PurchaseOrder order = data.getParcelableExtra("ORDER");
                if(order != null) {
                    // The creator of the order is the logged-in user, who can only reach this
                    // screen through the add button shown to the post owner, so that user is
                    // recorded as seller and the chat partner as buyer.
                    order.setSeller(loginUser);
                    order.setBuyer(chatUser);
                    PurchaseOrderMessage message = new PurchaseOrderMessage();
                    message.setUpdateTime(System.currentTimeMillis());
                    message.setSender(loginUser);
                    message.setReceiver(chatUser);
                    message.setContent("订单消息");
                    // Without a post the session id falls back to 0, the same rule used for text
                    // messages.
                    if(post != null) {
                        message.setSessionId(post.getId());
                    } else {
                        message.setSessionId(0);
                    }

                    message.setOrder(order);
                    message.setOrderId(order.getId());
                    message.setOrderNo(order.getOrderNo());
                    message.setOrderStatus(order.getStatus());
                    // The message is stored locally first, then the order is registered and the
                    // message appended to the thread; the fragment does not add anything to the
                    // adapter itself here.
                    message.save();

                    this.orderManager.addOrUpdate(order);
                    this.messageManager.appendMessage(message, false);
                }

            }
        } else if(requestCode == 5) {
            Logger.info("ChatFragment", "display order result");
            if(resultCode == 1) {
                PurchaseOrder order = (PurchaseOrder) data.getParcelableExtra("ORDER");
                Logger.info("ChatFragment", "purchase order changed, order status:" + order.getStatus());
                // The returned order is a separate object, so its status and both review scores
                // and comments are copied onto the instance already held in the list, found by
                // order number, and that instance is then notified.
                PurchaseOrder foundOrder = orderManager.findOrder(order.getOrderNo());
                if(foundOrder != null) {
                    Logger.info("ChatFragment", "order found in the list:" + foundOrder.getOrderNo());
                    foundOrder.setStatus(order.getStatus());
                    foundOrder.setSellerReviewScore(order.getSellerReviewScore());
                    foundOrder.setSellerReviewComment(order.getSellerReviewComment());
                    foundOrder.setBuyerReviewScore(order.getBuyerReviewScore());
                    foundOrder.setBuyerReviewComment(order.getBuyerReviewComment());
                    foundOrder.notifyClosed();
                }
            }

        }

    }




    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Polls more often while a chat is open; onDestroy sets the interval back to 10 * 60 *
        // 1000.
        PrivateMessageManager.getInstance().setPollInterval(20 * 1000);
        PrivateMessageManager.getInstance().refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        Logger.info("ChatFragment", "onCreateView");
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        loginUser = AppContext.getInstance().getUser();
        adapter = new MessageAdapter();
        // Seeds the adapter with whatever the thread already holds, before any older messages are
        // loaded.
        adapter.setMessages(messageManager);
        listView = (ListView) view.findViewById(R.id.listViewMessage);
        listView.setDivider(null);
        listView.setHeaderDividersEnabled(true);

        //添加一个空白的底部做填充
        TextView tv = new TextView(getActivity());
        tv.setText(" ");
        // The blank footer gives the last message some space below it, so it does not sit flush
        // against the input bar.
        listView.addFooterView(tv);

        listView.setAdapter(adapter);
        // Any touch on the list arms the loader row, so older history is only fetched after the
        // user has interacted with the list; returning false lets the list still scroll.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                editText.clearFocus();//点击列表时，清除输入框的焦点
                adapter.startLoading();
                adapter.release();
                return false;
            }
        });

        editText = (EditText) view.findViewById(R.id.editTextMessage);

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Whitespace-only input is ignored, but the action is still reported as consumed
                // so the keyboard does not move on.
                String message = textView.getText().toString().trim();
                if(TextUtils.isEmpty(message)) {
                    return true;
                }

                TextMessage m = new TextMessage();
                m.setReceiver(chatUser);
                m.setSender(loginUser);
                m.setContent(message);
                if(post != null) {
                    m.setSessionId(post.getId());
                } else {
                    m.setSessionId(0);
                }
                // The message is saved, shown through the thread and only then sent, so it appears
                // in the list even if sending fails and can later be resent through onResend.
                m.save();



                messageManager.appendMessage(m, false);
                m.send();
                textView.setText("");
                return true;
            }
        });
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Focus is lost when the list is touched, which is what closes the keyboard while
                // the user scrolls.
                if(hasFocus == false) {
                    //失去焦点时，自动关闭输入法。
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }
            }
        });

        addButton  = (ImageButton) view.findViewById(R.id.imageButtonAdd);
        // Orders can only be created by the owner of the linked post; everyone else never sees the
        // add button.
        if(post != null && post.getPosterId() == loginUser.getUserId()) {
            addButton.setVisibility(View.VISIBLE);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //点击+号，创建一个订单
                    startPurchaseOrder();
                }
            });
        } else {
            addButton.setVisibility(View.GONE);
        }

        // Three separate hooks are registered: the observer adds rows for new and loaded messages,
        // the result listener handles a finished page of older messages, and the status listener
        // only refreshes the list.
        if(messageManager != null) {
            messageManager.addObserver(messageCallback);
            messageManager.setMessageListener(oldMessageCallback);
            messageManager.setStatusListener(loadCallback);

        }

        // Starts the first page load; the result listener then places the list at its bottom
        // because the adapter holds at most two rows at that point.
        messageManager.loadOlderMessages();
        return view;
    }

    void startPurchaseOrder() {
        // Only reachable for a chat with a post; the result returns through onActivityResult with
        // request code 1.
        if(post != null) {
            Intent intent = new Intent(getActivity(), PurchaseOrderCreateActivity.class);
            intent.putExtra("POST", post);
            intent.putExtra("USER", chatUser);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Holds a flat list of rows built from messages plus time and loader rows; each row type maps
     * to its own recycled view type in getView.
     */
    class MessageAdapter extends BaseAdapter {
        ArrayList<ChatItem> items = new ArrayList<>();
        /**
         * Update time of the last appended message, used to decide whether a new message needs a
         * time row; setMessages resets it.
         */
        long lastTime = 0;

        class OrderViewHolder{
            TextView statusText;
            TextView orderNoText;

        }

        class ChatItem {
            int type;//TYPE: 0,TEXT; 1, ORDER; 2,UNSUPPORTED MEDIA; 3, TIME; 4, ORDER_STATUS;5,LOADER;6,新消息标记;7,PRODUCT
            /**
             * A PrivateMessage for message rows, a formatted time String for time rows, and null
             * for the loader row.
             */
            Object content;
        }

        public MessageAdapter() {

        }

        /**
         * Removes the top row only when it is the loader, so calling this with no loader present
         * leaves the list as it is.
         */
        public void removeLoadingHeader() {
            Logger.info("ChatFragment", "REMOVE HEADER LOADER");
            if(getCount()  > 0) {
                ChatItem item = (ChatItem) adapter.getItem(0);
                if (item.type == 5) {
                    items.remove(0);
                }
            }

        }
        /**
         * Does nothing if a loader is already first, so repeated calls never stack loader rows.
         */
        public void addLoadingHeader() {
            Logger.info("ChatFragment", "ADD HEADER LOADER");
            if(getCount() > 0) {
                ChatItem item = (ChatItem) getItem(0);
                if(item.type == 5) {
                    return;
                }
            }
            ChatItem item = new ChatItem();
            item.type = 5;
            items.add(0,item);
        }

        public void release() {

        }


        public void appendMessage(PrivateMessage message) {
            Logger.info("ChatFragment", "Append message");
            //没有关联post的聊天对话不显示订单消息，过滤掉
            if(post == null && message instanceof PurchaseOrderMessage) {
                Logger.info("ChatFragment", "addMessage ignored because order message are not legal in chat without post");
                return;
            }

            // A time row goes before the message when the gap since the last timed message is over
            // 120000 ms; for example, with lastTime 1000000 and a message at 1150000 the gap is
            // 150000, so a row is added. When lastTime is still 0, any real epoch timestamp
            // passes.
            if(message.getUpdateTime() > 0 && message.getUpdateTime() - lastTime > 2 * 60 * 1000) {
                ChatItem timeItem = createTimeItem(message.getUpdateTime());
                items.add(timeItem);
            }
            Logger.info("ChatFragment", "message added, timestamp:" + message.getUpdateTime());
            ChatItem item = createItem(message);
            items.add(item);
            // Messages without a positive time neither add a time row nor move lastTime.
            if(message.getUpdateTime() > 0) {
                lastTime = message.getUpdateTime();
            }

        }

        ChatItem createItem(PrivateMessage message) {
            ChatItem item = new ChatItem();
            item.content = message;
            if(message instanceof TextMessage) {
                item.type = 0;
            } else if(message instanceof PurchaseOrderMessage) {
                // An order message with status 0 is drawn as the full order card; any other status
                // is drawn as a status line.
                if(((PurchaseOrderMessage) message).getOrderStatus() != 0) {
                    item.type = 4;
                } else {
                    item.type = 1;
                }

            } else if(message instanceof SystemMessage) {
                // System messages are drawn as the product card of the linked post.
                item.type = 7;
                Logger.info("ChatFragment", "product item found, postid:" + message.getSessionId());

            } else {
                item.type = 2;
            }
            return item;
        }

        ChatItem createTimeItem(long t) {
            ChatItem timeItem = new ChatItem();
            timeItem.type = 3;
            timeItem.content = TimeFormatter.formatDayTime(t);
            return timeItem;
        }

        public void stopLoading() {
            loading = false;
        }
        public void startLoading() {
            loading = true;
        }
        /**
         * Set when the list is touched and cleared when the thread starts a load, so the loader
         * row only fires after user interaction.
         */
        boolean loading = false;
        /**
         * Stops the loader row from starting a second load while one is running; the result
         * listener clears it when the page is done.
         */
        boolean loadTriggered = false;

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getItemViewType(int position) {
            ChatItem item = (ChatItem) getItem(position);
            return item.type;
        }

        @Override
        public int getViewTypeCount() {
            // Matches types 0 to 7; ListView only hands back a recycled view built for the same
            // type, which keeps the casts in getView valid.
            return 8;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ChatItem item = (ChatItem)getItem(i);

            if(item.type == 0) {
                TextMessageViewHolder holder = null;
                if(convertView == null) {
                    holder = new TextMessageViewHolder(getActivity());
                    holder.setListener(ChatFragment.this);
                    convertView = holder.getView();
                    convertView.setTag(R.id.tag_viewholder, holder);
                }
                // The holder is always read back from the tag, so new and recycled views take the
                // same path.
                holder = (TextMessageViewHolder) convertView.getTag(R.id.tag_viewholder);


                holder.setData((TextMessage)item.content);

            } else if(item.type == 1) {
                OrderMessageLayout orderMessageLayout = null;
                if(convertView == null) {
                    orderMessageLayout = new OrderMessageLayout(getActivity());
                    orderMessageLayout.setClickable(true);
                    // The listener is made once per view and reads the row from the view's tag
                    // when clicked, because a recycled view will show a different message later.
                    orderMessageLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ChatItem item = (ChatItem) v.getTag();
                            PurchaseOrderMessage orderMessage = (PurchaseOrderMessage)item.content;
                            if(orderMessage.getOrder() != null && post != null){
                                //点击订单消息，显示订单页面
                                Logger.info("ChatFragment", "buyer review score:" + orderMessage.getOrder().getBuyerReviewScore());
                                Intent intent = new Intent(getActivity(), PurchaseOrderViewActivity.class);
                                intent.putExtra("POST", post);
                                intent.putExtra("ORDER", orderMessage.getOrder());
                                intent.putExtra("LOGIN", loginUser);
                                intent.putExtra("USER", chatUser);
                                // The order screen reports changes through onActivityResult with
                                // request code 5.
                                startActivityForResult(intent, 5);
                            }



                        }
                    });
                } else {
                    orderMessageLayout = (OrderMessageLayout) convertView;
                }


                PurchaseOrderMessage orderMessage = (PurchaseOrderMessage)item.content;
                orderMessageLayout.bind(post,orderMessage, chatUser);
                // Re-tagging on every bind keeps the click listener pointed at the row shown now.
                orderMessageLayout.setTag(item);

                convertView = orderMessageLayout;

            } else if(item.type == 4) {
                if (convertView == null) {
                    convertView = getLayoutInflater(null).inflate(R.layout.list_item_chat_order_status, null);
                    OrderViewHolder holder = new OrderViewHolder();
                    holder.statusText = (TextView) convertView.findViewById(R.id.textView);
                    holder.orderNoText = (TextView) convertView.findViewById(R.id.textViewOrderNo);
                    convertView.setTag(R.id.tag_viewholder, holder);
                }
                PurchaseOrderMessage orderMessage = (PurchaseOrderMessage) item.content;
                OrderViewHolder holder = (OrderViewHolder)convertView.getTag(R.id.tag_viewholder);
                // Reads the post owner without a null check; this holds because order rows are
                // only ever added when a post is set.
                holder.statusText.setText(orderMessage.getStatusText(post.getPosterId() == loginUser.getUserId()));
                holder.orderNoText.setText("订单编号:" + orderMessage.getFormattedOrderNo());

                convertView.setTag(item);
            } else if(item.type == 2) {
                if(convertView == null) {
                    convertView = getLayoutInflater(null).inflate(R.layout.list_item_chat_unsupported, null);
                }

                convertView.setTag(item);
                MediaMessage message = (MediaMessage) item.content;
            } else if(item.type == 3) {
                if(convertView == null) {
                    convertView = getLayoutInflater(null).inflate(R.layout.list_item_chat_time, null);
                    TextView tv= (TextView) convertView.findViewById(R.id.textView);
                    convertView.setTag(R.id.tag_viewholder, tv);
                }
                // The TextView is stored under the holder tag so recycled time rows avoid looking
                // it up again.
                TextView tv = (TextView) convertView.getTag(R.id.tag_viewholder);
                tv.setText((String)item.content);

                convertView.setTag(item);
            } else if(item.type == 5) {//header loader
                if(convertView == null) {
                    convertView = getLayoutInflater(null).inflate(R.layout.layout_loading, null);
                    ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
                    progressBar.setMax(100);
                    progressBar.setProgress(50);
                    convertView.setPadding(10, 20, 10 , 20);
                }

                // The loader row starts the next page only once while the list is armed: it jumps
                // to position 1 so the loader is scrolled just off screen, then asks the thread
                // for older messages.
                convertView.setTag(item);
                //Only Trigger loading once when displayed
                if(!loadTriggered && loading) {
                    loadTriggered = true;
                    listView.setSelection(1);
                    messageManager.loadOlderMessages();
                }
            } else if(item.type == 6) {//新消息标记
                if(convertView == null) {
                    convertView = getLayoutInflater(null).inflate(R.layout.list_item_chat_new_message_separater, null);
                }

                convertView.setTag(item);

            } else if(item.type == 7) {
                ProductMessageLayout layout = null;
                if(convertView == null) {
                    // As with order cards, the click listener is attached once when the view is
                    // first made.
                    layout = new ProductMessageLayout(getActivity());
                    layout.setClickable(true);
                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FragmentActivity activity = getActivity();
                            //基于post打开post详情的界面
                            PostLauncher.openPost(activity, post, chatUser, true);
                        }
                    });
                } else {
                    layout = (ProductMessageLayout) convertView;
                }

                SystemMessage sysMessage = (SystemMessage)item.content;
                // The card is built from the fragment's post and users rather than the message
                // content.
                layout.bind(post, loginUser, chatUser);
                layout.setTag(item);
                return layout;
            }
            return convertView;
        }

        public void prepareReload() {
        }

        public void insertMessage(PrivateMessage message) {

                // The same filter as appendMessage, so loaded history also never shows order rows
                // without a post.
                if(post == null && message instanceof PurchaseOrderMessage) {
                    return;
                }
                int pos = 0;
                // Older messages go just under the loader row when it is first, otherwise at the
                // very top.
                if(getCount() > 0 && ((ChatItem)ChatFragment.this.adapter.getItem(0)).type == 5) {
                    pos = 1;
                }

                ChatItem item = createItem(message);
                items.add(pos,item);


        }

        /**
         * Uses the same placement as insertMessage so time rows stay between the loader and the
         * history.
         */
        public void insertTimeItem(long time) {

            int pos = 0;
            if(getCount() > 0 && ((ChatItem)ChatFragment.this.adapter.getItem(0)).type == 5) {
                pos = 1;
            }

            ChatItem item = createTimeItem(time);
            items.add(pos,item);

        }

        /**
         * Searches from the end by reference, not by equality, and moves only that row; nothing
         * happens if the message is not in the list, and no time row is added for the new
         * position.
         */
        public void moveToEnd(PrivateMessage newMessage) {
            ChatItem item = null;
            int pos = -1;
            if(items.size() > 0) {
                for(int index = items.size() - 1; index >=0; -- index) {
                    item = items.get(index);
                    if(item.content == newMessage) {
                        pos = index;
                        break;
                    }
                }
            }
            if(pos >=0 ) {
                items.remove(pos);
                items.add(item);
            }
        }
        /**
         * Builds a new list and swaps it in at the end, so there is no loader row afterwards;
         * unlike appendMessage, a time row is only added before text messages.
         */
        public void setMessages(ArrayList<PrivateMessage> messages) {
            ArrayList<ChatItem> itemList = new ArrayList<>();
            long preTimestamp = 0;
            if(messages != null) {
                for(int i = 0; i < messages.size(); i ++) {
                    PrivateMessage message = messages.get(i);
                    //没有关联post的聊天对话不显示订单消息，过滤掉
                    if(post == null && message instanceof PurchaseOrderMessage) {
                        continue;
                    }

                    if(message.getUpdateTime() > 0 && (message.getUpdateTime() - preTimestamp) > 2 * 60 * 1000 && message instanceof TextMessage) {//如果消息间隔超过2分钟，则插入一条时间作为分隔
                        ChatItem timeItem = createTimeItem(message.getUpdateTime());
                        itemList.add(timeItem);
                    }
                    ChatItem item = createItem(message);
                    itemList.add(item);
                    if(message.getUpdateTime() > 0) {
                        preTimestamp = message.getUpdateTime();
                    }
                }
            }
            // Later appends compare against the last positive timestamp here, so a new message
            // right after reload is measured from the newest listed message.
            lastTime = preTimestamp;
            items = itemList;
        }

        public void setLoadTriggered(boolean triggered) {
            loadTriggered = triggered;
        }




    }


    /**
     * Routes thread events into the adapter: pages of older messages are put at the top and single
     * new messages at the bottom.
     */
    MessageThread.MessageObserver messageCallback = new MessageThread.MessageObserver() {

        @Override
        public void onMessagesLoaded(ArrayList<PrivateMessage> messages, int options, int nextOffset, int limit) {
            // Each message is put at the top, so messages must arrive newest first to end up in
            // time order. Tracing new message N1 then N2 three minutes older: N1 goes under the
            // loader, then a time row for N1 goes on top, then N2 above it, giving loader, N2,
            // time(N1), N1.
            long lastTimestamp = 0;
            for (PrivateMessage msg : messages) {
                if (lastTimestamp > 0) {
                    long diff = lastTimestamp - msg.getUpdateTime();
                    if (diff > 2 * 60 * 1000) {//如果消息间隔超过2分钟，则插入一条时间作为分隔
                        adapter.insertTimeItem(lastTimestamp);
                    }
                }
                adapter.insertMessage(msg);
                lastTimestamp = msg.getUpdateTime();
            }
            // A last time row is put above the oldest message of the page.
            if (lastTimestamp > 0) {
                adapter.insertTimeItem(lastTimestamp);
            }
        }

        @Override
        public void onMessageAdded(PrivateMessage newMessage, boolean readByUser, int options, int nextOffset, int limit) {
            adapter.appendMessage(newMessage);
            // An order status change that arrives as a message is also written onto the matching
            // order in the shared list.
            if (newMessage instanceof PurchaseOrderMessage) {
                PurchaseOrderMessage orderMessage = (PurchaseOrderMessage) newMessage;
                //收到订单状态变化的消息后，更新订单列表中对应订单的状态。
                String orderNo = orderMessage.getOrderNo();
                PurchaseOrder order = orderManager.findOrder(orderNo);
                if (order != null) {
                    order.setStatus(orderMessage.getOrderStatus());
                    order.notifyClosed();
                }

            }

            //是登录用户发送的消息
            if (newMessage.getSenderId() == loginUser.getUserId()) {
                if (newMessage instanceof PurchaseOrderMessage) {

                    //如果是新建了订单，则滚动到最后一行。
                    PurchaseOrderMessage orderMessage = (PurchaseOrderMessage) newMessage;
                    // Own order messages scroll only when they carry status 0, the value a new
                    // order message has; later status updates leave the scroll position as it is.
                    if (orderMessage.getOrderStatus() == 0) {
                        listView.setSelection(listView.getCount() - 1);
                    }
                } else {
                    //滚动到最底部，显示最新的消息
                    listView.setSelection(listView.getCount() - 1);
                }
            }
        }

    };

    /**
     * Keeps the visible row in place while older messages are put above it: onResultCount records
     * the position before loading and onResultFlag restores it afterwards, so the two must arrive
     * in that order.
     */
    MessageThread.ResultListener oldMessageCallback = new MessageThread.ResultListener() {

        int startItemCount;// 起始的个数
        int startIndex;//起始选中的位置
        int startTop;//起始的top的高度

        @Override
        public void onResultText(int what, String text, int arg1, int arg2, int arg3) {
            // A text result ends the pending load, so the loader row may fire again.
            adapter.setLoadTriggered(false);
        }

        @Override
        public void onResultFlag(int resultCode, boolean reponseResult, int lastCount, int startOffset, int limit) {
            // A true flag keeps or adds a loader row at the top and false removes it; in both
            // cases the saved index is shifted by the number of rows added, so the same message
            // stays at the saved offset.
            if (!reponseResult) {
                adapter.removeLoadingHeader();

                startIndex += (adapter.getCount() - startItemCount);
            } else {
                adapter.addLoadingHeader();
                startIndex += (adapter.getCount() - startItemCount);

            }

            adapter.setLoadTriggered(false);

            adapter.notifyDataSetChanged();

            Logger.info("ChatFragment", "onOldeMesasgeLoadFinished, startItemCount:"
                    + startItemCount + ",finishCount:" + listView.getCount());
            // With two rows or fewer before the load this is the first page, so the list is put at
            // its bottom; post delays this until the list has laid out the new rows.
            if (startItemCount <= 2)//刚载入数据的时候，定位到最底部
                listView.post(new Runnable() {
                                  @Override
                                  public void run() {
                                      listView.setSelection(listView.getCount() - 1);
                                  }
                              }
                );
            else {
                Logger.info("ChatFragment", "onOldMessageLoadFinsihed, try to fix position, startIdx:"
                        + startIndex + ",startTop:" + startTop);
                listView.setSelectionFromTop(startIndex, startTop);
            }
            // When the thread is still empty after loading and the logged-in user is not the post
            // owner, a system message is sent and shown, which appears as the product card.
            if (messageManager.size() <= 0 && post !=null && post.getPosterId() != loginUser.getUserId()) {
                //会话中还没有消息时，发一条购买咨询给对方
                SystemMessage systemMessage = new SystemMessage();
                systemMessage.setReceiver(chatUser);
                systemMessage.setSender(loginUser);
                systemMessage.setSessionId(post.getId());
                systemMessage.setContent("购买咨询");
                systemMessage.save();
                systemMessage.send();
                messageManager.appendMessage(systemMessage, false);

            }

        }

        @Override
        public void onResultCount(int what, int startOffset, int limit) {
            // Runs before the new rows are added, recording the row count, the first visible
            // position and the pixel offset of the top child.
            adapter.prepareReload();
            adapter.stopLoading();

            startItemCount = adapter.getCount();

            startIndex = listView.getFirstVisiblePosition();
            // Takes the child at the index equal to the header count, which is the first child
            // here since no headers are added; no child means offset 0.
            View top = listView.getChildAt(listView.getHeaderViewsCount());

            startTop = (top == null) ? 0 : top.getTop();
        }
    };


    MessageThread.StatusListener loadCallback = new MessageThread.StatusListener() {

        @Override
        public void onStatusFlag(int code, boolean flag, int lastItemCount, int startOffset, int limit) {
            // Status flags only refresh the list; rows are added by the observer.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onStatusCount(int code, int lastCount, int afterCount) {
            adapter.prepareReload();
            adapter.stopLoading();
            int fromIndex =  listView.getLastVisiblePosition();
            int lastIndex = listView.getCount() - 1;
        }

        @Override
        public void onStatusText(int code, String status, int lastItemCount, int sartOffset, int limit) {
        }

    };


    @Override
    public void onDestroy() {
        // Restores the slower poll rate once the chat is gone.
        PrivateMessageManager.getInstance().setPollInterval(10 * 60 * 1000);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The callbacks point at this adapter and list view, so they are detached before those
        // views are destroyed.
        if(messageManager != null) {
            messageManager.removeObserver(messageCallback);
            messageManager.setMessageListener(null);
            messageManager.setStatusListener(null);

        }

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onResend(TextMessage message) {
        if(message != null) {
            // The old stored copy is removed by timestamp and saved again before sending, so the
            // resent message appears once, at the bottom.
            OfflineChatDao.deleteMessage(message.getTimestamp());
            message.save();
            //重新发送的消息移动到列表末尾
            adapter.moveToEnd(message);
            adapter.notifyDataSetChanged();
            listView.setSelection(listView.getCount() - 1);
            message.send();
        }
    }




    @Override
    public void onAvatarClick(User user) {
        // Opens another chat screen for the tapped user with the same post, passing its arguments
        // in a Bundle under the key bundle with display mode 3.
        Intent intent = new Intent(getActivity(), PrivateMessagerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable(PrivateMessagerActivity.EXTRA_POST, post);
        bundle.putParcelable(PrivateMessagerActivity.EXTRA_USER, user);
        bundle.putInt(PrivateMessagerActivity.EXTRA_DISPLAY_MODE, 3);
        intent.putExtra("bundle", bundle);
        startActivity(intent);
    }

}
