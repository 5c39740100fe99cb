/*
 * Shows the scenes of one site in a horizontal pager, plays audio for the shown scene through
 * SceneAudioClient and, for sites with a radar, runs an auto-play mode driven by location and
 * sensors with compass and radar drawables. onCreate parses the launch input, builds
 * SceneViewModel and SceneAdapter, wires the buttons and observes both the audio client's player
 * state and the view model's LiveData, so most screen changes flow from a LiveData update to an
 * observer method. Location updates go through locationListener onto a single-thread executor,
 * which updates scene distances under the adapter's lock and then posts the location back to the
 * main thread. Sensor readings become compassUpdates, which onOrientationChanged animates into the
 * drawables. The executor exists only between onResume and onPause, and autoPlayState moves
 * through 0, 1 and 2 as auto-play starts and playback starts and stops.
 */
package com.teltania.android.app_core.site.activity

import com.teltania.android.app_core.site.activity.action.SiteActionAGCode
import com.teltania.android.app_core.site.activity.action.SiteActionSceneCheckIn
import com.teltania.android.app_core.site.activity.action.SiteActionSceneContribute
import com.teltania.android.app_core.site.activity.action.SiteActionSceneReport
import com.teltania.android.app_core.site.activity.action.SiteActionSceneScan
import com.teltania.android.app_core.userevent.UserEventManager
import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.ColorDrawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.teltania.android.app_core.audio.SceneAudioClient
import com.teltania.android.app_core.dao.AuthorDao
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.teltania.android.app_core.AppContext
import com.teltania.android.app_core.R
import com.teltania.android.app_core.model.UserEvent
import com.teltania.android.app_core.site.model.Scene
import com.teltania.android.app_core.compass.CompassDrawable
import com.teltania.android.app_core.compass.SceneRadarDrawable
import androidx.core.content.ContextCompat
import com.teltania.android.app_core.site.activity.contract.SceneActivityContract
import com.teltania.android.app_core.databinding.ActivitySceneBinding
import com.teltania.android.app_core.databinding.ListItemSceneBinding
import com.teltania.android.app_core.sitemedia.AuthorAvatarSource
import android.location.LocationListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.teltania.android.app_core.listener.DebouncedClickListener
import com.teltania.android.app_core.sitemedia.SceneImageSource
import com.teltania.android.app_core.site.activity.meta.Favorites
import com.teltania.android.app_core.site.activity.meta.MetaSite
import com.teltania.android.app_core.permission.LocationPermissionHelper
import com.teltania.android.app_core.site.activity.state.SceneStatus
import com.teltania.android.app_core.util.Logger
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs

/**
 * viewBinding, input, viewModel and audioClient are lateinit and assigned in onCreate, so any
 * member that reads them, including the SceneAdapter constructor and the adapter property, must
 * not run before that point.
 */
class SceneActivity : AppCompatActivity() {

    /**
     * Internal rather than private, so other classes in the same module can reach the layout; it
     * is assigned first thing in onCreate, before any listener is attached.
     */
    internal lateinit var viewBinding: ActivitySceneBinding

    /**
     * Launch parameters parsed from the intent; restoreSceneSelection consumes and resets the
     * playScene and autoPlay flags so that each acts at most once.
     */
    private lateinit var input: SceneActivityContract.SceneInput

    /**
     * Looked up in onCreate; isSensorSupported is true only when the manager and both sensors are
     * non-null, and sensorListener is registered only in that case.
     */
    private var sensorManager: SensorManager? = null
    private var magnetometer: Sensor? = null
    private var accelerometer: Sensor? = null

    /**
     * Created in onResume and shut down and cleared in onPause; onLocationReceived skips a
     * location while this is null, so distance updates run only while the activity is resumed.
     */
    internal var executor: ExecutorService? = null


    /**
     * Prebuilt listeners that updatePlaybackState, updateAutoPlayIcon and setCompassVisible swap
     * onto buttonPlay, buttonAutoPlay and buttonCompass as the state changes, so each state maps
     * to one shared instance.
     */
    private val playClickListener = DebouncedClickListener { onPlayClick(it) }
    private val stopClickListener = DebouncedClickListener { onStopClick(it) }
    private val pauseClickListener = DebouncedClickListener { onPauseAutoPlayClick(it) }
    private val resumeClickListener = DebouncedClickListener { onResumeClick(it) }
    private val startAutoPlayClickListener = DebouncedClickListener { onStartAutoPlayClick(it) }
    private val stopAutoPlayClickListener = DebouncedClickListener { onStopAutoPlayClick(it) }
    /**
     * Showing the compass goes through the permission helper, whose grant callback runs
     * startAutoPlay; hiding it only clears autoPlayActive and stops location and sensors, leaving
     * audio auto-play as it is.
     */
    private val showCompassClickListener = DebouncedClickListener { locationPermissionHelper.request() }
    private val hideCompassClickListener = DebouncedClickListener { onDisableAutoPlay(it) }

    /**
     * Each holder inflates its own item binding against the pager without attaching it, since the
     * RecyclerView attaches the root itself; the default argument lets onCreateViewHolder build it
     * with no parameters.
     */
    inner class SceneViewHolder(
        private val viewBinding: ListItemSceneBinding = ListItemSceneBinding.inflate(
            layoutInflater, this@SceneActivity.viewBinding.viewPager, false
        )
    ) : RecyclerView.ViewHolder(viewBinding.root) {

        /**
         * Debug text follows special mode and the author row starts hidden; bind sets both again
         * for every scene, so a recycled holder does not keep values from the page it showed
         * before.
         */
        init {
            if(AppContext.getInstance().isSpecialMode){
                viewBinding.textDebug.visibility = View.VISIBLE
            } else {
                viewBinding.textDebug.visibility = View.GONE
            }


            viewBinding.layoutAuthor.visibility = View.GONE
        }

        /**
         * Fills one page from a Scene: titles, favorite and checked-in marks, an optional author
         * row, the watermark, the debug label and the scene image, with a screenshot mode that
         * trims or blanks the content.
         */
        fun bind(scene: Scene){
            // screenOn can be true only in screenshot mode, where each bind has about an even
            // chance of producing a page with empty titles and no image.
            val screenOn = AppContext.getInstance().isScreenshotMode && Math.random() > 0.5
            if(AppContext.getInstance().isScreenshotMode){
                if(screenOn){
                    viewBinding.textTitle.text = ""
                    viewBinding.textTitleEn.text = ""
                } else {
                    // In screenshot mode the titles are cut to 5 characters for nameCn and 10 for
                    // nameEn; a 7-character name, for example, keeps its first 5 characters.
                    var name = scene.nameCn
                    val maxChars = 5
                    if(name.length > maxChars)
                        name = name.substring(0, maxChars)
                    viewBinding.textTitle.text = name

                    var nameEn = scene.nameEn
                    val maxCharsEn = 10
                    if(nameEn.length > maxCharsEn)
                        nameEn = nameEn.substring(0, maxCharsEn)
                    viewBinding.textTitleEn.text = nameEn
                }
            } else {
                viewBinding.textTitle.text = scene.nameCn
                viewBinding.textTitleEn.text = scene.nameEn
            }

            if(scene.isFavorite){
                viewBinding.imageMark.visibility=View.VISIBLE
            } else {
                viewBinding.imageMark.visibility=View.GONE
            }

            if(SceneStatus.isCheckedIn(scene.type, scene.id)){
                viewBinding.imageCheckedIn.visibility = View.VISIBLE
            } else {
                viewBinding.imageCheckedIn.visibility = View.GONE
            }

            // A null or empty url hides the author row, and so does screenshot mode; the same url
            // is the key passed to AuthorDao.loadAuthor, and a null author also hides the row.
            val artistId = scene.url ?: ""
            if(artistId.isNotEmpty() and (!AppContext.getInstance().isScreenshotMode)){
                val author = AuthorDao.getInstance().loadAuthor(scene.url)
                if(author != null){
                    viewBinding.layoutAuthor.visibility = View.VISIBLE

                    // The avatar loads with a circle crop and a 200 ms cross-fade, with the artist
                    // icon shown while the request is pending.
                    Glide.with(viewBinding.root)
                        .load(AuthorAvatarSource(author).url?.toString())
                        .placeholder(R.drawable.icon_artist_circle)
                        .apply(RequestOptions.centerCropTransform())
                        .transition(DrawableTransitionOptions.withCrossFade(200))
                        .circleCrop()
                        .into(viewBinding.imageAuthor)
                    viewBinding.textAuthor.text = author.name
                } else {
                    viewBinding.layoutAuthor.visibility = View.GONE

                }
            } else {
                viewBinding.layoutAuthor.visibility = View.GONE
            }

            // The watermark appears for a site whose rating is exactly 10, at a faint 0.08 alpha,
            // or in screenshot mode at 0.4 alpha; this lookup uses input.siteId, while the image
            // lookup below uses scene.type.
            if(MetaSite.get(input.siteId)?.site?.rating == 10 || AppContext.getInstance().isScreenshotMode){
                viewBinding.imageWatermark.visibility = View.VISIBLE
                viewBinding.imageWatermark.alpha = if(AppContext.getInstance().isScreenshotMode) 0.4f else 0.08f
            } else {
                viewBinding.imageWatermark.visibility = View.GONE
            }

            // MetaSite must exist for scene.type, or the !! throws. The image source prefers a
            // local file that exists and otherwise falls back to the url string, which may be
            // null.
            val meta = MetaSite.get(scene.type)!!
            val img: Any? = SceneImageSource(meta.site, scene).let { src -> src.file?.takeIf { it.exists() } ?: src.url?.toString() }
            // In special mode the debug label reports whether img resolved to a local File or to a
            // remote url.
            if(AppContext.getInstance().isSpecialMode){
                viewBinding.textDebug.visibility = View.VISIBLE
                viewBinding.textDebug.text = if(img is File) {
                    "Local IMG"
                } else {
                    "Remote IMG"
                }
            } else {
                viewBinding.textDebug.visibility = View.GONE
            }


            // On pages blanked by screenshot mode, the Glide request for the view is cleared
            // before the drawable is removed, so a late load cannot paint the image back.
            if(!screenOn) {
                // Normal pages show the image centre-inside on a black placeholder with a 100 ms
                // cross-fade.
                val opt = RequestOptions
                    .centerInsideTransform()

                Glide.with(viewBinding.root)
                    .load(img)
                    .placeholder(ColorDrawable(Color.BLACK))
                    .apply(opt)
                    .transition(DrawableTransitionOptions.withCrossFade(100))
                    .into(viewBinding.imageScene)
            } else {
                Glide.with(viewBinding.root).clear(viewBinding.imageScene)
                viewBinding.imageScene.setImageDrawable(null)
            }
        }
    }

