/*
 * Runs in-app payments through Alipay and WeChat Pay and reports each outcome to a subclass
 * through three abstract callbacks. For Alipay, a worker thread creates the order on the server,
 * calls the SDK's blocking payV2, and turns the result status into a message code for
 * MessageHandler. For WeChat, a worker thread checks the installed app, fetches prepay data and
 * hands it to WxApiManager; the result comes back later as a local broadcast, which
 * PaymentReceiver catches between onCreate and onDestroy. The payInfo and redpackShare fields are
 * written on the calling and worker threads and read in the callbacks.
 */
package com.teltania.android.app_core.payment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alipay.sdk.app.PayTask;
import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.BaseAppCompatActivity;
import com.teltania.android.app_core.api.ApiErrors;
import com.teltania.android.app_core.api.PurchaseApi;
import com.teltania.android.app_core.dao.CityDao;
import com.teltania.android.app_core.model.RedpackShare;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.model.UserEvent;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.wxapi.WxApiManager;

import java.util.Map;

public abstract class BasePurchaseActivity extends BaseAppCompatActivity {
    /**
     * Created when the activity is constructed, so it is bound to that thread's looper.
     * handleMessage therefore runs there, not on the payment worker threads.
     */
    private MessageHandler handler = new MessageHandler();
    private PaymentReceiver receiver = new PaymentReceiver();
    /**
     * The workers read this field when they run, not their method parameter, so they see the item
     * most recently stored by a start method.
     */
    PaymentItem payInfo;
    /**
     * Replaced only when the server returns a share with at least one URL; otherwise it keeps its
     * earlier value, starting as null. It is passed unchanged to onPaymentSuccess on both
     * channels.
     */
    RedpackShare redpackShare = null;

