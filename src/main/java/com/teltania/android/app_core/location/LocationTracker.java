/*
 * Wraps the platform LocationManager. enableUpdates registers one shared LocationUpdateListener
 * with a criteria-chosen provider and with GPS on a private HandlerThread, and disableUpdates
 * removes it and quits that thread. Each fix passes a time and accuracy filter in that listener,
 * then dispatchLocation offers it to every SceneLocationRequest before forwarding it to the
 * registered LocationListeners, skipping any listener that a request's callback returned. Listener
 * lists, requests and the last accepted fix are guarded by the tracker's own monitor. The other
 * methods handle permissions, last-known and latest fixes, GPS satellite status and settings
 * queries.
 */
package com.teltania.android.app_core.location;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.dialog.DialogFactory;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LocationTracker {
    /**
     * Gates every Logger.debug call in this class.
     */
    private static boolean debugEnabled;

    /**
     * Obtained in the constructor; most methods fetch it again when it is null and return early or
     * empty if it is still null.
     */
    private LocationManager locationManager = null;
    /**
     * The previous object is passed back into LocationManager.getGpsStatus so the platform can
     * refill it instead of allocating a new one.
     */
    private GpsStatus gpsStatus = null; //当前设备每个卫星的状态以及位置信息
    /**
     * Receive fixes not claimed by a request, plus provider enable, disable and status events;
     * changed only under the tracker lock.
     */
    private ArrayList<LocationListener> locationListeners = new ArrayList<LocationListener>();
    private ArrayList<GpsStatus.Listener> gpsListeners = new ArrayList<GpsStatus.Listener>();
    /**
     * Set only by updateLocation; nothing in this class clears it, and once it is non-null
     * getLatestLocation returns it without looking at providers.
     */
    private Location latestLocation = null;
    private ArrayList<SceneLocationRequest> requests = new ArrayList<SceneLocationRequest>(); //持续监听的请求
    /**
     * One listener serves both continuous provider requests and injectLocation, so a single
     * removeUpdates call in disableUpdates cancels both requests.
     */
    private LocationUpdateListener locationUpdateListener = new LocationUpdateListener();
    /**
     * Created lazily and reused by requestSingleLowPowerUpdate; it runs the same filter and shares
     * lastAcceptedLocation with the continuous listener.
     */
    private LocationUpdateListener singleUpdateListener = null;
    /**
     * Baseline for the filter in onLocationChanged; set to null by enableUpdates and
     * disableUpdates so the next fix is always accepted.
     */
    private Location lastAcceptedLocation = null;
    /**
     * Looper thread on which continuous updates arrive; replaced on each enableUpdates and quit in
     * disableUpdates.
     */
    HandlerThread handlerThread = null;

    /**
     * Registered in enableUpdates and removed in disableUpdates; it relays each raw event code to
     * every GPS listener.
     */
    private GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
        @Override
        public void onGpsStatusChanged(int event) {
            if (debugEnabled) {
                Logger.debug("KDLocationManager", "onGpsStatusChanged,event:" + event);
            }
            dispatchGpsStatus(event);
        }
    };

    public LocationTracker() {
        locationManager = (LocationManager) AppContext.getInstance().getApp().getSystemService(AppContext.getInstance().getApp().LOCATION_SERVICE);
    }

    /**
     * Filters incoming fixes against lastAcceptedLocation and relays provider events; used both
     * for continuous updates and for single updates.
     */
    class LocationUpdateListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                // Locks the outer tracker so that filtering, dispatch and the baseline update
                // cannot interleave between the continuous and single listeners or with add and
                // remove calls; the synchronized dispatch methods re-enter the same lock.
                synchronized (LocationTracker.this) {
                boolean shouldUpdate = false;
                if (debugEnabled) {
                    Logger.debug("KDLocationManager", "onLocationChanged, p:" + location.getProvider() +",ts:" + location.getTime() + ",lat:" + location.getLatitude() + ",lon:" + location.getLongitude() + ",acc:" + location.getAccuracy());
                }

                if (lastAcceptedLocation != null) {
                    // The difference is in milliseconds, because Location.getTime is in
                    // milliseconds.
                    long deltaTimeSec = location.getTime() - lastAcceptedLocation.getTime();
                    // A strictly newer fix is accepted whatever its accuracy.
                    if (deltaTimeSec > 0) {
                        shouldUpdate = true;
                    } else if (deltaTimeSec > -5000) {
                        if (location.getAccuracy() <= (lastAcceptedLocation.getAccuracy() * 0.8f)) { // 精度更高
                            shouldUpdate = true;
                        } else {
                            if(debugEnabled) {
                                Logger.debug("KDLocationManager", "onLocationChanged: ignore location update because received location ts is not more accurate ");
                            }
                        }
                    } else {
                        // Reached when the fix is 5000 ms or more older than the baseline; it is
                        // dropped.
                        if (debugEnabled) {
                            Logger.debug("KDLocationManager", "onLocationChanged: ignore location update because received location ts is too old ");
                        }
                    }
                } else {
                    // The first fix after a reset is accepted unconditionally.
                    shouldUpdate = true;
                }

                // The baseline moves only after dispatch, so dispatched listeners still see the
                // previous baseline state.
                if (shouldUpdate) {
                    dispatchLocation(location);
                    lastAcceptedLocation = location;
                }
                }
            } else {
                if (debugEnabled) {
                    Logger.debug("KDLocationManager", "onLocationChanged, null location");
                }
            }
        }

        /**
         * Provider events bypass the filter and go to every location listener, including any
         * claimed by a request.
         */
        @Override
        public void onProviderDisabled(String provider) {
            if (debugEnabled) {
                Logger.debug("KDLocationManager", "onProviderDisabled,provider:" + provider);
            }
            dispatchProviderDisabled(provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (debugEnabled) {
                Logger.debug("KDLocationManager", "onProviderEnabled,provider:" + provider);
            }
            dispatchProviderEnabled(provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (debugEnabled) {
                Logger.debug("KDLocationManager", "onStatusChanged,provider:" + provider + ",status:" + status);
            }
            dispatchStatusChanged(provider,status, extras);
        }
    }

    /**
     * Iterates the live list while holding the lock, so registration from other threads waits
     * until the loop ends.
     */
    private synchronized void dispatchStatusChanged(String provider, int status, Bundle extras) {

        for (LocationListener listener : locationListeners) {
            listener.onStatusChanged(provider, status, extras);
        }
    }

    private synchronized void dispatchGpsStatus(int event) {
        for (GpsStatus.Listener listener : gpsListeners)  {
            listener.onGpsStatusChanged(event);
        }
    }

    private synchronized void dispatchLocation(Location location) {

        ArrayList<LocationListener> occupiedListeners = new ArrayList<LocationListener>();
        // Every request sees every accepted fix; there is no early exit, so several requests may
        // each claim a listener.
        ArrayList<SceneLocationRequest> currentRequests = new ArrayList<SceneLocationRequest>(requests); // Copy so that changes to the list don't affect the loop
        for (SceneLocationRequest request : currentRequests) {
            // A non-null return means the request's callback took over that listener for this fix.
            LocationListener listener = request.matchLocation(location);
            if (listener != null) {
                occupiedListeners.add(listener);
            }
        }

        // Publish location to all other listeners
        ArrayList<LocationListener> currentListener = new ArrayList<>(locationListeners);
        for (LocationListener listener : currentListener) {
            // Listeners claimed by any request skip this fix; the match uses equals. For example,
            // if a request returns listener A and the list holds A and B, only B gets
            // onLocationChanged.
            if (! occupiedListeners.contains(listener)) {
                listener.onLocationChanged(location);
            }
        }

    }

    private synchronized void dispatchProviderDisabled(String provider) {
        for (LocationListener listener : locationListeners) {
            listener.onProviderDisabled(provider);
        }
    }

    private synchronized void dispatchProviderEnabled(String provider) {
        for (LocationListener listener : locationListeners) {
            listener.onProviderEnabled(provider);
        }
    }

    /**
     * Opens the system location settings screen from the fragment; no result is awaited.
     */
    public void openLocationSettings(Fragment fragment) {
        Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        fragment.startActivity(locationIntent); // 跳转到系统的位置设置
    }

    /**
     * Once removed, the request no longer receives fixes from dispatchLocation.
     */
    public synchronized void removeRequest(SceneLocationRequest request) {
        requests.remove(request);
    }

    public synchronized void removeGpsListener(GpsStatus.Listener listener) {
        gpsListeners.remove(listener);

    }

    public synchronized void removeLocationListener(LocationListener listener) {
        // Null is ignored; only the first equal entry is removed.
        if (listener != null) {
            locationListeners.remove(listener);
        }
    }

    /**
     *  Request single GPS fix, with energy saving request
     */
    public void requestSingleLowPowerUpdate() {
        // Check app has Fine Location permission
        if ((ContextCompat.checkSelfPermission(AppContext.getInstance().getApp(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(AppContext.getInstance().getApp(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)){
            // Without location permission, cannot get GPS location
            if (debugEnabled) {
                Logger.debug("KDLocationManager", "requestSingleLowEnergyUpdate failed because no permission");
            }
            // Returns without requesting an update when neither fine nor coarse permission is
            // granted; either one is enough to continue.
            return;
        }
        try {
            // Local copy so the null check and the call below use the same reference.
            LocationManager locationManager = this.locationManager;
            if (locationManager != null) {
                if (debugEnabled) {
                    Logger.debug("KDLocationManager", "requestSingleLowEnergyUpdate");
                }
                Criteria criteria = new Criteria();  //Criteria 用来说明筛选各个 provider的条件
                // Low power, fine accuracy, no altitude, bearing, speed or cost; the platform
                // picks a provider that fits these criteria.
                criteria.setPowerRequirement(Criteria.POWER_LOW);
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                criteria.setAltitudeRequired(false);
                criteria.setBearingRequired(false);
                criteria.setSpeedRequired(false);
                criteria.setCostAllowed(false);

                // A single update listener that only triggered once
                if (singleUpdateListener == null){
                    singleUpdateListener = new LocationUpdateListener();
                }

                // Delivered on the main looper, unlike continuous updates on handlerThread; the
                // fix still goes through the shared filter and dispatch.
                locationManager.requestSingleUpdate(criteria, singleUpdateListener, AppContext.getInstance().getApp().getMainLooper());
            }
        } catch (Exception e) {
            // Any exception from the platform call is logged rather than thrown to the caller.
            Logger.error("KDLocationManager", "requestSingleLowEnergyUpdate error", e);
        }
    }

    public synchronized void addGpsListener(GpsStatus.Listener listener) {
        // Duplicates are allowed; a listener added twice is notified twice.
        gpsListeners.add(listener);
    }

    public synchronized void addLocationListener(LocationListener listener) {
        if (listener != null) {
            locationListeners.add(listener);
        }
    }

    /**
     * Returns true only when both coarse and fine are granted. Otherwise it starts an asynchronous
     * request and returns false, and the outcome arrives in the activity's permission result
     * callback with requestCode.
     */
    public boolean requestLocationPermission(Activity activity, String reason, final int requestCode) {
        if ((ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                || (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            // Request Fine Location
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // A rationale dialog is shown first; the permissions are requested only from its
                // positive button's click.
                final AlertDialog dialog = DialogFactory.createOkDialog(activity);
                dialog.setTitle("使用受限");
                dialog.setMessage(reason);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                                requestCode);
                    }
                });

                dialog.show();
            } else {
                // No rationale is needed, so the system prompt is shown at once.
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                        requestCode);
            }
            return false;
        }
        return true;
    }

    /**
     * The new request takes part in matching for every later accepted fix until removeRequest is
     * called.
     */
    public synchronized SceneLocationRequest createRequest(ArrayList<Scene> scenes, SceneLocationRequest.SceneLocationCallback callback, boolean preferNear, boolean useAlternateFix, boolean ignoreClusterHints) {
        SceneLocationRequest request = new SceneLocationRequest(scenes, callback, preferNear, useAlternateFix, ignoreClusterHints);
        this.requests.add(request);
        return request;
    }

    /*
     * stop any location tracking if in progress
     */
    public void stopIfRunning() {
        // Does nothing when no manager was ever obtained.
        if (locationManager != null) {
            disableUpdates();
        }
    }

    /*
     * disables any location tracking (if in progress)
     */
    public void disableUpdates() {
        if (locationManager == null)
            locationManager = (LocationManager) AppContext.getInstance().getApp().getSystemService(AppContext.getInstance().getApp().LOCATION_SERVICE);

        // Cleared even if the manager cannot be obtained, so a later enableUpdates starts with a
        // fresh baseline.
        lastAcceptedLocation = null;
        if (locationManager != null) {
            if (debugEnabled) {
                Logger.debug("KDLocationManager", "disableOnGoingLocationUpdates");
            }
            if (locationUpdateListener != null) {
                // Removing the shared listener cancels both requests made in enableUpdates;
                // singleUpdateListener is a separate object and is not removed here.
                locationManager.removeUpdates(locationUpdateListener);
            }
            try {
                // Failures are logged so the handler thread below is still stopped.
                locationManager.removeGpsStatusListener(gpsStatusListener);
            } catch (RuntimeException re) {
                Logger.error("KDLocationManager", "error removing gps status listener", re);
            }
        }

        if (handlerThread != null) {
            try {
                // quitSafely lets messages already due run before the looper stops.
                handlerThread.quitSafely();
            } catch (Exception ex) {
                Logger.error("KDLocationManager", "error quiting handler thread", ex);
            }
            handlerThread = null;
        }
    }

    /**
     * 开始记录位置.
     * 首先判断是否已获得位置权限
     * 持续请求 criteria 选出的 provider 与 GPS 的位置更新
     */
    public void enableUpdates() {
        if (locationManager == null)
            locationManager = (LocationManager) AppContext.getInstance().getApp().getSystemService(AppContext.getInstance().getApp().LOCATION_SERVICE);
        // Returns silently when the location service is unavailable.
        if (locationManager == null) return;

        // Without location permission, cannot get GPS location
        if ((ContextCompat.checkSelfPermission(AppContext.getInstance().getApp(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(AppContext.getInstance().getApp(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)){
            // Reached only with fine or coarse permission granted; without either, nothing is
            // registered.
            try {
                if (debugEnabled) {
                    Logger.debug("KDLocationManager", "enableOnGoingLocationUpdate");
                }
                // Fresh baseline so the first fix after enabling is accepted.
                lastAcceptedLocation = null;
                // The previous thread is quit before being replaced, so repeated enable calls
                // leave only one update thread behind.
                if (handlerThread != null) {
                    try {
                        handlerThread.quitSafely();
                    } catch (Exception ex) {
                        Logger.error("KDLocationManager", "error quiting handler thread", ex);
                    }
                }
                handlerThread = new HandlerThread("com.teltania.android.app_core.location.KDLocationManager");
                handlerThread.start();

                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
                criteria.setAltitudeRequired(false);
                criteria.setBearingRequired(false);
                criteria.setSpeedRequired(false);
                // 最小时间间隔 1 seconds, 最小距离间隔 2 meters
                locationManager.requestLocationUpdates(1 * 1000, 2, criteria, locationUpdateListener, handlerThread.getLooper());
                // GPS is also requested at 3 s and 5 m with the same listener, so fixes from both
                // sources pass one filter and one dispatch.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3 * 1000, 5, locationUpdateListener, handlerThread.getLooper());
                locationManager.addGpsStatusListener(gpsStatusListener);

            } catch (RuntimeException re) {
                // Runtime exceptions, including a SecurityException from the requests, are logged
                // and updates stay off.
                Logger.error("KDLocationManager", "Location GPS permission is not granted", re);
            }
        }
    }

    /**
     * Counts reported satellites with a non-zero signal-to-noise ratio; returns 0 when there is no
     * status, no satellites, or an exception.
     */
    public int getSatelliteFixCount() {
        try {
            GpsStatus status = getGpsStatus();
            if (status != null) {
                Iterable<GpsSatellite> satellites = status.getSatellites();
                if (satellites == null) return 0;
                Iterator<GpsSatellite> satelliteIt = satellites.iterator();
                if (satelliteIt == null) return 0;
                int count = 0;
                while (satelliteIt.hasNext()) {
                    GpsSatellite s = satelliteIt.next();
                    if (s.getSnr() != 0) count ++;
                }
                return count;
            }
        } catch (RuntimeException re) {
        }
        return 0;
    }

    //GpsStatus 信息
    public GpsStatus getGpsStatus() {

        if (locationManager == null)
            locationManager = (LocationManager) AppContext.getInstance().getApp().getSystemService(AppContext.getInstance().getApp().LOCATION_SERVICE);
        if (locationManager==null) return null;
        // Refreshes only with fine permission; otherwise the previously cached object, possibly
        // null, is returned.
        if (ContextCompat.checkSelfPermission(AppContext.getInstance().getApp(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                // An exception here leaves the previous cached status in place.
                gpsStatus = locationManager.getGpsStatus(gpsStatus);
            } catch(RuntimeException re) {
                // Some exception might happen for GPS Status
            }
            return gpsStatus;
        }
        return gpsStatus;
    }

    //获取确切位置经纬度，需要开启位置权限
    public ArrayList<Location> getLastKnownLocations() {
        if (locationManager == null)
            locationManager = (LocationManager) AppContext.getInstance().getApp().getSystemService(AppContext.getInstance().getApp().LOCATION_SERVICE);

        // Never returns null; the list is empty when there is no manager, no permission or no
        // provider list.
        ArrayList<Location> lastLocations = new ArrayList<Location>();

        if (locationManager == null) {
            return lastLocations;
        }
        if ((ContextCompat.checkSelfPermission(AppContext.getInstance().getApp(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(AppContext.getInstance().getApp(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return lastLocations;
        } else {
            // Covers all providers, enabled or not.
            List<String> providers = locationManager.getAllProviders();
            if (providers == null) {
                return lastLocations;
            } else {
                for (String provider : providers) {
                    // An exception for one provider skips only that provider.
                    try {
                        Location last = locationManager.getLastKnownLocation(provider);
                        if (last != null) {
                            // Stamps the provider name on the fix; getLatestLocation relies on it
                            // to find the GPS fix.
                            last.setProvider(provider);

                            lastLocations.add(last);
                        }
                    } catch (RuntimeException re) {

                    }
                }
            }
        }

        return lastLocations;
    }

    /**
     * Stores a fix delivered by LocationUpdateService as the latest location.
     */
    public void updateLocation(Location location) {
        this.latestLocation = location;
    }

    /**
     * Feeds a fix (e.g. a replayed one) through the same filter and dispatch as a provider fix.
     */
    public void injectLocation(Location location) {
        // Goes through the same filter, so a fix more than 5000 ms older than the baseline is
        // dropped, and an accepted one becomes the new baseline.
        locationUpdateListener.onLocationChanged(location);
    }

    /**
     * Returns the newest last known location, or the GPS location if it is at least as accurate and younger than 60 seconds
     */
    public Location getLatestLocation() {
        // A stored latestLocation short-circuits every provider lookup.
        if (this.latestLocation != null) return latestLocation;
        if (locationManager == null)
            locationManager = (LocationManager) AppContext.getInstance().getApp().getSystemService(AppContext.getInstance().getApp().LOCATION_SERVICE);
        if (locationManager==null) return null;

        Location lastLocation = null, gpsLocation = null;
        ArrayList<Location> candidates = getLastKnownLocations();
        if (candidates == null) return null;

        if (debugEnabled) {
            Logger.debug("KDLocationManager", "getLatestLocation, # last locations:" + candidates.size());
        }

        for (Location candidate : candidates) {
            if (debugEnabled) {
                Logger.debug("KDLocationManager", "checking provider for location:" + candidate.getProvider());
                Logger.debug("KDLocationManager", "Location Accuracy: " + candidate.getAccuracy());
                Logger.debug("KDLocationManager", "Location Provider: " + candidate.getProvider());
                Logger.debug("KDLocationManager", "Location : " + candidate.getLatitude() + "," + candidate.getLongitude());
                Logger.debug("KDLocationManager", "Location Time: " + candidate.getTime());
            }
            // If several candidates carry the GPS name, the last one wins.
            if (LocationManager.GPS_PROVIDER.equalsIgnoreCase(candidate.getProvider())) {
                gpsLocation = candidate;
            }

            // Keeps the newest candidate by time; on a tie, the earlier one in the list stays.
            if (lastLocation == null) {
                lastLocation = candidate;
            } else {
                if (candidate.getTime() > lastLocation.getTime()) {
                    lastLocation = candidate;
                }
            }
        }

        //If there is not GPS location, use last location
       if (gpsLocation == null) {
            // With no GPS fix, the newest candidate is returned, or null when the list is empty.
            return lastLocation;
        }

       //If GPS location is less accurate or too old, we use lastLocation
       if ((gpsLocation.getAccuracy() > lastLocation.getAccuracy()) || (((System.currentTimeMillis() - gpsLocation.getTime()) / 1000) >= 60)) {
           // lastLocation is non-null here because the GPS fix is itself a candidate. For example,
           // with GPS at 5 m and 30 s old and the newest at 20 m, GPS is returned; at 60 s old it
           // is not, and 59.9 s truncates to 59 and still counts as young.
           return lastLocation;
       }

        // GPS is at least as accurate as the newest fix and under 60 whole seconds old.
        return gpsLocation;
    }

    /**
     *  Has app been granted location permission?
     * @return true, if both coarse and fine location permissions are granted
     */
    public boolean hasLocationPermission() {
        // Requires both permissions, which is stricter than enableUpdates and
        // getLastKnownLocations, where either one suffices.
        boolean hasPerm = ((ContextCompat.checkSelfPermission(AppContext.getInstance().getApp(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(AppContext.getInstance().getApp(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED));
        return hasPerm;
    }

    /**
     * Check if location provider is enabled
     */
    public boolean isLocationEnabled(){
        // On KitKat and later, location counts as enabled when LOCATION_MODE is not off; a missing
        // setting yields false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            try {
                int locationMode = Settings.Secure.getInt(AppContext.getInstance().getApp().getContentResolver(), Settings.Secure.LOCATION_MODE);
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            }
            catch (Settings.SettingNotFoundException e) {
                return false;
            }
        }

        // On older versions, location counts as enabled when the allowed-providers string is
        // non-empty.
        String locationProviders = Settings.Secure.getString(AppContext.getInstance().getApp().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        return ! TextUtils.isEmpty(locationProviders);
    }

    // 返回所有 provider 的信息
    public ArrayList<String> getProviderInfo() {
        if (locationManager == null)
            locationManager = (LocationManager) AppContext.getInstance().getApp().getSystemService(AppContext.getInstance().getApp().LOCATION_SERVICE);

        ArrayList<String> providerInfo = new ArrayList<String>();

        if (locationManager == null) {
            // Returns an empty list when the location service is unavailable.
            return providerInfo;
        }

        List<String> providers = locationManager.getAllProviders();
        if (providers == null) {
            return providerInfo;
        }

        for (String provider : providers) {
            LocationProvider pvd = locationManager.getProvider(provider);
            // Each entry reads name,enabled:…,acc:…,power:…, using the provider's accuracy and
            // power requirement constants.
            String s = provider + ",enabled:" + locationManager.isProviderEnabled(provider) + ",acc:" + pvd.getAccuracy() + ",power:" + pvd.getPowerRequirement();
            providerInfo.add(s);
        }
        return providerInfo;
    }
}
