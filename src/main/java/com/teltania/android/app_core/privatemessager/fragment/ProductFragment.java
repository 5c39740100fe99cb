/*
 * Shows a product post in three tabs: orders or purchase records, the product description, and
 * purchase reviews. onAttach takes the post and order list from the host activity when it
 * implements the provider interfaces. It then compares the poster id with the logged-in user's id,
 * which picks the first tab's label. Each tab's fragment is created the first time that tab is
 * selected. onCreateView also starts LoadStatisticsTask, which fetches fresh counts in the
 * background. On the main thread, the task copies any changed values into the shared post, then
 * refreshes the review tab title and the description's score.
 */
package com.teltania.android.app_core.privatemessager.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.api.PostApi;
import com.teltania.android.app_core.api.ApiErrors.ApiException;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.payment.PurchaseOrderList;
import com.teltania.android.app_core.post.fragment.ProductDescriptionFragment;
import com.teltania.android.app_core.post.fragment.PurchaseReviewListFragment;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.provider.PaymentProvider;
import com.teltania.android.app_core.provider.PostProvider;
import com.teltania.android.app_core.provider.UserProvider;

import java.util.ArrayList;

//商品界面
public class ProductFragment extends Fragment {
    TabHost tabHost;
    Post post;
    User loginUser;
    /**
     * True only when a post exists and its poster id equals the logged-in user's id; it decides
     * the first tab's label.
     */
    boolean isOwnPost;

