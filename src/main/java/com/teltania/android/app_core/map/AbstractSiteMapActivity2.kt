/*
 * Runs a map screen for one site: a swipeable carousel of the site's scenes sits over a map
 * container, and subclasses fill that container through the abstract hooks. onCreate wires the
 * view binding and reads the route input. It then builds the adapter, which marks each scene
 * enabled or locked, and connects an AudioClient whose playback state drives each scene card's
 * voice button. While the activity is resumed, it collects location fixes and, when an
 * accelerometer and a magnetometer exist, orientation readings; orientation is computed on a
 * single background thread and posted back to the main thread. Both values flow through LiveData
 * in SiteMapViewModel and reach updateLocationMarker and updateCameraPosition only after the
 * subclass calls onMapReady2.
 */
package com.teltania.android.app_core.map

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.Bundle
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import audio.AudioClient

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.teltania.android.app_core.AppContext
import com.teltania.android.app_core.R
import com.teltania.android.app_core.site.model.Scene
import com.teltania.android.app_core.site.model.Site

import content.SiteContent

import databinding.ActivitySiteMapContentMapContainerBinding
import databinding.ItemSiteMapSceneBinding

import geo.LocationListener

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import listener.DebounceClickListener
import listener.ThrottleClickListener
import listener.ViewClickListener

import locator.LocationService

import navigation.SiteMapRoutes

import permission.LocationPermissionHelper

import util.AppLog
import util.ScreenUtils

/**
 * Subclasses supply the map itself; this base owns the scene carousel, audio, location permission
 * and sensors and calls back into the subclass through the hooks below.
 */
abstract class AbstractSiteMapActivity2 : AppCompatActivity() {

    /**
     * Called from a scene card tap only when the site content resolves and the carousel's current
     * scene is enabled.
     */
    abstract protected fun onSiteSceneSelected(site: Site, scene: Scene)

    abstract protected fun onRecenterRequested()
    /**
     * position is the latest stored (azimuth, pitch, roll) in degrees, or null before any
     * orientation reading has been posted.
     */
    abstract protected fun updateLocationMarker(location: android.location.Location, position: Triple<Float, Float, Float>?)
    /**
     * Receives (azimuth, pitch, roll) in degrees, and only when azimuth or pitch moved more than 5
     * degrees from the last stored value.
     */
    abstract protected fun updateCameraPosition(position: Triple<Float, Float, Float>)
    /**
     * Called from the page callback when the newly selected page holds a scene other than the
     * stored one, before audio is stopped and the new scene stored.
     */
    abstract protected fun onSceneSelected(scene: Scene)

    /**
     * Called last in onCreate, so viewBinding, input, the view model, the adapter and audioClient
     * are all set by the time the subclass builds its map.
     */
    abstract protected fun onMapContainerReady(savedInstanceState: Bundle?, containerView: RelativeLayout)

    companion object {
        const val MAX_MARKERS = 8
    }

    enum class MarkerType {
        Site,
        Scene,
        SceneDisabled,
        MyLocation,
        MyLocationWithDirection,
    }

    /**
     * Built directly in onCreate rather than through a provider, so each activity instance gets a
     * fresh one; canUseOrientationSensor is true only when the sensor manager and both sensors
     * were found.
     */
    class SiteMapViewModel(val canUseOrientationSensor: Boolean) : ViewModel() {
        val currentScene = MutableLiveData<Scene>()
        val currentPosition = MutableLiveData<Triple<Float, Float, Float>>()
        val hasLocationPermission = MutableLiveData<Boolean>()
        val myLocation = MutableLiveData<Location>()
        /**
         * Time of the last locate-me request in milliseconds; 0 means no recentre is pending.
         */
        var tapLocationTime = 0L

        var hasPanelPermission: Boolean = false

        init {
            // Starts false, so the location button begins the permission flow until
            // startLocationUpdates confirms access.
            hasLocationPermission.value = false
        }
    }

    private lateinit var viewModel: SiteMapViewModel
    /**
     * The same instance is passed to both requestLocationUpdates and removeLocationUpdates, which
     * lets updates be unregistered.
     */
    private var locationListener: LocationListener = MyLocationListener()

