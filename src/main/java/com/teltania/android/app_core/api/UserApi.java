/*
 * Wraps the app server's user endpoints: third-party login (WeChat, Weibo, QQ, Huawei), profile
 * lookup and update, avatar update, email verification, logout, batch lookup, points, buyer
 * reviews and device QR generation. Every call takes the same path: build a Hashtable of form
 * fields, add the common parameters, sign, post, run checkResult, then read the data object or
 * array. Each login and lookup builds its User through the single private parseUser, so a change
 * to the server's user fields is made there once. parseUser stores LOGIN_TOKEN on the User, and
 * updateUser sends user.getLoginToken() back as login_token.
 */
package com.teltania.android.app_core.api;

import android.text.TextUtils;

import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.post.model.Comment;
import com.teltania.android.app_core.util.Logger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserApi extends RestApiBase {

    /**
     * Converts the WeChat profile into the server's JSON shape and sends it as one string field.
     * Gender is remapped: sex 1 gives 1, sex 2 gives 0, and any other value, such as 0, gives -1.
     */
    static public User loginWithWechat(WechatApi.WechatUserInfo user) throws ApiErrors.ApiException2 {
        JSONObject userJson = new JSONObject();
        try {
            userJson.put("openid", user.openId);
            userJson.put("unionid", user.unionId);
            userJson.put("nickname", user.nickname);
            userJson.put("city", user.city);
            userJson.put("province", user.province);
            userJson.put("country", user.country);
            userJson.put("avatar", user.headImageUrl);
            if (user.sex == 1)
                userJson.put("gender", 1);
            else if (user.sex == 2)
                userJson.put("gender", 0);
            else
                userJson.put("gender", -1);
        }catch(JSONException e) {
            throw new ApiErrors.ApiException3(e);
        }

        // The whole profile travels as a single form value, so it enters signing as one string.
        Hashtable params = new Hashtable();
        params.put("wechat_user", userJson.toString());

        addCommonParams(params);
        params = signParams(params);
        String url = "https://api.audioguide.example/api_user/user2/login_wechat";
        JSONObject response = httpPostForm(url, params);

        checkResult(response);
        JSONObject dataObject = getDataObject(response);
        // No data object means the login produced no user; this is reported as ApiException3
        // instead of a null user.
        if (dataObject==null)
            throw new ApiErrors.ApiException3("Error getting server prepay id from wechat");

        // parseUser requires an ID key; a reply without one surfaces here as ApiException3.
        try {
            return parseUser(dataObject);
        } catch (JSONException e) {
            throw new ApiErrors.ApiException3(e);
        }
    }
    /**
     * Sends the Weibo profile as one JSON string; avatarLarge fills avatar_hd, avatar_large and
     * avatar alike, and the full original Weibo response goes along as "data".
     */
    static public User loginWithWeibo(WeiboApi.WeiboUser user) throws ApiErrors.ApiException2 {
        JSONObject userJson = new JSONObject();
        try {
            userJson.put("id", user.id);
            userJson.put("screen_name", user.screenName);
            userJson.put("location", user.location);
            userJson.put("gender", user.gender);
            userJson.put("description", user.description);
            userJson.put("city", user.city);
            userJson.put("province", user.province);
            userJson.put("avatar_hd", user.avatarLarge);
            userJson.put("avatar_large", user.avatarLarge);
            userJson.put("avatar", user.avatarLarge);
            userJson.put("domain", user.domain);
            userJson.put("profile_image_url",user.profileImageUrl);
            userJson.put("profile_url",user.url);
            userJson.put("url",user.url);
            // verified is put as a JSON boolean and gender as Weibo's own string, unlike the
            // numeric gender built for WeChat.
            userJson.put("verified",user.verified);
            userJson.put("verified_reason", user.verifiedReason);
            userJson.put("data",user.rawJson);
        }catch(JSONException e) {
            throw new ApiErrors.ApiException3(e);
        }

        Hashtable params = new Hashtable();
        params.put("weibo_user", userJson.toString());

        addCommonParams(params);
        params = signParams(params);
        String url = "https://api.audioguide.example/api_user/user2/login_weibo";
        JSONObject response = httpPostForm(url, params);

        checkResult(response);
        JSONObject dataObject = getDataObject(response);
        if (dataObject==null)
            throw new ApiErrors.ApiException3("Error getting server prepay id from wechat");

        try {
            return parseUser(dataObject);
        } catch (JSONException e) {
            throw new ApiErrors.ApiException3(e);
        }
    }

    /**
     * The first argument is sent as the openid field and the profile object goes unchanged as
     * qq_user text; both must be non-null, since Hashtable rejects null values and user.toString()
     * needs an object.
     */
    static public User loginWithQq(String accessToken, JSONObject user) throws ApiErrors.ApiException2 {
        Hashtable params = new Hashtable();
        params.put("openid", accessToken);
        params.put("qq_user", user.toString());

        addCommonParams(params);
        params = signParams(params);
        String url = "https://api.audioguide.example/api_user/user2/login_qq";
        JSONObject response = httpPostForm(url, params);

        checkResult(response);
        JSONObject dataObject = getDataObject(response);
        if (dataObject==null)
            throw new ApiErrors.ApiException3("Error getting server prepay id from wechat");

        try {
            return parseUser(dataObject);
        } catch (JSONException e) {
            throw new ApiErrors.ApiException3(e);
        }
    }

    /**
     * Builds a four-field profile from separate arguments and then logs in through the same
     * sign-post-parse path as the other providers.
     */
    static public User loginWithHuawei(String openId, String unionId, String nickname, String avatar) throws ApiErrors.ApiException2 {
        JSONObject userJson = new JSONObject();
        try {
            userJson.put("openid", openId);
            userJson.put("unionid", unionId);
            userJson.put("nickname", nickname);
            userJson.put("avatar", avatar);
        }catch(JSONException e) {
            throw new ApiErrors.ApiException3(e);
        }

        Hashtable params = new Hashtable();
        params.put("huawei_user", userJson.toString());

        addCommonParams(params);
        params = signParams(params);
        String url = "https://api.audioguide.example/api_user/user2/login_huawei";
        JSONObject response = httpPostForm(url, params);

        checkResult(response);
        JSONObject dataObject = getDataObject(response);
        if (dataObject==null)
            throw new ApiErrors.ApiException3("Error login huawei user");

        try {
            return parseUser(dataObject);
        } catch (JSONException e) {
            throw new ApiErrors.ApiException3(e);
        }
    }

   /**
    * Returns null, not an exception, when the reply has no data object; getUserInfoPublicFull
    * throws in the same case, so callers of this method must check for null.
    */
   static public User getUserInfo(int userId) throws ApiErrors.ApiException2 {

       Hashtable params = new Hashtable();
       params.put("user_id", userId);

       addCommonParams(params);
       params = signParams(params);
       String url = "https://api.audioguide.example/api_user/user2/user_info";
       JSONObject response = httpPostForm(url, params);

       checkResult(response);
       JSONObject dataObject = getDataObject(response);

       if (dataObject == null)
           return null;
       try {
           return parseUser(dataObject);
       } catch (JSONException e) {
           throw new ApiErrors.ApiException3(e);
       }
    }

    /**
     * Same request shape as getUserInfo against the public-full endpoint, but a missing data
     * object is an error here.
     */
    static public User getUserInfoPublicFull(int userId) throws ApiErrors.ApiException2 {

        Hashtable params = new Hashtable();
        params.put("user_id", userId);

        addCommonParams(params);
        params = signParams(params);
        String url = "https://api.audioguide.example/api_user/user2/user_info_public_full";
        JSONObject response = httpPostForm(url, params);

        checkResult(response);
        JSONObject dataObject = getDataObject(response);

        if (dataObject == null)
            throw new ApiErrors.ApiException3("can't get usr info");
        try {
            return parseUser(dataObject);
        } catch (JSONException e) {
            throw new ApiErrors.ApiException3(e);
        }
    }

    /**
     * Maps the server's upper-case keys onto a User. Only ID is required; every other field has a
     * default: "" for text, 0 for timestamps, and -1 as the absent marker for gender, rating
     * percentages, seller level, response score, points and balance, so a 0 in those is a real
     * value. IDENTITY_VERIFIED becomes true for any nonzero number, so 2 gives true and a missing
     * key gives false.
     */
    static private User parseUser(JSONObject data) throws JSONException {
        User user = new User();
        user.setUserId(data.getInt("ID"));
        user.setEmail(data.optString("EMAIL",""));
        user.setGender(data.optInt("GENDER", -1));
        user.setNickname(data.optString("NICK_NAME", ""));
        user.setAvatar(data.optString("AVATAR", ""));
        user.setAvatarUrl(data.optString("AVATAR_URL", ""));
        user.setCity(data.optString("CITY", ""));
        user.setProvince(data.optString("PROVINCE",""));
        user.setCountry(data.optString("COUNTRY", ""));
        // The notes field is read from the SLOGON key.
        user.setNotes(data.optString("SLOGON", ""));
        user.setTimestampRegister(data.optLong("TS_REGISTER",0));
        user.setPositivePercentageSeller(data.optDouble("POSITIVE_PERCENTAGE_SELLER", -1));

        user.setPositivePercentageBuyer(data.optDouble("POSITIVE_PERCENTAGE_BUYER", -1));

        user.setIdentityVerified(data.optInt("IDENTITY_VERIFIED", 0)!=0);
        user.setSellerLevel(data.optInt("LEVEL_SELLER",-1));
        user.setSellerResponseScore(data.optInt("RESPONSE_SCORE_SELLER",-1));


        // The login token is kept on the User so that updateUser can send it back later through
        // user.getLoginToken().
        user.setLoginToken(data.optString("LOGIN_TOKEN", ""));

        user.setTokenShare(data.optString("TOKEN_SHARE", ""));
        user.setScore(data.optInt("POINT",-1));
        user.setBalance(data.optDouble("COMMISSION",-1));

        // The last-login time comes from POINT_TS_UNIX, the same key queryPoint reads for its
        // POINT_TS entry.
        user.setLastLoginTime(data.optLong("POINT_TS_UNIX", 0));



        return user;
    }

    /**
     * Sends the whole user as JSON together with its login token; the token must be non-null
     * because Hashtable rejects null values. The method returns true on every path that gets past
     * checkResult, so the result says no more than that nothing was thrown.
     */
    static public boolean updateUser(User user) throws ApiErrors.ApiException2 {


        Hashtable params = new Hashtable();
        // toJson can throw JSONException, so the puts share one try that maps it to ApiException3.
        try {
            params.put("user", user.toJson().toString());
            params.put("login_token", user.getLoginToken());
            addCommonParams(params);
        }catch(JSONException e) {
            throw new ApiErrors.ApiException3(e);
        }
        // The signed map goes into a second variable, and only params2 is posted.
        Hashtable params2 = signParams(params);
        String url = "https://api.audioguide.example/api_user/user2/update";
        JSONObject response = httpPostForm(url, params2);

        checkResult(response);
        return true;
    }

    /**
     * 上传用户头像后更新到服务器
     * @param userId 用户ID。
     * @param sessionKey sessionKey.
     * @param remoteKey 头像存储在OSS上的key。
     * @return 包含新头像信息的用户对象。
     */
    static public User updateAvatar(int userId, String sessionKey, String remoteKey) throws ApiErrors.ApiException2 {
        Logger.log("KDUserAPI", String.format("updateUserAvatar, userId:%s, remoteKey:%s", userId, remoteKey));
        Hashtable params = new Hashtable();
        params.put("user_id", userId);

        params.put("login_token", sessionKey);
        params.put("avatar",remoteKey);

        addCommonParams(params);
        params = signParams(params);
        String url = "https://api.audioguide.example/api_user/user2/update_avatar2";
        JSONObject response = httpPostForm(url, params);

        checkResult(response);
        JSONObject dataObject = getDataObject(response);
        // The returned User is partial: only the id and the two avatar fields are set, and every
        // other field keeps its default.
        User ret = new User();
        ret.setUserId(userId);
        // Both AVATAR and AVATAR_URL are required; a reply missing either one fails as
        // ApiException3.
        try {
            ret.setAvatar(dataObject.getString("AVATAR"));
            ret.setAvatarUrl(dataObject.getString("AVATAR_URL"));
        }catch(JSONException e) {
            throw new ApiErrors.ApiException3(e);
        }
        return ret;
    }

    /**
     * Verify user email with verify code.
     * @return valid user object if valid, null if not valid.
     */
    static public User verifyEmailCode(String email, String verifyCode)  throws ApiErrors.ApiException2 {
        // email and verifyCode must be non-null, as Hashtable rejects null values.
        Hashtable params = new Hashtable();
        params.put("email", email);
        params.put("verify", verifyCode);
        addCommonParams(params);
        params = signParams(params);
        String url = "https://api.audioguide.example/api_user/user2/verify_email_code";
        JSONObject response = httpPostForm(url, params);


        checkResult(response);

        JSONObject dataObject = getDataObject(response);
        // Null comes back only when checkResult passes and the data object is absent; every other
        // failure is thrown.
        if (dataObject==null)
            return null;

        try {
            return parseUser(dataObject);
        }catch(JSONException e) {
            throw new ApiErrors.ApiException3(e);
        }
    }

    /**
     * 发送邮箱验证码到邮箱用户。
     */
    static public void sendRegisterVerifyCodeByEmail(String email) throws ApiErrors.ApiException2 {

        // Nothing is read back; success means only that checkResult did not throw.
        Hashtable params = new Hashtable();
        params.put("email", email);

        addCommonParams(params);
        params = signParams(params);
        String url = "https://api.audioguide.example/api_user/user2/send_register_verify_code_by_email";
        JSONObject response = httpPostForm(url, params);

        checkResult(response);

    }
    /**
     * Sends both the user id and the token, so the token must be non-null; no local session state
     * is changed here.
     */
    static public void logout(int userId, String loginToken)  throws ApiErrors.ApiException2 {
        Hashtable params = new Hashtable();
        params.put("user_id", userId);
        params.put("login_token",loginToken);
        addCommonParams(params);

        params = signParams(params);
        String url = "https://api.audioguide.example/api_user/user2/logout";
        JSONObject response = httpPostForm(url, params);

        checkResult(response);
    }

    /**
     * Sends the ids as one JSON array string, so [3, 7] becomes "[3,7]" and an empty list sends
     * "[]". The result is keyed by the ID inside each returned record, not by request order, so an
     * id the server leaves out is absent from the map and a duplicate record overwrites the
     * earlier one.
     */
    static public Hashtable<Integer,User> listUsersByIds(ArrayList<Integer> userIds) throws ApiErrors.ApiException2 {
        JSONArray idsJson = new JSONArray();
        for(Integer id : userIds) {
            idsJson.put(id);
        }

        Hashtable params = new Hashtable();
        params.put("ids", idsJson.toString());

        addCommonParams(params);

        params = signParams(params);
        String url = "https://api.audioguide.example/api_user/user2/list_by_ids";
        JSONObject response = httpPostForm(url, params);
        checkResult(response);

        // Each array element is read with getJSONObject and parsed with parseUser, so one element
        // that is not an object, or one that lacks ID, fails the whole call.
        JSONArray array = getDataArray(response);
        Hashtable<Integer,User> userList = new Hashtable();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject userObject = array.getJSONObject(i);
                User user = parseUser(userObject);
                userList.put(Integer.valueOf(user.getUserId()), user);
            }
        } catch (JSONException e) {
            throw new ApiErrors.ApiException3(e);
        }
        return userList;
    }

    /**
     * Returns a map with POINT as an Integer, POINT_TS as a Long read from POINT_TS_UNIX, and
     * COMMISSION as a Double; missing values default to 0 here, unlike the -1 that parseUser uses.
     */
    static public Map queryPoint(String sessionKey)  throws ApiErrors.ApiException2 {
        Hashtable params = new Hashtable();
        // The token is optional: null or "" leaves login_token out of the request.
        if (!TextUtils.isEmpty(sessionKey))
            params.put("login_token", sessionKey);

        addCommonParams(params);

        params = signParams(params);
        String url = "https://api.audioguide.example/api_user/user2/query_point2";
        JSONObject response = httpPostForm(url, params);

        checkResult(response);

        JSONObject dataObject = getDataObject(response);

        Hashtable restul = new Hashtable();
        restul.put("POINT", dataObject.optInt("POINT",0));
        restul.put("POINT_TS", dataObject.optLong("POINT_TS_UNIX", 0));
        restul.put("COMMISSION", dataObject.optDouble("COMMISSION", 0));
        return restul;
    }


    /**
     * Fetches one page of buyer reviews starting at startIdx, appends them to the caller's list
     * and returns the COMMENTS_MORE flag. The list is never cleared, so repeated calls accumulate
     * pages in it. COMMENTS_LIST and COMMENTS_MORE are required, while each entry's fields are
     * optional; a review without SCORE, for example, gets -1.
     */
    static public boolean queryBuyerReviews(int userId, int startIdx, ArrayList<Comment> comments) throws ApiErrors.ApiException2 {
        Hashtable params = new Hashtable();
        params.put("user_id", userId);
        params.put("start_idx", startIdx);

        addCommonParams(params);

        params = signParams(params);
        String url = "https://api.audioguide.example/api_user/user2/query_buyer_reviews";
        JSONObject response = httpPostForm(url, params);

        checkResult(response);

        JSONObject dataObject = getDataObject(response);

        try {
            JSONArray comments_list = dataObject.getJSONArray("COMMENTS_LIST");
            // The flag is read before the loop, so a reply without COMMENTS_MORE fails before any
            // comment is appended; an entry that fails partway through still leaves the earlier
            // entries of this page in the list.
            boolean more = dataObject.getBoolean("COMMENTS_MORE");

            for(int i=0;i<comments_list.length();i++) {
                JSONObject commentJson = comments_list.getJSONObject(i);
                Comment comment = new Comment();
                comment.setPosterId(commentJson.optInt("USER_ID",0));
                comment.setText(commentJson.optString("CONTENT",""));
                comment.setScore(commentJson.optInt("SCORE", -1));
                comment.setTimestamp(commentJson.optLong("TS",0));
                comments.add(comment);
            }
            return more;
        }catch(JSONException e) {
            throw new ApiErrors.ApiException3(e);
        }
    }

    /**
     * Sends only the common parameters, with no token, and returns POINT and POINT_TS with 0
     * defaults but no COMMISSION.
     */
    static public Map queryDevicePoint()  throws ApiErrors.ApiException2 {
        Hashtable params = new Hashtable();

        addCommonParams(params);

        params = signParams(params);
        String url = "https://api.audioguide.example/api_user/user2/query_device_point";
        JSONObject response = httpPostForm(url, params);

        checkResult(response);

        JSONObject dataObject = getDataObject(response);

        Hashtable result = new Hashtable();
        result.put("POINT", dataObject.optInt("POINT",0));
        result.put("POINT_TS", dataObject.optLong("POINT_TS_UNIX", 0));
        return result;
    }

    /**
     * The token is optional, as in queryPoint; the data field is returned as a string.
     */
    static public String generateDeviceQrCode(String sessionKey)  throws ApiErrors.ApiException2 {
        Hashtable params = new Hashtable();
        if (!TextUtils.isEmpty(sessionKey))
            params.put("login_token", sessionKey);

        addCommonParams(params);

        params = signParams(params);
        String url = "https://api.audioguide.example/api_user/user2/generate_device_qr";
        JSONObject response = httpPostForm(url, params);

        checkResult(response);

        return getDataString(response);
    }
}
