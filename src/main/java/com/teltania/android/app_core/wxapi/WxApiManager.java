/*
 * Wraps one Weixin SDK handle for sharing web pages to a chat or the timeline, asking for login,
 * sending pay requests and passing returned intents back to the SDK. The single instance is built
 * on first use, which creates the SDK handle and registers the app id. Both share methods fill in
 * a default title, link and thumbnail, shrink the thumbnail below 32 KB and tag the request with a
 * time-based transaction id before sending.
 */
package com.teltania.android.app_core.wxapi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.payment.PaymentInfo;
import com.teltania.android.app_core.util.BitmapLoader;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Wraps the Weixin SDK API for sharing, login and payment.
 */
public class WxApiManager {
    private static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";
    /**
     * Lowest SDK API level, as reported by the installed Weixin, that isTimelineSupported accepts.
     */
    private static final int TIMELINE_SUPPORTED_VERSION = 570425345;
    private static final String DEFAULT_PRODUCT_NAME_CN = "\u65c5\u9014\u4f34\u4fa3:\u5168\u7403\u666f\u70b9\u8bed\u97f3\u8bb2\u89e3";
    private static final String DEFAULT_PRODUCT_DESCRIPTION = "\u5f3a\u529b\u63a8\u8350\uff01\u5916\u51fa\u65c5\u884c\u5fc5\u5907\u795e\u5668\uff0c\u8046\u542c\u666f\u70b9\u80cc\u540e\u7684\u6545\u4e8b\uff0c\u70b9\u51fb\u7acb\u5373\u4e0b\u8f7d";
    private static final String HOMEPAGE = "http://m.travelguide.example";

    private static String logTag = "WXManager";
    private static WxApiManager instance;

    private IWXAPI api = null;

    /**
     * Creates the SDK handle from the application context and registers the app id before any
     * request can be sent.
     */
    private WxApiManager() {
        AppContext context = AppContext.getInstance();
        api = WXAPIFactory.createWXAPI(context.getApp(), WEIXIN_APP_ID);
        api.registerApp(WEIXIN_APP_ID);
    }

    /**
     * Builds a transaction tag as the type prefix followed by the current time in milliseconds,
     * e.g. "webpage" plus the millisecond count; a null type gives the count alone, and two calls
     * in the same millisecond get the same id.
     */
    private String createTransactionId(String types) {
        if (types == null) {
            return String.valueOf(System.currentTimeMillis());
        } else {
            return types + System.currentTimeMillis();
        }
    }

    /**
     * Compresses the picture as JPEG, lowering the quality until it is smaller than maxSize KB.
     */
    private byte[] compressBitmap(Bitmap picture, float maxSize) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            picture.compress(Bitmap.CompressFormat.JPEG, 100, output);

