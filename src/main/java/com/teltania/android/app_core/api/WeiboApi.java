/*
 * Reads a Weibo user profile by direct GET with a uid and an access token and copies it into a
 * WeiboUser, which UserApi.loginWithWeibo then sends to the app server.
 */
package com.teltania.android.app_core.api;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboApi extends RestApiBase {

    static public class WeiboUser {
        public long id;
        public String screenName;
        public String location;
        public String gender;
        public String description;
        public String city;
        public String province;
        public String avatarLarge;
        public String domain;
        public String profileImageUrl;
        public String url;
        public boolean verified;
        public String verifiedReason;
        /**
         * The complete response text, forwarded as the "data" field at login.
         */
        public String rawJson;
    }

    /**
     * No common parameters, signing or checkResult apply here. Every field is read with a get
     * method, so an error reply or any missing key, including verified_reason, fails the call as
     * ApiException3 and no partial user is returned.
     */
    static public WeiboUser getUserInfo(String uid, String accessToken) throws ApiErrors.ApiException2 {
        String url = "https://api.weibo.com/2/users/show.json?access_token="+accessToken+"&uid="+uid;
        JSONObject response = httpGet(url);

        try {
            WeiboUser user = new WeiboUser();
            user.id=response.getLong("id");
            user.screenName = response.getString("screen_name");
            user.location = response.getString("location");
            user.gender = response.getString("gender");
            user.description = response.getString("description");
            user.city = response.getString("city");
            user.province = response.getString("province");
            user.avatarLarge = response.getString("avatar_large");
            user.domain  = response.getString("domain");
            user.profileImageUrl = response.getString("profile_image_url");
            user.url = response.getString("url");
            user.verified = response.getBoolean("verified");
            user.verifiedReason = response.getString("verified_reason");
            user.rawJson = response.toString();
            return user;
        }catch(JSONException ex) {
            throw new ApiErrors.ApiException3("Error getting token from weibo");
        }
    }
}
