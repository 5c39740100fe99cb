/*
 * Sends a batch of event objects as one signed form POST, with the whole list serialized into the
 * "events" parameter; a failed call is thrown as ApiException2.
 */
package com.teltania.android.app_core.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Uploads logged user events, all in one request as a JSON array.
 */
public class UserEventApi extends RestApiBase {

    public static void uploadUserEvents(ArrayList<JSONObject> events) throws ApiErrors.ApiException2 {
        Hashtable params = new Hashtable();
        // For example, two events become "[{...},{...}]"; an empty list sends "[]".
        params.put("events", new JSONArray(events).toString());

        addCommonParams(params);

        params = signParams(params);
        String url = "https://api.audioguide.example/api_event/events/upload";
        JSONObject response = httpPostForm(url, params);

        checkResult(response);
    }
}
