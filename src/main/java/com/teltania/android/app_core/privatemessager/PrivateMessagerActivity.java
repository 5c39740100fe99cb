/*
 * Runs a private conversation with one other user, optionally about a post, across three tabs:
 * chat, product and profile. Each tab has a fragment in its own container, created the first time
 * the tab is shown. onCreate reads the post, the other user and a display mode from a nested
 * "bundle" extra. It builds a MessageThread and a PurchaseOrderList, which fragments reach through
 * the provider getters. Local broadcasts about new messages make the thread reload. Payment
 * results from onActivityResult are passed to listeners registered through setListener, and a paid
 * order is also saved and appended to the thread as a chat message.
 */
package com.teltania.android.app_core.privatemessager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.BaseAppCompatActivity;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.dao.PurchaseOrderDao;
import com.teltania.android.app_core.imageloader.ImageLoader;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.payment.PurchaseOrder;
import com.teltania.android.app_core.payment.PurchaseOrderList;
import com.teltania.android.app_core.post.fragment.UserProfileFragment;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.privatemessager.conversation.MessageThread;
import com.teltania.android.app_core.privatemessager.conversation.PurchaseOrderMessage;
import com.teltania.android.app_core.privatemessager.fragment.ChatFragment;
import com.teltania.android.app_core.privatemessager.fragment.ProductFragment;
import com.teltania.android.app_core.user.UserAvatarSource;
import com.teltania.android.app_core.provider.ListenerSource;
import com.teltania.android.app_core.provider.PaymentProvider;
import com.teltania.android.app_core.provider.PostProvider;
import com.teltania.android.app_core.provider.PrivateMessageProvider;
import com.teltania.android.app_core.provider.UserProvider;

import java.util.ArrayList;

public class PrivateMessagerActivity extends BaseAppCompatActivity implements PostProvider, PrivateMessageProvider, UserProvider, PaymentProvider, ListenerSource {
    /**
     * These keys are read from the Bundle stored under the "bundle" intent extra, not from the
     * intent itself.
     */
    public static String EXTRA_POST = "POST";
    public static String EXTRA_USER = "USER";
    public static String EXTRA_DISPLAY_MODE = "DISPLAY_MODE";
    public static String EXTRA_FROM_PRODUCT_PAGE = "FROM_PRODUCT_PAGE";

    TextView statusView, nicknameView;
    ImageButton chatButton, productButton, userButton;
    ViewGroup chatLayout, productLayout, profileLayout;
    ImageView avatarView;


    /**
     * Holds the messages between currentUser and user for the post; ChatFragment receives it and
     * MessageReceiver reloads it.
     */
    MessageThread chatManager;
    ProductFragment productFragment;
    UserProfileFragment profileFragment;
    ChatFragment chatFragment;

    /**
     * paymentCallback is registered on this list in onCreate, so orderCallback is attached to each
     * order inserted into it.
     */
    PurchaseOrderList paymentManager;

    /**
     * The other party in the conversation; the signed-in user is held in currentUser.
     */
    User user;

    User currentUser;

    /**
     * May be null; then the product button is hidden and showTab(1) returns without doing
     * anything.
     */
    Post post;

    MessageReceiver messageReceiver;

    @Override
    public Post getPost() {
        return post;
    }

    @Override
    public MessageThread getPrivateMessageProvider() {
        return chatManager;
    }

    @Override
    public PurchaseOrderList getPayment() {
        return paymentManager;
    }

