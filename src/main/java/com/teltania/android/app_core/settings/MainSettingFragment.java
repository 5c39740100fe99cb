/*
 * Builds and runs the settings screen. onCreateView inflates the layout, shows or hides each entry
 * based on app flags, whether a market is found and the package name, and wires each click to an
 * activity, dialog or web page. Account state is drawn by refreshUserInfo, which rereads the user,
 * stored points and commission. It is called from view setup, the points query callbacks, the code
 * dialog, several activity results and a local login-expired broadcast. Activities started for a
 * result use request codes 1, 3, 4, 5 and 6, and onActivityResult turns returned city data into a
 * city deep link.
 */
package com.teltania.android.app_core.settings;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.AppHelper;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.activity.AccountActivity;
import com.teltania.android.app_core.activity.LocationDebugActivity;
import com.teltania.android.app_core.activity.LoginActivity;
import com.teltania.android.app_core.activity.MobileCouponActivateActivity;
import com.teltania.android.app_core.album.MyAlbumActivity;
import com.teltania.android.app_core.dialog.CouponCodeDialog;
import com.teltania.android.app_core.dialog.DialogFactory;
import com.teltania.android.app_core.dialog.RedpackDialog;
import com.teltania.android.app_core.dialog.SendRedpackDialog;
import com.teltania.android.app_core.imageloader.ImageLoader;
import com.teltania.android.app_core.task.UserPointQueryTask;
import com.teltania.android.app_core.map.MapTrackerActivity;
import com.teltania.android.app_core.model.PointStatementStore;
import com.teltania.android.app_core.model.RedpackShare;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.qr.ActivateCodeActivity;
import com.teltania.android.app_core.share.SharePopup;
import com.teltania.android.app_core.user.DefaultAvatarSource;
import com.teltania.android.app_core.util.AppMarketHelper;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.util.PermissionUtils;
import com.teltania.android.app_core.util.WebNavigator;
import com.teltania.android.app_core.site.activity.PointPurchaseActivity;
import com.teltania.android.app_core.site.activity.PurchasedActivity;
import com.teltania.android.app_core.site.activity.SiteDownloadedActivity;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the points query listener so the UserPointQueryTask started at the end of
 * onCreateView can report back to this fragment.
 */
public class MainSettingFragment extends Fragment implements UserPointQueryTask.UserPointQueryListener {

    //二维码扫描
    void openQrScanner() {
        // The permission check runs with request code 1036 and a rationale message; the scanner
        // starts only when it returns true, so without camera permission this method starts
        // nothing.
        boolean ret = PermissionUtils.checkPermission(getActivity(), Manifest.permission.CAMERA, "我们需要访问您手机的摄像头权限以便进行二维码扫描， 请在设置中打开相应权限", 1036);
        if (ret) {
            // Request code 4 routes the scanner's result to the QR branch of onActivityResult,
            // which opens the first returned city.
            startActivityForResult(new Intent(getActivity(), ActivateCodeActivity.class), 4);
        }
    }

