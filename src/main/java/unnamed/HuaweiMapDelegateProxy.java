/*
 * Forwards map operations across a Binder to a remote map delegate identified by the descriptor
 * "com.huawei.hms.maps.internal.IHuaweiMapDelegate". Each method pairs that descriptor with a
 * fixed transaction code. Most methods hand their arguments to a DelegateHelper routine. The two
 * animated camera calls and getCameraPosition write and read the parcels themselves. Calls that
 * yield another remote object pass the result to that type's stub to get a delegate back. The
 * wrapped binder is the only state, and every call uses it.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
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

/**
 * On the remote side the transaction code alone selects the operation, so each code used here has
 * to match the remote dispatcher's numbering for this descriptor.
 */
final class HuaweiMapDelegateProxy implements MapDelegate {
    /**
     * Remote endpoint that every method transacts on; it is assigned only in the constructor.
     */
    private IBinder binder;

    HuaweiMapDelegateProxy(IBinder iBinder) {
        this.binder = iBinder;
    }

    @Override
    public final IBinder asBinder() {
        // Returning the remote binder, not this proxy, lets the proxy be written into another
        // parcel and resolve to the same remote object there.
        return this.binder;
    }

    @Override
    public final TileOverlayDelegate addTileOverlay(TileOverlayOptions tileOverlayOptions) throws RemoteException {
        // The options go out with code 1, and the result is handed to
        // TileOverlayDelegateStub.asInterface to obtain the overlay delegate.
        return TileOverlayDelegate.TileOverlayDelegateStub.asInterface(DelegateHelper.c(this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 1, tileOverlayOptions));
    }

    @Override
    public final UiSettingsDelegate getUiSettings() throws RemoteException {
        // Getters of sub-objects send only a code to DelegateHelper.y and wrap the result with the
        // matching stub: UI settings use 22, projection 2, location 29, and getMapLocation 68.
        return UiSettingsDelegate.UiSettingsDelegateStub.asInterface(DelegateHelper.y(this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 22));
    }

    @Override
    public final ProjectionDelegate getProjection() throws RemoteException {
        return ProjectionDelegate.ProjectionDelegateStub.asInterface(DelegateHelper.y(this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 2));
    }

    @Override
    public final LocationDelegate getLocation() throws RemoteException {
        return LocationDelegate.MyLocationDelegateStub.asInterface(DelegateHelper.y(this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 29));
    }

    @Override
    public final void moveCamera(CameraUpdateParam cameraUpdateParam) throws RemoteException {
        // Camera moves use code 33 with one parcelable argument through DelegateHelper.h, the same
        // form as stopAnimation (34) and setLatLngBoundsForCameraTarget (23).
        DelegateHelper.h(this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 33, cameraUpdateParam);
    }