    protected lateinit var viewBinding: ActivitySiteMapContentMapContainerBinding

    /**
     * Parsed from the intent in onCreate; it must be set before MyAdapter is built, because the
     * adapter's init reads input.siteId.
     */
    lateinit var input: SiteMapRoutes.SiteMapInput
    private lateinit var audioClient: AudioClient

    /**
     * These four listeners are shared by every scene card; updatePlaybackState swaps which one the
     * voice button carries.
     */
    private val resumeListener = ViewClickListener {
        onResumeClicked(it)
    }
    private val playListener = ViewClickListener {
        onPlaySceneClicked(it)
    }
    private val pauseListener = ViewClickListener {
        onPauseClicked(it)
    }
    private val stopListener = ViewClickListener {
        onStopClicked(it)
    }
    /**
     * Configured with the location icon and the rationale, not-granted and not-enabled strings;
     * its trailing lambda routes to onLocateRequested. It is registered against the activity at
     * the start of onCreate.
     */
    private var locationButtonConfig = LocationPermissionHelper(R.drawable.icon_location_black, R.string.site_map_fine_location_rational_title, R.string.site_map_fine_location_rational_description, R.string.site_map_fine_location_not_granted_title, R.string.site_map_fine_location_not_granted_description, R.string.site_map_location_not_enabled_title, R.string.site_map_location_not_enabled_description) { onLocateRequested() }

    private var sensorManager: SensorManager? = null
    private var accelerometer: Sensor? = null
    private var magnetometer: Sensor? = null
    /**
     * Serialises the orientation maths on one thread; created in startLocationUpdates, shut down
     * and nulled in stopLocationUpdates.
     */
    private var executor: ExecutorService? = null
    /**
     * Lazy, so the listener object is only created the first time sensors are registered.
     */
    private val sensorListener: SensorEventListener by lazy {
        OrientationSensorListener(this)
    }

    private fun onPauseClicked(view: View) {
        audioClient.pause()
    }

    /**
     * Plays by scene id; it does nothing when no scene has been stored yet.
     */
    private fun onPlaySceneClicked(view: View) {
        val scene = viewModel.currentScene.value
        if (scene == null) {
            return
        }
        audioClient.play(scene.id)
    }

    private fun onResumeClicked(view: View) {
        audioClient.resume()
    }

    private fun onStopClicked(view: View) {
        audioClient.stop()
    }

    /**
     * The value is null only if it was never set. With true the map recentres; with false the
     * helper's permission flow starts.
     */
    private fun onLocationButtonClicked(view: View) {
        val hasPermission = viewModel.hasLocationPermission.value
        if (hasPermission != null) {
            if (hasPermission) {
                // Has Android permission, recenter map to current location
                onRecenterRequested()
            } else {
                // no android permission
                locationButtonConfig.requestPermission()
            }
        }
    }


    private fun onCloseClicked(view: View) {
        finish()
    }

    inner class MyLocationListener : LocationListener {
        override fun onLocationChanged(location: android.location.Location) {
            AppLog.debug("AbstractSiteMapActivity2", "onLocationChanged, $location")
            LocationService.getInstance().updateLastLocation(location)

            viewModel.myLocation.value = location
        }
    }

    /**
     * Updates the marker first, then recentres once. Example: a tap at t=10000 and a fix at
     * t=11500 give 1500 ≤ 2000, so the map recentres and tapLocationTime resets to 0. Any later
     * fix is then compared against 0 and falls far outside the window.
     */
    private fun onLocationUpdated(location: Location) {
        AppLog.debug("AbstractSiteMapActivity2", "location change observed")

        updateLocationMarker(location, viewModel.currentPosition.value)


        // Recentre if used right after clicking "locate me" option
        val currentTime = System.currentTimeMillis()
        if ((currentTime - viewModel.tapLocationTime) <= 2000) {
            onRecenterRequested()
            viewModel.tapLocationTime = 0L
        }
    }

    private fun onPositionUpdated(position: Triple<Float, Float, Float>) {
        updateCameraPosition(position)
    }


