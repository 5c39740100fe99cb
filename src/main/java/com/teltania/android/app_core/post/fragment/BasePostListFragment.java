/*
 * Hosts a swipe-to-refresh ListView of posts with a paging footer, plus a full-text overlay that a
 * tap on its text or the close button hides. Loading is driven from outside through an
 * OnLoadMoreListener. The view calls onRefresh when it is created or swiped, and calls onLoadMore
 * with the count loaded so far when the footer scrolls into view. The owner answers through
 * replacePosts, appendPosts, onLoadFailed or markLoadFailed, which update the footer, the loading
 * and retryPending flags and loadedCount, then notify the adapter. The listener must be set before
 * onCreateView, or the first refresh is never requested.
 */
package com.teltania.android.app_core.post.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.teltania.android.app_core.AudioPlayerBroadcastReceiver;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.adapter.listadapter.AbstractViewHolder;
import com.teltania.android.app_core.adapter.listadapter.ViewHolderForItemEmptyListNotice;
import com.teltania.android.app_core.adapter.listadapter.ViewHolderForItemListEndTextView;
import com.teltania.android.app_core.post.layout.LoadMoreItem;
import com.teltania.android.app_core.post.layout.LoadMoreViewHolder;
import com.teltania.android.app_core.post.layout.SiteScenePostViewHolder;
import com.teltania.android.app_core.post.layout.SiteSceneViewHolder;
import com.teltania.android.app_core.post.layout.SiteSceneViewHolder.SiteSceneData;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.site.model.Site;

import java.util.ArrayList;

public class BasePostListFragment extends Fragment {
    ListView listView;
    ScrollView fullTextScroll;
    TextView fullTextView;
    SwipeRefreshLayout refreshLayout;
    PostListAdapter adapter;
    /**
     * loading is true from loadMore until a result or failure arrives. retryPending is true after
     * markLoadFailed until the next load starts, so scrolling alone does not reload after a
     * failure.
     */
    boolean loading=false;
    boolean retryPending=false;

    public PostListAdapter getAdapter() { return adapter; }

    /**
     * One list row, where type picks the view holder and says what data holds: 0 a SiteSceneData,
     * 1 a Post, 2 a LoadMoreItem, and 3 or 4 a String.
     */
    class ListItem {
        int type;
        Object data;
    }

    class PostListAdapter extends BaseAdapter {
        ArrayList<ListItem> itemList = new ArrayList<>();

        synchronized void showNotice(String error) {
            itemList.clear();
            ListItem item = createNoticeItem(error);
            itemList.add(item);
        }

        void addItem(ListItem item) {
            itemList.add(item);
        }

        void insertItem(int location, ListItem item) {
            itemList.add(location, item);
        }

        /**
         * Swaps in a new list rather than emptying the old one; the ListView shows the change
         * after notifyDataSetChanged.
         */
        void clearItems() {
            itemList = new ArrayList<>();
        }
        void removeItem(int position) { itemList.remove(position); }

        ListItem createNoticeItem(String noticeString) {
            ListItem item = new ListItem();
            item.type = 3;
            item.data = noticeString;
            return item;
        }

        ListItem createFooterItem(LoadMoreItem loadMoreItem) {
            ListItem item = new ListItem();
            item.type = 2;
            item.data = loadMoreItem;
            return item;
        }

        ListItem createSiteItem(Site site, Scene scene) {
            ListItem item = new ListItem();
            item.type = 0;
            item.data = new SiteSceneData(site, scene);
            return item;
        }

        ListItem createPostItem(Post post) {
            ListItem item = new ListItem();
            item.type = 1;
            item.data = post;
            return item;
        }



        @Override
        public int getCount() { return itemList.size(); }

        @Override
        public Object getItem(int position) {return itemList.get(position);}

        @Override
        public long getItemId(int position) {return position;}

        /**
         * Must exceed the highest type value, because ListView requires getItemViewType to return
         * values from 0 to count - 1.
         */
        @Override
        public int getViewTypeCount() { return 5; }

