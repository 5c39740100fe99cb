/*
 * Fetches short-lived object-storage upload credentials from the app server for three kinds of
 * upload: a user avatar, audio attached to a post, and a picture attached to a post. Each method
 * builds a form, adds the common parameters, signs it, posts it and runs checkResult. It then
 * copies six required fields of the data object into an OssCredentials. The three methods differ
 * only in endpoint and in the audio variant's extra "ext" field, so a change to the response
 * parsing has to be made in all three.
 */
package com.teltania.android.app_core.api;

import android.text.TextUtils;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class OssTokenApi extends RestApiBase{

    /**
     * Holder for one credential set as the server returns it; each of its six fields is filled
     * from a required key of the data object.
     */
    public static class OssCredentials{
        public String accessKeyId;
        public String accessKeySecret;
        public String securityToken;
        public String endPoint;
        public String objectKey;
        public String bucket;

    }

    static public OssCredentials getAvatarUploadToken(String loginToken) throws ApiErrors.ApiException2 {

        // login_token is sent only when the token is neither null nor empty, so an anonymous
        // caller's request leaves the field out instead of sending an empty value; Hashtable would
        // also reject a null value.
        Hashtable params = new Hashtable();
        if (!TextUtils.isEmpty(loginToken))
            params.put("login_token", loginToken);

        // Common parameters go in before signing so they are part of the map handed to signParams;
        // the map signParams returns is the one that gets posted.
        addCommonParams(params);
        params = signParams(params);
        String url = "https://api.audioguide.example/api_ugc/accessToken/tokenOSSAvatarUpload";
        JSONObject response = httpPostForm(url, params);

        checkResult(response);

        JSONObject dataObject = getDataObject(response);
        // A reply without a data object is reported as ApiException3 rather than returned as null
        // credentials.
        if (dataObject==null)
            throw new ApiErrors.ApiException3();

        OssCredentials credentials = new OssCredentials();
        // All six keys are read with getString, so a missing key raises JSONException, which is
        // rethrown as ApiException3; no partly filled credentials reach the caller.
        try {
            credentials.accessKeyId = dataObject.getString("AccessKeyId");
            credentials.accessKeySecret = dataObject.getString("AccessKeySecret");
            credentials.securityToken = dataObject.getString("SecurityToken");
            credentials.endPoint= dataObject.getString("EndPoint");
            credentials.objectKey = dataObject.getString("ObjectKey");
            credentials.bucket = dataObject.getString("Bucket");
        }catch(JSONException e) {
            throw new ApiErrors.ApiException3(e);
        }
        return credentials;
    }

    /**
     * Same flow as getAvatarUploadToken against the post-audio endpoint; ext is sent only when
     * non-empty, so null or "" leaves the field out of the form.
     */
    static public OssCredentials getPostAudioUploadToken(String loginToken, String ext) throws ApiErrors.ApiException2 {

        Hashtable params = new Hashtable();
        if (!TextUtils.isEmpty(loginToken))
            params.put("login_token", loginToken);
        if (!TextUtils.isEmpty(ext))
            params.put("ext", ext);

        addCommonParams(params);
        params = signParams(params);
        String url = "https://api.audioguide.example/api_ugc/accessToken/tokenOSSPostAudioUpload";
        JSONObject response = httpPostForm(url, params);

        checkResult(response);

        JSONObject dataObject = getDataObject(response);
        if (dataObject==null)
            throw new ApiErrors.ApiException3();

        OssCredentials credentials = new OssCredentials();
        try {
            credentials.accessKeyId = dataObject.getString("AccessKeyId");
            credentials.accessKeySecret = dataObject.getString("AccessKeySecret");
            credentials.securityToken = dataObject.getString("SecurityToken");
            credentials.endPoint= dataObject.getString("EndPoint");
            credentials.objectKey = dataObject.getString("ObjectKey");
            credentials.bucket = dataObject.getString("Bucket");
        }catch(JSONException e) {
            throw new ApiErrors.ApiException3(e);
        }
        return credentials;
    }

    /**
     * Same flow as getAvatarUploadToken against the post-picture endpoint, with no extension
     * field.
     */
    static public OssCredentials getPostPictureUploadToken(String loginToken) throws ApiErrors.ApiException2 {

        Hashtable params = new Hashtable();
        if (!TextUtils.isEmpty(loginToken))
            params.put("login_token", loginToken);

        addCommonParams(params);
        params = signParams(params);
        String url = "https://api.audioguide.example/api_ugc/accessToken/tokenOSSPostPictureUpload";
        JSONObject response = httpPostForm(url, params);

        checkResult(response);

        JSONObject dataObject = getDataObject(response);
        if (dataObject==null)
            throw new ApiErrors.ApiException3();

        OssCredentials credentials = new OssCredentials();
        try {
            credentials.accessKeyId = dataObject.getString("AccessKeyId");
            credentials.accessKeySecret = dataObject.getString("AccessKeySecret");
            credentials.securityToken = dataObject.getString("SecurityToken");
            credentials.endPoint= dataObject.getString("EndPoint");
            credentials.objectKey = dataObject.getString("ObjectKey");
            credentials.bucket = dataObject.getString("Bucket");
        }catch(JSONException e) {
            throw new ApiErrors.ApiException3(e);
        }
        return credentials;
    }

}
