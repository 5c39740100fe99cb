/*
 * Defines a binder interface through which a caller asks a remote object to build other remote
 * objects, such as map views, map fragments, street-view panoramas and a distance calculator, and
 * get back a typed proxy for each. ICreatorStub.asInterface turns a raw IBinder into an ICreator.
 * It uses the in-process object when queryLocalInterface finds one and otherwise wraps the binder
 * in ICreatorProxy. Each proxy method reduces its IObjectWrapper to a binder or null and sends it
 * with the interface descriptor and that method's transaction code. It then passes the binder from
 * the reply to the matching stub's asInterface. Only initialize builds its parcels directly; every
 * other method goes through TransactHelper.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.hms.feature.dynamic.IObjectWrapper;
import com.huawei.hms.maps.HuaweiMapOptions;
import com.huawei.hms.maps.StreetViewPanoramaOptions;

public interface ICreator extends IInterface {

    // transaction index 1
    void initialize(IObjectWrapper paramIObjectWrapper) throws RemoteException;

    // transaction index 2
    MapViewDelegate createMapDelegate(IObjectWrapper paramIObjectWrapper, HuaweiMapOptions huaweiMapOptions)
        throws RemoteException;

    // transaction index 3
    MapFragmentDelegate createMapFragmentDelegate(IObjectWrapper paramIObjectWrapper, HuaweiMapOptions huaweiMapOptions)
        throws RemoteException;

    // transaction index 5
    MapClientIdentity createCameraUpdateFactory(IObjectWrapper paramIObjectWrapper)
        throws RemoteException;

    // transaction index 6
    IDistanceCalculatorDelegate createDistanceCalculator(IObjectWrapper paramIObjectWrapper)
        throws RemoteException;

    // transaction index 7
    StreetViewPanoramaViewDelegate createStreetViewPanorama(IObjectWrapper paramIObjectWrapper,
                                                            StreetViewPanoramaOptions options)
        throws RemoteException;

    // transaction index 10
    StreetViewPanoramaFragmentDelegate createStreetViewPanoramaDelegate(
        IObjectWrapper paramIObjectWrapper, StreetViewPanoramaOptions options)
        throws RemoteException;

    // transaction index 11
    MapViewDelegate createMapViewDelegate(IObjectWrapper paramIObjectWrapper, HuaweiMapOptions huaweiMapOptions)
        throws RemoteException;

    // transaction index 12
    MapFragmentDelegate createSupportMapFragmentDelegate(IObjectWrapper paramIObjectWrapper,
                                                    HuaweiMapOptions huaweiMapOptions)
        throws RemoteException;

    abstract class ICreatorStub extends Binder implements ICreator {

        /**
         * A null binder gives a null result, so callers must check before use. A local object
         * found under the descriptor is cast and returned as is, with no parceling. Any other
         * binder gets a new ICreatorProxy on every call.
         */
        public static ICreator asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // This descriptor must match the one every proxy method below sends, because the
            // lookup and the transactions identify the interface by the same string.
            IInterface iInterface = iBinder.queryLocalInterface("com.huawei.hms.maps.internal.ICreator");
            // A local object registered under this descriptor that does not implement ICreator
            // falls through to the proxy path instead of causing a ClassCastException.
            if (iInterface != null && iInterface instanceof ICreator) {
                return (ICreator) iInterface;
            }
            return new ICreatorProxy(iBinder);
        }

        static final class ICreatorProxy implements ICreator {

            /**
             * The proxy's only state is the binder that every call is sent to. It is fixed at
             * construction and returned by asBinder.
             */
            private IBinder remote;

            ICreatorProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final StreetViewPanoramaViewDelegate createStreetViewPanorama(
                IObjectWrapper iObjectWrapper, StreetViewPanoramaOptions options)
                throws RemoteException {
                // A null wrapper is sent as a null binder rather than rejected, so the receiving
                // side decides how to treat it.
                IBinder asBinder = iObjectWrapper != null ? iObjectWrapper.asBinder() : null;
                // Code 7 carries the binder followed by the options parcelable. If the helper
                // returns a null binder, asInterface yields null, so the caller gets null rather
                // than an exception.
                return StreetViewPanoramaViewDelegate.StreetViewPanoramaViewDelegateStub.asInterface(TransactHelper.transactBinderAndParcelableForBinder(remote, "com.huawei.hms.maps.internal.ICreator", 7,
                    asBinder, options));
            }

            @Override
            public final StreetViewPanoramaFragmentDelegate createStreetViewPanoramaDelegate(
                IObjectWrapper iObjectWrapper, StreetViewPanoramaOptions options)
                throws RemoteException {
                IBinder asBinder = iObjectWrapper != null ? iObjectWrapper.asBinder() : null;
                // Code 10 uses the same argument layout as code 7, but the reply goes to the
                // fragment stub, so the same options produce a different delegate type.
                return StreetViewPanoramaFragmentDelegate.StreetViewPanoramaFragmentDelegateStub.asInterface(TransactHelper.transactBinderAndParcelableForBinder(remote, "com.huawei.hms.maps.internal.ICreator", 10,
                    asBinder, options));
            }

            @Override
            public final MapViewDelegate createMapViewDelegate(IObjectWrapper iObjectWrapper,
                    HuaweiMapOptions huaweiMapOptions) throws RemoteException {
                IBinder asBinder = iObjectWrapper != null ? iObjectWrapper.asBinder() : null;
                // Codes 11 and 2 both produce a MapViewDelegate from the same arguments. The
                // remote side dispatches on the number alone, so each method must keep its own
                // code.
                return MapViewDelegate.MapViewDelegateStub.asInterface(TransactHelper.transactBinderAndParcelableForBinder(remote, "com.huawei.hms.maps.internal.ICreator", 11, asBinder,
                        huaweiMapOptions));
            }

            @Override
            public final MapViewDelegate createMapDelegate(IObjectWrapper object,
                HuaweiMapOptions options) throws RemoteException {
                IBinder asBinder = object != null ? object.asBinder() : null;
                return MapViewDelegate.MapViewDelegateStub.asInterface(TransactHelper.transactBinderAndParcelableForBinder(remote, "com.huawei.hms.maps.internal.ICreator", 2, asBinder, options));
            }

            @Override
            public final IBinder asBinder() {
                return remote;
            }

            @Override
            public final void initialize(IObjectWrapper object) throws RemoteException {
                // The parcels are built by hand in a fixed order: interface token, then the
                // wrapper's binder or null, then the int 1000. The receiving side reads them in
                // that order under code 1.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.hms.maps.internal.ICreator");
                    data.writeStrongBinder(object != null ? object.asBinder() : null);
                    data.writeInt(1000);
                    // Flag 0 makes this a blocking two-way call. readException rethrows any
                    // exception recorded in the reply, so a remote failure surfaces here rather
                    // than as a silent return.
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels are recycled in finally so they go back to the pool even when
                    // transact or readException throws. Neither may be used after this point.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final MapClientIdentity createCameraUpdateFactory(IObjectWrapper object)
                    throws RemoteException {
                IBinder asBinder = null;
                if (object != null) {
                    asBinder = object.asBinder();
                }
                // Code 5 sends only the binder, with no parcelable, and the reply binder is turned
                // into a MapClientIdentity proxy.
                return MapClientIdentity.MapClientIdentityStub.asInterface(TransactHelper.transactBinderForBinder(remote, "com.huawei.hms.maps.internal.ICreator", 5, asBinder));
            }

            @Override
            public final IDistanceCalculatorDelegate createDistanceCalculator(IObjectWrapper object) throws RemoteException {
                IBinder asBinder = object != null ? object.asBinder() : null;
                // Code 6 also sends only the binder. The returned object is the proxy whose
                // computeDistanceBetween is declared in IDistanceCalculatorDelegate.
                return IDistanceCalculatorDelegate.DistanceCalculatorDelegateStub.asInterface(TransactHelper.transactBinderForBinder(remote, "com.huawei.hms.maps.internal.ICreator", 6, asBinder));
            }

            @Override
            public final MapFragmentDelegate createSupportMapFragmentDelegate(IObjectWrapper object,
                HuaweiMapOptions huaweiMapOptions) throws RemoteException {
                IBinder asBinder = null;
                if (object != null) {
                    asBinder = object.asBinder();
                }

                // Codes 12 and 3 both yield a MapFragmentDelegate from identical arguments; only
                // the code tells the remote side which one was called.
                return MapFragmentDelegate.MapFragmentDelegateStub.asInterface(TransactHelper.transactBinderAndParcelableForBinder(remote, "com.huawei.hms.maps.internal.ICreator", 12, asBinder, huaweiMapOptions));
            }

            @Override
            public final MapFragmentDelegate createMapFragmentDelegate(IObjectWrapper object,
                    HuaweiMapOptions huaweiMapOptions) throws RemoteException {
                IBinder asBinder = object != null ? object.asBinder() : null;
                return MapFragmentDelegate.MapFragmentDelegateStub.asInterface(TransactHelper.transactBinderAndParcelableForBinder(remote, "com.huawei.hms.maps.internal.ICreator", 3, asBinder, huaweiMapOptions));
            }
        }
    }
}
