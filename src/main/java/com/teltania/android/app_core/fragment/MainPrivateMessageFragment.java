/*
 * Hosts the private-message screen: a login prompt for signed-out users and, once a user is known,
 * a child fragment listing conversations, beside a purchase-order panel whose tab is hidden. One
 * ConversationList is shared with that child list and refreshed on resume and whenever a local
 * broadcast reports a new message; onCreateView registers that receiver and onDestroyView removes
 * it. As payment provider and listener source, it passes order results for request 1001 to
 * registered listeners; a paid order is also marked status 1 through the DAO and announced to the
 * seller with a PurchaseOrderMessage.
 */
package com.teltania.android.app_core.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.activity.LoginActivity;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.dao.PurchaseOrderDao;
import com.teltania.android.app_core.payment.PurchaseOrder;
import com.teltania.android.app_core.payment.PurchaseOrderList;
import com.teltania.android.app_core.privatemessager.conversation.ConversationList;
import com.teltania.android.app_core.privatemessager.conversation.PurchaseOrderMessage;
import com.teltania.android.app_core.privatemessager.fragment.PrivateMessageListFragment;
import com.teltania.android.app_core.provider.ListenerSource;
import com.teltania.android.app_core.provider.PaymentProvider;
import com.teltania.android.app_core.util.Logger;

import java.util.ArrayList;

public class MainPrivateMessageFragment extends Fragment implements PaymentProvider, ListenerSource {

    View privateMessageLayout;
    View purchaseOrderLayout;
    View loginPromptLayout;

    View newMessageImage;

    TextView privateMessageTab, orderTab;

    PurchaseOrderList presenter;

    /**
     * The order being paid; notifyOrderPaid reads it, and every order path and onCreateView reset
     * it to null.
     */
    PurchaseOrder purchaseOrder = null;
    ArrayList<Listener> listeners = new ArrayList<Listener>();

    /**
     * Selected tab: 0 is private messages, 1 is purchase orders; kept across view rebuilds only
     * until onCreateView resets it to 0.
     */
    int currentTab = 0;

    User user = null;

    NewMessageReceiver receiver = new NewMessageReceiver();

    ConversationList messageManager;
    PrivateMessageListFragment conversationFragment;