    /**
     * The cast throws if the pager's adapter isn't MyAdapter; an unknown id yields null.
     */
    private fun findSceneIndex(id: Int): Int? {
        val adapter = viewBinding.carouselViewpager.adapter as AbstractSiteMapActivity2.MyAdapter
        return adapter.findIndex(id)
    }

    /**
     * Combines accelerometer and magnetometer readings into orientation angles. Its arrays are
     * reused across events and only touched inside tasks on the activity's single-thread executor,
     * so one update runs at a time.
     */
    private class OrientationSensorListener(private val activity: AbstractSiteMapActivity2) : SensorEventListener {
        private val accelerometerValues = FloatArray(3)
        private val magneticValues = FloatArray(3)
        private val rotationMatrix = FloatArray(9)
        private val orientationAngles = FloatArray(3)

        /**
         * listener and activity are the same objects this instance already holds; they are passed
         * explicitly into the executor task.
         */
        private fun updateOrientation(
            sensorType: Int,
            values: FloatArray,
            listener: OrientationSensorListener,
            activity: AbstractSiteMapActivity2
        ) {
            // Each event refreshes only its own sensor's copy, and the matrix is then computed
            // from the latest readings of both.
            when (sensorType) {
                Sensor.TYPE_ACCELEROMETER -> {
                    System.arraycopy(values, 0, listener.accelerometerValues, 0, listener.accelerometerValues.size)
                }
                Sensor.TYPE_MAGNETIC_FIELD -> {
                    System.arraycopy(values, 0, listener.magneticValues, 0, listener.magneticValues.size)
                }
            }

            // Update rotation matrix, which is needed to update orientation angles.
            if (!SensorManager.getRotationMatrix(
                listener.rotationMatrix,
                null,
                listener.accelerometerValues,
                listener.magneticValues
            )) {
                // getRotationMatrix returns false when the readings can't produce a matrix, for
                // example before the other sensor has reported; the event is then dropped without
                // publishing.
                return
            }

            // getOrientation fills radians (azimuth and roll in -π..π, pitch in -π/2..π/2), which
            // are converted to degrees below.
            SensorManager.getOrientation(listener.rotationMatrix, listener.orientationAngles)

            val azimuth = Math.toDegrees(listener.orientationAngles[0].toDouble()).toFloat()
            val pitch = Math.toDegrees(listener.orientationAngles[1].toDouble()).toFloat()
            val roll = Math.toDegrees(listener.orientationAngles[2].toDouble()).toFloat()

            // Publish on the main thread; only notable changes of azimuth or pitch are posted
            activity.lifecycleScope.launch(Dispatchers.Main) {
                // Runs on the main thread, so LiveData.value may be set directly, and the first
                // reading is stored as is. Example: with a stored azimuth of 10, a new azimuth of
                // 14 (diff 4) is not posted, but 16 (diff 6) is. A change in roll alone never
                // posts, and a jump from 179 to -179 counts as 358.
                val currentOrientation = activity.viewModel.currentPosition.value
                if (currentOrientation == null) {
                    activity.viewModel.currentPosition.value = Triple(azimuth, pitch, roll)
                } else {
                    val azimuthDiff = Math.abs(currentOrientation.first - azimuth)
                    val pitchDiff = Math.abs(currentOrientation.second - pitch)
                    if (azimuthDiff > 5.0f || pitchDiff > 5.0f) {
                        activity.viewModel.currentPosition.value = Triple(azimuth, pitch, roll)
                    }
                }
            }


        }

        /**
         * Values are cloned before the hand-off because the framework may reuse the event's array.
         * Once the executor is null after a stop, the event is dropped.
         */
        override fun onSensorChanged(event: SensorEvent?) {
            if (event != null) {
                val sensorType = event.sensor.type
                val values = event.values.clone()
                activity.executor?.execute { updateOrientation(sensorType, values, this, activity) }
            }
        }

