/*
 * Receives ground-overlay clicks sent over Binder. Transaction code 1 carries one strong binder,
 * which the abstract stub wraps as a GroundOverlayDelegate and passes to onGroundOverlayClick for
 * a subclass to handle.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface OnGroundOverlayClickListener extends IInterface {
    void onGroundOverlayClick(GroundOverlayDelegate groundOverlayDelegate);

    public static abstract class OnGroundOverlayClickListenerStub extends Binder implements OnGroundOverlayClickListener {
        public OnGroundOverlayClickListenerStub() {
            // Ties this binder to the descriptor, so a same-process queryLocalInterface lookup
            // gets this object back.
            attachInterface(this, "com.huawei.hms.maps.internal.IOnGroundOverlayClickListener");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                // 1598968902 is the interface transaction: answer with the descriptor
                if (code != 1598968902) {
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString("com.huawei.hms.maps.internal.IOnGroundOverlayClickListener");
                return true;
            }
            data.enforceInterface("com.huawei.hms.maps.internal.IOnGroundOverlayClickListener");
            onGroundOverlayClick(GroundOverlayDelegate.GroundOverlayDelegateStub.asInterface(data.readStrongBinder()));
            // Marks the reply as successful for the caller's readException; it is written only
            // after onGroundOverlayClick returns.
            reply.writeNoException();
            return true;
        }
    }
}
