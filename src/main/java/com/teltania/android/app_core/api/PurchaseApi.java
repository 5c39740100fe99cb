/*
 * Wraps the order server's purchase endpoints in static methods. Each one builds a Hashtable of
 * form fields, signs it with signParams and posts it with httpPostForm. The reply is then checked
 * with checkResult, parseResult or isSuccess and turned into app models such as PurchaseOrder,
 * PurchaseOrderMessage, PaymentInfo or PaymentSummary, or into plain city lists. Parse failures
 * mostly become ApiErrors.ApiException3, but the three order-message methods log them and return
 * null. Several calls read the current user, package name and prefs from AppContext, and
 * queryDeviceCities writes settings back into it. Methods taking a RedpackShare fill it in place
 * from the reply's top-level "redpack" object.
 */
package com.teltania.android.app_core.api;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.model.PointStatement;
import com.teltania.android.app_core.model.RedpackShare;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.payment.PaymentInfo;
import com.teltania.android.app_core.payment.PaymentItem;
import com.teltania.android.app_core.payment.PaymentSummary;
import com.teltania.android.app_core.payment.PurchaseOrder;
import com.teltania.android.app_core.privatemessager.conversation.PurchaseOrderMessage;
import com.teltania.android.app_core.util.Logger;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares no fields; httpPostForm, signParams, checkResult, getDataObject, addCommonParams and
 * the other request helpers used below are inherited through RestApiBase.
 */
public class PurchaseApi extends RestApiBase {
    /**
     * Builds a PurchaseOrder from one order object as returned by create_order, query_order and
     * query_post_order_list. Keys read with getInt, getString or getLong are required: a missing
     * or mistyped one throws JSONException, which every caller turns into ApiException3. Buyer and
     * seller display fields use opt* with defaults instead, so an order with no profile data still
     * parses.
     */
    static PurchaseOrder parsePurchaseOrder(JSONObject o2) throws JSONException {
        PurchaseOrder po = new PurchaseOrder();
        po.setId(o2.getInt("ID"));
        po.setOrderNo(o2.getString("ORDER_NO"));
        po.setStatus(o2.getInt("STATUS"));
        po.setBuyerId(o2.getString("BUYER_ID"));
        po.setProductId(o2.getString("PRODUCT_ID"));
        po.setProductType(o2.getInt("PRODUCT_TYPE"));
        po.setFee(o2.getInt("FEE"));
        po.setChannel(o2.getString("PAYMENT_CHANEL"));
        po.setTimestamp(o2.getLong("TS"));
        po.setTitle(o2.getString("TITLE"));
        po.setDescription(o2.getString("DESCRIPTION"));
        po.setPostId(o2.getInt("POST_ID"));
        po.setBuyerUserId(o2.getInt("BUYER_USER_ID"));
        // Missing buyer profile fields fall back to "" for text and 0 for gender, while the review
        // score falls back to -1, so a reply without BUYER_REVIEW_SCORE gives a buyer review score
        // of -1.
        po.setBuyerNick(o2.optString("BUYER_NICK", ""));
        po.setBuyerGender(o2.optInt("BUYER_GENDER", 0));
        po.setBuyerAvatar(o2.optString("BUYER_AVATAR", ""));
        po.setBuyerAvatarUrl(o2.optString("BUYER_AVATAR_URL", ""));
        po.setBuyerReviewScore(o2.optInt("BUYER_REVIEW_SCORE", -1));
        po.setBuyerReviewComment(o2.optString("BUYER_REVIEW_COMMENTS", ""));
        // The seller block mirrors the buyer block: the user id is required and the other fields
        // default to "", 0 and -1 as above.
        po.setSellerUserId(o2.getInt("SELLER_USER_ID"));
        po.setSellerNick(o2.optString("SELLER_NICK", ""));
        po.setSellerGender(o2.optInt("SELLER_GENER", 0));
        po.setSellerAvatar(o2.optString("SELLER_AVATAR", ""));
        po.setSellerAvatarUrl(o2.optString("SELLER_AVATAR_URL", ""));
        po.setSellerReviewScore(o2.optInt("SELLER_REVIEW_SCORE", -1));
        po.setSellerReviewComment(o2.optString("SELLER_REVIEW_COMMENTS", ""));
        return po;
    }

