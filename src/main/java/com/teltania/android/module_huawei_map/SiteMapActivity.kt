/*
 * Shows a site's scenes on a Huawei map and tracks the device position on it. onMapContainerReady
 * creates the MapView and requests the map. onMapReady then adds one marker per scene, stores each
 * in markers by scene index, fits the camera to their bounds and sends marker clicks to
 * selectSceneAt. Selecting a scene either refits the bounds or pans to one marker, and
 * onSceneSelected then raises and animates that marker. Location updates create or move
 * myLocationMarker and rotate it from sensor data; most map-dependent methods do nothing until
 * onMapReady has set map.
 */
package com.teltania.android.module_huawei_map

import android.location.Location
import android.os.Bundle
import android.widget.RelativeLayout
import c0.CoordinateConverter
import c0.MarkerAnimationListener
import cf.AngleUtils
import com.huawei.hms.maps.CameraUpdate
import com.huawei.hms.maps.CameraUpdateFactory
import com.huawei.hms.maps.HuaweiMap
import com.huawei.hms.maps.MapView
import com.huawei.hms.maps.MapsInitializer
import com.huawei.hms.maps.OnMapReadyCallback
import com.huawei.hms.maps.model.BitmapDescriptorFactory
import com.huawei.hms.maps.model.LatLng
import com.huawei.hms.maps.model.LatLngBounds
import com.huawei.hms.maps.model.Marker
import com.huawei.hms.maps.model.MarkerOptions
import com.huawei.hms.maps.model.animation.Animation
import com.huawei.hms.maps.model.animation.ScaleAnimation
import com.teltania.android.app_core.map.AbstractSiteMapActivity2
import com.teltania.android.app_core.site.model.Scene
import com.teltania.android.app_core.site.model.Site
import java.util.Hashtable
import ne.u_2
import uc.AppLogger

class SiteMapActivity: AbstractSiteMapActivity2(),OnMapReadyCallback {
    var map: HuaweiMap? = null
    var mapView: MapView? = null
    var highlightedMarker: Marker? = null
    /**
     * Keyed by scene index, so a later scene with the same index replaces the earlier entry; the
     * value is null if the map was null when markers were built.
     */
    val markers = Hashtable<Int, Marker?>()
    /**
     * Null until onMapReady, where it collects every scene position so both the first camera move
     * and a scene 0 selection can fit them all.
     */
    var boundsBuilder: LatLngBounds.Builder? = null

    var myLocationMarker: Marker? = null

