/*
 * Defines a binder callback that a remote caller invokes when a my-location button is clicked, and
 * that answers with a boolean. A subclass supplies onMyLocationButtonClick, and onTransact unpacks
 * incoming code 1 calls and writes the result into the reply.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOnMyLocationButtonClickListener extends IInterface {

    // transaction index 1
    boolean onMyLocationButtonClick();

    abstract class OnMyLocationButtonClickListenerStub extends Binder implements IOnMyLocationButtonClickListener {

        public OnMyLocationButtonClickListenerStub() {
            // Registering itself under the descriptor lets queryLocalInterface in this process
            // return the object directly, without a binder round trip.
            attachInterface(this, "com.huawei.hms.maps.internal.IOnMyLocationButtonClickListener");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes other than 1 go to Binder's default handling, except 1598968902, which is
            // answered with the descriptor string alone and no exception header.
            if (code != 1) {
                if (code != 1598968902) {
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString("com.huawei.hms.maps.internal.IOnMyLocationButtonClickListener");
                return true;
            }
            // enforceInterface checks the incoming token against the descriptor before the
            // callback runs, so a parcel written for another interface throws instead of
            // triggering the click handler.
            data.enforceInterface("com.huawei.hms.maps.internal.IOnMyLocationButtonClickListener");
            boolean onMyLocationButtonClick = onMyLocationButtonClick();
            reply.writeNoException();
            // The reply holds the no-exception marker followed by the result as an int, 1 for true
            // and 0 for false.
            reply.writeInt(onMyLocationButtonClick ? 1 : 0);
            return true;
        }
    }
}