    /**
     * Turns WeChat result broadcasts into callbacks on channel 0, the same channel the handler
     * uses for WeChat-side failures.
     */
    class PaymentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UserEvent event = new UserEvent();
            switch (action) {
                case "ACTION_REPORT_WEIXIN_PAYMENT_CANCEL":
                    onPaymentCancel(0);
                    break;
                case "ACTION_REPORT_WEIXIN_PAYMENT_FAIL":
                // FAIL and UNKNOWN are handled the same way. The CODE and MESSAGE extras are read,
                // but the callback always gets the generic code 999.
                case "ACTION_REPORT_WEIXIN_PAYMENT_UNKNOWN":
                    String errCode = intent.getStringExtra("CODE");
                    String errMessage = intent.getStringExtra("MESSAGE");
                    onPaymentFailure(0, 999);
                    break;
                case "ACTION_REPORT_WEIXIN_PAYMENT_SUCCESS":
                    // Uses the share stored by the WeChat worker before the SDK was invoked.
                    onPaymentSuccess(0, redpackShare);
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These are the only actions PaymentReceiver's switch handles, so every delivered intent
        // matches one of its cases.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_REPORT_WEIXIN_PAYMENT_SUCCESS");
        intentFilter.addAction("ACTION_REPORT_WEIXIN_PAYMENT_FAIL");
        intentFilter.addAction("ACTION_REPORT_WEIXIN_PAYMENT_CANCEL");
        intentFilter.addAction("ACTION_REPORT_WEIXIN_PAYMENT_UNKNOWN");
        // Must stay paired with the unregister in onDestroy. WeChat outcomes that arrive while the
        // activity is not registered never reach the callbacks.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver ,intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(final Message msg) {
            // Codes 3, 4, 5 and 10 come from the Alipay worker and map to channel 1; codes 6 to 9
            // come from the WeChat worker and map to channel 0. For example, code 8 (WeChat not
            // installed) becomes onPaymentFailure(0, 2). The msg.obj text is never passed on.
            switch (msg.what) {
                case 3:
                    onPaymentFailure(1, 999);
                    break;
                case 4:
                    onPaymentSuccess(1, redpackShare);
                    break;
                case 5:
                    onPaymentCancel(1);
                    break;
                case 6:
                    onPaymentFailure(0, 999);
                    break;
                case 7:
                    onPaymentFailure(0, 3);
                    break;
                case 8:
                    onPaymentFailure(0, 2);
                    break;
                case 9:
                    onPaymentFailure(0, 1);
                    break;
                case 10:
                    onPaymentFailure(1, 3);
                    break;
                // Any other code is treated as an Alipay failure with the generic 999.
                default:
                    onPaymentFailure(1, 999);
                    break;
            }
        }
    }

    /**
     * Channel is 1 for the Alipay path and 0 for the WeChat path. The share may be null when the
     * server supplied no URLs.
     */
    protected abstract void onPaymentSuccess(int channel, final RedpackShare redpackShare);
    protected abstract void onPaymentCancel(int channel);
    /**
     * Error codes used here: 999 generic, 3 order creation failed, 2 WeChat not installed, 1
     * WeChat version unsupported.
     */
    protected abstract void onPaymentFailure(int channel, int errorCode);


    protected void startAlipayPayment(final PaymentItem payItem) {
        this.payInfo = payItem;
        // Runs on its own thread because both the server order calls and payV2 block until they
        // finish.
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PaymentItem item = payInfo;
                String orderId = null;
                // Type 1 and type 4 place new orders from the item's own data. Any other type pays
                // an existing PurchaseOrder and needs a logged-in user's token.
                if (item.type == 1) {
                    try {
                        RedpackShare share = new RedpackShare();
                        orderId = PurchaseApi.createAlipayOrderForItem(item, share);
                        // The API call fills the share it is given; the field keeps that share
                        // only if it carries a URL.
                        if (!share.isBothUrlsEmpty()) {
                            redpackShare = share;
                        }
                    } catch (ApiErrors.ApiException e) {
                        Message msg = new Message();
                        msg.what = 10;
                        msg.obj = "Alipay error generating order," + e.toString();
                        handler.sendMessage(msg);
                        return;
                    }
                    // Even a call that does not throw can return no order string; this is reported
                    // as code 3, a generic Alipay failure.
                    if (TextUtils.isEmpty(orderId)) {
                        Message msg = new Message();
                        msg.what = 3;
                        msg.obj = "Invalid order id";
                        handler.sendMessage(msg);
                        return;
                    }
                } else if (item.type == 4) {
                    try {
                        RedpackShare share = new RedpackShare();
                        orderId = PurchaseApi.placeAlipayPointOrder(item, share);
                        if (!share.isBothUrlsEmpty()) {
                            redpackShare = share;
                        }
                    } catch (ApiErrors.ApiException e) {
                        Message msg = new Message();
                        msg.what = 10;
                        msg.obj = "Alipay error generating order," + e.toString();
                        handler.sendMessage(msg);
                        return;
                    }
                    if (TextUtils.isEmpty(orderId)) {
                        Message msg = new Message();
                        msg.what = 3;
                        msg.obj = "Invalid order id";
                        handler.sendMessage(msg);
                        return;
                    }
                } else {
                    PurchaseOrder order = item.order;
                    try {
                        User user = AppContext.getInstance().getUser();
                        // Without a logged-in user, no server call is made and the failure is
                        // reported as an order-creation error (code 10).
                        if (user != null)
                            orderId = PurchaseApi.createAlipayOrderById(order.getId(), order.getOrderNo(), order.getBuyerUserId(), user.getLoginToken());
                        else {
                            Message msg = new Message();
                            msg.what = 10;
                            msg.obj = "Alipay error generting order";
                            handler.sendMessage(msg);
                            return;
                        }
                    } catch (ApiErrors.ApiException e) {
                        Message msg = new Message();
                        msg.what = 10;
                        msg.obj = "Alipay error generting order";
                        handler.sendMessage(msg);
                        return;
                    }
                    if (TextUtils.isEmpty(orderId)) {
                        Message msg = new Message();
                        msg.what = 3;
                        msg.obj = "Alipay error getting order no from server";
                        handler.sendMessage(msg);
                        return;
                    }
                }

                PayTask alipay = new PayTask(BasePurchaseActivity.this);
                // Blocks this worker until the user leaves the Alipay flow. The boolean asks the
                // SDK to show its loading indicator.
                Map<String, String> result = alipay.payV2(orderId, true);

                String resultStatus = result.get("resultStatus");
                String memo = result.get("memo");
                // "9000" leads to success (code 4) and "6001" to cancel (code 5). Any other
                // status, including a missing one, leads to failure (code 3). The memo is attached
                // but dropped by the handler.
                if (TextUtils.equals(resultStatus, "9000")) {
                    PaymentItem paid = payInfo;
                    if (paid.type == 1) {
                        // Only type 1 purchases are recorded through CityDao, using the productId.
                        // This happens on the worker before the success message is posted, so the
                        // record exists when onPaymentSuccess runs.
                        CityDao.purchaseCity(paid.productId);
                    }
                    Message msg = new Message();
                    msg.what = 4;
                    msg.obj = memo;
                    handler.sendMessage(msg);
                } else if (TextUtils.equals(resultStatus, "6001")) {
                    Message msg = new Message();
                    msg.what = 5;
                    msg.obj = memo;
                    handler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    msg.what = 3;
                    msg.obj = memo;
                    handler.sendMessage(msg);
                }

            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    protected void startWechatPayment(final PaymentItem payItem) {
        this.payInfo = payItem;
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // The app checks run before any server call, so no order is created when WeChat
                // cannot take the payment.
                if (!WxApiManager.getInstance().isWxInstalled()) {
                    Message msg = new Message();
                    msg.what = 8;
                    msg.obj = "wechat not installed";
                    handler.sendMessage(msg);
                    return;
                }

                // Timeline support is used as the version check; failing it is reported as code 9,
                // giving onPaymentFailure(0, 1).
                if (!WxApiManager.getInstance().isTimelineSupported()) {
                    Message msg = new Message();
                    msg.what = 9;
                    msg.obj = "wechat version not support payment";
                    handler.sendMessage(msg);
                    return;
                }
                PaymentItem item = payInfo;
                PaymentInfo data = null;

                if (item.type == 1) {
                    try {
                        RedpackShare share = new RedpackShare();
                        data = PurchaseApi.placeWechatAudioOrder(item, share);
                        if (!share.isBothUrlsEmpty()) {
                            redpackShare = share;
                        }
                    } catch (ApiErrors.ApiException e) {
                        Logger.error("BasePurchaseActivity", "Error getting prepay id from wechat:", e);
                        Message msg = new Message();
                        msg.what = 7;
                        msg.obj = "Wepay error generating order";
                        handler.sendMessage(msg);
                        return;
                    }
                } else if (item.type == 4) {
                    try {
                        RedpackShare share = new RedpackShare();
                        data = PurchaseApi.placeWechatPointOrder(item, share);
                        if (!share.isBothUrlsEmpty()) {
                            redpackShare = share;
                        }
                    } catch (ApiErrors.ApiException e) {
                        Logger.error("BasePurchaseActivity", "Error getting prepay id from wechat:", e);
                        Message msg = new Message();
                        msg.what = 7;
                        msg.obj = "Wepay error generating order";
                        handler.sendMessage(msg);
                        return;
                    }
                } else {
                    PurchaseOrder order = item.order;
                    try {
                        User user = AppContext.getInstance().getUser();
                        if (user != null)
                        data = PurchaseApi.createWechatOrderById(order.getId(), order.getOrderNo(), order.getBuyerUserId(), user.getLoginToken());
                        else {
                            Logger.log("BasePurchaseActivity", "creating order failed because no login info avaiable");
                            Message msg = new Message();
                            msg.what = 7;
                            msg.obj = "Wepay error generating order";
                            handler.sendMessage(msg);
                            return;
                        }
                    } catch (ApiErrors.ApiException e) {
                        Logger.error("BasePurchaseActivity", "Error getting prepay id from wechat:", e);
                        Message msg = new Message();
                        msg.what = 7;
                        msg.obj = "Wepay error generating order";
                        handler.sendMessage(msg);
                        return;
                    }
                }

                // A null result, or one with an empty status, means no usable prepay data; this is
                // reported as code 6, giving generic failure 999.
                if (data == null || TextUtils.isEmpty(data.status)) {
                    Message msg = new Message();
                    msg.what = 6;
                    msg.obj = "Wepay can't get prepay id";
                    handler.sendMessage(msg);
                } else {
                    // No handler message is sent on this branch. Success, cancel or failure
                    // arrives later through PaymentReceiver.
                    WxApiManager.getInstance().pay(data);
                }
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Builds an item for the type 1 and type 4 paths. The orderId argument is stored as productId,
     * which the Alipay success branch passes to CityDao for type 1. The order field is left unset,
     * and attach is always empty.
     */
    protected PaymentItem createPayInfo(int type, String orderId, int totalFee, String title, String spec) {
        PaymentItem result = new PaymentItem();
        result.type = type;
        result.productId = orderId;
        result.fee = totalFee;
        result.title = title;
        result.description = spec;
        result.attach = "";
        return result;
    }
}
