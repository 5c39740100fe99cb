/*
 * Defines a binder interface for an indoor level object that can be activated, report a building
 * id, a level name and a level index, and be compared with another such object.
 * IIndoorLevelDelegateStub.asInterface returns a local implementation when one is registered under
 * the descriptor, and otherwise an IIndoorLevelDelegateProxy. Each proxy method is a single
 * TransactHelper call carrying this interface's descriptor and the method's transaction code.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IIndoorLevelDelegate extends IInterface {

    // transaction index 1
    void activate() throws RemoteException;

    // transaction index 2
    String getBuildingId() throws RemoteException;

    // transaction index 3
    String getLevelName() throws RemoteException;

    // transaction index 4
    boolean equalsDelegate(IIndoorLevelDelegate delegate) throws RemoteException;

    // transaction index 5
    int getLevelIndex() throws RemoteException;

    abstract class IIndoorLevelDelegateStub extends Binder implements IIndoorLevelDelegate {

        /**
         * Null gives null. A local object under the descriptor that is not an IIndoorLevelDelegate
         * is wrapped in a proxy instead of being cast.
         */
        public static IIndoorLevelDelegate asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface("com.huawei.hms.maps.model.internal.IIndoorLevelDelegate");
            if (iInterface != null && iInterface instanceof IIndoorLevelDelegate) {
                return (IIndoorLevelDelegate) iInterface;
            }
            return new IIndoorLevelDelegateProxy(iBinder);
        }

        static final class IIndoorLevelDelegateProxy implements IIndoorLevelDelegate {

            /**
             * This is the binder every call goes to; it is set once in the constructor and
             * returned by asBinder.
             */
            private IBinder remote;

            IIndoorLevelDelegateProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final boolean equalsDelegate(IIndoorLevelDelegate delegate) throws RemoteException {
                // The other delegate is handed to TransactHelper under code 4, and the result is
                // whatever boolean comes back. No comparison is made in this process.
                return TransactHelper.transactInterfaceForBoolean(delegate, remote, "com.huawei.hms.maps.model.internal.IIndoorLevelDelegate", 4);
            }

            @Override
            public final void activate() throws RemoteException {
                // Code 1 sends no arguments and returns nothing, so activation has no visible
                // result on this side beyond a possible RemoteException.
                TransactHelper.transactEmpty(remote, "com.huawei.hms.maps.model.internal.IIndoorLevelDelegate", 1);

            }

            @Override
            public final IBinder asBinder() {
                return remote;
            }

            @Override
            public final String getBuildingId() throws RemoteException {
                // Codes 2 and 3 read a string back through the same helper, so whether null can be
                // returned depends on the receiving side.
                return TransactHelper.transactForString(remote, "com.huawei.hms.maps.model.internal.IIndoorLevelDelegate", 2);
            }

            @Override
            public final String getLevelName() throws RemoteException {
                return TransactHelper.transactForString(remote, "com.huawei.hms.maps.model.internal.IIndoorLevelDelegate", 3);
            }

            @Override
            public final int getLevelIndex() throws RemoteException {
                // Code 5 reads the level index back as an int; nothing here checks its range.
                return TransactHelper.transactForInt(remote, "com.huawei.hms.maps.model.internal.IIndoorLevelDelegate", 5);
            }
        }
    }
}
