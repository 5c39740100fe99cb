/*
 * Background job that refreshes stored payment metadata. It reads the current PaymentMeta, writes
 * it straight back, then sends its query string (empty when nothing is stored) to PaymentApi. Only
 * when that call returns true is the metadata read and written again. Any exception is logged, and
 * the job still reports success.
 */
package com.teltania.android.app_core.worker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.teltania.android.app_core.api.PaymentApi
import com.teltania.android.app_core.payment.PaymentMeta
import com.teltania.android.app_core.util.Logger

class PaymentMetaQueryWorker
    (context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    companion object {}

    override fun doWork(): Result {
        Logger.info("PaymentMetaQueryWorker", "doWork")
        val oldPaymentMeta = PaymentMeta.get()
        PaymentMeta.set(oldPaymentMeta)

        val queryString = oldPaymentMeta?.queryString ?: ""
        try {
            if(PaymentApi.queryPaymentMeta(queryString)){
                val paymentMeta = PaymentMeta.get()
                PaymentMeta.set(paymentMeta)
            }
        } catch(e: Exception) {
            Logger.error("PaymentMetaQueryWorker","queryPaymentMeta failed", e)
        }

        return Result.success()
    }
}
