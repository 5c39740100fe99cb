/*
 * Background job that records purchased cities. It calls PurchaseApi.queryDeviceCities(false) and
 * passes each returned code to CityDao.purchaseCity. Recovery is marked in the shared prefs only
 * after the whole loop completes. An ApiAuthException skips that mark and is only logged, yet the
 * job still returns success; other exceptions are not caught here.
 */
package com.teltania.android.app_core.worker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.teltania.android.app_core.AppContext
import com.teltania.android.app_core.api.ApiErrors
import com.teltania.android.app_core.api.PurchaseApi
import com.teltania.android.app_core.dao.CityDao
import com.teltania.android.app_core.util.Logger

class PurchaseRecoverWorker
    (context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    companion object {}

    override fun doWork(): Result {
        Logger.info("PurchaseRecoverWorker", "doWork")
        try{
            val cityCodes = PurchaseApi.queryDeviceCities(false)
            for(cityCode in cityCodes) {
                CityDao.purchaseCity(cityCode)
            }

            AppContext.getInstance().prefs.markPurchaseRecovered()
        }catch(e: ApiErrors.ApiAuthException) {
            Logger.error("PurchaseRecoverWorker", "queryDevicePurchasedCities failed", e)
        }


        return Result.success()
    }
}
