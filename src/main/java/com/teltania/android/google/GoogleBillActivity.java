/*
 * Google Play in-app purchase screen built on PointPurchaseActivity. On creation it loads the
 * product list and registers itself as BillingManager's listener. loadPurchaseOptions fetches
 * product details when needed and lists the options that cover the missing points, and showPopup
 * launches the billing flow for the chosen one. Billing callbacks never touch the UI directly:
 * each posts a numbered message to ResultHandler, which runs on the main looper and shows the
 * loading, error or success dialogs. A consumed purchase records a negative point statement and
 * unlocks the city before the success dialog appears.
 */
package com.teltania.android.google;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.dao.CityDao;
import com.teltania.android.app_core.dao.IapDao;
import com.teltania.android.app_core.dialog.LoadingDialog;
import com.teltania.android.app_core.model.PointStatement;
import com.teltania.android.app_core.model.PointStatementStore;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.payment.PaymentOption;
import com.teltania.android.app_core.site.activity.PointPurchaseActivity;

import com.teltania.android.app_core.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GoogleBillActivity extends PointPurchaseActivity implements BillingManager.BillingListener {

    /**
     * Loading dialog shared by loadPurchaseOptions and the handler; each new dialog replaces the
     * old one rather than reusing it.
     */
    Dialog progressDialog = null;
    /**
     * Created in onCreate; every billing callback below reports through it.
     */
    GoogleBillActivity.ResultHandler messageHandler;
    /**
     * Product list read from IapDao in onCreate and used by both the details query and
     * addPurchaseItems.
     */
    private ArrayList<PaymentOption> products;


    /**
     * Message codes: 1 details loaded (arg1 carries the points), 2 details query failed, 3 paid, 4
     * payment pending, 5 payment failed, 6 consumed, 7 consume failed.
     */
    private static class ResultHandler extends Handler {
        /**
         * Held weakly so a message still queued after the activity is gone does not keep it alive;
         * handleMessage then returns without doing anything.
         */
        private WeakReference<GoogleBillActivity> activityRef;

        ResultHandler(GoogleBillActivity activity) {
            super(activity.getMainLooper());
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            final GoogleBillActivity activity = activityRef.get();
            if (activity == null)
                return;
            if (message.what == 1) {
                activity.addPurchaseItems(message.arg1);
                if (activity.progressDialog != null) {
                    activity.progressDialog.dismiss();
                }
            } else if (message.what == 2) { //query sku details failed
                if (activity.progressDialog != null) {
                    activity.progressDialog.dismiss();
                }
                // The button cancels the dialog, and cancelling finishes the activity, since no
                // option can be bought without details.
                new AlertDialog.Builder(activity).setTitle("加载失败")
                        .setMessage("无法使用支付功能， 请确保您网络正常， 稍后重试")
                        .setPositiveButton( "确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int arg1) {
                                dialog.cancel();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                activity.finish();
                            }
                        }).show();
            } else if (message.what == 3) {
                // The current dialog is swapped for a loading dialog that stays up until code 6 or
                // 7 dismisses it.
                if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                    activity.progressDialog.dismiss();
                }
                activity.progressDialog = LoadingDialog.create(activity,
                        "付款成功\n正在解锁相应的内容，请稍后...", false, null);
                activity.progressDialog.show();
            } else if (message.what == 4) {
                new AlertDialog.Builder(activity).setTitle("等待完成支付")
                        .setMessage("还在等待支付完成，完成后会自动解锁")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int arg1) {
                                dialog.cancel();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                activity.finish();
                            }
                        }).show();

            } else if (message.what == 5) {
                new AlertDialog.Builder(activity).setTitle("支付失败")
                        .setMessage("请稍后重试")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int arg1) {
                                dialog.cancel();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                // Unlike the other failures, cancelling keeps the screen open and
                                // only clears the selection, so the user can pick again.
                                activity.clearSelection();
                            }
                        }).show();
            } else if (message.what == 6) {
                if (activity.progressDialog != null) {
                    activity.progressDialog.dismiss();
                }
                // The listener is cleared so no later billing callback reaches this activity after
                // a completed unlock.
                BillingManager.getInstance().setListener(null);
                activity.showSuccessDialog(null);
            } else if (message.what == 7) {
                if (activity.progressDialog != null) {
                    activity.progressDialog.dismiss();
                }
                new AlertDialog.Builder(activity).setTitle("解锁失败")
                        .setMessage("请稍后重试")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int arg1) {
                                dialog.cancel();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                activity.finish();
                            }
                        }).show();
            }

        }
    }
    /**
     * Builds the visible options for the points still needed. For example, a price of 1500 and
     * remainPoints of 5 give 15 - 5 = 10, so options whose getPriceCents is below 10 are skipped.
     */
    private void addPurchaseItems(int remainPoints) {
        int shouldPurchasePoints = price / 100 - remainPoints;
        ArrayList<PaymentOption> items = new ArrayList<PaymentOption>();
        PaymentOption minValuedItem = null;
        for (PaymentOption p : products) {
            if (p.getPriceCents() < shouldPurchasePoints)
                continue;
            // Options whose product details are not loaded are left out entirely.
            ProductDetails productDetails = BillingManager.getInstance().getProductDetails(p.getId());
            if (productDetails != null) {
                p.setLabel(new StringBuilder().append("售价: ").append(productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice()).toString());
                // Every selected option that passes the filter is kept. Among the unselected ones,
                // only the one with the lowest getPriceCents is kept, and it goes first: with
                // unselected values 10, 30 and 20, only 10 is shown, ahead of the selected ones.
                if (p.isSelected()) {
                    items.add(p);
                } else {
                    if (minValuedItem == null) {
                        minValuedItem = p;
                    } else
                        if (minValuedItem.getPriceCents() > p.getPriceCents())
                            minValuedItem = p;
                }
            }
        }
        if (minValuedItem != null) {
            items.add(0, minValuedItem);
        }
        Logger.log("GoogleBillActivity", "add purchase item, count:" + items.size());
        for (PaymentOption p: items) {
            Logger.log("GoogleBillActivity", "add purchase item:" + p);
            addOptionView(p);
        }
    }

    //加载积分对应的详细块信息，比如售价等
    @Override
    protected void loadPurchaseOptions(final int totalPoints) {
        Logger.log("GoogleBillActivity", "loadIAPBlock, total points:" + totalPoints);
        // 如果商品价格已经获取过了，就直接添加
        if (!BillingManager.getInstance().needsSkuDetailsQuery(products)) {
            addPurchaseItems(totalPoints);
            return;
        }

        //如果商品价格还没有获取过， 就获取
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = LoadingDialog.create(this, "正在获取购买信息，请稍后...", false, null);
        progressDialog.show();

        BillingManager.getInstance().querySkuDetails(products, new BillingManager.SkuDetailsCallback(){
            @Override
            public void onSkuDetailsQuerySuccess() {
                Logger.log("GoogleBillActivity", "onBillingSKUDetailsQuerySuccess");
                Message m = messageHandler.obtainMessage(1);
                // The points travel in arg1 so that addPurchaseItems gets the same value when it
                // runs on the main thread.
                m.arg1 = totalPoints;
                messageHandler.sendMessage(m);
            }

            @Override
            public void onSkuDetailsQueryFailed() {
                Logger.log("GoogleBillActivity", "onBillingSKUDetailsQueryFailed");
                messageHandler.sendEmptyMessage(2);
            }
        });

    }

    @Override
    protected void showPopup() {
        // Nothing happens without a selection, or when that product's details are not loaded.
        if (selectedOption == null)
            return;

        ProductDetails productDetails = BillingManager.getInstance().getProductDetails(selectedOption.getId());
        if (productDetails != null) {
            BillingManager.getInstance().launchBillingFlow(this, productDetails);
        }
    }

    @Override
    public void onPaymentSuccess(Purchase o) {
        Logger.log("GoogleBillActivity", "onBillingPaymentSuccess");
        // This step only shows the unlocking dialog; the points and the city are recorded in
        // onPaymentConsumeSuccess.
        messageHandler.sendEmptyMessage(3);

    }

    @Override
    public void onPaymentConsumeSuccess(Purchase o) {
        Logger.log("GoogleBillActivity", "onBillingPaymentConsumeSuccess");
        //记录积分兑换流水
        User account = AppContext.getInstance().getUser();

        //添加积分兑换流水
        PointStatement consumePointRecord = new PointStatement(account, -price / 100,
                "购买城市解锁:" + city, city, 1, "POINT",
                System.currentTimeMillis());
        // The statement records -price / 100 points (a price of 1500 gives -15); it is saved
        // locally and then queued for upload.
        PointStatementStore.getInstance().saveStatement(consumePointRecord);
        PointStatementStore.getInstance().enqueueUploadWork();

        // The city is unlocked only when its name is non-empty; the statement above is written
        // either way.
        if (!TextUtils.isEmpty(city)) {
            CityDao.purchaseCity(city);
        }

        messageHandler.sendEmptyMessage(6);
    }

    @Override
    public void onPaymentFailed() {
        Logger.log("GoogleBillActivity", "onBillingPaymentFailed");
        messageHandler.sendEmptyMessage(5);
    }

    @Override
    public void onPaymentPending(Purchase o) {
        Logger.log("GoogleBillActivity", "onBillingPaymentPending");
        // The listener is dropped here too, so this activity gets no further callbacks for the
        // pending payment; cancelling the dialog finishes the activity.
        BillingManager.getInstance().setListener(null);
        messageHandler.sendEmptyMessage(4);
    }

    @Override
    public void onPaymentCancel() {
        // Cancellation only logs; the screen and the selection stay as they are.
        Logger.log("GoogleBillActivity", "onBillingPaymentCancel");
    }

    @Override
    public void onPaymentConsumeFailed() {
        Logger.log("GoogleBillActivity", "onBillingPaymentConsumeFailed");
        messageHandler.sendEmptyMessage(7);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The handler and product list are assigned before the listener is registered and before
        // super.onCreate, so any callback reached after either step finds them set.
        messageHandler = new ResultHandler(this);
        products = IapDao.listIaps();
        for (PaymentOption p: products) {
            Logger.log("GoogleBillActivity", "iap, name:" + p.getId() + ",isPromotion:" + p.isSelected());
        }
        BillingManager.getInstance().setListener(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Cleared before destruction so BillingManager stops calling this activity; messages
        // already queued are covered by the handler's weak reference.
        BillingManager.getInstance().setListener(null);
        super.onDestroy();
    }


}
