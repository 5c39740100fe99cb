/*
 * Receives circle clicks sent over Binder. Transaction code 1 carries one strong binder, which the
 * abstract stub wraps as a CircleDelegate and hands to onCircleClick, implemented by a subclass.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface OnCircleClickListener extends IInterface {
    void onCircleClick(CircleDelegate circleDelegate);

    public static abstract class OnCircleClickListenerStub extends Binder implements OnCircleClickListener {
        public OnCircleClickListenerStub() {
            // Registering under the descriptor lets queryLocalInterface on this binder return the
            // object itself within one process.
            attachInterface(this, "com.huawei.hms.maps.internal.IOnCircleClickListener");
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
                reply.writeString("com.huawei.hms.maps.internal.IOnCircleClickListener");
                return true;
            }
            // Throws SecurityException if the sender wrote a different interface token, and does
            // so before any argument is read.
            data.enforceInterface("com.huawei.hms.maps.internal.IOnCircleClickListener");
            onCircleClick(CircleDelegate.CircleDelegateStub.asInterface(data.readStrongBinder()));
            reply.writeNoException();
            return true;
        }
    }
}