        @Override
        public int getItemViewType(int position) {
            return itemList.get(position).type;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItem item = (ListItem)getItem(position);
            // ListView hands back a recycled view only of the same type, so the holder under
            // tag_viewholder matches the cast below. A new view and holder are built only when no
            // view is given.
            if (item.type == 0) {
                if (convertView == null) {

                    AbstractViewHolder<SiteSceneData> viewHolder = new SiteSceneViewHolder(getActivity());
                    convertView = viewHolder.getView();
                    convertView.setTag(R.id.tag_viewholder, viewHolder);
                }
                SiteSceneViewHolder holder = (SiteSceneViewHolder)convertView.getTag(R.id.tag_viewholder);
                holder.setData((SiteSceneData)item.data);
            } else if (item.type == 1) {
                if (convertView == null) {
                    AbstractViewHolder<Post> viewHolder = new SiteScenePostViewHolder(getActivity());
                    convertView = viewHolder.getView();
                    convertView.setTag(R.id.tag_viewholder, viewHolder);
                }
                SiteScenePostViewHolder holder = (SiteScenePostViewHolder)convertView.getTag(R.id.tag_viewholder);
                holder.setData((Post)item.data);
            } else if (item.type == 2) {
                if (convertView == null) {
                    AbstractViewHolder<LoadMoreItem> viewHolder = new LoadMoreViewHolder(getActivity());
                    convertView = viewHolder.getView();
                    convertView.setTag(R.id.tag_viewholder, viewHolder);
                }
                LoadMoreViewHolder viewHolder = (LoadMoreViewHolder)convertView.getTag(R.id.tag_viewholder);
                viewHolder.setData((LoadMoreItem)item.data);
            } else if (item.type == 3) {
                if (convertView == null) {
                    AbstractViewHolder<String> viewHolder = new ViewHolderForItemEmptyListNotice(getActivity());
                    convertView = viewHolder.getView();
                    convertView.setTag(R.id.tag_viewholder, viewHolder);
                }
                ViewHolderForItemEmptyListNotice viewHolder = (ViewHolderForItemEmptyListNotice)convertView.getTag(R.id.tag_viewholder);
                viewHolder.setData((String)item.data);

            } else if (item.type == 4) {
                if (convertView == null) {
                    AbstractViewHolder<String> viewHolder = new ViewHolderForItemListEndTextView(getActivity());
                    convertView = viewHolder.getView();
                    convertView.setTag(R.id.tag_viewholder, viewHolder);
                }
                ViewHolderForItemListEndTextView viewHolder = (ViewHolderForItemListEndTextView)convertView.getTag(R.id.tag_viewholder);
                viewHolder.setData((String)item.data);
            } else {
                return null;
            }

            return convertView;
        }
    }




    /**
     * Registered in onCreateView and unregistered in onDestroyView, so the pair follows each view
     * lifetime.
     */
    AudioPlayerBroadcastReceiver audioReceiver = null;

    public BasePostListFragment() {
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        AudioPlayerBroadcastReceiver.unregister(getActivity(), audioReceiver);

        super.onDestroyView();
    }