    @Override
    public final void animateCameraWithCallback(CameraUpdateParam cameraUpdateParam, CameraCallback cameraCallback) throws RemoteException {
        IBinder iBinder;
        // Both parcels come from the pool and are recycled in the finally block, including when
        // transact or readException throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The token goes first because the receiving stub checks it before it reads any
            // argument.
            data.writeInterfaceToken("com.huawei.hms.maps.internal.IHuaweiMapDelegate");
            // The leading 1 or 0 tells the reader whether a CameraUpdateParam follows. For
            // example, a null update writes only 0, so the next value read is the callback binder.
            if (cameraUpdateParam != null) {
                data.writeInt(1);
                cameraUpdateParam.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
            // A null callback is sent as a null binder, so the callback is optional for this call.
            if (cameraCallback != null) {
                iBinder = cameraCallback.asBinder();
            } else {
                iBinder = null;
            }
            data.writeStrongBinder(iBinder);
            // Flag 0 makes this a two-way call, so the calling thread waits for the remote reply.
            this.binder.transact(35, data, reply, 0);
            // Rethrows any exception the remote side wrote into the reply, before the finally
            // block recycles the parcels.
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final void animateCameraWithDuration(CameraUpdateParam cameraUpdateParam, int i, CameraCallback cameraCallback) throws RemoteException {
        IBinder iBinder;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.huawei.hms.maps.internal.IHuaweiMapDelegate");
            if (cameraUpdateParam != null) {
                data.writeInt(1);
                cameraUpdateParam.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
            // The remote side reads fields in write order, so the duration must stay after the
            // update and before the binder. Moving it would shift every later field.
            data.writeInt(i);
            if (cameraCallback != null) {
                iBinder = cameraCallback.asBinder();
            } else {
                iBinder = null;
            }
            data.writeStrongBinder(iBinder);
            this.binder.transact(36, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final void stopAnimation(CameraUpdateParam cameraUpdateParam) throws RemoteException {
        DelegateHelper.h(this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 34, cameraUpdateParam);
    }

    @Override
    public final void resetMinMaxZoom() throws RemoteException {
        // Calls without arguments pass only a code to DelegateHelper.x: 32 here, 66 for onDestroy
        // and 13 for clear.
        DelegateHelper.x(this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 32);
    }

    @Override
    public final void setMinZoom(float f) throws RemoteException {
        // The float is boxed into a one-element Float array for DelegateHelper.i.
        // setMaxZoomPreference uses the same form with code 16, and this method uses 17.
        DelegateHelper.i(this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 17, new Float[]{Float.valueOf(f)});
    }

    @Override
    public final void setMapType(int i) throws RemoteException {
        // The map type is written with code 7 but read back by getMapType with code 10, so setter
        // and getter use different codes.
        DelegateHelper.i(this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 7, new Integer[]{i});
    }

    @Override
    public final float getMaxZoomLevel() throws RemoteException {
        // Both zoom limits are read through DelegateHelper.s: the maximum with code 3 and the
        // minimum with code 4.
        return DelegateHelper.s(this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 3);
    }

    @Override
    public final float getMinZoomLevel() throws RemoteException {
        return DelegateHelper.s(this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 4);
    }

    @Override
    public final void setMapId(String str) throws RemoteException {
        // DelegateHelper.k takes the string before the binder. The three string setters differ
        // only in code: 14 for map id, 67 for style id and 69 for map style id.
        DelegateHelper.k(str, this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 14);
    }

    @Override
    public final void setStyleId(String str) throws RemoteException {
        DelegateHelper.k(str, this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 67);
    }

    @Override
    public final void setMapStyleId(String str) throws RemoteException {
        DelegateHelper.k(str, this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 69);
    }

    @Override
    public final void setTrafficEnabled(boolean z) throws RemoteException {
        // DelegateHelper.m takes the flag first. Traffic is set with code 6 and read with 12,
        // buildings with 8 and 11, my-location with 60 and 5, compass with 19 and 21.
        DelegateHelper.m(z, this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 6);
    }

    @Override
    public final void setInfoWindowAdapter(InfoWindowAdapter infoWindowAdapter) throws RemoteException {
        // The adapter's binder is taken without a null check, so a null adapter throws
        // NullPointerException before anything is sent under code 45.
        DelegateHelper.f(infoWindowAdapter.asBinder(), this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 45);
    }

    @Override
    public final void setMyLocationEnabled(boolean z) throws RemoteException {
        DelegateHelper.m(z, this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 60);
    }

    @Override
    public final void setOnCircleClickListener(OnInfoWindowClickListener onInfoWindowClickListener) throws RemoteException {
        // Most listener setters turn a null listener into a null binder and still send the
        // transaction, here under code 46.
        DelegateHelper.f(onInfoWindowClickListener != null ? onInfoWindowClickListener.asBinder() : null, this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 46);
    }

    @Override
    public final void setOnPolygonClickListener(PolygonClickListener polygonClickListener) throws RemoteException {
        DelegateHelper.f(polygonClickListener != null ? polygonClickListener.asBinder() : null, this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 47);
    }

    @Override
    public final boolean setIndoorEnabled(boolean z) throws RemoteException {
        // Unlike the other calls, no transaction code is passed. DelegateHelper.o receives only
        // the binder, the descriptor and the flag, and its boolean becomes the return value.
        return DelegateHelper.o(this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", z);
    }

    @Override
    public final boolean isIndoorEnabled() throws RemoteException {
        return DelegateHelper.n(this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 9);
    }

    @Override
    public final void setOnIndoorStateChangeListener(IndoorStateChangeListener indoorStateChangeListener) throws RemoteException {
        IBinder iBinder;
        // A missing listener is sent as a null binder under code 38.
        if (indoorStateChangeListener != null) {
            iBinder = indoorStateChangeListener.asBinder();
        } else {
            iBinder = null;
        }
        DelegateHelper.f(iBinder, this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 38);
    }

    @Override
    public final void setMapContent(LocationSource locationSource, IObjectWrapper iObjectWrapper) throws RemoteException {
        IBinder iBinder = null;
        // The location source is required, because asBinder on null throws. The wrapper is
        // optional, and both binders go to DelegateHelper.g with code 64 in this order.
        IBinder sourceBinder = locationSource.asBinder();
        if (iObjectWrapper != null) {
            iBinder = iObjectWrapper.asBinder();
        }
        DelegateHelper.g(this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 64, sourceBinder, iBinder);
    }

    @Override
    public final boolean setMapStyle(MapStyleOptions mapStyleOptions) throws RemoteException {
        // Any nonzero int that DelegateHelper.e returns for code 59 maps to true. For example, 1
        // yields true and 0 yields false. The 0 before the options is passed through unchanged.
        if (DelegateHelper.e(this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 59, 0, mapStyleOptions).intValue() != 0) {
            return true;
        }
        return false;
    }

    @Override
    public final void onDestroy() throws RemoteException {
        DelegateHelper.x(this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 66);
    }

    @Override
    public final void clear() throws RemoteException {
        DelegateHelper.x(this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 13);
    }

    @Override
    public final int getMapType() throws RemoteException {
        return DelegateHelper.q(this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 10);
    }

    @Override
    public final boolean isTrafficEnabled() throws RemoteException {
        return DelegateHelper.n(this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 12);
    }

    @Override
    public final boolean isBuildingsEnabled() throws RemoteException {
        return DelegateHelper.n(this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 11);
    }

    @Override
    public final boolean isMyLocationEnabled() throws RemoteException {
        return DelegateHelper.n(this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 5);
    }

    @Override
    public final void setLatLngBoundsForCameraTarget(LatLngBounds latLngBounds) throws RemoteException {
        DelegateHelper.h(this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 23, latLngBounds);
    }

    @Override
    public final void setPadding(int i, int i2, int i3, int i4) throws RemoteException {
        // The four padding ints travel in one Integer array in argument order, so the array order
        // is the order the remote side receives.
        DelegateHelper.i(this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 18, new Integer[]{i, i2, i3, i4});
    }

    @Override
    public final CircleDelegate addCircle(CircleOptions circleOptions) throws RemoteException {
        // Overlay creation uses DelegateHelper.c with one options object per code: marker 24,
        // circle 25, polygon 26, polyline 27, ground overlay 28, tile overlay 1.
        return CircleDelegate.CircleDelegateStub.asInterface(DelegateHelper.c(this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 25, circleOptions));
    }

    @Override
    public final void setBuildingsEnabled(boolean z) throws RemoteException {
        DelegateHelper.m(z, this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 8);
    }

    @Override
    public final PolygonDelegate addPolygon(PolygonOptions polygonOptions) throws RemoteException {
        // asPolygonDelegate returns null for a null binder. It reuses a same-process
        // PolygonDelegate when one is registered, and otherwise wraps the binder in a new proxy.
        return PolygonDelegate.PolygonDelegateStub.asPolygonDelegate(DelegateHelper.c(this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 26, polygonOptions));
    }

    @Override
    public final boolean isCompassEnabled() throws RemoteException {
        return DelegateHelper.n(this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 21);
    }

    @Override
    public final MarkerDelegate addMarker(MarkerOptions markerOptions) throws RemoteException {
        return MarkerDelegate.MarkerDelegateStub.asInterface(DelegateHelper.c(this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 24, markerOptions));
    }

    @Override
    public final void setAllGesturesEnabled(boolean z) throws RemoteException {
        DelegateHelper.m(z, this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 20);
    }

    @Override
    public final PolylineDelegate addPolyline(PolylineOptions polylineOptions) throws RemoteException {
        return PolylineDelegate.PolylineDelegateStub.asInterface(DelegateHelper.c(this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 27, polylineOptions));
    }

    @Override
    public final void setOnPoiClickListener(PoiClickListener poiClickListener) throws RemoteException {
        DelegateHelper.f(poiClickListener != null ? poiClickListener.asBinder() : null, this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 61);
    }

    @Override
    public final void setOnGroundOverlayClickListener(OnInfoWindowLongClickListener onInfoWindowLongClickListener) throws RemoteException {
        DelegateHelper.f(onInfoWindowLongClickListener != null ? onInfoWindowLongClickListener.asBinder() : null, this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 50);
    }

    @Override
    public final void setOnMapClickListener(OnMyLocationClickListener onMyLocationClickListener) throws RemoteException {
        DelegateHelper.f(onMyLocationClickListener != null ? onMyLocationClickListener.asBinder() : null, this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 57);
    }

    @Override
    public final IndoorDelegate getMapLocation() throws RemoteException {
        return IndoorDelegate.IndoorDelegateStub.asInterface(DelegateHelper.y(this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 68));
    }

    @Override
    public final void setOnMapLongClickListener(MapLongClickListener mapLongClickListener) throws RemoteException {
        DelegateHelper.f(mapLongClickListener != null ? mapLongClickListener.asBinder() : null, this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 43);
    }

    @Override
    public final void setOnPolylineClickListener(PolylineClickListener polylineClickListener) throws RemoteException {
        DelegateHelper.f(polylineClickListener != null ? polylineClickListener.asBinder() : null, this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 44);
    }

    @Override
    public final void setOnMapLoadedCallback(IOnMyLocationButtonClickListener iOnMyLocationButtonClickListener) throws RemoteException {
        DelegateHelper.f(iOnMyLocationButtonClickListener != null ? iOnMyLocationButtonClickListener.asBinder() : null, this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 55);
    }

    @Override
    public final void setLocationSource(LocationSource locationSource) throws RemoteException {
        // The source is required here, because a null argument throws NullPointerException on
        // asBinder before code 65 is sent.
        DelegateHelper.f(locationSource.asBinder(), this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 65);
    }

    @Override
    public final void setOnMyLocationChangeListener(OnInfoWindowCloseListener onInfoWindowCloseListener) throws RemoteException {
        DelegateHelper.f(onInfoWindowCloseListener != null ? onInfoWindowCloseListener.asBinder() : null, this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 49);
    }

    @Override
    public final void setOnMyLocationButtonClickListener(MyLocationButtonClickListener myLocationButtonClickListener) throws RemoteException {
        DelegateHelper.f(myLocationButtonClickListener != null ? myLocationButtonClickListener.asBinder() : null, this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 39);
    }

    @Override
    public final void setOnCameraChangeListener2(CameraChangeListener2 cameraChangeListener2) throws RemoteException {
        // Camera listeners use codes 54, 53, 52, 58 and 37, each sending a null binder when no
        // listener is given.
        DelegateHelper.f(cameraChangeListener2 != null ? cameraChangeListener2.asBinder() : null, this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 54);
    }

    @Override
    public final void setOnCameraMoveStartedListener(CameraMoveStartedListener cameraMoveStartedListener) throws RemoteException {
        DelegateHelper.f(cameraMoveStartedListener != null ? cameraMoveStartedListener.asBinder() : null, this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 53);
    }

    @Override
    public final void setOnCameraMoveListener(CameraMoveListener cameraMoveListener) throws RemoteException {
        DelegateHelper.f(cameraMoveListener != null ? cameraMoveListener.asBinder() : null, this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 52);
    }

    @Override
    public final void setOnCameraMoveCanceledListener(CameraMoveCanceledListener cameraMoveCanceledListener) throws RemoteException {
        DelegateHelper.f(cameraMoveCanceledListener != null ? cameraMoveCanceledListener.asBinder() : null, this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 58);
    }

    @Override
    public final void setOnCameraIdleListener(CameraIdleListener cameraIdleListener) throws RemoteException {
        DelegateHelper.f(cameraIdleListener != null ? cameraIdleListener.asBinder() : null, this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 37);
    }

    @Override
    public final void setOnMarkerClickListener(MarkerClickListener markerClickListener) throws RemoteException {
        DelegateHelper.f(markerClickListener != null ? markerClickListener.asBinder() : null, this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 48);
    }

    @Override
    public final void setOnMarkerDragListener(MarkerDragListener markerDragListener) throws RemoteException {
        DelegateHelper.f(markerDragListener != null ? markerDragListener.asBinder() : null, this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 51);
    }

    @Override
    public final void setOnInfoWindowClickListener(InfoWindowClickListener infoWindowClickListener) throws RemoteException {
        // Unlike most listener setters, a null argument here throws on asBinder before code 30 is
        // sent.
        DelegateHelper.f(infoWindowClickListener.asBinder(), this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 30);
    }

    @Override
    public final void setOnInfoWindowCloseListener(InfoWindowCloseListener infoWindowCloseListener) throws RemoteException {
        DelegateHelper.f(infoWindowCloseListener != null ? infoWindowCloseListener.asBinder() : null, this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 40);
    }

    @Override
    public final void setOnCameraChangeListener(OnCircleClickListener onCircleClickListener) throws RemoteException {
        DelegateHelper.f(onCircleClickListener != null ? onCircleClickListener.asBinder() : null, this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 42);
    }

    @Override
    public final void setMaxZoomPreference(float f) throws RemoteException {
        DelegateHelper.i(this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 16, new Float[]{Float.valueOf(f)});
    }

    @Override
    public final void setCompassEnabled(boolean z) throws RemoteException {
        DelegateHelper.m(z, this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 19);
    }

    @Override
    public final GroundOverlayDelegate addGroundOverlay(GroundOverlayOptions groundOverlayOptions) throws RemoteException {
        return GroundOverlayDelegate.GroundOverlayDelegateStub.asInterface(DelegateHelper.c(this.binder, "com.huawei.hms.maps.internal.IHuaweiMapDelegate", 28, groundOverlayOptions));
    }

    @Override
    public final CameraPosition getCameraPosition() throws RemoteException {
        // The request carries only the token and code 41. The answer comes back as a presence flag
        // followed by the position.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.huawei.hms.maps.internal.IHuaweiMapDelegate");
            this.binder.transact(41, data, reply, 0);
            reply.readException();
            // A zero flag yields null. Any nonzero flag means the rest of the reply is parsed by
            // CameraPosition.CREATOR.
            if (reply.readInt() != 0) {
                // The return expression is evaluated before the finally block runs, so the
                // position is built before the reply is recycled.
                return CameraPosition.CREATOR.createFromParcel(reply);
            }
            return null;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
