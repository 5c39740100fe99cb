/*
 * Declares the map controller used across a binder; every method throws RemoteException because a
 * proxy may forward it to another process. The set...Listener methods hand over callback
 * interfaces that later receive map events, such as PoiClickListener and PolylineClickListener,
 * whose stubs unpack clicks from transaction 1. The add methods take an options object and return
 * a delegate through which the new overlay is changed afterwards. The remaining calls read or
 * change camera, zoom, layers, style and UI state.
 */
package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

import com.huawei.hms.feature.dynamic.IObjectWrapper;
import com.huawei.hms.maps.model.CameraPosition;
import com.huawei.hms.maps.model.CameraUpdateParam;
import com.huawei.hms.maps.model.CircleOptions;
import com.huawei.hms.maps.model.GroundOverlayOptions;
import com.huawei.hms.maps.model.LatLngBounds;
import com.huawei.hms.maps.model.MapStyleOptions;
import com.huawei.hms.maps.model.MarkerOptions;
import com.huawei.hms.maps.model.PolygonOptions;
import com.huawei.hms.maps.model.PolylineOptions;
import com.huawei.hms.maps.model.TileOverlayOptions;

public interface MapDelegate extends IInterface {


    void setOnMapLoadedCallback(IOnMyLocationButtonClickListener mapLoadedCallback) throws RemoteException;


    void setOnCameraIdleListener(CameraIdleListener cameraIdleListener) throws RemoteException;


    void setOnMarkerDragListener(MarkerDragListener onMarkerDragListener) throws RemoteException;


    CircleDelegate addCircle(CircleOptions options) throws RemoteException;


    void setOnMyLocationButtonClickListener(MyLocationButtonClickListener listener) throws RemoteException;


    void setOnMapLongClickListener(MapLongClickListener listener) throws RemoteException;


    void setOnCameraMoveStartedListener(CameraMoveStartedListener cameraMoveStartedListener) throws RemoteException;


    void setInfoWindowAdapter(InfoWindowAdapter infoWindowAdapter) throws RemoteException;


    void moveCamera(CameraUpdateParam cameraParams) throws RemoteException;


    void setOnInfoWindowClickListener(InfoWindowClickListener infoWindowClickListener) throws RemoteException;


    GroundOverlayDelegate addGroundOverlay(GroundOverlayOptions options) throws RemoteException;


    void setOnMarkerClickListener(MarkerClickListener markerClickListener) throws RemoteException;


    void setOnCameraMoveListener(CameraMoveListener cameraMoveListener) throws RemoteException;


    void setOnMapClickListener(OnMyLocationClickListener mapClick) throws RemoteException;


    void setOnMyLocationChangeListener(OnInfoWindowCloseListener locationChangeListener) throws RemoteException;


    /**
     * Takes both a LocationSource and an IObjectWrapper in one call, separate from
     * setLocationSource at the end of the interface.
     */
    void setMapContent(LocationSource locationSource, IObjectWrapper tiles) throws RemoteException;


    /**
     * Reports its outcome as a boolean; setIndoorEnabled is the only other setter that returns
     * one.
     */
    boolean setMapStyle(MapStyleOptions style) throws RemoteException;


    void setOnIndoorStateChangeListener(IndoorStateChangeListener indoorStateChangeListener) throws RemoteException;


    /**
     * animateCameraWithCallback and animateCameraWithDuration take the same CameraUpdateParam as
     * moveCamera plus a CameraCallback; the duration variant adds the int named ms.
     */
    void animateCameraWithCallback(CameraUpdateParam cameraParams, CameraCallback cameraCallback) throws RemoteException;


    /**
     * The values come in left, top, right, bottom order; callers must keep that order, since the
     * compiler cannot tell four plain ints apart.
     */
    void setPadding(int left, int top, int right, int bottom) throws RemoteException;


    /**
     * getProjection, getUiSettings, getLocation and getMapLocation return further delegate
     * interfaces rather than plain values.
     */
    ProjectionDelegate getProjection() throws RemoteException;