    /**
     * Posts a new order built from po and returns the server's copy parsed from data.order, not po
     * itself, so values the server assigns such as ID, ORDER_NO and STATUS are only on the
     * returned object.
     */
    public static PurchaseOrder createOrder(PurchaseOrder po, int userId, String loginToken)  throws ApiErrors.ApiException2{
        Hashtable<String, Object> myparams = new Hashtable<String, Object>();

        myparams.put("fee", po.getFee());
        myparams.put("product_id", po.getProductId());
        // Hashtable rejects null values with NullPointerException, so a missing title is sent as
        // an empty string.
        myparams.put("title", po.getTitle()==null?"":po.getTitle());
        myparams.put("description", po.getDescription());
        // The device field is the fixed value 1 here, whereas the payment-order methods further
        // down send protocolVersion.
        myparams.put("device", 1);
        myparams.put("buyer", po.getBuyerId());
        myparams.put("product_type", po.getProductType());
        myparams.put("buyer_user_id", po.getBuyerUserId());
        myparams.put("seller_user_id", po.getSellerUserId());
        myparams.put("post_id", po.getPostId());

        // The caller's id and token, the device id, the package name and the UMENG_CHANNEL
        // meta-data value are added after the order fields.
        myparams.put("user_id", userId);
        myparams.put("login_token", loginToken);
        myparams.put("device_uuid", getDeviceId());
        myparams.put("app", AppContext.getInstance().getApp().getPackageName());
        myparams.put("channel", getUmengChannel());

        JSONObject result = null;
        String url = "https://order.restapi.example/api_purchase/order2/create_order";
        result = httpPostForm(url, signParams(myparams));
        // checkResult runs on the reply before anything is read from it, so data is only parsed
        // from a reply that got past it.
        checkResult(result);
        JSONObject data = getDataObject(result);
        try {
            // The order sits one level down under "order"; queryOrder, by contrast, parses the
            // data object itself.
            PurchaseOrder resultPo = parsePurchaseOrder(data.getJSONObject("order"));
            return resultPo;

        } catch(JSONException je)
        {
            // Parse failures are wrapped so callers only deal with the ApiErrors types.
            throw new ApiErrors.ApiException3(je);
        }
    }
    /**
     * Fetches one page of orders for a post between two users, appends each parsed order to the
     * caller's list and returns the server's HAS_MORE flag, which tells the caller whether another
     * page exists beyond startIdx.
     */
    public static boolean queryPostOrderList(int postId, int buyerUserId, String loginToken, int sellerUserId, int startIdx, ArrayList<PurchaseOrder> orders)  throws ApiErrors.ApiException2{
        Hashtable<String, Object> myparams = new Hashtable<String, Object>();

        myparams.put("post_id", postId);
        // buyerUserId is sent as user_id and sellerUserId as another_user_id.
        myparams.put("user_id", buyerUserId);
        myparams.put("another_user_id", sellerUserId);
        myparams.put("start_idx", startIdx);

        myparams.put("device_uuid", getDeviceId());
        myparams.put("login_token", loginToken);

        JSONObject result = null;
        String url = "https://order.restapi.example/api_purchase/order2/query_post_order_list";
        result = httpPostForm(url, signParams(myparams));
        checkResult(result);
        JSONObject data = getDataObject(result);
        try {
            // Both keys are read before the loop, so a reply missing HAS_MORE fails before any
            // order is appended.
            JSONArray jsonArrayOrders = data.getJSONArray("ORDER_LIST");
            boolean hasMore = data.getBoolean("HAS_MORE");
            //parse all orders
            for(int i =0; i<jsonArrayOrders.length(); i++)
            {
                JSONObject jsonOrder = jsonArrayOrders.getJSONObject(i);
                PurchaseOrder resultPo = parsePurchaseOrder(jsonOrder);
                // orders is not cleared first, so results accumulate across calls; if the third of
                // five entries fails to parse, the first two stay in the list and ApiException3 is
                // still thrown.
                orders.add(resultPo);
            }
            return hasMore;

        } catch(JSONException je)
        {
            throw new ApiErrors.ApiException3(je);
        }
    }
    public static PurchaseOrder queryOrder(String orderNo, String channel, int userId, String loginToken)  throws ApiErrors.ApiException2{
        // TextUtils.isEmpty is true for both null and "", so either returns null without any
        // request being made.
        if(TextUtils.isEmpty(orderNo))
            return null;
        Hashtable<String, Object> myparams = new Hashtable<String, Object>();

        myparams.put("order_no", orderNo);
        myparams.put("channel", channel);
        myparams.put("user_id", userId);

        myparams.put("device_uuid", getDeviceId());
        myparams.put("login_token", loginToken);

        JSONObject result = null;
        String url = "https://order.restapi.example/api_purchase/order2/query_order";
        result = httpPostForm(url, signParams(myparams));
        checkResult(result);
        JSONObject data = getDataObject(result);
        // A reply with no data object becomes ApiException3 instead of reaching
        // parsePurchaseOrder.
        if (data == null) {
            throw new ApiErrors.ApiException3("Error getting server prepay id from wechat");
        }
        try {
            // Unlike createOrder, the data object here is itself the order.
            PurchaseOrder resultPo = parsePurchaseOrder(data);
            return resultPo;

        } catch(JSONException je)
        {
            throw new ApiErrors.ApiException3(je);
        }
    }

    /**
     * Sends a score and comment for an order; nothing is returned, so the only sign of failure is
     * what checkResult raises.
     */
    public static void reviewOrder(int orderId, String orderNo, int userId, String loginToken, int score, String comment)  throws ApiErrors.ApiException2{
        Hashtable<String, Object> myparams = new Hashtable<String, Object>();

        myparams.put("order_id", orderId);
        myparams.put("order_no", orderNo);
        myparams.put("user_id", userId);
        myparams.put("login_token", loginToken);
        myparams.put("device_uuid", getDeviceId());
        // A null comment becomes "" because Hashtable does not accept null values; score is passed
        // unchanged with no range check here.
        myparams.put("comment",comment==null?"":comment);
        myparams.put("score", score);

        JSONObject result = null;
        String url = "https://order.restapi.example/api_purchase/order2/review_order";
        result = httpPostForm(url, signParams(myparams));
        checkResult(result);
    }

