/*
 * Robolectric tests drive the point-purchase, site-purchase and pay-by-point screens against the
 * in-process backend Store. They check that points are credited and cities unlocked only after a
 * payment succeeds. Each test gets the store from TestSupport.backend, loads metadata and opens
 * screens with a "bundle" extra built by city(). PayTask.setNextResult is called before a click to
 * set the payment outcome. Results are read from the store's orders and users, the cached point
 * balance and CityDao's purchased cities, and TestSupport.await polls until asynchronous work
 * shows up.
 */
package com.teltania.android.app_core.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.dao.CityDao;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.site.activity.PayByPointActivity;
import com.teltania.android.app_core.site.activity.PointPurchaseActivity;
import com.teltania.android.app_core.site.activity.SitePurchaseActivity;
import com.teltania.android.app_core.site.model.City;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Orders;
import backend.Store;

/** Buying point packages (Alipay, WeChat Pay) and unlocking a city with points. */
@RunWith(RobolectricTestRunner.class)
public class PointPurchaseTest {
    /**
     * Builds the extra the purchase screens read. A priceFen of 2500 matches the 25 points the
     * first test expects to be needed, and 1800 matches the 18 points spent in the second test (30
     * minus 18 leaves 12). SITE_ID is always 0.
     */
    static Bundle city(String name, int priceFen) {
        Bundle b = new Bundle();
        b.putString("CITY", name);
        b.putInt("PRICE", priceFen);
        b.putInt("SITE_ID", 0);
        return b;
    }

    /**
     * Scans CityDao.listPurchasedCities for an exact name match and returns false when the list is
     * empty.
     */
    static boolean purchased(String city) {
        for (City c : CityDao.listPurchasedCities()) if (city.equals(c.getName())) return true;
        return false;
    }

    /**
     * Reads the order count while holding the store's monitor, the same lock the tests take before
     * touching store.orders or store.users.
     */
    static int ordersPlaced(Store store) {
        synchronized (store) { return store.orders.size(); }
    }

    /** Chooses the first package and pays for it with the given popup choice. */
    static void choose(Activity activity, int channel) {
        // Each child of layoutPoints is one package row, and only the first is ever chosen.
        ViewGroup options = activity.findViewById(R.id.layoutPoints);
        options.getChildAt(0).performClick();
        // Clicking a package opens the channel popup, and getLatestPopupWindow returns the most
        // recently shown one, so the click must come first.
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(channel).performClick();
    }

    @Test
    public void pointPackageIsBoughtOnlyWhenThePaymentIsPaid() throws Exception {
        Store store = TestSupport.backend();
        Fixtures.loadMeta();
        Fixtures.logIn(Fixtures.user(store, "buyer", 0));
        Intent intent = AppContext.getInstance().getApp().createUnlockIntent(AppContext.getInstance().getApp());
        PointPurchaseActivity activity = Robolectric.buildActivity(PointPurchaseActivity.class,
                intent.putExtra("bundle", city("Lumora", 2500))).setup().get();
        // The package list is checked before any payment, while the balance is still 0.
        ViewGroup options = activity.findViewById(R.id.layoutPoints);
        // 25 points needed: the cheapest package that covers them, then the promotion
        assertEquals(2, options.getChildCount());
        // The first row is the 60-point package, the smallest offered that covers the 25 points.
        assertEquals("60袋币", ((TextView) options.getChildAt(0).findViewById(R.id.textViewTitle)).getText().toString());
        // The user was created with 0 points, so the current balance shows 0.
        assertEquals("你目前有0袋币", ((TextView) activity.findViewById(R.id.textViewPointCurrent)).getText().toString());

        // the Alipay stand-in answers "cancelled": the selection is cleared, nothing is bought
        int before = ordersPlaced(store);
        choose(activity, R.id.layoutAlipay);
        // No result was preset, so the default outcome applies, and the only visible effect is the
        // package row losing its selection.
        TestSupport.await("cancelled payment", () -> !options.getChildAt(0).isSelected());
        // An order is placed on the server even though the payment never completes.
        assertEquals(before + 1, ordersPlaced(store));
        // getTimedPair().first holds the cached point balance, which stays at 0.
        assertEquals(0, (int) AppContext.getInstance().getPrefs().getTimedPair().first);
        assertFalse(purchased("Lumora"));

        // a failed payment says so and buys nothing
        PayTask.setNextResult("4000", "failed");
        choose(activity, R.id.layoutAlipay);
        TestSupport.await("failure dialog", () -> "请检查您的网络链接, 稍后重试".equals(Fixtures.dialogMessage()));
        assertFalse(purchased("Lumora"));

        // WeChat is not installed here: the app says so
        choose(activity, R.id.layoutWepay);
        TestSupport.await("no WeChat", () -> String.valueOf(Fixtures.dialogMessage()).contains("没有安装微信"));

        // paid: 60 points bought, 25 spent on the city, which is unlocked
        PayTask.setNextResult("9000", "");
        choose(activity, R.id.layoutAlipay);
        TestSupport.await("success dialog", () -> "已经为您成功解锁, 感谢您的支持".equals(Fixtures.dialogMessage()));
        // 60 points bought minus 25 spent on Lumora leaves 35.
        assertEquals(35, (int) AppContext.getInstance().getPrefs().getTimedPair().first);
        assertTrue(purchased("Lumora"));

        // the 35 points cover another city: the screen shows the city, the points and the button that spends them
        PointPurchaseActivity enough = Robolectric.buildActivity(PointPurchaseActivity.class,
                new Intent(intent).putExtra("bundle", city("Osterhaven", 1800))).setup().get();
        assertEquals("解锁Osterhaven所有语音讲解", ((TextView) enough.findViewById(R.id.textViewProduct)).getText().toString());
        // 35 points cover the 18 needed, so the screen shows the spend button and hides the
        // package list.
        assertTrue(enough.findViewById(R.id.textViewPointCurrent).isShown() && enough.findViewById(R.id.buttonPayByPoint).isShown());
        assertFalse(enough.findViewById(R.id.layoutPoints).isShown());
        // This click completes synchronously, which is why the purchase is asserted without
        // awaiting.
        enough.findViewById(R.id.buttonPayByPoint).performClick();
        assertTrue(purchased("Osterhaven"));
    }