            int quality = 100;  // 从quality 100开始，每次减少间隔10
            // Size is measured in whole KB by integer division, so with maxSize 32 a 40,000-byte
            // image (39 KB) keeps looping while a 32,767-byte one (31 KB) stops.
            while (output.toByteArray().length / 1024 >= maxSize) {

                output.reset();
                // The first pass repeats quality 100, then quality runs 90, 80 down to 10, is
                // clamped to 1, and after compressing at 1 the loop ends even if the image is
                // still too large.
                picture.compress(Bitmap.CompressFormat.JPEG, quality, output);
                if (quality == 1) {
                    break;
                }
                quality -= 10;

                if (quality <= 0)
                    quality = 1;
            }
            byte[] result = output.toByteArray();
            Log.d(logTag, "compressBitmap return length = " + result.length);

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure yields null, which the share methods store as the thumbnail data as it
            // is.
            return null;
        } finally {
            try {
                output.close();
            } catch (IOException e) {
                Log.d(logTag, "error", e);
            }
        }
    }

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static WxApiManager getInstance() {
        if (instance == null)
            instance = new WxApiManager();
        return instance;
    }

    public boolean isWxInstalled() {
        if (api != null) {
            return api.isWXAppInstalled();
        } else
            return false;
    }

    /**
     * True only when the SDK handle exists and the installed app reports at least the timeline API
     * level.
     */
    public boolean isTimelineSupported() {
        if (api != null) {
            return api.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION;
        } else
            return false;
    }

    /**
     * Share web page to the Weixin timeline.
     */
    public void shareWebpage(String title, String webpage, String bitmapPath) {
        // A null or empty title or link falls back to the default product name and home page.
        if (title == null || title.length() == 0) {
            title = DEFAULT_PRODUCT_NAME_CN;
        }

        if (webpage == null || webpage.length() == 0) {
            webpage = HOMEPAGE;
        }

        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = webpage;
        WXMediaMessage msg = new WXMediaMessage(webPage);

        msg.title = title;

        // Thumbnail: the given image, or the app logo
        Bitmap bmp = null;

        if (!TextUtils.isEmpty(bitmapPath)) {
            // Loads the image downsampled toward 300 by 300; a failed or absent load falls back to
            // the app logo below.
            bmp = BitmapLoader.decodeSampledBitmap(new File(bitmapPath), 300, 300);
        }
        if (bmp == null) {
            bmp = BitmapFactory.decodeResource(AppContext.getInstance().getApp().getResources(), R.drawable.logo);
        }
        Bitmap thumbBmp = bmp;
        // Keeps the thumbnail data under 32 KB, or whatever quality 1 gives if that is still
        // larger.
        msg.thumbData = compressBitmap(thumbBmp, 32);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = createTransactionId("webpage");
        req.message = msg;
        // Timeline scene, unlike the chat scene used by shareWebpageWithDescription.
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        api.sendReq(req);
    }

    /**
     * Sends a Weixin authorization request with the user-info scope and a fixed state string;
     * nothing is returned here.
     */
    public void sendLoginRequest() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "teltania_wechat_login";
        api.sendReq(req);
    }

    /**
     * Share web page with a description to a Weixin chat.
     */
    public void shareWebpageWithDescription(String title, String description, String webpage, String bitmapPath) {
        Log.d(logTag, "launchWeixinShare");

        if (title == null || title.length() == 0)
            title = DEFAULT_PRODUCT_NAME_CN;
        if (description == null || description.length() == 0)
            description = DEFAULT_PRODUCT_DESCRIPTION;
        if (webpage == null || webpage.length() == 0)
            webpage = HOMEPAGE;

        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = webpage;
        WXMediaMessage msg = new WXMediaMessage(webPage);

        msg.title = title;
        msg.description = description;

        Bitmap bmp = null;

        if (!TextUtils.isEmpty(bitmapPath)) {
            bmp = BitmapLoader.decodeSampledBitmap(new File(bitmapPath), 300, 300);
        }
        if (bmp == null) {
            bmp = BitmapFactory.decodeResource(AppContext.getInstance().getApp().getResources(), R.drawable.logo);
        }
        Bitmap thumbBmp = bmp;
        msg.thumbData = compressBitmap(thumbBmp, 32);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = createTransactionId("webpage");
        req.message = msg;
        // Session scene sends to a chat chosen in Weixin rather than to the timeline.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    /**
     * Issue a weixin pay request.
     *
     * @param payment Payment information.
     */
    public boolean pay(PaymentInfo payment) {
        // Copies the payment's fields into the pay request one by one and returns whether the SDK
        // accepted the request for sending; a null payment throws here.
        PayReq request = new PayReq();
        request.appId = payment.name;
        request.partnerId = payment.address;
        request.prepayId = payment.phone;
        request.nonceStr = payment.note;
        request.packageValue = payment.status;
        request.timeStamp = Long.toString(payment.createdTime);
        request.sign = payment.remark;
        return api.sendReq(request);
    }

    /**
     * Hands an intent that Weixin sent to one of the app's entry activities to the SDK, which
     * calls the handler back with the request or response it carries.
     */
    public boolean handleIntent(android.content.Intent intent, com.tencent.mm.opensdk.openapi.IWXAPIEventHandler handler) {
        return api.handleIntent(intent, handler);
    }
}
