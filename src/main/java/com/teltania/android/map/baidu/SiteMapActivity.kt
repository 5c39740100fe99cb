/*
 * Shows a site and its scenes on a Baidu map view, moves the camera to a chosen scene, and tracks
 * the user's own position. initMapView initializes the map SDK once per process, converts each
 * scene's GPS position into the map's coordinate system, and adds one marker per scene id while
 * building a bounds box around all of them. Once the map has loaded, it fits the bounds, and 400
 * ms later it selects scene 0, installs the marker click handler and reports readiness.
 * moveToScene and highlightScene look markers up by scene id, and highlightScene pulses the chosen
 * marker's scale in a coroutine. Location updates create or move a separate marker and rotate it
 * from sensor data, while lifecycle calls are forwarded to the map view.
 */
package com.teltania.android.map.baidu

import android.location.Location
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.lifecycle.lifecycleScope
import com.baidu.mapapi.CoordType
import com.baidu.mapapi.SDKInitializer
import com.baidu.mapapi.common.BaiduMapSDKException
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.Overlay
import com.baidu.mapapi.map.TextureMapView
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.model.LatLngBounds
import com.baidu.mapapi.utils.CoordinateConverter
import com.teltania.android.app_core.map.AbstractSiteMapActivity2
import com.teltania.android.app_core.site.model.Scene
import com.teltania.android.app_core.site.model.Site
import gd.q_2
import logging.Logger
import java.util.Hashtable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SiteMapActivity : AbstractSiteMapActivity2() {

    /**
     * Keyed by scene id, where id 0 is the site itself. If two scenes share an id, the later
     * marker replaces the earlier one here.
     */
    private val markers = Hashtable<Int, Overlay>()

    private var highlightedMarker: Marker? = null
    private var highlightJob: Job? = null
    private var mapView: TextureMapView? = null

    /**
     * Holds every converted scene position, so the camera can fit the whole site.
     */
    private var boundsBuilder: LatLngBounds.Builder? = null

    private var myLocationMarker: Marker? = null

    /**
     * Fits the bounds into an area 90% as wide and 50% as tall as the view; a 1080x1920 view gives
     * 972x960. Duration is in milliseconds.
     */
    private fun animateToBounds(duration: Int) {
        mapView?.let {
            val mapStatus = MapStatusUpdateFactory.newLatLngBounds(
                boundsBuilder?.let { builder ->
                    builder.build()
                },
                (it.width * 0.9).toInt(),
                (it.height * 0.5).toInt()
            )
            it.map.animateMapStatus(mapStatus, duration)
        }
    }

    override fun highlightScene(scene: Scene) {
        Logger.debug("SiteMapActivity(Baidu)", "highlightScene")
        // 取消上一个高亮的动画，并恢复绘制层级
        highlightedMarker?.let {
            it.setScale(1F)
            it.extraInfo?.let { bundle ->
                if (bundle.getInt("SCENE_ID") == 0) {
                    it.setZIndex(2)
                } else if (bundle.getBoolean("ENABLED")) {
                    it.setZIndex(1)
                } else {
                    it.setZIndex(0)
                }
            }
            highlightedMarker = null
        }
        // 提高绘制层级，并做动画
        markers[scene.getId()]?.let {
            val marker = it as Marker
            marker.setZIndex(10)
            highlightedMarker = marker
        }

        // Cancelling first ensures that only one loop drives a marker's scale at a time.
        highlightJob?.run {
            cancel()
            highlightJob = null
        }
        highlightedMarker?.let { marker ->
            highlightJob = lifecycleScope.launch(Dispatchers.Main) {
                // Scale moves by 0.1 every 60 ms: 1.1, 1.2, then 1.3 is clamped back to 1.2 and
                // the direction flips, down to 0.8. Each extreme therefore holds for two frames.
                var value = 1F
                var direction = 0.1F
                val upperBound = 1.2F
                val lowerBound = 0.8F
                // The loop ends when the job is cancelled by the next highlight or when the
                // activity's lifecycle scope ends.
                while (isActive) {
                    value += direction
                    if (value < lowerBound) {
                        value = lowerBound
                        direction = 0.1F
                    } else if (value > upperBound) {
                        value = upperBound
                        direction = -0.1F
                    }
                    marker.setScale(value)
                    delay(60)
                }
            }
        }
    }

    override fun initMapView(bundle: Bundle?, layoutMapContainer: RelativeLayout) {
        Logger.debug("SiteMapActivity(Baidu)", "initMapView")
        // The flag lives in the companion object, so SDK setup runs once per process and not once
        // per activity instance.
        if (!sdkInitialized) {
            Logger.debug("SiteMapActivity(Baidu)", "SDKInitializer.setAgreePrivacy")
            SDKInitializer.setAgreePrivacy(applicationContext, true)
            try {
                Logger.debug("SiteMapActivity(Baidu)", "SDKInitializer.initialize")
                SDKInitializer.initialize(applicationContext)
            } catch (e: BaiduMapSDKException) {
                // A failed initialize is only logged. The flag is still set below, so later
                // activities do not retry.
                Logger.error("SiteMapActivity(Baidu)", "baidu sdk init failed", e)
            }
            Logger.debug("SiteMapActivity(Baidu)", "SDKInitializer.initialize done")
            // Map positions are then read as BD09LL, which is why each GPS position below is
            // converted before use.
            SDKInitializer.setCoordType(CoordType.BD09LL)
            sdkInitialized = true
        }
        val mapView = TextureMapView(this)

        // 标号图标
        val sceneMarkerBitmap =
            getMarkerBitmap(AbstractSiteMapActivity2.MarkerType.Scene)

        val sceneDisabledMarkerBitmap =
            getMarkerBitmap(AbstractSiteMapActivity2.MarkerType.SceneDisabled)
        val siteMarkerBitmap = getMarkerBitmap(AbstractSiteMapActivity2.MarkerType.Site)


        val builder = LatLngBounds.Builder()
        var siteLocation: LatLng? = null
        // 添加标记
        super.getScenes().forEach {

            val baiduLocation = LatLng(it.getLatitude(), it.getLongitude())
            val convertedLatLng =
                CoordinateConverter().from(CoordinateConverter.CoordType.GPS).coord(baiduLocation)
                    .convert()
            builder.include(convertedLatLng)
            val marker: Overlay
            // The site marker (id 0) sits above the scene markers, and its position becomes the
            // initial camera centre.
            if (it.getId() == 0) {
                val option = MarkerOptions().position(convertedLatLng).anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromBitmap(siteMarkerBitmap)).zIndex(2)
                marker = mapView.map.addOverlay(option) as Marker
                siteLocation = convertedLatLng
            } else {
                val option = MarkerOptions().position(convertedLatLng).anchor(0.5f, 0.5f)
                if (it.isEnabled()) {
                    option.icon(BitmapDescriptorFactory.fromBitmap(sceneMarkerBitmap)).zIndex(1)
                } else {
                    option.icon(BitmapDescriptorFactory.fromBitmap(sceneDisabledMarkerBitmap))
                        .zIndex(0)
                }
                marker = mapView.map.addOverlay(option) as Marker
            }
            // highlightScene reads SCENE_ID and ENABLED to restore z-order, and the click handler
            // reads SCENE_ID. The site is always stored as enabled.
            val markerInfo = Bundle()
            markerInfo.putInt("SCENE_ID", it.getId())
            if (it.getId() == 0) {
                markerInfo.putBoolean("ENABLED", true)
            } else {
                markerInfo.putBoolean("ENABLED", it.isEnabled())
            }
            marker.setExtraInfo(markerInfo)
            markers[it.getId()] = marker
        }
        boundsBuilder = builder
        mapView.map.setOnMapLoadedCallback {
            Logger.debug("SiteMapActivity(Baidu)", "onMapLoaded")
            animateToBounds(400)

            // The 400 ms wait matches the bounds animation, so selection and clicks start only
            // after the camera has settled.
            lifecycleScope.launch(Dispatchers.Main) {
                delay(400)
                selectScene(0)
                mapView.map.setOnMarkerClickListener {
                    // Returning true consumes every marker click, including clicks on markers
                    // without extra info, such as the location marker, which select nothing.
                    it.getExtraInfo()?.let { markerInfo ->
                        val sceneId = markerInfo.getInt("SCENE_ID", 0)
                        selectScene(sceneId)

                    }
                    true
                }
                super.onMapReady()
            }
        }
        // Before the map loads, it is centred on the site at zoom level 1, and animateToBounds
        // then zooms in. With no id 0 scene, this step is skipped.
        siteLocation?.let {
            mapView.map.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(it, 1f))
        }
        // Index 0 places the map beneath the container's other children.
        layoutMapContainer.addView(
            mapView,
            0,
            RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        // Hides the map view's second child, but only when it is an ImageView.
        if (mapView.childCount > 1) {
            val child = mapView.getChildAt(1)
            if (child is ImageView) {
                child.visibility = View.INVISIBLE
            }
        }
        mapView.showZoomControls(false)

        this.mapView = mapView
    }

    override fun moveToScene(site: Site, scene: Scene) {
        mapView?.let { mapView ->
            if (scene.getId() == 0) {
                // Scene id 0 stands for the whole site, so the camera fits all markers instead of
                // centring on one.
                animateToBounds(200)
            } else {
                // For an unknown id, the camera stays where it is, yet highlightScene still runs.
                markers[scene.getId()]?.let {
                    val marker = it as Marker
                    mapView.map.animateMapStatus(
                        MapStatusUpdateFactory.newLatLng(marker.position),
                        200
                    )
                }
            }
            highlightScene(scene)
        }
    }

    override fun moveToMyLocation() {
        // Does nothing until the first location update has created the marker.
        mapView?.let { mapView ->
            myLocationMarker?.let {
                mapView.map.animateMapStatus(
                    MapStatusUpdateFactory.newLatLng(it.position),
                    200
                )
            }

        }
    }


    override fun updateMyLocation(location: Location, sensorData: q_2<Float, Float>?) {
        mapView?.let {
            val baiduLocation = LatLng(location.latitude, location.longitude)
            val convertedLatLng =
                CoordinateConverter().from(CoordinateConverter.CoordType.GPS).coord(baiduLocation)
                    .convert()
            // The icon is chosen only when the marker is first created. Later calls just move it,
            // even if sensor data becomes available or stops.
            if (myLocationMarker == null) {
                val myLocationBitmap = if (sensorData != null) {
                    getMarkerBitmap(AbstractSiteMapActivity2.MarkerType.MyLocationWithDirection)
                } else {
                    getMarkerBitmap(AbstractSiteMapActivity2.MarkerType.MyLocation)
                }
                val option = MarkerOptions().position(convertedLatLng).anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromBitmap(myLocationBitmap)).zIndex(20)
                myLocationMarker = it.map.addOverlay(option) as Marker
            } else {
                myLocationMarker!!.position = convertedLatLng
            }
            if (sensorData != null) {
                updateMyLocationDirection(sensorData)
            }
        }
    }

    override fun updateMyLocationDirection(sensorData: q_2<Float, Float>) {
        mapView?.let {
            myLocationMarker?.let {
                var angle = vd.a_2.c(sensorData.a().toFloat())
                // Adds 360 until the angle is non-negative, so -450 becomes -90 and then 270.
                while (angle < 0) {
                    angle += 360F
                }
                // The rotation is negated; 270 gives -270, and % 360 keeps its size below a full
                // turn.
                it.setRotate(-(angle.toFloat() % 360))
            }
        }
    }

    override fun onDestroy() {
        // Lifecycle events reach the map view before the base activity handles them.
        mapView?.let { it.onDestroy() }
        super.onDestroy()
    }

    override fun onPause() {
        mapView?.let { it.onPause() }
        super.onPause()
    }

    override fun onResume() {
        mapView?.let { it.onResume() }
        super.onResume()
    }




    companion object{
        private var sdkInitialized = false
    }
}
