/*
 * Robolectric tests of orders between a post's seller and a buyer, checked against the TestSupport
 * backend's Store. post writes a product post straight into store.posts and reloads it through
 * PostApi, and create makes an order through PurchaseApi as the seller. view opens
 * PurchaseOrderViewActivity as a given user and waits until its header matches the TITLES entry
 * for the order's STATUS on the server. status joins the header title and the action button's
 * text, when visible, with "/", so each expected string gives both the order's state and what that
 * user may do. Payments are made directly through backend.Orders, store fields are touched only
 * inside synchronized(store), and the After hook pauses the chat poll.
 */
package com.teltania.android.app_core.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.api.PostApi;
import com.teltania.android.app_core.api.PurchaseApi;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.payment.PurchaseOrder;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.privatemessager.PrivateMessagerActivity;
import com.teltania.android.app_core.privatemessager.PurchaseOrderCreateActivity;
import com.teltania.android.app_core.privatemessager.PurchaseOrderViewActivity;
import com.teltania.android.app_core.privatemessager.fragment.PurchaseOrderListFragment;
import com.teltania.android.app_core.site.activity.SitePurchaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import backend.Orders;
import backend.Store;

/** Orders between a seller (the poster) and a buyer: create, pay, cancel, refund, confirm, rate. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {
    /** A product post of the seller on the stand-in, as the app loads it. */
    static Post post(Store store, User seller) throws Exception {
        // newId gives a fresh id, from which the post's GUID is also built.
        long id = store.newId();
        JSONObject p = new JSONObject().put("ID", id).put("GUID", "p" + id).put("CONTENT", "A guided walk").put("TS", System.currentTimeMillis())
                .put("USER_ID", seller.getUserId()).put("USER_NICK", seller.getNickname()).put("USER_AVATAR", "").put("LOCATION_TITLE", "Old town walk")
                .put("TYPE", 1).put("CITY", "Lumora").put("IMAGES", new JSONArray()).put("AUDIOS", new JSONArray());
        // The post is written under the store's lock, then read back through the app's API, so the
        // test holds the app's own Post model.
        synchronized (store) { store.posts.put(id, p); }
        return PostApi.getPost(String.valueOf(id));
    }

    static JSONObject onServer(Store store, PurchaseOrder o) {
        // Returns null when the store has no order with this id.
        synchronized (store) { return store.orders.get((long) o.getId()); }
    }

    /**
     * Indexed by the server's STATUS, 0 to 4. view matches these with endsWith, so a longer header
     * that ends with an entry also matches, as the seller's header at STATUS 3 does.
     */
    static final String[] TITLES = {"等待买家支付", "买家已经支付", "卖家已经取消", "已收货", "卖家已经退款"};

    /** The order screen as the given user opens it, once it shows the state the server has. */
    static PurchaseOrderViewActivity view(Store store, Post post, PurchaseOrder order, User me, User other) {
        // Switches the app's current user first, so each call opens the screen from that user's
        // side.
        AppContext.getInstance().setUser(me);
        Intent i = new Intent().putExtra("POST", post).putExtra("ORDER", order).putExtra("LOGIN", me).putExtra("USER", other);
        PurchaseOrderViewActivity a = Robolectric.buildActivity(PurchaseOrderViewActivity.class, i).setup().get();
        // Compares only the part before "/", the header title, against the server's state.
        TestSupport.await("order state from the server", () -> status(a).split("/")[0].endsWith(TITLES[onServer(store, order).optInt("STATUS")]));
        return a;
    }

    static String status(PurchaseOrderViewActivity a) {
        Button b = a.findViewById(R.id.buttonAction);
        // When the button is hidden, only the header and a trailing "/" are returned, as in the
        // expectation "…/".
        return ((TextView) a.findViewById(R.id.textViewHeaderTitle)).getText() + "/" + (b.getVisibility() == View.VISIBLE ? b.getText() : "");
    }

    /** Clicks the action button and confirms the question asked. */
    static void actAndConfirm(PurchaseOrderViewActivity a) {
        a.findViewById(R.id.buttonAction).performClick();
        // Confirms with the positive button of the latest alert, the question the action button
        // raised.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Rates in the review dialog that is showing. */
    static void rate(int stars, String comment) {
        // The cast assumes the review dialog is an AppCompat dialog; a platform dialog would throw
        // ClassCastException here.
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((RatingBar) d.findViewById(R.id.ratingBarReview)).setRating(stars);
        ((EditText) d.findViewById(R.id.editTextReview)).setText(comment);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static PurchaseOrder create(User seller, User buyer, Post post, int fee) throws Exception {
        PurchaseOrder o = new PurchaseOrder();
        o.setPostId(post.getId());
        o.setTitle("order");
        o.setSeller(seller);
        o.setBuyer(buyer);
        o.setChannel("");
        o.setBuyerId("");
        o.setProductId("");
        o.setProductType(2);
        o.setFee(fee);
        o.setDescription("walk");
        // Created with the seller's id and login token; the full seller and buyer User objects are
        // then set on the returned order.
        PurchaseOrder made = PurchaseApi.createOrder(o, seller.getUserId(), seller.getLoginToken());
        made.setSeller(seller);
        made.setBuyer(buyer);
        return made;
    }

    /** An open chat polls every 20 s: stop the poll so that it takes no messages meant for later tests. */
    @org.junit.After
    public void stopPoll() {
        com.teltania.android.app_core.privatemessager.PrivateMessageManager.getInstance().pause();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void sellerCreatesBuyerPaysAndConfirmsBothRate() throws Exception {
        Store store = TestSupport.backend();
        User seller = Fixtures.user(store, "seller", 0), buyer = Fixtures.user(store, "buyer", 0);
        Post post = post(store, seller);

        // the seller creates the order from the chat's + button
        AppContext.getInstance().setUser(seller);
        Bundle b = new Bundle();
        b.putParcelable(PrivateMessagerActivity.EXTRA_POST, post);
        b.putParcelable(PrivateMessagerActivity.EXTRA_USER, buyer);
        PrivateMessagerActivity chat = Robolectric.buildActivity(PrivateMessagerActivity.class, new Intent().putExtra("bundle", b)).setup().get();
        // The + button starts the create screen; its intent is captured and the create screen is
        // built from it by hand.
        chat.findViewById(R.id.imageButtonAdd).performClick();
        Intent createIntent = shadowOf(chat).getNextStartedActivity();
        PurchaseOrderCreateActivity create = Robolectric.buildActivity(PurchaseOrderCreateActivity.class, createIntent).setup().get();
        ((EditText) create.findViewById(R.id.editTextFee)).setText("120");
        ((EditText) create.findViewById(R.id.editTextDescription)).setText("Two hours in the old town");
        create.findViewById(R.id.fab).performClick();
        TestSupport.await("order created", create::isFinishing);
        // Result code 123 marks a created order; the same code is fed back to the chat below.
        assertEquals(123, shadowOf(create).getResultCode());
        PurchaseOrder order = shadowOf(create).getResultIntent().getParcelableExtra("ORDER");
        JSONObject server = onServer(store, order);
        assertEquals(0, server.getInt("STATUS"));
        // The fee is stored as entered, 120, and the card shows it divided by 100, as 1.2.
        assertEquals(120, server.getInt("FEE"));
        // the chat shows the order card: dated now, with its fee and status, within the 360dp screen
        shadowOf(chat).receiveResult(createIntent, 123, shadowOf(create).getResultIntent());
        ViewGroup list = chat.findViewById(R.id.listViewMessage);
        TestSupport.await("order card", () -> TestSupport.texts(list).contains("等待付款"));
        ViewGroup card = null;
        // Picks the message row whose texts contain the unpaid label, which is the order card.
        for (int i = 0; i < list.getChildCount(); i++) if (TestSupport.texts(list.getChildAt(i)).contains("等待付款")) card = (ViewGroup) list.getChildAt(i);
        List<String> shown = TestSupport.texts(card);
        assertTrue(shown.toString(), shown.contains("人民币1.2元") && shown.stream().anyMatch(t -> t.startsWith("您在今天") && t.endsWith("授权对方购买")));
        // The qualifier makes the screen 360dp wide, so the list must be 360 wide and the card
        // must not overflow it.
        assertTrue(list.getWidth() == 360 && card.getRight() <= 360);
        for (int i = 0; i < card.getChildCount(); i++) assertTrue(card.getChildAt(i).getLeft() >= 0 && card.getChildAt(i).getRight() <= card.getWidth());

        // rules of an unpaid order: the seller may cancel, the buyer may pay
        assertEquals("等待买家支付/取消订单", status(view(store, post, order, seller, buyer)));
        PurchaseOrderViewActivity buyerView = view(store, post, order, buyer, seller);
        assertEquals("等待买家支付/立即支付", status(buyerView));

        // the buyer pays; the Alipay stand-in answers "cancelled" first: the order stays unpaid
        buyerView.findViewById(R.id.buttonAction).performClick();
        Intent payIntent = shadowOf(buyerView).getNextStartedActivity();
        SitePurchaseActivity pay = Robolectric.buildActivity(SitePurchaseActivity.class, payIntent).setup().get();
        // The Alipay PayTask answers with a cancellation first, since no result has been set yet.
        pay.findViewById(R.id.relativeLayoutAlipay).performClick();
        // the waiting overlay goes when the payment is left
        TestSupport.await("payment left", () -> ((android.view.ViewGroup) pay.findViewById(R.id.framelayout)).getChildCount() == 0);
        // Result code 1 is what the screen returns after a successful payment, so anything else
        // means the payment was left.
        assertTrue(shadowOf(pay).getResultCode() != 1);
        assertEquals(0, onServer(store, order).optInt("STATUS"));

        // paid: the provider tells the server, the app returns to the order as paid
        PayTask.setNextResult("9000", "");
        // The order is marked paid on the backend, and PayTask's next answer is set to "9000",
        // before the second click, so both the server and the app see the payment.
        Orders.pay(store, order.getOrderNo());
        pay.findViewById(R.id.relativeLayoutAlipay).performClick();
        TestSupport.await("paid", () -> "您已经成功支付，点击确认返回".equals(Fixtures.dialogMessage()));
        // Cancelling the success dialog lets the screen finish with result 1.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        TestSupport.await("back to the order", pay::isFinishing);
        assertEquals(1, shadowOf(pay).getResultCode());
        shadowOf(buyerView).receiveResult(payIntent, 1, shadowOf(pay).getResultIntent());
        assertEquals("买家已经支付/返回", status(buyerView));

        // rules of a paid order: the seller may refund, the buyer confirms receipt and rates the seller
        assertEquals("买家已经支付/退款给买家", status(view(store, post, order, seller, buyer)));
        PurchaseOrderViewActivity received = view(store, post, order, buyer, seller);
        assertEquals("买家已经支付/确认收货", status(received));
        actAndConfirm(received);
        // Confirming receipt opens an AppCompat dialog, the review dialog that rate fills in.
        TestSupport.await("received", () -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        assertEquals(3, onServer(store, order).optInt("STATUS"));
        rate(4, "Very good guide");
        TestSupport.await("buyer's review", () -> onServer(store, order).has("BUYER_REVIEW_SCORE"));
        // The stored score is twice the stars: 4 stars give 8, and 5 give 10 below.
        assertEquals(8, onServer(store, order).optInt("BUYER_REVIEW_SCORE"));

        // the seller rates the buyer
        PurchaseOrderViewActivity sellerView = view(store, post, order, seller, buyer);
        assertEquals("买家已收货/给买家评分", status(sellerView));
        sellerView.findViewById(R.id.buttonAction).performClick();
        rate(5, "Punctual");
        TestSupport.await("seller's review", () -> onServer(store, order).has("SELLER_REVIEW_SCORE"));
        assertEquals(10, onServer(store, order).optInt("SELLER_REVIEW_SCORE"));
        PurchaseOrderViewActivity rated = view(store, post, order, seller, buyer);
        // Once both sides have rated, the seller is left with no action button.
        TestSupport.await("the seller's review shown", () -> "买家已收货/".equals(status(rated)));
    }

    @Test
    public void sellerCancelsAnUnpaidOrderAndRefundsAPaidOne() throws Exception {
        Store store = TestSupport.backend();
        User seller = Fixtures.user(store, "seller", 0), buyer = Fixtures.user(store, "buyer", 0);
        Post post = post(store, seller);

        PurchaseOrder unpaid = create(seller, buyer, post, 50);
        PurchaseOrderViewActivity unpaidView = view(store, post, unpaid, seller, buyer);
        String created = ((TextView) unpaidView.findViewById(R.id.textViewCreateDate)).getText().toString();
        // Rules out a zero timestamp, which would be rendered in 1970.
        assertTrue(created, created.startsWith("创建时间：") && !created.contains("1970"));
        actAndConfirm(unpaidView);
        // STATUS 2 is a cancelled order.
        TestSupport.await("cancelled", () -> onServer(store, unpaid).optInt("STATUS") == 2);
        assertEquals("卖家已经取消/", status(view(store, post, unpaid, buyer, seller)));

        PurchaseOrder paid = create(seller, buyer, post, 80);
        Orders.pay(store, paid.getOrderNo());
        // With the order paid, the seller's action is the refund, which is confirmed here.
        actAndConfirm(view(store, post, paid, seller, buyer));
        TestSupport.await("refunded", () -> "您已经设置退款， 我们稍后会将买家支付的费用按照原路返还".equals(Fixtures.dialogMessage()));
        // STATUS 4 is a refunded order.
        assertEquals(4, onServer(store, paid).optInt("STATUS"));
        // a refunded order leaves the buyer nothing to do
        assertEquals("卖家已经退款/", status(view(store, post, paid, buyer, seller)));
    }

    @Test
    public void orderListOfAPostShowsTheOrdersBetweenTheTwo() throws Exception {
        Store store = TestSupport.backend();
        User seller = Fixtures.user(store, "seller", 0), buyer = Fixtures.user(store, "buyer", 0), other = Fixtures.user(store, "other", 0);
        Post post = post(store, seller);
        PurchaseOrder first = create(seller, buyer, post, 30);
        create(seller, buyer, post, 40);
        create(seller, other, post, 50);
        // Of the three orders, two are with the buyer and only the first is paid.
        Orders.pay(store, first.getOrderNo());

        AppContext.getInstance().setUser(seller);
        Bundle b = new Bundle();
        b.putParcelable(PrivateMessagerActivity.EXTRA_POST, post);
        b.putParcelable(PrivateMessagerActivity.EXTRA_USER, buyer);
        PrivateMessagerActivity product = Robolectric.buildActivity(PrivateMessagerActivity.class, new Intent().putExtra("bundle", b)).setup().get();
        // the product tab's TabHost gets no tab widget under Robolectric: its order list is placed as the tab places it
        product.getSupportFragmentManager().beginTransaction().replace(R.id.layoutProduct, new PurchaseOrderListFragment()).commitNow();
        android.widget.LinearLayout rows = product.findViewById(R.id.layoutOrderList);
        // Only the two orders with this buyer are listed; the order with the other user is left
        // out.
        TestSupport.await("orders of the post", () -> rows.getChildCount() == 2);
        assertTrue(PrivateMessageTest.shows(rows, "对方已经完成支付"));
        // Tapping a row opens that order's view screen.
        rows.getChildAt(0).performClick();
        Intent open = shadowOf(product).getNextStartedActivity();
        assertEquals(PurchaseOrderViewActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void paymentNoticeReachesTheOpenOrderScreenThroughTheMessageService() throws Exception {
        Store store = TestSupport.backend();
        User seller = Fixtures.user(store, "seller", 0), buyer = Fixtures.user(store, "buyer", 0);
        Post post = post(store, seller);
        PurchaseOrder order = create(seller, buyer, post, 60);
        com.teltania.android.app_core.dao.PurchaseOrderDao.saveOrder(order);
        // Removes the seller's inbox entry on the backend, so the download below finds only what
        // the payment adds.
        synchronized (store) { store.inbox.remove((long) seller.getUserId()); }
        PurchaseOrderViewActivity sellerView = view(store, post, order, seller, buyer);
        assertEquals("等待买家支付/取消订单", status(sellerView));

        com.teltania.android.app_core.privatemessager.PrivateMessageManager.getInstance().pause(); // the service fetches, not the poll
        Orders.pay(store, order.getOrderNo());
        Intent download = new Intent("com.teltania.android.app_core.service.PrivateMessageService.ACTION.DOWNLOAD_NEW_MESSAGE");
        // Starts the message service once with the download action, instead of waiting for the
        // paused poll.
        Robolectric.buildService(com.teltania.android.app_core.service.PrivateMessageService.class, download).create().startCommand(0, 1);
        // Accepts either the payment notice dialog's title or the screen already showing the paid
        // state, whichever comes first.
        TestSupport.await("order update", () -> "对方已经完成了该订单的支付".equals(String.valueOf(ShadowDialog.getLatestDialog() == null ? null
                : shadowOf(ShadowDialog.getLatestDialog()).getTitle() + "")) || status(sellerView).startsWith("买家已经支付"));
        assertEquals("买家已经支付/退款给买家", status(sellerView));
    }
}
