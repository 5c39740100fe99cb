package com.teltania.android.app_core.worker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import fd.PaymentMeta
import uc.AppLogger
import yc.PaymentMetaService

class PaymentMetaQueryWorker
    (context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    companion object

    override fun doWork(): Result {
        AppLogger.info("PaymentMetaQueryWorker", "doWork")
        val oldPaymentMeta = PaymentMeta.get()
        PaymentMeta.set(oldPaymentMeta)

        // With no stored meta the query still runs, using an empty query string.
        val queryString = oldPaymentMeta?.queryString ?: ""
        try {
            // The stored meta is re-read and saved again only when the query reports true.
            if(PaymentMetaService.queryPaymentMeta(queryString)){
                val paymentMeta = PaymentMeta.get()
                PaymentMeta.set(paymentMeta)
            }
        } catch(e: Exception) {
            // Errors are only logged. The worker still returns success, so WorkManager does not
            // retry this run.
            AppLogger.error("PaymentMetaQueryWorker","queryPaymentMeta failed", e)
        }

        return Result.success()
    }
}
