/*
 * Robolectric tests of the screens that sell point packages through Google Play and Huawei
 * billing, run against the TestSupport backend. The BillingClient used here has static test hooks,
 * setTestProduct, setTestPurchaseResult and resetTestStore. These decide which packages exist and
 * how a purchase ends; when none are set, the screen shows its unavailable dialog. Each test loads
 * metadata and, where a purchase is made, signs in a fresh user through Fixtures. It then builds a
 * screen from unlock's intent and waits on dialog messages, on PointPurchaseTest.purchased, and on
 * the spent points being either pending locally or recorded on the backend.
 */
package com.teltania.android.app_core.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.model.User;
import backend.Store;
import com.teltania.android.app_core.model.PointStatementStore;
import com.teltania.android.google.GoogleBillActivity;
import com.teltania.android.huawei.HuaweiPayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Point packages through the stores' billing (Google Play, Huawei): unavailable unless a test offers them. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    static Intent unlock(Class<?> screen, String city, int priceFen) {
        // The screen reads its city and price from the bundle that PointPurchaseTest.city builds,
        // passed under "bundle"; priceFen goes through unchanged.
        return new Intent(AppContext.getInstance().getApp(), screen).putExtra("bundle", PointPurchaseTest.city(city, priceFen));
    }

    @Test
    public void googlePlayPackageUnlocksTheCityOnlyWhenBought() throws Exception {
        Fixtures.loadMeta();
        Store store = TestSupport.backend();
        User player = Fixtures.user(store, "player", 0);
        // The user must be logged in, with its points fetched, before any purchase can spend them
        // on the city.
        Fixtures.logIn(player);

        // no store: the screen says it can't pay
        Robolectric.buildActivity(GoogleBillActivity.class, unlock(GoogleBillActivity.class, "Lumora", 2500)).setup();
        // The first screen is built before any test product exists, so it can only report the
        // unavailable dialog; its controller is not kept.
        TestSupport.await("unavailable", () -> "无法使用支付功能， 请确保您网络正常， 稍后重试".equals(Fixtures.dialogMessage()));

        // Two products give two option rows, and the first row is expected to show point_60's
        // price.
        BillingClient.setTestProduct("point_60", "€6.00");
        BillingClient.setTestProduct("point_300", "€28.00");
        GoogleBillActivity screen = Robolectric.buildActivity(GoogleBillActivity.class, unlock(GoogleBillActivity.class, "Lumora", 2500)).setup().get();
        ViewGroup options = screen.findViewById(R.id.layoutPoints);
        TestSupport.await("packages", () -> options.getChildCount() == 2);
        assertTrue(PrivateMessageTest.shows(options.getChildAt(0), "售价: €6.00"));

        // the user leaves the store's sheet: nothing is bought
        BillingClient.setTestPurchaseResult(BillingClient.BillingResponseCode.USER_CANCELED, Purchase.PurchaseState.UNSPECIFIED_STATE, 0);
        options.getChildAt(0).performClick();
        // The condition is already true, so this await adds nothing beyond what TestSupport.await
        // does before its first check.
        TestSupport.await("store sheet left", () -> true);
        assertFalse(PointPurchaseTest.purchased("Lumora"));

        // bought and consumed: the points are spent on the city, which is unlocked
        BillingClient.setTestPurchaseResult(BillingClient.BillingResponseCode.OK, Purchase.PurchaseState.PURCHASED, BillingClient.BillingResponseCode.OK);
        options.getChildAt(0).performClick();
        TestSupport.await("unlocked", () -> "已经为您成功解锁, 感谢您的支持".equals(Fixtures.dialogMessage()));
        assertTrue(PointPurchaseTest.purchased("Lumora"));
        // the 25 points spent are written down for the server
        TestSupport.await("statement", () -> PointStatementStore.getInstance().getPendingPoints(player) == -25 || spentOnServer(store, player));
        // Clears the static test products so later tests start with no store; if an assert above
        // fails, this line is not reached.
        BillingClient.resetTestStore();
    }

    @Test
    public void huaweiPackagesAreOfferedOnlyWhenTheStoreIsThere() throws Exception {
        Fixtures.loadMeta();
        // No test hook is set here, so the Huawei screen finds no store.
        HuaweiPayActivity screen = Robolectric.buildActivity(HuaweiPayActivity.class, unlock(HuaweiPayActivity.class, "Osterhaven", 1800)).setup().get();
        TestSupport.await("unavailable", () -> "无法使用支付功能， 请确保您网络正常， 稍后重试".equals(Fixtures.dialogMessage()));
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.layoutPoints)).getChildCount());
    }

    static boolean spentOnServer(Store store, User user) {
        // Reads pointStatements under the store's lock, the same lock the tests take for every
        // other store field.
        synchronized (store) {
            for (org.json.JSONObject st : store.pointStatements)
                if (st.optLong("USER_ID") == user.getUserId() && st.optInt("POINT") == -25) return true;
        }
        return false;
    }
}
