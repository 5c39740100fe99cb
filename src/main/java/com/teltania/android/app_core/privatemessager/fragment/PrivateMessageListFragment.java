/*
 * Shows the private-message conversations from a ConversationList in a ListView built in code,
 * with one row per conversation. The list must be handed in through setMessageList before the view
 * is created. onCreateView fills the adapter and registers a listener, and onDestroyView removes
 * that listener. The listener rebuilds the rows whenever the list reports a finished refresh.
 * Tapping a row reaches onSessionClick through the row's SessionItemHolder, which opens
 * PrivateMessagerActivity for that conversation.
 */
package com.teltania.android.app_core.privatemessager.fragment;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.privatemessager.PrivateMessagerActivity;
import com.teltania.android.app_core.privatemessager.conversation.ConversationInfo;
import com.teltania.android.app_core.privatemessager.conversation.ConversationList;
import com.teltania.android.app_core.privatemessager.layout.SessionItemHolder;

import java.util.ArrayList;

//私信列表界面
public class PrivateMessageListFragment extends Fragment
        implements SessionItemHolder.SessionClickListener{
    /**
     * Must be set before onCreateView, which calls addListener on it without a null check;
     * onDestroyView uses it the same way.
     */
    ConversationList messageList;
    ListView listView;
    MessageAdapter adapter;
    public void setMessageList(ConversationList messages) {
        messageList = messages;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        adapter = new MessageAdapter();
        listView.setAdapter(adapter);

        // Shows whatever the list already holds; later changes reach the adapter only through the
        // listener, and only on a refresh.
        adapter.loadMessages(messageList);
        // Paired with removeListener in onDestroyView, so the list stops calling into an adapter
        // whose view is gone.
        messageList.addListener(listener);


        IntentFilter newSessionFilter = new IntentFilter();
        newSessionFilter.addAction("ACTION_REPORT_NEW_PRIVATE_MESSAGE_RECEIVED");

        return listView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        messageList.removeListener(listener);
        super.onDestroyView();
    }

    @Override
    public void onSessionClick(ConversationInfo session) {
        Intent intent = new Intent(getActivity(), PrivateMessagerActivity.class);
        // The post and the other user travel in a nested Bundle under the extra key "bundle", not
        // as direct extras on the intent.
        Bundle bundle = new Bundle();
        bundle.putParcelable(PrivateMessagerActivity.EXTRA_POST, session.getPost());
        bundle.putParcelable(PrivateMessagerActivity.EXTRA_USER, session.toUser());
        intent.putExtra("bundle", bundle);
        startActivity(intent);
    }


    class MessageAdapter extends BaseAdapter {
        //所有消息列表，目前只有一种数据，就是私信session列表
        ArrayList<ListItem> items = new ArrayList<ListItem>();

        /**
         * Builds a new item list and swaps it in whole before notifying the ListView. A null list
         * returns early and keeps the current rows. Each conversation becomes an item of type 0.
         */
        public void loadMessages(ConversationList list) {
             if (list==null) {
                 return;
             }
             ArrayList<ListItem> tmpitems = new ArrayList<ListItem>();
             for (ConversationInfo session:list) {
                 ListItem item = new ListItem();
                 item.type = 0;
                 item.data = session;
                 tmpitems.add(item);
             }

            items = tmpitems;
            this.notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids follow row order and change when the list is
            // reloaded.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            //消息分类的数目，当前只有1种
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            // All items are created with type 0, which stays inside the range
            // 0..getViewTypeCount()-1 that ListView expects.
            MessageAdapter.ListItem item = (MessageAdapter.ListItem) getItem(position);
            return item.type;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MessageAdapter.ListItem item = (MessageAdapter.ListItem) getItem(position);
            View view = null;
            if (item.type == 0) {
                // A new row gets a SessionItemHolder stored as a view tag under
                // R.id.tag_viewholder. A recycled row reuses its holder, and the line below
                // rebinds it to this position's conversation.
                if (convertView == null) {
                    SessionItemHolder holder = new SessionItemHolder(getActivity());
                    // The fragment itself receives row clicks through onSessionClick.
                    holder.setListener(PrivateMessageListFragment.this);
                    view = holder.getView();
                    view.setTag(R.id.tag_viewholder, holder);
                } else {
                    view = convertView;
                }
                ((SessionItemHolder)view.getTag(R.id.tag_viewholder)).setData((ConversationInfo)item.data);
            }
            return view;
        }
        class ListItem {
            int type; //类型，0表示session数据
            Object data; //和类型对应的数据内容，比如如果是session数据，则data里面是session对象
        }
    }
    //消息管理的监听器，当列表刷新完成的时候，刷新列表
    ConversationList.SessionListener listener = new ConversationList.SessionListener() {
        @Override
        public void onProgress(int action, int progressPercent) {

        }

        @Override
        public void onError(int action, int error, int lastProgress, String lastUrl) {

        }

        @Override
        public void onLoaded(int action, int numberOfLoaded) {
            // Only loads of type TYPE_REFRESH rebuild the rows; loads of other types and progress
            // or error callbacks leave the list as it is.
            if (action == ConversationList.TYPE_REFRESH) {
                adapter.loadMessages(messageList);
            }
        }
    };
}
