/*
 * Fetches a city's weather off the UI thread and reports one of three outcomes to a listener. load
 * packs the city id, md5 and listener into a LoadRequest and runs a LoadTask on one shared
 * single-thread executor, so requests run one at a time in call order. The background step calls
 * WeatherApi, saves a fresh report to the caches and records the outcome as a code. onPostExecute
 * then turns that code into a listener callback on the UI thread.
 */
package com.teltania.android.app_core.weather;

import android.os.AsyncTask;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.api.WeatherApi;
import com.teltania.android.app_core.api.ApiErrors.ApiException;
import com.teltania.android.app_core.api.ApiErrors.NotModifiedException;
import com.teltania.android.app_core.task.TaskResult;
import com.teltania.android.app_core.util.Logger;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public class WeatherLoader {

    /**
     * Created on the first load call and then reused, so all loads share one worker thread.
     */
    private static ExecutorService executor = null;

    public interface WeatherListener {

        void onWeatherLoaded(int cityId, WeatherReport weather);
        void onNotModified(int cityId);
        void onLoadFailed(int cityId);
    }

    /**
     * code is 0 for a new report, 304 for not modified and 1 for any failure; data carries the
     * request, and with it the listener, back to onPostExecute.
     */
    static class LoadResult extends TaskResult<LoadRequest> {
        WeatherReport weather = null;
    }

    static class LoadRequest
    {
        int cityId;
        String md5;
        WeatherListener listener;
    }

    static class LoadTask extends AsyncTask<LoadRequest, Object, LoadResult>
    {

        @Override
        protected LoadResult doInBackground(LoadRequest... params) {
            LoadRequest request = params[0];

            LoadResult result = new LoadResult();
            result.data = request;

            WeatherReport weather;
            try {
                weather = WeatherApi.getWeather(request.cityId, request.md5, AppContext.getInstance().getLocale());
                if (weather ==null)
                {
                    //无数据返回，但是没有其他错误，则返回错误
                    result.code = 1;
                }
                else
                {
                    result.weather = weather;
                    result.code = 0;
                    // A failed save is only logged. The fetched report is still delivered, and
                    // because save puts it in the memory cache before writing the file, it stays
                    // available in memory.
                    try {
                        weather.save();
                    } catch (IOException e) {
                        Logger.error("WeatherLoadTask", "save weather to cache failed", e);
                    } catch (JSONException e) {
                        Logger.error("WeatherLoadTask", "save weather to cache failed", e);
                    }
                }

            } catch (NotModifiedException e) {
                // NotModifiedException becomes code 304, which reaches the listener as
                // onNotModified, and it is not logged as a failure.
                result.code = 304;
            } catch (ApiException e) {
                Logger.error("WeatherLoadTask", "get weather from server failed", e);
                result.code = 1;
            }

            return result;
        }

        @Override
        protected void onPostExecute(LoadResult loadResult) {
            // A null listener only skips the callback; a report saved in the background step stays
            // in the caches.
            if (loadResult.code==0)
            {
                WeatherReport weather = loadResult.weather;
                if (loadResult.data.listener!=null)
                    loadResult.data.listener.onWeatherLoaded(loadResult.data.cityId, weather);
            }
            else if (loadResult.code==304)
            {
                if (loadResult.data.listener!=null)
                    loadResult.data.listener.onNotModified(loadResult.data.cityId);
            }
            else
            {
                //加载错误
                if (loadResult.data.listener!=null)
                    loadResult.data.listener.onLoadFailed(loadResult.data.cityId);
            }
        }
    }

    public static void load(int cityId, String md5, WeatherListener listener)
    {
        if (executor==null)
        {
            executor = Executors.newSingleThreadExecutor();
        }

        LoadRequest request = new LoadRequest();
        request.cityId = cityId;
        request.md5 = md5;
        request.listener = listener;
        new LoadTask().executeOnExecutor(executor, request);
    }
}
