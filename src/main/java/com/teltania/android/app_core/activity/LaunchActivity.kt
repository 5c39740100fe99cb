/*
 * Runs the app's launch screen: it shows a splash screen and, outside test mode, a
 * service-agreement dialog that either closes the app or records consent and continues. Continuing
 * runs reportUserEvents. It initializes the app, sends an "open" user event and, on first launch
 * only, attaches device details and moves locally stored purchase ids into the content repository.
 * startMainContent then checks the loaded spots. With none it shows a retry dialog whose button
 * starts the same report again. Otherwise it queues purchase-related work, starts background tasks
 * and replaces itself with MainContentActivity.
 */
package com.teltania.android.app_core.activity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.teltania.android.app_core.AppContext
import com.teltania.android.app_core.AppPreferences
import com.teltania.android.app_core.AppStatus
import com.teltania.android.app_core.R
import com.teltania.android.app_core.model.UserEvent
import com.teltania.android.app_core.worker.PaymentMetaQueryWorker
import com.teltania.android.app_core.worker.PurchaseRecoverWorker
import data.ContentRepository
import databinding.ActivityLaunchBinding
import event.UserEventUploader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import service.BackgroundTasks
import startup.AppInitializer
import util.DeviceUtils
import util.Logger
import util.UserUtils
import widget.PrivacyLinkMovementMethod

class LaunchActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen has to be installed before super.onCreate so it can take over the
        // launch theme.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        viewBinding = ActivityLaunchBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)
        dialogBuilderRetry = AlertDialog.Builder(this)
            .setTitle("出错啦 :(")
            .setMessage("亲，您的手机貌似无法访问网络哦，请确认检查网络链接，点击重试。")
            .setCancelable(false)
            .setPositiveButton(
                "点击这里重试",
            ) { dialogInterface, which ->
                viewBinding.contentLayout.invalidate()
                // Forcing a redraw and layout gives visible feedback before the report and the
                // spot check run again.
                viewBinding.contentLayout.requestLayout()
                lifecycleScope.launch {
                    reportUserEvents()
                }
            }

        dialogBuilderUserAgreement = AlertDialog.Builder(this)
            .setTitle("服务协议和隐私政策")
            .setCancelable(false)
            .setMessage(R.string.privacy_notice)
            .setNegativeButton(
                "不同意并退出",
            ) { dialogInterface, which ->
                dialogInterface.dismiss()
                // finishAffinity closes this activity and any below it in the task, so declining
                // leaves nothing of the app on screen.
                finishAffinity()
            }
            .setPositiveButton(
                "同意",
            ) { dialogInterface, which ->
                AppPreferences.getInstance()
                    .putBoolean(AppPreferences.Key.PRIVACY_AGREED, true)
                dialogInterface.dismiss()
                // Initialization that depends on consent runs only after the flag is stored, and
                // before the report begins.
                AppContext.getInstance().initAfterPrivacyAgreed()
                lifecycleScope.launch {
                    reportUserEvents()
                }
            }

        // Test mode skips the agreement dialog entirely, so neither the consent flag nor
        // initAfterPrivacyAgreed is touched on that path.
        if (AppStatus.isTestMode()) {
            reportUserEvents()
        } else {
            val dialogUserAgreement = dialogBuilderUserAgreement.create()
            dialogUserAgreement.show()
            // The message view is looked up only after show(), because the dialog builds its views
            // at that point; a null result just leaves the default text handling.
            val text = dialogUserAgreement.findViewById<TextView?>(android.R.id.message)
            if (text != null) {
                text.movementMethod = PrivacyLinkMovementMethod(this)
            }
        }
    }

    private fun reportUserEvents() {
        // lifecycleScope cancels this coroutine if the activity is destroyed, so a late result
        // cannot start the next screen.
        lifecycleScope.launch {
            AppInitializer.initialize()
            val event = UserEvent()
            event.setType("open")
            event.setUserId(UserUtils.getUserId())
            event.setDeviceId(DeviceUtils.getDeviceId())
            if (AppStatus.isFirstLaunch()) {
                try {
                    // Any null Build field becomes an empty string, so every key is always present
                    // in the extra JSON.
                    val manufacture = if (Build.MANUFACTURER != null) Build.MANUFACTURER else ""
                    val brand = if (Build.BRAND != null) Build.BRAND else ""
                    val model = if (Build.MODEL != null) Build.MODEL else ""
                    val osVersion = if (Build.VERSION.RELEASE != null) Build.VERSION.RELEASE else ""
                    val obj = JSONObject()
                    obj.put("MOBILE_MANUFACTURE", manufacture)
                    obj.put("MOBILE_BRAND", brand)
                    obj.put("MOBILE_MODEL", model)
                    obj.put("OS", osVersion)
                    obj.put("CHANNEL", "")
                    event.setExtra(obj.toString())
                } catch (e: Exception) {
                    Logger.error("MainContentActivity", "exception", e)
                }

                Logger.debug("MainContentActivity", "migrate local purchase to database")
                //为了兼容已购买用户，从本地读取已经购买的记录并迁移
                val ids = AppContext.getInstance().getLocalStorage()
                    .getLocalPurchaseIds()
                if (!TextUtils.isEmpty(ids)) {
                    // Ids are joined by "/"; trailing empty pieces are dropped, so "a/b/" gives
                    // ["a", "b"], while "a//b" still yields an empty middle id.
                    val idSplits = ids!!.split("/".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray()

                    for (targetId in idSplits) {
                        ContentRepository.migrateLocalPurchase(targetId)
                    }

                    //如果有需要上传的地点，清除掉所有记录
                    AppContext.getInstance().getLocalStorage()
                        .clearLocalPurchaseIds()
                }
            }

            UserEventUploader.getInstance()
                .add(event)
            Logger.debug("MainContentActivity", "Trig upload user event")
            UserEventUploader.getInstance().upload()

            launch(Dispatchers.Main) {
                startMainContent()
            }
        }
    }

    private fun startMainContent() {
        val spotCount = ContentRepository.getSpots()
            .size
        // An empty spot list is taken to mean the network could not be reached; retrying re-runs
        // initialization and queues another "open" event.
        if (spotCount <= 0) {
            dialogBuilderRetry.create().show()
        } else {
            // No requirements are set, so each build() yields default constraints and the work can
            // run at once.
            val constraints = Constraints.Builder()
            val workManager = WorkManager.getInstance(this)
            val isRecover = AppPreferences.getInstance()
                .getBoolean(AppPreferences.Key.PREFERENCE_RECOVER_SERVER_PURCHASE_AT_SPLASH, false)
            // Purchase recovery is queued only while this preference is false; it is never set
            // here.
            if (!isRecover) {
                val purchaseRecoverWork =
                    OneTimeWorkRequest.Builder(PurchaseRecoverWorker::class.java)
                        .setConstraints(constraints.build())
                        .build()
                // With APPEND, a new request runs after any pending work under the same unique
                // name instead of replacing it.
                workManager.enqueueUniqueWork(
                    "TeltaNia_PurchaseRecoverWorker",
                    ExistingWorkPolicy.APPEND,
                    purchaseRecoverWork
                )
            }
            val paymentMetaWork =
                OneTimeWorkRequest.Builder(PaymentMetaQueryWorker::class.java)
                    .setConstraints(constraints.build())
                    .build()
            Logger.debug("LaunchActivity", "add PaymentMetaQueryWorker worker")
            workManager.enqueueUniqueWork(
                "TeltaNia_PaymentMetaQueryWorker",
                ExistingWorkPolicy.APPEND,
                paymentMetaWork
            )
            BackgroundTasks.start(null)

            val intent = Intent(this, MainContentActivity::class.java)
            startActivity(intent)
            // Finishing removes the launch screen from the back stack, so Back from the main
            // screen does not return here.
            finish()
        }
    }

    private lateinit var viewBinding: ActivityLaunchBinding

    private lateinit var dialogBuilderRetry: AlertDialog.Builder
    private lateinit var dialogBuilderUserAgreement: AlertDialog.Builder

    companion object
}