        /**
         * Accuracy changes are ignored; only the readings themselves matter.
         */
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        }

    }

    /**
     * Both the location-enabled check and the fine-location permission check must pass; otherwise
     * only hasLocationPermission=false is recorded and nothing is registered. The executor is
     * created before the sensors are registered so the first events have a thread to run on.
     * Registration failures are only logged, and hasLocationPermission stays true.
     */
    private fun startLocationUpdates() {
        val hasPanelPermission = LocationService.getInstance().isLocationEnabled()
        if (hasPanelPermission && f5.a_2.a(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            viewModel.hasLocationPermission.value = true
            AppLog.debug("AbstractSiteMapActivity2",
                "has permission Manifest.permission.ACCESS_FINE_LOCATION, start location update")

            try {
                if (viewModel.canUseOrientationSensor) {
                    executor = Executors.newSingleThreadExecutor()
                    sensorManager?.let { sensorManager ->
                        sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI)
                        sensorManager.registerListener(sensorListener, magnetometer, SensorManager.SENSOR_DELAY_UI)
                    }
                }
                // Fixes are delivered on the main looper, which lets MyLocationListener set
                // LiveData.value directly.
                LocationService.getInstance().requestLocationUpdates(locationListener, mainLooper)
            } catch (ex: Exception) {
                AppLog.error("AbstractSiteMapActivity2", "exception", ex)
            }
        } else {
            AppLog.debug("AbstractSiteMapActivity2",
                "permission Manifest.permission.ACCESS_FINE_LOCATION is not granted")
            viewModel.hasLocationPermission.value = false
        }
    }

    /**
     * Location updates are removed first, with any failure logged. Sensor teardown happens only
     * when sensors were in use, and nulling the executor makes late sensor events drop in
     * onSensorChanged.
     */
    private fun stopLocationUpdates() {
        try {
            LocationService.getInstance().removeLocationUpdates(locationListener)
        } catch (ex: Exception) {
            AppLog.error("AbstractSiteMapActivity2", "exception", ex)
        }
        if (viewModel.canUseOrientationSensor) {
            sensorManager?.let { sensorManager ->
                try {
                    sensorManager.unregisterListener(sensorListener)
                } catch (ex: java.lang.Exception) {

                }
            }
            executor?.shutdown()
            executor = null
        }
    }

    private fun onLocateRequested() {
        // The timestamp is set before starting, so a fix arriving within 2 s of this call triggers
        // the one-time recentre.
        viewModel.tapLocationTime = System.currentTimeMillis()
        startLocationUpdates()
    }

    /**
     * Uses the pager's current item rather than any bound card's scene; returns null when the
     * index is out of range, for example with an empty scene list.
     */
    private fun findCurrentScene(): Scene? {
        val currentIndex = viewBinding.carouselViewpager.getCurrentItem()
        if (currentIndex >= 0 && currentIndex < getScenes().size) {
            return getScenes()[currentIndex]
        }
        return null
    }

    /**
     * Subclasses call this once their map exists. Until then, location and orientation changes are
     * stored but never reach the marker or camera hooks. The observers follow the activity
     * lifecycle.
     */
    fun onMapReady2() {
        AppLog.debug("AbstractSiteMapActivity2", "onMapReady")
        viewModel.hasPanelPermission = true

        viewModel.myLocation.observe(this, ::onLocationUpdated)

        viewModel.currentPosition.observe(this, ::onPositionUpdated)
    }

    /**
     * An unknown id leaves the pager untouched. A real page change then flows through the page
     * callback set in onCreate (subclass hook, audio stop, stored scene).
     */
    fun selectSceneAt(id: Int) {
        findSceneIndex(id)?.let { index ->

            viewBinding.carouselViewpager.currentItem = index
            viewBinding.carouselViewpager.visibility = View.VISIBLE
        }
    }

    /**
     * Loads the scene list once, at construction, from SiteContent for input.siteId and decides
     * which scenes are playable.
     */
    private inner class MyAdapter : RecyclerView.Adapter<SceneViewHolder>() {
        private val scenes: ArrayList<Scene>

        init {
            val site = SiteContent.find(input.siteId)
            scenes = if (site != null) {
                val scenes = site.scenes
                val isPremiumContentAccessible = site.isTrial
                // Quota of non-zero scenes that stay enabled when site.isTrial is true.
                var enabled = 3

                // Scene 0 is always enabled; when limited, only the next three scenes are
                for (scene in scenes) {
                    // Example with isTrial true and ids 0..5: scene 0 is enabled without spending
                    // quota, 1, 2 and 3 use up the quota, and 4 and 5 are disabled. With isTrial
                    // false every scene is enabled. The flag is written onto the Scene objects
                    // themselves.
                    if (scene.id == 0) {
                        scene.isEnabled = true
                    } else if (isPremiumContentAccessible) {
                        if (enabled > 0) {
                            scene.isEnabled = true
                            enabled--
                        } else {
                            scene.isEnabled = false
                        }
                    } else {
                        scene.isEnabled = true
                    }
                }
                scenes
            } else {
                // A site that can't be found gives an empty carousel.
                ArrayList()
            }
        }

        /**
         * Linear scan that returns the position of the first scene with a matching id.
         */
        fun findIndex(id: Int): Int? {
            for (i in 0 until scenes.size) {
                if (scenes[i].id == id) {
                    return i
                }
            }
            return null
        }

        /**
         * Returns the adapter's own list, not a copy.
         */
        fun getItems(): ArrayList<Scene> {
            return scenes
        }

        override fun getItemCount(): Int {
            return scenes.size
        }

        override fun onBindViewHolder(holder: SceneViewHolder, position: Int) {
            val scene = scenes[position]

            holder.bind(scene)
        }

        /**
         * parent and viewType are unused; the holder inflates its own binding against the pager.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SceneViewHolder {
            return SceneViewHolder()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        locationButtonConfig.register(this, this)

        sensorManager = AppContext.getInstance().context.getSystemService(SENSOR_SERVICE) as SensorManager
        sensorManager?.let { sensorManager ->
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        }


        viewBinding = ActivitySiteMapContentMapContainerBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)

        viewBinding.sceneLocationButton.setOnClickListener(DebounceClickListener { onLocationButtonClicked(it) })
        viewBinding.panelTitle.setOnClickListener(DebounceClickListener { onCloseClicked(it) })
        input = SiteMapRoutes.SiteMapInput.fromIntent(intent)

        // Orientation is only used when the sensor manager and both sensors were resolved above.
        viewModel = SiteMapViewModel(
            !(sensorManager == null || accelerometer == null || magnetometer == null)
        )

        val adapter = MyAdapter()
        viewBinding.carouselViewpager.adapter = adapter
        viewBinding.carouselViewpager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)

                AppLog.debug("AbstractSiteMapActivity2", "onPageSelected, idx: $position")



                // The comparison keeps a re-selection of the same scene from stopping audio. The
                // new scene is stored last, and onPlaySceneClicked reads it.
                if (viewModel.currentScene.value != getScenes()[position]) {
                    onSceneSelected(getScenes()[position])

                    audioClient.stop()
                    viewModel.currentScene.value = getScenes()[position]
                }
            }
        })

        // Bound to input.siteId with an empty callback and connected here; it is disconnected in
        // onDestroy.
        audioClient = AudioClient(this, input.siteId) {
        }
        audioClient.connect()

        onMapContainerReady(savedInstanceState, viewBinding.layoutMapContainer)
    }

    override fun onDestroy() {
        audioClient.disconnect()
        super.onDestroy()
    }

    override fun onPause() {
        AppLog.debug("AbstractSiteMapActivity2", "onPause")
        // Location and sensor updates run only while the activity is resumed.
        stopLocationUpdates()
        super.onPause()
    }

    override fun onResume() {
        AppLog.debug("AbstractSiteMapActivity2", "onResume")
        super.onResume()

        // Each resume refreshes the playback state and re-runs the permission and location-enabled
        // checks, so a change made while the activity was away is picked up.
        audioClient.refresh()
        startLocationUpdates()
    }

    /**
     * Builds a new bitmap on every call with nothing cached. Site and Scene use the same drawable
     * at 30 dp and 25 dp, scaled without filtering. The location markers are rendered from
     * drawables via toBitmap, and !! throws if the drawable can't be loaded.
     */
    fun createMarkerBitmap(markerType: MarkerType): Bitmap {
        return when (markerType) {
            MarkerType.Site -> {
                val markerSize = ScreenUtils.dpToPx(30f)
                Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, R.drawable.marker_scene), markerSize, markerSize, false)
            }
            MarkerType.Scene -> {
                val markerSize = ScreenUtils.dpToPx(25f)
                Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, R.drawable.marker_scene), markerSize, markerSize, false)
            }
            MarkerType.SceneDisabled -> {
                val markerSize = ScreenUtils.dpToPx(25f)
                Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, R.drawable.marker_scene_disabled), markerSize, markerSize, false)
            }
            MarkerType.MyLocation -> {
                val markerSize = ScreenUtils.dpToPx(30f)
                ContextCompat.getDrawable(this, R.drawable.ic_marker_mylocation)!!.toBitmap(markerSize, markerSize)
            }
            MarkerType.MyLocationWithDirection -> {
                val markerSize = ScreenUtils.dpToPx(30f)
                ContextCompat.getDrawable(this, R.drawable.ic_marker_mylocation_direction)!!.toBitmap(markerSize, markerSize)
            }
        }

    }

    /**
     * Requires onCreate to have set the binding and adapter; the cast matches findSceneIndex.
     */
    protected fun getScenes(): ArrayList<Scene> {
        val adapter = viewBinding.carouselViewpager.adapter as AbstractSiteMapActivity2.MyAdapter
        return adapter.getItems()
    }

    /**
     * The default argument inflates the card with the pager as parent for layout params but
     * without attaching it; RecyclerView attaches it later.
     */
    private inner class SceneViewHolder(
        viewBinding: ItemSiteMapSceneBinding = ItemSiteMapSceneBinding.inflate(
            layoutInflater,
            this@AbstractSiteMapActivity2.viewBinding.carouselViewpager,
            false
        )
    ) : RecyclerView.ViewHolder(viewBinding.root) {
        private val binding = viewBinding

        init {
            viewBinding.sceneActionButtonVoiceLocked.setOnClickListener(ViewClickListener {
                onNavigateClicked(
                    it
                )
            })
            viewBinding.gpsPanelText1.setOnClickListener(ViewClickListener {
                onGpsPanelClicked(
                    it
                )
            })
            viewBinding.scenePanel.setOnClickListener(ThrottleClickListener {
                onStopOrPlayClicked(it)
            })

            // Each holder observes the playback state with the activity as lifecycle owner, so
            // every created card keeps updating until the activity is destroyed.
            audioClient.session.playbackState.observe(this@AbstractSiteMapActivity2) {
                updatePlaybackState(it as PlaybackStateCompat)
            }
        }

        private fun updatePlaybackState(playbackState: PlaybackStateCompat) {
            // Action bits are checked in a fixed priority and the first match wins. For example,
            // actions PAUSE|STOP give the pause listener with the stop icon. With no matching
            // action the button has no listener.
            if ((playbackState.actions and PlaybackStateCompat.ACTION_PLAY) != 0L) {
                binding.sceneActionButtonVoice.setOnClickListener(playListener)
                binding.sceneActionButtonVoice.setImageResource(R.drawable.icon_play_white)
            } else if ((playbackState.actions and PlaybackStateCompat.ACTION_PLAY_PAUSE) != 0L) {
                binding.sceneActionButtonVoice.setOnClickListener(resumeListener)
                binding.sceneActionButtonVoice.setImageResource(R.drawable.icon_play_white)
            } else if ((playbackState.actions and PlaybackStateCompat.ACTION_PAUSE) != 0L) {
                binding.sceneActionButtonVoice.setOnClickListener(pauseListener)
                binding.sceneActionButtonVoice.setImageResource(R.drawable.icon_stop_white)
            } else if ((playbackState.actions and PlaybackStateCompat.ACTION_STOP) != 0L) {
                binding.sceneActionButtonVoice.setOnClickListener(stopListener)
                binding.sceneActionButtonVoice.setImageResource(R.drawable.icon_stop_white)
            } else {
                binding.sceneActionButtonVoice.setOnClickListener(null)
                binding.sceneActionButtonVoice.setImageResource(R.drawable.icon_play_white)
            }

            // The spinner shows only while buffering or connecting; the fast-forward, rewind and
            // skip states leave it as it was.
            when (playbackState.state) {
                PlaybackStateCompat.STATE_NONE -> {
                    binding.sceneActionButtonVoiceProgressbar.visibility = View.GONE
                }
                PlaybackStateCompat.STATE_STOPPED -> {
                    binding.sceneActionButtonVoiceProgressbar.visibility = View.GONE
                }
                PlaybackStateCompat.STATE_PLAYING -> {
                    binding.sceneActionButtonVoiceProgressbar.visibility = View.GONE
                }
                PlaybackStateCompat.STATE_PAUSED -> {
                    binding.sceneActionButtonVoiceProgressbar.visibility = View.GONE
                }
                PlaybackStateCompat.STATE_FAST_FORWARDING -> {}
                PlaybackStateCompat.STATE_REWINDING -> {}
                PlaybackStateCompat.STATE_BUFFERING -> {
                    binding.sceneActionButtonVoiceProgressbar.visibility = View.VISIBLE
                    binding.sceneActionButtonVoiceProgressbar.invalidate()
                    binding.sceneActionButtonVoiceProgressbar.requestLayout()
                }
                PlaybackStateCompat.STATE_ERROR -> {
                    binding.sceneActionButtonVoiceProgressbar.visibility = View.GONE
                }
                PlaybackStateCompat.STATE_CONNECTING -> {
                    binding.sceneActionButtonVoiceProgressbar.visibility = View.VISIBLE
                    binding.sceneActionButtonVoiceProgressbar.invalidate()
                    binding.sceneActionButtonVoiceProgressbar.requestLayout()
                }
                PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS -> {

                }
                PlaybackStateCompat.STATE_SKIPPING_TO_NEXT -> {}
                PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM -> {}
            }
        }

        private fun onNavigateClicked(view: View) {
            // Both this handler and onGpsPanelClicked launch the output route with true and close
            // this screen.
            SiteMapRoutes.SiteMapOutput(true).launch(this@AbstractSiteMapActivity2)
            finish()
        }

        private fun onGpsPanelClicked(view: View) {
            SiteMapRoutes.SiteMapOutput(true).launch(this@AbstractSiteMapActivity2)
            finish()
        }

        /**
         * Throttled; it acts on the carousel's current scene rather than this card's scene, and
         * ignores locked scenes or a site that can't be found.
         */
        private fun onStopOrPlayClicked(view: View) {
            val site = SiteContent.find(input.siteId)?.site
            if (site == null) {
                return
            }
            val scene = findCurrentScene()
            if (scene != null && scene.isEnabled) {
                onSiteSceneSelected(site, scene)
            }
        }

        fun bind(scene: Scene) {
            // Locked scenes swap the voice button for the locked one, whose click launches the
            // output route.
            if (scene.isEnabled) {
                binding.sceneActionButtonVoice.visibility = View.VISIBLE
                binding.sceneActionButtonVoiceLocked.visibility = View.GONE
            } else {
                binding.sceneActionButtonVoiceLocked.visibility = View.VISIBLE
                binding.sceneActionButtonVoice.visibility = View.GONE
            }

            binding.sceneTitle.text = scene.title
            if (scene.isEnabled) {
                binding.sceneDescription.text = scene.description
                binding.gpsPanelText1.visibility = View.GONE
                binding.gpsPanelText2.visibility = View.VISIBLE
            } else {
                binding.sceneDescription.setText(R.string.activity_map_scene_panel_disabled_line1)
                binding.gpsPanelText2.visibility = View.GONE
                binding.gpsPanelText1.visibility = View.VISIBLE
            }

            // Locked scenes get a 10×10 size override on the request. Every image gets a solid
            // colour placeholder, a centre crop and a 100 ms cross-fade.
            val url = scene.getImageUrl(scene.imageName)
            val builder = Glide.with(binding.root).load(url)
            if (!scene.isEnabled) {
                builder.apply(
                    RequestOptions().override(10, 10)
                )

            }
            builder
                .placeholder(ColorDrawable(-3092272))
                .apply(RequestOptions.centerCropTransform())
                .transition(DrawableTransitionOptions.withCrossFade(100))
                .into(binding.sceneImage)
        }
    }
}
