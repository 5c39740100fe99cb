/*
 * WeChat login happens in two steps. getAccessToken exchanges an authorization code for an access
 * token and open id through the app server. getUserInfo then reads the profile directly from
 * WeChat with that token and open id. The resulting WechatUserInfo is what UserApi.loginWithWechat
 * sends to the app server.
 */
package com.teltania.android.app_core.api;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class WechatApi extends RestApiBase {
    public static class WechatToken {
        public String accessToken;
        public String openId;
    }

    public static class WechatUserInfo {
        public String openId;
        public String nickname;
        /**
         * sex keeps WeChat's number as it arrives; loginWithWechat maps 1 and 2 and treats any
         * other value as unknown.
         */
        public int sex;
        public String province;
        public String city;
        public String country;
        public String headImageUrl;
        public String unionId;
    }

    /**
     * The code goes to the app server together with the app id and is signed like the other calls;
     * it is not sent to WeChat directly.
     */
    static public WechatToken getAccessToken(String wx_appid, String code) throws ApiErrors.ApiException2 {
        Hashtable params = new Hashtable();
        params.put("code", code);
        params.put("wx_appid", wx_appid);
        addCommonParams(params);
        params = signParams(params);
        String url = "https://api.audioguide.example/api_wechat/token2";
        JSONObject response = httpPostForm(url, params);

        checkResult(response);
        JSONObject dataObject = getDataObject(response);
        if (dataObject==null)
            throw new ApiErrors.ApiException3("Error getting server prepay id from wechat");

        // Parsing needs access_token, expires_in, openid and scope, and a missing one fails as
        // ApiException3; only the token and the open id are returned.
        try {
            WechatToken token = new WechatToken();
            token.accessToken = dataObject.getString("access_token");
            String refreshToken = dataObject.optString("refresh_token", "");
            int expiresIn = dataObject.getInt("expires_in");
            token.openId = dataObject.getString("openid");
            String unionId  = dataObject.optString("unionid");
            String scope = dataObject.getString("scope");
            return token;
        }catch(JSONException ex) {
            throw new ApiErrors.ApiException3("Error getting token from wechat");
        }
    }

    /**
     * A plain GET to WeChat with no common parameters, no signing and no checkResult, so an error
     * reply shows up only as missing keys and a parse failure. unionid is optional and becomes ""
     * when absent.
     */
    static public WechatUserInfo getUserInfo(String access_token, String openId) throws ApiErrors.ApiException2 {
        String url = "https://api.weixin.qq.com/sns/userinfo?access_token="+access_token+"&openid="+openId;
        JSONObject response = httpGet(url);

        try {
            WechatUserInfo userInfo = new WechatUserInfo();
            userInfo.openId = response.getString("openid");
            userInfo.nickname = response.getString("nickname");
            userInfo.sex = response.getInt("sex");
            userInfo.province = response.getString("province");
            userInfo.city = response.getString("city");
            userInfo.country = response.getString("country");
            userInfo.headImageUrl = response.getString("headimgurl");
            userInfo.unionId = response.optString("unionid");

            return userInfo;
        }catch(JSONException ex) {
            throw new ApiErrors.ApiException3("Error getting token from wechat");
        }
    }

}
