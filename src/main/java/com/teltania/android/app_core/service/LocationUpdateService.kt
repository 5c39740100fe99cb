/*
 * Runs a bound location service that pushes each new position fix to the app's sync manager and
 * then to every registered listener. onCreate requests updates from the best enabled provider, but
 * only when location is on and fine-location permission is granted. onBind promotes the service to
 * the foreground with an ongoing notification and returns a LocalBinder, through which clients
 * reach the instance and call addListener or removeListener. Fixes arrive on the main looper, so
 * the shared listener list is read and changed on that thread. onDestroy clears the listeners and
 * stops the updates.
 */
package com.teltania.android.app_core.service

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.os.Binder
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationListenerCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.location.LocationRequestCompat
import com.teltania.android.app_core.AppContext
import com.teltania.android.app_core.R
import com.teltania.android.app_core.site.activity.SceneActivity
import com.teltania.android.app_core.util.Logger

class LocationUpdateService : Service() {
    /**
     * Works only for clients in the same process, which cast the returned IBinder to LocalBinder
     * to reach the service.
     */
    inner class LocalBinder : Binder() {
        fun getService(): LocationUpdateService {
            // Return this instance of LocationUpdateService so clients can call public methods.
            return this@LocationUpdateService
        }
    }

    companion object {}

    /**
     * Listener identity follows equals(), so one listener object is stored at most once.
     */
    private val listeners: ArrayList<LocationListenerCompat> by lazy {
        ArrayList<LocationListenerCompat>()
    }

    // 注册监听器
    fun addListener(listener: LocationListenerCompat) {
        // Without this check, a listener added twice would receive each fix twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    // A client unregisters its listener before it goes, as other clients may keep the service bound.
    fun removeListener(listener: LocationListenerCompat) {
        // Removing a listener that was never added does nothing.
        listeners.remove(listener)
    }

    /**
     * Runs on the main thread because the updates are requested with mainLooper. The sync manager
     * sees each fix before any listener does.
     */
    private fun onLocationUpdated(location: Location) {
        Logger.debug(
            "LocationUpdateService",
            "location updated: $location, thread: ${Thread.currentThread()}"
        )
        AppContext.getInstance().syncManager.updateLocation(location)
        listeners.forEach {
            it.onLocationChanged(location)
        }
    }

    private val binder = LocalBinder()

    private val locationManager: LocationManager by lazy {
        AppContext.getInstance().app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    /**
     * One instance is kept so that onDestroy can hand the same object to removeUpdates that
     * onCreate registered.
     */
    private val locationListener: LocationListenerCompat by lazy {
        LocationListenerCompat { location -> onLocationUpdated(location) }
    }


    override fun onBind(intent: Intent): IBinder {
        Logger.debug("LocationUpdateService", "onBind")
        // Intent for when user clicks the notification - navigates to the scene activity
        val parentIntent = Intent(this, SceneActivity::class.java)
        parentIntent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent across binds.
        // FLAG_IMMUTABLE stops other apps from altering the wrapped intent.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            parentIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // On Android 8 and later, the "SCENE_AUDIO" channel must already exist for this
        // notification to appear.
        val notification: Notification =
            NotificationCompat.Builder(this, "SCENE_AUDIO")
                .setSmallIcon(R.drawable.ic_notification)  // 设置小图标
                .setContentTitle("景点讲解自动定位中") // 设置大标题栏标题
                .setContentText("test") // 大标题栏文字内容
                .setSubText(null) // 当有多条内容时，右下角的文字内容
                .setTicker(null) // 状态栏文字、大标题、文字都显示，使用 w, 只显示这个文字， 不显示大图标
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(false)
                .setContentIntent(pendingIntent)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .build()
        // The fixed id 10001 means a later startForeground call replaces this notification instead
        // of posting a second one.
        startForeground(10001, notification)
        return binder
    }

    override fun onCreate() {
        Logger.debug("LocationUpdateService", "onCreate")
        super.onCreate()
        // Starts each service instance with no listeners, even if the list was filled before
        // onCreate ran.
        listeners.clear()
        // If location is off or permission is missing, nothing is requested, no fixes ever arrive,
        // and nothing here retries later.
        if (LocationManagerCompat.isLocationEnabled(locationManager)) {
            if (ContextCompat.checkSelfPermission(
                    this, android.Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                val criteria = Criteria()
                criteria.setAccuracy(Criteria.ACCURACY_FINE)
                criteria.setAltitudeRequired(false)
                criteria.setBearingRequired(false)
                criteria.setSpeedRequired(false)
                criteria.setCostAllowed(false)
                // Passing true limits the choice to enabled providers. The result is null when
                // none matches the criteria.
                val bestProvider = locationManager.getBestProvider(criteria, true)
                Logger.debug("LocationUpdateService", "bestProvider: $bestProvider")

                if (bestProvider != null) {
                    // A 1000 ms interval with a 0.5 m minimum distance gives at most about one fix
                    // per second, and none until the device has moved half a metre.
                    val request = LocationRequestCompat.Builder(1000L)
                        .setMinUpdateDistanceMeters(0.5f)
                        .setQuality(LocationRequestCompat.QUALITY_HIGH_ACCURACY)
                        .build()
                    LocationManagerCompat.requestLocationUpdates(
                        locationManager, bestProvider, request, locationListener, mainLooper
                    )
                } else {
                    Logger.debug("LocationUpdateService", "no provider found")
                }
            }
        }
    }

    override fun onDestroy() {
        Logger.debug("LocationUpdateService", "onDestroy")
        listeners.clear()
        // Also runs when no request was made in onCreate; the listener is simply not registered
        // then.
        LocationManagerCompat.removeUpdates(locationManager, locationListener)
        super.onDestroy()
    }
}
