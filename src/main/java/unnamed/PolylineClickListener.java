/*
 * Receives polyline clicks over binder. The stub registers itself under its descriptor, and
 * transaction 1 turns the incoming binder back into a PolylineDelegate before calling the
 * subclass's onPolylineClick.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PolylineClickListener extends IInterface {

    void onPolylineClick(PolylineDelegate polyline);


    public abstract class PolylineClickListenerStub extends Binder implements PolylineClickListener {

        public PolylineClickListenerStub() {
            attachInterface(this, "com.huawei.hms.maps.internal.IOnPolylineClickListener");
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1: {
                    data.enforceInterface("com.huawei.hms.maps.internal.IOnPolylineClickListener");
                    // The clicked polyline travels as a strong binder reference rather than
                    // parceled data, so the listener receives a delegate built from that reference
                    // rather than a copied value.
                    this.onPolylineClick(PolylineDelegate.PolylineDelegateStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case IBinder.INTERFACE_TRANSACTION: {
                    // Answers descriptor queries sent with Binder's interface-descriptor code.
                    reply.writeString("com.huawei.hms.maps.internal.IOnPolylineClickListener");
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
    }
}