    /**
     * Reacts only to the new-message action, and only when a user is signed in; without a user
     * there is no id to refresh with.
     */
    class NewMessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ((intent.getAction().equals("ACTION_REPORT_NEW_PRIVATE_MESSAGE_RECEIVED"))) {
                if (user != null) {
                    // The badge appears only while another tab is shown; clicking the message tab
                    // hides it again.
                    if (currentTab != 0) {
                        newMessageImage.setVisibility(View.VISIBLE);
                    }
                    messageManager.refresh(user.getUserId());
                }
            }
        }
    }

    /**
     * The conversation list fragment shares this ConversationList, so refresh calls made here reach the messages
     * it shows.
     */
    public MainPrivateMessageFragment() {
        listeners = new ArrayList<>();
        presenter = new PurchaseOrderList();

        messageManager = new ConversationList();
        conversationFragment = new PrivateMessageListFragment();
        conversationFragment.setMessageList(messageManager);

    }

    @Override
    public PurchaseOrderList getPayment() {
        return presenter;
    }

    @Override
    public void setListener(Listener listener) {
        // Adding the same listener twice is ignored, so one listener gets each notification once.
        if (! listeners.contains(listener))
            listeners.add(listener);
    }

    /**
     * With no user both panels are hidden and the login prompt is left as onCreateView set it; a
     * tab value other than 0 or 1 records the tab but changes no panel.
     */
    void showTab(int tab) {
        currentTab = tab;
        if (user == null) {
            privateMessageLayout.setVisibility(View.INVISIBLE);
            purchaseOrderLayout.setVisibility(View.INVISIBLE);
        } else {
            loginPromptLayout.setVisibility(View.INVISIBLE);
            if (tab == 0) {
                privateMessageLayout.setVisibility(View.VISIBLE);
                purchaseOrderLayout.setVisibility(View.INVISIBLE);
            } else if (tab == 1) {
                privateMessageLayout.setVisibility(View.INVISIBLE);
                purchaseOrderLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    public void notifyOrderCanceled(int order_type) {
        // Listeners are called from a copy, so one that calls setListener during the loop does not
        // disturb the iteration.
        ArrayList<Listener> listenerTmp = new ArrayList<>();
        listenerTmp.addAll(listeners);

        for (Listener listener: listenerTmp) {
            listener.onAdded(order_type);
        }
        purchaseOrder = null;
    }

    public void notifyOrderPaid(int order_type) {
        ArrayList<Listener> listenerTmp = new ArrayList<>();
        listenerTmp.addAll(listeners);

        for (Listener listener: listenerTmp) {
            listener.onRemoved(order_type);
        }

        // Requires purchaseOrder to be set. Its order number, seller and post link the
        // payment message back to the original order.
        PurchaseOrderDao.updateOrderStatus(purchaseOrder.getOrderNo(), 1);

        // payment sent message
        PurchaseOrderMessage message = new PurchaseOrderMessage();
        message.setSender(user);
        message.setReceiver(purchaseOrder.getSeller());
        message.setContent("订单已经支付");
        message.setNote("");
        message.setSessionId(purchaseOrder.getPostId());
        // The order type passed in becomes the message's order id, while the order number comes
        // from purchaseOrder.
        message.setOrderId(order_type);
        message.setOrderNo(purchaseOrder.getOrderNo());
        message.setOrderStatus(1);
        message.setOrder(purchaseOrder);
        message.send();

        purchaseOrder = null;
    }

    public void startLogin() {
        Intent intent = new Intent(getContext(), LoginActivity.class);
        // Request code 1002 is not handled in onActivityResult; the signed-in user is read again
        // from AppContext in onResume.
        startActivityForResult(intent, 1002);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.log("MainPrivateMessageFragment", "onCreate");
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Logger.log("MainPrivateMessageFragment", "onCreateView");
        View view = inflater.inflate(R.layout.fragment_main_private_message, container, false);

        // The user is taken once here for the prompt; onResume reads it again, so a login made
        // while away is seen there.
        user = AppContext.getInstance().getUser();
        // From here on getPayment returns null until something sets presenter again.
        presenter = null;

        purchaseOrder = null;

        currentTab = 0;

        loginPromptLayout = view.findViewById(R.id.layoutLoginPrompt);
        privateMessageLayout = view.findViewById(R.id.layoutPrivateMessageSession);
        purchaseOrderLayout = view.findViewById(R.id.layoutPurchaseOrder);

        newMessageImage = view.findViewById(R.id.imageViewNewMessage);
        newMessageImage.setVisibility(View.INVISIBLE);

        // Signed-in users never see the prompt; signed-out users keep it until a later onResume
        // finds a user.
        if (user == null) {
            loginPromptLayout.setVisibility(View.VISIBLE);
        } else {
            loginPromptLayout.setVisibility(View.INVISIBLE);

        }

        privateMessageTab = (TextView) view.findViewById(R.id.textViewPM);
        privateMessageTab.setClickable(true);

        privateMessageTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showTab(0);
                privateMessageTab.setBackgroundResource(R.drawable.background_button);
                orderTab.setBackgroundResource(R.drawable.background_button_unselected);
                newMessageImage.setVisibility(View.INVISIBLE);
            }
        });

        orderTab = (TextView) view.findViewById(R.id.textViewOrder);
        // The order tab is removed from the layout, so only tab 0 can be chosen by the user.
        orderTab.setVisibility(View.GONE);

        Button loginButton = (Button) view.findViewById(R.id.buttonLogin);
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                startLogin();

            }
        });

        FragmentManager fm = getChildFragmentManager();
        Bundle b = new Bundle();
        // An empty Bundle is given so the child fragment always has non-null arguments.
        conversationFragment.setArguments(b);
        FragmentTransaction ft = fm.beginTransaction();
        // replace, not add, keeps one conversation list in the container when the view is created
        // again.
        ft.replace(R.id.layoutPrivateMessageSession, conversationFragment);
        ft.commit();

        IntentFilter f = new IntentFilter();
        f.addAction("ACTION_REPORT_NEW_PRIVATE_MESSAGE_RECEIVED");
        // Registered with each view; onDestroyView unregisters it, so the pair must stay in these
        // two callbacks.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, f);

        return view;
    }

    @Override
    public void onDestroyView() {
        Logger.log("MainPrivateMessageFragment", "onDestroyView");
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Logger.log("MainPrivateMessageFragment", "onDestroy");
        super.onDestroy();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.log("MainPrivateMessageFragment", "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);

        // For request 1001, result code 1 means paid; any other code cancels, using the id of the
        // pending purchaseOrder.
        if (requestCode == 1001) {
            if (resultCode == 1) {
                // A missing ORDER_ID extra gives order type 0.
                notifyOrderPaid(data.getIntExtra("ORDER_ID", 0));
            } else {
                notifyOrderCanceled(purchaseOrder.getId());
            }
            purchaseOrder = null;
        }
    }

    @Override
    public void onResume() {
        Logger.log("MainPrivateMessageFragment", "onResume");

        user = AppContext.getInstance().getUser();

        if (user != null) {
            // Refreshes conversations on every return, so messages that came while paused appear.
            messageManager.refresh(user.getUserId());
        }

        // Reapplies the saved tab against the possibly changed user, hiding or showing the panels
        // to match.
        showTab(currentTab);
        super.onResume();
    }

    @Override
    public void onPause() {
        Logger.log("MainPrivateMessageFragment", "onPause");
        super.onPause();
    }


}
