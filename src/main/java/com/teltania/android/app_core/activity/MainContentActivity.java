/*
 * Runs the app's main screen. A splash overlay with progress and retry views stays up until
 * AppHelper calls back through onConfigReady or onDataReady. After that the screen holds a button
 * bar fragment in layoutMainButtons and one content fragment in layoutMainContent. Button bar taps
 * (TabListener) and incoming deep-link URIs both end in the show methods. Each show method swaps
 * the content fragment, picks a slide direction from the current and target tab numbers, and
 * highlights the matching bar index. populateMainFrame must run before any show method, because
 * every one of them calls selectTab on mainButtonsFragment.
 */
package com.teltania.android.app_core.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.AppHelper;
import com.teltania.android.app_core.BaseAppCompatActivity;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.dao.CityDao;
import com.teltania.android.app_core.dialog.CouponCodeDialog;
import com.teltania.android.app_core.dialog.RedpackDialog;
import com.teltania.android.app_core.dialog.SendRedpackDialog;
import com.teltania.android.app_core.model.RedpackShare;
import com.teltania.android.app_core.post.activity.PostViewActivity;
import com.teltania.android.app_core.privatemessager.PrivateMessageManager;
import com.teltania.android.app_core.settings.CitySiteListFragment;
import com.teltania.android.app_core.fragment.MainPrivateMessageFragment;
import com.teltania.android.app_core.settings.MainSettingFragment;
import com.teltania.android.app_core.settings.MainTranslationFragment;
import com.teltania.android.app_core.settings.PrivateMessageHostFragment;
import com.teltania.android.app_core.site.model.City;
import com.teltania.android.app_core.task.UserPointQueryTask;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.view.SnowView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class MainContentActivity extends BaseAppCompatActivity implements  PrivateMessageHostFragment.TabListener,
        AppHelper.ReadyCallback {
    View splashLayout;
    View initProgressLayout;
    View initRetryLayout;
    Button retryButton;
    /**
     * Content tab now shown: 0 before any content, 1 city list, 2 translation, 3 private messages,
     * 4 settings. Each show method compares it with its own number to skip replacing a fragment
     * that is already shown, then stores that number.
     */
    int currentTab = 0;
    CouponCodeDialog redpackDialog = null;
    /**
     * Created once in populateMainFrame and reused on later calls; onNewIntent treats non-null as
     * proof that the main frame is built.
     */
    PrivateMessageHostFragment mainButtonsFragment = null;

    /**
     * Last city list fragment committed; showCityFragment reuses it to switch city in place while
     * tab 1 is current.
     */
    CitySiteListFragment cityFragment = null;


    public MainContentActivity() {
        super("MainContentActivity");
    }

    @Override
    public void onAccountSelected() {
        showAccountTab();
    }


    @Override
    public void onBackPressed() {
        Logger.debug("MainContentActivity", "onBackPressed");
        // Sends the task to the background instead of finishing, so the activity and its fragments
        // survive a back press.
        moveTaskToBack(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug("MainContentActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_content);

        splashLayout = findViewById(R.id.layoutSplash);
        initProgressLayout = (View) findViewById(R.id.layoutAppInitInProgress);
        initRetryLayout = (View) findViewById(R.id.layoutAppInitRetry);
        retryButton = (Button) findViewById(R.id.buttonAppInitRetry);
        // Retry swaps the retry view for the progress view and reloads; the outcome arrives
        // through onConfigReady or onDataReady.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initProgressLayout.setVisibility(View.VISIBLE);
                initRetryLayout.setVisibility(View.GONE);
                AppHelper.loadSplashData(MainContentActivity.this);
            }
        });
        // Fast path: with privacy accepted and cities cached, the splash is skipped and the
        // launching intent is routed at once with first=true, so the base fragment goes in without
        // animation. On the slow path the launching intent's data is not handled here.
        if (AppHelper.isPrivacyAccepted() && AppHelper.hasCachedCities()) {
            populateMainFrame();
            handleIntent(true, getIntent());
        } else {
            splashLayout.setVisibility(View.VISIBLE);
            initProgressLayout.setVisibility(View.VISIBLE);
            initRetryLayout.setVisibility(View.GONE);
            AppHelper.loadSplashData(MainContentActivity.this);
        }

        ViewGroup baseLayout = (ViewGroup)findViewById(R.id.layoutBase);
        Calendar.getInstance();
        IntentFilter filter = new IntentFilter("ACTION_REPROT_POINT_AWARD_RECEIVED");


        // Registered with the local broadcast manager on the same instance that onDestroy
        // unregisters.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(awardReceiver, filter);

        UserPointQueryTask.start(null);
        String message = "我们需要使用您手机的定位功能以便帮您自动找到距离您最近的景点， 请在设置中打开相应权限";
        // Request code 1034 must match the first case in onRequestPermissionsResult.
        AppContext.getInstance().getSyncManager().requestLocationPermission(MainContentActivity.this, message,
                1034);
        AppContext.getInstance().getApp().attachActivity(this);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Each case checks only the first grant result; an empty results array, as from a
        // cancelled request, is treated as a denial.
        switch (requestCode) {
            case 1034: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Location granted: ask for one low-power update.
                    AppContext.getInstance().getSyncManager().requestSingleLowPowerUpdate();
                }

                return;
            }
            // For 1035 and 1036 a grant needs no action here; only a denial shows a toast.
            case 1035: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    Toast.makeText(this, "无法进行录音， 请在设置中打开麦克风权限", Toast.LENGTH_SHORT ).show();

                }

                return;
            }
            case 1036: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    Toast.makeText(this, "对不起，没有权限访问您的相机, 如需使用此功能， 请去设置中打开相机权限", Toast.LENGTH_SHORT ).show();

                }

                return;
            }
        }

    }


    @Override
    protected void onDestroy() {
        Logger.debug("MainContentActivity", "onDestroy");
        // Unregistered before super.onDestroy so no broadcast reaches a destroyed activity.
        if (awardReceiver != null) {
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(awardReceiver);
        }

        super.onDestroy();
        // Both fields start null, so each is checked before it is stopped.
        if (timer != null) {
            timer.cancel();
        }
        if (snowView != null)
            snowView.stop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.debug("MainContentActivity", "onNewIntent");
        super.onNewIntent(intent);

        // A new intent is only routed once privacy is accepted and the button bar exists;
        // otherwise the splash load starts again and the intent's data is not handled.
        if (AppHelper.isPrivacyAccepted() && mainButtonsFragment != null) {
            handleIntent(false, intent );
        } else {
            splashLayout.setVisibility(View.VISIBLE);
            initProgressLayout.setVisibility(View.VISIBLE);
            initRetryLayout.setVisibility(View.GONE);
            AppHelper.loadSplashData(MainContentActivity.this);
        }
    }

    @Override
    protected void onResume() {
        Logger.debug("MainContentActivity", "onResume");
        super.onResume();
        if (snowView != null)
            snowView.start();
    }

    /**
     * Shows the given text in a RedpackDialog; used for the decoded redpack deep-link text.
     */
    void showMessage(String message) {
          RedpackDialog.create(this, message);
    }

    @Override
    public void onMessageSelected() {
        showMessageTab();
    }

    void openCityPage(ArrayList<String> cityList) {

        if (cityList != null && cityList.size() > 0) {
            String scheme = getString(R.string.app_scheme) + "://" + getString(R.string.data_host_city) + "/" + cityList.get(0);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(scheme));
            this.startActivity(intent);

        }


    }
    /**
     * The dialog and its listener are built on the first call only; later calls show the same
     * instance again.
     */
    void showRedpackDialog() {
        if (redpackDialog == null) {
                redpackDialog = new CouponCodeDialog(this, new CouponCodeDialog.ActivateListener() {
                    @Override
                    public void onCities(ArrayList<String> cityList) {
                        openCityPage(cityList);
                    }

                    @Override
                    public void onRedpack(RedpackShare redpack) {
                        // The share dialog opens only for a non-null redpack with at least one
                        // URL.
                        if (redpack != null && !redpack.isBothUrlsEmpty()) {
                            SendRedpackDialog.create(MainContentActivity.this, redpack);
                        }
                    }

                    @Override
                    public void onPoints(int points) {
                        // The %1$d slot takes the redeemed count, so 50 points gives a message
                        // containing 50.
                        RedpackDialog.create(MainContentActivity.this, String.format("成功兑换%1$d袋币", points));
                    }
                });
        }

        redpackDialog.show();
    }

    @Override
    public void onAudioSelected() {
        showHomeFragment();
    }

    @Override
    public void onTranslateSelected() {
        showDiscoverTab();
    }

    @Override
    public void onDataReady() {
        // Builds the frame, then puts in the city list without animation as the first content.
        populateMainFrame();
        showCityFragment(null, true);

    }

    /**
     * Without privacy acceptance or stored cities the progress view is swapped for the retry
     * button, whose handler runs the load again.
     */
    @Override
    public void onConfigReady() {
        if (AppHelper.isPrivacyAccepted() && AppHelper.hasCachedCities()) {
            populateMainFrame();
            showCityFragment(null, true);
        } else {
            initProgressLayout.setVisibility(View.GONE);
            initRetryLayout.setVisibility(View.VISIBLE);
        }
    }

    void showHomeFragment() {
        showCityFragment(null, false);
    }

    /**
     * While tab 1 is current and a city fragment exists, no transaction runs: a non-null city is
     * switched in place, and a null city changes nothing. Otherwise a new fragment is committed,
     * with the city passed under "CITY" when given and sliding only when first is false. Either
     * way the tab ends as 1 and bar index 0 is selected.
     */
    void showCityFragment(City city, boolean first) {

        if (currentTab == 1 && cityFragment != null) {
            if (city != null) {
                cityFragment.switchCity(city, 0);
            }
        } else {
            CitySiteListFragment fragment = new CitySiteListFragment();
            Bundle args = new Bundle();
            if (city != null) {
                args.putParcelable("CITY", city);
            }
            fragment.setArguments(args);
            FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
            if (!first) {
                ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);

            }
            ft.replace(R.id.layoutMainContent, fragment);
            ft.commit();
            cityFragment = fragment;
        }
        currentTab = 1;
        mainButtonsFragment.selectTab(0);
    }

    void showMessageTab() {
        // A fragment is built on every call but committed only when the tab changes; coming from
        // settings (4) it slides in from the left, from any other tab from the right.
        Fragment fragment = new MainPrivateMessageFragment();
        if (currentTab != 3) {
            fragment.setArguments(new Bundle());
            FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
            if (currentTab == 4)
                ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
            else
                ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
            ft.replace(R.id.layoutMainContent, fragment);
            ft.commit();
        }
        currentTab = 3;
        mainButtonsFragment.selectTab(1);
    }

    void showAccountTab() {
        // Settings always slides in from the right, since no other tab is treated as lying to its
        // right.
        Fragment fragment = new MainSettingFragment();
        if (currentTab != 4) {
            fragment.setArguments(new Bundle());
            FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);

            ft.replace(R.id.layoutMainContent, fragment);
            ft.commit();
        }
        currentTab = 4;
        mainButtonsFragment.selectTab(2);
    }

    void showDiscoverTab() {
        // Coming from the city list (1) it slides in from the right; from any other tab it slides
        // in from the left.
        Fragment fragment = new MainTranslationFragment();
        if (currentTab != 2) {
            fragment.setArguments(new Bundle());
            FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
            if (currentTab == 1)
                ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
            else
                ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);

            ft.replace(R.id.layoutMainContent, fragment);
            ft.commit();
        }
        currentTab = 2;
        mainButtonsFragment.selectTab(3);
    }

    /**
     * Routes on the URI host. first is true only when called from onCreate; it makes the redpack
     * and post branches commit a base city fragment before showing a dialog or starting another
     * activity. Without URI data the city list is shown instead.
     */
    void handleIntent(boolean first, Intent intent) {
        Uri uri = intent.getData();


        if (uri != null) {

            // Redpack links need flag 2. The last path segment is URL-decoded, for example "a%20b"
            // becomes "a b", shown in a dialog, and then the points query is started again.
            if (getString(R.string.data_host_redpack).equals(uri.getHost())
                    && AppContext.getInstance().isFlagSet(2)) {
                if (first) {
                    showCityFragment(null, true);
                }
                String message = uri.getLastPathSegment();
                if (message != null) {
                    message = URLDecoder.decode(message);
                    showMessage(message);
                }
                UserPointQueryTask.start(null);

            } else if (getString(R.string.data_host_privatemessage).equals(uri.getHost())
                    && AppContext.getInstance().isFlagSet(2) && AppContext.getInstance().isFlagSet(1)) {
                // Needs both flags 2 and 1; opens the message tab and asks the manager to refresh.
                showMessageTab();

                PrivateMessageManager.getInstance().refresh();

            } else if (getString(R.string.data_host_city).equals(uri.getHost())) {
                City city = null;
                String lastSegment = uri.getLastPathSegment();
                // A digits-only segment is looked up as an id. If it overflows int, for example
                // "99999999999", parseInt throws and the segment is looked up as a title instead.
                // An empty segment leaves city null, and the default city list is shown.
                if (!TextUtils.isEmpty(lastSegment)) {
                    if (TextUtils.isDigitsOnly(lastSegment)) {
                        int id = -1;
                        try {
                            id = Integer.parseInt(lastSegment);

                            city = CityDao.findCityById(id);
                        } catch (Exception e) {
                            city = CityDao.findCityByTitle(lastSegment);
                        }
                    } else {
                        city = CityDao.findCityByTitle(lastSegment);
                    }
                }
                showCityFragment(city, true);

            }  else if ("post".equals(uri.getHost())) {

                if (first) {
                    showCityFragment(null, true);
                }

                // May be null when the URI has no path; it is passed on to PostViewActivity as
                // POST_GUID regardless.
                String postGuid = uri.getLastPathSegment();

                Intent i = new Intent(this, PostViewActivity.class);
                i.putExtra("POST_GUID", postGuid);
                startActivity(i);

            }
        }
        else {
            showCityFragment(null, true);
            // The coupon dialog appears only while the official-package flag is set, and the flag
            // is cleared straight after, so it shows once.
            if (AppContext.getInstance().isOfficialPackage()) {
                showRedpackDialog();
                AppContext.getInstance().setOfficialPackage(false);
            }

        }

    }
    class PointAwardReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getAction();
        }

    }
    PointAwardReceiver awardReceiver = new PointAwardReceiver();

    /**
     * Hides all three overlay views. The button bar is created and set to index 0 only once, but
     * the replace runs on every call, so a repeat call re-attaches the same fragment instance.
     */
    void populateMainFrame() {
        Logger.debug("MainContentActivity", "populateMainFrame");
        initRetryLayout.setVisibility(View.GONE);
        initProgressLayout.setVisibility(View.GONE);
        splashLayout.setVisibility(View.GONE);
        if (mainButtonsFragment == null) {
            mainButtonsFragment = new PrivateMessageHostFragment();
            mainButtonsFragment.setTabListener(this);
            mainButtonsFragment.selectTab(0);
        }
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.layoutMainButtons, mainButtonsFragment);
        ft.commit();

    }
    Timer timer = null;
    SnowView snowView = null;
}
