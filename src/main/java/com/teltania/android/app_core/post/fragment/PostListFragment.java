/*
 * Fills the base post list from each batch of posts, putting a site-and-scene header before each
 * run of posts from the same place, and can add a caller-supplied view under the list. Rows are
 * added here before the base appendPosts or replacePosts runs, so the base sees them when it moves
 * the footer and counts loaded posts.
 */
package com.teltania.android.app_core.post.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.dao.SiteDao;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.site.model.Site;

import java.util.ArrayList;
import java.util.Hashtable;

public class PostListFragment extends BasePostListFragment {
    View footerView = null;

    public PostListFragment() {
    }

    /**
     * A view shown under the list, set before the fragment's view is created.
     */
    public void setFooterView(View view) {
        footerView = view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // A footer view set after this point is never added.
        if (footerView != null) {
            ((ViewGroup) rootView.findViewById(R.id.layoutFooter)).addView(footerView);
        }
        return rootView;
    }

    @Override
    public void appendPosts(ArrayList<Post> postList, boolean hasMore) {
        addPostsWithSites(postList, true, hasMore);
        getAdapter().notifyDataSetChanged();

        super.appendPosts(postList, hasMore);
    }
    @Override
    public void onLoadFailed() {
        // The error notice added here makes the list non-empty, so the base onLoadFailed skips its
        // own notice and only resets loading and the spinner.
        if (getAdapter().getCount()<=0) {
            showError("信息获取错误， 请稍后再试");

            getAdapter().notifyDataSetChanged();
        }
        super.onLoadFailed();

    }
    @Override
    public void replacePosts(ArrayList<Post> postList, boolean hasMore) {
        addPostsWithSites(postList, false, hasMore);
        getAdapter().notifyDataSetChanged();

        super.replacePosts(postList, hasMore);

    }

    synchronized void showError(String error) {
        PostListAdapter adapter = getAdapter();
        adapter.addItem(adapter.createNoticeItem(error));
    }

    synchronized void addPostsWithSites(ArrayList<Post> postList, boolean append, boolean hasMore) {
        PostListAdapter adapter = getAdapter();
        // A replace starts from an empty list, and an empty batch leaves one notice row. The base
        // replacePosts still adds a footer after that row when hasMore is true.
        if (append == false) {
            adapter.clearItems();
            if (postList.size()<=0) {
                adapter.addItem(adapter.createNoticeItem("没有内容"));
                return;
            }
        }
        int lastSiteId = 0;
        int lastSceneId = 0;
        Hashtable<Integer, Site> siteHash = new Hashtable<>();

        for (Post post :  postList) {
            // A site/scene header row comes before each run of posts that share a site and scene;
            // posts without their scene (as kept on the device) get none.
            // The last ids reset to 0 on every call, so each batch starts with a header.
            if (post.getScene() != null && (lastSiteId != post.getSiteId() || lastSceneId != post.getSceneId()) ) {
                // Sites are looked up by the scene's type, and SiteDao is asked when siteHash
                // lacks that key. A post whose site isn't found is skipped with no row at all, and
                // the last ids stay unchanged.
                Site site = siteHash.get(post.getScene().getType());
                if (site == null) {
                    site = SiteDao.getSite(post.getScene().getType());
                    if (site == null)
                        continue;
                    siteHash.put(site.getSiteId(), site);
                }

                final BasePostListFragment.ListItem siteSceneItem = adapter.createSiteItem(site,post.getScene());
                adapter.addItem(siteSceneItem);
            }
            final BasePostListFragment.ListItem postItem = adapter.createPostItem(post);


            adapter.addItem(postItem);
            lastSiteId = post.getSiteId();
            lastSceneId = post.getSceneId();
        }
    }
}