    /**
     * Orders scenes for sortScenes. Null entries go after every scene, and ties between two
     * unknown distances, or between equal distances, fall back to ascending id, so the order is
     * fully determined by id and distance.
     */
    private inner class SceneComparator: Comparator<Scene?> {
        // Scene id 0 comes first
        override fun compare(
            o1: Scene?,
            o2: Scene?
        ): Int {
            if((o1==null) && (o2==null)) return 0
            if(o1==null) return 1
            if(o2==null) return -1
            if(o1.id == 0) return -1
            if(o2.id == 0) return 1

            // Example: distances -1 and -1, or 30.0 and 30.0, go to the id comparison; 12.5
            // against -1 puts 12.5 first; 12.5 against 40.0 also puts 12.5 first.
            if(((o1.distance < 0.0) and (o2.distance < 0.0)) or (o1.distance == o2.distance)) {
                // Same or unknown distance, sort by id
                if (o1.id < o2.id)
                    return -1
                else if (o1.id > o2.id)
                    return 1
                else return 0
            } else {
                // Nearest first, unknown distance last
                if (o1.distance < 0.0) return 1
                if (o2.distance < 0.0) return -1

                if (o1.distance < o2.distance) return -1
                else if(o1.distance > o2.distance) return 1
            }
            return 0
        }
    }
    private inner class SceneAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>(){
        private val items : ArrayList<Scene>
        private val sceneSet: Set<Scene>
        init {
            // Construction reads input.siteId, so the adapter can only be created after onCreate
            // parses the intent; a missing MetaSite throws an Error. Locked sites show only
            // previewScenes, and unlocked sites show sortedScenes or allScenes depending on
            // isSortScenes.
            val meta = MetaSite.get(input.siteId)
                ?: throw Error("start SceneActivity with null metaSite")

            if(!meta.isLocked){
                if(meta.isSortScenes){
                    items = meta.sortedScenes
                } else {
                    items = meta.allScenes
                }
            } else {
                items = meta.previewScenes
            }

            // sceneSet is a snapshot taken at construction; sorting later changes the order of
            // items but not which scenes are in it, so the set remains usable for distance
            // updates, the radar and the bounds check in getCurrentScene.
            sceneSet = items.toSet()
        }
        /**
         * Linear search on id alone, ignoring scene type; returns the first matching position, or
         * null when no scene has that id.
         */
        @Synchronized
        fun findPositionBySceneId(sceneId: Int): Int?{
            for(idx in items.indices){
                if(items[idx].id == sceneId)
                    return idx
            }
            return null
        }
        fun getSceneSet(): Set<Scene>{
            return sceneSet
        }
        @Synchronized
        fun getScene(position: Int) : Scene{
            return items[position]
        }
        /**
         * Reorders items in place with SceneComparator; positions change, so the caller must
         * notify the adapter afterwards, as the skipping branch of updatePlaybackState does.
         */
        @Synchronized
        fun sortScenes(){
            items.sortWith(SceneComparator())
        }
        @Synchronized
        override fun getItemCount(): Int {
            return items.size
        }
        /**
         * The cast relies on onCreateViewHolder, which only ever creates SceneViewHolder.
         */
        @Synchronized
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder = holder as SceneViewHolder
            viewHolder.bind(items[position])
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            return SceneViewHolder()
        }
    }

    /**
     * Reads the pager's adapter on each access, so it works only after onCreate installs
     * SceneAdapter, and the cast throws if a different adapter is set.
     */
    private val adapter: SceneAdapter
        get() = viewBinding.viewPager.adapter as SceneAdapter

    private val scenes: Set<Scene>
        get() = adapter.getSceneSet()

    internal lateinit var viewModel: SceneViewModel

    /**
     * Built directly in onCreate, not through a ViewModelProvider, so a new instance is made on
     * each onCreate. The six flags stay fixed for the activity's life, and the LiveData fields
     * hold the state that the observers registered in onCreate render.
     */
    class SceneViewModel(val isPurchased: Boolean,
                         val isAutoPlayAllowed: Boolean,
                         val hasRadarView: Boolean,
                         val hasRadarButton: Boolean,
                         val hasCompassButton: Boolean,
                         val isSensorSupported: Boolean): ViewModel(){
        /**
         * launchAutoPlay sets 1, STATE_PLAYING moves 1 to 2, STATE_STOPPED moves 2 back to 1, and
         * page changes, playback buttons, the stop button and errors reset it to 0.
         */
        val autoPlayState = MutableLiveData<Int>() // 0: off, 1: waiting for the next scene, 2: playing a scene
        init {
            autoPlayState.value = 0
        }

        val currentSceneLiveData = MutableLiveData<Scene>()

        /**
         * liked drives the heart icon. favorite carries the checked-in status and shows
         * badgeCheckedIn, checkedIn carries the contributed status and shows badgeContributed, and
         * reported shows badgeReported.
         */
        val liked = MutableLiveData<Boolean>()
        val favorite = MutableLiveData<Boolean>()

        val checkedIn = MutableLiveData<Boolean>()
        val reported= MutableLiveData<Boolean>()

        val autoPlayRequested = MutableLiveData<Boolean>()
        val autoPlayActive = MutableLiveData<Boolean>()
        /**
         * locationGranted sets the alpha of the auto-play and compass buttons, and autoPlayActive
         * shows or hides the compass. compassUpdates carries the sensor azimuth and pitch in
         * radians, and currentLocation carries the latest location after distances are updated.
         */
        val locationGranted = MutableLiveData<Boolean>()
        val currentLocation = MutableLiveData<Location?>()
        val compassUpdates = MutableLiveData<Pair<Float, Float>>()
        val orientationLiveData = MutableLiveData<Triple<Float, Float, Float>>()
        val locationLiveData = MutableLiveData<Location>()

        /**
         * hintShown is set per scene in onSceneChanged and cleared once updateProgress reveals the
         * feedback layout; fabOpen records whether the action menu was last animated open.
         */
        var hintShown = false
        var fabOpen = false

        /**
         * Seeding the booleans with false means the observers registered in onCreate draw a
         * defined state as soon as they attach.
         */
        init {
            liked.value = false
            favorite.value = false
            checkedIn.value = false
            reported.value = false
            locationGranted.value = false
            autoPlayRequested.value = false
            autoPlayActive.value = false
        }
    }

    /**
     * Checks the pager position against the size of the scene set before asking the adapter,
     * returning null for an empty list or an out-of-range position.
     */
    private fun getCurrentScene(): Scene? {
        val currentPos = viewBinding.viewPager.currentItem
        return if ((currentPos >= 0) and (currentPos < scenes.size)) {
            adapter.getScene(currentPos)
        } else {
            null
        }
    }

    /**
     * Sets a true result through the contract before finishing; the purchase dialogs and the
     * finish callbacks of the scan and code actions use it, while the back button finishes without
     * it.
     */
    private fun returnToCaller() {
        SceneActivityContract.SceneResult(true).applyTo(this)
        finish()
    }

    /**
     * Each action is registered in onCreate and later started from a click handler with a callback
     * that updates the view model or the pager.
     */
    private val checkInAction = SiteActionSceneCheckIn(this)
    private val contributeAction = SiteActionSceneContribute(this)
    private val reportAction = SiteActionSceneReport(this)
    private val scanAction = SiteActionSceneScan(this)
    private val agCodeAction = SiteActionAGCode(this)

    private lateinit var audioClient: SceneAudioClient

    /**
     * Requires both the location permission and enabled location from syncManager; otherwise it
     * marks locationGranted and autoPlayActive false. On success it subscribes locationListener,
     * enables updates, replays the latest known location so distances and the compass get data at
     * once, sets autoPlayActive and registers the sensors.
     */
    private fun startAutoPlay(){
        if((AppContext.getInstance().syncManager.hasLocationPermission() && AppContext.getInstance().syncManager.isLocationEnabled())){
            viewModel.locationGranted.value = true

            val flag = AppContext.getInstance().syncManager.run { addLocationListener(locationListener); enableUpdates(); true }
            if(flag){
                val location = AppContext.getInstance().syncManager.latestLocation
                if(location != null){
                    locationListener.onLocationChanged(location)
                }
                viewModel.autoPlayActive.value = true


                // Both sensors feed the same listener at UI rate, because the listener needs a
                // reading from each before it can compute an orientation.
                if(viewModel.isSensorSupported){
                    sensorManager?.let {
                        it.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI)
                        it.registerListener(sensorListener, magnetometer, SensorManager.SENSOR_DELAY_UI)
                    }
                }
            } else {
                viewModel.autoPlayActive.value = false
            }
       } else {
            viewModel.locationGranted.value = false
            viewModel.autoPlayActive.value = false
        }
    }

    /**
     * Permission helper for the compass button; on grant it calls startAutoPlay, which turns on
     * location and sensors but does not start audio auto-play. register is called on it in
     * onCreate.
     */
    private val locationPermissionHelper = LocationPermissionHelper(
        R.drawable.icon_location_black,
        R.string.scene_radar_fine_location_rational_title,
        R.string.scene_radar_fine_location_rational_description,
        R.string.scene_radar_fine_location_not_granted_title,
        R.string.scene_radar_fine_location_not_granted_description,
        R.string.scene_radar_location_not_enabled_title,
        R.string.scene_radar_location_not_enabled_description) {
        startAutoPlay()
    }
    private fun findScenePosition(sceneId: Int): Int?{
        return adapter.findPositionBySceneId(sceneId)
    }

    /**
     * Adds 800 ms before splitting into minutes and seconds, so a time rounds up once it is 200 ms
     * or more into a second. For example, 59,300 ms becomes 60,100 and shows 1:00, and 5,100
     * becomes 5,900 and shows 0:05. Negative parts are clamped to 0, and seconds below 10 get a
     * leading zero.
     */
    private fun formatDuration(millis: Long): String{
        val total = millis + 800
        var minutes = (total / 60_000).toInt()
        var seconds = (total % 60_000 / 1_000).toInt()
        if(seconds < 0)
            seconds = 0
        if(minutes < 0)
            minutes = 0
        if (seconds < 10)
            return "$minutes:0$seconds"
        else return "$minutes:$seconds"
    }

    /**
     * Unregisters the single sensor listener from all its sensors, swallowing any exception, and
     * detaches locationListener from syncManager. It leaves autoPlayActive as it is, so onResume
     * can restart what onPause stopped.
     */
    private fun stopSensors() {
        if(viewModel.isSensorSupported){
            sensorManager?.let {
                try {
                    it.unregisterListener(sensorListener)
                } catch (e : Exception){

                }

            }
        }
        AppContext.getInstance().syncManager.removeLocationListener(locationListener)
    }

    /**
     * Acts only for sites with a radar. When auto-play is allowed it goes straight to the
     * auto-play permission request; otherwise it shows a non-cancelable dialog whose positive
     * button returns to the caller with a true result.
     */
    private fun promptPurchaseIfLocked(){
        if (viewModel.hasRadarView){
            if(viewModel.isAutoPlayAllowed){
                autoPlayLauncher.request()
            } else {
                Logger.debug("SceneActivity2", "site is locked, prompt for purchase")
                AlertDialog.Builder(
                    this@SceneActivity,
                    R.style.Theme_AppCompat_Light_Dialog
                ).setCancelable(false)
                    .setIcon(R.drawable.icon_lock_black)
                    .setTitle("解锁提示")
                    .setMessage(R.string.autoplay_purchase_required_description)
                    .setPositiveButton("立即解锁",
                        DialogInterface.OnClickListener { dialog, which -> returnToCaller() })
                    .setNegativeButton("取消", null)
                    .create()
                    .show()
            }
        }
    }

    /**
     * Order matters here: the binding exists before any listener is set, the actions and
     * permission helpers are registered early in onCreate, input is parsed before SceneAdapter
     * reads input.siteId, and the view model is built before the page callback and the observers
     * that use it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.debug("SceneActivity2", "onCreate")
        super.onCreate(savedInstanceState)

        viewBinding = ActivitySceneBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)

        scanAction.register()
        agCodeAction.register()
        locationPermissionHelper.register(this, this)
        autoPlayLauncher.register(this, this)
        checkInAction.register()
        contributeAction.register()
        reportAction.register()

        // Setup event listeners
        viewBinding.buttonBack.setOnClickListener(DebouncedClickListener {
            onBackClick()
        })

        viewBinding.buttonScan.setOnClickListener(DebouncedClickListener {
            onScanClick(it)
        })
        viewBinding.buttonAgCode.setOnClickListener(DebouncedClickListener {
            onCollectClick(it)
        })

        // The feedback prompt starts hidden; updateProgress reveals it after 6000 ms of playback
        // while the scene's hint is pending, and each page change hides it again.
        viewBinding.layoutFeedback.visibility = View.GONE

        // Like and dislike pass 1000 to DebouncedClickListener, while the other buttons use its
        // default.
        viewBinding.buttonLike.setOnClickListener(DebouncedClickListener(1000) {
            onLikeClick(it)
        })
        viewBinding.buttonDislike.setOnClickListener(DebouncedClickListener(1000) {
            onDislikeClick(it)
        })
        viewBinding.buttonActions.setOnClickListener(DebouncedClickListener {
            onFabClick(it)
        })

        // buttonFavorite toggles the stored liked status through onShareClick, which redraws the
        // heart through viewModel.liked.
        viewBinding.buttonFavorite.setOnClickListener(DebouncedClickListener { onShareClick(it) })

        viewBinding.buttonCheckIn.setOnClickListener(DebouncedClickListener { onCheckInClick(it) })


        viewBinding.buttonContribute.setOnClickListener(DebouncedClickListener { onContributeClick(it) })
        viewBinding.buttonReport.setOnClickListener(DebouncedClickListener { onReportClick(it) })
        viewBinding.textSpeed.setOnClickListener(DebouncedClickListener { onSpeedClick(it) })
        viewBinding.buttonFastForward.setOnClickListener(DebouncedClickListener { onSkipClick(it) })
        viewBinding.buttonRewind.setOnClickListener(DebouncedClickListener { onPrevTrackClick(it) })

        // Get inputs
        input = SceneActivityContract.SceneInput.fromIntent(this.intent)

        val metaSite = MetaSite.get(input.siteId) ?: throw Error("start SceneActivity without metaSite")

        // The sensor service comes from the application context; a device lacking either sensor
        // leaves isSensorSupported false.
        sensorManager = AppContext.getInstance().app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        accelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        magnetometer = sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

        // Arguments map by position: isPurchased, then !isLocked as isAutoPlayAllowed, hasRadar as
        // hasRadarView, hasAgCode as hasRadarButton and hasScan as hasCompassButton; later code
        // reads them under the view-model names.
        viewModel = SceneViewModel(input.isPurchased,
                !metaSite.isLocked,
                        metaSite.hasRadar,
                metaSite.hasAgCode,
                metaSite.hasScan,
                (sensorManager != null && accelerometer != null && magnetometer != null)
        )
        Logger.debug("SceneActivity2", "sensor supported: ${viewModel.isSensorSupported}")

        title = metaSite.site.name

        viewBinding.viewPager.adapter = SceneAdapter()
        // On a real change of scene, any auto-play is stopped and reset to 0, and the current
        // audio is stopped, before the new scene is published. The equality check lets code that
        // sets currentSceneLiveData before moving the pager, such as restoreSceneSelection, change
        // page without stopping audio.
        viewBinding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                Logger.debug("SceneActivity2", "onPageSelected, idx: $position")
                viewBinding.layoutFeedback.visibility = View.GONE
                // Don't update view model with same value
                if(viewModel.currentSceneLiveData.value != adapter.getScene(position)){
                    if(viewModel.autoPlayState.value != 0){
                        audioClient.stopAutoPlay()
                        viewModel.autoPlayState.value = 0
                    }

                    audioClient.stop()

                    viewModel.currentSceneLiveData.value = adapter.getScene(position)
                }
            }
        })

        // Purchased launches hide the whole toolbar. Otherwise radar sites show auto-play and
        // compass and build the three drawables, while other sites show the code and scan buttons
        // according to their flags; without a radar the drawables stay null and the compass code
        // skips them.
        if(viewModel.isPurchased){
            viewBinding.layoutToolbar.visibility = View.GONE
        } else {
            viewBinding.layoutToolbar.visibility = View.VISIBLE
            if(viewModel.hasRadarView) {
                viewBinding.buttonAutoPlay.visibility = View.VISIBLE
                viewBinding.buttonCompass.visibility = View.VISIBLE
                viewBinding.buttonAgCode.visibility = View.GONE
                viewBinding.buttonScan.visibility = View.GONE

                radarView = CompassDrawable()
                viewBinding.imageRadar.setImageDrawable(radarView)
                sceneRadarView = SceneRadarDrawable()
                // The scene radar gets its own list copied from the scene set, so later sorting
                // does not reorder it, while the Scene objects themselves are shared, so distance
                // updates reach it.
                sceneRadarView?.setScenes(ArrayList(this.scenes))
                viewBinding.imageSceneRadar.setImageDrawable(sceneRadarView)

                compassView = CompassDrawable()
                viewBinding.imageCompass.setImageDrawable(compassView)

            } else {
                viewBinding.buttonAutoPlay.visibility = View.GONE
                viewBinding.buttonCompass.visibility = View.GONE
                viewBinding.buttonAgCode.visibility = if(viewModel.hasRadarButton) View.VISIBLE else View.GONE
                viewBinding.buttonScan.visibility = if(viewModel.hasCompassButton) View.VISIBLE else View.GONE
            }
        }

        val siteId = input.siteId
        // restoreSceneSelection is handed to the audio client as a callback; it selects the
        // starting page and applies the playScene and autoPlay launch flags.
        audioClient = SceneAudioClient(this, siteId) { restoreSceneSelection() }
        audioClient.connect()

        // The audio client's player state drives the speed label, the duration and remaining time,
        // and the play controls; metaSite is captured so that skip events can be checked against
        // this site's id.
        audioClient.playerState.speed.observe(this) { speed ->
            onPlaybackSpeed(speed)
        }

        audioClient.playerState.metadata.observe(this) { metadata ->
            updateDuration(metadata)
        }

        audioClient.playerState.position.observe(this) { position ->
            updateProgress(position)
        }

        audioClient.playerState.playbackState.observe(this) { state ->
            updatePlaybackState(metaSite, state)
        }

        // Observer mapping: liked sets the heart, favorite shows badgeCheckedIn, checkedIn shows
        // badgeContributed, reported shows badgeReported, locationGranted sets the button alpha,
        // autoPlayActive shows the compass, and currentSceneLiveData refreshes the per-scene
        // flags.
        viewModel.liked.observe(this) { liked ->
            setFavoriteIcon(liked)
        }

        viewModel.favorite.observe(this) { favorite ->
            onLocationPermissionCheck(favorite)
        }

        viewModel.checkedIn.observe(this) { checkIn ->
            setPlayerVisible(checkIn)
        }
        viewModel.reported.observe(this) { reported ->
            setPanelVisible(reported)
        }

        viewModel.locationGranted.observe(this) { locationGranted ->
            setPanelAlpha(locationGranted)
        }


        viewModel.autoPlayActive.observe(this) { active ->
            setCompassVisible(active)
        }
        viewModel.autoPlayState.observe(this) { state ->
            updateAutoPlayIcon(state)
        }
        viewModel.currentLocation.observe(this) { location ->
            onLocationForScene(location)
        }
        viewModel.currentSceneLiveData.observe(this) { scene ->
            onSceneChanged(scene)
        }
        viewModel.compassUpdates.observe(this) { values ->
            onOrientationChanged(values)
        }

    }

    private fun onPlaybackSpeed(speed: Float) {
        setSpeedText(speed)
    }

    /**
     * Permission helper for the auto-play button and promptPurchaseIfLocked; on grant it calls
     * launchAutoPlay, which starts audio auto-play as well as location and sensors.
     */
    private val autoPlayLauncher = LocationPermissionHelper(
        R.drawable.icon_location_black,
        R.string.autoplay_fine_location_rational_title,
        R.string.autoplay_fine_location_rational_description,
        R.string.autoplay_fine_location_not_granted_title,
        R.string.autoplay_fine_location_not_granted_description,
        R.string.autoplay_location_not_enabled_title,
        R.string.autoplay_location_not_enabled_description) {
        launchAutoPlay()
    }

    /**
     * locationGranted is set true first, but startAutoPlay checks permission and location again
     * and sets it back to false if location is disabled; autoPlayState becomes 1 either way,
     * because audio auto-play has already been asked to start.
     */
    private fun launchAutoPlay(){
        Logger.debug("SceneActivity2", "launch auto play")
        viewModel.locationGranted.value = true
        audioClient.startAutoPlay()
        viewModel.autoPlayState.value = 1
        startAutoPlay()
    }

    /**
     * Stops audio auto-play only when it is on, then disconnects the client before the superclass
     * call.
     */
    override fun onDestroy() {
        Logger.debug("SceneActivity2", "onDestroy")

        if(viewModel.autoPlayState.value != 0) {
            audioClient.stopAutoPlay()

        }

        audioClient.disconnect()
        super.onDestroy()
    }

    /**
     * Stops sensors and location updates and shuts the executor down; tasks already queued still
     * run after shutdown, but new locations are skipped because the field is cleared.
     */
    override fun onPause() {
        Logger.debug("SceneActivity2", "onPause")
        stopSensors()

        executor?.shutdown()
        executor = null
        super.onPause()
    }

    /**
     * Creates a fresh executor and refreshes the audio client. If the media now loaded belongs to
     * a different scene than the page shown, the pager moves to it. It then reads the location
     * permission from the platform and, if auto-play was active before the pause, replays the
     * latest location and restarts location and sensors.
     */
    override fun onResume() {
        Logger.debug("SceneActivity2", "onResume")
        super.onResume()

        executor = Executors.newSingleThreadExecutor()

        audioClient.refresh()

        audioClient.playerState.metadata.value?.let { metadata ->
            val ids = SceneAudioClient.parseMediaId(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
            if(ids != null){
                val (siteId, sceneId) = ids
                val activeScene = getCurrentScene()
                if(activeScene != null){
                    // If current scene is different with active scene, update current scene to active scene
                    if(!((activeScene.type == siteId) and (activeScene.id == sceneId))){
                        val idx = this.findScenePosition(sceneId)
                        if(idx != null){
                            // The LiveData is set before the pager moves, so onPageSelected sees
                            // the same scene and does not stop the audio that is playing.
                            viewModel.currentSceneLiveData.value = adapter.getScene(idx)
                            viewBinding.viewPager.currentItem = idx
                        }
                    }
                }
            }
        }

        viewModel.locationGranted.value = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED


        if(viewModel.autoPlayActive.value == true){
            val location =  AppContext.getInstance().syncManager.latestLocation
            if(location != null){
                locationListener.onLocationChanged(location)
            }
            startAutoPlay()
        }
    }

    override fun onStart() {
        Logger.debug("SceneActivity2", "onStart")
        super.onStart()
    }

    override fun onStop() {
        Logger.debug("SceneActivity2", "onStop")
        super.onStop()
    }

    // COMPASS
    private var radarView: CompassDrawable? = null
    private var compassView: CompassDrawable? = null
    private var sceneRadarView: SceneRadarDrawable? = null

    /**
     * Animators are created on first use and then reused with new values; the azimuth animator is
     * cancelled before each orientation update restarts it.
     */
    private var azimuthAnimator: ValueAnimator? = null
    private var pitchAnimator: ValueAnimator? = null

    /**
     * Lazy so that the same instance is added in startAutoPlay and removed in stopSensors; each
     * location goes to onLocationReceived, which moves the work off the main thread.
     */
    private val locationListener: LocationListener by lazy {
        LocationListener { location -> onLocationReceived(location) }
    }

    // Turns accelerometer and magnetometer readings into azimuth / pitch updates
    private val sensorListener: SensorEventListener by lazy {
        // Keeps the last accelerometer and magnetometer vectors; each event overwrites one of them
        // and then recomputes. When getRotationMatrix cannot build a rotation from the pair it
        // returns false and nothing is published; orientation[0] is azimuth and orientation[1] is
        // pitch, both in radians.
        object : SensorEventListener {
            private val gravity = FloatArray(3)
            private val geomagnetic = FloatArray(3)
            private val rotation = FloatArray(9)
            private val orientation = FloatArray(3)

            override fun onSensorChanged(event: SensorEvent) {
                when (event.sensor.type) {
                    Sensor.TYPE_ACCELEROMETER -> System.arraycopy(event.values, 0, gravity, 0, 3)
                    Sensor.TYPE_MAGNETIC_FIELD -> System.arraycopy(event.values, 0, geomagnetic, 0, 3)
                }
                if (SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
                    SensorManager.getOrientation(rotation, orientation)
                    // Setting the LiveData value must happen on the main thread, which is where
                    // these callbacks arrive when registerListener is given no handler.
                    viewModel.compassUpdates.value = Pair(orientation[0], orientation[1])
                }
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
            }
        }
    }



    /**
     * Stores the choice in Favorites.likes, keyed by scene id only, and queues a user event named
     * after the choice with the site id, scene id and user id, or 0 when there is no user. Once
     * likes holds the id, onSceneChanged no longer marks that scene's feedback hint as pending.
     */
    private fun setSceneLiked(siteId: Int, sceneId: Int, liked: Boolean) {
        Favorites.getInstance().likes.put(sceneId, liked)

        var userAction = UserEvent()
        if(liked) {
            userAction.setEventName("scene_like")
        } else {
            userAction.setEventName("scene_dislike")
        }
        userAction.setTarget(siteId)
        userAction.setTarget2(sceneId)

        val user = AppContext.getInstance().user
        if(user != null){
            userAction.setTarget3(user.userId)
        } else {
            userAction.setTarget3(0)
        }

        UserEventManager.getInstance().addEvent(userAction)
    }

    /**
     * Refreshes the scene's bearing from the location, selects the scene on the scene radar, and
     * moves the compass target toward the bearing. A change of more than 10 whole degrees animates
     * over 500 ms; smaller changes are set at once, together with the radar. Example: target 40
     * and bearing 75.6 give a diff of 35, which animates 40 to 75; target 70 gives 5, so 75 is set
     * directly.
     */
    private fun updateCompass(scene: Scene, location: Location){
        scene.updateBearing(location)

        sceneRadarView?.let {
            it.setSelectedScene(scene)
            viewBinding.imageSceneRadar.invalidate()
        }

        compassView?.let {
            it.distance = scene.distance
            val azimuth = it.targetBearing
            // Here pitch holds the scene bearing truncated to whole degrees, not a tilt angle.
            val pitch = scene.bearing.toInt()
            val diff = abs(azimuth - pitch).toInt()
            if(diff != 0) {
                val to = scene.bearing.toInt()
                if(diff > 10){
                    // The listener captures this compass drawable and forwards every frame to
                    // onCompassAnimation, which also updates the radar.
                    if(pitchAnimator == null){
                        pitchAnimator = ValueAnimator()
                        pitchAnimator?.let {p ->
                            p.addUpdateListener { a ->
                                onCompassAnimation(it, a)
                            }
                            p.duration =  500
                            p.repeatCount = 0
                        }
                    }
                    pitchAnimator?.let { p ->
                        p.setFloatValues(it.targetBearing, to.toFloat())
                        p.start()
                    }
                } else {
                    it.targetBearing = to.toFloat()
                    viewBinding.imageCompass.invalidate()

                    radarView?.let { radar ->
                        radar.distance = scene.distance
                        radar.targetBearing = to.toFloat()
                        viewBinding.imageRadar.invalidate()
                    }
                }
            }
            viewBinding.imageCompass.invalidate()
        }

    }

    /**
     * Recomputes the per-scene state: hintShown stays true until Favorites.likes has an entry for
     * the scene id, favorite gets the checked-in status and checkedIn gets the contributed status.
     * When auto-play is active and a location is known, the compass is pointed at the new scene.
     */
    private fun onSceneChanged(scene: Scene){
        viewModel.hintShown = !Favorites.getInstance().likes.containsKey(scene.id)
        viewModel.liked.value = SceneStatus.isLiked(scene.type, scene.id)
        viewModel.favorite.value = SceneStatus.isCheckedIn(scene.type, scene.id)
        viewModel.checkedIn.value = SceneStatus.isContributed(scene.type, scene.id)
        viewModel.reported.value = SceneStatus.isReported(scene.type, scene.id)

        if(viewModel.autoPlayActive.value == true){
            val location =  viewModel.currentLocation.value
            if(location != null)
                updateCompass(scene, location)
        }
    }


    /**
     * A location is skipped while executor is null, that is between onPause and onResume.
     */
    private fun onLocationReceived(location: Location) {
        executor?.execute{
            this.updateSceneLocations(location)
        }
    }

    /**
     * Runs on the executor thread and takes the adapter's monitor, so distance writes do not
     * overlap the synchronized sort and reads. Publishing the location then hops to the main
     * thread, where the currentLocation observer updates the compass.
     */
    private fun updateSceneLocations(location: Location){
        synchronized(adapter) {
            for(scene in scenes){
                scene.updateDistance(location)
            }
        }
        lifecycleScope.launch(Dispatchers.Main) {
            viewModel.currentLocation.value = location
        }
    }

    // Show or hide the compass
    private fun setCompassVisible(visible: Boolean){
        // Also swaps the compass button's listener: while the compass is shown a click hides it,
        // and while hidden a click goes through the location permission. Showing it points at the
        // current scene at once when a location is known.
        if(visible){
            viewBinding.imageSceneRadar.visibility = View.VISIBLE
            viewBinding.layoutCompass.visibility = View.VISIBLE
            viewBinding.textCompass.setText(R.string.activity_scene_compass_hide)
            viewBinding.buttonCompass.setOnClickListener(hideCompassClickListener)

            val scene = getCurrentScene()
            if(scene != null){
                val location = viewModel.currentLocation.value
                if(location!=null)
                    updateCompass(scene, location)
            }
        } else {
            viewBinding.imageSceneRadar.visibility = View.GONE
            viewBinding.layoutCompass.visibility = View.GONE
            viewBinding.textCompass.setText(R.string.activity_scene_compass_show)
            viewBinding.buttonCompass.setOnClickListener(showCompassClickListener)
        }
    }

    /**
     * Starts the code action with the site's siteType and site; a result selects and plays the
     * matched scene, and the finish callback returns to the caller with a true result.
     */
    private fun onCollectClick(it: View){
        val metaSite = MetaSite.get(input.siteId) ?: return
        val cityId = metaSite.site.siteType

        agCodeAction.start(cityId, metaSite.site, { siteId: Int, sceneId: Int ->
            onAgCodeResult(siteId, sceneId)
        }, {
            finishAction()
        })
    }

    private fun onScanClick(it: View){
        val metaSite = MetaSite.get(input.siteId) ?: return
        val cityId = metaSite.site.siteType

        scanAction.start(cityId, metaSite.site, { siteId: Int, sceneId: Int ->
            onSceneScan(siteId, sceneId)
        }, {
            finishAction()
        })
    }
    private fun finishAction(){
        returnToCaller()
    }

    /**
     * The pager moves first, and playback starts 200 ms later, so that the page change, whose
     * callback stops audio, is handled before playScene runs. An unknown scene id does nothing.
     */
    private fun onAgCodeResult(siteId: Int, sceneId: Int){
        Logger.debug("SceneActivity2", "siteActionAGCode.callbackOnResult, siteId: $siteId, sceneId: $sceneId")
        val idx = this.findScenePosition(sceneId)
        if(idx != null){
            viewBinding.viewPager.currentItem = idx
            viewBinding.viewPager.postDelayed({
                seekAudio(sceneId)
            }, 200)
        }
    }

    /**
     * Stops current audio first. Locked sites get the purchase dialog and unlocked ones go through
     * the auto-play permission helper; without a MetaSite nothing else happens.
     */
    private fun onStartAutoPlayClick(it: View){
        Logger.debug("SceneActivity2", "onClickStartAutoPlay")
        audioClient.stop()

        val metaSite = MetaSite.get(input.siteId)
        if(metaSite != null) {
            if(metaSite.isLocked){

                Logger.debug("SceneActivity2", "site is locked, prompt for purchase")
                AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog).setCancelable(false)
                    .setIcon(R.drawable.icon_lock_black)
                    .setTitle("解锁提示")
                    .setMessage(R.string.autoplay_purchase_required_description)
                    .setPositiveButton("立即解锁", DialogInterface.OnClickListener { dialog, which -> returnToCaller() })
                    .setNegativeButton("取消", null)
                    .create()
                    .show()
            } else {
                this.autoPlayLauncher.request()
            }
        }

    }
    /**
     * Ends audio auto-play unconditionally, and turns off location and sensors only when auto-play
     * was marked active.
     */
    private fun onStopAutoPlayClick(it: View){
        Logger.debug("SceneActivity2", "onClickStopAutoPlay")


        audioClient.stopAutoPlay()
        viewModel.autoPlayState.value = 0

        if(viewModel.autoPlayActive.value == true){
            viewModel.autoPlayActive.value = false
            stopSensors()
        }
    }

    private fun setFavoriteIcon(isFavorite: Boolean) {
        viewBinding.imageFavorite.setImageResource(if(isFavorite) R.drawable.icon_heart_solid_red else R.drawable.icon_heart_hollow_white)
    }

    /**
     * Called by the locationGranted observer: full alpha when location is granted, half alpha
     * otherwise.
     */
    private fun setPanelAlpha(liked: Boolean){
        val alpha = if(liked) 1f else 0.5f
        viewBinding.buttonAutoPlay.alpha = alpha
        viewBinding.buttonCompass.alpha = alpha
    }

    private fun seekAudio(sceneId: Int){
        audioClient.playScene(sceneId)
    }


    /**
     * Toggles the liked status stored in SceneStatus for the current scene and publishes it again,
     * which redraws the heart icon.
     */
    private fun onShareClick(it: View){

        val scene = viewModel.currentSceneLiveData.value ?: return
        SceneStatus.toggleLiked(scene.type, scene.id)
        viewModel.liked.value = SceneStatus.isLiked(scene.type, scene.id)
    }
    /**
     * The ids may be null and are only logged; the result always marks the current scene as
     * reported.
     */
    private fun onReportResult(siteId: Int?, sceneId: Int?){
        Logger.debug("SceneActivity2", "siteActionSceneReport.callbackOnResult, siteId: $siteId, sceneId: $sceneId")
        viewModel.reported.value = true
    }

    private fun onReportClick(it: View){
        val scene = viewModel.currentSceneLiveData.value ?: return
        reportAction.start(scene) { siteId, sceneId ->
            onReportResult(siteId, sceneId)
        }
    }

    /**
     * Any result marks checkedIn true, which shows the contributed badge; the ids are only logged.
     */
    private fun onContributeResult(siteId: Int?, sceneId: Int?){
        Logger.debug("SceneActivity2", "siteActionSceneContribute.callbackOnResult, siteId: $siteId, sceneId: $sceneId")
        viewModel.checkedIn.value = true
    }

    private fun onContributeClick(it: View){
        val scene = viewModel.currentSceneLiveData.value ?: return

        contributeAction.start(scene) { siteId, sceneId ->
            onContributeResult(siteId, sceneId)
        }
    }

    /**
     * Any result marks favorite true, which shows the checked-in badge; the ids are only logged.
     */
    private fun onCheckInResult(siteId: Int?, sceneId: Int?){
        Logger.debug("SceneActivity2", "siteActionSceneCheckIn.callbackOnResult, siteId: $siteId, sceneId: $sceneId")

        viewModel.favorite.value = true

    }


    private fun onCheckInClick(it: View){
        val scene = viewModel.currentSceneLiveData.value ?: return

        checkInAction.start(scene) { siteId, sceneId ->
            onCheckInResult(siteId, sceneId)
        }
    }

    /**
     * Records a like, hides the dislike button and fades the like button out over 1000 ms; when
     * the fade ends, the feedback prompt closes and both buttons are restored to full view.
     */
    private fun onLikeClick(it: View){
        val scene = viewModel.currentSceneLiveData.value
        if(scene != null){
            setSceneLiked(scene.type, scene.id, true)
        }

        viewBinding.buttonDislike.visibility = View.INVISIBLE
        viewBinding.buttonLike.animate().apply {
            alpha(0.0f)
            duration = 1000
        }.setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                viewBinding.layoutFeedback.visibility = View.GONE
                viewBinding.buttonLike.alpha = 1.0f
                viewBinding.buttonDislike.visibility = View.VISIBLE
            }
        })

    }

    /**
     * Mirror of onLikeClick: records a dislike and fades the dislike button, restoring both
     * buttons when the fade ends.
     */
    private fun onDislikeClick(it: View){
        val scene = viewModel.currentSceneLiveData.value
        if(scene != null){
            setSceneLiked(scene.type, scene.id, false)
        }

        viewBinding.buttonLike.visibility = View.INVISIBLE
        viewBinding.buttonDislike.animate().apply {
            alpha(0.0f)
            duration = 1000
        }.setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                viewBinding.layoutFeedback.visibility = View.GONE
                viewBinding.buttonDislike.alpha = 1.0f
                viewBinding.buttonLike.visibility = View.VISIBLE
            }
        })

    }


    /**
     * Plays the close or open pair of animations depending on fabOpen, then flips the flag so the
     * next click plays the other pair.
     */
    private fun onFabClick(it: View){
        if (viewModel.fabOpen) {
            viewBinding.layoutActions.startAnimation(AnimationUtils.loadAnimation(this,R.anim.scene_fragment_fab_close))
            viewBinding.buttonActions.startAnimation(AnimationUtils.loadAnimation(this,R.anim.scene_fragment_scene_action_close_rotate))
        } else {
            viewBinding.layoutActions.startAnimation(AnimationUtils.loadAnimation(this,R.anim.scene_fragment_fab_open))
            viewBinding.buttonActions.startAnimation(AnimationUtils.loadAnimation(this,R.anim.scene_fragment_scene_action_open_rotate))

        }
        viewModel.fabOpen = !viewModel.fabOpen
    }

    /**
     * Ignored unless autoPlayActive is true. It converts the sensor azimuth from radians to
     * degrees in [0, 360), normalises the compass's current azimuth the same way, and if either
     * azimuth or pitch changed, animates both over 100 ms. Pitch is passed on as received, without
     * conversion to degrees.
     */
    private fun onOrientationChanged(values: Pair<Float, Float>) {

        if (viewModel.autoPlayActive.value == true) {
            azimuthAnimator?.cancel()

            var from3 = values.first
            val to2 = values.second
            from3 = Math.toDegrees(from3.toDouble()).toFloat()
            while (from3 < 0f) {
                from3 += 360f
            }
            from3 %= 360f
            compassView?.let {
                var from3_2 = it.azimuth
                while (from3_2 < 0f) {
                    from3_2 += 360f
                }
                from3_2 %= 360f
                val deltaAzimuth = from3_2 - from3
                var from3_ = from3_2
                var to = from3
                var delta = abs(deltaAzimuth)
                var pitch2 = it.pitch
                var deltaPitch = abs(pitch2 - to2)
                if ((delta != 0f) or (deltaPitch != 0f)) {
                    // Takes the short way round. Going from 350 to 10 differs by 340, so the
                    // target becomes 370 and the animation turns 20 degrees; going from 10 to 350
                    // raises the start to 370 instead. Values above 360 reach the drawables and
                    // are normalised again on the next update.
                    if (delta > 180.0f) {
                        if (from3_ > to) {
                            to += 360.0f
                        } else {
                            from3_ += 360.0f
                        }
                    }

                    // Created once; its update listener reads the holders named azimuth and pitch,
                    // so every setValues call must supply both names.
                    if (azimuthAnimator == null) {
                        azimuthAnimator = ValueAnimator()
                        azimuthAnimator?.let { a ->
                            a.addUpdateListener { animation ->
                                onAnimationUpdate(animation)
                            }
                            a.repeatCount = 0
                            a.duration = 100
                        }
                    }
                    val (holderAzimuth, holderPitch) = arrayOf(
                        PropertyValuesHolder.ofFloat(
                            "azimuth",
                            from3_,
                            to
                        ),
                        PropertyValuesHolder.ofFloat(
                            "pitch",
                            pitch2,
                            to2
                        )
                    )
                    azimuthAnimator?.let { a ->
                        a.setValues(holderAzimuth, holderPitch)
                        a.start()
                    }
                }
            }
        }
    }

    /**
     * Applies the animated azimuth to all three drawables but the pitch only to the compass; the
     * radar keeps its own pitch and the scene radar only rotates.
     */
    private fun onAnimationUpdate(animation: ValueAnimator) {
        val azimuth2 = animation.getAnimatedValue("azimuth") as Float
        val pitch3 = animation.getAnimatedValue("pitch") as Float
        compassView?.let { compass ->
            compass.setOrientation(azimuth2, pitch3, 0f)
            viewBinding.imageCompass.invalidate()
        }
        sceneRadarView?.let { sceneRadar ->
            sceneRadar.setRotation(azimuth2)
            viewBinding.imageSceneRadar.invalidate()
        }
        radarView?.let { radar ->
            radar.setOrientation(azimuth2, radar.pitch, 0f)

            viewBinding.imageRadar.invalidate()
        }
    }

    /**
     * Frame handler for the 500 ms bearing animation; it moves the target bearing of both the
     * given compass and the radar.
     */
    private fun onCompassAnimation(b: CompassDrawable, animation: ValueAnimator){
        val v = animation.animatedValue as Float
        b.targetBearing = v
        viewBinding.imageCompass.invalidate()
        radarView?.let {
            it.targetBearing = v
        }

        viewBinding.imageRadar.invalidate()
    }
    /**
     * Cycles 1.0, 1.5, 2.0 and back to 1.0; any other or missing speed resets to 1.0.
     */
    private fun onSpeedClick(it: View){
        val speed = when (audioClient.playerState.speed.value){
            1.0f->1.5f
            1.5f->2.0f
            2.0f->1.0f
            else -> 1.0f
        }
        audioClient.setSpeed(speed)
    }

    /**
     * Bound while the play controls offer pause: it pauses playback and ends any audio auto-play.
     */
    private fun onPauseAutoPlayClick(it: View){
        audioClient.pause()

        if(viewModel.autoPlayState.value != 0){
            audioClient.stopAutoPlay()
            viewModel.autoPlayState.value = 0
        }
    }

    /**
     * Bound when stop is the only play control offered: it calls stop on the client and ends any
     * audio auto-play.
     */
    private fun onResumeClick(it: View){
        audioClient.stop()

        if(viewModel.autoPlayState.value != 0){
            audioClient.stopAutoPlay()
            viewModel.autoPlayState.value = 0
        }
    }


    /**
     * Plays the current scene by id and ends any audio auto-play; with no current scene it does
     * nothing.
     */
    private fun onPlayClick(it: View){
        val scene = viewModel.currentSceneLiveData.value ?: return
        audioClient.playScene(scene.id)

        if(viewModel.autoPlayState.value != 0){
            audioClient.stopAutoPlay()

            viewModel.autoPlayState.value = 0
        }
    }

    /**
     * For each state it stops any running frame animation before replacing the image, then starts
     * the new drawable's animation. State 0 shows a still image with the start label and start
     * listener; states 1 and 2 show walking or waving animations with the stop label and stop
     * listener. A null or other state changes nothing.
     */
    private fun updateAutoPlayIcon(state: Int?){
        if(state != null && state == 0){
            val animation = viewBinding.imageAutoPlay.getDrawable()
            if(animation is AnimationDrawable){
                (animation as AnimationDrawable).stop()
            }
            viewBinding.imageAutoPlay.setImageResource(R.drawable.standing_white)
            viewBinding.textAutoPlay.setText(R.string.activity_scene_auto_play_start)
            viewBinding.buttonAutoPlay.setOnClickListener(startAutoPlayClickListener)
        } else if(state != null && state == 1){
            val animation = viewBinding.imageAutoPlay.getDrawable()
            if(animation is AnimationDrawable){
                (animation as AnimationDrawable).stop()
            }
            viewBinding.imageAutoPlay.setImageResource(R.drawable.walking_white_animation)

            val animation2 = viewBinding.imageAutoPlay.getDrawable()
            if(animation2 is AnimationDrawable){
                (animation2 as AnimationDrawable).start()
            }
            viewBinding.textAutoPlay.setText(R.string.activity_scene_auto_play_stop)
            viewBinding.buttonAutoPlay.setOnClickListener(stopAutoPlayClickListener)
        } else if(state != null && state == 2){
            val animation = viewBinding.imageAutoPlay.getDrawable()
            if(animation is AnimationDrawable){
                (animation as AnimationDrawable).stop()
            }
            viewBinding.imageAutoPlay.setImageResource(R.drawable.waving_white_animation)

            val animation2 = viewBinding.imageAutoPlay.getDrawable()
            if(animation2 is AnimationDrawable){
                (animation2 as AnimationDrawable).start()
            }
            viewBinding.textAutoPlay.setText(R.string.activity_scene_auto_play_stop)
            viewBinding.buttonAutoPlay.setOnClickListener(stopAutoPlayClickListener)
        }
    }
    /**
     * Bound when the play controls offer play/pause: it calls play on the client and ends any
     * audio auto-play.
     */
    private fun onStopClick(it: View){

        audioClient.play()
        if(viewModel.autoPlayState.value != 0){
            audioClient.stopAutoPlay()

            viewModel.autoPlayState.value = 0
        }
    }

    private fun onSkipClick(it: View){
        audioClient.fastForward()
    }

    private fun onPrevTrackClick(it: View){
        audioClient.rewind()
    }
    /**
     * Public, unlike the other result handlers. It selects the scanned scene and plays it 200 ms
     * later, after the page change has stopped the previous audio; an unknown scene id does
     * nothing.
     */
    fun onSceneScan(siteId: Int, sceneId: Int){
        Logger.debug("SceneActivity2", "siteActionSceneScan.callbackOnResult, siteId: $siteId, sceneId: $sceneId")
        val idx = this.findScenePosition(sceneId)
        if(idx != null){
            viewBinding.viewPager.currentItem = idx
            viewBinding.viewPager.postDelayed({
                seekAudio(sceneId)
            }, 200)
        }
    }

    /**
     * Observer of currentLocation: while auto-play is active it points the compass at the current
     * page's scene, and a null location is ignored.
     */
    private fun onLocationForScene(location: Location?){
        if(viewModel.autoPlayActive.value == true){
            val scene = getCurrentScene()
            if(scene != null && location != null)
                updateCompass(scene, location)
        }
    }

    /**
     * Finishes without setting a result, unlike returnToCaller.
     */
    private fun onBackClick(){
        finish()
    }

    /**
     * Hides the compass by clearing autoPlayActive and stops location and sensors; audio auto-play
     * state is not touched.
     */
    private fun onDisableAutoPlay(it: View){
        viewModel.autoPlayActive.value = false


        stopSensors()
    }

    /**
     * Falls back to position 0 when input.sceneId is not in the list; getScene throws if the list
     * is empty. The LiveData is set before the pager moves so onPageSelected sees the same scene
     * and does not stop audio. playScene takes precedence over autoPlay, and both flags are
     * cleared so a later call does nothing extra.
     */
    private fun restoreSceneSelection(){
        val currentSceneIdx = findScenePosition(input.sceneId) ?: 0
        val currentScene = adapter.getScene(currentSceneIdx)
        viewModel.currentSceneLiveData.value = currentScene
        viewBinding.viewPager.setCurrentItem(currentSceneIdx, false)

        // Automatically play this scene
        if(input.playScene){
            audioClient.playScene(currentScene.id)
            input.playScene = false
            input.autoPlay = false
        } else if(input.autoPlay){
            // Reset flag
            input.playScene = false
            input.autoPlay = false

            promptPurchaseIfLocked()
        }
    }

    /**
     * Chooses the play button's handler from the first matching action bit in the order PLAY,
     * PLAY_PAUSE, PAUSE, STOP; actions holding both PAUSE and STOP, for example, bind
     * pauseClickListener with the stop icon. The fast-forward and rewind rows follow their own
     * bits.
     */
    private fun updatePlaybackState(metaSite: MetaSite, state: PlaybackStateCompat){
        if ((state.actions and PlaybackStateCompat.ACTION_PLAY) != 0L) {
            viewBinding.buttonPlay.setOnClickListener(playClickListener)
            viewBinding.buttonPlay.setImageResource(R.drawable.hd_big_solid_play)
        } else if ((state.actions and PlaybackStateCompat.ACTION_PLAY_PAUSE) != 0L) {
            viewBinding.buttonPlay.setOnClickListener(stopClickListener)
            viewBinding.buttonPlay.setImageResource(R.drawable.hd_big_solid_play)
        } else if ((state.actions and PlaybackStateCompat.ACTION_PAUSE) != 0L) {
            viewBinding.buttonPlay.setOnClickListener(pauseClickListener)
            viewBinding.buttonPlay.setImageResource(R.drawable.hd_big_solid_stop)
        } else if ((state.actions and PlaybackStateCompat.ACTION_STOP) != 0L) {
            viewBinding.buttonPlay.setOnClickListener(resumeClickListener)
            viewBinding.buttonPlay.setImageResource(R.drawable.hd_big_solid_stop)
        } else {
            viewBinding.buttonPlay.setOnClickListener(null)
            viewBinding.buttonPlay.setImageResource(R.drawable.hd_big_solid_play)
        }

        if ((state.actions and PlaybackStateCompat.ACTION_FAST_FORWARD) != 0L) {
            viewBinding.layoutFastForward.visibility = View.VISIBLE
        } else {
            viewBinding.layoutFastForward.visibility = View.GONE
        }

        if ((state.actions and PlaybackStateCompat.ACTION_REWIND) != 0L) {
            viewBinding.layoutRewind.visibility = View.VISIBLE
        } else {
            viewBinding.layoutRewind.visibility = View.GONE
        }

        // The state sets the duration text, the loading spinner and the volume icon, and advances
        // autoPlayState: PLAYING moves 1 to 2, STOPPED moves 2 back to 1, and ERROR ends
        // auto-play.
        when (state.state) {
            PlaybackStateCompat.STATE_NONE-> {
                viewBinding.textDuration.visibility = View.GONE
                viewBinding.progressLoading.visibility = View.GONE
                viewBinding.imageVolume.visibility = View.GONE
            }
            PlaybackStateCompat.STATE_STOPPED-> {
                viewBinding.textDuration.visibility = View.GONE
                viewBinding.progressLoading.visibility = View.GONE
                viewBinding.imageVolume.visibility = View.GONE

                // Update auto play status
                if(viewModel.autoPlayState.value == 2){
                    viewModel.autoPlayState.value = 1
                }
            }
            PlaybackStateCompat.STATE_PAUSED-> {
                viewBinding.textDuration.visibility = View.VISIBLE
                viewBinding.progressLoading.visibility = View.GONE
                viewBinding.imageVolume.visibility = View.GONE
            }
            PlaybackStateCompat.STATE_PLAYING -> {
                viewBinding.textDuration.visibility = View.VISIBLE

                viewBinding.progressLoading.visibility = View.GONE
                viewBinding.imageVolume.visibility = View.VISIBLE

                // Show playback speed
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    viewBinding.textSpeed.visibility = View.VISIBLE
                } else {
                    viewBinding.textSpeed.visibility = View.GONE
                }

                // Update auto play status
                if(viewModel.autoPlayState.value == 1) {
                    viewModel.autoPlayState.value = 2
                }
            }
            PlaybackStateCompat.STATE_BUFFERING -> {
                viewBinding.textDuration.visibility = View.VISIBLE
                viewBinding.progressLoading.visibility = View.VISIBLE
                viewBinding.imageVolume.visibility = View.GONE
                viewBinding.progressLoading.invalidate()
                viewBinding.progressLoading.requestLayout()
            }
            PlaybackStateCompat.STATE_ERROR-> {
                viewBinding.textDuration.visibility = View.GONE
                viewBinding.progressLoading.visibility = View.GONE
                viewBinding.imageVolume.visibility = View.GONE

                // Update auto play status
                if(viewModel.autoPlayState.value != 0){
                    audioClient.stopAutoPlay()
                    viewModel.autoPlayState.value = 0
                }
            }
            PlaybackStateCompat.STATE_CONNECTING-> {
                viewBinding.textDuration.visibility = View.GONE
                viewBinding.progressLoading.visibility = View.VISIBLE
                viewBinding.imageVolume.visibility = View.GONE
                viewBinding.progressLoading.invalidate()
                viewBinding.progressLoading.requestLayout()
            }
            // On a skip, the extras name the next scene, with defaults 0 and -1 when a key is
            // absent. If it belongs to this site, the scenes are re-sorted by distance and the
            // pager jumps to it, with the LiveData set first so onPageSelected does not stop
            // auto-play.
            PlaybackStateCompat.STATE_SKIPPING_TO_NEXT-> {
                val extras = state.extras
                if(extras != null) {
                    val siteId = extras.getInt("SITE_ID", 0)
                    val sceneId = extras.getInt("SCENE_ID", -1)

                    if (metaSite.site.siteId == siteId) {
                        adapter.sortScenes()

                        (viewBinding.viewPager.adapter as SceneAdapter).notifyDataSetChanged()
                        val idx = findScenePosition(sceneId)
                        if (idx != null) {
                            viewModel.currentSceneLiveData.value = adapter.getScene(idx)
                            viewBinding.viewPager.currentItem = idx
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the full duration only when the metadata carries a positive one; otherwise the
     * existing text stays.
     */
    private fun updateDuration(metadata: MediaMetadataCompat?){
        if(metadata != null && metadata.containsKey(MediaMetadataCompat.METADATA_KEY_DURATION)) {
            val duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)
            if (duration > 0) {
                viewBinding.textDuration.setText( formatDuration(duration))
            }
        }
    }

    /**
     * Shows the remaining time, duration minus position, and shows 00:00 once the position passes
     * the end. Once the position reaches 6000 ms, the feedback prompt appears once per scene while
     * hintShown is set. Example: duration 180,000 and position 61,000 leave 119,000, which
     * displays as 1:59.
     */
    private fun updateProgress(millis: Long){
        val metadata = audioClient.playerState.metadata.value ?: return
        val duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)
        if(duration>0){
            if(millis >= 6000){
                if(viewModel.hintShown){
                    viewBinding.layoutFeedback.visibility = View.VISIBLE
                    viewModel.hintShown = false
                }
            }

            if((duration-millis)>=0)
                viewBinding.textDuration.setText(formatDuration(duration - millis))
            else {
                viewBinding.textDuration.setText("00:00")
            }
        }

    }

    /**
     * Observer of favorite, which holds the checked-in status; it shows or hides the checked-in
     * badge.
     */
    private fun onLocationPermissionCheck(state: Boolean){
        if(state){
            viewBinding.badgeCheckedIn.visibility = View.VISIBLE
        } else {
            viewBinding.badgeCheckedIn.visibility = View.GONE
        }
    }

    /**
     * Observer of checkedIn, which holds the contributed status; it shows or hides the contributed
     * badge.
     */
    private fun setPlayerVisible(visible: Boolean){
        viewBinding.badgeContributed.visibility = if(visible) View.VISIBLE else View.GONE
    }


    /**
     * Observer of reported; it shows or hides the reported badge.
     */
    private fun setPanelVisible(visible: Boolean) {
        viewBinding.badgeReported.visibility = if(visible) View.VISIBLE else View.GONE
    }

    /**
     * Formats the speed with one decimal place, so 1.5 is shown as 1.5X after the label.
     */
    private fun setSpeedText(speed: Float){
        viewBinding.textSpeed.setText(String.format("播放速度:%.1fX", speed))
    }
}
