/*
 * Client calls for a messaging service, each sent as a signed form POST. resolveNodeHost fetches a
 * node host name and caches it in static fields for up to five minutes. Each other request method
 * builds an https URL on that host. The request parameters go into a Hashtable, common parameters
 * are added, the set is signed and posted, and checkResult runs before any data is read.
 * parseMessage turns a JSON entry into a message subclass chosen by its numeric type.
 */
package com.teltania.android.app_core.api;

import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;

import com.teltania.android.app_core.api.ApiErrors.ApiException2;
import com.teltania.android.app_core.api.ApiErrors.ApiException3;
import com.teltania.android.app_core.privatemessager.conversation.MediaMessage;
import com.teltania.android.app_core.privatemessager.conversation.PrivateMessage;
import com.teltania.android.app_core.privatemessager.conversation.PurchaseOrderMessage;
import com.teltania.android.app_core.privatemessager.conversation.SystemMessage;
import com.teltania.android.app_core.privatemessager.conversation.TextMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageApi extends RestApiBase {

    /**
     * Host shared by all calls and kept for the life of the process; null means the next
     * resolveNodeHost call must fetch it.
     */
    static String nodeHost;
    /**
     * Epoch milliseconds of the last successful fetch; it starts at 0, so the first call always
     * counts as expired.
     */
    static long nodeHostTime;

    /**
     * Returns the cached host unless it is null or more than 300000 ms old, in which case it asks
     * the service for a fresh one.
     */
    static String resolveNodeHost() throws ApiException2 {
        // the cached node host expires after five minutes
        if (System.currentTimeMillis() - nodeHostTime > 300000) {
            nodeHost = null;
        }
        if (nodeHost == null) {
            Hashtable<String, Object> nvps = new Hashtable<String, Object>();
            RestApiBase.addCommonParams(nvps);

            JSONObject jResult = httpPostForm("https://restapi.chat-app.example/api_messenger/messenger/getNodeHost", RestApiBase.signParams(nvps));
            // Runs before the cache is written, so a failing response leaves the cache and its
            // time unchanged.
            checkResult(jResult);

            nodeHost = getDataString(jResult);
            nodeHostTime = System.currentTimeMillis();
        }

        // If the fetched value is null, the call throws, and the next call fetches again because
        // nodeHost is still null.
        if (nodeHost == null) {
            throw new ApiException3("can't resolve chat note server address dns");
        }

        return nodeHost;
    }

    /**
     * Type 1 gives a text message, 4 a purchase order, 5 a system message, and any other code a
     * media message. Missing "type", "ts", "from_uid" or "prod_id" throws JSONException, while the
     * optional strings default to "".
     */
    static PrivateMessage parseMessage(JSONObject jObject) throws JSONException, UnsupportedEncodingException, ApiException3 {
        PrivateMessage message;
        int type = jObject.getInt("type");

        if (type == 1) {
            message = new TextMessage();
        } else if (type == 4) {
            message = new PurchaseOrderMessage();
            String meta = jObject.getString("meta");
            // getString already throws when "meta" is absent; this check rejects a present but
            // empty value.
            if (TextUtils.isEmpty(meta)) {
                throw new ApiException3("invalid meta");
            }
            // The meta is URL-encoded JSON; for example "%7B%22a%22%3A1%7D" decodes to {"a":1}
            // before parsing, and any '+' decodes to a space.
            String metaDecode = URLDecoder.decode(meta, "utf-8");
            ((PurchaseOrderMessage)message).parseJson(metaDecode);
        } else if (type == 5) {
            message = new SystemMessage();
        } else {
            message = new MediaMessage();
            ((MediaMessage)message).setType(type);
            // For media types, "meta" holds the media URL as it arrives, with no decoding.
            String url = jObject.optString("meta", "");
            ((MediaMessage)message).setUrl(url);
        }
        message.setContent(jObject.optString("text", ""));
        message.setUpdateTime(jObject.getLong("ts"));
        message.setSenderId(jObject.getInt("from_uid"));
        message.setSessionId(jObject.getInt("prod_id"));
        // The incoming "url" field is stored as the note, and sendMessage sends the note back
        // under "url".
        message.setNote(jObject.optString("url", ""));

        return message;
    }

    /**
     * The token passed in is sent under the "login_token" key.
     */
    public static void registerUser(int uid, String gcmToken) throws ApiException2{
        int timestamp = (int)(System.currentTimeMillis()/1000);
        String url = "https://" + resolveNodeHost() + "/api_messenger/messenger/regUser";

        Hashtable<String, Object> nvps = new Hashtable<String, Object>();
        nvps.put("uid", uid);
        nvps.put("login_token", gcmToken);
        addCommonParams(nvps);

        JSONObject jResult = httpPostForm(url, RestApiBase.signParams(nvps));
        checkResult(jResult);
    }

    /**
     * Appends the parsed messages to the caller's list, each with its receiver set to loginUid.
     * Returns the server's hasMore flag so the caller can fetch again.
     */
    public static boolean fetchNewMessages(int loginUid, String loginToken, ArrayList<PrivateMessage> messages) throws ApiException2 {
        String url = "https://" + resolveNodeHost() + "/api_messenger/messenger/receiveNew";
        Hashtable<String, Object> nvps = new Hashtable<String, Object>();
        nvps.put("uid", loginUid);
        nvps.put("login_token", loginToken);
        addCommonParams(nvps);

        JSONObject jResult = httpPostForm(url, RestApiBase.signParams(nvps));
        checkResult(jResult);
        JSONObject jData = getDataObject(jResult);

        boolean hasMore;
        JSONArray jArray;
        try {
            hasMore = jData.getBoolean("hasMore");
            jArray = jData.getJSONArray("list");
        } catch (JSONException e) {
            throw new ApiException3(e);
        }

        ArrayList<PrivateMessage> privateMessages = new ArrayList<PrivateMessage>();
        // Each entry is parsed on its own; a bad one is logged and skipped, so the rest still
        // reach the list.
        for (int i = 0; i < jArray.length(); i++) {
            JSONObject jMessage;
            try {
                jMessage = jArray.getJSONObject(i);
                PrivateMessage message = parseMessage(jMessage);
                message.setReceiverId(loginUid);
                messages.add(message);
            } catch (JSONException e) {
                Log.e("KDMessageV2API", "error populating message", e);
            } catch (UnsupportedEncodingException e) {
                Log.e("KDMessageV2API", "error populating message", e);
            } catch (ApiException3 e) {
                Log.e("KDMessageV2API", "error populating message", e);
            }
        }
        if (privateMessages.size() > 0) {
            messages.addAll(privateMessages);
        }
        return hasMore;
    }

    /**
     * Returns the same message object, with its update time set from the "ts" the server sends
     * back.
     */
    public static PrivateMessage sendMessage(int loginUid, String loginToken, PrivateMessage message) throws ApiException2 {
        String url = "https://" + resolveNodeHost() + "/api_messenger/messenger/send";
        Hashtable<String, Object> nvps = new Hashtable<String, Object>();
        nvps.put("uid", loginUid);
        nvps.put("login_token", loginToken);
        nvps.put("to_uid", message.getReceiverId());
        nvps.put("prod_id", message.getSessionId());
        nvps.put("type", message.getType());
        // A null content is sent as an empty string.
        if (TextUtils.isEmpty(message.getContent())) {
            nvps.put("text", "");
        } else {
            nvps.put("text", message.getContent());
        }
        // The meta field is sent as message.toJson(), whatever the message type.
        nvps.put("meta", message.toJson());
        nvps.put("url", message.getNote());
        addCommonParams(nvps);

        JSONObject jResult = httpPostForm(url, RestApiBase.signParams(nvps));
        checkResult(jResult);
        JSONObject jData = getDataObject(jResult);
        try {
            message.setUpdateTime(jData.getLong("ts"));
        } catch (JSONException e) {
            throw new ApiException3(e);
        }
        return message;
    }

    /**
     * Same request shape as registerUser, sent to the unregUser endpoint.
     */
    public static void unregisterUser(int uid, String gcmToken) throws ApiException2{
        int timestamp = (int)(System.currentTimeMillis()/1000);
        String url = "https://" + resolveNodeHost() + "/api_messenger/messenger/unregUser";

        Hashtable<String, Object> nvps = new Hashtable<String, Object>();
        nvps.put("uid", uid);
        nvps.put("login_token", gcmToken);
        addCommonParams(nvps);

        JSONObject jResult = httpPostForm(url, RestApiBase.signParams(nvps));
        checkResult(jResult);
    }
}
