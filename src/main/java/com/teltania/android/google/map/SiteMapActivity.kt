/*
 * Shows a site's scenes as markers on a Google map inside a container the base activity supplies,
 * and keeps a device-location marker and a highlighted scene marker in step with it. onCreate
 * decides, from the map type of the site's city's country, whether each coordinate must go through
 * convertToLatLng before it reaches the map. setupMapFragment adds the map fragment centred on the
 * main scene. a0 later receives the map, adds one marker per scene, records their bounds and, once
 * the block passed to map.c runs, selects scene 0 and wires marker clicks. Until a0 has stored
 * googleMap, showScene, highlightScene and the location methods leave the map untouched.
 */
package com.teltania.android.google.map

import android.location.Location
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.lifecycle.lifecycleScope
import base.BaseSiteMapActivity
import base.BaseSiteMapActivity.MarkerIcon
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import util.AppLog
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class SiteMapActivity : BaseSiteMapActivity(), z8.e_2 {

    private var googleMap: z8.c_2? = null
    /**
     * Set only in onCreate, and only when map type is 1; every later scene or device coordinate is
     * converted when it is true.
     */
    private var needsCoordinateConversion = false
    /**
     * Covers every scene position added in a0; stays null before then, so animateCameraToBounds
     * does nothing.
     */
    private var bounds: LatLngBounds? = null
    /**
     * At most one marker is highlighted at a time; highlightScene restores its priority before
     * switching to another.
     */
    private var highlightedMarker : b9.c_2? = null
    private var highlightJob : Job? =null
    private var myLocationMarker: b9.c_2? = null
    /**
     * Filled in a0 with one entry per scene id; scenes sharing an id overwrite each other, so only
     * the last one can be highlighted.
     */
    private var markersBySceneId = HashMap<Int, b9.c_2>()

    companion object {
        private const val ECCENTRICITY_SQUARED = 0.006693421622965943
        private const val EQUATORIAL_RADIUS = 6378137.0
        private const val PI = 3.141592653589793 // Mathematical PI
    }

    /**
     * If the site or its city cannot be found, the flag stays false and coordinates are passed to
     * the map unconverted.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Map type 1 needs converted coordinates.
        model.SiteDetail.find(getParams().getSiteId())?.let {
            model.City.find(it.getAddress().getCityId())?.let {
                if(it.getCountry().getMapType()==1) {
                    needsCoordinateConversion = true
                }
            }
        }
    }

    /**
     * Does the same site and city lookup as onCreate; if either is missing, no map container or
     * fragment is added at all.
     */
    override fun setupMapFragment(savedInstanceState: Bundle?, layoutMapContainer: RelativeLayout) {
        model.SiteDetail.find(getParams().getSiteId())?.let { site ->
            model.City.find(site.getAddress().getCityId())?.let {

                // A site without a main scene falls back to 0.0, 0.0, which is converted as well
                // when map type is 1.
                var latLng = when (it.getCountry().getMapType()) {
                    1 -> {
                        convertToLatLng(
                            site.getMainScene()?.getLatitude() ?: 0.0,
                            site.getMainScene()?.getLongitude() ?: 0.0
                        )

                    }
                    else -> LatLng(
                        site.getMainScene()?.getLatitude() ?: 0.0,
                        site.getMainScene()?.getLongitude() ?: 0.0
                    )
                }

                // A fresh view id lets the fragment transaction target this new FrameLayout; index
                // 0 puts it below the container's other children.
                val containerId = View.generateViewId()
                val frameLayout = FrameLayout(this)
                frameLayout.id = containerId
                layoutMapContainer.addView(frameLayout, 0, RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT))

                val mapOptions = GoogleMapOptions()
                mapOptions.mapType(1);
                mapOptions.camera(CameraPosition.Builder().target(latLng).e(1F).build())
                val supportFragment = z8.g_2.p2(mapOptions)
                supportFragmentManager
                    .o()
                    .b(containerId, supportFragment)
                    .g();

                supportFragment.o2(this)
            }
        }
    }

    /**
     * Evaluates the two polynomial-and-sine transforms on the shifted inputs, then scales them to
     * degrees. Latitude is divided by the meridian radius of curvature a(1-e²)/(1-e²sin²φ)^1.5.
     * Longitude is divided by the prime-vertical radius a/√(1-e²sin²φ) times cos φ. Returns [dLat,
     * dLng], which convertToLatLng adds to the input.
     */
    private fun computeCoordinateOffset(latitude: Double, longitude: Double): DoubleArray {
        val lat = latitude - 35.0
        val lng = longitude - 105.0
        // Both transforms take longitude as x and latitude as y, so the argument order matters.
        val transformLat = transformLatitude(lng, lat)
        val transformLng = transformLongitude(lng, lat)
        val radLat = latitude / 180.0 * PI
        var magic = sin(radLat)
        magic = 1 - ECCENTRICITY_SQUARED * magic * magic
        val sqrtMagic = sqrt(magic)
        val dLat = transformLat * 180.0 / (EQUATORIAL_RADIUS * (1 - ECCENTRICITY_SQUARED) / (magic * sqrtMagic) * PI)
        val dLng = transformLng * 180.0 / (EQUATORIAL_RADIUS / sqrtMagic * cos(radLat) * PI)
        return doubleArrayOf(dLat, dLng)
    }

    private fun transformLatitude(x: Double, y: Double): Double {
        return (-100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x))
                + ((20.0 * sin(6.0 * x * PI))
                + (20.0 * sin(PI * 2.0 * x))) * 2.0 / 3.0
                + ((20.0 * sin(PI * y))
                + (40.0 * sin(y / 3.0 * PI))) * 2.0 / 3.0
                + ((160.0 * sin(y / 12.0 * PI))
                + (320 * sin(PI * y / 30.0))) * 2.0 / 3.0)
    }

    private fun transformLongitude(x: Double, y: Double): Double {
        return (300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x))
                + ((20.0 * sin(6.0 * x * PI))
                + (20.0 * sin(PI * 2.0 * x))) * 2.0 / 3.0
                + ((20.0 * sin(PI * x))
                + (40.0 * sin(x / 3.0 * PI))) * 2.0 / 3.0
                + ((150.0 * sin(x / 12.0 * PI))
                + (300.0 * sin(x / 30.0 * PI))) * 2.0 / 3.0)
    }

    /**
     * Passes the stored bounds, padded to 90% of the map layout's width and 50% of its height,
     * with the given duration. Does nothing if the map or bounds is not set yet.
     */
    private fun animateCameraToBounds(duration: Int) {
        googleMap?.let { googleMap ->
            bounds?.let { bounds ->
                googleMap.b(
                    z8.b_2.b(
                        bounds,
                        (getBinding().mapLayout.width * 0.9).toInt(),
                        (getBinding().mapLayout.height * 0.5).toInt(),
                        0
                    ), duration, null
                )
            }
        }
    }

    /**
     * Only adds an offset; no reverse conversion exists here, so map positions cannot be turned
     * back into source coordinates.
     */
    private fun convertToLatLng(latitude: Double, longitude: Double): LatLng {
        val coordinateOffset = computeCoordinateOffset(latitude, longitude)
        return LatLng(latitude + coordinateOffset[0], longitude + coordinateOffset[1])
    }

    protected override fun highlightScene(scene: model.Scene) {
        // Restores the previous marker's c value to 1 and its priority to what a0 gave it, read
        // back from its (scene id, enabled) Pair: 2 for scene 0, 1 for enabled and 0 for disabled.
        highlightedMarker?.let {
            it.c(1.0F)
            val key = it.b() as Pair<*, *>
            if(key.first as Int == 0) {
                it.g(2.0F)
            } else {
                if(key.second as Boolean) {
                    it.g(1.0F)
                } else {
                    it.g(0.0F)
                }
            }

            highlightedMarker = null
        }

        // Cancelling the old pulse first stops two coroutines from writing c on markers at once.
        highlightJob?.cancel()
        highlightJob = null

        if (googleMap != null) {
            markersBySceneId[scene.getId()]?.let {
                // Priority 10 raises the highlighted marker above the 0–2 range used for ordinary
                // markers.
                it.g(10.0F)

                highlightedMarker = it
            }

            highlightedMarker?.let { marker ->
                highlightJob = lifecycleScope.launch(Dispatchers.Main) {
                    var dt = 0.7F
                    var step = -0.1F

                    while (isActive) {
                        dt += step
                        if (dt < 0.2) {
                            dt = 0.2F
                            step = 0.1F
                        }
                        if (dt > 0.7) {
                            dt = 0.7F
                            step = -0.1F
                        }
                        marker.c(dt)
                        delay(50)
                    }
                }
            }
        }
    }

    protected override fun showScene(site: model.Site, scene: model.Scene) {
        // For scene 0 only the camera changes; any marker already highlighted keeps pulsing.
        if (scene.getId() == 0) {
            // Request zoom out to all scene locations
            animateCameraToBounds(200)
        } else {
            // Request zoom into scene latitude, longitude
            var latLng = if (needsCoordinateConversion) {
                // Convert to the map's coordinate system
                convertToLatLng(
                    scene.getLatitude(),
                    scene.getLongitude()
                )
            } else LatLng(scene.getLatitude(), scene.getLongitude())

            // Moves the camera before highlightScene, so it also works when the scene has no
            // marker in markersBySceneId.
            googleMap?.b(z8.b_2.a(latLng), 100, null)
            highlightScene(scene)
        }
    }

    /**
     * Does nothing until updateMyLocation has created the device marker.
     */
    protected override fun moveToMyLocation() {
        googleMap?.let { googleMap->
            myLocationMarker?.let {marker->
                googleMap.b(z8.b_2.a(marker.a()), 200, null)
            }
        }
    }

    protected override fun updateMyLocation(location: Location, heading: Triple<Float, Float, Float>?) {
        // Location of current device
        AppLog.log("SiteMapActivity(Google)", "showMyLocation, $location")

        var myLocation = if (needsCoordinateConversion) {
            // Convert to the map's coordinate system
            convertToLatLng(
                location.latitude,
                location.longitude
            )
        } else LatLng(location.latitude, location.longitude)

        googleMap?.let { googleMap->
            if(myLocationMarker == null) {
                // The icon is picked only when the marker is first created, so a later change in
                // whether a heading is present does not swap it.
                val pointerIcon = when(heading) {
                    null -> getMarkerBitmap(MarkerIcon.MyLocation)
                    else-> getMarkerBitmap(MarkerIcon.MyLocationWithDirection)
                }

                // The marker is only added when the pointer drawable resolves
                if(e.a_2.b(this, 2131165501) != null) {
                    // If the marker is not created here, myLocationMarker stays null and creation
                    // is retried on the next update.
                    myLocationMarker = googleMap.a(
                        b9.d_2()
                            .g0(myLocation)
                            .c0(b9.b_2.a(pointerIcon))
                            .A(0.5F, 0.5F)
                            .h0(999.0F)
                    )
                }
            }

            // Runs on every update, including the one that created the marker.
            myLocationMarker?.let { marker->
                marker.d(myLocation)
            }

            heading?.let {
                updateMyLocationHeading(it)
            }
        }
    }

    protected override fun updateMyLocationHeading(sensorData: Triple<Float, Float, Float>) {
        myLocationMarker?.let { marker->
            var azimuth = eg.a_2.c(sensorData.first).toFloat()
            while (azimuth < 0) azimuth += 360F
            marker.e(azimuth % 360)
        }
    }


    /**
     * Receives the map object; storing it first is what lets the other methods act on the map.
     */
    override fun a0(googleMap: z8.c_2) {
        AppLog.log("SiteMapActivity(Google)", "google map ready")

        this.googleMap = googleMap
        googleMap.let { map ->
            val bSceneImage = getMarkerBitmap(MarkerIcon.Scene)
            val bSceneDisabledImage = getMarkerBitmap(MarkerIcon.SceneDisabled)
            val bSiteImage = getMarkerBitmap(MarkerIcon.Site)

            // Each option object is shared by every scene of its kind, and its position is set
            // through g0 just before each map.a call.
            val siteMarkerImageOptions =
                b9.d_2()
                    .c0(b9.b_2.a(bSiteImage))
                    .h0(1.0F)
                    .A(0.5F, 0.5F)

            val enabledMarkerImageOptions =
                b9.d_2()
                    .c0(b9.b_2.a(bSceneImage))
                    .h0(0.0F)
                    .A(0.5F, 0.5F)

            val disabledMarkerImageOptions =
                b9.d_2()
                    .c0(b9.b_2.a(bSceneDisabledImage))
                    .h0(0.0F)
                    .A(0.5F, 0.5F)

            val boundsBuilder = LatLngBounds.Builder()

            // Show scene markers
            super.getScenes().forEach { scene ->
                var latLng =
                    if (needsCoordinateConversion) {
                        // Convert to the map's coordinate system
                        convertToLatLng(
                            scene.getLatitude(),
                            scene.getLongitude()
                        )
                    } else LatLng(scene.getLatitude(), scene.getLongitude())

                // Every scene widens the bounds, whether or not its marker is added; with no
                // scenes, LatLngBounds.Builder.build has no points and throws.
                boundsBuilder.include(latLng)

                val markerOption = (if (scene.getId() == 0) {
                    siteMarkerImageOptions
                } else {
                    if (scene.isEnabled()) {
                        enabledMarkerImageOptions
                    } else {
                        disabledMarkerImageOptions
                    }
                }).g0(latLng)


                map.a(markerOption)?.let { marker ->
                    // Set marker priority
                    if(scene.getId() == 0) {
                        marker.g(2.0F)
                    } else {
                        if(scene.isEnabled()) {
                            marker.g(1.0F)
                        } else {
                            marker.g(0.0F)
                        }
                    }
                    // This (scene id, enabled) Pair is what highlightScene and onMarkerClick later
                    // cast and read.
                    marker.f(Pair(scene.getId(), scene.isEnabled()))

                    markersBySceneId[scene.getId()] = marker
                }
            }

            // Zoom out to show all scene markers
            bounds = boundsBuilder.build()
            map.c {
                AppLog.log("SiteMapActivity(Google)", "OnMapLoadedCallback")
                animateCameraToBounds(500)

                // The 500 ms wait matches the bounds animation before scene 0 is selected; marker
                // clicks are wired only after that selection, and super.onMapLoaded is called
                // last.
                lifecycleScope.launch(Dispatchers.Main) {
                    delay(500)

                    selectScene(0)

                    map.d(::onMarkerClick)
                    super.onMapLoaded()
                }
            }
        }
    }

    /**
     * Always returns true; a marker without an attached Pair is only logged, and no scene is
     * selected.
     */
    private fun onMarkerClick(marker: b9.c_2): Boolean {
        AppLog.log("SiteMapActivity(Google)", "click marker: " + marker)
        marker.b()?.let {
            val sceneId = (it as Pair<*, *>).first as Int
            AppLog.log("SiteMapActivity(Google)", "onMarkerClick, sceneId:" + sceneId)
            selectScene(sceneId)
        }
        return true
    }
}
