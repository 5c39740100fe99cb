/*
 * Client side of a map UI-settings delegate reached over Binder, with one boolean setter for each
 * setting and one boolean getter for most of them. UiSettingsDelegateStub.asInterface returns the
 * object registered locally under the descriptor, or a proxy around the binder. The proxy holds
 * only the remote binder. It sends each setter through DelegateHelper.transactWithBoolean and each
 * getter through DelegateHelper.transactForBoolean, each with its own fixed transaction code.
 * Getters use codes 1 to 10 and setters use 11 to 21, so a setting's getter and setter never share
 * a number.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface UiSettingsDelegate extends IInterface {
    void setIndoorEnabled(boolean z) throws RemoteException;

    void setIndoorLevelPickerEnabled(boolean z) throws RemoteException;

    void setMapToolbarEnabled(boolean z) throws RemoteException;

    void setMyLocationButtonEnabled(boolean z) throws RemoteException;

    void setRotateGesturesEnabled(boolean z) throws RemoteException;

    void setTiltGesturesEnabled(boolean z) throws RemoteException;

    /**
     * No is-method in this interface corresponds to this setter.
     */
    void setAllGesturesEnabled(boolean z) throws RemoteException;

    void setCompassEnabled(boolean z) throws RemoteException;

    void setScrollGesturesEnabled(boolean z) throws RemoteException;

    void setZoomControlsEnabled(boolean z) throws RemoteException;

    void setZoomGesturesEnabled(boolean z) throws RemoteException;

    boolean isTiltGesturesEnabled() throws RemoteException;

    boolean isRotateGesturesEnabled() throws RemoteException;

    boolean isIndoorEnabled() throws RemoteException;

    boolean isZoomControlsEnabled() throws RemoteException;

    boolean isCompassEnabled() throws RemoteException;

    boolean isMyLocationButtonEnabled() throws RemoteException;

    boolean isIndoorLevelPickerEnabled() throws RemoteException;

    boolean isScrollGesturesEnabled() throws RemoteException;

    boolean isZoomGesturesEnabled() throws RemoteException;

    boolean isMapToolbarEnabled() throws RemoteException;

    public static abstract class UiSettingsDelegateStub extends Binder implements UiSettingsDelegate {
        public static UiSettingsDelegate asInterface(IBinder iBinder) {
            // A null binder gives null, so callers must handle a missing settings delegate.
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface("com.huawei.hms.maps.internal.IUiSettingsDelegate");
            // Only a local object that implements UiSettingsDelegate is returned as is; a null
            // lookup or any other local type is wrapped in a proxy.
            return (iInterface == null || !(iInterface instanceof UiSettingsDelegate)) ? new UiSettingsDelegateProxy(iBinder) : (UiSettingsDelegate) iInterface;
        }

        static final class UiSettingsDelegateProxy implements UiSettingsDelegate {
            /**
             * The proxy's one field; it is assigned only in the constructor and used by every
             * setter, every getter and asBinder.
             */
            private IBinder remote;

            UiSettingsDelegateProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public final void setIndoorLevelPickerEnabled(boolean z) throws RemoteException {
                // In transactWithBoolean's argument list the boolean comes first, before the
                // binder, the descriptor and the code.
                DelegateHelper.transactWithBoolean(z, this.remote, "com.huawei.hms.maps.internal.IUiSettingsDelegate", 19);
            }

            @Override
            public final void setAllGesturesEnabled(boolean z) throws RemoteException {
                // Code 21 is the highest setter code, and it has no getter partner.
                DelegateHelper.transactWithBoolean(z, this.remote, "com.huawei.hms.maps.internal.IUiSettingsDelegate", 21);
            }

            @Override
            public final void setZoomControlsEnabled(boolean z) throws RemoteException {
                // The zoom controls setter, code 12, sits between compass at 11 and the
                // my-location button at 13.
                DelegateHelper.transactWithBoolean(z, this.remote, "com.huawei.hms.maps.internal.IUiSettingsDelegate", 12);
            }

            @Override
            public final boolean isZoomControlsEnabled() throws RemoteException {
                // Getters return whatever boolean DelegateHelper.transactForBoolean reads for the
                // code; isZoomControlsEnabled uses 1, while setZoomControlsEnabled uses 12.
                return DelegateHelper.transactForBoolean(this.remote, "com.huawei.hms.maps.internal.IUiSettingsDelegate", 1);
            }

            @Override
            public final IBinder asBinder() {
                // Returns the remote binder rather than the proxy, so passing the settings on
                // sends the original binder.
                return this.remote;
            }

            @Override
            public final void setMyLocationButtonEnabled(boolean z) throws RemoteException {
                DelegateHelper.transactWithBoolean(z, this.remote, "com.huawei.hms.maps.internal.IUiSettingsDelegate", 13);
            }

            @Override
            public final boolean isCompassEnabled() throws RemoteException {
                // Compass pair: getter code 2, setter code 11. Swapping these numbers would read
                // or write a different setting on the remote side.
                return DelegateHelper.transactForBoolean(this.remote, "com.huawei.hms.maps.internal.IUiSettingsDelegate", 2);
            }

            @Override
            public final void setCompassEnabled(boolean z) throws RemoteException {
                DelegateHelper.transactWithBoolean(z, this.remote, "com.huawei.hms.maps.internal.IUiSettingsDelegate", 11);
            }

            @Override
            public final void setMapToolbarEnabled(boolean z) throws RemoteException {
                DelegateHelper.transactWithBoolean(z, this.remote, "com.huawei.hms.maps.internal.IUiSettingsDelegate", 20);
            }

            @Override
            public final boolean isMyLocationButtonEnabled() throws RemoteException {
                return DelegateHelper.transactForBoolean(this.remote, "com.huawei.hms.maps.internal.IUiSettingsDelegate", 3);
            }

            @Override
            public final boolean isIndoorLevelPickerEnabled() throws RemoteException {
                // Indoor level picker: getter 4, setter 19. The gap shows that getter and setter
                // codes come from separate ranges.
                return DelegateHelper.transactForBoolean(this.remote, "com.huawei.hms.maps.internal.IUiSettingsDelegate", 4);
            }

            @Override
            public final void setScrollGesturesEnabled(boolean z) throws RemoteException {
                DelegateHelper.transactWithBoolean(z, this.remote, "com.huawei.hms.maps.internal.IUiSettingsDelegate", 14);
            }

            @Override
            public final boolean isScrollGesturesEnabled() throws RemoteException {
                // Getters 5 to 8 cover scroll, zoom, tilt and rotate gestures, in that order.
                return DelegateHelper.transactForBoolean(this.remote, "com.huawei.hms.maps.internal.IUiSettingsDelegate", 5);
            }

            @Override
            public final boolean isZoomGesturesEnabled() throws RemoteException {
                return DelegateHelper.transactForBoolean(this.remote, "com.huawei.hms.maps.internal.IUiSettingsDelegate", 6);
            }

            @Override
            public final boolean isTiltGesturesEnabled() throws RemoteException {
                return DelegateHelper.transactForBoolean(this.remote, "com.huawei.hms.maps.internal.IUiSettingsDelegate", 7);
            }

            @Override
            public final boolean isRotateGesturesEnabled() throws RemoteException {
                return DelegateHelper.transactForBoolean(this.remote, "com.huawei.hms.maps.internal.IUiSettingsDelegate", 8);
            }

            @Override
            public final boolean isIndoorEnabled() throws RemoteException {
                return DelegateHelper.transactForBoolean(this.remote, "com.huawei.hms.maps.internal.IUiSettingsDelegate", 9);
            }

            @Override
            public final void setIndoorEnabled(boolean z) throws RemoteException {
                // Indoor maps use setter 18 and getter 9, next to the indoor level picker's 19 and
                // 4.
                DelegateHelper.transactWithBoolean(z, this.remote, "com.huawei.hms.maps.internal.IUiSettingsDelegate", 18);
            }

            @Override
            public final boolean isMapToolbarEnabled() throws RemoteException {
                // Map toolbar uses code 10, the last getter code, and 20 for its setter.
                return DelegateHelper.transactForBoolean(this.remote, "com.huawei.hms.maps.internal.IUiSettingsDelegate", 10);
            }

            @Override
            public final void setRotateGesturesEnabled(boolean z) throws RemoteException {
                // Rotate gestures: setter 17 pairs with getter 8. The four gesture setters sit at
                // 14 to 17 (scroll, zoom, tilt, rotate).
                DelegateHelper.transactWithBoolean(z, this.remote, "com.huawei.hms.maps.internal.IUiSettingsDelegate", 17);
            }

            @Override
            public final void setZoomGesturesEnabled(boolean z) throws RemoteException {
                DelegateHelper.transactWithBoolean(z, this.remote, "com.huawei.hms.maps.internal.IUiSettingsDelegate", 15);
            }

            @Override
            public final void setTiltGesturesEnabled(boolean z) throws RemoteException {
                DelegateHelper.transactWithBoolean(z, this.remote, "com.huawei.hms.maps.internal.IUiSettingsDelegate", 16);
            }
        }
    }
}