    override fun onSiteSceneSelected(site: Site, scene: Scene) {
        if (this.map == null) {
            return
        }
        if (scene.getSceneIndex() == 0) {
            if (this.map != null) {
                // Scene 0 shows the whole site: the camera fits all scene positions with 100 px
                // padding.
                val cu: CameraUpdate = CameraUpdateFactory.newLatLngBounds(boundsBuilder?.build(), 100)
                map?.animateCamera(cu)
            }
        } else {
            // Other scenes only pan to their marker and keep the current zoom; a scene with no
            // stored marker skips the move but is still highlighted below.
            markers.get(scene.getSceneIndex())?.let {marker ->
                map?.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()))
            }
        }
        onSceneSelected(scene)
    }

    override fun onRecenterRequested() {
        map?.let { map ->
            myLocationMarker?.let { myLocationMarker ->
                map.animateCamera(CameraUpdateFactory.newLatLng(myLocationMarker.getPosition()));
            }
        }
    }

    override fun updateLocationMarker(location: Location, sensorData: u_2<*, *>?) {
        AppLogger.info("SiteMapActivity(HW)", "updateMyLocation:" + location)
        map?.let { map ->
            val orignData = CoordinateConverter.convert(location.latitude, location.longitude)

            // The converted pair is read as latitude at index 0 and longitude at index 1.
            val point = LatLng(orignData[0], orignData[1])
            if (myLocationMarker == null) { // 如果为本地定位需要先绘制一个Marker实例，之后通过Marker实例的setPosition方法进行位置更新
                // The icon is picked only when the marker is first created, so a marker made
                // without sensor data keeps the plain icon on later updates.
                var bitmap = if(sensorData==null){
                    createMarkerBitmap(MarkerType.MyLocation)
                }else{
                    createMarkerBitmap(MarkerType.MyLocationWithDirection)
                }
                // zIndex 20 keeps the location marker above every scene marker, including the
                // highlighted one at 10.
                val hms_markerOpt = MarkerOptions()
                    .position(point)
                    .anchorMarker(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                    .zIndex(20f)
                myLocationMarker = map.addMarker(hms_markerOpt) as Marker

                AppLogger.info("SiteMapActivity(HW)", "updateMyLocation, marker add")
            } else { // 直接更新Marker的位置
                myLocationMarker?.position = point
                AppLogger.info("SiteMapActivity(HW)", "updateMyLocation, marker update")
            }

            // Rotation is refreshed only when sensor data comes with the fix.
            sensorData?.let {
                updateCameraPosition(it)
            }
        }
    }

    override fun updateCameraPosition(sensorData: u_2<*, *>) {
        if(map==null) {
            return
        }
        // With no location marker there is nothing to rotate, so headings that arrive before the
        // first fix are dropped.
        if(myLocationMarker==null){
            return
        }

        var direction = (sensorData.a() as Number).toFloat()
        direction = AngleUtils.normalize(direction)
        // 把负的方向角加上360度，转正
        while (direction < 0) {
            direction += 360
        }

        myLocationMarker?.let {
            // Example: -90 becomes 270 in the loop, and 450 skips the loop and becomes 90 here, so
            // the rotation lands in [0, 360).
            it.rotation = direction % 360
        }
    }

    /**
     * Each lifecycle callback forwards to mapView, which stays null until onMapContainerReady
     * runs.
     */
    override fun onDestroy() {
        super.onDestroy()
        mapView?.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView?.onLowMemory()
    }

    override fun onMapReady(huaweiMap: HuaweiMap?) {
        map = huaweiMap
        if (null != map) {
            // The activity draws its own location marker instead of the built-in location layer.
            map?.setMyLocationEnabled(false)
        }

        boundsBuilder = LatLngBounds.Builder()
        val destbmp = createMarkerBitmap(MarkerType.Scene)
        val destbmpDisabled = createMarkerBitmap(MarkerType.SceneDisabled)
        val sitebmp = createMarkerBitmap(MarkerType.Site)
        // One scale animation, 1.0 to 1.3 over 500 ms with one repeat, is shared by every marker
        // and played by onSceneSelected on the highlighted one.
        val scaleAnimation: Animation = ScaleAnimation(1.0f, 1.3f, 1.0f, 1.3f)
        scaleAnimation.setRepeatCount(1)
        scaleAnimation.setDuration(500)
        scaleAnimation.setFillMode(1)
        scaleAnimation.setAnimationListener(MarkerAnimationListener(this))
        for (scene in getScenes()) {
            var marker: Marker? = null

            val orignData = CoordinateConverter.convert(scene.getLatitude(), scene.getLongitude())
            val destCoord = LatLng(orignData[0], orignData[1])
            boundsBuilder?.include(destCoord)

            // zIndex ranks the markers: site 2, enabled scene 1, disabled scene 0.
            if (scene.getSceneIndex() == 0) { // 场馆的序号为0
                map?.let {
                    val option = MarkerOptions()
                        .position(destCoord)
                        .anchorMarker(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromBitmap(sitebmp))
                        .zIndex(2f)
                    marker = it.addMarker(option)
                }
            } else {
                map?.let {
                    val option = MarkerOptions()
                        .position(destCoord)
                        .anchorMarker(0.5f, 0.5f)

                    if(scene.isEnabled()){
                        option.icon(BitmapDescriptorFactory.fromBitmap(destbmp))
                            .zIndex(1f)
                    }else{
                        option.icon(BitmapDescriptorFactory.fromBitmap(destbmpDisabled))
                            .zIndex(0f)
                    }
                    marker = it.addMarker(option)
                }
            }
            // The click listener and onSceneSelected read this tag back to find the scene and its
            // resting zIndex.
            marker?.setTag(scene)
            marker?.setAnimation(scaleAnimation)
            markers.put(scene.getSceneIndex(), marker) //保存在Hashtable中

            onMapReady2()
        }

        //自动调整Viewport，也就是镜头位置、可视化区域范围等
        var cu: CameraUpdate = CameraUpdateFactory.newLatLngBounds(boundsBuilder?.build(), 100)
        // moveCamera jumps to the initial view without animation.
        map?.moveCamera(cu)

        //【设置Marker点击事件】
        map?.setOnMarkerClickListener { marker:Marker ->
            val scene = marker.getTag() as? Scene ?: return@setOnMarkerClickListener true
            selectSceneAt(scene.getSceneIndex())

            true
        }
    }

    override fun onPause() {
        super.onPause()
        mapView?.onPause()
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The map view's state goes into a nested bundle under the key onMapContainerReady reads
        // back, and an existing one is reused.
        var mapViewBundle = outState.getBundle("MapViewBundleKey")
        if (mapViewBundle == null) {
            mapViewBundle = Bundle()
            outState.putBundle("MapViewBundleKey", mapViewBundle)
        }
        mapView?.onSaveInstanceState(mapViewBundle)
    }

    override fun onStart() {
        super.onStart()
        mapView?.onStart()
    }

    override fun onStop() {
        super.onStop()
        mapView?.onStop()
    }

    override fun onSceneSelected(scene: Scene) {
        AppLogger.info("SiteMapActivity(HW)", "highlightScene: " + scene.getSceneIndex())
        // The previous highlight returns to the zIndex onMapReady gave it, worked out from its
        // tag: 2 for scene 0, 1 if enabled, otherwise 0.
        highlightedMarker?.let { h ->
            h.getTag()?.let { tag ->
                val tagScene = tag as Scene
                if (tagScene.getSceneIndex() == 0) {
                    h.setZIndex(2f)
                } else if(tagScene.isEnabled()){
                    h.setZIndex(1f)
                }else{
                    h.setZIndex(0f)
                }
            }

            highlightedMarker = null
        }

        // At 10 the chosen marker sits above all scene markers but below the location marker at
        // 20; reselecting the same scene restores it and then raises it again.
        markers.get(scene.getSceneIndex())?.let {
            it.setZIndex(10f)
            highlightedMarker = it
        }

        // If the scene has no marker, highlightedMarker is already null here and nothing animates.
        highlightedMarker?.let {
            it.startAnimation()
        }
    }


    override fun onMapContainerReady(savedInstanceState: Bundle?, layoutMapContainer: RelativeLayout) {
        MapsInitializer.initialize(this)
        val mapView = MapView(this)
        val mapViewBundle = savedInstanceState?.getBundle("MapViewBundleKey")
        mapView.onCreate(mapViewBundle)
        // Index 0 places the map beneath any views already in the container, filling it.
        layoutMapContainer.addView(mapView, 0, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))
        this@SiteMapActivity.mapView = mapView
        // The map arrives later through onMapReady, and map stays null until then.
        mapView.getMapAsync(this@SiteMapActivity)
    }
}
