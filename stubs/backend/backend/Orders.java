/*
 * Orders and payment orders of the backend stand-in (see Backend). An order between two users goes 0 awaiting
 * payment -> 1 paid -> 3 received, or 0 -> 2 cancelled, or 1 -> 4 refunded; each change is sent to the other
 * party as an order message (type 4). Payment orders (Alipay, WeChat Pay) are only placed here: the payment
 * providers are stand-ins that answer unpaid, so nothing is paid unless a test calls pay() itself.
 */
package backend;

import static backend.Backend.Kind.POST;
import static backend.Routes.ok;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public final class Orders {
    private Orders() { }

    static JSONObject find(Store s, Backend.Request r) throws Exception {
        synchronized (s) {
            for (JSONObject o : s.orders.values())
                if (o.getString("ORDER_NO").equals(r.p("order_no")) || (r.l("order_id") != 0 && o.getLong("ID") == r.l("order_id"))) return o;
        }
        throw new Backend.Fail(Routes.CODE_NOT_FOUND, "no such order");
    }

    /** The state change of an order, made by one of its parties, told to the other one. */
    static JSONObject change(Store s, Backend.Request r, int from, int to, boolean bySeller) throws Exception {
        JSONObject u = Routes.user(s, r, true), o = find(s, r);
        JSONObject message;
        synchronized (s) {
            long actor = bySeller ? o.getLong("SELLER_USER_ID") : o.getLong("BUYER_USER_ID");
            if (u.getLong("ID") != actor) throw new Backend.Fail(Routes.CODE_AUTH, "not a party of this order");
            if (o.getInt("STATUS") != from) throw new Backend.Fail(Routes.CODE_BAD_CODE, "order is in state " + o.getInt("STATUS"));
            o.put("STATUS", to);
            long other = bySeller ? o.getLong("BUYER_USER_ID") : o.getLong("SELLER_USER_ID");
            message = notice(o, actor, other);
            s.deliver(other, message);
        }
        return ok(new JSONObject().put("order_message", new JSONObject().put("from_user", message.get("from_uid"))
                .put("to_user", other(o, u)).put("ts", message.get("ts")).put("prod_id", message.get("prod_id")).put("meta", meta(o))));
    }

    private static long other(JSONObject o, JSONObject u) {
        return o.optLong("SELLER_USER_ID") == u.optLong("ID") ? o.optLong("BUYER_USER_ID") : o.optLong("SELLER_USER_ID");
    }

    /** The meta of an order message, as PurchaseOrderMessage reads it. */
    static String meta(JSONObject o) throws Exception {
        return new JSONObject().put("order_id", o.getLong("ID")).put("order_no", o.getString("ORDER_NO")).put("order_status", o.getInt("STATUS")).toString();
    }

    /** An order message (type 4) as the messenger delivers it: its meta URL-encoded. */
    static JSONObject notice(JSONObject o, long from, long to) throws Exception {
        return new JSONObject().put("type", 4).put("text", "").put("ts", System.currentTimeMillis()).put("from_uid", from)
                .put("prod_id", o.optString("POST_ID")).put("meta", URLEncoder.encode(meta(o), "UTF-8"));
    }

    /** Marks an order paid, as the payment provider's notice would (a city order unlocks its city); for tests. */
    public static void pay(Store s, String orderNo) throws Exception {
        synchronized (s) {
            for (JSONObject o : s.orders.values()) if (o.getString("ORDER_NO").equals(orderNo) && o.getInt("STATUS") == 0) {
                o.put("STATUS", 1);
                JSONObject city = s.cityByName(o.optString("PRODUCT_ID"));
                // a paid city order (no seller) unlocks the city for the buying device
                if (o.getLong("SELLER_USER_ID") == 0 && city != null) s.purchase(o.getString("BUYER_ID"), null, city.getString("city"));
                else s.deliver(o.getLong("SELLER_USER_ID"), notice(o, o.getLong("BUYER_USER_ID"), o.getLong("SELLER_USER_ID")));
            }
        }
    }

    static JSONObject paymentOrder(Store s, Backend.Request r, String channel) throws Exception {
        long id = s.newId();
        JSONObject o = new JSONObject().put("ID", id).put("ORDER_NO", channel + id).put("STATUS", 0).put("FEE", r.i("fee"))
                .put("PRODUCT_ID", r.p("product_id")).put("PRODUCT_TYPE", r.p("product_type")).put("TITLE", r.p("title"))
                .put("DESCRIPTION", r.p("description")).put("PAYMENT_CHANEL", channel).put("TS", System.currentTimeMillis())
                .put("BUYER_ID", r.p("device_uuid")).put("POST_ID", 0).put("BUYER_USER_ID", 0).put("SELLER_USER_ID", 0);
        synchronized (s) { s.orders.put(id, o); }
        return o;
    }

    static JSONObject wechatPay(JSONObject o) throws Exception {
        return new JSONObject().put("APP_ID", "wx_local").put("PARTNER_ID", "local").put("PREPAY_ID", "prepay" + o.getLong("ID"))
                .put("NONCE_STR", Long.toHexString(o.getLong("ID") * 7919)).put("TIMESTAMP", o.getLong("TS") / 1000)
                .put("PACKAGE", "Sign=WXPay").put("SIGN", Backend.md5(o.toString()));
    }

    static void register(Backend b, Store s) {
        b.on(POST, "/api_purchase/order2/create_order", r -> {
            JSONObject u = Routes.user(s, r, true);
            JSONObject seller = s.users.get(r.l("seller_user_id"));
            if (seller == null) throw new Backend.Fail(Routes.CODE_NOT_FOUND, "no such seller");
            if (seller.getLong("ID") != u.getLong("ID")) throw new Backend.Fail(Routes.CODE_AUTH, "only the seller creates an order");
            JSONObject buyer = s.users.get(r.l("buyer_user_id"));
            long id = s.newId();
            JSONObject o = new JSONObject().put("ID", id).put("ORDER_NO", "o" + id).put("STATUS", 0).put("BUYER_ID", r.p("buyer"))
                    .put("PRODUCT_ID", r.p("product_id")).put("PRODUCT_TYPE", r.p("product_type")).put("FEE", r.i("fee"))
                    .put("PAYMENT_CHANEL", r.p("channel")).put("TS", System.currentTimeMillis()).put("TITLE", r.p("title"))
                    .put("DESCRIPTION", r.p("description")).put("POST_ID", r.l("post_id")).put("BUYER_USER_ID", r.l("buyer_user_id"))
                    .put("SELLER_USER_ID", seller.getLong("ID")).put("SELLER_NICK", seller.optString("NICK_NAME"))
                    .put("SELLER_AVATAR_URL", seller.optString("AVATAR_URL"))
                    .put("BUYER_NICK", buyer == null ? "" : buyer.optString("NICK_NAME")).put("BUYER_AVATAR_URL", buyer == null ? "" : buyer.optString("AVATAR_URL"));
            synchronized (s) {
                s.orders.put(id, o);
                s.deliver(r.l("buyer_user_id"), notice(o, seller.getLong("ID"), r.l("buyer_user_id")));
            }
            return ok(new JSONObject().put("order", o));
        });
        b.on(POST, "/api_purchase/order2/query_order", r -> {
            Routes.user(s, r, true);
            return ok(find(s, r));
        });
        b.on(POST, "/api_purchase/order2/query_post_order_list", r -> {
            long uid = Routes.user(s, r, true).getLong("ID"), other = r.l("another_user_id");
            List<JSONObject> list = new ArrayList<>();
            synchronized (s) {
                for (JSONObject o : s.orders.values()) {
                    boolean mine = o.optLong("SELLER_USER_ID") == uid || o.optLong("BUYER_USER_ID") == uid;
                    boolean theirs = other == 0 || o.optLong("SELLER_USER_ID") == other || o.optLong("BUYER_USER_ID") == other;
                    if (o.optLong("POST_ID") == r.l("post_id") && mine && theirs) list.add(o);
                }
            }
            int start = r.i("start_idx");
            JSONArray page = new JSONArray();
            for (int i = start; i < Math.min(list.size(), start + Posts.PAGE); i++) page.put(list.get(i));
            return ok(new JSONObject().put("ORDER_LIST", page).put("HAS_MORE", start + Posts.PAGE < list.size()));
        });
        b.on(POST, "/api_purchase/order2/cancel_order", r -> change(s, r, 0, 2, true));
        b.on(POST, "/api_purchase/order2/refund_order", r -> change(s, r, 1, 4, true));
        b.on(POST, "/api_purchase/order2/close_order", r -> change(s, r, 1, 3, false));
        b.on(POST, "/api_purchase/order2/review_order", r -> {
            JSONObject u = Routes.user(s, r, true), o = find(s, r);
            synchronized (s) {
                boolean buyer = o.getLong("BUYER_USER_ID") == u.getLong("ID");
                if (!buyer && o.getLong("SELLER_USER_ID") != u.getLong("ID")) throw new Backend.Fail(Routes.CODE_AUTH, "not a party of this order");
                String who = buyer ? "BUYER" : "SELLER";
                o.put(who + "_REVIEW_SCORE", r.i("score")).put(who + "_REVIEW_COMMENTS", r.p("comment"));
            }
            return ok(null);
        });
        b.on(POST, "/api_purchase/alipay2/placePointOrder", r -> ok("alipay_order=" + paymentOrder(s, r, "alipay").getString("ORDER_NO")));
        b.on(POST, "/api_purchase/alipay2/create_order", r -> ok("alipay_order=" + paymentOrder(s, r, "alipay").getString("ORDER_NO")));
        b.on(POST, "/api_purchase/alipay2/create_ali_order", r -> ok("alipay_order=" + find(s, r).getString("ORDER_NO")));
        b.on(POST, "/api_purchase/wechat2/placePointOrder", r -> ok(wechatPay(paymentOrder(s, r, "wechat"))));
        b.on(POST, "/api_purchase/wechat2/placeAudioOrder", r -> ok(wechatPay(paymentOrder(s, r, "wechat"))));
        b.on(POST, "/api_purchase/wechat2/create_wx_order", r -> ok(wechatPay(find(s, r))));
    }
}
