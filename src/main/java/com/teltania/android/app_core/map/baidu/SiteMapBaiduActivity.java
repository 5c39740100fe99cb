/*
 * Shows a site and its scenes as Baidu map markers and keeps one of them highlighted with a
 * blinking overlay. onCreate builds the shared marker styles, converts each scene's GPS position
 * to the map's coordinate type, adds one marker per scene keyed by id in markers, and collects
 * every position in boundsBuilder. Scene id 0 is the site itself: it gets a larger icon, is added
 * after the scenes, and requesting it fits the camera to all markers instead of zooming to one.
 * The base class drives selection through onSceneRequested and onSceneClicked, which move the
 * camera and swap the selection overlays, while an optional location client feeds the device
 * position into the map.
 */
package com.teltania.android.app_core.map.baidu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.CoordType;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.animation.AlphaAnimation;
import com.baidu.mapapi.animation.Animation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.map.AbstractSiteMapActivity;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.util.DensityUtils;
import com.teltania.android.app_core.util.Logger;

import java.util.Hashtable;

public class SiteMapBaiduActivity extends AbstractSiteMapActivity {
	/**
	 * Marker icon edge in dp for scene markers and the normal highlight; the site marker and its
	 * highlight use highlightSize instead.
	 */
	private static int markerSize = 25;
	private static int highlightSize = 30;
	MapView mapView;
	MarkerOptions siteMarkerOptions;
	MarkerOptions sceneMarkerOptions;
	MarkerOptions disabledSceneMarkerOptions = null;
	/**
	 * Scene id to map marker, filled once in onCreate, with the site marker stored under id 0; a
	 * later scene with a repeated id replaces the earlier entry.
	 */
	Hashtable<Integer, Marker> markers = new Hashtable<Integer, Marker>();
	/**
	 * Holds every converted scene position; onMapLoaded and onSceneRequested build it to fit the
	 * camera to all markers at once.
	 */
	LatLngBounds.Builder boundsBuilder = null;
	boolean firstLoad = true;
	MarkerOptions largeHighlightOptions = null;
	AlphaAnimation alphaAnimation;
	MarkerOptions highlightOptions = null;
	/**
	 * selectedMarker and highlightMarker are the extra overlays stacked on the chosen marker;
	 * onSceneClicked removes them before adding new ones.
	 */
	Marker selectedMarker = null;
	Marker highlightMarker = null;
	LocationClient locationClient;
	/**
	 * Static, so the Baidu SDK is initialized once per process rather than once per activity
	 * instance.
	 */
	private static boolean sdkInitialized = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate so the SDK is ready before any MapView is built; BD09LL here
		// matches the bd09ll type the location client requests.
		if (!sdkInitialized) {
			SDKInitializer.initialize(AppContext.getInstance().getApp());
			SDKInitializer.setCoordType(CoordType.BD09LL);
			sdkInitialized = true;
		}
		
		super.onCreate(savedInstanceState);
		
