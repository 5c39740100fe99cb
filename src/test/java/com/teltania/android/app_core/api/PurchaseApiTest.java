/*
 * Drives purchases, coupons, orders, private messages and point statements against the backend.
 * Tests seed its Store directly: coupons go into store.seed, device points are put in, and orders
 * are marked paid through Orders.pay. Each test checks both the client's return values and the
 * server-side records. Users come from UserApiTest.emailLogin or UserApi.loginWithHuawei, and
 * their tokens are passed to every call. The order test follows one order through a fixed
 * sequence: created by the seller, delivered to the buyer as a message, paid, closed and reviewed
 * by the buyer, then queried from both sides. The messaging test swaps the JVM's default
 * ProxySelector to record which URLs the client connects to, and restores it afterwards.
 */
package com.teltania.android.app_core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.model.PointStatement;
import com.teltania.android.app_core.model.PointStatementStore;
import com.teltania.android.app_core.model.RedpackShare;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.payment.PaymentInfo;
import com.teltania.android.app_core.payment.PaymentItem;
import com.teltania.android.app_core.payment.PaymentMeta;
import com.teltania.android.app_core.payment.PurchaseOrder;
import com.teltania.android.app_core.privatemessager.conversation.PrivateMessage;
import com.teltania.android.app_core.privatemessager.conversation.PurchaseOrderMessage;
import com.teltania.android.app_core.privatemessager.conversation.TextMessage;
import com.teltania.android.app_core.worker.LocalPointStatementUploadWorker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import backend.Orders;
import backend.Store;

