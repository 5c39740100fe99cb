/*
 * Builds the settings screen. onCreateView inflates the layout and binds the views that are
 * updated later. It wires each row to a web page, another activity, a dialog or a result launcher.
 * Rows are hidden when their feature flag is off, or when the app's package name matches one fixed
 * variant. refreshUserInfo shows the account state: it reads the current user, points and
 * commission from AppCore and toggles the login, account and album rows. It re-runs on activity
 * results, redeem callbacks, UserManager callbacks and a local login-expired broadcast; the
 * listener and receiver live from the end of onCreateView until onDestroyView, so those refreshes
 * only arrive while the view fields are bound.
 */
package com.teltania.android.app_core.fragment;

import a7.ImageOptions;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import c.StartActivityContract;

import com.bumptech.glide.Glide;
import com.teltania.android.app_core.AppCore;
import com.teltania.android.app_core.AppVersion;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.activity.AccountActivity;
import com.teltania.android.app_core.activity.LoginActivity;
import com.teltania.android.app_core.activity.MobileCouponActivateActivity;
import com.teltania.android.app_core.album.MyAlbumActivity;
import com.teltania.android.app_core.model.RedpackShare;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.qr.QRScanActivity;
import com.teltania.android.app_core.site.activity.PurchasedActivity;
import com.teltania.android.app_core.site.activity.SiteDownloadedActivity;

import da.RedeemDialog;
import da.RedeemToast;
import da.RedpackShareHelper;

import ja.Logger;
import ja.PermissionHelper;
import ja.ReviewHelper;
import ja.WebPageHelper;

import java.util.ArrayList;

import v9.UserManager;

import qb.ShareDialog;
import ta.PointCalculator;

/**
 * As a UserManager.UserListener, both callbacks ignore the values passed in and re-read everything
 * through refreshUserInfo.
 */
public class MainSettingFragment extends Fragment implements UserManager.UserListener{
    /**
     * Root of the inflated layout; its only later use is as the anchor the share popup is shown
     * against.
     */
    private View mainLayout = null;
    private View loginLayout = null;
    private View accountLayout = null;
    private View albumItem = null;
    /**
     * These view fields are assigned in onCreateView and stay null until then; refreshUserInfo
     * writes to them directly, so it must not run before the view exists.
     */
    private TextView pointText = null;
    private TextView commissionText = null;
    private TextView nickText = null;
    private ImageView avatarImage = null;
    private TextView anonymousPointText = null;
    private TextView notificationSwitchText = null;
    private TextView versionText = null;

    /**
     * Created on the first redeem tap and reused afterwards, so its listener is built only once
     * per fragment instance.
     */
    private RedeemDialog redeemDialog = null;
    /**
     * Created with the fragment. It is registered with LocalBroadcastManager in onCreateView and
     * unregistered in onDestroyView, so it follows the view's lifetime rather than the fragment's.
     */
    LoginExpiredReceiver loginExpiredReceiver = new LoginExpiredReceiver();

