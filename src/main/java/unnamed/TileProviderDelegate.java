/*
 * Fetches map tiles by x, y and zoom across a binder. The proxy writes the three ints after the
 * interface token and reads back an optional Tile. The stub, subclassed by a tile provider, reads
 * the same ints in the same order, calls getTile and writes the result behind a presence flag, so
 * both sides must keep that layout.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.hms.maps.model.Tile;

public interface TileProviderDelegate extends IInterface {

    Tile getTile(int x, int y, int zoom)
            throws RemoteException;


    public abstract class TileProviderDelegateStub extends Binder implements TileProviderDelegate {

        public static TileProviderDelegate asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface iInterface = binder.queryLocalInterface("com.huawei.hms.maps.model.internal.ITileProviderDelegate");
            if (iInterface != null && iInterface instanceof TileProviderDelegate) {
                return (TileProviderDelegate) iInterface;
            } else {
                return new TileProviderDelegateStub.TileProviderDelegateProxy(binder);
            }
        }


        static final class TileProviderDelegateProxy implements TileProviderDelegate {

            private IBinder binder;

            TileProviderDelegateProxy(IBinder ibinder) {
                binder = ibinder;
            }

            public final Tile getTile(int i, int j, int k) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.huawei.hms.maps.model.internal.ITileProviderDelegate");
                    parcel.writeInt(i);
                    parcel.writeInt(j);
                    parcel.writeInt(k);
                    // Flag 0 makes this a blocking two-way call; readException then rethrows any
                    // exception the remote side reported, before the result is read.
                    binder.transact(1, parcel, parcel1, 0);
                    parcel1.readException();
                    Tile tile;
                    // A zero presence flag means the provider returned no tile, so null comes
                    // back.
                    if (parcel1.readInt() != 0) {
                        tile = Tile.CREATOR.createFromParcel(parcel1);
                    } else {
                        tile = null;
                    }
                    return tile;
                }  finally {
                    // Both pooled parcels go back in finally, so they are released even when
                    // transact or readException throws.
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public final IBinder asBinder() {
                return binder;
            }

        }

        public TileProviderDelegateStub() {
            attachInterface(this, "com.huawei.hms.maps.model.internal.ITileProviderDelegate");
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                default:
                    return super.onTransact(code, data, reply, flags);
                case 1:
                    data.enforceInterface("com.huawei.hms.maps.model.internal.ITileProviderDelegate");
                    // Java evaluates the three readInt calls left to right, so the values land as
                    // x, y, zoom in the order the proxy wrote them.
                    Tile descriptor = getTile(data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    if (descriptor != null) {
                        reply.writeInt(1);
                        // Flag 1 is PARCELABLE_WRITE_RETURN_VALUE, marking the tile as a return
                        // value.
                        descriptor.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case IBinder.INTERFACE_TRANSACTION:
                    // Descriptor queries break out of the switch and reach the shared return true
                    // below.
                    reply.writeString("com.huawei.hms.maps.model.internal.ITileProviderDelegate");
                    break;
            }
            return true;
        }

    }

}
