/*
 * Huawei in-app purchase screen built on PointPurchaseActivity. onCreate loads the IAP list,
 * remaps one product id and registers the activity with HuaweiBillingManager before the superclass
 * setup runs. loadPurchaseOptions fetches product details first when the manager says they are
 * needed, showing a progress dialog, and then builds the option views. showPopup starts payment
 * for the selected option. The shared progressDialog field is dismissed by the query, failure or
 * pay-result callback that follows.
 */
package com.teltania.android.huawei;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.huawei.hms.support.api.entity.pay.ProductDetail;
import com.huawei.hms.support.api.pay.ProductPayResultInfo;
import com.teltania.android.app_core.dao.IapDao;
import com.teltania.android.app_core.payment.PaymentOption;
import com.teltania.android.app_core.site.activity.PointPurchaseActivity;
import com.teltania.android.app_core.util.Logger;

import java.util.ArrayList;

public class HuaweiPayActivity extends PointPurchaseActivity implements HuaweiBillingManager.PayResultListener {
    /**
     * Reassigned each time a dialog is shown, so every dismiss acts on the most recent dialog.
     */
    ProgressDialog progressDialog = null;
    private ArrayList<PaymentOption> products;

    @Override
    protected void loadPurchaseOptions(final int min_product_point) {
        // When this is true, prices must be fetched before any option view is built. When false,
        // options are built at once from whatever getProductDetail already returns.
        boolean haveGms = HuaweiBillingManager.getInstance().needsProductDetailQuery(products);
        if (haveGms) {
            progressDialog = ProgressDialog.show(this, "加载中", "正在获取购买信息，请稍后...", true, false);

            HuaweiBillingManager.getInstance().queryProductDetails(products, new HuaweiBillingManager.SkuQueryCallback() {
                @Override
                public void onQuerySuccess() {
                    Logger.debug("HuaweiPayActivity", "onBillingSKUDetailsQuerySuccess");
                    loadProducts(min_product_point);

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onQueryFailed() {
                    Logger.debug("HuaweiPayActivity", "onBillingSKUDetailsQueryFailed");
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    new AlertDialog.Builder(HuaweiPayActivity.this).setTitle("加载失败").setMessage("无法使用支付功能， 请确保您网络正常， 稍后重试").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the failure alert closes the purchase screen, because no
                            // option can be listed. The OK button also leads here, since it calls
                            // cancel.
                            finish();
                        }
                    }).show();

                }
            });
        } else {
            loadProducts(min_product_point);
        }
    }

    private void loadProducts(int min_product_point) {
        // Listing threshold. For example, price 500 and min_product_point 2 give 500/100 - 2 = 3,
        // so only options whose getPriceCents is at least 3 pass.
        int needed_points = price / 100 - min_product_point;
        ArrayList<PaymentOption> items = new ArrayList<>();
        PaymentOption min_point_item = null;

        // Featured items are all listed; of the others only the smallest one is shown, placed first
        for(PaymentOption item : products) {
            if (item.getPriceCents() >= needed_points) {
                ProductDetail detail = HuaweiBillingManager.getInstance().getProductDetail(item.getId());
                // Options with no product detail are left out entirely, because their label needs
                // the store price.
                if (detail != null) {
                    item.setLabel("售价: " + detail.getPrice());
                    if (item.isSelected()) {
                        items.add(item);
                    } else {
                        if (min_point_item == null) {
                            min_point_item = item;
                        } else if (min_point_item.getPriceCents() > item.getPriceCents()) {
                            min_point_item = item;
                        }
                    }
                }
            }
        }
        if (min_point_item != null) {
            // Inserted at index 0 so the cheapest non-featured option appears above every featured
            // one.
            items.add(0, min_point_item);
        }
        for (PaymentOption item : items) {
            addOptionView(item);
        }
    }

    @Override
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void showPopup() {
        if (selectedOption != null) {
            ProductDetail detail = HuaweiBillingManager.getInstance().getProductDetail(selectedOption.getId());

            // Without a product detail nothing happens: no dialog is shown and no payment call is
            // made.
            if (detail != null) {
                progressDialog = ProgressDialog.show(this, "加载中", "请稍后", true, false);

                HuaweiBillingManager.getInstance().pay(this, detail);
            }
        }
    }

    @Override
    public void showPaymentFailed() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        new AlertDialog.Builder(this).setTitle("支付失败").setMessage("请稍后重试").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).show();
    }

    @Override
    public void onPayResult(ProductPayResultInfo payResultInfo) {
        // The result itself is not inspected here; only the progress dialog is closed.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        products= IapDao.listIaps();

        // Map the coin product to the test product id
        for(PaymentOption item : products)
        {
            if (item.getId().equals("kd_iap_coin_78")) {
                item.setId("kd_iap_coin_test");
            }
        }
        // Loading products and attaching come before super.onCreate, so both are in place when the
        // superclass setup runs.
        HuaweiBillingManager.getInstance().attach(this);
        super.onCreate(savedInstanceState);
    }
}
