/*
 * Talks to a JSON REST backend over HttpURLConnection and unwraps its replies. Request parameters
 * can be filled with the app, a device type and a persisted device id by addCommonParams, then
 * stamped with a nonce, a millisecond timestamp and an HMAC-SHA1 signature by signParams. The form
 * POST encrypts its JSON body with Crypto and decrypts the reply, and the decrypted GET and the
 * etag GET also decrypt, while httpGet and httpPostJson exchange plain text. Replies are envelopes
 * with an integer code, messages and data, which checkResult and the getData methods inspect. The
 * etag GET adds HTTPCODE, TTL and ETAG keys, which checkResult uses to let a 304 through.
 */
package com.teltania.android.app_core.api;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.api.ApiErrors.ApiException2;
import com.teltania.android.app_core.api.ApiErrors.ApiException3;
import com.teltania.android.app_core.api.ApiErrors.ApiAuthException;
import com.teltania.android.app_core.api.ApiErrors.InvalidCouponException;
import com.teltania.android.app_core.util.Digests;
import com.teltania.android.app_core.model.UserEvent;
import com.teltania.android.app_core.userevent.UserEventManager;
import com.teltania.android.app_core.util.Crypto;
import com.teltania.android.app_core.util.Logger;
import com.ut.device.UTDevice;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestApiBase {
    static String protocolVersion = "1";
    static String clientType = "4";
    /**
     * Default timeouts used by httpPostForm: 5 seconds to connect and 20 seconds to read the
     * reply.
     */
    private static int connectTimeoutMs = 5000;
    private static int readTimeoutMs = 20000;

    /**
     * Computes the raw 20-byte HMAC-SHA1 of value keyed by key, with both strings encoded as
     * UTF-8; signParams Base64-encodes the result.
     */
    private static byte[] HmacSHA1(String value, String key)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeyException {
        String type = "HmacSHA1";
        byte[] bytes = key.getBytes("UTF-8");
        SecretKeySpec secret = new SecretKeySpec(bytes, type);
        Mac mac = Mac.getInstance(type);
        mac.init(secret);
        byte[] text = value.getBytes("UTF-8");
        return mac.doFinal(text);
    }

    /*
       添加通用的参数
     */
    static void addCommonParams(Hashtable<String, Object> ht) throws ApiException3 {
        // Hashtable.put replaces existing entries, so any app, device_type or device_uuid already
        // in ht is overwritten with these values.
        ht.put("app", AppContext.getInstance().getApp().getPackageName());
        ht.put("device_type", 1);
        ht.put("device_uuid", getDeviceId());
    }

    /*
         签名函数，返回添加签名后的参数
     */
    static Hashtable signParams(Hashtable hashtable) throws ApiException3 {
        // Works on a copy so the caller's table gains no nonce, timestamp or signature; the
        // returned table holds the original entries plus those three.
        Hashtable ht = new Hashtable(hashtable);
        // A fresh 32-character random string and the current time in milliseconds make each signed
        // string differ even when the other parameters repeat.
        ht.put("nonce_str", Digests.randomString(32));
        ht.put("timestamp", System.currentTimeMillis());

        //排序处理
        Object[] keys = ht.keySet().toArray();
        // Keys must be Strings or the cast throws ClassCastException; String.compareTo orders by
        // UTF-16 code units, so "Zone" sorts before "app".
        Arrays.sort(keys, new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                String name1 = (String) o1;
                String name2 = (String) o2;
                return name1.compareTo(name2);
            }
        });

        //合并字符串
        String sign = "";
        // This joins key=value pairs with '&' and no escaping. For example, {b=2, a=1} plus the
        // two added keys gives "a=1&b=2&nonce_str=...&timestamp=...". A Hashtable holds no null
        // values, so toString always has an object to call.
        for (Object key : keys) {
            if (!sign.isEmpty()) {
                sign += "&";
            }
            sign += key.toString() + "=" + ht.get(key).toString();
        }
        //计算签名
        String signature = "";
        try {
            // The MAC covers the exact string built above, so any change to key order, separators
            // or value formatting changes the signature.
            byte[] bytes = HmacSHA1(sign, "YOUR_SIGN_KEY");
            // Base64.DEFAULT ends its output with a newline, so the 20-byte MAC becomes 28
            // characters plus '\n', and the check below strips that one trailing newline before
            // the value is stored.
            signature = new String(Base64.encode(bytes, Base64.DEFAULT));
        } catch (UnsupportedEncodingException uee) {
            // Each crypto failure is rethrown as ApiException3, so callers handle a single
            // exception type.
            throw new ApiException3(uee);
        } catch (NoSuchAlgorithmException nsae) {
            throw new ApiException3(nsae);
        } catch (InvalidKeyException ike) {
            throw new ApiException3(ike);
        }
        //去除换行符
        if (signature.charAt(signature.length() - 1) == '\n') signature = signature.substring(0, signature.length() - 1);

        ht.put("signature", signature);
        return ht;
    }

    /**
     * Returns the stored id when it is non-empty; otherwise it asks the device library for an id
     * and prefixes it with "utdid:", or uses a random UUID when that id is empty, then stores the
     * result so later calls return the same value.
     */
    public static String getDeviceId() {
        String deviceID = AppContext.getInstance().getPrefs().getDeviceId();
        if (!TextUtils.isEmpty(deviceID)) return deviceID;
        deviceID = UTDevice.getUtdid(AppContext.getInstance().getApp());
        if (TextUtils.isEmpty(deviceID)) {
            //生成随机ID
            deviceID = UUID.randomUUID().toString();
        } else {
            // The prefix keeps library ids apart from the random UUID fallback, which is stored
            // without a prefix.
            deviceID = "utdid:" + deviceID;
        }
        // Once stored, the random fallback is reused instead of being generated again while the
        // stored value stays non-empty.
        AppContext.getInstance().getPrefs().setDeviceId(deviceID);
        return deviceID;
    }

    /*
            解析JSON结果，解析成ApiResult对象
     */
    static ApiResult parseResult(JSONObject response) throws ApiException3 {
        if (response == null) {
            throw new ApiException3("illegal returned data");
        }
        ApiResult result = new ApiResult();
        try {
            // A missing or non-numeric code raises ApiException3 through getInt; msg falls back to
            // optString's empty string, and the two user messages default to "" explicitly.
            result.code = response.getInt("code");
        } catch (JSONException je) {
            throw new ApiException3(je);
        }
        result.msg = response.optString("msg");
        result.msgUserSubject = response.optString("msg_user_subject", "");
        result.msgUserContent = response.optString("msg_user_content", "");
        return result;
    }

    // 从返回的正确结果中获取data数据，如果是数组的时候
    static JSONArray getDataArray(JSONObject response) throws ApiException2 {
        // 出现错误的时候，抛出异常
        checkResult(response);
        try {
            // checkResult has already thrown for a non-zero code. A 304 reply passes checkResult
            // but carries only HTTPCODE, TTL and ETAG, so it ends here in ApiException3, as does
            // any data value that isn't an array.
            return response.getJSONArray("data");
        } catch (JSONException je) {
            throw new ApiException3(je);
        }
    }

    // 从返回的正确结果中获取data数据，如果是对象的时候
    static JSONObject getDataObject(JSONObject response) throws ApiException3, InvalidCouponException {
        // 出现错误的时候，抛出异常
        checkResult(response);
        try {
            // Same path as getDataArray, but data must be a JSON object.
            return response.getJSONObject("data");
        } catch (JSONException je) {
            throw new ApiException3(je);
        }
    }
    static String getDataString(JSONObject response) throws ApiException3, InvalidCouponException {
        // 出现错误的时候，抛出异常
        checkResult(response);
        try {
            // A missing data key is wrapped as ApiException3, as in the other getData methods.
            return response.getString("data");
        } catch (JSONException je) {
            throw new ApiException3(je);
        }
    }

    static JSONObject httpGet(String url) throws ApiException2 {
        // Plain GET with 5 seconds to connect and 10 to read; the body is parsed as JSON without
        // decryption.
        return httpGetWithTimeouts(url, 5000, 10000);
    }

    private static JSONObject httpGetWithTimeouts(String url, int connTimeoutMs, int readTimeoutMs) throws ApiException2 {
        JSONObject result = null;

        try {
            Logger.debug("RESTAPIBase", "HTTP GET URL:" + url);
            URL httpUrl = new URL(url);
            // setFollowRedirects is a static switch for every HttpURLConnection in the process,
            // and setInstanceFollowRedirects enables redirects for this connection too.
            HttpURLConnection.setFollowRedirects(true);
            HttpURLConnection urlConnection = (HttpURLConnection) httpUrl.openConnection();
            urlConnection.setConnectTimeout(connTimeoutMs);
            urlConnection.setReadTimeout(readTimeoutMs);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("GET");
            urlConnection.setInstanceFollowRedirects(true);

            // getResponseCode sends the request. For status codes of 400 and above, getInputStream
            // below throws an IOException, which ends in ApiException3.
            int responseCode = urlConnection.getResponseCode();
            Logger.debug("RESTAPIBase", "HTTP RESPONSE CODE:" + responseCode);
            urlConnection.getHeaderFields();
            InputStream in = null;
            try {
                in = urlConnection.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // Reads the body in 1 KB chunks until read returns -1 at end of stream.
                int length = in.read(buffer);
                while (length != -1) {
                    baos.write(buffer, 0, length);
                    length = in.read(buffer);
                }
                in.close();
                baos.close();
                // Bytes are decoded with the platform default charset; the finally block closes
                // the stream again and disconnects whether parsing succeeds or fails.
                String resultString = new String(baos.toByteArray());
                Logger.debug("RESTAPIBase", "HTTP POST RESULT:" + resultString);
                // A body that isn't a JSON object throws JSONException, which is rethrown as
                // ApiException3.
                result = new JSONObject(resultString);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
                urlConnection.disconnect();
            }


        } catch (MalformedURLException mue) {
            throw new ApiException3(mue);
        } catch (ProtocolException pe) {
            throw new ApiException3(pe);
        } catch (UnsupportedEncodingException uea) {
            throw new ApiException3(uea);
        } catch (JSONException je) {
            throw new ApiException3(je);
        } catch (IOException ioe) {
            throw new ApiException3(ioe);
        }
        return result;
    }

    /**
     * Same GET as httpGet, with 5 and 10 second timeouts, but the body is passed through
     * Crypto.decrypt before parsing.
     */
    static JSONObject httpGetDecrypted(String url) throws ApiException3 {
        JSONObject result = null;


        try {
            Logger.debug("RESTAPIBase", "HTTP GET URL:" + url);
            URL httpUrl = new URL(url);
            HttpURLConnection.setFollowRedirects(true);
            HttpURLConnection urlConnection = (HttpURLConnection) httpUrl.openConnection();
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("GET");
            urlConnection.setInstanceFollowRedirects(true);
            InputStream in = urlConnection.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length = in.read(buffer);
            while (length != -1) {
                baos.write(buffer, 0, length);
                length = in.read(buffer);
            }
            in.close();
            baos.close();
            String resultString = new String(baos.toByteArray());
            resultString = Crypto.decrypt(resultString);
            Logger.debug("RESTAPIBase", "HTTP POST RESULT:" + resultString);
            // An empty decrypted string is rejected before JSON parsing, with its own message.
            if (TextUtils.isEmpty(resultString)) {
                throw new ApiException3("illegal return result");
            }
            result = new JSONObject(resultString);
        } catch (MalformedURLException mue) {
            throw new ApiException3(mue);
        } catch (ProtocolException pe) {
            throw new ApiException3(pe);
        } catch (UnsupportedEncodingException uae) {
            throw new ApiException3(uae);
        } catch (JSONException jse) {
            throw new ApiException3(jse);
        } catch (IOException ioe) {
            throw new ApiException3(ioe);
        }
        return result;
    }

    //Get请求，如果etag有值，则传递If-None-Match请求，查看资源是否已经更改
    static JSONObject httpGetWithEtag(String url, String etag) throws ApiException3 {
        // Uses 5 seconds to connect and 10 to read.
        return httpGetWithEtagAndTimeouts(url, etag, 5000, 10000);
    }

    /**
     * Conditional GET that returns the decrypted JSON plus HTTPCODE, TTL in milliseconds and ETAG,
     * so a caller can keep the etag and expiry and send the etag on a later call.
     */
    static JSONObject httpGetWithEtagAndTimeouts(String url, String etag, int connTimeoutMs, int readTimeoutMs) throws ApiException3 {
        JSONObject result = null;
        int responseCode = -1;
        long ttl = 0;
        String responseEtag = "";
        Logger.debug("RESTAPIBase", "HTTP GET URL:" + url);
        URL httpUrl = null;
        try {
            httpUrl = new URL(url);
        } catch (MalformedURLException mue) {
            throw new ApiException3(mue);
        }
        HttpURLConnection.setFollowRedirects(true);
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) httpUrl.openConnection();
            urlConnection.setRequestMethod("GET");
        } catch (IOException ioe) {

            throw new ApiException3(ioe);
        }
        urlConnection.setConnectTimeout(connTimeoutMs);
        urlConnection.setReadTimeout(readTimeoutMs);
        urlConnection.setInstanceFollowRedirects(true);

        Logger.debug("RESTAPIBase", "etag:" + etag);
        // A null or empty etag sends an unconditional request, so the server answers with a full
        // body.
        if (!TextUtils.isEmpty(etag)) {
            urlConnection.setRequestProperty("If-None-Match", etag);
        }
        try {
            // Connects explicitly so a connection failure is logged and raised before the response
            // code is read.
            urlConnection.connect();
        }catch(IOException ioe){
            Logger.error("RESTAPIBase","httpGet3 connection exception", ioe);
            throw new ApiException3(ioe);
        }

        try {
            responseCode = urlConnection.getResponseCode();
            Logger.debug("RESTAPIBase", "http response code:" + responseCode);
        } catch (IOException ioe) {
            try{
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }catch(Exception e) {}
            throw new ApiException3(ioe);
        }
        // Age and max-age are in seconds; the remaining lifetime is max-age minus Age.
        String age = urlConnection.getHeaderField("Age");
        String cacheControl = urlConnection.getHeaderField("Cache-Control");
        long minAge = 0l;
        responseEtag = urlConnection.getHeaderField("Etag");

        // The max-age=N directive is read wherever it sits in the header, for example
        // "public, max-age=3600" gives 3600. An unparsable value makes parseLong fail, which
        // leaves minAge at 0 and selects the default TTL.
        if (cacheControl != null && cacheControl.contains("max-age=")) {
            int start = cacheControl.indexOf("max-age=") + "max-age=".length();
            int end = cacheControl.indexOf(',', start);
            String value = (end < 0 ? cacheControl.substring(start) : cacheControl.substring(start, end)).trim();
            try {
                minAge = Long.parseLong(value);
            } catch (Exception e) {
            }
        }

        // Example: max-age=3600 with Age 600 gives 3000 seconds, which is 3000000 ms, and a
        // missing or unparsable Age counts as 0. When max-age is absent or 0, or Age is at least
        // max-age, ttl is 0 or below and the 86400-second default applies, giving 86400000 ms.
        if (minAge > 0l) {
            long seconds = 0;
            try {
                seconds = (age != null ? Long.parseLong(age) : 0);
            }catch(Exception e){}
            ttl = minAge - seconds;
        }
        if (ttl <= 0) {
            ttl = 86400l;
        }
        ttl = ttl * 1000l;
        Logger.debug("RESTAPIBase", "cache control ,age:"+age+", cacheControl:"+cacheControl+", TTL:"+ttl+",etag:"+responseEtag);
        // Keeps ETAG a non-null string in the returned JSON.
        if (TextUtils.isEmpty(responseEtag)) responseEtag = "";

        // 资源未修改
        if (responseCode == 304) {
            // 执行断开操作
            try{
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            }catch(Exception e) {}
            // For 304 no body is read. The returned object holds only HTTPCODE, TTL and ETAG, with
            // no code or data, and checkResult lets it pass by its HTTPCODE.
            JSONObject response = new JSONObject();
            try {
                response.put("HTTPCODE", responseCode);
                response.put("TTL", ttl);
                response.put("ETAG", responseEtag);
            }catch(JSONException je){
                Logger.error("RESTAPIBase", "error generating response json", je);
                throw new ApiException3(je);
            }
            return response;
        }

        // Forbidden and not-found replies are recorded as a report_issue user event with the URL
        // and status. getInputStream below then throws for these codes, so the call still ends in
        // ApiException3.
        if (responseCode == 403 || responseCode == 404) {
            UserEvent userEvent = new UserEvent();
            userEvent.setEventName("report_issue");
            userEvent.setTarget("restapi get url not exist");
            userEvent.setTarget2(url);
            userEvent.setTarget3("http code:" + responseCode);
            UserEventManager.getInstance().addEvent(userEvent);
        }
        InputStream in = null;
        ByteArrayOutputStream baos = null;
        try {
            in = urlConnection.getInputStream();
            baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length = in.read(buffer);
            while (length != -1) {
                baos.write(buffer, 0, length);
                length = in.read(buffer);
            }

            // The raw body is logged before decryption and again after it.
            String resultString = new String(baos.toByteArray());
            Logger.debug("RESTAPIBase", "HTTP POST RESULT ENC:" + resultString);
            resultString = Crypto.decrypt(resultString);
            Logger.debug("RESTAPIBase", "HTTP POST RESULT:" + resultString);
            if (TextUtils.isEmpty(resultString)) {
                throw new ApiException3("illegal return result");
            }
            result = new JSONObject(resultString);
            // Status, TTL and etag are merged into the decrypted object and overwrite any keys of
            // the same name sent by the server.
            result.put("HTTPCODE", responseCode);
            result.put("TTL", ttl);
            result.put("ETAG", responseEtag);

        } catch (JSONException | IOException jse) {
            Logger.error("RESTAPIBase", "httpGet3 exception", jse);
            throw new ApiException3(jse);
        } finally {
            Logger.debug("RESTAPIBase", "httpGet3 finally called");
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (Exception e) {
                }
            }
            // Disconnect runs on every path once connected, including failures, and its errors are
            // ignored.
            try {
                urlConnection.disconnect();
            }catch(Exception e) {}
        }

        return result;
    }

    /**
     * Sends jsonString unencrypted as a JSON POST and parses the plain reply, with 5 seconds to
     * connect and 20 to read.
     */
    public static JSONObject httpPostJson(String url, String jsonString) throws ApiException3 {
        JSONObject result = null;
        Logger.debug("RESTAPIBase", "submit content:" + jsonString);

        try {
            URL httpUrl = new URL(url);
            HttpURLConnection.setFollowRedirects(true);
            HttpURLConnection urlConnection = (HttpURLConnection) httpUrl.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(20000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setInstanceFollowRedirects(true);

            // Fixed-length mode sends a Content-Length equal to jsonString.getBytes().length, and
            // the same getBytes call below writes exactly those bytes.
            urlConnection.setFixedLengthStreamingMode(jsonString.getBytes().length);
            OutputStream out = null;
            InputStream in = null;
            try {
                //使用字节流发送数据
                out = urlConnection.getOutputStream();
                out.write(jsonString.getBytes());
                out.flush();
                out.close();


                // The status is read after the body is written and the output stream is closed;
                // error statuses make getInputStream throw.
                int responseCode = urlConnection.getResponseCode();
                Logger.debug("RESTAPIBase", "HTTP RESPONSE CODE:" + responseCode);
                in = urlConnection.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int length = in.read(buffer);
                while (length != -1) {
                    baos.write(buffer, 0, length);
                    length = in.read(buffer);
                }
                in.close();
                baos.close();
                String resultString = new String(baos.toByteArray());
                Log.d("RESTAPIBase", "http response:" + resultString);
                // An empty body is rejected rather than parsed.
                if (TextUtils.isEmpty(resultString)) {
                    throw new ApiException3("illegal return result");
                }
                result = new JSONObject(resultString);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
                urlConnection.disconnect();	//release resource
            }

        } catch (MalformedURLException mue) {
            throw new ApiException3(mue);
        } catch (ProtocolException pe) {
            throw new ApiException3(pe);
        } catch (UnsupportedEncodingException uae) {
            throw new ApiException3(uae);
        } catch (JSONException jse) {
            throw new ApiException3(jse);
        } catch (IOException ioe) {
            throw new ApiException3(ioe);
        }
        return result;
    }

    //使用Post方式，提交一个Hashtable<String,Object>的内容数据
    //用于统一的以json格式替代表单提交
    public static JSONObject httpPostForm(String url, Hashtable form) throws ApiException3 {
        // Uses the class defaults of 5 seconds to connect and 20 to read.
        return httpPostFormWithTimeouts(url, form, connectTimeoutMs, readTimeoutMs);
    }

    /**
     * Posts form as an encrypted JSON object and returns the decrypted reply as JSON. Each value
     * goes in as its string form, so a device_type of 1 is sent as "1" and a long timestamp as its
     * digits.
     */
    public static JSONObject httpPostFormWithTimeouts(String url, Hashtable form, int connTimeoutMs, int readTimeoutMs) throws ApiException3 {
        JSONObject result = null;
        HttpURLConnection urlConnection = null;

        Logger.debug("RESTAPIBase", "HTTP POST URL:"+url);
        JSONObject jsonForm = new JSONObject();
        try {
            Object[] keys = form.keySet().toArray();
            for (Object key : keys) {
                Object value = form.get(key);
                if (value != null) {
                    jsonForm.put(key.toString(), value.toString());
                }
            }
        } catch (JSONException jse) {
            throw new ApiException3(jse);
        }
        // If encryption returns null, the body becomes empty and the declared length is 0.
        String postBody = Crypto.encrypt(jsonForm.toString());

        if (postBody == null) {
            postBody = "";
        }
        Logger.debug("RESTAPIBase", "Http Post Body:" + postBody);

        URL httpUrl = null;
        try {
            httpUrl = new URL(url);
        } catch (MalformedURLException mue) {
            throw new ApiException3(mue);
        }

        HttpURLConnection.setFollowRedirects(true);
        urlConnection = null;
        OutputStream outWriter = null;
        InputStream inReader = null;
        try {
            urlConnection = (HttpURLConnection) httpUrl.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setConnectTimeout(connTimeoutMs);
            urlConnection.setReadTimeout(readTimeoutMs);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setFixedLengthStreamingMode(postBody.getBytes().length);
        }catch(ProtocolException pe){
            // On a setup failure the connection is released before the error is rethrown; closing
            // its input stream is tried first, and any error from that is ignored.
            if (urlConnection != null) {
                try {
                    urlConnection.getInputStream().close();
                }catch(Exception e){}
                urlConnection.disconnect();
            }
            throw new ApiException3(pe);
        }catch(IOException ioe){
            if (urlConnection != null) {
                try {
                    urlConnection.getInputStream().close();
                }catch(Exception e){}
                urlConnection.disconnect();
            }
            throw new ApiException3(ioe);
        }
        try {
            outWriter = urlConnection.getOutputStream();
            BufferedOutputStream reader = new BufferedOutputStream(outWriter);
            // Each char is written as one byte through the buffer, and flushing both streams
            // pushes the body out before the stream is closed in finally.
            for (int c=0; c< postBody.length(); c++) {
                reader.write(postBody.charAt(c));
            }
            reader.flush();
            outWriter.flush();
        } catch (IOException ioe) {
            if (urlConnection != null) {
                try {
                    urlConnection.getInputStream().close();
                }catch(Exception e){}
                urlConnection.disconnect();
            }
            throw new ApiException3(ioe);
        } finally {
            if (outWriter != null) {
                try {
                    outWriter.close();
                } catch (IOException e) {
                }
            }
        }
        try {
            // getInputStream completes the request and waits for the reply. It throws for status
            // codes of 400 and above, and the connection is released before ApiException3 is
            // raised.
            inReader = urlConnection.getInputStream();
        } catch (IOException ioe) {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            throw new ApiException3(ioe);
        }

            int responseCode = -1;
            try {
                // The status is only logged; if reading it fails, the value stays -1 and the call
                // goes on.
                responseCode = urlConnection.getResponseCode();
                Logger.debug("RESTAPIBase", "HTTP RESPONSE CODE:" + responseCode);
            } catch (Exception e) {
            }

            ByteArrayOutputStream baos = null;
            try {
                baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int length = inReader.read(buffer);
                while (length != -1) {
                    baos.write(buffer, 0, length);
                    length = inReader.read(buffer);
                }

            } catch (IOException ioe) {
                throw new ApiException3(ioe);
            } finally {
                if (baos != null) {
                    try {
                        baos.close();
                    } catch (IOException ioe) {
                    }
                }
                // The input stream and the connection are released here whether reading succeeded
                // or not, before the bytes are decoded.
                try {
                    inReader.close();
                } catch (IOException ioe) {
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();    //release resource
                }

            }
        try {
            // Decoding and decryption run after disconnect because baos already holds the whole
            // body.
            String resultString = new String(baos.toByteArray());
            resultString = Crypto.decrypt(resultString);
            Logger.debug("RESTAPIBase", "HTTP POST RESULT:" + resultString);
            if (TextUtils.isEmpty(resultString)) {
                throw new ApiException3("illegal return result");
            }
            result = new JSONObject(resultString);

        } catch (JSONException jse) {
            throw new ApiException3(jse);
        }
        return result;
    }

    /*
        返回编号是否为0
     */
    static boolean isSuccess(JSONObject response) throws ApiException3 {
        // Returns true only when code is 0. A null response, or a missing or non-numeric code,
        // raises ApiException3 instead of returning false.
        if (response == null) {
            throw new ApiException3();
        }
        int code = -1;
        try {
            code = response.getInt("code");
        } catch (JSONException je) {
            throw new ApiException3(je);
        }
        if (code == 0) {
            return true;
        } else {

            return false;
        }
    }

    /*
            检查调用的返回编号，根据具体的错误码
     */
    static void checkResult(JSONObject response) throws ApiException3, InvalidCouponException {
        if (response == null) {
            throw new ApiException3();
        }

        int code = -1;

        // HTTP 304 表示资源未修改，直接通过
        if (response.has("HTTPCODE")) {
            // Only an HTTPCODE of 304 skips the rest. Other statuses from the etag GET, such as
            // 200, still go through the code check below.
            int httpcode = -1;
            try {
                httpcode = response.getInt("HTTPCODE");
            } catch (JSONException je) {
                throw new ApiException3(je);
            }
            if (httpcode == 304) {
                return;
            }
        }
        //再查看编号
        try {
            // Apart from the 304 case, a response without an integer code raises ApiException3.
            code = response.getInt("code");
        } catch (JSONException je) {
            throw new ApiException3(je);
        }

        if (code != 0) {
            // 1004 is raised as ApiAuthException. Any other non-zero code becomes
            // InvalidCouponException with the server's code and messages, with absent messages
            // passed as "".
            if (code == 1004) {
                throw new ApiAuthException();
            }
            throw new InvalidCouponException(code, response.optString("msg", ""), response.optString("msg_user_subject", ""), response.optString("msg_user_content", ""));
        }
    }

}
