/*
 * Calls the weather API once as a background job and logs before and after the call; an API error
 * is only printed, and the worker reports success either way.
 */
package com.teltania.android.app_core.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.teltania.android.app_core.api.WeatherApi;
import com.teltania.android.app_core.api.ApiErrors.ApiException2;
import com.teltania.android.app_core.util.Logger;

public class TestWorker extends Worker {
    public TestWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Logger.info("TestWorker","dowork start");
        try {
            // The arguments are literals, and the returned value is not used.
            WeatherApi.getWeather(1, "", "cn");
        } catch (ApiException2 e) {
            e.printStackTrace();
        }
        Logger.info("TestWorker", "dowork end");
        return Result.success();
    }
}
