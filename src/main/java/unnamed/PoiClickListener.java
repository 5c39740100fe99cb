/*
 * Receives point-of-interest clicks over binder. The constructor registers the stub under its
 * descriptor, and onTransact unpacks transaction 1 into a call to the subclass's onPoiClick; it
 * also answers descriptor queries.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.hms.maps.model.PointOfInterest;

public interface PoiClickListener extends IInterface {

    void onPoiClick(PointOfInterest pointOfInterest);


    public abstract class PoiClickListenerStub extends Binder implements PoiClickListener {

        public IBinder asBinder() {
            return this;
        }

        public PoiClickListenerStub() {
            this.attachInterface(this, "com.huawei.hms.maps.internal.IOnPoiClickListener");
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1: {
                    data.enforceInterface("com.huawei.hms.maps.internal.IOnPoiClickListener");
                    // A leading int acts as a presence flag: zero means the sender wrote no
                    // PointOfInterest, so onPoiClick receives null instead of a parcel read.
                    if (data.readInt() != 0) {
                        PointOfInterest descriptor = PointOfInterest.CREATOR.createFromParcel(data);
                        this.onPoiClick(descriptor);
                    } else {
                        this.onPoiClick(null);
                    }
                    // The reply carries only the no-exception header, since onPoiClick returns
                    // nothing.
                    reply.writeNoException();
                    return true;
                }
                case IBinder.INTERFACE_TRANSACTION: {
                    reply.writeString("com.huawei.hms.maps.internal.IOnPoiClickListener");
                    return true;
                }
                default: {
                    // Unknown codes go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
    }
}
