/*
 * Client side of a street-view panorama fragment delegate reached over Binder.
 * StreetViewPanoramaFragmentDelegateStub.asInterface turns an IBinder into this interface: it
 * returns the local object when one is registered under the descriptor, and a proxy otherwise. The
 * proxy turns each call into a transaction on its one remote binder. Lifecycle calls, onCreate,
 * onSaveInstanceState and getStreetViewPanoramaAsync go through DelegateHelper, while initialize
 * and onCreateView build their parcels inline. Each call uses a fixed transaction code, so the
 * codes must stay in step with the receiving side.
 */
package unnamed;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.hms.feature.dynamic.IObjectWrapper;
import com.huawei.hms.maps.StreetViewPanoramaOptions;

public interface StreetViewPanoramaFragmentDelegate extends IInterface {
    void getStreetViewPanoramaAsync(StreetViewPanoramaReadyCallback streetViewPanoramaReadyCallback) throws RemoteException;

    void initialize(IObjectWrapper iObjectWrapper, StreetViewPanoramaOptions streetViewPanoramaOptions, Bundle bundle) throws RemoteException;

    IObjectWrapper onCreateView(IObjectWrapper firstWrapper, IObjectWrapper secondWrapper, Bundle bundle) throws RemoteException;

    void onCreate(Bundle bundle) throws RemoteException;

    void onDestroy() throws RemoteException;

    void onDestroyView() throws RemoteException;

    void onLowMemory() throws RemoteException;

    void onPause() throws RemoteException;

    void onResume() throws RemoteException;

    void onSaveInstanceState(Bundle bundle) throws RemoteException;

    void onStart() throws RemoteException;

    void onStop() throws RemoteException;

    public static abstract class StreetViewPanoramaFragmentDelegateStub extends Binder implements StreetViewPanoramaFragmentDelegate {
        public static StreetViewPanoramaFragmentDelegate asInterface(IBinder iBinder) {
            // A null binder yields null rather than a proxy, so callers must check the result.
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface("com.huawei.hms.maps.internal.IStreetViewPanoramaFragmentDelegate");
            // A local object that does not implement this interface is also wrapped in a proxy
            // rather than cast, so the cast never fails.
            return (iInterface == null || !(iInterface instanceof StreetViewPanoramaFragmentDelegate)) ? new StreetViewPanoramaFragmentDelegateProxy(iBinder) : (StreetViewPanoramaFragmentDelegate) iInterface;
        }

        static final class StreetViewPanoramaFragmentDelegateProxy implements StreetViewPanoramaFragmentDelegate {
            /**
             * This is the proxy's only state: each method transacts on this binder, and asBinder
             * hands it back unchanged.
             */
            private IBinder remote;

            StreetViewPanoramaFragmentDelegateProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public final void initialize(IObjectWrapper iObjectWrapper, StreetViewPanoramaOptions streetViewPanoramaOptions, Bundle bundle) throws RemoteException {
                IBinder wrapperBinder;
                // Both parcels come from the platform pool and are returned in the finally block,
                // even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.hms.maps.internal.IStreetViewPanoramaFragmentDelegate");
                    // A null wrapper is sent as a null binder instead of failing on asBinder.
                    if (iObjectWrapper != null) {
                        wrapperBinder = iObjectWrapper.asBinder();
                    } else {
                        wrapperBinder = null;
                    }
                    data.writeStrongBinder(wrapperBinder);
                    // Each nullable parcelable is preceded by a flag int, 1 when present and 0
                    // when absent. With null options and a bundle, the parcel holds the binder,
                    // then 0, then 1, then the bundle's contents.
                    if (streetViewPanoramaOptions != null) {
                        data.writeInt(1);
                        streetViewPanoramaOptions.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Transaction code 8 with flags 0 is a blocking two-way call, and the receiver
                    // must read the arguments in the order written above.
                    this.remote.transact(8, data, reply, 0);
                    // Rethrows an exception the remote side reported in the reply; when there is
                    // no error, it just consumes the status.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void onStart() throws RemoteException {
                // Lifecycle codes do not follow the declaration order (onStart 6, onResume 7,
                // onPause 9, onStop 10), so copy each number exactly when editing.
                DelegateHelper.transactNoArgs(this.remote, "com.huawei.hms.maps.internal.IStreetViewPanoramaFragmentDelegate", 6);
            }

            @Override
            public final IBinder asBinder() {
                // Returning the remote binder, not this proxy, means that passing the proxy to
                // another call sends the original binder object.
                return this.remote;
            }

            @Override
            public final void onResume() throws RemoteException {
                DelegateHelper.transactNoArgs(this.remote, "com.huawei.hms.maps.internal.IStreetViewPanoramaFragmentDelegate", 7);
            }

            @Override
            public final void onPause() throws RemoteException {
                DelegateHelper.transactNoArgs(this.remote, "com.huawei.hms.maps.internal.IStreetViewPanoramaFragmentDelegate", 9);
            }

            @Override
            public final void onStop() throws RemoteException {
                DelegateHelper.transactNoArgs(this.remote, "com.huawei.hms.maps.internal.IStreetViewPanoramaFragmentDelegate", 10);
            }

            @Override
            public final void onDestroy() throws RemoteException {
                DelegateHelper.transactNoArgs(this.remote, "com.huawei.hms.maps.internal.IStreetViewPanoramaFragmentDelegate", 11);
            }

            @Override
            public final void onLowMemory() throws RemoteException {
                DelegateHelper.transactNoArgs(this.remote, "com.huawei.hms.maps.internal.IStreetViewPanoramaFragmentDelegate", 13);
            }

            @Override
            public final void onCreate(Bundle bundle) throws RemoteException {
                DelegateHelper.transactWithBundle(this.remote, "com.huawei.hms.maps.internal.IStreetViewPanoramaFragmentDelegate", 4, bundle);
            }

            @Override
            public final void onDestroyView() throws RemoteException {
                DelegateHelper.transactNoArgs(this.remote, "com.huawei.hms.maps.internal.IStreetViewPanoramaFragmentDelegate", 14);
            }

            @Override
            public final void onSaveInstanceState(Bundle bundle) throws RemoteException {
                DelegateHelper.transactWithBundle(this.remote, "com.huawei.hms.maps.internal.IStreetViewPanoramaFragmentDelegate", 12, bundle);
            }

            @Override
            public final void getStreetViewPanoramaAsync(StreetViewPanoramaReadyCallback streetViewPanoramaReadyCallback) throws RemoteException {
                // The callback is not null-checked, so a null callback throws NullPointerException
                // here before any transaction.
                DelegateHelper.transactWithBinder(this.remote, "com.huawei.hms.maps.internal.IStreetViewPanoramaFragmentDelegate", 2, streetViewPanoramaReadyCallback.asBinder());
            }

            @Override
            public final IObjectWrapper onCreateView(IObjectWrapper firstWrapper, IObjectWrapper secondWrapper, Bundle bundle) throws RemoteException {
                IBinder firstBinder;
                IBinder secondBinder;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.hms.maps.internal.IStreetViewPanoramaFragmentDelegate");
                    if (firstWrapper != null) {
                        firstBinder = firstWrapper.asBinder();
                    } else {
                        firstBinder = null;
                    }
                    // The two wrappers are written in parameter order, each as a null binder when
                    // absent, ahead of the bundle flag.
                    data.writeStrongBinder(firstBinder);
                    if (secondWrapper != null) {
                        secondBinder = secondWrapper.asBinder();
                    } else {
                        secondBinder = null;
                    }
                    data.writeStrongBinder(secondBinder);
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(5, data, reply, 0);
                    reply.readException();
                    // The reply binder is read and wrapped before the finally block recycles the
                    // parcel, so the return value needs nothing from the parcel afterwards.
                    return IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