    //打开城市
    void openCityFromList(ArrayList<String> cityList) {
            // A null or empty list is ignored; otherwise only the first city is used, even when
            // several were activated.
            if (cityList != null && cityList.size()>0) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // The deep link is the app scheme, "://", the city host, "/" and the city name, so
                // a list starting with Hangzhou yields a URI shaped like
                // <scheme>://<host>/Hangzhou, which goes out as an ACTION_VIEW intent.
                i.setData(Uri.parse(getContext().getString(R.string.app_scheme)+"://"+getContext().getString(R.string.data_host_city)+"/"+cityList.get(0)));
                startActivity(i);
            }
    }

    void openAccount() {
        Intent i = new Intent(getContext(), AccountActivity.class);
        // Request code 5 makes onActivityResult call refreshUserInfo on return, whatever result
        // code the account screen sets.
        startActivityForResult(i,5);
    }

    void refreshUserInfo() {
        // Does nothing when flag 2 is off; in that case onCreateView has already hidden the login,
        // account and album views.
        if (AppContext.getInstance().isFlagSet(2)) {
            User user = AppContext.getInstance().getUser();
            // With no signed-in user only the login entry is shown; with a user, the account block
            // and album entry replace it.
            if (user == null) {
                loginLayout.setVisibility(View.VISIBLE);
                accountLayout.setVisibility(View.GONE);
                albumItem.setVisibility(View.GONE);
            } else {
                loginLayout.setVisibility(View.GONE);
                accountLayout.setVisibility(View.VISIBLE);
                albumItem.setVisibility(View.VISIBLE);
                nickView.setText(AppContext.getInstance().getUser().getDisplayName());
                // The avatar is loaded at 100 by 100 with no animation or rotation, and skipCache
                // bypasses the cache so each refresh loads the image again rather than reusing a
                // cached copy.
                ImageLoader.LoadOptions options = new ImageLoader.LoadOptions();
                options.skipCache = true;
                options.width = 100;
                options.height = 100;
                options.animate=false;
                options.rotation = 0;
                ImageLoader.getInstance().loadWithOptions(avatarView, new DefaultAvatarSource(), null, options);
            }
            //显示袋币
            int points = AppContext.getInstance().getPrefs().getTimedPair().first + PointStatementStore.getInstance().getPendingPoints(user);
            float commission = AppContext.getInstance().getPrefs().getFloatA();   //佣金
            // The total is the first value of the stored timed pair plus the points still pending
            // for this user, where user may be null; for example 30 stored and 5 pending display
            // as 35.
            pointView.setText(String.format("您有%1$d袋币", points));
            // Zero or negative points, or a signed-in user, hide the anonymous-device line. Any
            // other positive count shows it with the same number as pointView.
            if (points <= 0 || user != null) {
                pointAnonymousView.setVisibility(View.GONE);
            } else {
                pointAnonymousView.setVisibility(View.VISIBLE);
                pointAnonymousView.setText(String.format("本设备有%1$d袋币\n登录后会自动关联到您的账户", points));
                pointAnonymousView.setVisibility(View.VISIBLE);
            }
            // Commission is shown only when positive; Math.round of commission times 100, divided
            // by 100f, keeps two decimals, so 3.456 becomes 345.6, rounds to 346 and displays as
            // 3.46.
            if (commission > 0) {
                commissionView.setText("推广金：" + Math.round(commission * 100) / 100f+"元(满100可提现)");
                commissionView.setVisibility(View.VISIBLE);
            } else {
                commissionView.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Root layout, used as the anchor when the share popup is shown.
     */
    private View mainLayout;
    /**
     * Account views bound in onCreateView and written by refreshUserInfo; they stay null until
     * onCreateView has run, so refreshUserInfo must not run before then.
     */
    private View loginLayout;
    private View accountLayout;
    private View albumItem;
    private ImageView avatarView;
    private TextView nickView;
    private TextView pointView;
    private TextView commissionView;
    private TextView pointAnonymousView;

    /**
     * Built on the first tap of the code entry and reused afterwards, so the dialog and its
     * listener are created once per fragment instance.
     */
    private CouponCodeDialog codeDialog = null;

    /**
     * The user, points and commission passed in are not used; refreshUserInfo rereads the values
     * from prefs and PointStatementStore.
     */
    @Override
    public void onPointsLoaded(User user, int points, float commission) {
        refreshUserInfo();
    }

    @Override
    public void onPointsFailed(User user) {
        // A failed query still refreshes, so the screen shows whatever values are already stored
        // locally.
        refreshUserInfo();
    }




    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Login result (code 1): only a result code of 1 triggers a refresh; any other result
        // leaves the screen as it was.
        if (requestCode == 1) {
            if (resultCode==1) {
                Log.d("MainSettingFragment", "Activity Login Finish with code:"+resultCode);
                refreshUserInfo();
            }
        } else if (requestCode == 6) { //已购买的返回
            // Purchased list result (code 6): result code 100 brings CITY_TITLE in the returned
            // intent, which is opened with the same deep link format as openCityFromList.
            if (resultCode == 100) {
                String cityTitle = data.getStringExtra("CITY_TITLE");
                Logger.log("MainSettingFragment", "open city:"+cityTitle);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(getContext().getString(R.string.app_scheme)+"://"+getContext().getString(R.string.data_host_city)+"/"+cityTitle));
                startActivity(i);
            }
        } else if (requestCode == 3) {//手机券激活返回
            // Mobile coupon result (code 3) is acted on when the result code is 0 and an intent
            // was returned; the first entry of CITY_LIST is then opened.
            if (resultCode ==0 && data != null) {
                ArrayList<String> cityList = data.getStringArrayListExtra("CITY_LIST");
                if (cityList != null && cityList.size()>0) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(getContext().getString(R.string.app_scheme)+"://"+getContext().getString(R.string.data_host_city)+"/"+cityList.get(0)));
                    startActivity(i);
                }
            }
        } else if (requestCode == 4) { //二维码返回
            // QR scanner result (code 4) needs RESULT_OK and then opens the first entry of
            // CITY_LIST, the same way openCityFromList does.
            if (resultCode == Activity.RESULT_OK )  {
                ArrayList<String> cityList = data.getStringArrayListExtra("CITY_LIST");
                if (cityList != null && cityList.size()>0) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(getContext().getString(R.string.app_scheme)+"://"+getContext().getString(R.string.data_host_city)+"/"+cityList.get(0)));
                    startActivity(i);
                }
            }
        } else if (requestCode == 5) { //账户管理返回
            // Account result (code 5) refreshes for any result code.
            refreshUserInfo();
        }
        Log.d("MainSettingFragment", "onActivityResult");
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("MainSettingFragment", "onCreate");
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Case-insensitive package name check; when it matches, the feedback, QR and code group,
        // and review entries are hidden further down.
        final boolean isSoltourApp = AppContext.getInstance().getApp().getPackageName().equalsIgnoreCase("com.teltania.android.app_soltour");

        Log.d("MainSettingFragment", "onCreateView");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_main_setting, container, false);
        Log.d("MainSettingFragment", "Activity onCreate");
        mainLayout = view.findViewById(R.id.layoutMain);
        // Downloaded sites open without a result, while the purchased list below uses request code
        // 6 so a city chosen there can be opened on return.
        ViewGroup downloadedItem = view.findViewById(R.id.linearLayoutDownloaded);
        downloadedItem.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), SiteDownloadedActivity.class);
                startActivity(i);
            }
        });
        ViewGroup  purchasedItem= view.findViewById(R.id.settingItemPurchased);
        purchasedItem.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), PurchasedActivity.class);
                startActivityForResult(i, 6);
            }
        });

        //客服帮助
        ViewGroup clientServiceItem= view.findViewById(R.id.settingClientService);
        clientServiceItem.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The dialog title shows the support account id from R.string.weixin; the open
                // button is added only when the Weixin SDK reports its app as installed, otherwise
                // the dialog from DialogFactory is shown as is.
                AlertDialog alertDialog = DialogFactory.createOkDialog(getActivity());
                alertDialog.setTitle(String.format("如需客服帮助，请添加行知旅伴官方客服微信: %1$s", getContext().getString(R.string.weixin)));

                IWXAPI wxApi = WXAPIFactory.createWXAPI(AppContext.getInstance().getApp(), "YOUR_WEIXIN_APP_ID");
                if (wxApi.isWXAppInstalled()) {
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "打开微信", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Before launching, the installed packages are scanned for
                            // com.tencent.mm. On the first match the account id is copied to the
                            // clipboard and a toast is shown. The launcher activity is then
                            // started in a new task and the loop stops.
                            boolean isWeixinInstalled = false;
                            List<PackageInfo> packages = getContext().getPackageManager().getInstalledPackages(0);
                            if (packages != null) {
                                for (int i = 0; i < packages.size(); i++) {
                                    PackageInfo packageInfo = packages.get(i);
                                    String packageName = packageInfo.packageName;
                                    if (packageName.equals("com.tencent.mm")) {
                                        isWeixinInstalled = true;
                                        ClipboardManager clipboard = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("plain text", getResources().getString(R.string.weixin));
                                        clipboard.setPrimaryClip(clip);
                                        Toast.makeText(getActivity(), "正在打开微信，请稍后", Toast.LENGTH_SHORT).show();
                                        //已安装微信，打开微信
                                        Intent intent = new Intent();
                                        ComponentName cmp = new ComponentName("com.tencent.mm","com.tencent.mm.ui.LauncherUI");
                                        intent.setAction(Intent.ACTION_MAIN);
                                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.setComponent(cmp);
                                        startActivity(intent);
                                        break;
                                    }
                                }
                            }
                            // Reached when the scan finds no match, for example if the app was
                            // removed after the dialog was built.
                            if (!isWeixinInstalled) {
                                Toast.makeText(getContext(), "您的手机没有安装微信", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }

                alertDialog.show();
            }
        });

        //意见反馈
        View settingItemFeedback = view.findViewById(R.id.settingItemFeedback);
        // Hidden for the package matched above; otherwise the entry opens the feedback URL through
        // WebNavigator.
        if (isSoltourApp) {
            settingItemFeedback.setVisibility(View.GONE);
        } else {
            settingItemFeedback.setVisibility(View.VISIBLE);
            settingItemFeedback.setClickable(true);
            settingItemFeedback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebNavigator.openWeb(getContext(), "意见反馈", getResources().getString(R.string.url_feedback));
                }
            });

        }

        View labItem = view.findViewById(R.id.settingLab);

        labItem.setVisibility(View.GONE);
        labItem.setClickable(true);
        labItem.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), PointPurchaseActivity.class);
                startActivity(i);
            }
        });
        View mapItem = view.findViewById(R.id.settingMap);
        mapItem.setClickable(true);
        mapItem.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), MapTrackerActivity.class);
                startActivity(i);
            }
        });
        mapItem.setVisibility(View.GONE);

        //版权说明
        View copyrightItem = view.findViewById(R.id.settingItemCopyright);
        copyrightItem.setClickable(true);
        copyrightItem.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                WebNavigator.openWeb(getContext(), "版权声明", getResources().getString(R.string.url_copyright));
            }
        });

        //关于我们
        View aboutusItem = view.findViewById(R.id.settingItemAboutUs);
        aboutusItem.setClickable(true);
        aboutusItem.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                WebNavigator.openWeb(getContext(), "关于我们", getResources().getString(R.string.url_aboutus));
            }
        });

        //分享
        View shareSettingItem = view.findViewById(R.id.settingShare);
            // Sharing is offered only when flag 10 is set; showEmail is passed to each SharePopup
            // built on click.
            final boolean showEmail = true;
            if (AppContext.getInstance().isFlagSet(10)) {
            shareSettingItem.setVisibility(View.VISIBLE);
            shareSettingItem.setClickable(true);
            shareSettingItem.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    SharePopup sharePopup = new SharePopup(getActivity(), showEmail);
                    String content = getResources().getString(R.string.app_name);

                    User user = AppContext.getInstance().getUser();
                    // The share link gets ?stoken= plus the share token only for a signed-in user
                    // with a non-empty token; other shares use the bare address.
                    String url = "http://m.app.example/";
                    if (user != null) {
                        if (!TextUtils.isEmpty(user.getTokenShare())) {
                            url += "?stoken="+user.getTokenShare();
                        }
                    }
                    String title1 = content + ":"+"景点语音讲解APP";
                    String text1 = "离线播放,自动定位,真人配音,带您聆听景点背后的故事";

                    // Every share text starts from the app name resource; the download line and
                    // the two arguments after it carry the link built above.
                    sharePopup.setShareContent(title1, text1, String.format("%s:景点语音讲解APP,离线播放,自动定位,真人配音", content),
                            title1, text1, title1, "离线播放,自动定位,真人配音",
                            String.format("%s,景点语音讲解APP,离线播放,自动定位,真人配音,带您聆听景点背后的故事 @行知旅伴App", content),
                            String.format("我正在使用%s,景点语音讲解APP,离线播放,自动定位,真人配音,强烈推荐,点击下载 %s", content, url),
                            url, url, null, "");

                    // The popup is anchored to the root layout at the bottom of the screen.
                    sharePopup.showAtLocation(mainLayout, Gravity.BOTTOM, 0, 0);
                }
            });
        } else {
            shareSettingItem.setVisibility(View.GONE);
        }

        //账户
        loginLayout = view.findViewById(R.id.layoutLogin);
        // These bindings must come before the first refreshUserInfo call below, since that method
        // writes to these views without null checks.
        accountLayout = view.findViewById(R.id.layoutAccount);
        albumItem = view.findViewById(R.id.settingItemAlbum);
        pointView = (TextView)view.findViewById(R.id.textViewPoint);
        commissionView = (TextView)view.findViewById(R.id.textViewCommission);
        // Commission starts hidden until refreshUserInfo finds a positive value.
        commissionView.setVisibility(View.GONE);
        nickView = (TextView)view.findViewById(R.id.textViewNick);
        avatarView = (ImageView)view.findViewById(R.id.imageViewAvatar);
        pointAnonymousView = (TextView)view.findViewById(R.id.textViewPointAnonymous);
        // With flag 2 off the whole account section is hidden and refreshUserInfo is not called.
        // With it on, login uses request code 1, the account block goes through openAccount and
        // the album opens directly.
        if (AppContext.getInstance().isFlagSet(2)) {
            loginLayout.setClickable(true);
            loginLayout.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getContext(), LoginActivity.class);
                    startActivityForResult(i, 1);
                }
            });
            accountLayout.setClickable(true);
            accountLayout.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    openAccount();
                }
            });
            albumItem.setClickable(true);
            albumItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getContext(), MyAlbumActivity.class);
                    startActivity(i);
                }
            });
            refreshUserInfo();
        } else {
            accountLayout.setVisibility(View.GONE);
            loginLayout.setVisibility(View.GONE);
            albumItem.setVisibility(View.GONE);

        }

        View groupScanQrItem = view.findViewById(R.id.settingItemGroupScanQR);
        // For the matched package the QR scan, code and mobile coupon entries are hidden as a
        // group; otherwise the scan and code entries are shown.
        if (isSoltourApp) {
            groupScanQrItem.setVisibility(View.GONE);
        } else {
            groupScanQrItem.setVisibility(View.VISIBLE);
            View scanQrItem = view.findViewById(R.id.settingItemScanQR);
            scanQrItem.setClickable(true);
            scanQrItem.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    openQrScanner();
                }
            });

            View codeItem = view.findViewById(R.id.settingItemCode);
            codeItem.setVisibility(View.VISIBLE);
            codeItem.setClickable(true);
            codeItem.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {

                    // Lazy creation: the listener sends activated cities to openCityFromList, red
                    // packets to SendRedpackDialog and redeemed points to a refresh plus a success
                    // dialog.
                    if (codeDialog == null) {
                        codeDialog = new CouponCodeDialog(getActivity(), new CouponCodeDialog.ActivateListener(){
                            @Override
                            public void onCities(ArrayList<String> cities) {
                                openCityFromList(cities);
                            }

                            @Override
                            public void onRedpack(RedpackShare redpack) {
                                if (redpack != null) {
                                    // A red packet dialog is shown only when the packet is
                                    // non-null and at least one of its URLs is set.
                                    if (!redpack.isBothUrlsEmpty()) {
                                        SendRedpackDialog.create(getActivity(), redpack);
                                    }

                                }
                            }

                            @Override
                            public void onPoints(int points) {
                                refreshUserInfo();
                                // The message carries the redeemed amount; with 20 points it reads
                                // 成功兑换20袋币.
                                RedpackDialog.create(getActivity(), String.format("成功兑换%1$d袋币", points));
                            }
                        });
                    }
                    codeDialog.show();
                }
            });

            View mobileCouponItem = view.findViewById(R.id.settingItemMobileCoupon);
            View mobileCouponItemDivider = view.findViewById(R.id.dividerMobileCoupon);

            // The mobile coupon entry and its divider appear only with flag 15; its screen reports
            // back under request code 3.
            if (AppContext.getInstance().isFlagSet(15)) {
                mobileCouponItem.setVisibility(View.VISIBLE);
                mobileCouponItemDivider.setVisibility(View.VISIBLE);
                mobileCouponItem.setClickable(true);
                mobileCouponItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(getActivity(), MobileCouponActivateActivity.class);
                        startActivityForResult(i, 3);
                    }
                });
            } else {
                mobileCouponItem.setVisibility(View.GONE);
                mobileCouponItemDivider.setVisibility(View.GONE);
            }
        }
        //我要好评
        if (AppMarketHelper.detectAvailableMarket()) {
            if (isSoltourApp) {
                View divider = view.findViewById(R.id.settingItemReviewDivider);
                divider.setVisibility(View.GONE);
                View item = view.findViewById(R.id.settingItemReview);
                item.setVisibility(View.GONE);
            } else {
                View divider = view.findViewById(R.id.settingItemReviewDivider);
                divider.setVisibility(View.VISIBLE);
                View item = view.findViewById(R.id.settingItemReview);
                item.setVisibility(View.VISIBLE);
                item.setClickable(true);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppMarketHelper.openMarket(getActivity());
                    }
                });
            }
        } else {
            View divider = view.findViewById(R.id.settingItemReviewDivider);
            divider.setVisibility(View.GONE);
            View item = view.findViewById(R.id.settingItemReview);
            item.setVisibility(View.GONE);
        }

        // Hidden debug entry: ten ACTION_DOWN touches on this image, each within 500 ms of the one
        // before, open LocationDebugActivity.
        View hiddenView = view.findViewById(R.id.imageViewHidden);
        hiddenView.setOnTouchListener(new View.OnTouchListener() {
            // State lives in the listener instance, so the count carries across touches on this
            // view and starts at zero for each new view.
            int touchCount = 0;
            long lastTapTime = 0;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    //两次点击间隔需小于500ms
                    if (System.currentTimeMillis() - lastTapTime < 500 || lastTapTime == 0) {
                        // The first touch counts because lastTapTime is 0; each later one counts
                        // only if it comes within 500 ms of the previous stamp.
                        touchCount++;
                        lastTapTime = System.currentTimeMillis();
                    } else {
                        // A slow touch resets the count to zero; the stamp taken after this block
                        // then records its time, so the next quick touch counts as 1.
                        touchCount = 0;
                        lastTapTime = 0;
                    }
                    // Trace: touches at 0, 300, 600 and so on up to 2700 ms reach a count of 10 on
                    // the tenth touch, open the debug screen and reset both counters.
                    if (touchCount >= 10) {
                        //打开调试界面
                        Intent i = new Intent(getContext(), LocationDebugActivity.class);
                        startActivity(i);
                        touchCount = 0;
                        lastTapTime = 0;
                    }
                    lastTapTime = System.currentTimeMillis();
                }
                // Returning true consumes every touch event on this view.
                return true;
            }
        });

        TextView versionTextView = (TextView)view.findViewById(R.id.textViewVersion);
        // Shows the version name supplied by AppHelper.
        versionTextView.setText(AppHelper.getVersionName());

        //发起查询用户账户请求
        UserPointQueryTask.start(MainSettingFragment.this);
        // The points query started just above reports to this fragment. The receiver listens on
        // the local broadcast manager for ACTION_USER_LOGIN_EXPIRED and stays registered until
        // onDestroyView, so each onCreateView has a matching unregister.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_USER_LOGIN_EXPIRED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loginExpiredReceiver,filter);
        return view;
    }



    /**
     * This lifecycle override and the others below except onDestroyView only log and call the
     * superclass.
     */
    @Override
    public void onDestroy() {
        Log.d("MainSettingFragment", "onDestroy");
        super.onDestroy();
    }


    @Override
    public void onDestroyView() {
        Log.d("MainSettingFragment", "onDestroyView");
        // Unregistering here pairs with the registration in onCreateView; the field is set when
        // the fragment is constructed, so the check always passes.
        if (loginExpiredReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loginExpiredReceiver);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Log.d("MainSettingFragment", "onDetach");
        super.onDetach();
    }

    @Override
    public void onPause() {
        Log.d("MainSettingFragment", "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d("MainSettingFragment", "onResume");
        super.onResume();
    }


    /**
     * Reacts only to the login-expired action and redraws the account section, which shows the
     * login entry again when AppContext holds no user.
     */
    class LoginExpiredReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_USER_LOGIN_EXPIRED".equals(intent.getAction())) {
                refreshUserInfo();
            }
        }
    }
    /**
     * One instance per fragment, created with it, so the same receiver object is registered in
     * onCreateView and unregistered in onDestroyView.
     */
    LoginExpiredReceiver loginExpiredReceiver = new LoginExpiredReceiver();
}
