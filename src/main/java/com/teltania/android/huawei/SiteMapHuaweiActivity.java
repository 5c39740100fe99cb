/*
 * Shows a site and its scenes as markers on an HMS map. onCreate builds five marker styles from
 * resources at two sizes and shows a loading dialog. setupMapView adds a MapView to the layout
 * and, 200 ms later, creates it and requests the map, only then storing it in mapView. onMapReady
 * adds a marker for each scene, fits the camera to their bounds, selects scene 0 and closes the
 * dialog. Taps and onSceneClicked swap a scene's normal marker for a selected-style one, so at
 * most one selected marker shows and any hidden marker is put back.
 */
package com.teltania.android.huawei;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.huawei.hms.maps.CameraUpdate;
import com.huawei.hms.maps.CameraUpdateFactory;
import com.huawei.hms.maps.HuaweiMap;
import com.huawei.hms.maps.HuaweiMapOptions;
import com.huawei.hms.maps.MapView;
import com.huawei.hms.maps.OnMapReadyCallback;
import com.huawei.hms.maps.model.BitmapDescriptor;
import com.huawei.hms.maps.model.BitmapDescriptorFactory;
import com.huawei.hms.maps.model.CameraPosition;
import com.huawei.hms.maps.model.LatLng;
import com.huawei.hms.maps.model.LatLngBounds;
import com.huawei.hms.maps.model.Marker;
import com.huawei.hms.maps.model.MarkerOptions;
import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.location.CoordinateBounds;
import com.teltania.android.app_core.map.AbstractSiteMapActivity;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.util.DensityUtils;
import com.teltania.android.app_core.util.Logger;

import java.util.ArrayList;

public class SiteMapHuaweiActivity extends AbstractSiteMapActivity implements OnMapReadyCallback {
    /**
     * Small size is for the selected-scene, scene and disabled-scene styles; the large size is for
     * both site styles.
     */
    private static int SMALL_MARKER_SIZE_DP = 25;
    private static int LARGE_MARKER_SIZE_DP = 30;
    HuaweiMap huaweiMap = null;
    MapView mapView = null;
    /**
     * Bounds of all scenes with a southern margin; null until onMapReady, and until then
     * onSceneRequested zooms straight to the scene.
     */
    LatLngBounds siteBounds = null;
    /**
     * The single selected-style marker; it is removed and replaced on each onSceneClicked.
     */
    Marker selectedMarker = null;
    /**
     * Scene whose normal marker was removed on tap; it is added back when a different scene gets
     * selected.
     */
    Scene highlightedScene = null;

    /**
     * Each options object is shared and mutated: callers set the position right before addMarker,
     * so the previous position stays on it in between.
     */
    MarkerOptions siteMarkerOptions; // marker for unselected site
    MarkerOptions selectedSiteMarkerOptions; // marker for selected site
    MarkerOptions sceneMarkerOptions; // marker for enabled scene
    MarkerOptions disabledSceneMarkerOptions; // marker for disabled scene
    MarkerOptions selectedSceneMarkerOptions; // marker for selected scene

    ProgressDialog loadingDialog;