    @Override
    public User getProvidedUser() {
        return user;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 1001, any result code other than 1 cancels pendingOrder by its own id;
        // code 1 reports payment with the ORDER_ID extra, which defaults to 0 if absent.
        if (requestCode == 1001) {
            if (resultCode != 1) {
                onOrderCancelled(pendingOrder.getId());
            } else {
                onOrderPaid(data.getIntExtra("ORDER_ID", 0));
            }

            pendingOrder = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The "bundle" extra must be present, and user must be non-null because its avatar URL,
        // display name and id are read unconditionally.
        Bundle params = intent.getBundleExtra("bundle");
        post = params.getParcelable(EXTRA_POST);
        user = params.getParcelable(EXTRA_USER);
        boolean shouldSaveBrowHistory = params.getBoolean(EXTRA_FROM_PRODUCT_PAGE ,false);
        int displayMode = params.getInt(EXTRA_DISPLAY_MODE, 0);

        currentUser = AppContext.getInstance().getUser();

        Log.d("PrivateMessagerActivity", "user avatar url:"+user.getAvatarUrl());

        // The insert listener is registered before any fragment exists, so orders inserted later
        // by a fragment are all seen.
        paymentManager = new PurchaseOrderList();
        paymentManager.addInsertListener(paymentCallback);

        // The thread is built before setContentView and showTab because showTab(0) passes it to
        // ChatFragment.init.
        chatManager = new MessageThread(post, currentUser, user);

        setContentView(R.layout.activity_private_messager);

        ImageButton button = (ImageButton)findViewById(R.id.imageButtonBack);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        nicknameView = (TextView)findViewById(R.id.textViewNickname);
        statusView = (TextView)findViewById(R.id.textViewStatus);

        // The first label is shown when the other user is the post's poster, the second label
        // otherwise, and an empty label when there is no post.
        if (post != null) {
            if (post.getPosterId() == user.getUserId())
                nicknameView.setText("卖家:");
            else
                nicknameView.setText("买家:");
        }
        else
            nicknameView.setText("");

        statusView.setText(user.getDisplayName());

        avatarView =  (ImageView)findViewById(R.id.imageViewAvatar);

        // Load avatar
        ImageLoader.LoadOptions options = new ImageLoader.LoadOptions();
        options.animate = false;
        options.skipCache = false;
        options.height = 100;
        options.width = 100;
        // The avatar is requested at 100x100, without animation, and the cache may be used.
        ImageLoader.getInstance().loadWithOptions(avatarView, new UserAvatarSource(user.getAvatar()), null, options);


        chatButton = (ImageButton) findViewById(R.id.imageButtonChat);
        // ButtonClickListener dispatches on these tags, mapping CHAT, PRODUCT and USER to tab ids
        // 0, 1 and 2.
        chatButton.setTag("CHAT");
        productButton = (ImageButton) findViewById(R.id.imageButtonProduct);
        productButton.setTag("PRODUCT");
        userButton = (ImageButton) findViewById(R.id.imageButtonUser);
        userButton.setTag("USER");


        ButtonClickListener listener = new ButtonClickListener();


        chatButton.setOnClickListener(listener);
        productButton.setOnClickListener(listener);
        userButton.setOnClickListener(listener);



        if (post == null) {
            // INVISIBLE keeps the button's space in the layout, and disabling it stops clicks.
            productButton.setVisibility(View.INVISIBLE);
            productButton.setEnabled(false);
        }

        profileLayout = (ViewGroup)findViewById(R.id.layoutProfile);
        chatLayout = (ViewGroup)findViewById(R.id.layoutChat);
        productLayout = (ViewGroup)findViewById(R.id.layoutProduct);

        // Display mode 0 shows chat, 1 shows product and 2 shows the profile. Mode 3 shows the
        // profile and hides all three tab buttons, so the user cannot switch tabs. Any other value
        // shows no tab.
        if (displayMode == 0)
            showTab(0);
        else if (displayMode == 2){
            showTab(2);
        } else if (displayMode == 1) {
            showTab(1);
        } else if (displayMode == 3) {
            showTab(2);
            chatButton.setVisibility(View.GONE);
            productButton.setVisibility(View.GONE);
            userButton.setVisibility(View.GONE);
        }

        messageReceiver = new MessageReceiver();

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("ACTION_REPORT_NEW_PRIVATE_MESSAGE_RECEIVED");
        intentFilter.addAction("ACTION_REPORT_NEW_PRIVATE_MESSAGE_FROM_SELF_APPENDED");

        // The receiver is registered through LocalBroadcastManager, so it only gets broadcasts
        // sent inside the app process; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (messageReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        }

        // Detaching the callback stops paymentManager from holding a reference back into this
        // activity.
        if (paymentManager != null && paymentCallback != null)
            paymentManager.removeInsertListener(paymentCallback);

        messageReceiver = null;
    }

    class ButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if ("CHAT".equals(v.getTag())) {
                showTab(0);
            } else if ("PRODUCT".equals(v.getTag())) {
                showTab(1);
            } else if ("USER".equals(v.getTag())) {
                showTab(2);
            }
        }
    }


    class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // An incoming message makes the thread load newer messages. A message appended by this
            // user makes it load around that message's local id, which is 0 if the extra is
            // missing.
            if (action.equals("ACTION_REPORT_NEW_PRIVATE_MESSAGE_RECEIVED")) {
                PrivateMessagerActivity.this.chatManager.size();
                PrivateMessagerActivity.this.chatManager.loadNewMessages();
            } else if (action.equals("ACTION_REPORT_NEW_PRIVATE_MESSAGE_FROM_SELF_APPENDED")) {
                long id = intent.getLongExtra("MESSAGE_LOCAL_ID", 0);
                PrivateMessagerActivity.this.chatManager.loadAround(id);
            }
        }
    }

    /**
     * The loop runs over a snapshot of orderListeners, so a listener can call setListener during
     * dispatch without breaking the iteration.
     */
    public void onOrderCancelled(int orderId) {
        ArrayList<Listener> copy = new ArrayList<>();
        copy.addAll(orderListeners);
        for (Listener listener : copy) {
            listener.onAdded(orderId);
        }

        pendingOrder = null;
    }

    /**
     * Notifies listeners, then marks the pending order's number with status 1 in the DAO. It then
     * builds a status-1 PurchaseOrderMessage from currentUser to user, with the post id as session
     * id, saves it and appends it to the thread. Both pendingOrder and post must be non-null here.
     */
    public void onOrderPaid(int orderId) {
        ArrayList<Listener> copy = new ArrayList<>();
        copy.addAll(orderListeners);
        for (Listener listener : copy) {
            listener.onRemoved(orderId);
        }

        PurchaseOrderDao.updateOrderStatus(pendingOrder.getOrderNo(), 1);


        PurchaseOrderMessage orderMessage = new PurchaseOrderMessage();
        orderMessage.setUpdateTime(System.currentTimeMillis());
        orderMessage.setSender(currentUser);
        orderMessage.setReceiver(user);
        orderMessage.setContent("订单已经支付");
        orderMessage.setNote("");
        orderMessage.setSessionId(post.getId());
        orderMessage.setOrderId(orderId);
        orderMessage.setOrderNo(pendingOrder.getOrderNo());
        orderMessage.setOrderStatus(1);
        orderMessage.setOrder(pendingOrder);

        orderMessage.save();

        chatManager.addMessage(orderMessage);

        pendingOrder = null;
    }

    /**
     * paymentCallback attaches this to every order inserted into paymentManager.
     */
    PurchaseOrder.OrderListener orderCallback = new PurchaseOrder.OrderListener() {
        @Override
        public void onStarted(int id, PurchaseOrder order) {

        }

        @Override
        public void onSucceeded(int id, PurchaseOrder order, PurchaseOrderMessage orderMessage) {

        }

        @Override
        public void onFailed(int id, PurchaseOrder order, int code, String message) {

        }
    };

    PurchaseOrderList.OrderInsertListener paymentCallback = new PurchaseOrderList.OrderInsertListener() {
        @Override
        public void onOrderInserted(PurchaseOrder order, int id) {
            order.addListener(orderCallback);
        }
    };

    /**
     * Registered through setListener and notified by onOrderCancelled and onOrderPaid; a listener
     * is stored once.
     */
    ArrayList<Listener> orderListeners = new ArrayList<>();



    /**
     * The order whose payment result arrives in onActivityResult; it is cleared after every
     * result.
     */
    PurchaseOrder pendingOrder = null;

    @Override
    public void setListener(Listener listener) {
         // contains() compares with equals, so registering the same listener again adds nothing.
         if (!orderListeners.contains(listener))
             orderListeners.add(listener);
    }

    /**
     * Tab 0 is chat, 1 is product and 2 is profile; any other id changes nothing. The selected
     * tab's button gets its highlighted icon and is disabled so it cannot be pressed again. The
     * other buttons are re-enabled. Only that tab's container is made visible.
     */
    void showTab(int tabId) {
        if (tabId == 2) {
            //user layout
            if (profileFragment == null) {
                profileFragment = new UserProfileFragment();
                // The second argument is true only when there is a post and the other user is not
                // its poster.
                profileFragment.configure(user.getUserId(), post != null && post.getPosterId() != user.getUserId());

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                transaction.replace(R.id.layoutProfile, profileFragment);
                transaction.commit();
                // executePendingTransactions runs the commit at once, so the fragment is attached
                // before the container becomes visible.
                fragmentManager.executePendingTransactions();
            }

            chatButton.setImageResource(R.drawable.icon_chat);
            chatButton.setEnabled(true);


            productButton.setImageResource(R.drawable.icon_product);
            productButton.setEnabled(true);
            userButton.setImageResource(R.drawable.icon_account_selected);
            userButton.setEnabled(false);


            // productLayout is changed only when there is a post.
            if (post != null)
                productLayout.setVisibility(View.INVISIBLE);

            profileLayout.setVisibility(View.VISIBLE);
            chatLayout.setVisibility(View.INVISIBLE);
        } else if (tabId == 0) {
            //chat layout
            if (chatFragment == null) {
                chatFragment = new ChatFragment();
                chatFragment.init(user, post, chatManager, paymentManager);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                transaction.replace(R.id.layoutChat, chatFragment);
                transaction.commit();
                fragmentManager.executePendingTransactions();
            }

            chatButton.setImageResource(R.drawable.icon_chat_selected);
            chatButton.setEnabled(false);


            productButton.setImageResource(R.drawable.icon_product);
            productButton.setEnabled(true);
            userButton.setImageResource(R.drawable.icon_account);
            userButton.setEnabled(true);

            if (post != null)
                productLayout.setVisibility(View.INVISIBLE);
            profileLayout.setVisibility(View.INVISIBLE);
            chatLayout.setVisibility(View.VISIBLE);


        } else if (tabId == 1) {
            // Without a post no ProductFragment is ever created, and the button states stay
            // unchanged.
            if (post == null)
                return;
            //product detail layout
            if (productFragment == null) {
                productFragment = new ProductFragment();
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                transaction.replace(R.id.layoutProduct, productFragment);
                transaction.commit();
                fragmentManager.executePendingTransactions();

            }

            chatButton.setImageResource(R.drawable.icon_chat);
            chatButton.setEnabled(true);

            productButton.setImageResource(R.drawable.icon_product_selected);
            productButton.setEnabled(false);

            userButton.setImageResource(R.drawable.icon_account);
            userButton.setEnabled(true);


            productLayout.setVisibility(View.VISIBLE);
            profileLayout.setVisibility(View.INVISIBLE);
            chatLayout.setVisibility(View.INVISIBLE);
        }
    }




}
