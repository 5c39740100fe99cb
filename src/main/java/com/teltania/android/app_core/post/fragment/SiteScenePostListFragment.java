/*
 * Keeps a post list whose first adapter item is always a header built from the site and scene,
 * followed by post items or one notice item. Each override rebuilds or extends the adapter items,
 * calls notifyDataSetChanged, and only then passes the call to BasePostListFragment. loadedCount2
 * counts the posts received, not the rows shown, and appendPost uses it to decide whether to
 * insert below the header or rebuild the list. setSiteAndScene should run before any list is
 * built, since every header item is made from those two fields.
 */
package com.teltania.android.app_core.post.fragment;

import android.util.Log;

import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.site.model.Site;

import java.util.ArrayList;

public class SiteScenePostListFragment  extends BasePostListFragment {
    Site site;
    Scene scene;


    /**
     * Counts every post received, including the ones fillList filters out. appendPost reads 0 as
     * "list not yet initialised".
     */
    int loadedCount2 = 0;

    @Override
    public void onPostSet(Post post) {
        appendPost(post);
        getAdapter().notifyDataSetChanged();
        super.onPostSet(post);
    }

    @Override
    public void appendPosts(ArrayList<Post> appendList, boolean hasMore) {
        fillList(appendList, true, hasMore);
        getAdapter().notifyDataSetChanged();
        super.appendPosts(appendList, hasMore);
    }

    @Override
    public void onLoadFailed() {
        // The failure notice replaces the list only when nothing is shown yet, so posts already
        // loaded stay visible.
        if (getAdapter().getCount() <= 0) {
            showMessage("获取信息失败\n请确认网络正常，下拉重试");
            getAdapter().notifyDataSetChanged();
        }
        super.onLoadFailed();
    }

    @Override
    public void replacePosts(ArrayList<Post> replaceList, boolean hasMore) {
        Log.d("SiteScenePostListFragment", "onReloadFinished, list:" + replaceList.size() + ",hasMore:" + hasMore);
        fillList(replaceList, false, hasMore);
        getAdapter().notifyDataSetChanged();
        super.replacePosts(replaceList, hasMore);
    }

    /**
     * Index 1 puts the new post directly under the header item at index 0.
     */
    synchronized void appendPost(Post post) {
        PostListAdapter adapter = getAdapter();
        //insert the post into the first position
        if (adapter.getCount() > 0 && loadedCount2 != 0) {
            //列表中已有内容（不包括site，continue），从头部插入记录
            adapter.insertItem(1, adapter.createPostItem(post));
        } else {
            //没有初始化或为空
            adapter.clearItems();
            adapter.addItem(adapter.createSiteItem(site, scene));
            adapter.addItem(adapter.createPostItem(post));
        }
        loadedCount2++;
    }

    synchronized void showMessage(String message) {
        PostListAdapter adapter = getAdapter();
        adapter.clearItems();
        adapter.addItem(adapter.createSiteItem(site, scene));
        adapter.addItem(adapter.createNoticeItem(message));
    }


    /**
     * Replacing resets the count to the number of posts received and rebuilds the header. An empty
     * replacement with no more pages shows a notice instead of posts. Only posts of types 6, 7, 8
     * and 9 become rows: a replacement with 5 posts, 2 of them type 6, sets loadedCount2 to 5 but
     * adds only 2 rows below the header.
     */
    synchronized void fillList(ArrayList<Post> posts, boolean append, boolean hasMore) {
        PostListAdapter adapter = getAdapter();
        if (!append) {
            loadedCount2 = posts.size();
            adapter.clearItems();
            adapter.addItem(adapter.createSiteItem(site, scene));
            if (posts.size() <= 0 && !hasMore) {
                adapter.addItem(adapter.createNoticeItem("快来抢沙发"));
                return;
            }
        } else {
            loadedCount2 += posts.size();
        }
        for(Post p : posts) {
            if (p.getType() == 6 || p.getType() == 7 ||
                    p.getType() == 9 || p.getType() == 8) {
                adapter.addItem(adapter.createPostItem(p));
            }
        }

    }

    public void setSiteAndScene(Site site, Scene scene) {
        this.site = site;
        this.scene = scene;
    }
}
