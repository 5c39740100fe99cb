/*
 * Runs a checkout screen for one of two purchases, unlocking a city (type 1) or paying an existing
 * custom order (type 2), and returns the outcome to the calling activity. onCreate turns the
 * launch bundle into a PaymentItem, fills the price and subject, chooses which payment rows to
 * show and registers a local-broadcast receiver. Alipay and WeChat attempts create the server
 * order on a background thread and report back to messageHandler on the main thread through
 * numbered messages. WeChat's final outcome arrives instead as a local broadcast, and points or
 * code activation come back through onActivityResult. Every path logs a user event, then either
 * clears the loading overlay or sets the result and finishes.
 */
package com.teltania.android.app_core.site.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alipay.sdk.app.PayTask;
import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.BaseAppCompatActivity;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.api.ApiErrors.ApiException2;
import com.teltania.android.app_core.api.PurchaseApi;
import com.teltania.android.app_core.dao.CityDao;
import com.teltania.android.app_core.model.RedpackShare;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.model.UserEvent;
import com.teltania.android.app_core.payment.PaymentInfo;
import com.teltania.android.app_core.payment.PaymentItem;
import com.teltania.android.app_core.payment.PurchaseOrder;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.qr.ActivateCodeActivity;
import com.teltania.android.app_core.userevent.UserEventManager;
import com.teltania.android.app_core.util.Logger;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.Map;

@Deprecated
public class SitePurchaseActivity extends BaseAppCompatActivity {
    /**
     * Site the purchase is logged against; read from SITE_ID only for city unlocks, so it stays 0
     * for custom orders.
     */
    int siteId;

    /**
     * Built once in onCreate and read by every payment path afterwards; its type field (1 city, 2
     * custom order) chooses the API call, the success dialog text and the result returned.
     */
    PaymentItem purchaseItem;

    /**
     * Full-screen dimming overlay that is added to frameLayout when a payment row is tapped and
     * removed when the attempt ends without finishing the activity.
     */
    TextView loadingView;
    FrameLayout frameLayout;

    /**
     * Read only in onResume: true means coming back to this screen should drop the overlay, false
     * means a handler message or broadcast will drop it.
     */
    boolean waitingOverlayShown = false;

    /**
     * Created and registered in onCreate and unregistered in onDestroy; the two calls must stay
     * paired.
     */
    PaymentResultReceiver resultReceiver;

