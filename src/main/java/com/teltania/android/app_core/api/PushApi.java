package com.teltania.android.app_core.api;

import org.json.JSONObject;

import java.util.Hashtable;

/**
 * Registers a push token of this device with the backend: name says which push service it comes
 * from ("push_token_google", "push_token_vivo", "push_token_xm", "push_token_hmw").
 */
public class PushApi extends RestApiBase {

    public static void registerPushToken(String name, String value) throws ApiErrors.ApiException2 {
        Hashtable params = new Hashtable();
        params.put("name", name);
        params.put("value", value);

        addCommonParams(params);

        params = signParams(params);
        String url = "https://api.audioguide.example/api_push/push/register";
        JSONObject response = httpPostForm(url, params);

        checkResult(response);
    }
}