    @Test
    public void cityIsUnlockedWithPointsOnlyWhenThereAreEnough() throws Exception {
        Store store = TestSupport.backend();
        Fixtures.loadMeta();
        // The user starts with 30 points, enough for the 18-point city.
        User poor = Fixtures.user(store, "poor", 30);
        Fixtures.logIn(poor);
        // the purchase screen offers points (the app's cached balance covers the price)
        Intent start = AppContext.getInstance().getApp().createPurchaseIntent(AppContext.getInstance().getApp());
        SitePurchaseActivity purchase = Robolectric.buildActivity(SitePurchaseActivity.class,
                start.putExtra("bundle", city("Osterhaven", 1800))).setup().get();
        View byPoints = purchase.findViewById(R.id.relativeLayoutPoint);
        // The option is visible because the app's cached 30 points cover the price.
        assertEquals(View.VISIBLE, byPoints.getVisibility());
        byPoints.performClick();
        // Robolectric records the started intent instead of launching it, so the same intent can
        // build PayByPointActivity twice below.
        Intent next = shadowOf(purchase).getNextStartedActivity();
        assertEquals(PayByPointActivity.class.getName(), next.getComponent().getClassName());

        // meanwhile the points went elsewhere: the server's balance is below the price
        synchronized (store) { store.users.get((long) poor.getUserId()).put("POINT", 10); }
        PayByPointActivity pay = Robolectric.buildActivity(PayByPointActivity.class, next).setup().get();
        TextView status = pay.findViewById(R.id.textViewStatus);
        TestSupport.await("points checked", () -> status.getVisibility() == View.VISIBLE);
        assertEquals("对不起，您的袋币不足哦", status.getText().toString());
        // With too few points the pay button stays hidden.
        assertEquals(View.GONE, pay.findViewById(R.id.buttonPayment).getVisibility());

        // with enough points the city is bought on the server and unlocked on the device
        synchronized (store) { store.users.get((long) poor.getUserId()).put("POINT", 30); }
        // A fresh activity re-reads the balance, which is now back at 30.
        PayByPointActivity again = Robolectric.buildActivity(PayByPointActivity.class, next).setup().get();
        TestSupport.await("pay button", () -> again.findViewById(R.id.buttonPayment).getVisibility() == View.VISIBLE);
        again.findViewById(R.id.buttonPayment).performClick();
        TextView result = again.findViewById(R.id.textViewStatus);
        TestSupport.await("paid", () -> "袋币支付成功".equals(result.getText().toString()));
        JSONObject u = store.users.get((long) poor.getUserId());
        // 30 minus 18 leaves 12 on the server.
        assertEquals(12, u.getInt("POINT"));
        assertTrue(store.purchasesOf("", u).contains("Osterhaven"));
        assertTrue(purchased("Osterhaven"));
        // The activity reports result code 1 to the screen that started it.
        assertEquals(1, shadowOf(again).getResultCode());
    }

    @Test
    public void cityIsBoughtWithAlipayOnlyWhenPaid() throws Exception {
        Store store = TestSupport.backend();
        Fixtures.loadMeta();
        // No user is logged in here, so this Alipay purchase runs without one.
        Intent start = AppContext.getInstance().getApp().createPurchaseIntent(AppContext.getInstance().getApp());
        SitePurchaseActivity purchase = Robolectric.buildActivity(SitePurchaseActivity.class, start.putExtra("bundle", city("Lumora", 2500))).setup().get();
        // The payment attempt adds a child to this overlay, and the overlay empties again when the
        // attempt ends.
        ViewGroup overlay = purchase.findViewById(R.id.framelayout);
        int before = ordersPlaced(store);
        purchase.findViewById(R.id.relativeLayoutAlipay).performClick();
        TestSupport.await("payment left", () -> overlay.getChildCount() == 0);
        // The unpaid attempt still leaves exactly one new order.
        assertEquals(before + 1, ordersPlaced(store));
        assertFalse(purchased("Lumora"));

        // paid: the provider tells the server, the app unlocks the city
        PayTask.setNextResult("9000", "");
        purchase.findViewById(R.id.relativeLayoutAlipay).performClick();
        TestSupport.await("paid", () -> "Lumora的语音讲解已经全部解锁".equals(Fixtures.dialogMessage()));
        JSONObject order;
        // The orders are copied under the lock and the last in iteration order is taken as the one
        // the second click placed.
        synchronized (store) { order = new java.util.ArrayList<>(store.orders.values()).get(store.orders.size() - 1); }
        // Marks the order paid on the server side, as the provider's notification would.
        Orders.pay(store, order.getString("ORDER_NO"));
        // The purchase is looked up by the order's BUYER_ID, not by a logged-in user.
        assertTrue(store.purchasesOf(order.getString("BUYER_ID"), null).contains("Lumora"));
        assertTrue(purchased("Lumora"));
    }
}
