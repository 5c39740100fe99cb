/*
 * Fetches a city forecast by GET with an etag so the server can answer 304. A 304 becomes a
 * NotModifiedException carrying the same etag and a TTL, and any other reply is parsed into a
 * WeatherReport tagged with the response's ETAG.
 */
package com.teltania.android.app_core.api;

import android.util.Log;

import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.weather.WeatherReport;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherApi extends RestApiBase {
    /**
     * 查询制定城市的天气。
     */
    static public WeatherReport getWeather(int cityId, String etag, String locale) throws ApiErrors.ApiException2 {
        String url = "http://api.audioguide.example/api_weather/query/forecast/"+Integer.toString(cityId)+"/"+locale;
        JSONObject response = httpGetWithEtag(url, etag);
        Logger.log("KDWeatherAPI", response.toString());

        checkResult(response);

        // HTTPCODE is read from the response body, and a missing code counts as 0, which falls
        // through to parsing. When the reply has no TTL, the default is 10*60*1000 = 600000.
        int httpCode = response.optInt("HTTPCODE", 0);
        if (httpCode==304) {
            Log.d("KDWeatherAPI", "getWeather 304 response");
            long ttl = response.optLong("TTL", 10*60*1000);
            throw new ApiErrors.NotModifiedException(etag, ttl);
        }
        JSONObject dataObject = getDataObject(response);
        WeatherReport weather = null;
        try {
            weather = WeatherReport.fromJson(dataObject, response.getString("ETAG"));
        } catch (JSONException e) {
            throw new ApiErrors.ApiException3(e);
        }
        if (weather == null)
            throw new ApiErrors.ApiException3();

        return weather;
    }


}
