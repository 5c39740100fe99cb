/*
 * Runs the app's startup: a splash screen appears at once, and only after the user has accepted
 * the privacy notice does a coroutine post an open event, restore purchased cities, load payment
 * metadata and initialize modules. The privacy flag in AppPreferences decides between starting
 * that work straight away and showing a non-cancelable consent dialog, whose accept button stores
 * the flag and then starts the same work. When the work ends, AppConfig.getCurrent() decides the
 * outcome. A null config leads to a retry dialog that reruns the whole sequence; otherwise the
 * content is replaced by a bottom-navigation screen with four routes.
 */
package com.teltania.android.app_core.activity

import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.widget.TextView
import androidx.activity.compose.setContent
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import api.PaymentApi
import api.PurchaseApi
import com.teltania.android.app_core.AppContext
import com.teltania.android.app_core.AppLaunch
import com.teltania.android.app_core.AppPreferences
import com.teltania.android.app_core.R
import com.teltania.android.app_core.model.UserEvent
import config.AppConfig
import config.MetaV2
import exceptions.LoginException
import h3.q1_2
import kotlinx.coroutines.launch
import mf.r0_2
import org.json.JSONObject
import purchase.PurchaseStore
import startup.ModuleInitializer
import tracking.Analytics
import util.AppLogger
import util.AppUtils
import util.DeviceUtils
import widget.LinkClickMovementMethod

class MainActivity : AppCompatActivity() {

