/*
 * Keeps two pieces of state, selectedTab and newMessage, and updateButtons redraws all four
 * buttons from them. That state changes in three places: selectTab called by the host, a local
 * broadcast that reports a new private message, and the app-wide launch count read when the view
 * is built. A tap never changes the state directly. It only notifies the listener, so the
 * highlight moves only when the host calls selectTab. The receiver is registered in onCreateView
 * and unregistered in onDestroyView, which matches the lifetime of the button views.
 */
package com.teltania.android.app_core.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;

/**
 * The bottom button bar of the main screen: city (audio guide), translation, messages and
 * account. A tap is reported to the TabListener, which shows the tab and calls selectTab. Tab
 * indices: 0 city, 1 messages, 2 account, 3 translation. The messages button shows the
 * new-message badge while new messages have arrived and the messages tab is not shown.
 */
public class PrivateMessageHostFragment extends Fragment {
    public interface TabListener {
        void onAudioSelected();

        void onTranslateSelected();

        void onMessageSelected();

        void onAccountSelected();
    }

    /**
     * Null until setTabListener is called. Taps before that are dropped.
     */
    TabListener tabListener = null;
    /**
     * Defaults to 0, so the city button is highlighted until the first selectTab call.
     */
    int selectedTab = 0;
    boolean newMessage = false;

    ImageButton audioButton, translateButton, messageButton, accountButton;

    /**
     * One instance is kept for the fragment's life, so onDestroyView unregisters the same object
     * that onCreateView registered.
     */
    NewMessageReceiver receiver = new NewMessageReceiver();

    class NewMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // While the messages tab is shown, new-message broadcasts are ignored because those
            // messages count as seen.
            if (selectedTab != 1) {
                newMessage = true;
                updateButtons();
            }
        }
    }

    public void setTabListener(TabListener listener) {
        this.tabListener = listener;
    }

    /**
     * May be called before the bar has its views; they take the state when they are made.
     */
    public void selectTab(int tab) {
        selectedTab = tab;
        if (tab == 1) {
            // the messages are being shown: they count as seen
            newMessage = false;
            // Resetting the count stops a later onCreateView from turning the badge back on.
            if (AppContext.getInstance().getLaunchCount() > 0) {
                AppContext.getInstance().setLaunchCount(0);
            }
        }
        updateButtons();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_buttons, container, false);
        audioButton = (ImageButton) view.findViewById(R.id.buttonAudio);
        translateButton = (ImageButton) view.findViewById(R.id.buttonTranslate);
        messageButton = (ImageButton) view.findViewById(R.id.buttonPM);
        accountButton = (ImageButton) view.findViewById(R.id.buttonAccount);

        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tabListener != null) {
                    tabListener.onAudioSelected();
                }
            }
        });
        translateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tabListener != null) {
                    tabListener.onTranslateSelected();
                }
            }
        });
        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tabListener != null) {
                    tabListener.onMessageSelected();
                }
            }
        });
        accountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tabListener != null) {
                    tabListener.onAccountSelected();
                }
            }
        });

        // messages counted by the message manager and not seen yet
        if (selectedTab != 1 && AppContext.getInstance().getLaunchCount() > 0) {
            newMessage = true;
        }
        // Applies any state that selectTab set before the views existed.
        updateButtons();

        IntentFilter filter = new IntentFilter("ACTION_REPORT_NEW_PRIVATE_MESSAGE_RECEIVED");
        // Only in-process broadcasts with this exact action string reach the receiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregistering first means no broadcast can call updateButtons on views that are going
        // away.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        // With the buttons nulled, updateButtons returns early until the next onCreateView. It
        // checks only audioButton because all four are set and cleared together.
        audioButton = null;
        translateButton = null;
        messageButton = null;
        accountButton = null;
        super.onDestroyView();
    }

    void updateButtons() {
        if (audioButton == null) {
            return;
        }
        audioButton.setImageResource(selectedTab == 0 ? R.drawable.button_audio_selected : R.drawable.button_audio);
        audioButton.setSelected(selectedTab == 0);
        translateButton.setImageResource(selectedTab == 3 ? R.drawable.button_translate_selected : R.drawable.button_translate);
        translateButton.setSelected(selectedTab == 3);
        // Precedence for the messages icon is selected, then new-message badge, then plain. The
        // badge therefore never shows on the selected messages tab.
        if (selectedTab == 1) {
            messageButton.setImageResource(R.drawable.button_message_selected);
        } else if (newMessage) {
            messageButton.setImageResource(R.drawable.button_message_new);
        } else {
            messageButton.setImageResource(R.drawable.button_message);
        }
        messageButton.setSelected(selectedTab == 1);
        accountButton.setImageResource(selectedTab == 2 ? R.drawable.button_account_selected : R.drawable.button_account);
        accountButton.setSelected(selectedTab == 2);
    }
}