    @Override
    public void onDetach() {


        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }




    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_post_list, container, false);

        // The overlay starts hidden and is hidden again by a tap on its text or on the close
        // button.
        fullTextScroll = (ScrollView)rootView.findViewById(R.id.scrollView);
        fullTextScroll.setVisibility(View.INVISIBLE);
        fullTextView = (TextView)rootView.findViewById(R.id.textViewFullText);
        fullTextView.setClickable(true);
        fullTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fullTextScroll.setVisibility(View.INVISIBLE);
            }
        });

        Button buttonClose = (Button)rootView.findViewById(R.id.buttonClose);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fullTextScroll.setVisibility(View.INVISIBLE);
            }
        });


        refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swiperefresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestRefresh();
            }
        });

        listView = (ListView)rootView.findViewById(R.id.view_list);

        listView.setDividerHeight(0);

        adapter = new PostListAdapter();
        listView.setAdapter(adapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // i is the first visible row, i1 the visible count and i2 the total. When the last
                // visible row is the last row (first 8, 5 visible and 13 total gives row 12), a
                // load starts if that row is the footer and no load or retry is pending.
                if(i2 >0 && i+i1 >= i2) {
                    int itemPos = i+i1 -1;
                    ListItem item = (ListItem) adapter.getItem(itemPos);
                    if (item.type == 2 && loading == false && retryPending == false) {
                        loadMore();
                    }
                }
            }
        });

        audioReceiver = AudioPlayerBroadcastReceiver.register(getActivity());

        // The spinner is turned on by hand because this first load doesn't come from a swipe;
        // replacePosts or onLoadFailed turns it off.
        refreshLayout.setRefreshing(true);
        requestRefresh();

        return rootView;
    }

    /**
     * onRefresh is answered by replacePosts or onLoadFailed, and onLoadMore by appendPosts or
     * markLoadFailed, since those calls clear the flags and the spinner. loadedCount is the number
     * of posts shown so far.
     */
    public static interface OnLoadMoreListener {
        void onLoadMore(int loadedCount);
        void onRefresh();
    };

    /**
     * Turns the footer into a tap-to-retry row whose click calls loadMore, and sets retryPending
     * so scrolling won't retry by itself. The footer changes only when it is the last row and at
     * least one row comes before it.
     */
    public void markLoadFailed() {
        int pos = adapter.getCount() -1 ;
        if (pos>0) {
            ListItem item = (ListItem) adapter.getItem(pos);
            if (item.type ==2) {

                LoadMoreItem loadMoreItem = new LoadMoreItem();
                loadMoreItem.text = "加载失败，请点击重试";
                loadMoreItem.loading = false;
                loadMoreItem.clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadMore();
                    }
                };
                item.data=loadMoreItem;

            }

        }
        loading=false; retryPending = true;

        adapter.notifyDataSetChanged();
    }

    /**
     * Drops the old footer by searching back from the end, because PostListFragment adds the new
     * rows after it before calling here. Then it adds a fresh loading footer if more pages exist.
     * loadedCount grows by the batch size: 20 shown plus 20 appended gives 40.
     */
    public void appendPosts(ArrayList<Post> postList, boolean hasMore) {
        for (int pos = adapter.getCount() -1 ; pos>=0; --pos) {
            ListItem item =(ListItem) adapter.getItem(pos);
            if (item.type ==2) {
                adapter.removeItem(pos);
                break;
            }
        }

        if (hasMore) {
            LoadMoreItem loadMoreItem = new LoadMoreItem();
            loadMoreItem.text = "正在从服务器加载更多...";
            loadMoreItem.loading = true;
            ListItem item =getAdapter().createFooterItem(loadMoreItem);
            getAdapter().addItem(item);
        }

        loadedCount += postList.size();
        loading = false; retryPending=false;
        adapter.notifyDataSetChanged();
    }

    int loadedCount=0;

    public void onPostSet(Post post) {

    }

    /**
     * Shows a notice only when the list has no rows, so a failed refresh keeps rows already shown;
     * it also stops the spinner.
     */
    public void onLoadFailed() {
        loading = false;
        if (adapter.getCount()<=0) {
            adapter.showNotice("加载失败， 请稍后重试");

            adapter.notifyDataSetChanged();
        }
        refreshLayout.setRefreshing(false);
        loading = false;
    }

    /**
     * Removes no existing rows itself, because the subclass clears and fills them before calling.
     * loadedCount restarts at the batch size.
     */
    public void replacePosts(ArrayList<Post> postList, boolean hasMore) {
        if (hasMore) {
            LoadMoreItem loadMoreItem = new LoadMoreItem();
            loadMoreItem.text = "正在从服务器加载更多...";
            loadMoreItem.loading = true;
            ListItem item =getAdapter().createFooterItem(loadMoreItem);
            getAdapter().addItem(item);
        }

        loadedCount = postList.size();
        refreshLayout.setRefreshing(false);
        loading = false; retryPending = false;
        adapter.notifyDataSetChanged();
    }

    OnLoadMoreListener loadMoreListener = null;
    /**
     * Clears retryPending and sets loading before asking the listener, so the scroll check cannot
     * start a second request meanwhile.
     */
    void loadMore() {
        retryPending = false;
        loading = true;


        if (loadMoreListener != null) {
            int pos = adapter.getCount()-1;
            if(pos > 0) {
                ListItem item = (ListItem) adapter.getItem(pos);
                if (item.type == 2) {
                    LoadMoreItem loadMoreItem = ((LoadMoreItem)item.data);
                    loadMoreItem.text = "正在从服务器加载...";
                    loadMoreItem.loading = true;
                    // Removing the click listener while loading stops a second tap on the footer
                    // from starting another request.
                    loadMoreItem.clickListener = null;
                }
            }

            adapter.notifyDataSetChanged();
            loadMoreListener.onLoadMore(loadedCount);
        } else {
            // With no listener, loading is reset at once so a later scroll can try again.
            loading = false;
        }
    }

    void requestRefresh() {
        if (loadMoreListener != null) {
            loadMoreListener.onRefresh();
        }
    }

    public void setLoadMoreListener(OnLoadMoreListener l) {
        loadMoreListener = l;
    }

}
