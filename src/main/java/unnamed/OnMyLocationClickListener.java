/*
 * Declares a callback that receives a Location across a Binder. Its abstract stub unpacks incoming
 * transactions and calls onMyLocationClick on the implementing object.
 */
package unnamed;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface OnMyLocationClickListener extends IInterface {
    void onMyLocationClick(Location location);

    public abstract static class OnMyLocationClickListenerStub extends Binder implements OnMyLocationClickListener {
        public OnMyLocationClickListenerStub() {
            // Registers this object under the descriptor, so queryLocalInterface in the same
            // process returns it directly.
            attachInterface(this, "com.huawei.hms.maps.internal.IOnMyLocationClickListener");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            if (i == 1) {
                parcel.enforceInterface("com.huawei.hms.maps.internal.IOnMyLocationClickListener");
                // A zero presence flag delivers null, so implementations must accept a null
                // Location.
                onMyLocationClick(parcel.readInt() != 0 ? Location.CREATOR.createFromParcel(parcel) : null);
                parcel2.writeNoException();
                return true;
            } else if (i != 1598968902) {
                return super.onTransact(i, parcel, parcel2, i2);
            } else {
                // interface descriptor query
                parcel2.writeString("com.huawei.hms.maps.internal.IOnMyLocationClickListener");
                return true;
            }
        }
    }
}
