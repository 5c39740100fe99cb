/*
 * Receives info-window clicks sent over Binder. Transaction code 1 carries one strong binder,
 * which is turned into an IMarkerDelegate through IMarkerDelegate.MarkerDelegateStub.asInterface
 * and passed to onInfoWindowClick, implemented by a subclass.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface OnInfoWindowClickListener extends IInterface {
    void onInfoWindowClick(IMarkerDelegate iMarkerDelegate);

    public static abstract class OnInfoWindowClickListenerStub extends Binder implements OnInfoWindowClickListener {
        public OnInfoWindowClickListenerStub() {
            attachInterface(this, "com.huawei.hms.maps.internal.IOnInfoWindowClickListener");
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
                    // Codes other than 1 and the descriptor query go to Binder.onTransact, which
                    // handles the platform's reserved codes and returns false for unknown ones.
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString("com.huawei.hms.maps.internal.IOnInfoWindowClickListener");
                return true;
            }
            data.enforceInterface("com.huawei.hms.maps.internal.IOnInfoWindowClickListener");
            // The marker binder is the only argument, read right after the interface token the
            // sender wrote.
            onInfoWindowClick(IMarkerDelegate.MarkerDelegateStub.asInterface(data.readStrongBinder()));
            reply.writeNoException();
            return true;
        }
    }
}
