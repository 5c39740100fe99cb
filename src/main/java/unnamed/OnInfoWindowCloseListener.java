/*
 * Receives info-window close events over Binder. Transaction code 1 carries one strong binder,
 * which becomes an IMarkerDelegate passed to onInfoWindowClose in a subclass; the descriptor query
 * is answered with the descriptor string.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface OnInfoWindowCloseListener extends IInterface {
    void onInfoWindowClose(IMarkerDelegate iMarkerDelegate);

    public static abstract class OnInfoWindowCloseListenerStub extends Binder implements OnInfoWindowCloseListener {
        public OnInfoWindowCloseListenerStub() {
            // With this registration, queryLocalInterface on the stub returns the stub itself
            // rather than null.
            attachInterface(this, "com.huawei.hms.maps.internal.IOnInfoWindowCloseListener");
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
                reply.writeString("com.huawei.hms.maps.internal.IOnInfoWindowCloseListener");
                return true;
            }
            // The token check runs before reading, and a mismatch throws SecurityException, so no
            // marker is delivered.
            data.enforceInterface("com.huawei.hms.maps.internal.IOnInfoWindowCloseListener");
            onInfoWindowClose(IMarkerDelegate.MarkerDelegateStub.asInterface(data.readStrongBinder()));
            reply.writeNoException();
            return true;
        }
    }
}