    /**
     * The action check repeats the filter built in onCreateView, so any other action delivered
     * here is ignored and only a login expiry redraws the account header.
     */
    class LoginExpiredReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if("ACTION_USER_LOGIN_EXPIRED".equals(intent.getAction())) {
                refreshUserInfo();
            }
        }

    }

    /**
     * Registered as a field initialiser because the result API must be registered before the
     * fragment is created; its callback only logs the result.
     */
    ActivityResultLauncher<Intent> loginLauncher = registerForActivityResult(new StartActivityContract(), result -> {
        logActivityResult(result);
    });
    /**
     * Static because it needs no fragment state; it writes the ActivityResult's string form to the
     * app logger.
     */
    private static void logActivityResult(ActivityResult result) {
        Logger.log("MainSettingFragment", "ActivityResultCallback.onActivityResult, result:" + result);
    }

    /**
     * The clicked view is not used. PurchasedContract takes Void input, so launch gets null and
     * the answer comes back through purchasedLauncher's callback.
     */
    private void openPurchased(View view) {
        purchasedLauncher.launch(null);
    }
    /**
     * Plain start with no result expected, unlike the purchased list, which reports a chosen city
     * back.
     */
    private void openDownloaded(View view) {
        Intent i = new Intent(this.getActivity(), SiteDownloadedActivity.class);
        startActivity(i);
    }
    /**
     * Initialised with the fragment, like loginLauncher, so it is ready before any click can call
     * launch.
     */
    private final ActivityResultLauncher<Void> purchasedLauncher = registerForActivityResult(new PurchasedActivity.PurchasedContract(), purchasedResult -> {
        openCityPage(purchasedResult);
    });

    private void openCityPage(PurchasedActivity.PurchasedContract.PurchasedResult result) {
        if(result!=null) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(getContext().getString(R.string.app_scheme) + "://" + getContext().getString(R.string.data_host_city) + "/" + result.cityCode));
            startActivity(i);
        }
    }
    /**
     * The camera prompt text and request code 1036 are handed to PermissionHelper. The scanner
     * starts only when request returns true, and its result returns to onActivityResult under
     * request code 4.
     */
    void startQrScan() {
        // 先申请摄像头权限
        if(PermissionHelper.request(getActivity(), Manifest.permission.CAMERA, "我们需要访问您手机的摄像头权限以便进行二维码扫描，"
                + " 请在设置中打开相应权限", 1036)) {
            Intent i = new Intent(getActivity(), QRScanActivity.class);
            startActivityForResult(i, 4);
        }
    }

    /**
     * Called from the redeem dialog. It builds the same deep link as openCityPage but uses only
     * the first entry, so the list [a, b] opens city a; a null or empty list does nothing.
     */
    void openCityFromList(ArrayList<String> cityList) {
        if(cityList!=null && cityList.size()>0) {
            // 跳转到城市界面
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getContext().getString(R.string.app_scheme) + "://" + getContext().getString(R.string.data_host_city) + "/" + cityList.get(0)));
            startActivity(intent);
        }
    }

    /**
     * Request code 5 makes onActivityResult refresh the account header whatever result the account
     * screen returns.
     */
    void openAccount() {
        Intent i = new Intent(getContext(), AccountActivity.class);
        startActivityForResult(i, 5);
    }

    /**
     * Dispatches on the request codes this fragment passes to startActivityForResult: 1 login, 3
     * mobile coupon, 4 QR scan, 5 account. Any other code is only logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.log("MainSettingFragment", "onActivityResult");
        if(requestCode==1) {
            // Success is tested against 1, which equals Activity.RESULT_FIRST_USER, not RESULT_OK
            // (-1); any other code leaves the header as it was.
            if(resultCode==1) { // login activity success
                Log.d("MainSettingFragment", "Activity Login Finish with code:" + resultCode);
                refreshUserInfo();
            }
        } else if(requestCode==3){

            // For the coupon screen the city list is read only on a RESULT_CANCELED result that
            // carries an intent; a null intent skips the jump.
            if(resultCode== Activity.RESULT_CANCELED && data != null) {
                ArrayList<String> cityList = data.getStringArrayListExtra("CITY_LIST");
                if(cityList!=null && cityList.size()>0) {
                    // 跳转到城市界面
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(getContext().getString(R.string.app_scheme) + "://" + getContext().getString(R.string.data_host_city) + "/" + cityList.get(0)));
                    startActivity(i);
                }
            }
        } else if(requestCode==4) {
            // The scanner's city list is read on RESULT_OK; as in the other paths, only the first
            // city is opened.
            if(resultCode== Activity.RESULT_OK) {
                ArrayList<String> cityList = data.getStringArrayListExtra("CITY_LIST");
                if(cityList!=null && cityList.size()>0) {
                    // 跳转到城市界面
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(getContext().getString(R.string.app_scheme) + "://" + getContext().getString(R.string.data_host_city) + "/" + cityList.get(0)));
                    startActivity(i);
                }

            }
        } else if(requestCode==5) { // account
            // Runs for every result code, including a cancel.
            refreshUserInfo();
        }
        Log.d("MainSettingFragment", "onActivityResult");
    }


    /**
     * Does nothing unless feature 2 is on; onCreateView also calls this and wires the login rows
     * only under that flag. When nobody is logged in, it shows the login row and hides the account
     * and album rows. For a logged-in user it shows the nickname and avatar, plus the album row
     * when feature 12 is on.
     */
    void refreshUserInfo() {
        if(AppCore.getInstance().hasFeature(2)) {
            User user = AppCore.getInstance().getUser();
            if(user==null) { // 用户没有登录
                // 显示登录入口
                loginLayout.setVisibility(View.VISIBLE);
                accountLayout.setVisibility(View.GONE);
                albumItem.setVisibility(View.GONE);
            } else { // 用户已经登录
                loginLayout.setVisibility(View.GONE);
                accountLayout.setVisibility(View.VISIBLE);
                if(AppCore.getInstance().hasFeature(12)) {
                    albumItem.setVisibility(View.VISIBLE);
                } else {
                    albumItem.setVisibility(View.GONE);
                }
                nickText.setText(AppCore.getInstance().getUser().getNickname());
                // Glide loads the user's avatar URL into avatarImage with the shared options from
                // ImageOptions.backgroundRequestOptions.
                Glide.with(avatarImage).load(user.getAvatarUrl())
                        .Z(new ColorDrawable(Color.LTGRAY))
                        .apply(ImageOptions.backgroundRequestOptions())
                        .into(avatarImage);
            }
            // The total adds the first element of the stored points pair to PointCalculator's
            // amount for the user, which is also called with a null user when logged out. For
            // example, 30 stored plus 5 calculated shows 35. The cast unboxes the pair's first
            // value, so it must hold an Integer.
            int points = (Integer)AppCore.getInstance().getSettings().getPoints().first + PointCalculator.getInstance().calculate(user) ;
            float commission = AppCore.getInstance().getSettings().getCommission();
            pointText.setText(String.format("您有%1$d袋币", points));
            // The anonymous note appears only when points are positive and nobody is logged in,
            // e.g. 20 points and no user. Zero or negative points, or a logged-in user, hide it.
            if (points <= 0 || user != null) {
                anonymousPointText.setVisibility(View.GONE);
            } else {
                anonymousPointText.setVisibility(View.VISIBLE);
                anonymousPointText.setText(String.format("本设备有%1$d袋币\n登录后会自动关联到您的账户", points));
                anonymousPointText.setVisibility(View.VISIBLE);
            }
            // Commission is rounded to two decimals: 12.3456 times 100 is 1234.56, Math.round
            // gives 1235, and dividing by 100f shows 12.35. A value of zero or less hides the row.
            if(commission>0.0f) {
                commissionText.setText("推广金：" + Math.round(commission * 100f) / 100f + "元(满100可提现)");
                commissionText.setVisibility(View.VISIBLE);
            } else {
                commissionText.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d("MainSettingFragment", "onCreate");

        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The package name is compared case-insensitively with one fixed name. On a match, the
        // feedback row, the QR/redeem/coupon group and the review row are hidden.
        boolean isSoltour = AppCore.getInstance().getAppContext().getPackageName().equalsIgnoreCase("com.teltania.android.app_soltour") ;
        Log.d("MainSettingFragment", "onCreateView");
        View v = inflater.inflate(R.layout.fragment_main_setting, container, false);

        Log.d("MainSettingFragment", "Activity onCreate");

        // 主布局
        mainLayout = v.findViewById(R.id.layoutMain);

        // 下载列表
        ViewGroup downloadedItem = (ViewGroup)v.findViewById(R.id.linearLayoutDownloaded) ;
        // Lambdas forward to the private helpers; the purchased row goes through its result
        // launcher, while the downloaded row starts its activity directly.
        downloadedItem.setOnClickListener(view -> openDownloaded(view));

        // 已购买城市
        ViewGroup purchasedItem = (ViewGroup)v.findViewById(R.id.settingItemPurchased);
        purchasedItem.setOnClickListener(view -> openPurchased(view));

        // 联系客服
        ViewGroup clientServiceItem = (ViewGroup)v.findViewById(R.id.settingClientService);
        // Returns early when the fragment has no activity, because the dialog builder needs one.
        // The message is a format string with the weixin resource inserted.
        clientServiceItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentActivity activity = getActivity();
                if(activity==null) {
                    return;
                }
                String weixinId = getString(R.string.weixin);
                String customServiceMsg = getString(R.string.MainSettingFragment_dialog_clientservice, weixinId);
                new AlertDialog.Builder(activity)
                        .u(customServiceMsg)
                        .d(true)
                        .p(R.string.button_ok, null).a()
                        .show();

            }
        });


        // 意见反馈
        View feedbackItem = (View)v.findViewById(R.id.settingItemFeedback);
        // Feedback is hidden for the matched package and otherwise opens the feedback URL resource
        // in the in-app web page.
        if(isSoltour) {
            feedbackItem.setVisibility(View.GONE);
        } else{
            feedbackItem.setVisibility(View.VISIBLE);
            feedbackItem.setClickable(true);
            feedbackItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WebPageHelper.open(getContext(), "意见反馈", getResources().getString(R.string.url_feedback));
                }

            });
        }

        // 实验室入口（隐藏）
        View labItem = (View)v.findViewById(R.id.settingLab);
        // The lab row is always hidden; it is marked clickable but gets no click listener here.
        labItem.setVisibility(View.GONE);

        labItem.setClickable(true);

        // 隐私政策
        View privacyItem = (View) v.findViewById(R.id.settingItemPrivacy);
        privacyItem.setClickable(true);
        privacyItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebPageHelper.open(getContext(), "隐私政策", getResources().getString(R.string.url_privacy));
            }
        });


        // 版权声明
        View copyrightItem = (View)v.findViewById(R.id.settingItemCopyright);
        copyrightItem.setClickable(true);
        copyrightItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebPageHelper.open(getContext(), "版权声明", getResources().getString(R.string.url_copyright));
            }
        });

        // 用户协议
        View userAgreementItem = (View)v.findViewById(R.id.settingItemUserAgreement);
        userAgreementItem.setClickable(true);
        userAgreementItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the other pages, which read their URLs from string resources, the user
                // agreement uses a fixed address written in the code.
                WebPageHelper.open(getContext(), "用户协议", "https://m.app.example/inapp/page/userAgreement/android");
            }
        });

        // 关于我们
        View aboutusItem = (View)v.findViewById(R.id.settingItemAboutUs);
        aboutusItem.setClickable(true);
        aboutusItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebPageHelper.open(getContext(), "关于我们", getResources().getString(R.string.url_aboutus));
            }
        });

        // 分享
        View shareItem = (View)v.findViewById(R.id.settingShare);
        // The share row appears only with feature 10; otherwise it is hidden and has no listener.
        if(AppCore.getInstance().hasFeature(10)) {
            shareItem.setVisibility(View.VISIBLE);
            shareItem.setClickable(true);
            shareItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ShareDialog shareDialog = new ShareDialog(getActivity(), true);
                    String app_name = getResources().getString(R.string.app_name);
                    User user = AppCore.getInstance().getUser();
                    // A logged-in user with a non-empty stoken has it appended as a query
                    // parameter. The same url fills the download message and both link arguments
                    // of setContent.
                    String url = "https://m.app.example/";
                    if(user!=null) {
                        if(!TextUtils.isEmpty(user.getStoken())) {
                            url += "?stoken=" + user.getStoken();
                        }
                    }
                    shareDialog.setContent(app_name + ":景点语音讲解APP",
                            "离线播放,自动定位,真人配音,带您聆听景点背后的故事",
                            String.format("%s:景点语音讲解APP,离线播放,自动定位,真人配音", app_name),
                            app_name + ":景点语音讲解APP",
                            "离线播放,自动定位,真人配音,带您聆听景点背后的故事",
                            app_name + ":景点语音讲解APP",
                            "离线播放,自动定位,真人配音",
                            String.format("%s,景点语音讲解APP,离线播放,自动定位,真人配音,带您聆听景点背后的故事 @旅行助手App", app_name),
                            String.format("我正在使用%s,景点语音讲解APP,离线播放,自动定位,真人配音,强烈推荐,点击下载 %s", app_name, url),
                            url, url, null, "");
                    // Shown at the bottom of the screen, anchored to mainLayout with no offset.
                    shareDialog.showAtLocation(mainLayout, Gravity.BOTTOM, 0, 0);
                }
            });
        } else {
            shareItem.setVisibility(View.GONE);
        }

        // 登录框 - 打开登录界面
        loginLayout = v.findViewById(R.id.layoutLogin);
        // 账户信息框 - 打开账户界面
        accountLayout = v.findViewById(R.id.layoutAccount);
        albumItem = (View)v.findViewById(R.id.settingItemAlbum);
        pointText = (TextView)v.findViewById(R.id.textViewPoint);
        commissionText = (TextView)v.findViewById(R.id.textViewCommission);
        commissionText.setVisibility(View.GONE);
        nickText = (TextView)v.findViewById(R.id.textViewNick);
        avatarImage = (ImageView)v.findViewById(R.id.imageViewAvatar);
        anonymousPointText = (TextView)v.findViewById(R.id.textViewPointAnonymous);

        // With feature 2 off, the login, account and album rows are hidden and refreshUserInfo is
        // not called from here, which agrees with its own flag check.
        if(AppCore.getInstance().hasFeature(2)) {
            loginLayout.setClickable(true);
            loginLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), LoginActivity.class);
                    // Request code 1 routes the login result to the matching branch of
                    // onActivityResult.
                    startActivityForResult(intent, 1);
                }
            });

            // 账户信息界面
            accountLayout.setClickable(true);
            accountLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openAccount();
                        }
                    });

            // 相册界面
            if(AppCore.getInstance().hasFeature(12)) {
                albumItem.setClickable(true);
                albumItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getContext(), MyAlbumActivity.class);
                        startActivity(intent);
                    }
                });
                albumItem.setVisibility(View.VISIBLE);
            } else {
                albumItem.setVisibility(View.GONE);
            }
            // Fills the header for the first time, after every view it touches has been bound
            // above.
            refreshUserInfo();
        } else {
            accountLayout.setVisibility(View.GONE);
            loginLayout.setVisibility(View.GONE);
            albumItem.setVisibility(View.GONE);
        }

        View scanQRItemGroup = (View)v.findViewById(R.id.settingItemGroupScanQR);
        // The whole group, which holds scan, redeem and mobile coupon, is hidden for the matched
        // package, so none of its listeners are attached then.
        if(isSoltour) {
            scanQRItemGroup.setVisibility(View.GONE);
        } else {
            scanQRItemGroup.setVisibility(View.VISIBLE);

            // 扫描二维码 - 调用扫码界面
            View scanQRItem = (View)v.findViewById(R.id.settingItemScanQR);
            scanQRItem.setClickable(true);
            scanQRItem.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                    startQrScan();
                }
            });


            // 兑换码 - 显示兑换码对话框
            View codeItem = (View)v.findViewById(R.id.settingItemCode);
            codeItem.setVisibility(View.VISIBLE);
            codeItem.setClickable(true);
            codeItem.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                    // The dialog and its listener are built once and reused on later taps.
                    if(redeemDialog==null) {
                        redeemDialog = new RedeemDialog(getActivity(), new RedeemDialog.Listener() {
                            @Override
                            public void onRedeemed(int pointNumber) {
                                // Redemption changes the point total, so the header is redrawn
                                // before the toast reports the redeemed count.
                                refreshUserInfo();
                                RedeemToast.show(getActivity(), String.format("成功兑换%1$d袋币", pointNumber));
                            }

                            @Override
                            public void onRedpackShare(RedpackShare redpackShare) {
                                // A red packet share is shown only when it is non-null and reports
                                // itself valid.
                                if(redpackShare!=null && redpackShare.isValid()) {
                                    RedpackShareHelper.show(getActivity(), redpackShare);
                                }
                            }

                            @Override
                            public void onCityList(ArrayList<String> cityList) {
                                openCityFromList(cityList);
                            }
                        });
                    }
                    redeemDialog.show();
                }
            });

            // 移动优惠券激活
            View mobileCouponItem = (View)v.findViewById(R.id.settingItemMobileCoupon);
            View mobileCouponDivider = (View)v.findViewById(R.id.dividerMobileCoupon);
            // Feature 15 controls both the row and its divider, so they stay visible or hidden
            // together.
            if(AppCore.getInstance().hasFeature(15)) {
                mobileCouponItem.setVisibility(View.VISIBLE);
                mobileCouponDivider.setVisibility(View.VISIBLE);
                mobileCouponItem.setClickable(true);
                mobileCouponItem.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(getActivity(), MobileCouponActivateActivity.class);
                        // Request code 3 selects the coupon branch of onActivityResult, which may
                        // open a returned city.
                        startActivityForResult(i, 3);
                    }
                });

            } else {
                mobileCouponItem.setVisibility(View.GONE);
                mobileCouponDivider.setVisibility(View.GONE);
            }
        }

        // The review row and its divider appear only when ReviewHelper.canReview is true and the
        // package is not the matched one.
        if(ReviewHelper.canReview() && (!isSoltour) ) {
            View dividerItem = (View)v.findViewById(R.id.settingItemReviewDivider);
            dividerItem.setVisibility(View.VISIBLE);
            View reviewItem = (View)v.findViewById(R.id.settingItemReview);
            reviewItem.setVisibility(View.VISIBLE);
            reviewItem.setClickable(true);
            reviewItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ReviewHelper.openReview(MainSettingFragment.this.getActivity());
                }
            });
        } else {
            View dividerItem = (View)v.findViewById(R.id.settingItemReviewDivider);
            dividerItem.setVisibility(View.GONE);
            View reviewItem = (View)v.findViewById(R.id.settingItemReview);
            reviewItem.setVisibility(View.GONE);
        }
        // 隐藏按钮：统计快速连续点击次数
        View hiddenImage = v.findViewById(R.id.imageViewHidden);
        // Counts fast taps on the hidden image. A first tap, or one within 500 ms of the last,
        // increments tapCount; a gap of 500 ms or more resets the count to 0 without counting that
        // tap. Reaching 10 clears both counters, e.g. ten taps 200 ms apart. The counters live in
        // this listener instance, and returning true consumes every touch.
        hiddenImage.setOnTouchListener(new View.OnTouchListener() {
            int tapCount = 0;
            long lastTapTime = 0;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN) {
                    long currentTime = System.currentTimeMillis();
                    long delta = currentTime - lastTapTime;
                    long interval = 500;
                    long tapTarget = 10;
                    if((lastTapTime==0) || (delta<interval)) {
                        tapCount++;
                        if(tapCount>=tapTarget) {
                            tapCount = 0;
                            lastTapTime = 0;
                        }
                    } else {
                        tapCount = 0;
                        lastTapTime = 0;
                    }
                    // Set after either branch, so even after a reset the next quick tap is timed
                    // from this one and counts as 1.
                    lastTapTime = System.currentTimeMillis();
                }
                return true;
            }
        });


        // 版本号
        versionText= (TextView)v.findViewById(R.id.textViewVersion);

        // The notification row is always shown, and its label reflects the push setting at the
        // time the view is created.
        v.findViewById(R.id.layoutContainerNotificationSwitch).setVisibility(View.VISIBLE);
        notificationSwitchText = (TextView)v.findViewById(R.id.textViewNotificationSwitch);
        if(AppCore.getInstance().getSettings().isPushEnabled()) {
            notificationSwitchText.setText(getString(R.string.MainSettingFragment_menu_push_notification, "允许接收"));
        } else {
            notificationSwitchText.setText(getString(R.string.MainSettingFragment_menu_push_notification, "已关闭"));
        }

        View notificationSwitchItem = (View)v.findViewById(R.id.layoutNotificationSwitch);
        notificationSwitchItem.setClickable(true);
        notificationSwitchItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.log("MainSettingFragment", "onClick");
                FragmentActivity activity = getActivity();
                if(activity==null) {
                    return;
                }
                // Returns early without an activity. Each dialog button saves the push setting and
                // rewrites the label at once, since the label is otherwise set only when the view
                // is created.
                new AlertDialog.Builder(activity)
                        .u("是否愿意接收定向推送")
                        .i("旅行助手会通过定向推送，将最新的促销信息等和您相关的内容定向推送给您，你可以随时打开或者关闭此功能。")
                        .q("打开定向推送", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                AppCore.getInstance().getSettings().setPushEnabled(true);
                                notificationSwitchText.setText(getString(R.string.MainSettingFragment_menu_push_notification, "允许接收"));
                                dialogInterface.dismiss();
                            }
                        })
                        .k("关闭定向推送",  new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                AppCore.getInstance().getSettings().setPushEnabled(false);
                                notificationSwitchText.setText(getString(R.string.MainSettingFragment_menu_push_notification, "已关闭"));
                                dialogInterface.dismiss();
                            }}).a().show();
            }
        });

        // 监听用户更新相关的事件
        UserManager.addListener(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_USER_LOGIN_EXPIRED");
        // The receiver is registered on the manager obtained from the host activity; onDestroyView
        // unregisters it from the manager obtained the same way.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MainSettingFragment.this.getActivity());
        localBroadcastManager.registerReceiver(loginExpiredReceiver, intentFilter);
        return v;
    }
    @Override
    public void onDestroy() {
        Log.d("MainSettingFragment", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Log.d("MainSettingFragment", "onDestroyView");
        // Both unregistrations happen here rather than in onDestroy, because refreshUserInfo
        // writes to views that no longer exist after this point.
        UserManager.removeListener(this);
        if (loginExpiredReceiver != null) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MainSettingFragment.this.getActivity());
            localBroadcastManager.unregisterReceiver(loginExpiredReceiver);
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
        // The version label is rewritten from AppVersion.getName on every resume.
        versionText.setText("版本：" + AppVersion.getName());
    }

    @Override
    public void onPointsUpdated(User user, int points, float commission) {
        refreshUserInfo();
    }

    @Override
    public void onUserChanged(User user) {
        refreshUserInfo();
    }
}
