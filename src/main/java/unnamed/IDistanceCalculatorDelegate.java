/*
 * Defines a one-call binder interface that asks a remote object for the distance between two
 * LatLng points. DistanceCalculatorDelegateStub.asInterface returns an in-process implementation
 * when queryLocalInterface finds one. Otherwise it wraps the binder in a proxy that forwards the
 * call under transaction code 1.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.huawei.hms.maps.model.LatLng;

public interface IDistanceCalculatorDelegate extends IInterface {

    // transaction index 1
    double computeDistanceBetween(LatLng latLng1, LatLng latLng2) throws RemoteException;

    abstract class DistanceCalculatorDelegateStub extends Binder implements IDistanceCalculatorDelegate {

        /**
         * Null in gives null out. A matching local object is cast and returned, and anything else
         * gets a new proxy on each call.
         */
        public static IDistanceCalculatorDelegate asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface("com.huawei.hms.maps.internal.IDistanceCalculatorDelegate");
            if (iInterface != null && iInterface instanceof IDistanceCalculatorDelegate) {
                return (IDistanceCalculatorDelegate) iInterface;
            }
            return new DistanceCalculatorDelegateProxy(iBinder);
        }

        static final class DistanceCalculatorDelegateProxy implements IDistanceCalculatorDelegate {

            private IBinder remote;

            DistanceCalculatorDelegateProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return remote;
            }

            @Override
            public final double computeDistanceBetween(LatLng latLng1, LatLng latLng2) throws RemoteException {
                // Both points go to TransactHelper under code 1, together with the literal 2 as
                // written. The helper's Double result is unboxed with doubleValue, so a null
                // result would throw NullPointerException instead of returning a number.
                return TransactHelper.transactForDouble(remote, "com.huawei.hms.maps.internal.IDistanceCalculatorDelegate", 1, 2, latLng1, latLng2).doubleValue();
            }
        }
    }
}