    /**
     * Scene id 0 uses the site style; other scenes use the enabled or disabled style. The scene is
     * stored as the marker tag so that a click can recover it.
     */
    private void addSceneMarker(Scene scene) {
        MarkerOptions options;
        if (scene.getId() == 0) {
            options = siteMarkerOptions;
        } else if (scene.isEnabled()) {
            options = sceneMarkerOptions;
        } else {
            options = disabledSceneMarkerOptions;
        }
        options.position(new LatLng(scene.getLatitude(), scene.getLongitude()));
        Marker marker = huaweiMap.addMarker(options);
        marker.setTag(scene);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int sizePx = DensityUtils.dpToPx(SMALL_MARKER_SIZE_DP);
        Bitmap mBitmap  = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_site_marker);
        BitmapDescriptor mBitmapDescriptor =
                BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(mBitmap, sizePx, sizePx, false));
        // The decoded source is recycled once a scaled copy exists; the false filter flag scales
        // without bilinear filtering.
        mBitmap.recycle();
        // An anchor of 0.5, 0.5 centres the icon on its position.
        selectedSceneMarkerOptions = new MarkerOptions().icon(mBitmapDescriptor).anchor(0.5f, 0.5f);

        mBitmap  = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_site);
        mBitmapDescriptor =
                BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(mBitmap, sizePx, sizePx, false));
        mBitmap.recycle();
        sceneMarkerOptions = new MarkerOptions().icon(mBitmapDescriptor).anchor(0.5f, 0.5f);

        mBitmap  = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_scene_marker);
        mBitmapDescriptor =
                BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(mBitmap, sizePx, sizePx, false));
        mBitmap.recycle();
        disabledSceneMarkerOptions = new MarkerOptions().icon(mBitmapDescriptor).anchor(0.5f, 0.5f);

        // Both site styles use the same icon at the larger size.
        sizePx = DensityUtils.dpToPx(LARGE_MARKER_SIZE_DP);
        mBitmap  = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_site_marker);
        mBitmapDescriptor =
                BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(mBitmap, sizePx, sizePx, false));
        mBitmap.recycle();
        selectedSiteMarkerOptions = new MarkerOptions().icon(mBitmapDescriptor).anchor(0.5f, 0.5f);

        mBitmap  = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_site_marker);
        mBitmapDescriptor =
                BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(mBitmap, sizePx, sizePx, false));
        mBitmap.recycle();
        siteMarkerOptions = new MarkerOptions().icon(mBitmapDescriptor).anchor(0.5f, 0.5f);

        // Indeterminate dialog that stays up until onMapReady dismisses it.
        loadingDialog = ProgressDialog.show(this, "", "地图加载中， 请稍后...", true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mapView stays null until the delayed setup runs, so this and every other lifecycle
        // forward checks it first.
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onMapReady(HuaweiMap map) {
        Logger.info("SiteMapHuaweiActivity", "onMapReady");
        huaweiMap = map;
        huaweiMap.setMyLocationEnabled(true);
        huaweiMap.getUiSettings().setMyLocationButtonEnabled(false);
        huaweiMap.setOnMarkerClickListener(new HuaweiMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Only markers tagged with a Scene react; every marker added here carries one.
                if (marker.getTag() instanceof Scene) {
                    // showScene reaches onSceneClicked, which puts the previous highlighted
                    // scene's marker back.
                    Scene scene = (Scene)marker.getTag();
                    showScene(scene);
                    highlightedScene = scene ;
                    // hide the selected marker
                    marker.remove();
                }
                // Returning false leaves the click unconsumed, so the map's default marker
                // handling also runs.
                return false;
            }
        });

        CoordinateBounds bounds = new CoordinateBounds();
        // scenes comes from the superclass; each scene widens the bounds and gets its marker.
        for(Scene scene: scenes) {
            bounds.include(scene.getLatitude(),  scene.getLongitude());
            addSceneMarker(scene);
        }
        // Only the minimum latitude moves, by 0.006 degrees, so the box extends south: scenes
        // between latitudes 30.000 and 30.010 give a box from 29.994 to 30.010.
        siteBounds = new LatLngBounds(new LatLng(bounds.getMinLat() - 0.006, bounds.getMinLng()), new LatLng(bounds.getMaxLat(), bounds.getMaxLng()));
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(siteBounds, 100);
        huaweiMap.moveCamera(cameraUpdate);

        // Starts with scene 0, the one drawn in the site style, selected.
        showSceneById(0);

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        // The map is paused before super, the reverse of the order in onStart and onResume.
        if(mapView != null) {
            mapView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            // Map state is kept in its own bundle under this key, and setupMapView reads it back
            // from there.
            Bundle mapViewBundle = outState.getBundle("MapViewBundleKey");
            if (mapViewBundle == null) {
                mapViewBundle = new Bundle();
                outState.putBundle("MapViewBundleKey", mapViewBundle);
            }
            mapView.onSaveInstanceState(mapViewBundle);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mapView != null) {
            mapView.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mapView != null) {
            mapView.onStop();
        }
    }
    @Override
    protected void onSceneClicked(Scene scene) {
        // Removing the old selected marker first keeps at most one on the map.
        if (selectedMarker != null) {
            selectedMarker.remove();
        }
        // Puts back the normal marker of a previously tapped scene; when the same scene is
        // selected again it stays hidden under the new selected marker.
        if (highlightedScene != null && highlightedScene != scene) {
            addSceneMarker(highlightedScene);
            highlightedScene = null;
        }
        MarkerOptions options;
        // for site marker, show as selected
        if (scene.getId() == 0) {
            options = selectedSiteMarkerOptions;
        } else {
            options = selectedSceneMarkerOptions ;
        }
        options.position(new LatLng(scene.getLatitude(), scene.getLongitude()));
        Marker marker = huaweiMap.addMarker(options);
        marker.setTag(scene);
        selectedMarker = marker;
    }

    @Override
    protected void setupMapView(Bundle savedInstanceState, RelativeLayout layout) {
        Bundle mapViewBundle = null;
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle("MapViewBundleKey");
        }
        // Initial camera at the first scene, or at 0,0 when there are none, with zoom 1 and tilt
        // 20; onMapReady then fits it to all scenes.
        CameraPosition.Builder builder = CameraPosition.builder();
        ArrayList<Scene> scenes = this.scenes;
        if (scenes!=null && scenes.size()> 0) {
            Scene firstScene = this.scenes.get(0);
            builder.target(new LatLng(firstScene.getLatitude(), firstScene.getLongitude())).zoom(1).bearing(0).tilt(20);
        } else {
            builder.target(new LatLng(0.00, 0.00)).zoom(1).bearing(0).tilt(20);
        }
        CameraPosition cameraPosition = builder.build();

        HuaweiMapOptions huaweiMapOptions = new HuaweiMapOptions();
        huaweiMapOptions.compassEnabled(true);
        huaweiMapOptions.zoomControlsEnabled(true);
        huaweiMapOptions.scrollGesturesEnabled(true);
        huaweiMapOptions.zoomGesturesEnabled(true);
        huaweiMapOptions.camera(cameraPosition);
        final MapView a = new MapView(this, huaweiMapOptions);
        final Bundle savedMapState = mapViewBundle;
        // Index 0 places the map beneath the layout's other children; -1 for both sizes is
        // MATCH_PARENT.
        layout.addView(a, 0, new RelativeLayout.LayoutParams(-1,-1));

        // Creating the view and requesting the map are deferred by 200 ms; before then mapView is
        // null, so lifecycle calls skip it and a state save stores no map state.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                a.onCreate(savedMapState);
                a.getMapAsync(SiteMapHuaweiActivity.this);
                mapView = a;
            }
        }, 200);
    }

    @Override
    protected void locateMe() {
        // Does nothing until the map is ready, and does not move the camera when no location is
        // known yet.
        if (huaweiMap == null) return;

        Location myLocation = AppContext.getInstance().getSyncManager().getLatestLocation();
        if (myLocation != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
            huaweiMap.animateCamera(cameraUpdate);
        }

    }

    @Override
    protected void onSceneRequested(Site site, Scene scene) {
        // Scene 0 fits the whole site with 100 px padding once the bounds exist; any other scene,
        // or scene 0 before that, animates to the scene's position at zoom 29.
        if (scene.getId() == 0 && siteBounds != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(siteBounds, 100);
            huaweiMap.animateCamera(cameraUpdate);
        } else {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(scene.getLatitude(), scene.getLongitude()), 29);
            huaweiMap.animateCamera(cameraUpdate);
        }
    }

}