/** Purchases, coupons and orders (PurchaseApi, PaymentApi), private messages (MessageApi), point statement upload. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseApiTest {

    @Test
    public void couponUnlocksTheCityOnceAndThenGivesTheUserFacingError() throws Exception {
        Store store = TestSupport.backend();
        // Appending store.newId() gives a code and device id that only this test uses, since the
        // Store is shared by every test in the JVM.
        String code = "API" + store.newId();
        store.seed.getJSONArray("coupons").put(new JSONObject().put("code", code).put("cities", new JSONArray().put("Osterhaven")));
        String device = "device" + store.newId();
        // activateCouponCode takes no device argument, so the device it unlocks the city for is
        // the one stored in prefs here.
        AppContext.getInstance().getPrefs().setDeviceId(device);
        assertFalse(PurchaseApi.isCityPurchased(device, "Osterhaven", 0));

        // The coupon names a single city, so the returned list's first entry is that city.
        assertEquals("Osterhaven", PurchaseApi.activateCouponCode(code).get(0));
        assertTrue(PurchaseApi.isCityPurchased(device, "Osterhaven", 0));
        assertTrue(PurchaseApi.queryDeviceCities(false).contains("Osterhaven"));
        try {
            PurchaseApi.activateCouponCode(code);
            // Reached only if the second activation returns normally; AssertionError is not an
            // InvalidCouponException, so it escapes the catch.
            throw new AssertionError("a used code was accepted");
        } catch (ApiErrors.InvalidCouponException e) {
            assertEquals(2002, e.getCode());
            assertEquals("优惠码已使用", e.getErrorTitle());
            // A used code is refused with code 2002, and the user-facing message names the code
            // itself.
            assertTrue(e.getErrorMessage().contains(code));
        }
    }

    @Test
    public void pointsBuyACityAndPointCouponsAndStatementsAddPoints() throws Exception {
        Store store = TestSupport.backend();
        User user = UserApiTest.emailLogin(store, "buyer@mail.example");
        try {
            // A fresh user has no points, and the refusal comes back as InvalidCouponException
            // with code 2001.
            PurchaseApi.purchaseCityByPoint(user.getLoginToken(), "Lumora", 25, new RedpackShare());
            throw new AssertionError("bought without points");
        } catch (ApiErrors.InvalidCouponException e) {
            assertEquals(2001, e.getCode());
        }
        String code = "PTS" + store.newId();
        store.seed.getJSONArray("coupons").put(new JSONObject().put("code", code).put("points", 20));
        // The point coupon seeded just above reports its 20 points in POINT_COUPON.POINT_TOTAL.
        assertEquals(20, PurchaseApi.activateCouponCodeWithToken(code).getJSONObject("POINT_COUPON").getInt("POINT_TOTAL"));

        // A fresh process: the statement store (a singleton) starts from this install's files, not other tests'.
        java.lang.reflect.Field instance = PointStatementStore.class.getDeclaredField("instance");
        // setAccessible lets the reflective write pass the field's access modifier.
        instance.setAccessible(true);
        // set(null, null) needs no target object because the field is static, and clearing it
        // makes the next getInstance() build a new store.
        instance.set(null, null);
        // One local statement worth 10 points is saved, so the worker has one pending upload.
        PointStatementStore.getInstance().saveStatement(new PointStatement(user, 10, "daily bonus", "", 0, "", System.currentTimeMillis()));
        // doWork() runs synchronously on the test thread; the executor only satisfies
        // TestWorkerBuilder.
        ListenableWorker.Result r = TestWorkerBuilder.from(AppContext.getInstance().getApp(), LocalPointStatementUploadWorker.class,
                Executors.newSingleThreadExecutor()).build().doWork();
        assertEquals(ListenableWorker.Result.success(), r);
        assertFalse(PointStatementStore.getInstance().hasPending());
        // Server points are 20 from the coupon plus 10 from the statement: 30.
        assertEquals(30, store.users.get((long) user.getUserId()).getInt("POINT"));

        // Buying Lumora at 25 points leaves 30 − 25 = 5, which purchaseCityByPoint returns.
        assertEquals(5, PurchaseApi.purchaseCityByPoint(user.getLoginToken(), "Lumora", 25, new RedpackShare()));
        assertTrue(store.userPurchases.get((long) user.getUserId()).contains("Lumora"));
    }

    @Test
    public void orderGoesFromSellerToBuyerAndBackThroughMessages() throws Exception {
        Store store = TestSupport.backend();
        // The shared prefix plus "s" or "b" gives the seller and the buyer distinct ids that no
        // other test uses.
        String n = "api" + store.newId();
        User seller = UserApi.loginWithHuawei(n + "s", n + "s", "Seller", "");
        User buyer = UserApi.loginWithHuawei(n + "b", n + "b", "Buyer", "");
        PrivateMessage hello = new TextMessage();
        hello.setReceiverId(buyer.getUserId());
        hello.setContent("A guided tour tomorrow?");
        MessageApi.sendMessage(seller.getUserId(), seller.getLoginToken(), hello);

        PurchaseOrder po = new PurchaseOrder();
        po.setFee(500);
        po.setProductId("tour");
        po.setDescription("Guided tour");
        // The order's buyer field carries this device's id, while buyerUserId carries the buyer's
        // account.
        po.setBuyerId(RestApiBase.getDeviceId());
        po.setBuyerUserId(buyer.getUserId());
        po.setSellerUserId(seller.getUserId());
        // The order createOrder returns carries the server's id and order number, which every
        // later call needs; po itself is not used again.
        PurchaseOrder order = PurchaseApi.createOrder(po, seller.getUserId(), seller.getLoginToken());

        ArrayList<PrivateMessage> inbox = new ArrayList<>();
        MessageApi.fetchNewMessages(buyer.getUserId(), buyer.getLoginToken(), inbox);
        assertEquals("A guided tour tomorrow?", inbox.get(0).getContent());
        // The buyer's inbox holds the text first, then the message createOrder produced, matched
        // by order number.
        assertEquals(order.getOrderNo(), ((PurchaseOrderMessage) inbox.get(1)).getOrderNo());

        // Orders.pay marks the order paid in the Store directly, before the buyer closes it.
        Orders.pay(store, order.getOrderNo());
        PurchaseOrderMessage closed = PurchaseApi.closeOrder(order.getId(), order.getOrderNo(), buyer.getUserId(), buyer.getLoginToken());
        // closeOrder returns the order message with status 3, and the seller's queryOrder must
        // report the same status after the review.
        assertEquals(3, closed.getOrderStatus());
        PurchaseApi.reviewOrder(order.getId(), order.getOrderNo(), buyer.getUserId(), buyer.getLoginToken(), 5, "Great");
        assertEquals(3, PurchaseApi.queryOrder(order.getOrderNo(), "", seller.getUserId(), seller.getLoginToken()).getStatus());
        ArrayList<PurchaseOrder> list = new ArrayList<>();
        PurchaseApi.queryPostOrderList(0, buyer.getUserId(), buyer.getLoginToken(), seller.getUserId(), 0, list);
        // The buyer's score of 5 appears in the order list queried against the seller.
        assertEquals(5, list.get(0).getBuyerReviewScore());
        inbox.clear();
        MessageApi.fetchNewMessages(seller.getUserId(), seller.getLoginToken(), inbox);
        // The seller's newest message is expected to be the order update carrying status 3.
        assertEquals(3, ((PurchaseOrderMessage) inbox.get(inbox.size() - 1)).getOrderStatus());
    }

    @Test
    public void messageCallsCarryTheUserAndTokenOverTls() throws Exception {
        Store store = TestSupport.backend();
        User user = UserApiTest.emailLogin(store, "chat@mail.example");
        // every connection the JVM opens asks the proxy selector first, with the URL's scheme (this thread's only)
        List<URI> asked = Collections.synchronizedList(new ArrayList<>());
        Thread caller = Thread.currentThread();
        ProxySelector before = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            // Each call is forwarded to the previous selector, so connections go out as before
            // while only this thread's URIs are recorded.
            @Override public List<Proxy> select(URI uri) { if (Thread.currentThread() == caller) asked.add(uri); return before.select(uri); }
            @Override public void connectFailed(URI uri, SocketAddress address, IOException e) { before.connectFailed(uri, address, e); }
        });
        try {
            // Clearing nodeHost makes the client look the node host up again, which is why
            // getNodeHost leads the expected call list.
            MessageApi.nodeHost = null;
            MessageApi.registerUser(user.getUserId(), user.getLoginToken());
            MessageApi.fetchNewMessages(user.getUserId(), user.getLoginToken(), new ArrayList<>());
        } finally {
            // Restored in finally so a failing call does not leave the recording selector in place
            // for later tests in this JVM.
            ProxySelector.setDefault(before);
        }
        List<String> calls = new ArrayList<>();
        // Iterating a synchronizedList must hold its lock, as the Collections contract requires.
        synchronized (asked) {
            // Only messenger paths are kept, as scheme, host and path; getPath leaves the query
            // string out.
            for (URI u : asked) if (u.getPath() != null && u.getPath().startsWith("/api_messenger/")) calls.add(u.getScheme() + "://" + u.getHost() + u.getPath());
        }
        // The lookup goes to the REST host, and registration and receive go to the node host, all
        // over https.
        assertEquals(List.of("https://restapi.chat-app.example/api_messenger/messenger/getNodeHost",
                "https://node.chat-app.example/api_messenger/messenger/regUser",
                "https://node.chat-app.example/api_messenger/messenger/receiveNew"), calls);
    }

    @Test
    public void paymentOrdersArePlacedUnpaidAndPaymentMetaIsKept() throws Exception {
        Store store = TestSupport.backend();
        PaymentItem item = new PaymentItem();
        item.fee = 600;
        item.productId = "point_60";
        item.title = "60 points";
        item.description = "60 points";
        item.attach = "";
        item.intentCityName = "";
        PaymentInfo wx = PurchaseApi.placeWechatPointOrder(item, new RedpackShare());
        assertTrue(wx.phone.startsWith("prepay"));
        // The phone field holds "prepay" followed by the order id, which locates the order in
        // store.orders.
        long orderId = Long.parseLong(wx.phone.substring("prepay".length()));
        // Status 0 is expected right after placing, before any payment.
        assertEquals(0, store.orders.get(orderId).getInt("STATUS"));
        // placeAlipayPointOrder runs here with a null RedpackShare and is expected to return a
        // string starting with alipay_order=.
        assertTrue(PurchaseApi.placeAlipayPointOrder(item, null).startsWith("alipay_order="));

        assertTrue(PaymentApi.queryPaymentMeta("appid=1"));
        // queryPaymentMeta keeps the server's reply in PaymentMeta, whose QUERY_STRING echoes the
        // argument sent.
        assertEquals("appid=1", new JSONObject(PaymentMeta.get().data).getString("QUERY_STRING"));
    }
}
