/*
 * Shows a city's posts in a PostListFragment and loads each page off the main thread. onCreate
 * reads the City from the intent extra "CITY", then sets up the toolbar and title. It installs the
 * fragment with a listener whose refresh and load-more callbacks each start a PostLoadTask. The
 * task calls PostRepository.loadCityPosts in the background, then on the main thread passes the
 * result to the shared postListFragment field. A page of 0 or below replaces the list, and any
 * later page appends to it.
 */
package com.teltania.android.app_core.post.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.data.PostRepository;
import com.teltania.android.app_core.data.storage.StorageException;
import com.teltania.android.app_core.post.fragment.PostListFragment;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.site.model.City;

import java.util.ArrayList;

public class CityPostListActivity extends AppCompatActivity {
    City city;
    PostListFragment postListFragment = null;

    /**
     * Holds the originating request so onPostExecute can choose replace or append by page number;
     * posts and hasMore stay unset when resultCode is 1.
     */
    class LoadResult{
        LoadRequest request;
        ArrayList<Post> posts;
        boolean hasMore;
        // 0 on success, 1 when the post list could not be read
        int resultCode =0;
    }
    class LoadRequest{
        int page;
        String cityName;
        LoadRequest(){
            page = 0;
        }
    }
    class PostLoadTask extends AsyncTask<LoadRequest, Integer, LoadResult> {

        @Override
        protected LoadResult doInBackground(LoadRequest[] params) {
            // Only the first request is read; each callback executes exactly one.
            LoadRequest request = params[0];
            ArrayList<Post> posts = new ArrayList<Post>();
            boolean hasMore =false;
            try {
                // loadCityPosts fills posts in place and returns whether more pages exist; hasMore
                // stays false if it throws.
                hasMore = PostRepository.loadCityPosts(request.cityName, request.page, posts);
            } catch (StorageException e) {
                Log.e("CityPostListActivity", "Error reading local post list", e);
                LoadResult result = new LoadResult();
                result.request = request;
                result.resultCode = 1;
                return result;
            }
            LoadResult result = new LoadResult();
            result.request = request;
            result.resultCode = 0;
            result.posts = posts;
            result.hasMore = hasMore;
            return result;
        }
        @Override protected void onPostExecute(LoadResult result) {
            if (result.resultCode == 1)
            {
                Toast.makeText(CityPostListActivity.this, "获取信息失败， 请重试", Toast.LENGTH_SHORT).show();
                // Page 0 or below marks a refresh, so a failure there goes to onLoadFailed, while
                // a failed later page goes to markLoadFailed.
                if (result.request.page<=0) {
                    postListFragment.onLoadFailed();
                } else {
                    postListFragment.markLoadFailed();
                }
            } else {
                if (result.request.page<=0) {
                    postListFragment.replacePosts(result.posts, result.hasMore);
                } else {
                    postListFragment.appendPosts(result.posts, result.hasMore);
                }
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same City is read again for the title and by both load callbacks when they build
        // requests.
        city = getIntent().getParcelableExtra("CITY");


        setContentView(R.layout.activity_city_post_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        setTitle(city.getName() + "当地服务");


        postListFragment = new PostListFragment();
        // Each callback builds a fresh request with the current city name; refresh always asks for
        // page 0, and onLoadMore passes the fragment's page number through unchanged.
        postListFragment.setLoadMoreListener(new PostListFragment.OnLoadMoreListener() {
            @Override
            public void onRefresh() {
                LoadRequest request = new LoadRequest();
                request.page = 0;
                request.cityName = city.getName();
                new PostLoadTask().execute(request);
            }

            @Override
            public void onLoadMore(int page) {
                LoadRequest request = new LoadRequest();
                request.page = page;
                request.cityName = city.getName();
                new PostLoadTask().execute(request);
            }
        });

        // Inflated with no parent and handed to the fragment to use as the list footer.
        View viewPostFooter = getLayoutInflater().inflate(R.layout.list_item_city_post_last, null);
        postListFragment.setFooterView(viewPostFooter);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // replace swaps out whatever fragment already sits in framePostList for this one.
        fragmentTransaction.replace(R.id.framePostList, postListFragment);
        fragmentTransaction.commit();
    }
}
