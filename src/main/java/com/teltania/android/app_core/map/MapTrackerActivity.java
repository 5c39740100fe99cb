/*
 * Shows an osmdroid map for testing location tracking through the app's sync manager. Buttons
 * request a single low-power update or turn updates on or off. Each location fix adds a marker,
 * and each GPS status change shows the satellite fix count. onCreate loads the osmdroid
 * configuration, sets up the map and centres it on the latest known location or a fixed fallback.
 * It then registers the location and GPS listeners, and onDestroy removes them.
 */
package com.teltania.android.app_core.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.BaseAppCompatActivity;
import com.teltania.android.app_core.R;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class MapTrackerActivity extends BaseAppCompatActivity {
    MapView mapView;
    TextView gpsStatusView;
    Drawable siteMarkerDrawable;

    /**
     * Fixes arrive from the sync manager after onCreate registers this listener.
     */
    LocationListener locationListener = new LocationListener() {


        @Override
        public void onLocationChanged(Location location) {
            // A new Marker is added for every fix and none are removed, so the markers pile up
            // into a trail while the activity lives.
            Marker marker2 = new Marker(mapView);
            marker2.setPosition(new GeoPoint(location.getLatitude(), location.getLongitude()));
            // An anchor of 0.5, 0.5 puts the centre of the icon on the reported point.
            marker2.setAnchor(0.5f, 0.5f);
            marker2.setIcon(siteMarkerDrawable);
            mapView.getOverlays().add(marker2);

        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {

        @Override
        public void onGpsStatusChanged(int event) {
            int satellitesCount = 0;
            // The count is read from the sync manager, and the event code is not used.
            satellitesCount = AppContext.getInstance().getSyncManager().getSatelliteFixCount();

            gpsStatusView.setText("# Sat:" + satellitesCount);

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.content.Context ctx = getApplicationContext();
        // The configuration is loaded before setContentView inflates the MapView, so the map is
        // built with the stored osmdroid settings.
        Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));

        setContentView(R.layout.activity_map_tracker);
        Button buttonNormalUpdate = (Button) findViewById(R.id.buttonNormalUpdate);
        buttonNormalUpdate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Asks for one low-power fix. Any marker it yields arrives through
                // locationListener.
                AppContext.getInstance().getSyncManager().requestSingleLowPowerUpdate();

            }
        });

        Button buttonAccurateUpdate = (Button) findViewById(R.id.buttonAccurateUpdate);
        buttonAccurateUpdate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppContext.getInstance().getSyncManager().enableUpdates();

            }
        });


        Button buttonCloseUpdate = (Button) findViewById(R.id.buttonCloseUpdate);
        buttonCloseUpdate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppContext.getInstance().getSyncManager().disableUpdates();

            }
        });

        TextView infoText = (TextView) findViewById(R.id.textViewInfo);
        gpsStatusView = (TextView) findViewById(R.id.textViewGPS);


        // The getDrawable overload that takes a theme exists only from API 21, so older devices
        // use the one without a theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            getResources().getDrawable(R.drawable.ic_map_marker_scene_active, getTheme());
            siteMarkerDrawable = getResources().getDrawable(R.drawable.ic_map_marker_site_active, getTheme());
        } else {
            getResources().getDrawable(R.drawable.ic_map_marker_scene_active);
            siteMarkerDrawable = getResources().getDrawable(R.drawable.ic_map_marker_site_active);
        }
        new CircleMarkerDrawable();


        mapView = (MapView) findViewById(R.id.map);
        mapView.setTileSource(TileSourceFactory.MAPNIK);


        mapView.setMultiTouchControls(true);
        mapView.setBuiltInZoomControls(false);

        // The zoom range is 3 to 20, and the start zoom of 16 set below falls inside it.
        mapView.setMaxZoomLevel(20.0);
        mapView.setMinZoomLevel(3.0);

        Location location = AppContext.getInstance().getSyncManager().getLatestLocation();


        IMapController mapController = mapView.getController();
        // A fixed fallback centre is used when the sync manager has no location yet.
        if (location != null)
            mapController.setCenter(new GeoPoint(location.getLatitude(), location.getLongitude()));
        else
            mapController.setCenter(new GeoPoint(31.0, 121.0));
        mapController.setZoom(16);


        // Registration comes last because the callbacks use mapView, siteMarkerDrawable and
        // gpsStatusView, which are all assigned above.
        AppContext.getInstance().getSyncManager().addLocationListener(locationListener);
        AppContext.getInstance().getSyncManager().addGpsListener(gpsStatusListener);
    }


    @Override
    public void onDestroy() {
        // Unregistering keeps the sync manager from calling into the destroyed activity and its
        // map.
        AppContext.getInstance().getSyncManager().removeLocationListener(locationListener);
        AppContext.getInstance().getSyncManager().removeGpsListener(gpsStatusListener);

        super.onDestroy();
    }


    @Override
    public void onResume() {
        super.onResume();
        android.content.Context ctx = this;
        // Reloads the osmdroid configuration each time the activity resumes, this time using the
        // activity as context.
        Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));

    }

    /**
     * Marker drawable with a fixed intrinsic size of 150 by 140. It draws four filled circles
     * sharing the centre of its bounds: a faint blue halo, then blue, white and blue discs with
     * radii 22, 21 and 18. The result is a blue dot with a white ring 3 px wide and a blue rim 1
     * px wide. setAlpha and setColorFilter do nothing.
     */
    class CircleMarkerDrawable extends Drawable {


        public CircleMarkerDrawable() {

        }

        @Override
        public int getIntrinsicWidth() {
            return 150;
        }

        @Override
        public int getIntrinsicHeight() {
            return 140;
        }

        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter cf) {

        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();

            // One Paint is reused for every circle. setColor also sets the alpha channel, so each
            // setAlpha has to come after setColor.
            Paint p = new Paint();
            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.BLUE);
            // Alpha 30 out of 255 makes the halo about 12% opaque.
            p.setAlpha(30);
            p.setAntiAlias(true);

            // The halo radius depends on width only: for 150-wide bounds it is 75.
            canvas.drawCircle((bounds.centerX()), (bounds.centerY()), (bounds.width() / 2), p);

            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.BLUE);
            p.setAlpha(255);
            p.setAntiAlias(true);

            canvas.drawCircle((bounds.centerX()), (bounds.centerY()), (22), p);

            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.WHITE);
            p.setAlpha(255);
            p.setAntiAlias(true);

            canvas.drawCircle((bounds.centerX()), (bounds.centerY()), (21), p);

            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.BLUE);
            p.setAlpha(255);
            p.setAntiAlias(true);

            canvas.drawCircle((bounds.centerX()), (bounds.centerY()), (18), p);

        }
    }
}