    /**
     * Set only when the order API fills a share with at least one URL, and passed back under
     * REDPACK on a successful city unlock; cleared before each new attempt so a share from an
     * earlier try is not returned.
     */
    RedpackShare redpackShare = null;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so the background payment threads can post here and the dialogs and view changes run
     * on the UI thread.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A fresh event per message; each case fills its name and targets before adding it.
            UserEvent e = new UserEvent();
            switch (msg.what) {
                // Codes 3 and 6 fall through to one branch: the failure is also reported to
                // analytics, and msg.obj carries the detail text.
                case 3:
                    // payment error
                case 6:
                    // wepay, can't get prepay id
                    MobclickAgent.reportError(AppContext.getInstance().getApp(), "Payment failed:" + msg.obj);
                    e.setEventName("site_purchase_fail");
                    e.setTarget(siteId);
                    e.setTarget2(purchaseItem.intentCityName);
                    // msg.obj is a String in every message this class sends, so the cast holds; a
                    // null obj is logged as an empty string.
                    e.setTarget3((msg.obj != null) ? (String)msg.obj:"");
                    UserEventManager.getInstance().addEvent(e);

                    // Pressing the button cancels the dialog, which runs the cancel listener, so
                    // both the button and a back press go through the same overlay removal.
                    new AlertDialog.Builder(SitePurchaseActivity.this)
                            .setTitle("付款失败")
                            .setMessage("重试一下吧， 或者换一种支付方式")
                            .setPositiveButton("确定",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.cancel();
                                        }
                                    })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    // Removing the overlay lets the user pick another payment
                                    // method on the same screen.
                                    frameLayout.removeView(loadingView);
                                }
                            })
                            .show();
                    break;
                // Sent only by the Alipay thread, which already recorded a city purchase in
                // CityDao before posting, hence the fixed Alipay label in the event.
                case 4:
                    // payment success
                    e.setEventName("site_purchase_ok");
                    e.setTarget(siteId);
                    e.setTarget2(purchaseItem.intentCityName);
                    e.setTarget3("Alipay");
                    UserEventManager.getInstance().addEvent(e);

                    // City unlocks name the city in the message; custom orders get a generic
                    // confirmation.
                    String tip = (purchaseItem.type == 1 ? purchaseItem.intentCityName+"的语音讲解已经全部解锁" : "您已经成功支付，点击确认返回" );

                    new AlertDialog.Builder(SitePurchaseActivity.this)
                            .setTitle("购买成功")
                            .setMessage(tip)
                            .setPositiveButton("确定",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.cancel();
                                        }
                                    })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    // The result is set only when the dialog is dismissed, so the
                                    // activity stays open until the user confirms.
                                    if (purchaseItem.type == 1) {
                                        Intent result = new Intent();
                                        result.putExtra("CITY", purchaseItem.intentCityName);
                                        if (redpackShare != null) {
                                            result.putExtra("REDPACK", redpackShare);
                                        }
                                        setResult(RESULT_OK, result);
                                        finish();
                                    } else {
                                        Intent result = new Intent();
                                        result.putExtra("ORDER_ID", purchaseItem.order.getId());
                                        // Custom orders return result code 1 with the order id
                                        // instead of RESULT_OK, the same code this activity
                                        // accepts as success from the points screen.
                                        setResult(1, result);
                                        finish();
                                    }
                                }
                            })
                            .show();

                    break;
                // Alipay reported a user cancel (status 6001): no dialog, only the overlay is
                // dropped so another method can be tried.
                case 5:
                    // user cancel payment
                    frameLayout.removeView(loadingView);

                    e.setEventName("site_purchase_fail");
                    e.setTarget(siteId);
                    e.setTarget2(purchaseItem.intentCityName);
                    e.setTarget3("Alipay user cancel");
                    UserEventManager.getInstance().addEvent(e);
                    break;
                // Codes 7 and 10 mean the server order could not be created, so the dialog blames
                // the network rather than the payment.
                case 7:
                    // get prepay id fail for wepay, or creating order fail
                case 10:
                    // get order no fail for alipay
                    e.setEventName("site_purchase_fail");
                    e.setTarget(siteId);
                    e.setTarget2(purchaseItem.intentCityName);
                    e.setTarget3((msg.obj != null) ? (String)msg.obj:"");
                    UserEventManager.getInstance().addEvent(e);

                    new AlertDialog.Builder(SitePurchaseActivity.this)
                            .setTitle("付款失败")
                            .setMessage("网络不给力哦， 找个网络好点的地方再试试看吧")
                            .setPositiveButton("确定",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.cancel();
                                        }
                                    })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    frameLayout.removeView(loadingView);
                                }
                            })
                            .show();
                    break;
                // Sent before any order is created when the WeChat app is absent.
                case 8:
                    // jump to wepay error, app not found
                    e.setEventName("site_purchase_fail");
                    e.setTarget(siteId);
                    e.setTarget2(purchaseItem.intentCityName);
                    e.setTarget3("wepay not installed");
                    UserEventManager.getInstance().addEvent(e);

                    new AlertDialog.Builder(SitePurchaseActivity.this)
                            .setTitle("支付失败")
                            .setMessage("你的手机没有安装微信,无法使用微信支付,换一种支付方式吧")
                            .setPositiveButton("确定",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.cancel();
                                        }
                                    })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    frameLayout.removeView(loadingView);
                                }
                            })
                            .show();
                    break;

                // Sent when the installed WeChat reports a supported API level below the threshold
                // checked in startWechatPayment.
                case 9:
                    // wechat version not support payment
                    e.setEventName("site_purchase_fail");
                    e.setTarget(siteId);
                    e.setTarget2(purchaseItem.intentCityName);
                    e.setTarget3("wechat version not support payment");
                    UserEventManager.getInstance().addEvent(e);

                    new AlertDialog.Builder(SitePurchaseActivity.this)
                            .setTitle("支付失败")
                            .setMessage("您的当前微信版本不支持支付功能,换一种支付方式吧")
                            .setPositiveButton("确定",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.cancel();
                                        }
                                    })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    frameLayout.removeView(loadingView);
                                }
                            })
                            .show();
                    break;
                // Any other code is logged as an unknown reason and shown with the generic retry
                // dialog.
                default:

                    e.setEventName("site_purchase_fail");
                    e.setTarget(siteId);
                    e.setTarget2(purchaseItem.intentCityName);
                    e.setTarget3("unknown reason");
                    UserEventManager.getInstance().addEvent(e);



                    new AlertDialog.Builder(SitePurchaseActivity.this)
                            .setTitle("付款失败")
                            .setMessage("重试一下吧， 或者换一种支付方式")
                            .setPositiveButton("确定",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.cancel();
                                        }
                                    })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    frameLayout.removeView(loadingView);
                                }
                            })
                            .show();
                    break;
            }
        }
    };

    /**
     * Creates the Alipay order string on the server, runs the Alipay SDK with it and maps the
     * result to a handler message; the whole sequence blocks, so it runs on a new thread.
     */
    private void startAlipayPayment() {
        waitingOverlayShown = false; // overlay is removed by the result handler, not on resume
        // build and send order request in background thread
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Stays null unless the order call returns, and an empty or null value is treated
                // as failure below before PayTask is ever created.
                String orderNo = null;
                if (purchaseItem.type == 1) {
                    try {
                        RedpackShare redpackShare = new RedpackShare();
                        // City unlocks create an order from the item itself; the local share is
                        // filled by the call as a side result.
                        orderNo = PurchaseApi.createAlipayOrderForItem(purchaseItem, redpackShare);
                        // A share with both URLs empty is discarded, leaving the field null.
                        if (!redpackShare.isBothUrlsEmpty()) {
                            SitePurchaseActivity.this.redpackShare = redpackShare;
                        }
                    } catch (ApiException2 e) {
                        Message msg = new Message();
                        msg.what = 10;
                        msg.obj = "Alipay error generating order,"+e.toString();
                        messageHandler.sendMessage(msg);
                        return;
                    }

                    // The API can return without throwing but with no order string; that maps to
                    // code 3, the payment-error dialog, not the network one.
                    if (TextUtils.isEmpty(orderNo)) {
                        Message msg = new Message();
                        msg.what = 3;
                        msg.obj = "Invalid order id";
                        messageHandler.sendMessage(msg);
                        return;
                    }
                } else {
                    PurchaseOrder order = purchaseItem.order;
                    try {
                        User user = AppContext.getInstance().getUser();
                        if (user == null) {
                            Message msg = new Message();
                            msg.what = 10;
                            msg.obj = "Alipay error generting order";
                            messageHandler.sendMessage(msg);
                            return;
                        }
                        // Custom orders need a logged-in user because the order is re-issued with
                        // the user's login token; a missing user is reported as code 10 just
                        // above.
                        orderNo = PurchaseApi.createAlipayOrderById(order.getId(), order.getOrderNo(), order.getBuyerUserId(), user.getLoginToken());
                    } catch (ApiException2 e) {
                        Message msg = new Message();
                        msg.what = 10;
                        msg.obj = "Alipay error generting order";
                        messageHandler.sendMessage(msg);
                        return;
                    }

                    if (TextUtils.isEmpty(orderNo)) {
                        Message msg = new Message();
                        msg.what = 3;
                        msg.obj = "Alipay error getting order no from server";
                        messageHandler.sendMessage(msg);
                        return;
                    }
                }


                // payV2 blocks this thread until the Alipay flow ends, and the boolean asks the
                // SDK to show its own loading UI.
                PayTask alipay = new PayTask(SitePurchaseActivity.this);
                Map<String, String> result = alipay.payV2(orderNo,true);
                // resultStatus 9000 is success and 6001 a user cancel; every other status,
                // including a missing one, becomes code 3 with the SDK memo as detail.
                String resultStatus = result.get("resultStatus");
                String resultMsg = result.get("memo");
                if (TextUtils.equals(resultStatus, "9000")) {
                    // payment success
                    if (purchaseItem.type == 1) {
                        // The city is recorded as bought on this thread, before the success
                        // message, so the purchase is stored even if the dialog is never
                        // confirmed.
                        CityDao.purchaseCity(purchaseItem.intentCityName);
                    }
                    Message msg = new Message();
                    msg.what = 4;
                    msg.obj = resultMsg;
                    messageHandler.sendMessage(msg);
                } else if (TextUtils.equals(resultStatus, "6001")) {
                    // user cancel
                    Message msg = new Message();
                    msg.what = 5;
                    msg.obj = resultMsg;
                    messageHandler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    msg.what = 3;
                    msg.obj = resultMsg;
                    messageHandler.sendMessage(msg);
                }
            }
        };
        // A plain thread per tap; the overlay added before the call blocks further taps while it
        // runs.
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Checks the WeChat install, creates the prepay data on the server and hands a PayReq to the
     * WeChat app; it sends no success message itself, since the outcome comes back through
     * PaymentResultReceiver.
     */
    private void startWechatPayment() {
        waitingOverlayShown = true; // overlay is removed on resume after returning from WeChat
        // build and send order request in background thread
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // This first client is used only for the install and API-level checks; the client
                // that sends the request is created and registered further down.
                IWXAPI api = WXAPIFactory.createWXAPI(AppContext.getInstance().getApp(), "YOUR_WECHAT_APP_ID", false);

                // Both checks run before any server order is created, so a missing or too-old
                // WeChat never leaves a server-side order behind.
                if (!api.isWXAppInstalled()) {
                    Message msg = new Message();
                    msg.what = 8;
                    msg.obj = "wechat not installed";
                    messageHandler.sendMessage(msg);
                    return;
                } else if (api.getWXAppSupportAPI() < 0x22000001) {
                    Message msg = new Message();
                    msg.what = 9;
                    msg.obj = "wechat version not support payment";
                    messageHandler.sendMessage(msg);
                    return;
                }
                // Remains null if the user check fails or the API throws; either way the thread
                // returns before the prepay check.
                PaymentInfo info = null;

                if (purchaseItem.type == 1) {
                    try {
                        RedpackShare redpackShare = new RedpackShare();
                        // As with Alipay, the share is filled by the call and kept only when it
                        // holds a URL.
                        info = PurchaseApi.placeWechatAudioOrder(purchaseItem, redpackShare);
                        if (!redpackShare.isBothUrlsEmpty()) {
                            SitePurchaseActivity.this.redpackShare = redpackShare;
                        }
                    } catch (ApiException2 e) {
                        Logger.logException("SitePurchaseActivity", "Error getting prepay id from wechat:", e);
                        Message msg = new Message();
                        msg.what = 7;
                        msg.obj = "Wepay error generating order";
                        messageHandler.sendMessage(msg);
                        return;
                    }
                } else {
                    PurchaseOrder order = purchaseItem.order;
                    try {
                        User user = AppContext.getInstance().getUser();
                        if (user == null) {
                            Logger.log("SitePurchaseActivity", "creating order failed because no login info avaiable");
                            Message msg = new Message();
                            msg.what = 7;
                            msg.obj = "Wepay error generating order";
                            messageHandler.sendMessage(msg);
                            return;
                        }
                        info = PurchaseApi.createWechatOrderById(order.getId(), order.getOrderNo(), order.getBuyerUserId(), user.getLoginToken());
                    } catch (ApiException2 e) {
                        Logger.logException("SitePurchaseActivity", "Error getting prepay id from wechat:", e);
                        Message msg = new Message();
                        msg.what = 7;
                        msg.obj = "Wepay error generating order";
                        messageHandler.sendMessage(msg);
                        return;
                    }
                }

                // The prepay id is carried in info.phone; without it no request is sent and code 6
                // shows the retry dialog.
                if ((info != null) && (!TextUtils.isEmpty(info.phone))) {
                    // The app id is registered with this client before sendReq.
                    IWXAPI api2 = WXAPIFactory.createWXAPI(AppContext.getInstance().getApp(), "YOUR_WECHAT_APP_ID", false);
                    api2.registerApp("YOUR_WECHAT_APP_ID");

                    PayReq req = new PayReq();
                    // PaymentInfo fields are reused as carriers for the PayReq values: name for
                    // app id, address for partner id, note for nonce, status for package,
                    // createdTime for the timestamp and remark for the signature.
                    req.appId = info.name;
                    req.partnerId = info.address;
                    req.prepayId = info.phone;
                    req.nonceStr = info.note;
                    req.packageValue = info.status;
                    req.timeStamp = Long.toString(info.createdTime);
                    req.sign = info.remark;

                    // After this the overlay is left in place; onResume removes it when WeChat
                    // returns control, because waitingOverlayShown is true.
                    api2.sendReq(req);
                } else {
                    Message msg = new Message();
                    msg.what = 6;
                    msg.obj = "Wepay can't get prepay id";
                    messageHandler.sendMessage(msg);
                    return;
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Handles the local broadcasts whose four action strings are registered in onCreate and turns
     * them into the WeChat outcome for this purchase.
     */
    class PaymentResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // getAction is assumed non-null, since a switch on a null String throws; only actions
            // from the registered filter reach here.
            String action = intent.getAction();
            UserEvent e = new UserEvent();
            switch (action) {
                case "ACTION_REPORT_WEIXIN_PAYMENT_SUCCESS":
                    // Unlike Alipay, a WeChat city unlock is stored in CityDao here on the main
                    // thread, and the activity finishes at once with no success dialog.
                    if (purchaseItem.type == 1) {
                        e.setEventName("site_purchase_ok");
                        e.setTarget(siteId);
                        e.setTarget2(purchaseItem.intentCityName);
                        e.setTarget3("Wepay");
                        UserEventManager.getInstance().addEvent(e);

                        // payment success
                        CityDao.purchaseCity(purchaseItem.intentCityName);

                        // Same result shape as the Alipay path: CITY plus REDPACK when a share was
                        // kept.
                        Intent result = new Intent();
                        result.putExtra("CITY", purchaseItem.intentCityName);
                        if (redpackShare != null) {
                            result.putExtra("REDPACK", redpackShare);
                        }
                        SitePurchaseActivity.this.setResult(RESULT_OK, result);

                        finish();
                    } else {
                        // payment success
                        Intent result = new Intent();
                        result.putExtra("ORDER_ID", purchaseItem.order.getId());
                        SitePurchaseActivity.this.setResult(1, result);
                        finish();
                    }
                    break;
                // A cancel only drops the overlay so the user can choose again; no event is
                // logged.
                case "ACTION_REPORT_WEIXIN_PAYMENT_CANCEL":
                    // payment cancel
                    frameLayout.removeView(loadingView);
                    break;
                case "ACTION_REPORT_WEIXIN_PAYMENT_FAIL":
                case "ACTION_REPORT_WEIXIN_PAYMENT_UNKNOWN":
                    // FAIL and UNKNOWN share one branch; the optional MESSAGE extra supplies the
                    // detail and defaults to "wepay fail".
                    String msg = intent.getStringExtra("MESSAGE");
                    if (msg == null) {
                        msg = "wepay fail";
                    }
                    MobclickAgent.reportError(AppContext.getInstance().getApp(), "WEPAY failed:"+msg);
                    e.setEventName("site_purchase_fail");
                    e.setTarget(siteId);
                    e.setTarget2(purchaseItem.intentCityName);
                    e.setTarget3(msg);
                    UserEventManager.getInstance().addEvent(e);

                    // No dialog is shown for a WeChat failure; the overlay is removed so the
                    // screen is usable again.
                    frameLayout.removeView(loadingView);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Completes purchases made on other screens: request 1001 is the points screen and 1002 the
     * code-activation screen, both launched from onCreate listeners.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The points screen signals success with result code 1; any other code leaves this
        // activity open.
        if (requestCode == 1001) {
            if (resultCode == 1) {
                // payment success by points
                if (purchaseItem.type == 1) {
                    // Only city unlocks forward a share; a custom order finishes without setting a
                    // new result.
                    RedpackShare redpack = (RedpackShare) data.getParcelableExtra("REDPACK");
                    Intent result = new Intent();
                    result.putExtra("CITY", purchaseItem.intentCityName);
                    if (redpack != null) {
                        result.putExtra("REDPACK", redpack);
                    }
                    setResult(RESULT_OK, result);
                }
                // For type 2 the result stays as whatever was set last, since onCreate sets none
                // for custom orders.
                finish();
            }
        } else if (requestCode == 1002) {
            // Code activation signals success with RESULT_OK, and no share is passed on for it.
            if (resultCode == RESULT_OK) {
                // purchase completed via QR scan
                if (purchaseItem.type == 1) {
                    Intent result = new Intent();
                    result.putExtra("CITY", purchaseItem.intentCityName);
                    setResult(RESULT_OK, result);
                }
                // On any other result code the activity stays open for another method.
                finish();
            }
        }
    }

    /**
     * The launch intent must carry a Bundle under "bundle"; an empty or missing CITY selects the
     * custom-order path, which needs an ORDER parcelable.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_purchase);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        // getBundleExtra returns null when the extra is absent, and the next line reads from it
        // without a check.
        Bundle bundle = intent.getBundleExtra("bundle");

        String city = bundle.getString("CITY");

        View layoutPoint = findViewById(R.id.relativeLayoutPoint);
        View layoutScan = findViewById(R.id.layoutScan);
        layoutScan.setVisibility(View.GONE);

        View textViewBuyerNotice = findViewById(R.id.textViewBuyerNotice);
        // TextUtils.isEmpty treats both null and "" as empty, so either one means a custom order.
        if (TextUtils.isEmpty(city)) {
            // pay for a custom order
            final PurchaseOrder order = bundle.getParcelable("ORDER");
            Post post = bundle.getParcelable("POST");
            final User buyer = bundle.getParcelable("USER");
            purchaseItem = new PaymentItem();
            // Type 2 items carry the order itself; its id, number and buyer id are what the order
            // API calls send.
            purchaseItem.type = 2; // custom order
            purchaseItem.order = order;
            purchaseItem.fee = order.getFee();
            purchaseItem.description = order.getDescription();
            purchaseItem.title = order.getTitle();

            textViewBuyerNotice.setVisibility(View.VISIBLE);
            layoutPoint.setVisibility(View.GONE);
            layoutScan.setVisibility(View.GONE);
        } else {
            String app_name = getResources().getString(R.string.app_name);

            purchaseItem = new PaymentItem();
            purchaseItem.intentCityName = city;
            purchaseItem.productId = city; // the product of a city order is the city
            purchaseItem.title = "解锁" + purchaseItem.intentCityName + "所有景点语音讲解";
            // Fee is in the smallest currency unit: the default 1200 shows as 12.00 below and
            // costs 12 points.
            purchaseItem.fee = bundle.getInt("PRICE", 1200);
            purchaseItem.description = app_name + "城市景点语音讲解解锁";
            purchaseItem.attach = "";
            purchaseItem.type = 1; // city unlock

            // Defaults to 0 when SITE_ID is absent.
            siteId = bundle.getInt("SITE_ID", 0);

            textViewBuyerNotice.setVisibility(View.GONE);
            // if showing user points option, or QR scan option
            if (AppContext.getInstance().isFlagSet(6)) {
                if (AppContext.getInstance().getUser() != null) {
                    // Points cost is the fee divided by 100 with the fraction dropped: a fee of
                    // 1250 costs 12 points.
                    int points = (int) (purchaseItem.fee / 100);
                    // The points row is offered only when the first value of the prefs' timed
                    // pair, cast to Integer, covers the cost; with a cost of 12, a stored 12 shows
                    // the row and 11 hides it.
                    if (((Integer) AppContext.getInstance().getPrefs().getTimedPair().first).intValue() >= points) {
                        layoutPoint.setVisibility(View.VISIBLE);
                        layoutPoint.setClickable(true);
                        layoutPoint.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Clears any share from an earlier attempt; the points screen
                                // returns its own in the REDPACK extra.
                                redpackShare = null;
                                Intent intent = new Intent(SitePurchaseActivity.this, PayByPointActivity.class);
                                Bundle b = new Bundle();
                                b.putInt("PRICE", points);
                                b.putString("CITY", purchaseItem.intentCityName);
                                intent.putExtra("bundle", b);
                                startActivityForResult(intent, 1001);
                            }
                        });
                    } else {
                        layoutPoint.setVisibility(View.GONE);
                    }
                } else {
                    layoutPoint.setVisibility(View.GONE);
                }

                // The row stays hidden in this branch as well; the listener below only fires if
                // the row is made visible.
                layoutScan.setVisibility(View.GONE);
                layoutScan.setClickable(true);
                layoutScan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(SitePurchaseActivity.this, ActivateCodeActivity.class);
                        Bundle b = new Bundle();
                        b.putString("SCAN_TYPE", "CIFAEWFE");
                        b.putString("CITY", purchaseItem.intentCityName);
                        b.putInt("POINT", (int) (purchaseItem.fee / 100));
                        intent.putExtra("bundle", b);
                        startActivityForResult(intent, 1002);
                    }
                });
            } else {
                layoutPoint.setVisibility(View.GONE);
                layoutScan.setVisibility(View.GONE);
            }

            // Set up front so leaving without paying still returns the city, with result code 0;
            // successful paths overwrite it before finishing.
            Intent result = new Intent();
            result.putExtra("CITY", city);
            setResult(0, result);
        }

        // Both payment paths and the receiver add or remove the overlay in this container.
        frameLayout = (FrameLayout) findViewById(R.id.framelayout);
        // The overlay is not shown yet, so a first onResume must not try to remove it.
        waitingOverlayShown = false;

        // view to be displayed during waiting
        loadingView = new TextView(this);
        // The overlay is built once and reused for each attempt, added on tap and removed when the
        // attempt ends.
        loadingView.setTextColor(Color.WHITE);
        loadingView.setTextSize(16);
        loadingView.setText("启动支付接口,请稍后...");
        loadingView.setGravity(Gravity.CENTER);
        loadingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loadingView.setBackgroundColor(Color.parseColor("#BB000000"));
        // Being clickable, the overlay takes the touches over the payment rows, so a second tap
        // cannot start another attempt or add the same view twice.
        loadingView.setClickable(true);


        // Registered here rather than in onResume, so a broadcast sent while WeChat is in front
        // still reaches this activity.
        resultReceiver = new PaymentResultReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_REPORT_WEIXIN_PAYMENT_SUCCESS");
        filter.addAction("ACTION_REPORT_WEIXIN_PAYMENT_FAIL");
        filter.addAction("ACTION_REPORT_WEIXIN_PAYMENT_CANCEL");
        filter.addAction("ACTION_REPORT_WEIXIN_PAYMENT_UNKNOWN");
        // LocalBroadcastManager only delivers intents sent inside this app's process.
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, filter);

        TextView subject = (TextView) findViewById(R.id.textViewSubject);
        String str = "购买内容： ";
        str += purchaseItem.title;
        subject.setText(str);


        // Float division keeps the cents and the pattern forces two decimals: 1200 becomes "12.00"
        // and 1250 becomes "12.50".
        String formattedPrice = new DecimalFormat("###0.00").format(purchaseItem.fee / 100.f);
        TextView price = (TextView) findViewById(R.id.textViewPrice);
        String text = "金额：" + " 人民币" + formattedPrice + "元";
        price.setText(text);

        View wepayInput = findViewById(R.id.relativeLayoutWepay);
        // check if wepay payments should be shown
        if (AppContext.getInstance().isFlagSet(5)) {
            // WeChat is offered only when flag 5 is set; otherwise its row is hidden.
            wepayInput.setClickable(true);
            wepayInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The overlay goes up before the thread starts; the WeChat path later removes
                    // it in onResume, a broadcast or an error dialog.
                    frameLayout.addView(loadingView);
                    // Reset so the result cannot carry a share from an earlier try.
                    redpackShare = null;
                    startWechatPayment();
                }
            });
        } else {
            wepayInput.setVisibility(View.GONE);
        }

        // Alipay is always offered, with no flag check.
        View alipayInput = findViewById(R.id.relativeLayoutAlipay);
        alipayInput.setClickable(true);
        alipayInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The overlay stays until an Alipay result message removes it or the success
                // dialog finishes the activity.
                frameLayout.addView(loadingView);
                redpackShare = null;
                startAlipayPayment();
            }
        });

        // user event
        UserEvent e = new UserEvent();
        // Logged once per screen creation, with the fee as the third target; for custom orders the
        // site id is 0.
        e.setEventName("site_purchase_start");
        e.setTarget(siteId);
        e.setTarget2(purchaseItem.intentCityName);
        e.setTarget3(purchaseItem.fee);
        UserEventManager.getInstance().addEvent(e);

    }

    /**
     * No menu is inflated; returning true only lets the options menu be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Up navigation finishes with whatever result is currently set, which for a city unlock is the
     * default code 0 set in onCreate.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returning from WeChat resumes this activity, which is the cue to drop the overlay when a
     * WeChat attempt started it.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The flag is false for Alipay, so resuming after the Alipay SDK screen leaves the overlay
        // for the handler to remove.
        if (waitingOverlayShown) {
            frameLayout.removeView(loadingView);
        }
    }

    /**
     * Unregistering before super.onDestroy keeps broadcasts from reaching a destroyed activity's
     * views.
     */
    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; resultReceiver is always set there before this
        // can run.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
        super.onDestroy();
    }
}
