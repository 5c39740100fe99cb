/*
 * Turns a binder into a MapClientIdentity. asInterface returns the local object when the binder
 * lives in this process. Otherwise it wraps the binder in a proxy that sends setIdentity as
 * transaction 1 through TransactHelper.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface MapClientIdentity extends IInterface {

    void setIdentity(ClientIdentity clientIdentity)
            throws RemoteException;


    public abstract class MapClientIdentityStub extends Binder implements MapClientIdentity {

        public static MapClientIdentity asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // queryLocalInterface yields an object only when an implementation registered under
            // this descriptor lives in the same process, so local callers skip parceling.
            IInterface iInterface = binder.queryLocalInterface("com.huawei.hms.maps.internal.IMapClientIdentity");

            if ((iInterface != null) && (iInterface instanceof MapClientIdentity)) {
                return (MapClientIdentity) iInterface;
            } else {
                return new MapClientIdentity.MapClientIdentityStub.MapClientIdentityProxy(binder);
            }
        }


        static final class MapClientIdentityProxy implements MapClientIdentity {

            private IBinder binder;

            MapClientIdentityProxy(IBinder ibinder) {
                this.binder = ibinder;
            }

            public final void setIdentity(ClientIdentity clientIdentity) throws RemoteException {
                // Code 1 and the descriptor must match what the receiving side expects; the
                // ClientIdentity itself is handed to TransactHelper for writing.
                TransactHelper.transactObject(binder,
                        "com.huawei.hms.maps.internal.IMapClientIdentity",
                        1,
                        clientIdentity);
            }

            public final IBinder asBinder() {
                return binder;
            }

        }
    }

}
