/*
 * Shows the logged-in user's album as a two-column staggered grid, loaded page by page.
 * loadFirstPage and loadNextPage start a LoadAlbumTask with the login token and an offset. Its
 * onPostExecute returns on the main thread to onPageLoaded, to showLoadError, or to the
 * expired-login path. AlbumAdapter keeps a flat list of typed ListItems: 1 is a photo, 100 the
 * load-more footer, 101 a load-more error, 102 the empty notice, 103 a first-page error and 1000
 * the end marker. Binding the 100 footer starts the next page. The shared loading and
 * nextStartIndex fields keep pages in order and guard against overlapping loads from the footer
 * and from refresh.
 */
package com.teltania.android.app_core.album;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.BaseAppCompatActivity;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.album.adapter.EmptyViewHolder;
import com.teltania.android.app_core.album.adapter.EndViewHolder;
import com.teltania.android.app_core.album.adapter.LoadErrorViewHolder;
import com.teltania.android.app_core.album.adapter.LoadMoreErrorViewHolder;
import com.teltania.android.app_core.album.adapter.LoadMoreViewHolder;
import com.teltania.android.app_core.album.adapter.PhotoViewHolder;
import com.teltania.android.app_core.album.model.AlbumPhoto;
import com.teltania.android.app_core.api.PostApi;
import com.teltania.android.app_core.api.ApiErrors.ApiAuthException;
import com.teltania.android.app_core.api.ApiErrors.ApiException;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MyAlbumActivity extends BaseAppCompatActivity {
    RecyclerView recyclerView;
    AlbumAdapter adapter;

    SwipeRefreshLayout swipeRefresh;

    /**
     * Offset of the next page to request, equal to the last page's startIndex plus the number of
     * photos it returned.
     */
    int nextStartIndex = 0;

    /**
     * Set when a task is started and cleared only when onPageLoaded or showLoadError runs.
     */
    boolean loading = false;


    public MyAlbumActivity() {
        super("MyAlbumActivity");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_album);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);

        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swiperefresh);

        recyclerView.setHasFixedSize(true);

        // 两列的瀑布流布局
        final StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new AlbumAdapter(this);
        recyclerView.setAdapter(adapter);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull while a load is running is dropped, because loadFirstPage then only stops
                // the spinner.
                loadFirstPage();
            }
        });
        // Shows the spinner for the initial load. loadFirstPage stops it again if no user is
        // logged in.
        swipeRefresh.setRefreshing(true);

        loadFirstPage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.log("MyAlbumActivity", "onCreateOptionsMenu");
        return true;
    }

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_ALBUM_TAKE_PHOTO_AND_CROP = 10348;  //请求权限号

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ALBUM_TAKE_PHOTO_AND_CROP:
                if (grantResults.length > 0) {
                    int selectCameraResult = grantResults[0];
                }
                break;
        }
    }

    public void openPhotoDetail(AlbumPhoto photo, View sharedElement) {
        Intent intent = new Intent(this, SingleAlbumPhotoViewActivity.class);
        intent.putExtra("ALBUM_PHOTO", photo);
        // The third argument is the shared-element transition name. The receiving view must carry
        // the same name for the animation to link the two screens.
        startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(this, sharedElement, "sharedViewAlbumPhoto").toBundle());
    }

    public void startLoadMore() {
        // The footer binds on a later layout pass, after loadNextPage has already set loading, so
        // that bind does not start a second request.
        adapter.addLoadMoreFooter();
        loadNextPage();
    }

    /**
     * 加载第一页数据
     */
    void loadFirstPage() {
        // A refresh while any load runs is ignored rather than queued, and the running task's
        // result is kept.
        if (loading) {
            swipeRefresh.setRefreshing(false);
            return;
        }

        AppContext appContext = AppContext.getInstance();
        User loginUser = appContext.getUser();
        if (loginUser != null) {
            loading = true;
            LoadParams params = new LoadParams();
            params.token = loginUser.getLoginToken();
            // Offset 0 marks a first-page load, which onPageLoaded and showLoadError use to
            // replace the whole list.
            params.startIndex = 0;

            new LoadAlbumTask(this).execute(params);
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * 加载第一页之后的的数据
     */
    void loadNextPage() {
        // This does not check loading itself; the footer bind in AlbumAdapter checks it before
        // calling here.
        AppContext appContext = AppContext.getInstance();
        User loginUser = appContext.getUser();
        if (loginUser != null) {
            loading = true;
            LoadParams params = new LoadParams();
            params.token = loginUser.getLoginToken();
            params.startIndex = nextStartIndex;

            new LoadAlbumTask(this).execute(params);
        } else {
            // With no user the failure goes through the normal error path. While nextStartIndex is
            // still 0, that path shows the full-list error row.
            showLoadError(nextStartIndex);
        }
    }


    /**
     * 无法获取数据，显示提示
     * @param startIndex 如果startIndex==0, 第一次加载数据错误，显示列表的大提示，否则是加载`更多数据`失败
     */
    void showLoadError(int startIndex) {
        swipeRefresh.setRefreshing(false);
        loading = false;

        adapter.showError(startIndex);
    }

    /**
     * 加载数据顺利完成
     *
     * @param startIndex startIndex==0表示重新加载了第一页，则清空列表重新显示
     */
    void onPageLoaded(int startIndex, ArrayList<AlbumPhoto> photos, boolean hasMore) {

        // Example: a page at startIndex 20 that returns 10 photos sets nextStartIndex to 30.
        nextStartIndex = startIndex + photos.size();
        // startIndex 0 means a fresh first page, so the adapter replaces the list instead of
        // appending to it.
        adapter.appendPhotos(startIndex>0, photos, hasMore);

        swipeRefresh.setRefreshing(false);
        loading = false;
    }

    /**
     * 定义列表中的条目，
     */
    static class ListItem {

        /**
         * Holds one of the adapter's type codes. data is the AlbumPhoto for type 1 and is left
         * unset for the other types.
         */
        int type;

        Object data;

    }

    static class LoadParams {
        String token;
        int startIndex;
    }

    static class LoadResult {
        ArrayList<AlbumPhoto> photos;
        boolean hasMore;
        LoadParams params;
        /**
         * 0 means success, 100 an expired login, and 1 any other API error.
         */
        int resultCode;
    }

    /**
     * 在后台线程中加载相册照片
     */
    static class LoadAlbumTask extends AsyncTask<LoadParams, Object,  LoadResult>
    {

        /**
         * Held weakly so a pending task does not keep a closed activity in memory. Results that
         * arrive after the activity is gone are dropped.
         */
        WeakReference<MyAlbumActivity> activityRef;

        public LoadAlbumTask(MyAlbumActivity activity) {
            activityRef = new WeakReference<MyAlbumActivity>(activity);
        }

        @Override
        protected LoadResult doInBackground(LoadParams...params) {
            LoadParams param = params[0];

            System.currentTimeMillis();
            LoadResult result = new LoadResult();
            result.params = param;

            try {
                ArrayList<AlbumPhoto> photos = new ArrayList<>();

                Logger.log("ListLoaderTask", "query my album, startIdx:" + param.startIndex);

                // The page is read from the list passed in, and the returned flag becomes hasMore.
                boolean hasMore = PostApi.getUserAlbumPhotos(param.token, param.startIndex, photos);

                result.photos = photos;
                result.resultCode = 0;
                result.hasMore = hasMore;
            } catch (ApiAuthException e) {
                Logger.log("ListLoaderTask", "user login token expired, clear local login");

                AppContext appContext = AppContext.getInstance();
                // The expired login is cleared here on the background thread. onPostExecute also
                // clears the user and informs the UI.
                appContext.logout();

                result.resultCode = 100;
                return result;
            } catch (ApiException e) {
                result.resultCode = 1;
                return result;
            }
            System.currentTimeMillis();

            return result;
        }

        @Override
        protected void onPostExecute(LoadResult result) {
            if (result.resultCode == 0) {
                MyAlbumActivity activity = activityRef.get();
                if (activity != null) {
                    activity.onPageLoaded(result.params.startIndex, result.photos, result.hasMore);
                }
            } else if (result.resultCode == 100) {
                AppContext appContext = AppContext.getInstance();
                appContext.setUser(null);

                Activity activity = activityRef.get();
                if (activity != null) {
                    Intent intent = new Intent();
                    // Receivers registered with LocalBroadcastManager for this action learn that
                    // the login expired. The toast then asks the user to log in again and the
                    // activity closes.
                    intent.setAction("ACTION_USER_LOGIN_EXPIRED");
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

                    Toast.makeText(activity, "登录已失效， 请重新登录", Toast.LENGTH_LONG).show();
                    activity.finishAfterTransition();
                }
            } else {
                MyAlbumActivity activity = activityRef.get();
                if (activity != null) {
                    // The failed offset is passed on so the adapter can choose between the
                    // full-list error row and the tail error row.
                    activity.showLoadError(result.params.startIndex);
                }
            }
        }
    }

    /**
     * 在 RecyclerView中使用的Adapter，包含多种类型的条目
     */
    static class AlbumAdapter extends RecyclerView.Adapter {
        /**
         * These are the rows shown by the RecyclerView. photos mirrors only the AlbumPhoto rows,
         * in the same order.
         */
        ArrayList<ListItem> items = new ArrayList<>();
        ArrayList<AlbumPhoto> photos = new ArrayList<>();
        WeakReference<MyAlbumActivity> activityRef;

        public AlbumAdapter(MyAlbumActivity activity) {
            activityRef = new WeakReference<MyAlbumActivity>(activity);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The ListItem type code doubles as the RecyclerView view type.
            return items.get(position).type;
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ListItem item = items.get(position);
            switch (item.type) {
                case 1:
                    PhotoViewHolder pholder = (PhotoViewHolder) holder;
                    pholder.bind(position, (AlbumPhoto)item.data);
                    break;
                // Types 1000, 102 and 103 are set to span both grid columns. Photo rows and the
                // 100 and 101 rows keep single-column layout params here.
                case 1000:
                    StaggeredGridLayoutManager.LayoutParams lp = ((StaggeredGridLayoutManager.LayoutParams)holder.itemView.getLayoutParams());
                    lp.setFullSpan(true);
                    break;
                case 100:
                    // The footer binds when it scrolls into view, which triggers the next page
                    // unless a load is already running.
                    Logger.log("MyAlbumActivity", "load more trigger");
                    MyAlbumActivity activity = activityRef.get();
                    if (activity != null && ! activity.loading) {
                        activity.loadNextPage();
                    }
                    break;
                case 102:
                    lp = ((StaggeredGridLayoutManager.LayoutParams)holder.itemView.getLayoutParams());
                    lp.setFullSpan(true);
                    break;
                case 103:
                    lp = ((StaggeredGridLayoutManager.LayoutParams)holder.itemView.getLayoutParams());
                    lp.setFullSpan(true);
                    break;
                default:
                    break;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every type code the adapter stores has a branch here.
            if (viewType == 1) {
                return PhotoViewHolder.create((MyAlbumActivity)activityRef.get(), parent);
            } else if (viewType == 100) {
                return LoadMoreViewHolder.create((MyAlbumActivity)activityRef.get(), parent);
            } else if (viewType == 1000) {
                return EndViewHolder.create((MyAlbumActivity)activityRef.get(), parent);
            } else if (viewType == 103) {
                return LoadErrorViewHolder.create((MyAlbumActivity)activityRef.get(), parent);
            } else if (viewType == 101) {
                return LoadMoreErrorViewHolder.create((MyAlbumActivity)activityRef.get(), parent);
            } else if (viewType == 102) {
                return EmptyViewHolder.create((MyAlbumActivity)activityRef.get(), parent);
            }
            return null;
        }


        /**
         * 将照片追加到界面显示中，同时追加到照片列表中
         * @param append True表示加载更多的数据，false表示新加载第一页数据，也应该替换列表数据
         * @param hasMore true表示还有更多数据
         */
        void appendPhotos( boolean append, ArrayList<AlbumPhoto> newPhotos, boolean hasMore) {
            int startIdx = append ? items.size() : 0;
            // When appending, the list must be non-empty because its last item is read. Example:
            // 20 photo rows plus a 100 footer give 21 items. The footer's slot is reused, so
            // startIdx becomes 20 and the new photos get positions 20, 21 and so on.
            if (append && items.get(items.size() - 1).type == 100) {
                startIdx--;
            }
            // 根据照片列表生成显示列表数据。
            ArrayList<ListItem> newItems = new ArrayList<>();

            // 追加到photos列表中的照片
            ArrayList<AlbumPhoto> appendedPhotos = new ArrayList<>();

            for (AlbumPhoto photo : newPhotos) {
                // position is the adapter position the photo row will take, counting from 0 on a
                // fresh page.
                photo.position = startIdx++;

                ListItem listItem =new ListItem();
                listItem.type = 1;
                listItem.data = photo;
                newItems.add(listItem);

                appendedPhotos.add(photo);
            }

            // 最后添加一个加载更多或列表结束的条目
            ListItem listItem = null;
            // Each batch ends with exactly one tail row: 100 if the server reports more pages,
            // 1000 otherwise.
            if (hasMore) {
                listItem = new ListItem();
                listItem.type = 100;
                newItems.add(listItem);
            } else {
                listItem = new ListItem();
                listItem.type = 1000;
                newItems.add(listItem);
            }

            if (!append) {
                // 如果是新加载第一页，或者下拉刷新，则需要更新列表照片
                if (appendedPhotos.size() == 0) {
                    // 如果列表空，显示列表为空的通知
                    ArrayList<ListItem> newItems2 = new ArrayList<>();
                    // An empty first page shows only the 102 notice, and the tail row built above
                    // is dropped.
                    listItem = new ListItem();
                    listItem.type = 102;
                    newItems2.add(listItem);

                    items = newItems2;
                } else {
                    items = newItems;
                }
                // photos is replaced rather than merged, so it matches the rebuilt items list.
                photos = appendedPhotos;

                // A full reset is used because every row may have changed.
                notifyDataSetChanged();
            } else {

                photos.addAll(appendedPhotos);

                // 更新列表数据
                // 将最后的一个加载中指示条目清除掉
                int tailIdx = items.size() - 1;
                // Example: with 21 items and a trailing footer, tailIdx is 20. The footer is
                // removed, then 11 new rows (10 photos and a new tail row) are inserted at 20,
                // leaving 31 items.
                if (items.get(tailIdx).type == 100) {
                    items.remove(tailIdx);
                    // Removal and insertion are notified in the same order they are applied, which
                    // keeps RecyclerView's positions in step with items.
                    notifyItemRemoved(tailIdx);
                    // 添加追加条目
                    items.addAll(tailIdx, newItems);
                    notifyItemRangeInserted(tailIdx, newItems.size());
                } else {
                    // Otherwise the existing last row stays in place and the new rows go after it.
                    tailIdx = items.size();
                    // 添加追加条目
                    items.addAll(tailIdx, newItems);
                    notifyItemRangeInserted(tailIdx, newItems.size());
                }
            }
        }

        /**
         * 显示加载错误的条目
         */
        void showError(int startIndex) {
            // At offset 0 the whole list, including any photos, is replaced by a single 103 error
            // row.
            if (startIndex == 0) {
                photos  = new ArrayList<AlbumPhoto>();
                ArrayList<ListItem> newItems2 = new ArrayList<>();
                ListItem listItem = new ListItem();
                listItem.type = 103;
                newItems2.add(listItem);

                items = newItems2;

                notifyDataSetChanged();
            } else {
                // 将最后的一个加载中指示条目清除掉
                int tailIdx = items.size() - 1;
                // A failed next page swaps the trailing 100 footer for a 101 error row at the same
                // position. Without a footer, the 101 row is appended.
                if (items.get(tailIdx).type == 100) {
                    items.remove(tailIdx);
                    notifyItemRemoved(tailIdx);
                } else {
                    tailIdx = items.size();
                }

                ListItem listItem = new ListItem();
                listItem.type = 101;

                items.add(tailIdx, listItem);
                // 添加追加条目

                notifyItemInserted(tailIdx);
            }

        }


        /**
         * 在列表尾部添加加载更多的条目
         */
        void addLoadMoreFooter() {
            // This reverses the tail swap in showError: a trailing 101 row becomes a 100 footer.
            // Otherwise the footer is appended after the current last row.
            int tailIdx = items.size() - 1;
            if (items.get(tailIdx).type == 101) {
                items.remove(tailIdx);
                notifyItemRemoved(tailIdx);
            } else {
                tailIdx = items.size();
            }

            ListItem listItem = new ListItem();
            listItem.type = 100;
            items.add(tailIdx, listItem);
            // 添加追加条目
            notifyItemInserted(tailIdx);
        }

    }

}
