/*
 * Gives callers a TileOverlayDelegate for a tile overlay held behind a binder. asInterface picks
 * either the in-process implementation or a proxy. Every proxy method forwards to TransactHelper
 * with the binder, the shared descriptor string and a fixed transaction code, so the proxy keeps
 * no overlay state. The stub declares no onTransact, so in this code it serves only as the factory
 * for that proxy.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface TileOverlayDelegate extends IInterface {

    boolean isSameTileOverlay(TileOverlayDelegate tileOverlay)
            throws RemoteException;


    void clearTiles()
            throws RemoteException;


    void setTransparency(float transparency)
            throws RemoteException;


    void setVisible(boolean visible)
            throws RemoteException;


    void setFadeIn(boolean fadeIn)
            throws RemoteException;


    boolean isFadeIn()
            throws RemoteException;


    String getId()
            throws RemoteException;


    float getZIndex()
            throws RemoteException;


    void setZIndex(float zIndex)
            throws RemoteException;


    float getTransparency()
            throws RemoteException;


    boolean isVisible()
            throws RemoteException;


    void clearCache()
            throws RemoteException;


    int getTileCapacity()
            throws RemoteException;


    public abstract class TileOverlayDelegateStub extends Binder implements TileOverlayDelegate {

        /**
         * A null binder yields null. A local object registered under the descriptor is returned as
         * is; any other binder, including a local one of another type, gets a proxy.
         */
        public static TileOverlayDelegate asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface("com.huawei.hms.maps.model.internal.ITileOverlayDelegate");
            if ((iInterface != null) && (iInterface instanceof TileOverlayDelegate)) {
                return (TileOverlayDelegate) iInterface;
            } else {
                return new TileOverlayDelegate.TileOverlayDelegateStub.TileOverlayDelegateProxy(binder);
            }
        }


        static final class TileOverlayDelegateProxy implements TileOverlayDelegate {

            /**
             * The proxy's only state: each call goes to this binder, which asBinder also hands
             * back.
             */
            private IBinder binder;

            TileOverlayDelegateProxy(IBinder ibinder) {
                this.binder = ibinder;
            }

            public final boolean isSameTileOverlay(TileOverlayDelegate tileOverlay) throws RemoteException {
                // Transaction codes 1 to 13 are each used by exactly one method here. They must
                // match the numbering on the receiving side, since a changed number reaches a
                // different remote method. Code 12 sends the other overlay's delegate and reads
                // back a boolean.
                return TransactHelper.transactInterfaceForBoolean(tileOverlay,
                        binder,
                        "com.huawei.hms.maps.model.internal.ITileOverlayDelegate",
                        12);
            }

            public final void clearTiles() throws RemoteException {
                // clearTiles (code 1) and clearCache (code 7) send no arguments, through
                // transactEmpty.
                TransactHelper.transactEmpty(binder,
                        "com.huawei.hms.maps.model.internal.ITileOverlayDelegate",
                        1);
            }

            public final void setTransparency(float transparency) throws RemoteException {
                // The single float goes in a one-element Float array, the form transactFloats
                // takes here; setZIndex does the same with code 9.
                TransactHelper.transactFloats(binder,
                        "com.huawei.hms.maps.model.internal.ITileOverlayDelegate",
                        11,
                        new Float[]{transparency});
            }

            public final void setVisible(boolean visible) throws RemoteException {
                // Boolean setters call transactBoolean with the value first: setVisible is code 8,
                // setFadeIn code 10.
                TransactHelper.transactBoolean(visible,
                        binder,
                        "com.huawei.hms.maps.model.internal.ITileOverlayDelegate",
                        8);
            }

            public final IBinder asBinder() {
                return binder;
            }

            public final void setFadeIn(boolean fadeIn) throws RemoteException {
                TransactHelper.transactBoolean(fadeIn,
                        binder,
                        "com.huawei.hms.maps.model.internal.ITileOverlayDelegate",
                        10);
            }

            public final boolean isFadeIn() throws RemoteException {
                // Getters use the helper variant matching their return type: isFadeIn 2, getId 3,
                // getZIndex 4, getTransparency 5, isVisible 6, getTileCapacity 13.
                return TransactHelper.transactForBoolean(binder,
                        "com.huawei.hms.maps.model.internal.ITileOverlayDelegate",
                        2);
            }

            public final String getId() throws RemoteException {
                return TransactHelper.transactForString(binder,
                        "com.huawei.hms.maps.model.internal.ITileOverlayDelegate",
                        3);
            }

            public final float getZIndex() throws RemoteException {
                return TransactHelper.transactForFloat(binder,
                        "com.huawei.hms.maps.model.internal.ITileOverlayDelegate",
                        4);
            }

            public final void setZIndex(float zIndex) throws RemoteException {
                TransactHelper.transactFloats(binder,
                        "com.huawei.hms.maps.model.internal.ITileOverlayDelegate",
                        9,
                        new Float[]{zIndex});
            }

            public final float getTransparency() throws RemoteException {
                return TransactHelper.transactForFloat(binder,
                        "com.huawei.hms.maps.model.internal.ITileOverlayDelegate",
                        5);
            }

            public final boolean isVisible() throws RemoteException {
                return TransactHelper.transactForBoolean(binder,
                        "com.huawei.hms.maps.model.internal.ITileOverlayDelegate",
                        6);
            }

            public final void clearCache() throws RemoteException {
                TransactHelper.transactEmpty(binder,
                        "com.huawei.hms.maps.model.internal.ITileOverlayDelegate",
                        7);
            }

            public final int getTileCapacity() throws RemoteException {
                return TransactHelper.transactForInt(binder,
                        "com.huawei.hms.maps.model.internal.ITileOverlayDelegate",
                        13);
            }
        }
    }
}