    /**
     * 客户取消订单
     * @throws ApiErrors.ApiException2
     */
    public static PurchaseOrderMessage cancelOrder(int orderId, String orderNo, int userId, String loginToken)  throws ApiErrors.ApiException2{
        // Posts a cancel request and, when the reply's data carries an "order_message" object,
        // turns it into a PurchaseOrderMessage.
        Hashtable<String, Object> myparams = new Hashtable<String, Object>();

        myparams.put("order_id", orderId);
        myparams.put("order_no", orderNo);
        myparams.put("user_id", userId);
        myparams.put("login_token", loginToken);
        myparams.put("device_uuid", getDeviceId());

        JSONObject result = null;
        String url = "https://order.restapi.example/api_purchase/order2/cancel_order";
        result = httpPostForm(url, signParams(myparams));
        checkResult(result);
        JSONObject data = getDataObject(result);
        try {
            // optJSONObject yields null when the key is missing, which makes the method fall
            // through and return null; errors from the request itself surface through checkResult,
            // not here.
            JSONObject orderMessageObject = data.optJSONObject("order_message");
            if(orderMessageObject!=null){
                PurchaseOrderMessage orderMessage = new PurchaseOrderMessage();
                orderMessage.setSenderId(orderMessageObject.getInt("from_user"));
                orderMessage.setReceiverId(orderMessageObject.getInt("to_user"));
                orderMessage.setTimestamp(orderMessageObject.getLong("ts"));
                // The message's session id comes from the "prod_id" key, and the remaining message
                // content is read from the "meta" string by parseJson.
                orderMessage.setSessionId(orderMessageObject.getInt("prod_id"));
                orderMessage.parseJson(orderMessageObject.getString("meta"));
                return orderMessage;
            }
        } catch(JSONException je)
        {
            // A malformed message is logged and swallowed, so a null return means either no
            // message or an unreadable one, and callers cannot tell these apart.
            Log.e("KDPurchaseAPI", "error get ordermessage after cancelling message", je);
        }
        return null;
    }

    /**
     * 卖家退款
     * @throws ApiErrors.ApiException2
     */
    public static PurchaseOrderMessage refundOrder(int orderId, String orderNo, int userId, String loginToken)  throws ApiErrors.ApiException2{
        // Same flow as cancelOrder against the refund endpoint: checkResult on the reply, then an
        // optional order_message converted into a PurchaseOrderMessage, or null.
        Hashtable<String, Object> myparams = new Hashtable<String, Object>();

        myparams.put("order_id", orderId);
        myparams.put("order_no", orderNo);
        myparams.put("user_id", userId);
        myparams.put("device_uuid", getDeviceId());
        myparams.put("login_token", loginToken);

        JSONObject result = null;
        String url = "https://order.restapi.example/api_purchase/order2/refund_order";
        result = httpPostForm(url, signParams(myparams));
        checkResult(result);
        JSONObject data = getDataObject(result);
        try {
            // Null is returned both when order_message is absent and when any of its five keys is
            // missing or mistyped.
            JSONObject orderMessageObject = data.optJSONObject("order_message");
            if(orderMessageObject!=null){
                PurchaseOrderMessage orderMessage = new PurchaseOrderMessage();
                orderMessage.setSenderId(orderMessageObject.getInt("from_user"));
                orderMessage.setReceiverId(orderMessageObject.getInt("to_user"));
                orderMessage.setTimestamp(orderMessageObject.getLong("ts"));
                orderMessage.setSessionId(orderMessageObject.getInt("prod_id"));
                orderMessage.parseJson(orderMessageObject.getString("meta"));
                return orderMessage;
            }
        } catch(JSONException je)
        {
            Log.e("KDPurchaseAPI", "error get ordermessage after cancelling message", je);
        }
        return null;
    }
    /**
     * 卖家关闭订单
     * @throws ApiErrors.ApiException2
     */
    public static PurchaseOrderMessage closeOrder(int orderId, String orderNo, int userId, String loginToken)  throws ApiErrors.ApiException2{
        // Same flow and field set as cancelOrder; only the endpoint differs.
        Hashtable<String, Object> myparams = new Hashtable<String, Object>();

        myparams.put("order_id", orderId);
        myparams.put("order_no", orderNo);
        myparams.put("user_id", userId);
        myparams.put("login_token", loginToken);
        myparams.put("device_uuid", getDeviceId());

        JSONObject result = null;
        String url = "https://order.restapi.example/api_purchase/order2/close_order";
        result = httpPostForm(url, signParams(myparams));
        checkResult(result);
        JSONObject data = getDataObject(result);
        try {
            // This message-building block is repeated in cancelOrder, refundOrder and closeOrder,
            // so a change to the message layout must be made in all three.
            JSONObject orderMessageObject = data.optJSONObject("order_message");
            if(orderMessageObject!=null){
                PurchaseOrderMessage orderMessage = new PurchaseOrderMessage();
                orderMessage.setSenderId(orderMessageObject.getInt("from_user"));
                orderMessage.setReceiverId(orderMessageObject.getInt("to_user"));
                orderMessage.setTimestamp(orderMessageObject.getLong("ts"));
                orderMessage.setSessionId(orderMessageObject.getInt("prod_id"));
                orderMessage.parseJson(orderMessageObject.getString("meta"));
                return orderMessage;
            }
        } catch(JSONException je)
        {
            Log.e("KDPurchaseAPI", "error get ordermessage after cancelling message", je);
        }
        return null;
    }

