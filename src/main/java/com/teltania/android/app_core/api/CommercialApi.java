/*
 * Fetches commercial data with a conditional GET that sends the value from getStringDsfiDjs as the
 * ETag. A 304 reply returns early and leaves the stored data and cache as they are. Any other
 * checked result has its data array saved to preferences together with the new ETag, and then the
 * tag-set cache is cleared so it is rebuilt from the new data.
 */
package com.teltania.android.app_core.api;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.api.ApiErrors.ApiException2;
import com.teltania.android.app_core.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommercialApi extends RestApiBase {
    public static void fetchCommercialData() throws ApiException2 {
        String etag = AppContext.getInstance().getPrefs().getStringDsfiDjs();
        Logger.log("KDCommercialAPI", "reqeust etag:" + etag);

        String URL = "https://restapi.tourapp.example/api_commercial/commercial/queryV2/" + protocolVersion + "/" + clientType;
        JSONObject result;
        try {
            result = httpGetWithEtag(URL, etag);
        }
        catch (ApiException2 e) {
            throw e;
        }

        checkResult(result);

        // A missing HTTPCODE reads as 0, which is not 304, so the response is parsed as new data.
        int code = result.optInt("HTTPCODE", 0);
        if (code == 304) {  // notModified
            return;
        }
        JSONArray dataArray = getDataArray(result);
        Logger.log("KDCommercialAPI","commercial found:" + dataArray.toString());
        AppContext.getInstance().getPrefs().saveCommercialData(dataArray.toString(), result.optString("ETAG", ""));
        AppContext.getInstance().clearTagSetCache();
    }
}
