/*
 * Shows one product post in three tabs (description, seller profile and purchase reviews) under a
 * header banner that slides up at half the scroll speed. onCreate reads the post, an optional user
 * and a chat flag from the Intent's "bundle" extra. When no user is passed, it builds one from the
 * post's poster fields, and getPost and getProvidedUser expose both. switchTab creates each tab's
 * fragment the first time that tab is selected. The bottom bar with the private-message button
 * shows only to viewers other than the poster, and only when chat isn't disabled.
 */
package com.teltania.android.app_core.post.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.BaseAppCompatActivity;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.navigation.LoginNavigator;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.post.fragment.ProductDescriptionFragment;
import com.teltania.android.app_core.post.fragment.PurchaseReviewListFragment;
import com.teltania.android.app_core.post.fragment.UserProfileFragment;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.privatemessager.PrivateMessagerActivity;
import com.teltania.android.app_core.view.KDScrollView;
import com.teltania.android.app_core.provider.PostProvider;
import com.teltania.android.app_core.provider.UserProvider;

public class PostViewTypeProductActivity extends BaseAppCompatActivity implements PostProvider, UserProvider {
    public static String EXTRA_POST="POST";
    public static String EXTRA_USER="USER";
    public static String EXTRA_DISABLE_CHAT = "DISABLE_CHAT";
    Post post;
    User user;
    /**
     * The signed-in user, read once in onCreate; null when no one is logged in, and used here only
     * to decide whether the bottom bar shows.
     */
    User currentUser;

    Button privateMessageButton;
    TabHost tabHost;

    ProductDescriptionFragment descriptionFragment;
    PurchaseReviewListFragment reviewFragment;
    UserProfileFragment sellerFragment;

    ViewGroup bottomLayout;

    @Override
    public Post getPost() {
        return post;
    }

    @Override
    public User getProvidedUser() {
        return user;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller must pass a Bundle under the "bundle" extra that holds at least the post,
        // since the later steps read post without a null check.
        Bundle bundle = getIntent().getBundleExtra("bundle");
        post = bundle.getParcelable(EXTRA_POST);
        user = bundle.getParcelable(EXTRA_USER);
        boolean disableChat = bundle.getBoolean(EXTRA_DISABLE_CHAT, false);

        // With no user passed, the seller is rebuilt from the poster id, nickname and avatar
        // fields carried by the post.
        if (user == null) {
            user = new User();
            user.setUserId(post.getPosterId());
            user.setNickname(post.getPosterNickname());
            user.setAvatar(post.getPosterAvatar());
            user.setAvatarUrl(post.getAvatarUrl());
        }
        currentUser = AppContext.getInstance().getUser();
        setContentView(R.layout.activity_post_view_type_product);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }



        topBanner = findViewById(R.id.layoutTopBanner);