    /**
     * Asks whether a city has been bought for a buyer id; the device id goes in buyer_id and
     * userId is not sent.
     */
    public static boolean isCityPurchased(String deviceId, String city, int userId)
            throws ApiErrors.ApiException3 {
        JSONObject result = null;
        Hashtable<String, Object> myparams = new Hashtable<String, Object>();

        myparams.put("buyer_id", deviceId);
        myparams.put("city", city);

        String url = "https://order.restapi.example/api_purchase/order2/query_user_city_purchase";
        result = httpPostForm(url, signParams(myparams));
        // isSuccess is used instead of checkResult, so the outcome comes back as a boolean and the
        // method declares only ApiException3.
        if (isSuccess(result)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Returns the names of the cities purchased for this device, taken from the reply's data
     * array.
     */
    public static ArrayList<String> queryDeviceCities(boolean canToastCouponNode) throws ApiErrors.ApiException2 {
        JSONObject result = null;
        Hashtable<String, Object> myparams = new Hashtable<String, Object>();

        // addCommonParams supplies the shared identifying fields, so none are put here by hand.
        addCommonParams(myparams);

        String url = "https://order.restapi.example/api_purchase/order2/queryDeviceCityPurchase";
        result = httpPostForm(url, signParams(myparams));
        checkResult(result);

        // These settings change only when the caller allows it and the package name equals
        // "com.teltania.android" exactly. They are applied before the city list is parsed, so they
        // stay in effect even when parsing later throws.
        if(canToastCouponNode && "com.teltania.android".equals(AppContext.getInstance().getApp().getPackageName())) {
            // The suggested city is only stored while getStatusIntB() returns 0 and only when
            // non-empty, so a reply without "default_city" leaves setting 0 unchanged.
            if(AppContext.getInstance().getPrefs().getStatusIntB() ==0) {
                String defaultCity = result.optString("default_city", "");
                Logger.log("KDPurchaseAPI", "suggested default city:" + defaultCity);
                if (!TextUtils.isEmpty(defaultCity)) {
                    AppContext.getInstance().putSetting(0, defaultCity);
                }
            }

            // request_coupon_code defaults to false when absent; its value goes straight to
            // setOfficialPackage, and a true value also turns notifications off.
            boolean requestCouponCode = result.optBoolean("request_coupon_code", false);
            AppContext.getInstance().setOfficialPackage(requestCouponCode);
            if(requestCouponCode) {
                AppContext.getInstance().setNotifyEnabled(false);
            }
        }
        // The city list comes from the data array, while the flags above are read from the top
        // level of the reply.
        JSONArray jsonArrayCities = getDataArray(result);

        ArrayList<String> cities = new ArrayList<String>();
        try {
            int size = jsonArrayCities.length();
            // Entries are copied in array order; a JSONException at any entry discards the partial
            // list and becomes ApiException3.
            for (int i = 0; i < size; ++i) {
                String city = jsonArrayCities.getString(i);
                cities.add(city);
            }
            return cities;
        } catch(JSONException je) {

            Log.e("KDPurchaseAPI", "error get ordermessage after cancelling message", je);
            throw new ApiErrors.ApiException3(je);
        }
    }

    /**
     * Spends points to unlock a city and returns the user's point balance after the purchase, read
     * from data.user.point.
     */
    public static int purchaseCityByPoint(String loginToken, String city, int points, RedpackShare retShare) throws ApiErrors.ApiException2 {
        JSONObject result = null;
        Hashtable<String, Object> myparams = new Hashtable<String, Object>();

        myparams.put("point", points);
        myparams.put("city", city);
        myparams.put("channel", getUmengChannel());
        myparams.put("login_token", loginToken);
        addCommonParams(myparams);
        String url = "https://order.restapi.example/api_purchase/order2/purchase_city_by_point";
        result = httpPostForm(url, signParams(myparams));
        checkResult(result);
        JSONObject data = getDataObject(result);
        // Share details come from the reply's top level, not from data, and are written before the
        // balance is parsed, so retShare may already be filled when a parse error is thrown.
        if(retShare!=null) {
            JSONObject jsonRedpack = result.optJSONObject("redpack");
            if (jsonRedpack != null) {
                // optString without a default gives "" for a missing key, so each of the six share
                // fields ends up as a non-null string.
                retShare.wxTitle = jsonRedpack.optString("description");
                retShare.wxUrl = jsonRedpack.optString("wx_url");
                retShare.wxDescription = jsonRedpack.optString("wx_title");
                retShare.wxImageUrl = jsonRedpack.optString("wx_content");
                retShare.wxMomentsUrl = jsonRedpack.optString("wx_moments_url");
                retShare.wxMomentsTitle = jsonRedpack.optString("wx_moments_content");
            }
        }
        try {
            // Example: data {"user":{"point":80}} returns 80, while a data object without "user"
            // throws ApiException3.
            int point = data.getJSONObject("user").getInt("point");
            return point;
        } catch(JSONException je)
        {
            throw new ApiErrors.ApiException3(je);
        }

    }

    /**
     * Unlocks a city with a reseller code instead of a login token; success is shown only by the
     * absence of an exception, since the reply body is never read.
     */
    public static void purchaseCityByResellerCode(String code, String city, int points)
            throws ApiErrors.InvalidCouponException, ApiErrors.ApiException3 {
        JSONObject result = null;
        Hashtable<String, Object> myparams = new Hashtable<String, Object>();

        myparams.put("point", points);
        myparams.put("city", city);
        myparams.put("channel", getUmengChannel());
        myparams.put("code", code);
        addCommonParams(myparams);
        String url = "https://order.restapi.example/api_purchase/order2/purchase_city_by_reseller_code";
        result = httpPostForm(url, signParams(myparams));
        checkResult(result);

    }



    /**
     * 提交本地点数记录，返回 {用户ID, 点数}
     * @throws ApiErrors.ApiException3
     */
    public static int[] submitPointStatement(PointStatement ps) throws ApiErrors.ApiException3, ApiErrors.InvalidCouponException {
        // result is declared outside the try so that building the request and reading the reply
        // share one catch, and every JSONException ends as ApiException3.
        JSONObject result = null;
        try {
            JSONObject jsonPs = new JSONObject();
            jsonPs.put("USER_ID", ps.getUserId());
            jsonPs.put("POINT", ps.getPoints());
            jsonPs.put("NOTES", ps.getNotes());
            jsonPs.put("TS", ps.getCreateTime());
            // Zero or negative entries always carry the product id and type; positive entries
            // carry them only when the type is above 0 and the id is non-empty. For example POINT
            // 50 with PRODUCT_TYPE 0 omits both keys, while POINT -50 sends them whatever their
            // values.
            if(ps.getPoints()<=0) {
                jsonPs.put("PRODUCT_ID", ps.getProductId());
                jsonPs.put("PRODUCT_TYPE", ps.getProductType());
            } else {
                if(ps.getProductType()>0 && !TextUtils.isEmpty(ps.getProductId())) {
                    jsonPs.put("PRODUCT_ID", ps.getProductId());
                    jsonPs.put("PRODUCT_TYPE", ps.getProductType());
                }
            }
            // The channel and billing ids are optional and left out when empty, so the server sees
            // no key rather than an empty value.
            if(!TextUtils.isEmpty(ps.getPaymentChannel()))
                jsonPs.put("PAYMENT_CHANNEL", ps.getPaymentChannel());
            if(!TextUtils.isEmpty(ps.getGoogleOrderId()))
                jsonPs.put("GOOGLE_BILL_ORDER_ID", ps.getGoogleOrderId());
            if(!TextUtils.isEmpty(ps.getGooglePurchaseToken()))
                jsonPs.put("GOOGLE_BILL_PURCHASE_TOKEN", ps.getGooglePurchaseToken());

            Hashtable<String, Object> myparams = new Hashtable<String, Object>();

            // The whole statement travels as a single form field; turning the JSONObject into text
            // is left to signParams and httpPostForm.
            myparams.put("point_statement", jsonPs);

            addCommonParams(myparams);
            String url = "https://order.restapi.example/api_purchase/order2/submitLocalPointStatementV2";
            result = httpPostForm(url, signParams(myparams));
            checkResult(result);
            // Both values come from the top level of the reply, not from data; a reply with
            // "point": 120 and "userid": 42 yields {42, 120}.
            int point = result.getInt("point");
            int userId = result.getInt("userid");
            return new int[]{userId, point};

        } catch(JSONException je) {
            Log.e("KDPurchaseAPI", "error get ordermessage after cancelling message", je);
            throw new ApiErrors.ApiException3(je);
        }
    }

    /**
     * 激活代码
     * @throws ApiErrors.ApiException3
     */
    public static ApiResult<PaymentSummary> activateResellerCode(String app, int device_type, String device_uuid, String code)
            throws ApiErrors.ApiException3, ApiErrors.InvalidCouponException {
        // Activates a reseller code for the given app and device and wraps the outcome in an
        // ApiResult carrying a PaymentSummary.
        Hashtable<String, Object> myparams = new Hashtable<String, Object>();

        myparams.put("code", code);
        myparams.put("app", app);
        myparams.put("device_type", device_type);
        myparams.put("device_uuid", device_uuid);

        User currentUser = AppContext.getInstance().getUser();
        // The login token is only sent when a user is signed in; otherwise the field is left out.
        if(currentUser!=null)
            myparams.put("login_token", currentUser.getLoginToken());

        String url = "https://order.restapi.example/api_purchase/reseller2/activate_code";

        JSONObject result = null;
        result = httpPostForm(url, signParams(myparams));

        // parseResult replaces checkResult here, and any non-zero code becomes
        // InvalidCouponException carrying the server's code and message fields.
        ApiResult<PaymentSummary> apiResult = parseResult(result);
        if (apiResult.code != 0) {
            throw new ApiErrors.InvalidCouponException(apiResult.code, apiResult.msg, apiResult.msgUserSubject, apiResult.msgUserContent);
        }
        JSONObject data = getDataObject(result);
        try {

            PaymentSummary summary = new PaymentSummary();

            // required fields; their values are not used
            data.getString("ACTIVATE_CODE");
            // EXPIRATION is optional and defaults to 0; the package id is stored in count and the
            // activated city names in orderNos, reusing PaymentSummary fields for activation data.
            summary.timestamp = data.optLong("EXPIRATION", 0);
            data.getString("ACTIVATE_PACKAGE");
            summary.count = data.getInt("ACTIVATE_PACKAGE_ID");

            JSONArray jsonArrayCities = data.getJSONArray("ACTIVATE_CITY");
            ArrayList<String> cities = new ArrayList<String>();
            for (int i = 0; i < jsonArrayCities.length(); ++i) {
                cities.add(jsonArrayCities.getString(i));
            }
            summary.orderNos = cities;
            // data is set on the same ApiResult that parseResult produced, so the reply's code and
            // messages stay with the summary.
            apiResult.data = summary;

            return apiResult;
        } catch (JSONException je) {
            Log.e("KDPurchaseAPI", "error get ordermessage after cancelling message", je);
            throw new ApiErrors.ApiException3(je);
        }
    }

    /**
     * 激活优惠码，返回激活的城市
     * @throws ApiErrors.ApiException2
     */
    public static ArrayList<String> activateCouponCode(String code) throws ApiErrors.ApiException2{
        // Activates a coupon code for this device and returns the city names listed under
        // data.ACTIVATE_CITY.
        JSONObject result = null;
        Hashtable<String, Object> myparams = new Hashtable<String, Object>();

        myparams.put("code", code);
        myparams.put("channel", getUmengChannel());
        addCommonParams(myparams);
        String url = "https://order.restapi.example/api_purchase/reseller2/activateCouponCode";
        result = httpPostForm(url, signParams(myparams));
        checkResult(result);
        JSONObject data = getDataObject(result);

        try {

            // A reply without ACTIVATE_CITY, or with a non-array under it, becomes ApiException3.
            JSONArray jsonArrayCities = data.getJSONArray("ACTIVATE_CITY");

            ArrayList<String> cities = new ArrayList<String>();
            for (int i = 0; i < jsonArrayCities.length(); ++i) {
                cities.add(jsonArrayCities.getString(i));
            }
            return cities;

        } catch (JSONException je) {
            Log.e("KDPurchaseAPI", "error get ordermessage after cancelling message", je);
            throw new ApiErrors.ApiException3(je);
        }
    }

    /**
     * 带登录令牌激活优惠码，返回服务器数据
     * @throws ApiErrors.ApiException2
     */
    public static JSONObject activateCouponCodeWithToken(String code) throws ApiErrors.ApiException2{
        // Unlike activateCouponCode, nothing is parsed here: the data object is handed back as is
        // and the caller reads its keys.
        JSONObject result = null;
        Hashtable<String, Object> myparams = new Hashtable<String, Object>();

        myparams.put("code", code);
        myparams.put("channel", getUmengChannel());
        // With no signed-in user the token is sent as "" rather than left out.
        myparams.put("login_token",(AppContext.getInstance().getUser()==null)?"":AppContext.getInstance().getUser().getLoginToken());
        addCommonParams(myparams);
        String url = "https://order.restapi.example/api_purchase/reseller2/activateCouponCode3";
        result = httpPostForm(url, signParams(myparams));
        checkResult(result);
        JSONObject data = getDataObject(result);

        return data;
    }

    /**
     * 用户通过短信验证码激活优惠券
     * @throws ApiErrors.ApiException2
     */
    public static ArrayList<String> activateMobileCoupon(String mobile, String code) throws ApiErrors.ApiException2{
        // Sends the mobile number together with the SMS code as verify_code; the reply is parsed
        // exactly like activateCouponCode.
        JSONObject result = null;
        Hashtable<String, Object> myparams = new Hashtable<String, Object>();

        myparams.put("mobile", mobile);
        myparams.put("verify_code", code);
        myparams.put("channel", getUmengChannel());
        addCommonParams(myparams);
        String url = "https://order.restapi.example/api_purchase/reseller2/activateMobileCoupon";
        result = httpPostForm(url, signParams(myparams));
        checkResult(result);
        JSONObject data = getDataObject(result);

        try {

            JSONArray jsonArrayCities = data.getJSONArray("ACTIVATE_CITY");

            ArrayList<String> cities = new ArrayList<String>();
            for (int i = 0; i < jsonArrayCities.length(); ++i) {
                cities.add(jsonArrayCities.getString(i));
            }
            return cities;

        } catch (JSONException je) {
            Log.e("KDPurchaseAPI", "error get ordermessage after cancelling message", je);
            throw new ApiErrors.ApiException3(je);
        }
    }

    /**
     * 请求发送短信验证码
     * @throws ApiErrors.ApiException2
     */
    public static void sendMobileCouponVerifyCode(String mobile) throws ApiErrors.ApiException2{
        // Only the mobile number and the common fields are sent, and the reply body is not read.
        JSONObject result = null;
        Hashtable<String, Object> myparams = new Hashtable<String, Object>();

        myparams.put("mobile", mobile);
        addCommonParams(myparams);
        String url = "https://order.restapi.example/api_purchase/coupon/sendMobileCouponVerifyCode";
        result = httpPostForm(url, signParams(myparams));
        checkResult(result);
    }


    /**
     * 为点数在支付宝下单
     * @throws ApiErrors.ApiException2
     */
    public static String placeAlipayPointOrder(PaymentItem item, RedpackShare retShare) throws ApiErrors.ApiException2 {
        // Opens a point order for Alipay and returns the reply's data as a string.
        JSONObject result = null;
        Hashtable<String, Object> myparams = new Hashtable<String, Object>();

        myparams.put("fee", item.fee);
        myparams.put("product_id", item.productId);
        myparams.put("title", item.title);
        myparams.put("description", item.description);
        // buyer is the device id, and the intended city name and points travel with the order.
        myparams.put("device", protocolVersion);
        myparams.put("buyer", getDeviceId());
        myparams.put("product_type", item.productType);
        myparams.put("intent_city_name", item.intentCityName);
        myparams.put("intent_city_points", item.intentCityPoints);

        User currentUser = AppContext.getInstance().getUser();
        // login_id is 0 when nobody is signed in, since Hashtable cannot hold null.
        myparams.put("login_id", (currentUser == null) ? 0 : currentUser.getUserId());
        myparams.put("app", AppContext.getInstance().getApp().getPackageName());
        myparams.put("channel", getUmengChannel());

        String url = "https://order.restapi.example/api_purchase/alipay2/placePointOrder";

        result = httpPostForm(url, signParams(myparams));

        checkResult(result);

        // The redpack block is read after checkResult and before the data string, with the same
        // key mapping as the other payment methods.
        if(retShare!=null) {
            JSONObject jsonRedpack = result.optJSONObject("redpack");
            if (jsonRedpack != null) {
                retShare.wxTitle = jsonRedpack.optString("description");
                retShare.wxUrl = jsonRedpack.optString("wx_url");
                retShare.wxDescription = jsonRedpack.optString("wx_title");
                retShare.wxImageUrl = jsonRedpack.optString("wx_content");
                retShare.wxMomentsUrl = jsonRedpack.optString("wx_moments_url");
                retShare.wxMomentsTitle = jsonRedpack.optString("wx_moments_content");
            }
        }

        return getDataString(result);

    }

    /**
     * 为已有订单创建支付宝订单
     * @throws ApiErrors.ApiException2
     */
    public static String createAlipayOrderById(int orderId, String orderNo, int userId, String loginToken) throws ApiErrors.ApiException2 {
        // Builds an Alipay order for an order that already exists, so only the ids, the token and
        // protocolVersion are sent; no app, channel or device_uuid field is added.
        JSONObject result = null;
        Hashtable<String, Object> myparams = new Hashtable<String, Object>();

        myparams.put("device", protocolVersion);
        myparams.put("order_id", orderId);
        myparams.put("order_no", orderNo);
        myparams.put("buyer_user_id", userId);
        myparams.put("login_token", loginToken);
        String url = "https://order.restapi.example/api_purchase/alipay2/create_ali_order";
        result = httpPostForm(url, signParams(myparams));
        checkResult(result);
        return getDataString(result);

    }
    /**
     * 为商品创建支付宝订单
     * @throws ApiErrors.ApiException2
     */
    public static String createAlipayOrderForItem(PaymentItem item, RedpackShare retShare) throws ApiErrors.ApiException2 {
        // Like placeAlipayPointOrder but without the intent city fields or login_id, posting to
        // the alipay2 create_order endpoint.
        JSONObject result = null;
        Hashtable<String, Object> myparams = new Hashtable<String, Object>();

        myparams.put("fee", item.fee);
        myparams.put("product_id", item.productId);
        myparams.put("title", item.title);
        myparams.put("description", item.description);
        myparams.put("device", protocolVersion);
        myparams.put("buyer", getDeviceId());
        myparams.put("product_type", item.productType);
        myparams.put("app", AppContext.getInstance().getApp().getPackageName());
        myparams.put("channel", getUmengChannel());

        String url = "https://order.restapi.example/api_purchase/alipay2/create_order";

        result = httpPostForm(url, signParams(myparams));
        checkResult(result);
        if(retShare!=null) {
            JSONObject jsonRedpack = result.optJSONObject("redpack");
            if (jsonRedpack != null) {
                retShare.wxTitle = jsonRedpack.optString("description");
                retShare.wxUrl = jsonRedpack.optString("wx_url");
                retShare.wxDescription = jsonRedpack.optString("wx_title");
                retShare.wxImageUrl = jsonRedpack.optString("wx_content");
                retShare.wxMomentsUrl = jsonRedpack.optString("wx_moments_url");
                retShare.wxMomentsTitle = jsonRedpack.optString("wx_moments_content");
            }
        }
        return getDataString(result);

    }

    /**
     * 为点数在微信下单
     * @throws ApiErrors.ApiException2
     */
    public static PaymentInfo placeWechatPointOrder(PaymentItem item, RedpackShare retShare) throws ApiErrors.ApiException2 {
        // Places a point order for WeChat Pay and packs the seven payment parameters from data
        // into a PaymentInfo.
        JSONObject result = null;
        Hashtable<String, Object> myparams = new Hashtable<String, Object>();

        myparams.put("fee", item.fee);
        myparams.put("product_id", item.productId);
        myparams.put("title", item.title);
        myparams.put("description", item.description);
        // attach is sent only by the two WeChat place methods.
        myparams.put("attach", item.attach);
        myparams.put("device", protocolVersion);
        myparams.put("buyer", getDeviceId());		// The unique device id
        myparams.put("product_type", item.productType);
        myparams.put("intent_city_name", item.intentCityName);
        myparams.put("intent_city_points", item.intentCityPoints);

        User currentUser = AppContext.getInstance().getUser();
        myparams.put("login_id", (currentUser == null) ? 0 : currentUser.getUserId());
        myparams.put("app", AppContext.getInstance().getApp().getPackageName());
        myparams.put("channel", getUmengChannel());

        String url = "https://order.restapi.example/api_purchase/wechat2/placePointOrder";

        result = httpPostForm(url, signParams(myparams));

        checkResult(result);

        JSONObject data = getDataObject(result);
        // A reply without a data object becomes ApiException3 before any key is read.
        if (data == null) {
            throw new ApiErrors.ApiException3("Error getting server prepay id from wechat");
        }

        try {
            PaymentInfo payment = new PaymentInfo();
            // PaymentInfo fields are reused under other names: name holds APP_ID, address
            // PARTNER_ID, phone PREPAY_ID, note NONCE_STR, createdTime TIMESTAMP, status PACKAGE
            // and remark SIGN; any reader must use the same mapping.
            payment.name = data.getString("APP_ID");
            payment.address = data.getString("PARTNER_ID");
            payment.phone = data.getString("PREPAY_ID");
            payment.note = data.getString("NONCE_STR");
            Long timeStamp = data.getLong("TIMESTAMP");
            payment.createdTime = timeStamp.longValue();
            payment.status = data.getString("PACKAGE");
            payment.remark = data.getString("SIGN");

            // Here retShare is only filled after all seven keys have parsed, so a parse failure
            // leaves it untouched.
            if(retShare!=null) {
                JSONObject jsonRedpack = result.optJSONObject("redpack");
                if (jsonRedpack != null) {
                    retShare.wxTitle = jsonRedpack.optString("description");
                    retShare.wxUrl = jsonRedpack.optString("wx_url");
                    retShare.wxDescription = jsonRedpack.optString("wx_title");
                    retShare.wxImageUrl = jsonRedpack.optString("wx_content");
                    retShare.wxMomentsUrl = jsonRedpack.optString("wx_moments_url");
                    retShare.wxMomentsTitle = jsonRedpack.optString("wx_moments_content");
                }
            }

            return payment;
        } catch(JSONException je) {
            // The JSONException is replaced rather than wrapped, so its message and cause are not
            // carried on.
            throw new ApiErrors.ApiException3("Error getting server prepay id from wechat");
        }
    }

    /**
     * 语音解说微信支付下单
     * @param item 解说下单信息
     * @throws ApiErrors.ApiException2
     */
    public static PaymentInfo placeWechatAudioOrder(PaymentItem item, RedpackShare retShare) throws ApiErrors.ApiException2 {
        // Same request and parsing as placeWechatPointOrder, without the intent city fields or
        // login_id, against the audio order endpoint.
        JSONObject result = null;
        Hashtable<String, Object> myparams = new Hashtable<String, Object>();

        myparams.put("fee", item.fee);
        myparams.put("product_id", item.productId);
        myparams.put("title", item.title);
        myparams.put("description", item.description);
        myparams.put("attach", item.attach);
        myparams.put("device", protocolVersion);
        myparams.put("buyer", getDeviceId());		// The unique device id
        myparams.put("product_type", item.productType);
        myparams.put("app", AppContext.getInstance().getApp().getPackageName());
        myparams.put("channel", getUmengChannel());

        String url = "https://order.restapi.example/api_purchase/wechat2/placeAudioOrder";


        result = httpPostForm(url, signParams(myparams));

        checkResult(result);

        JSONObject data = getDataObject(result);
        if (data == null) {
            throw new ApiErrors.ApiException3("Error getting server prepay id from wechat");
        }

        try {
            PaymentInfo payment = new PaymentInfo();
            payment.name = data.getString("APP_ID");
            payment.address = data.getString("PARTNER_ID");
            payment.phone = data.getString("PREPAY_ID");
            payment.note = data.getString("NONCE_STR");
            Long timeStamp = data.getLong("TIMESTAMP");
            payment.createdTime = timeStamp.longValue();
            payment.status = data.getString("PACKAGE");
            payment.remark = data.getString("SIGN");

            if(retShare!=null) {
                JSONObject jsonRedpack = result.optJSONObject("redpack");
                if (jsonRedpack != null) {
                    retShare.wxTitle = jsonRedpack.optString("description");
                    retShare.wxUrl = jsonRedpack.optString("wx_url");
                    retShare.wxDescription = jsonRedpack.optString("wx_title");
                    retShare.wxImageUrl = jsonRedpack.optString("wx_content");
                    retShare.wxMomentsUrl = jsonRedpack.optString("wx_moments_url");
                    retShare.wxMomentsTitle = jsonRedpack.optString("wx_moments_content");
                }
            }

            return payment;
        } catch(JSONException je) {
            throw new ApiErrors.ApiException3("Error getting server prepay id from wechat");
        }
    }

    /**
     * 为已有订单创建微信支付订单
     * @throws ApiErrors.ApiException2
     */
    public static PaymentInfo createWechatOrderById(int orderId, String orderNo, int userId, String loginToken) throws ApiErrors.ApiException2 {
        // Creates a WeChat payment for an existing order and reads the same seven keys as
        // placeWechatPointOrder; no share data is read here.
        JSONObject result = null;
        Hashtable<String, Object> myparams = new Hashtable<String, Object>();

        myparams.put("device_uuid", getDeviceId());		// The unique device id
        myparams.put("device", protocolVersion);
        myparams.put("order_id", orderId);
        myparams.put("order_no", orderNo);
        myparams.put("user_id", userId);
        myparams.put("login_token", loginToken);
        String url = "https://order.restapi.example/api_purchase/wechat2/create_wx_order";
        result = httpPostForm(url, signParams(myparams));
        checkResult(result);

        JSONObject data = getDataObject(result);
        if (data == null) {
            throw new ApiErrors.ApiException3("Error getting server prepay id from wechat");
        }
        try {
            PaymentInfo payment = new PaymentInfo();
            payment.name = data.getString("APP_ID");
            payment.address = data.getString("PARTNER_ID");
            payment.phone = data.getString("PREPAY_ID");
            payment.note = data.getString("NONCE_STR");
            Long timeStamp = data.getLong("TIMESTAMP");
            payment.createdTime = timeStamp.longValue();
            payment.status = data.getString("PACKAGE");
            payment.remark = data.getString("SIGN");

            return payment;
        } catch(JSONException je) {
            // A missing or mistyped key among the seven ends here with a fixed message, and the
            // original exception is dropped.
            throw new ApiErrors.ApiException3("Error create WX order base on existing order");
        }

    }

    /**
     * Reads the UMENG_CHANNEL value from the manifest meta-data of the current package.
     */
    private static String getUmengChannel() {
        String channel = "";
        try {
            ApplicationInfo appInfo = AppContext.getInstance().getApp().getPackageManager()
                    .getApplicationInfo(AppContext.getInstance().getApp().getPackageName(), PackageManager.GET_META_DATA);

            // Bundle.getString gives null when the key is absent, so the result can be null as
            // well as "".
            channel = appInfo.metaData.getString("UMENG_CHANNEL");
            Log.d("KDPurchaseAPI", "channel:" + channel);

        } catch (PackageManager.NameNotFoundException e) {
            // Only NameNotFoundException is caught; in that case the empty string set above is
            // returned.
            Log.e("KDPurchaseAPI", "error", e);
        }
        return channel;
    }
}
