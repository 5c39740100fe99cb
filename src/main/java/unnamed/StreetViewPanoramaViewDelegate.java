/*
 * Client side of a street-view panorama view delegate over Binder.
 * StreetViewPanoramaViewDelegateStub.asInterface returns the locally registered object for the
 * descriptor, or else wraps the binder in a proxy. The proxy maps every method to a DelegateHelper
 * call with its own transaction code on the one remote binder. getView is the one call that
 * returns a value: a binder wrapped as IObjectWrapper.
 */
package unnamed;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.huawei.hms.feature.dynamic.IObjectWrapper;

public interface StreetViewPanoramaViewDelegate extends IInterface {
    void getStreetViewPanoramaAsync(StreetViewPanoramaReadyCallback streetViewPanoramaReadyCallback) throws RemoteException;

    IObjectWrapper getView() throws RemoteException;

    void onCreate(Bundle bundle) throws RemoteException;

    void onDestroy() throws RemoteException;

    void onLowMemory() throws RemoteException;

    void onPause() throws RemoteException;

    void onResume() throws RemoteException;

    void onSaveInstanceState(Bundle bundle) throws RemoteException;

    void onStart() throws RemoteException;

    void onStop() throws RemoteException;

    public static abstract class StreetViewPanoramaViewDelegateStub extends Binder implements StreetViewPanoramaViewDelegate {
        public static StreetViewPanoramaViewDelegate asInterface(IBinder iBinder) {
            // Null in gives null out; no proxy is made for a missing binder.
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface("com.huawei.hms.maps.internal.IStreetViewPanoramaViewDelegate");
            // queryLocalInterface gives the object attached under this descriptor in the same
            // process. Anything else, including a local object of another type, is reached through
            // a proxy.
            return (iInterface == null || !(iInterface instanceof StreetViewPanoramaViewDelegate)) ? new StreetViewPanoramaViewDelegateProxy(iBinder) : (StreetViewPanoramaViewDelegate) iInterface;
        }

        static final class StreetViewPanoramaViewDelegateProxy implements StreetViewPanoramaViewDelegate {
            /**
             * Set in the constructor and read by every method; asBinder returns it, so the proxy
             * can be passed on as the underlying binder.
             */
            private IBinder remote;

            StreetViewPanoramaViewDelegateProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public final IObjectWrapper getView() throws RemoteException {
                // Code 3 expects a binder in the reply, which IObjectWrapper.Stub.asInterface
                // turns into a wrapper for the caller.
                return IObjectWrapper.Stub.asInterface(DelegateHelper.transactForBinder(this.remote,
                        "com.huawei.hms.maps.internal.IStreetViewPanoramaViewDelegate", 3));
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final void onStart() throws RemoteException {
                // These codes differ from the fragment delegate's for the same lifecycle step
                // (onStart is 5 here and 6 there), so the two tables must not be mixed.
                DelegateHelper.transactNoArgs(this.remote, "com.huawei.hms.maps.internal.IStreetViewPanoramaViewDelegate", 5);
            }

            @Override
            public final void onResume() throws RemoteException {
                DelegateHelper.transactNoArgs(this.remote, "com.huawei.hms.maps.internal.IStreetViewPanoramaViewDelegate", 6);
            }

            @Override
            public final void onPause() throws RemoteException {
                DelegateHelper.transactNoArgs(this.remote, "com.huawei.hms.maps.internal.IStreetViewPanoramaViewDelegate", 7);
            }

            @Override
            public final void onStop() throws RemoteException {
                DelegateHelper.transactNoArgs(this.remote, "com.huawei.hms.maps.internal.IStreetViewPanoramaViewDelegate", 8);
            }

            @Override
            public final void onLowMemory() throws RemoteException {
                DelegateHelper.transactNoArgs(this.remote, "com.huawei.hms.maps.internal.IStreetViewPanoramaViewDelegate", 10);
            }

            @Override
            public final void onCreate(Bundle bundle) throws RemoteException {
                // onCreate and onSaveInstanceState share DelegateHelper.transactWithBundle and
                // differ only in code, 4 versus 9.
                DelegateHelper.transactWithBundle(this.remote, "com.huawei.hms.maps.internal.IStreetViewPanoramaViewDelegate", 4, bundle);
            }

            @Override
            public final void onDestroy() throws RemoteException {
                DelegateHelper.transactNoArgs(this.remote, "com.huawei.hms.maps.internal.IStreetViewPanoramaViewDelegate", 11);
            }

            @Override
            public final void onSaveInstanceState(Bundle bundle) throws RemoteException {
                DelegateHelper.transactWithBundle(this.remote, "com.huawei.hms.maps.internal.IStreetViewPanoramaViewDelegate", 9, bundle);
            }

            @Override
            public final void getStreetViewPanoramaAsync(StreetViewPanoramaReadyCallback streetViewPanoramaReadyCallback) throws RemoteException {
                // A null callback fails with NullPointerException on asBinder before the
                // transaction is attempted.
                DelegateHelper.transactWithBinder(this.remote, "com.huawei.hms.maps.internal.IStreetViewPanoramaViewDelegate", 2, streetViewPanoramaReadyCallback.asBinder());
            }
        }
    }
}