        ImageButton buttonBack = (ImageButton)findViewById(R.id.imageButtonBack);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tabHost = (TabHost) findViewById(R.id.tabhost);
        tabHost.setFocusable(false);
        tabHost.setup();
        // The listener is registered before any tab is added because TabHost selects the first
        // added tab at once. That fires onTabChanged, which loads the description fragment without
        // a tap.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                switchTab(tabId);
            }
        });
        tabHost.addTab(tabHost.newTabSpec("tab1")
                .setIndicator("产品介绍")
                .setContent(R.id.view1));

        tabHost.addTab(tabHost.newTabSpec("tab2")
                .setIndicator("卖家信息")
                .setContent(R.id.view2));

        // The third tab starts with an empty label; updateCommentTabTitle fills it in right after,
        // once all three tab views exist.
        tabHost.addTab(tabHost.newTabSpec("tab3")
                .setIndicator("")
                .setContent(R.id.view3));
        updateCommentTabTitle();

        privateMessageButton = (Button)findViewById(R.id.buttonPM);
        privateMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login is checked at tap time rather than through currentUser, so a login
                // completed after onCreate counts.
                if (AppContext.getInstance().getUser() == null) {
                    Toast.makeText(getApplicationContext(), "请先登录", Toast.LENGTH_SHORT).show();
                    showLoginPrompt();
                    return;
                }

                // The chat partner is always the poster, built from the post's fields, even when a
                // different user came in through the extras.
                User user = new User();
                user.setUserId(post.getPosterId());
                user.setAvatar(post.getPosterAvatar());
                user.setAvatarUrl(post.getAvatarUrl());
                user.setNickname(post.getPosterNickname());

                Intent intent = new Intent(PostViewTypeProductActivity.this, PrivateMessagerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable(PrivateMessagerActivity.EXTRA_POST, post);
                bundle.putParcelable(PrivateMessagerActivity.EXTRA_USER, user);
                bundle.putBoolean(PrivateMessagerActivity.EXTRA_FROM_PRODUCT_PAGE, true);
                intent.putExtra("bundle", bundle);
                startActivity(intent);
            }
        });

        bottomLayout = (ViewGroup)findViewById(R.id.layoutBottom);
        // The bar is hidden for the poster viewing their own product, and for everyone else when
        // DISABLE_CHAT was set. A logged-out viewer counts as someone else.
        if (currentUser == null || currentUser.getUserId() != post.getPosterId()) {
            if (disableChat) {
                bottomLayout.setVisibility(View.GONE);
            } else {
                bottomLayout.setVisibility(View.VISIBLE);
            }
        } else {
            bottomLayout.setVisibility(View.GONE);
        }
        TextView textViewTitle = (TextView)findViewById(R.id.textViewHeaderTitle);
        textViewTitle.setText(post.getAddress());


        KDScrollView scrollView =(KDScrollView)findViewById(R.id.scrollview);
        scrollView.setOnScrollListener(new KDScrollView.OnScrollListener(){
            // Drops repeated callbacks that report the same position.
            int lastScrollY = 0;
            @Override
            public void onScroll(KDScrollView sview, int l, int t, int oldl, int oldt) {
                if(lastScrollY == t || t == oldt) return;
                lastScrollY = t;

                final int headerHeight = topBanner.getHeight();

                
                // scrollOffset moves opposite to the content: scrolling down by 30 px lowers it by
                // 30, and scrolling up by 30 px raises it by 30.
                if (t > oldt) {
                    scrollOffset -= (t - oldt);
                }
                else if (t < oldt) {
                    scrollOffset += (oldt - t);
                }

                // The lowest offset is minus twice the banner height because setTopBannerOffset
                // halves it. With a 200 px banner, miniOffset is -400, which becomes a top margin
                // of -200 and hides the banner fully.
                float miniOffset = (-headerHeight)/0.5f;

                // Capping at 0 keeps the banner from moving below its resting place.
                if (scrollOffset > 0 && t >=0) {
                    scrollOffset = 0;
                } else if (scrollOffset < miniOffset) {
                    scrollOffset = Math.round(miniOffset);
                }

                setTopBannerOffset(scrollOffset);
            }
        });
    }

    public void showLoginPrompt(){
        new LoginNavigator(this).openLogin();
    }

    View topBanner;

    int scrollOffset = 0;

    /**
     * Applies half the offset as the banner's top margin, clamped so it never goes above 0: an
     * offset of -150 gives a margin of -75, and any positive offset gives 0.
     */
    private void setTopBannerOffset(int offset) {
        scrollOffset = offset;
        int top = Math.round(offset *0.5f);
        if (top>0) top=0;
        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(topBanner.getLayoutParams());
        layoutParams.setMargins(0, top, 0, 0);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(layoutParams);
        topBanner.setLayoutParams(params);
    }

    /**
     * Each fragment is created and committed into its tab's container once. Later selections of
     * the same tab find the field already set and leave the fragment as it is.
     */
    void switchTab(String tabId) {
        FragmentTransaction ft = null;
        if ("tab1".equals(tabId)) {
            if(descriptionFragment == null) {
                descriptionFragment = new ProductDescriptionFragment();
                descriptionFragment.setPost(post);
                ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.view1, descriptionFragment);
                ft.commit();
            }
        } else if ("tab2".equals(tabId)) {
            if (sellerFragment == null) {
                sellerFragment = new UserProfileFragment();
                // The seller profile is configured from the post's poster id, not from the user
                // field.
                sellerFragment.configure(post.getPosterId(), false);
                ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.view2, sellerFragment);
                ft.commit();
            }
        } else if ("tab3".equals(tabId)) {
            if (reviewFragment == null) {
                reviewFragment = new PurchaseReviewListFragment();
                reviewFragment.setPost(post);
                ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.view3, reviewFragment);
                ft.commit();
            }
        }
    }

    /**
     * Shows the review count in brackets, capped as 99+: 0 or less gives the bare label, 42 gives
     * (42) and 150 gives (99+). Child index 2 of the tab widget is the third tab, so this must run
     * after all three tabs are added.
     */
    void updateCommentTabTitle() {
        String tab3Text = "购买评论";
        if( post.getNumPurchaseReviews() <=0) {
            tab3Text="购买评论";
        } else if (post.getNumPurchaseReviews() > 99) {
            tab3Text="购买评论(99+)";
        } else {
            tab3Text="购买评论(" + post.getNumPurchaseReviews() + ")";
        }
        View tabView = tabHost.getTabWidget().getChildAt(2);
        TextView tv = (TextView)tabView.findViewById(android.R.id.title);
        tv.setText(tab3Text);

        // The description fragment's score line is refreshed too, but only once that fragment
        // exists.
        if (descriptionFragment != null) {
            descriptionFragment.updateScoreText();
        }
    }


}