		// One pixel size serves the normal highlight and both scene icons; each source bitmap is
		// recycled once its scaled copy is wrapped in a descriptor.
		int newSize = DensityUtils.dpToPx(markerSize);
		Bitmap marker0 = BitmapFactory.decodeResource(getResources(), R.drawable.marker_highlight);
		Bitmap scaledMarker0 = Bitmap.createScaledBitmap(marker0, newSize, newSize, false);
		BitmapDescriptor marker0d = BitmapDescriptorFactory.fromBitmap(scaledMarker0);
		marker0.recycle();
		highlightOptions = new MarkerOptions().anchor(0.5f, 0.5f).icon(marker0d);
		
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.marker_scene);
		Bitmap bm = Bitmap.createScaledBitmap(bitmap, newSize, newSize, false);
		BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bm);
		bitmap.recycle();
		sceneMarkerOptions = new MarkerOptions().anchor(0.5f, 0.5f).icon(icon);
		
		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.marker_scene_disabled);
		bm = Bitmap.createScaledBitmap(bitmap, newSize, newSize, false);
		icon = BitmapDescriptorFactory.fromBitmap(bm);
		bitmap.recycle();
		disabledSceneMarkerOptions = new MarkerOptions().anchor(0.5f, 0.5f).icon(icon);
		
		int largeSize = DensityUtils.dpToPx(highlightSize);
		Bitmap bitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.marker_highlight);
		Bitmap bm1 = Bitmap.createScaledBitmap(bitmap1, largeSize, largeSize, false);
		BitmapDescriptor icon1 = BitmapDescriptorFactory.fromBitmap(bm1);
		bitmap1.recycle();
		largeHighlightOptions = new MarkerOptions().anchor(0.5f, 0.5f).icon(icon1);
		// Fades the highlight from transparent to 0.8 alpha over 500 ms and back, repeating
		// without end, so one blink cycle takes 1 s.
		alphaAnimation =new AlphaAnimation(0f,0.8f);
	    alphaAnimation.setRepeatCount(-1);
	    alphaAnimation.setRepeatMode(Animation.RepeatMode.REVERSE);
	    alphaAnimation.setDuration(500);
		
		boundsBuilder = new LatLngBounds.Builder();
		// Scene coordinates are GPS values and are converted first, so bounds and markers share
		// the map's coordinate type; mapView is used in this loop, so it must already exist once
		// super.onCreate returns.
		for (Scene scene : scenes) {
			LatLng ll = new LatLng(scene.getLatitude(), scene.getLongitude());
			CoordinateConverter converter = new CoordinateConverter()
			    .from(CoordinateConverter.CoordType.GPS)
			    .coord(ll);
			LatLng desLatLng = converter.convert();
			boundsBuilder.include(desLatLng);
			
			// Id 0 marks the site: its options are only prepared here, with the larger icon, and
			// its marker is added after the loop.
			if (scene.getId() == 0) {
				Bitmap marker1 = BitmapFactory.decodeResource(getResources(), R.drawable.marker_site);
				Bitmap scaledMarker1 = Bitmap.createScaledBitmap(marker1, largeSize, largeSize, false);
				BitmapDescriptor markerd1 = BitmapDescriptorFactory.fromBitmap(scaledMarker1);
				marker1.recycle();
				siteMarkerOptions = new MarkerOptions().position(desLatLng).anchor(0.5f, 0.5f).icon(markerd1);
			} else {
				// The shared options object is repositioned before each addOverlay; the scene id
				// goes into the marker's extra info so a tap can be traced back to its scene.
				MarkerOptions options = sceneMarkerOptions;
				if (!scene.isEnabled()) options = disabledSceneMarkerOptions;
				options.position(desLatLng);
				Marker marker = (Marker)(mapView.getMap().addOverlay(options));
                Bundle bundle = new Bundle();
                bundle.putInt("SCENE_ID", scene.getId());
                marker.setExtraInfo(bundle);
                markers.put(scene.getId(), marker);

				
			}
		}
		// Stays null when no scene has id 0, and then no site marker exists.
		if (siteMarkerOptions != null) {
			Marker marker = (Marker)(mapView.getMap().addOverlay(siteMarkerOptions));
            Bundle bundle = new Bundle();
            bundle.putInt("SCENE_ID", 0);
            marker.setExtraInfo(bundle);
            markers.put(0, marker);
		}
		
		// Once the map has loaded, fits the camera to all markers using the view's current width
		// and height, then asks the base class to show scene 0.
		mapView.getMap().setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
			public void onMapLoaded() {
				Logger.debug("SiteMapBaiduActivity", "onMapLoaded");
				if (firstLoad) {
					firstLoad = false;
				}
				
				@SuppressWarnings("deprecation")
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLngBounds(boundsBuilder.build(), mapView.getWidth(), mapView.getHeight());
				mapView.getMap().setMapStatus(u);
				showSceneById(0);
			}
		});
	}
	 @Override
	protected void onDestroy() {
		// The location client is stopped before the map view is destroyed; clearing mapView makes
		// MyLocationListener drop any later callback.
		if (locationClient != null)
			locationClient.stop();
		mapView.getMap().setMyLocationEnabled(false);
		mapView.onDestroy();
		mapView = null;
		super.onDestroy();
	}
	protected void onPause() {
		mapView.onPause();
		super.onPause();
	}
	@Override
	protected void onResume() {
		mapView.onResume();
		super.onResume();
	}
	/**
	 * Removes the previous selection overlays, then stacks a copy of the scene's marker and a
	 * blinking highlight at its position. The site gets its own icon with the 30 dp highlight,
	 * other scenes their enabled or disabled icon with the 25 dp one. An id missing from markers
	 * only clears the old highlight.
	 */
	@Override
	protected void onSceneClicked(Scene scenePointer) {
		Logger.debug("SiteMapBaiduActivity", "highlightScene");
		if (selectedMarker != null) {
			selectedMarker.remove();
		}
		if (highlightMarker != null)
		{
			highlightMarker.cancelAnimation();
			highlightMarker.remove();
			highlightMarker = null;
		}
    	Overlay marker = markers.get(scenePointer.getId());
    	if (marker != null && marker instanceof Marker) {
    		if (scenePointer.getId() == 0) {
    			siteMarkerOptions.position(((Marker) marker).getPosition());
    			selectedMarker =(Marker)mapView.getMap().addOverlay(siteMarkerOptions);
    			largeHighlightOptions.position(((Marker) marker).getPosition());
    			highlightMarker = (Marker)mapView.getMap().addOverlay(largeHighlightOptions);
    		} else {
    			MarkerOptions options = scenePointer.isEnabled() ? sceneMarkerOptions : disabledSceneMarkerOptions;
    			options.position(((Marker) marker).getPosition());
    			selectedMarker =(Marker)mapView.getMap().addOverlay(options);
    			highlightOptions.position(((Marker) marker).getPosition());
    			highlightMarker = (Marker)mapView.getMap().addOverlay(highlightOptions);
    		}
    		// The one shared animation is attached to whichever highlight was just added.
    		highlightMarker .setAnimation(alphaAnimation);
    		highlightMarker.startAnimation();
    	}
    	
    }
	/**
	 * Creates the Baidu map view inside the layout, starts location tracking when the locate
	 * button is shown, and routes marker taps by scene id.
	 */
	@Override
	protected void setupMapView(Bundle savedInstanceState, RelativeLayout mapViewRelativeLayout) {
		mapView = new MapView(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// Index 0 places the map beneath any other children of the layout.
		mapViewRelativeLayout.addView(mapView, 0, params);
		
		mapView.getMap().setMyLocationEnabled(false);
		// hide the image view the map view adds as its second child
		if (mapView.getChildCount() > 1) {
			View child = mapView.getChildAt(1);
			if (child instanceof ImageView) {
				child.setVisibility(View.INVISIBLE);
			}
		}
		if (isLocateButtonVisible()) {
			Logger.debug("SiteMapBaiduActivity", "isMyLocationEnabled: true");
			mapView.getMap().setMyLocationEnabled(true);
	        // Requests a GPS-backed fix in bd09ll every 5000 ms; each fix reaches
	        // MyLocationListener, which feeds the map's location layer.
	        locationClient = new LocationClient(this);
	        LocationClientOption option = new LocationClientOption();
	        option.setOpenGps(true);
	        option.setCoorType("bd09ll");
	        option.setScanSpan(1000*5);
	        locationClient.setLocOption(option);
	        MyLocationListener mMyLocationListener = new MyLocationListener();
	        locationClient.registerLocationListener(mMyLocationListener);
	        locationClient.start();
		} else {
			Logger.debug("SiteMapBaiduActivity", "isMyLocationEnabled: false");
		}
        
        mapView.getMap().setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
        	public boolean onMarkerClick(final Marker marker) {
                // Markers are handled only when they carry extra info; onSceneClicked sets none on
                // its selection and highlight copies.
                Bundle extraInfo = marker.getExtraInfo();
                if (extraInfo != null) {
                	int sceneId = extraInfo.getInt("SCENE_ID");
                	Logger.debug("SiteMapBaiduActivity", "onMarkerClick, sceneId:" + sceneId);
                	showSceneById(sceneId);
            	}
                return false;
            }
        });
	}
	/**
	 * Pans to the last fix at the current zoom; does nothing when tracking was never started or no
	 * fix has arrived yet.
	 */
	@Override
	protected void locateMe() {
		if (locationClient != null) {
			BDLocation location = locationClient.getLastKnownLocation();
			if (location != null) {
				MapStatusUpdate mapUpdate = MapStatusUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
				mapView.getMap().animateMapStatus(mapUpdate);		
			}
		}
	}
	/**
	 * Scene 0 animates the camera to fit every marker; any other scene zooms to level 20 on its
	 * marker and highlights it, and ids with no marker are ignored.
	 */
	@Override
	protected void onSceneRequested(Site site, Scene scene) {
		if (scene.getId() == 0) {
			@SuppressWarnings("deprecation")
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLngBounds(boundsBuilder.build(), mapView.getWidth(), mapView.getHeight());
			mapView.getMap().animateMapStatus(u);
		} else {
			Marker sceneMarker =markers.get(scene.getId());
			if (sceneMarker  != null) {
				MapStatusUpdate mapUpdate = MapStatusUpdateFactory.newLatLngZoom(sceneMarker.getPosition(), 20);
				mapView.getMap().animateMapStatus(mapUpdate);
	    		onSceneClicked(scene);
			}
		}
	}
	/**
	 * Pushes each fix's position, accuracy radius and direction into the map's my-location layer,
	 * skipping null fixes and fixes that arrive after onDestroy.
	 */
	public class MyLocationListener extends BDAbstractLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location == null || mapView == null) {
                return;
            }
            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(location.getRadius())
                    .direction(location.getDirection()).latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();
            mapView.getMap().setMyLocationData(locData);
        }
    }
}
