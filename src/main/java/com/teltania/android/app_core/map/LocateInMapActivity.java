/*
 * Lets the user pick a point on an osmdroid map. The map is centred on coordinates passed in the
 * bundle, otherwise on the last known location, otherwise on a fixed point at zoom 4. A marker
 * drawn with a pulsing drawable shows the device location and its accuracy radius, and the locate
 * button moves the map back to it. The OK button captures a half-scaled middle band of the map
 * container and returns it with the map centre's latitude and longitude under RESULT_OK_CODE.
 * Leaving any other way returns defaultResult.
 */
package com.teltania.android.app_core.map;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.map.marker.PulsingMarkerDrawable;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.ScaleBarOverlay;

public class LocateInMapActivity extends AppCompatActivity {


    /**
     * This value is 1, not Activity.RESULT_OK, so callers must compare the result code against
     * this constant.
     */
    public static int RESULT_OK_CODE = 1;
    /**
     * Static and public, so changing it affects every later instance, which passes it to setResult
     * in onCreate.
     */
    public static int defaultResult = RESULT_CANCELED;

    public static String LATITUDE_KEY = "LATITUDE";
    public static String LONGITUDE_KEY = "LONGITUDE";
    public static String BITMAP_KEY = "BITMAP";

    MapView mapView;
    Marker myLocationOverlay;
    PulsingMarkerDrawable accuracyOverlay;

    View locateButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locate_in_map);


        double latitude=0;
        double longitude= 0;
        Bundle bundle =getIntent().getBundleExtra("bundle");
        if (bundle!=null)
        {
            // A missing key reads as 0, which the centring logic below treats as no coordinate
            // given.
            latitude = bundle.getDouble(LATITUDE_KEY, 0);
            longitude = bundle.getDouble(LONGITUDE_KEY,0);
        }

        // 关闭按钮
        View closeButton = findViewById(R.id.imageviewClose);
        closeButton.setClickable(true);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocateInMapActivity.this.finish();
            }
        });

        // The OK handler captures this container view, not only mapView.
        mapContainer = (View) findViewById(R.id.layoutMap);

        // 定位按钮
        View locate= findViewById(R.id.imageViewMyLocation);
        locate.setClickable(true);
        locate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Location lastLocation = AppContext.getInstance().getSyncManager().getLatestLocation();
                // Without a known location the marker is hidden and the map stays where it is.
                if (lastLocation != null)
                    moveToLocation(new GeoPoint(lastLocation.getLatitude(),lastLocation.getLongitude()), lastLocation.getAccuracy());
                else
                    moveToLocation(null,0.0f);
            }
        });
        locateButton = locate;


        mapView = (MapView) findViewById(R.id.map);
        mapView.setTileSource(new KdMapTileSource());
        mapView.setMultiTouchControls(true);
        mapView.setBuiltInZoomControls(false);

        // These bounds cover both zoom levels used below, 19 for a known point and 4 for the
        // fallback.
        mapView.setMaxZoomLevel(19.0);
        mapView.setMinZoomLevel(4.0);

        ScaleBarOverlay compassOverlay = new ScaleBarOverlay(mapView);
        compassOverlay.setAlignBottom(true);
        compassOverlay.setCentred(true);
        mapView.getOverlays().add(compassOverlay);


        IMapController mapController = mapView.getController();
        this.myLocationOverlay = new Marker(mapView);
        this.accuracyOverlay = new PulsingMarkerDrawable(mapView);
        // Returning true consumes the tap, so Marker's default click handling does not run.
        this.myLocationOverlay.setOnMarkerClickListener( new Marker.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker overlay, MapView mapView) {
                return true;
            }
        });
        // Anchoring at the centre puts the middle of the pulsing drawable on the location.
        this.myLocationOverlay.setAnchor(0.5F, 0.5F);
        this.myLocationOverlay.setIcon(this.accuracyOverlay);


        mapView.getOverlays().add(this.myLocationOverlay);

        Location lastLocation = AppContext.getInstance().getSyncManager().getLatestLocation();
        GeoPoint center = null;
        // A 0 in either coordinate counts as not given. For example, latitude 0 with longitude 30
        // falls back to the last known location.
        if (latitude != 0 && longitude != 0) {
             center = new GeoPoint(latitude,longitude);
        }
        else if (lastLocation !=null)
            center = new GeoPoint(lastLocation.getLatitude(),lastLocation.getLongitude());
        if (center != null)
        {
            mapController.setCenter(center);
            mapController.setZoom(19);
        }
        else
        {
            mapController.setCenter(new GeoPoint(39.91,116.39));
            mapController.setZoom(4);
        }


        if (lastLocation != null) {
            // Location.getAccuracy is a radius in metres, and it sizes the pulsing drawable.
            this.accuracyOverlay.setRadius(lastLocation.getAccuracy());
            this.myLocationOverlay.setPosition(new GeoPoint(lastLocation.getLatitude(),lastLocation.getLongitude()));
            this.myLocationOverlay.setEnabled(true);
        }
        else
        {
            this.myLocationOverlay.setEnabled(false);
        }

        View okButton = (Button) findViewById(R.id.buttonOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The drawing cache is enabled only for this capture and turned off again after
                // the crop.
                mapContainer.setDrawingCacheEnabled(true);
                Bitmap original = mapContainer.getDrawingCache();

                int width = original.getWidth();

                // The crop is a centred band half as tall as the view is wide. For a 1080×1920
                // container, yoff is 960−270 = 690, and the 1080×540 band is scaled by 0.5 to
                // 540×270.
                int yoff = (original.getHeight()/2) - width/4;
                Matrix matrix = new Matrix();
                matrix.preScale(0.5f,0.5f);
                Bitmap bm = Bitmap.createBitmap(original, 0, yoff, width, width/2, matrix,false);

                mapContainer.setDrawingCacheEnabled(false);
                Log.d("LocateInMapActivity", "bm w:" + bm.getWidth() + ",h:" + bm.getHeight()+",size:"+bm.getByteCount());
                // The coordinates returned are the map centre, not the marker's position.
                IGeoPoint geo = mapView.getMapCenter();
                Intent intent = new Intent();
                intent.putExtra(LATITUDE_KEY, geo.getLatitude());
                intent.putExtra(LONGITUDE_KEY, geo.getLongitude());
                intent.putExtra(BITMAP_KEY, bm);
                LocateInMapActivity.this.setResult(RESULT_OK_CODE, intent);
                LocateInMapActivity.this.finish();

            }
        });

        // Set in advance so that closing or backing out returns defaultResult. The OK handler
        // overwrites it.
        setResult(defaultResult);



    }


    View mapContainer;
    /**
     * A null point hides the marker and redraws without moving the map. Otherwise the marker and
     * its radius are updated and the map animates to the point.
     */
    void moveToLocation(GeoPoint geo, float accuracy)
    {
        if (geo != null) {
            myLocationOverlay.setPosition(geo);
            this.accuracyOverlay.setRadius(accuracy);
            this.myLocationOverlay.setEnabled(true);
            this.mapView.getController().animateTo(geo);
        } else {
            this.myLocationOverlay.setEnabled(false);
            this.mapView.invalidate();
        }
    }

}