    void setMapId(String mapId) throws RemoteException;


    void setTrafficEnabled(boolean trafficEnabled) throws RemoteException;


    void setMinZoom(float minZoom) throws RemoteException;


    void setMapType(int mapType) throws RemoteException;


    float getMaxZoomLevel() throws RemoteException;


    void setStyleId(String styleId) throws RemoteException;


    void setBuildingsEnabled(boolean enabled) throws RemoteException;


    float getMinZoomLevel() throws RemoteException;


    void setMapStyleId(String mapStyleId) throws RemoteException;


    boolean isMyLocationEnabled() throws RemoteException;


    void setMaxZoomPreference(float maxZoom) throws RemoteException;


    boolean isIndoorEnabled() throws RemoteException;


    boolean setIndoorEnabled(boolean indoorEnabled) throws RemoteException;


    PolylineDelegate addPolyline(PolylineOptions options) throws RemoteException;


    int getMapType() throws RemoteException;


    boolean isBuildingsEnabled() throws RemoteException;


    boolean isTrafficEnabled() throws RemoteException;


    /**
     * The returned TileOverlayDelegate is the handle for later changes to this overlay, such as
     * visibility, z-index, transparency and fade-in, and for clearing its tiles or cache.
     */
    TileOverlayDelegate addTileOverlay(TileOverlayOptions options) throws RemoteException;


    void clear() throws RemoteException;


    void setOnCameraChangeListener2(CameraChangeListener2 cameraChangeListener) throws RemoteException;


    boolean isCompassEnabled() throws RemoteException;


    void setOnInfoWindowCloseListener(InfoWindowCloseListener onInfoWindowCloseListener) throws RemoteException;


    UiSettingsDelegate getUiSettings() throws RemoteException;


    LocationDelegate getLocation() throws RemoteException;


    void setMyLocationEnabled(boolean enabled) throws RemoteException;


    PolygonDelegate addPolygon(PolygonOptions options) throws RemoteException;


    void resetMinMaxZoom() throws RemoteException;


    void setLatLngBoundsForCameraTarget(LatLngBounds bounds) throws RemoteException;


    void setOnGroundOverlayClickListener(OnInfoWindowLongClickListener listener) throws RemoteException;


    CameraPosition getCameraPosition() throws RemoteException;


    /**
     * Clicks arrive in the listener's stub as a binder, which is wrapped back into a
     * PolylineDelegate before onPolylineClick runs.
     */
    void setOnPolylineClickListener(PolylineClickListener listener) throws RemoteException;


    /**
     * onDestroy is a remote call like the rest, so it too can throw RemoteException, for instance
     * when the remote side has gone away.
     */
    void onDestroy() throws RemoteException;


    void animateCameraWithDuration(CameraUpdateParam cameraParams, int ms, CameraCallback cameraCallback) throws RemoteException;


    IndoorDelegate getMapLocation() throws RemoteException;


    void setCompassEnabled(boolean enabled) throws RemoteException;


    void setOnCameraMoveCanceledListener(CameraMoveCanceledListener listener) throws RemoteException;


    IMarkerDelegate addMarker(MarkerOptions options) throws RemoteException;


    void setAllGesturesEnabled(boolean enabled) throws RemoteException;


    void setOnCircleClickListener(OnInfoWindowClickListener onInfoWindowClickListener) throws RemoteException;


    void setOnMyLocationClickListener(OnGroundOverlayClickListener listener) throws RemoteException;


    /**
     * The listener's stub passes null to onPoiClick when the incoming event carries no
     * PointOfInterest, so implementations must handle null.
     */
    void setOnPoiClickListener(PoiClickListener poiClickListener) throws RemoteException;


    void setOnCameraChangeListener(OnCircleClickListener cameraChangeListener) throws RemoteException;


    void stopAnimation(CameraUpdateParam cameraParams) throws RemoteException;


    void setLocationSource(LocationSource locationSource) throws RemoteException;
}
