package com.teltania.android.google;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.Purchase;
import com.teltania.android.app_core.AppSession;
import com.teltania.android.app_core.site.activity.PointPurchaseActivity;

import ad.CityUnlocker;
import ad.ProductRepository;
import dd.DialogUtils;
import jd.AppLog;
import td.PointRecord;
import td.PointRecordManager;
import td.UserAccount;
import wd.ProductItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GoogleBillActivity extends PointPurchaseActivity implements BillingManager.BillingListener {

    AlertDialog progressDialog = null;
    GoogleBillActivity.ResultHandler messageHandler;
    private ArrayList<ProductItem> products;


    private static class ResultHandler extends Handler {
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
                if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                    activity.progressDialog.dismiss();
                }
                activity.progressDialog = DialogUtils.createLoadingDialog(activity,
                        "付款成功\n正在解锁相应的内容，请稍后...");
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
                                activity.resetPaymentState();
                            }
                        }).show();
            } else if (message.what == 6) {
                if (activity.progressDialog != null) {
                    activity.progressDialog.dismiss();
                }
                BillingManager.getInstance().setListener(null);
                activity.completePurchase(null);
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
    private void addPurchaseItems(int remainPoints) {
        int shouldPurchasePoints = city.getCost() / 100 - remainPoints;
        ArrayList<ProductItem> items = new ArrayList<ProductItem>();
        ProductItem minValuedItem = null;
        for (ProductItem p : products) {
            if (p.getPoints() < shouldPurchasePoints)
                continue;
            com.android.billingclient.api.e_2 productDetails = BillingManager.getInstance().getProductDetails(p.getProductId());
            if (productDetails != null) {
                p.setPriceText(new StringBuilder().append("售价: ").append(productDetails.a().a()).toString());
                if (p.isPromotion()) {
                    items.add(p);
                } else {
                    if (minValuedItem == null) {
                        minValuedItem = p;
                    } else
                        if (minValuedItem.getPoints() > p.getPoints())
                            minValuedItem = p;
                }
            }
        }
        if (minValuedItem != null) {
            items.add(0, minValuedItem);
        }
        AppLog.log("GoogleBillActivity", "add purchase item, count:" + items.size());
        for (ProductItem p: items) {
            AppLog.log("GoogleBillActivity", "add purchase item:" + p);
            addProductView(p);
        }
    }

    //加载积分对应的详细块信息，比如售价等
    @Override
    protected void loadPointBlock(final int totalPoints) {
        AppLog.log("GoogleBillActivity", "loadIAPBlock, total points:" + totalPoints);
        // 如果商品价格已经获取过了，就直接添加
        if (!BillingManager.getInstance().needsSkuDetailsQuery(products)) {
            addPurchaseItems(totalPoints);
            return;
        }

        //如果商品价格还没有获取过， 就获取
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = DialogUtils.createLoadingDialog(this, "正在获取购买信息，请稍后...");
        progressDialog.show();

        BillingManager.getInstance().querySkuDetails(products, new BillingManager.SkuDetailsCallback(){
            @Override
            public void onSkuDetailsQuerySuccess() {
                AppLog.log("GoogleBillActivity", "onBillingSKUDetailsQuerySuccess");
                Message m = messageHandler.obtainMessage(1);
                m.arg1 = totalPoints;
                messageHandler.sendMessage(m);
            }

            @Override
            public void onSkuDetailsQueryFailed() {
                AppLog.log("GoogleBillActivity", "onBillingSKUDetailsQueryFailed");
                messageHandler.sendEmptyMessage(2);
            }
        });

    }

    @Override
    protected void startPayment() {
        if (selectedProduct == null)
            return;

        com.android.billingclient.api.e_2 productDetails = BillingManager.getInstance().getProductDetails(selectedProduct.getProductId());
        if (productDetails != null) {
            BillingManager.getInstance().launchBillingFlow(this, productDetails);
        }
    }

    @Override
    public void onPaymentSuccess(Purchase o) {
        AppLog.log("GoogleBillActivity", "onBillingPaymentSuccess");
        messageHandler.sendEmptyMessage(3);

    }

    @Override
    public void onPaymentConsumeSuccess(Purchase o) {
        AppLog.log("GoogleBillActivity", "onBillingPaymentConsumeSuccess");
        //记录积分兑换流水
        UserAccount account = AppSession.getInstance().getUserAccount();

        //添加积分兑换流水
        PointRecord consumePointRecord = new PointRecord(account, -city.getCost() / 100,
                "购买城市解锁:" + city.getName(), city.getName(), 1, "POINT",
                System.currentTimeMillis());
        PointRecordManager.getInstance().addRecord(consumePointRecord);
        PointRecordManager.getInstance().flush();

        if (!TextUtils.isEmpty(city.getName())) {
            CityUnlocker.unlock(city.getName());
        }

        messageHandler.sendEmptyMessage(6);
    }

    @Override
    public void onPaymentFailed() {
        AppLog.log("GoogleBillActivity", "onBillingPaymentFailed");
        messageHandler.sendEmptyMessage(5);
    }

    @Override
    public void onPaymentPending(Purchase o) {
        AppLog.log("GoogleBillActivity", "onBillingPaymentPending");
        BillingManager.getInstance().setListener(null);
        messageHandler.sendEmptyMessage(4);
    }

    @Override
    public void onPaymentCancel() {
        AppLog.log("GoogleBillActivity", "onBillingPaymentCancel");
    }

    @Override
    public void onPaymentConsumeFailed() {
        AppLog.log("GoogleBillActivity", "onBillingPaymentConsumeFailed");
        messageHandler.sendEmptyMessage(7);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        messageHandler = new ResultHandler(this);
        products = ProductRepository.getAll();
        for (ProductItem p: products) {
            AppLog.log("GoogleBillActivity", "iap, name:" + p.getProductId() + ",isPromotion:" + p.isPromotion());
        }
        BillingManager.getInstance().setListener(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        BillingManager.getInstance().setListener(null);
        super.onDestroy();
    }


}