    PurchaseOrderList orderList;
    ProductDescriptionFragment introFragment;
    PurchaseReviewListFragment reviewFragment;
    PurchaseOrderListFragment orderFragment;
    /**
     * The tags "tab1" to "tab3" come from onCreateView. Each fragment is created once and placed
     * into its tab's container, and later selections reuse it because the null checks skip
     * creation.
     */
    void showTab(String tag) {
        if ("tab1".equals(tag)) {
            if (orderFragment == null) {
                // This fragment gets no post here; it reads the post and order list from the host
                // activity in its own onAttach.
                orderFragment = new PurchaseOrderListFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.view1, orderFragment);
                transaction.commit();
            }
        } else if ("tab2".equals(tag)) {
            if (introFragment == null) {
                introFragment = new ProductDescriptionFragment();
                introFragment.setPost(post);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.view2, introFragment);
                transaction.commit();
            }

        } else if ("tab3".equals(tag)) {
            if (reviewFragment == null) {
                reviewFragment = new PurchaseReviewListFragment();

                reviewFragment.setPost(post);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.view3, reviewFragment);
                transaction.commit();
            }
        }
    }

    void updateCommentTabTitle() {
        // Worked examples: 0 or a negative count gives "产品评论"; 42 gives "产品评论(42)"; 150 gives
        // "产品评论(99+)".
        String title = null;
        if (post.getNumPurchaseReviews()<=0)
            title="产品评论";
        else if (post.getNumPurchaseReviews()>99)
            title = "产品评论(99+)";
        else
            title="产品评论("+post.getNumPurchaseReviews()+")";


        // Child 2 is the third tab, "tab3", which is added with an empty indicator so this method
        // supplies its text. The tabs must already be added when this runs.
        View tabView = tabHost.getTabWidget().getChildAt(2);
        TextView tv = (TextView)tabView.findViewById(android.R.id.title);
        tv.setText(title);

        // introFragment exists only after tab2 has been selected once; before that, there is no
        // score text to update.
        if (introFragment!=null) {
            //产品介绍界面会显示score
            introFragment.updateScoreText();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof UserProvider) {
            UserProvider userProvider = (UserProvider)activity;
            userProvider.getProvidedUser();
        }
        if (activity instanceof PaymentProvider) {
            PaymentProvider paymentProvider = (PaymentProvider)activity;
            orderList = paymentProvider.getPayment();

        }
        if (activity instanceof PostProvider) {
            PostProvider postProvider = (PostProvider)activity;
            post = postProvider.getPost();
        }
        loginUser = AppContext.getInstance().getUser();
        // With no post, isOwnPost stays false and the first tab reads "购买记录".
        if (post!=null) {
            if (post.getPosterId() == loginUser.getUserId())
                isOwnPost = true;
            else
                isOwnPost = false;
        } else
            isOwnPost = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_product,container,false);
        tabHost = (TabHost)root.findViewById(R.id.tabhost);
        tabHost.setFocusable(false);
        tabHost.setup();

        String first_tab_name = (isOwnPost)?"订单列表":"购买记录";

        // The listener is set before the tabs are added, so it is already in place when the first
        // tab becomes current.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                showTab(tabId);
            }
        });

        tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(first_tab_name).setContent(R.id.view1));
        tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator("产品介绍").setContent(R.id.view2));

        // The empty indicator is filled in by updateCommentTabTitle just below.
        tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator("").setContent(R.id.view3));



        // Uses the review count cached in the post; LoadStatisticsTask redraws the title if the
        // server reports a different count.
        updateCommentTabTitle();


        PostRequest request = new PostRequest();
        // Requires a non-null post by this point, since its id is read directly.
        request.postId = post.getId();
        new LoadStatisticsTask().execute(request);
        return root;
    }



    @Override
    public void onDetach() {
        super.onDetach();

        if (orderList!=null) {
            orderList = null;
        }

        loginUser = null;

        // Clearing post means a LoadStatisticsTask that finishes after detach fails the post !=
        // null check in onPostExecute and changes nothing.
        post = null;
    }

    /**
     * Carries values copied from the fetched post back to the main thread. A status 1 result
     * leaves the counts at zero, and onPostExecute ignores them.
     */
    class PostStatistics {
        int status; //0:success;  1：获取post信息失败
        int likeCount;
        int commentCount;
        int shareCount;
        int orderCount;
        double score;
    }
    class PostRequest {
        int postId;
    }
    class LoadStatisticsTask extends AsyncTask<PostRequest, Integer, PostStatistics> {
        @Override
        protected PostStatistics doInBackground(PostRequest... params) {
            PostRequest request = params[0];

            ArrayList<Post> posts = new ArrayList<Post>();
            try {
                // An ApiException becomes a status 1 result instead of propagating, so
                // onPostExecute receives a result object when the call fails this way.
                Post p = PostApi.getPostStatistics(request.postId);
                PostStatistics result = new PostStatistics();
                result.status = 0;
                result.likeCount = p.getNumLikes();
                // shareCount is filled from getNumReplies here and written back with setNumReplies
                // in onPostExecute, so the pair stays consistent.
                result.shareCount = p.getNumReplies();
                result.commentCount = p.getNumPurchaseReviews();
                result.orderCount = p.getRecentSales();
                result.score = p.getScore();
                return result;
            } catch (ApiException e) {
                Log.e("ProductFragment", "error retrieving post statistic data", e);
                PostStatistics result = new PostStatistics();
                result.status = 1;
                e.toString();
                return result;
            }
        }

        @Override
        protected void onPostExecute(PostStatistics statistics) {
            // Each field is written only when it differs from the cached post, and the title is
            // redrawn only if at least one field changed. Example: cached 5 reviews, fetched 7, so
            // setNumPurchaseReviews(7) runs and the tab reads "产品评论(7)". The score is compared
            // exactly with !=.
            boolean needRedraw = false;
            if (statistics.status == 0 && post != null) {
                if (post.getNumLikes() != statistics.likeCount) {
                    post.setNumLikes(statistics.likeCount);
                    needRedraw = true;
                }
                if (post.getNumReplies() != statistics.shareCount) {
                    post.setNumReplies(statistics.shareCount);
                    needRedraw = true;
                }
                if (post.getNumPurchaseReviews() != statistics.commentCount) {
                    post.setNumPurchaseReviews(statistics.commentCount);
                    needRedraw = true;
                }
                if (post.getRecentSales() != statistics.orderCount) {
                    post.setRecentSales(statistics.orderCount);
                    needRedraw = true;
                }
                if (post.getScore() != statistics.score) {
                    post.setScore(statistics.score);
                    needRedraw = true;
                }
                if (needRedraw) {
                    updateCommentTabTitle();
                }
            }
        }
    }
}
