/*
 * Receives info-window long clicks over Binder. Transaction code 1 carries one strong binder,
 * which is converted to an IMarkerDelegate and passed to onInfoWindowLongClick, provided by a
 * subclass; the stub answers the descriptor query and defers any other code to Binder.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface OnInfoWindowLongClickListener extends IInterface {
    void onInfoWindowLongClick(IMarkerDelegate iMarkerDelegate);

    public static abstract class OnInfoWindowLongClickListenerStub extends Binder implements OnInfoWindowLongClickListener {
        public OnInfoWindowLongClickListenerStub() {
            attachInterface(this, "com.huawei.hms.maps.internal.IOnInfoWindowLongClickListener");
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
                // The descriptor is written without any token check, so a remote side can confirm
                // which interface this binder implements.
                reply.writeString("com.huawei.hms.maps.internal.IOnInfoWindowLongClickListener");
                return true;
            }
            data.enforceInterface("com.huawei.hms.maps.internal.IOnInfoWindowLongClickListener");
            onInfoWindowLongClick(IMarkerDelegate.MarkerDelegateStub.asInterface(data.readStrongBinder()));
            reply.writeNoException();
            // Returning true tells Binder the code was handled and the reply parcel is sent back.
            return true;
        }
    }
}