    /**
     * The splash is set as content before the privacy check, so it stays visible behind the
     * consent dialog and during the background work; setContent is called again only from
     * startBackgroundInit.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        p5.a_2.b.a(this)
        super.onCreate(savedInstanceState)

        setContent {
            // 启动页欢迎界面
            screenSplash()
        }

        // The default is false, so a fresh install, or one with cleared preferences, always goes
        // through the consent dialog.
        if (AppPreferences.getInstance().getBoolean(AppPreferences.Key.PRIVACY_AGREED, false)) {
            startBackgroundInit()
        } else {
            showPrivacyDialog()
        }

    }

    // UI: 启动页. 用于显示欢迎图片
    @Composable
    fun screenSplash() {
        Column(verticalArrangement = b2.b_2.a.b(), horizontalAlignment = a3.d_2.a.i()) {
            Image(painter = painterResource(R.drawable.ic_launcher_foreground),
                contentDescription = stringResource(R.string.app_name),
                contentScale = x3.h_2.a.b())
            Text(text = stringResource(R.string.app_name),
                color = q1_2.b.f(),
                textAlign = t4.i_2.b.a())
            CircularProgressIndicator(progress = 0.75f)
        }
    }

    @Composable
    fun screenMain() {
        // Menu is local to this composable, and each route string must match one of the
        // composable(...) destinations below, or navigate has no destination to go to.
        data class Menu(val title: String, val icon: ImageVector, val route: String)

        val navController = rememberNavController()
        // This is the index into menuItems of the highlighted tab; it starts at 0 to match the
        // "audio" start destination and is changed only in onClick.
        var selectedIndex by remember { mutableStateOf(0) }

        val menuItems = listOf(
            Menu("语音讲解", j2.b_2.a(i2.a_2.a), "audio"),
            Menu("实时翻译", j2.d_2.a(i2.a_2.a), "translate"),
            Menu("我的消息", j2.c_2.a(i2.a_2.a), "message"),
            Menu("账号设置", j2.a_2.a(i2.a_2.a), "account")
        )
        Scaffold(topBar = {}, bottomBar = {
            NavigationBar {
                menuItems.forEachIndexed { index, item ->
                    val selected = selectedIndex == index

                    NavigationBarItem(
                        icon = {
                            Icon(imageVector = item.icon, contentDescription = item.title)
                        },
                        label = { Text(item.title) },
                        selected = selected,
                        onClick = {
                            selectedIndex = index
                            navController.navigate(item.route)
                            AppLogger.debug("MainActivity", "click menu, route: ${item.route}")
                        }
                    )

                }
            }
        }) {
            // startDestination must be one of the four routes registered in this builder.
            NavHost(
                navController = navController,
                startDestination = "audio") {
                composable("audio") {
                    AppDestinations.RouteNavAudio.content()
                }
                composable("translate") {
                    AppDestinations.RouteNavTranslate.content()
                }
                composable("message") {
                    AppDestinations.RouteNavMessage.content()
                }
                composable("account") {
                    AppDestinations.RouteNavAccount.content()
                }

            }
        }
    }

    fun startBackgroundInit() {
        // Every step below runs in order inside one coroutine tied to the activity lifecycle, so
        // it is cancelled if the activity is destroyed; UI changes are handed off through the
        // nested launch calls at the end.
        lifecycleScope.launch(r0_2.b()) {
            PaymentApi.init()
            // 发送用户上线通知
            val event = UserEvent()
            event.setAction("open")
            event.setDeviceId(DeviceUtils.getDeviceId())
            event.setAppVersion(AppUtils.getVersionName())
            // Device details and the migration of locally stored purchases happen only on first
            // launch; if building the JSON throws, the error is logged and the event is still
            // sent, without device info.
            if (AppLaunch.isFirstLaunch()) {
                try {
                    var mobileManufacture = Build.MANUFACTURER
                    // Null build fields become empty strings so every key is present in the JSON,
                    // since JSONObject.put with a null value removes the key instead.
                    if (mobileManufacture == null) mobileManufacture = ""
                    var mobileBrand = Build.BRAND
                    if (mobileBrand == null) mobileBrand = ""
                    var mobileModel = Build.MODEL
                    if (mobileModel == null) mobileModel = ""
                    var os = Build.VERSION.RELEASE
                    if (os == null) os = ""
                    val deviceJson = JSONObject()
                    deviceJson.put("MOBILE_MANUFACTURE", mobileManufacture)
                    deviceJson.put("MOBILE_BRAND", mobileBrand)
                    deviceJson.put("MOBILE_MODEL", mobileModel)
                    deviceJson.put("OS", os)
                    deviceJson.put("CHANNEL", "")
                    event.setDeviceInfo(deviceJson.toString())
                } catch (exception: Exception) {
                    AppLogger.error("MainContentActivity", "exception", exception)
                }

                AppLogger.debug("MainContentActivity", "migrate local purchase to database")
                val deviceId = AppContext.getInstance().getLocalStore().getLocalPurchases()
                if (!TextUtils.isEmpty(deviceId)) {
                    // The stored value is a slash-separated list, and only trailing empty pieces
                    // are dropped: "paris/rome/" yields ["paris", "rome"], while an empty piece in
                    // the middle would still be saved.
                    val purchase = deviceId!!.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    for (city in purchase) {
                        PurchaseStore.savePurchasedCity(city)
                    }
                    // The local list is cleared only after every city has been saved, so the
                    // migration does not repeat for the same list.
                    AppContext.getInstance().getLocalStore().clearLocalPurchases()
                }
            }

            // The event is queued first and the upload is triggered right after, so this open
            // event is part of that upload.
            Analytics.getInstance().addEvent(event)
            AppLogger.debug("MainContentActivity", "Trig upload user event")
            Analytics.getInstance().upload()


            // The flag makes server recovery a one-time step. It is set only after every city is
            // saved, so a LoginException leaves it false and the query repeats on the next run;
            // other exceptions are not caught here.
            if (!AppPreferences.getInstance().getBoolean(
                    AppPreferences.Key.PREFERENCE_RECOVER_SERVER_PURCHASE_AT_SPLASH,
                    false
                )
            ) {
                try {
                    // 从服务器获取已经购买的城市列表，
                    // 并且保存
                    val purchasedCities: List<String> = PurchaseApi.getInstance().queryDevicePurchasedCities()
                    for (city in purchasedCities) {
                        PurchaseStore.savePurchasedCity(city)
                    }
                    AppPreferences.getInstance().putBoolean(
                        AppPreferences.Key.PREFERENCE_RECOVER_SERVER_PURCHASE_AT_SPLASH,
                        true
                    )
                } catch (e: LoginException) {
                    AppLogger.error("MainContentActivity", "queryDevicePurchasedCities failed", e)
                }
            }

            // Metadata is published as current before the payment query, and it is reloaded and
            // published again only when queryPaymentMeta returns true; a null meta or a null appId
            // leaves the id as an empty string.
            val meta = MetaV2.load()
            MetaV2.setCurrent(meta)
            var alipayAppId = ""
            if (meta != null) {
                val appId = meta.appId
                if (appId != null) alipayAppId = appId
            }
            try {
                if (PaymentApi.queryPaymentMeta(alipayAppId)) {
                    MetaV2.setCurrent(MetaV2.load())
                }
            } catch (e: Exception) {
                AppLogger.error("MainContentActivity", "queryPaymentMeta failed", e)
            }


            ModuleInitializer.initialize(null)


            // A null AppConfig after module initialization is treated as a network failure and
            // shown as the retry dialog instead of the main screen.
            if (AppConfig.getCurrent() == null) {
                launch(r0_2.c()) {
                    showNetworkErrorDialog()
                }
            } else {
                launch(r0_2.c()) {
                    setContent {
                        screenMain()
                    }
                }
            }
        }
    }

    /**
     * Declining closes every activity in the task. Accepting stores the flag first, so the next
     * start skips this dialog, then notifies AppContext and starts initialization.
     */
    private fun showPrivacyDialog() {
        val dlgBuilder: AlertDialog.Builder = AlertDialog.Builder(this)
            .setTitle("服务协议和隐私政策")
            .setCancelable(false)
            .setMessage(R.string.privacy_notice)
            .setNegativeButton(
                "不同意并退出"
            ) { _, _ ->
                finishAffinity()
            }
            .setPositiveButton(
                "同意"
            ) { _, _ ->
                AppPreferences.getInstance().putBoolean(
                    AppPreferences.Key.PRIVACY_AGREED,
                    true
                )
                AppContext.getInstance().onPrivacyAgreed()
                startBackgroundInit()
            }
        val dlg: AlertDialog = dlgBuilder.create()
        showDialog(dlg)
    }

    // The message view only exists once the dialog is shown
    private fun showDialog(alert: AlertDialog) {
        alert.show()
        val textView = alert.findViewById<TextView>(android.R.id.message)
        if (textView != null) {
            // This lets links inside the privacy notice respond to taps.
            textView.movementMethod = LinkClickMovementMethod(this)
        }
    }


    /**
     * The dialog is not cancelable, so retrying is the only way forward; each retry runs
     * startBackgroundInit from the start, including PaymentApi.init and another open event.
     */
    private fun showNetworkErrorDialog() {
        val dlgBuilder = AlertDialog.Builder(this)
            .setTitle("出错啦 :(")
            .setMessage("亲，您的手机貌似无法访问网络哦，请确认检查网络链接，点击重试。")
            .setCancelable(false)
            .setPositiveButton(
                "点击这里重试"
            ) { _, _ -> startBackgroundInit() }
        val dlg: AlertDialog = dlgBuilder.create()
        dlg.show()
    }

    companion object
}
