package com.teltania.android.app_core.worker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.teltania.android.app_core.AppPreferences
import sc.CityPurchaseRestorer
import uc.AppLogger
import yc.PurchaseRepository
import zc.LoginException

class PurchaseRecoverWorker
    (context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    companion object

    override fun doWork(): Result {
        AppLogger.info("PurchaseRecoverWorker", "doWork")
        try{
            // A LoginException from the query or from any restore stops the loop. Cities not yet
            // reached are then left unrestored.
            val cityCodes = PurchaseRepository.queryDevicePurchasedCities()
            for(cityCode in cityCodes) {
                CityPurchaseRestorer.restore(cityCode)
            }

            // This flag is set only after every city restore returned without a LoginException.
            AppPreferences.get().set(AppPreferences.PreferenceKey.PREFERENCE_RECOVER_SERVER_PURCHASE_AT_SPLASH, true)
        }catch(e: LoginException) {
            AppLogger.error("PurchaseRecoverWorker", "queryDevicePurchasedCities failed", e)
        }


        // Success is reported even after a login failure, so no retry is scheduled.
        return Result.success()
    }
}
