/*
 * Defines polygon operations that can be called across a Binder, plus the client side that
 * performs them. Callers get an instance from PolygonDelegateStub.asPolygonDelegate. It returns a
 * same-process PolygonDelegate directly and otherwise wraps the binder in PolygonDelegateProxy.
 * Each proxy method sends the descriptor "com.huawei.hms.maps.model.internal.IPolygonDelegate"
 * with its own transaction code, mostly through DelegateHelper routines. getHoles and setHoles
 * build their parcels themselves.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.hms.feature.dynamic.IObjectWrapper;
import com.huawei.hms.maps.model.LatLng;
import com.huawei.hms.maps.model.PatternItem;

import java.util.List;

public interface PolygonDelegate extends BaseDelegate {
    boolean isSameDelegate(PolygonDelegate iPolygonDelegate) throws RemoteException;
    List<LatLng> getPoints() throws RemoteException;
    void setPoints(List<LatLng> list) throws RemoteException;
    int getStrokeColor() throws RemoteException;
    int getFillColor() throws RemoteException;
    int getZIndex() throws RemoteException;
    List<PatternItem> getStrokePatterns() throws RemoteException;
    float getStrokeWidth() throws RemoteException;
    /**
     * Holes use a raw List, so element types are whatever the remote writes and readArrayList can
     * rebuild.
     */
    List getHoles() throws RemoteException;
    void setHoles(List holes) throws RemoteException;
    void setStrokeColor(int i) throws RemoteException;
    void setStrokePatterns(List<PatternItem> list) throws RemoteException;
    void setStrokeWidth(float strokeWidth) throws RemoteException;
    void setFillColor(int i) throws RemoteException;
    void setZIndex(int i) throws RemoteException;
    boolean isVisible() throws RemoteException;
    void setVisible(boolean z) throws RemoteException;
    /**
     * The class is abstract, so an implementation extends it and supplies the polygon methods. The
     * class itself adds the static factory and the nested proxy.
     */
    public abstract static class PolygonDelegateStub extends Binder implements PolygonDelegate {

        public static PolygonDelegate asPolygonDelegate(IBinder iBinder) {
            // A null binder yields null instead of a proxy with nothing to call.
            if (iBinder == null) {
                return null;
            }
            // queryLocalInterface returns an object only if one was attached in this process under
            // the same descriptor. The instanceof check also rejects a local object of another
            // type, so the cast cannot fail.
            IInterface localInterface = iBinder.queryLocalInterface("com.huawei.hms.maps.model.internal.IPolygonDelegate");
            if (localInterface != null && (localInterface instanceof PolygonDelegate)) {
                return (PolygonDelegate) localInterface;
            }
            // In every other case a new proxy is built, so two calls for the same binder return
            // distinct objects that compare unequal with ==.
            return new PolygonDelegateProxy(iBinder);
        }

        static final class PolygonDelegateProxy implements PolygonDelegate {
            /**
             * Remote endpoint for every polygon call; it is assigned only in the constructor.
             */
            private IBinder binder;

            PolygonDelegateProxy(IBinder iBinder) {
                this.binder = iBinder;
            }

            @Override
            public final IBinder asBinder() {
                return this.binder;
            }

            @Override
            public final void setTag(IObjectWrapper iObjectWrapper) throws RemoteException {
                IBinder iBinder;
                // A missing tag wrapper is sent as a null binder under code 25.
                if (iObjectWrapper != null) {
                    iBinder = iObjectWrapper.asBinder();
                } else {
                    iBinder = null;
                }
                DelegateHelper.g(this.binder, "com.huawei.hms.maps.model.internal.IPolygonDelegate", 25, iBinder);
            }

            @Override
            public final IObjectWrapper getObjectWrapper() throws RemoteException {
                // Code 9 is sent through DelegateHelper.y, and the result is wrapped by
                // IObjectWrapper.Stub.asInterface.
                return IObjectWrapper.Stub.asInterface(DelegateHelper.y(this.binder, "com.huawei.hms.maps.model.internal.IPolygonDelegate", 9));
            }

            @Override
            public final String getId() throws RemoteException {
                return DelegateHelper.t(this.binder, "com.huawei.hms.maps.model.internal.IPolygonDelegate", 3);
            }

            @Override
            public final boolean isSameDelegate(PolygonDelegate iPolygonDelegate) throws RemoteException {
                // The other delegate object itself goes to DelegateHelper.p with code 28. No local
                // comparison of binders is made here.
                return DelegateHelper.p(iPolygonDelegate, this.binder, "com.huawei.hms.maps.model.internal.IPolygonDelegate", 28);
            }

            @Override
            public final List<LatLng> getPoints() throws RemoteException {
                // Points are read with code 4 and written with code 20, so reading and writing are
                // separate transactions.
                return DelegateHelper.v(this.binder, "com.huawei.hms.maps.model.internal.IPolygonDelegate", 4);
            }

            @Override
            public final void setPoints(List<LatLng> list) throws RemoteException {
                DelegateHelper.l(list, this.binder, "com.huawei.hms.maps.model.internal.IPolygonDelegate", 20);
            }

            @Override
            public final int getStrokeColor() throws RemoteException {
                // Read and write codes are paired by field: stroke color 1 and 17, fill color 5
                // and 22, z-index 6 and 21.
                return DelegateHelper.q(this.binder, "com.huawei.hms.maps.model.internal.IPolygonDelegate", 1);
            }

            @Override
            public final int getFillColor() throws RemoteException {
                return DelegateHelper.q(this.binder, "com.huawei.hms.maps.model.internal.IPolygonDelegate", 5);
            }

            @Override
            public final int getZIndex() throws RemoteException {
                return DelegateHelper.q(this.binder, "com.huawei.hms.maps.model.internal.IPolygonDelegate", 6);
            }

            @Override
            public final float getAlpha() throws RemoteException {
                // Alpha comes back as a float through DelegateHelper.s with code 10, the same
                // routine getStrokeWidth uses with code 8.
                return DelegateHelper.s(this.binder, "com.huawei.hms.maps.model.internal.IPolygonDelegate", 10);
            }

            @Override
            public final void setClickable(boolean z) throws RemoteException {
                // Boolean fields are set and read under different codes: clickable 16 and 12,
                // geodesic 26 and 14, visible 18 and 13.
                DelegateHelper.m(z, this.binder, "com.huawei.hms.maps.model.internal.IPolygonDelegate", 16);
            }

            @Override
            public final void setGeodesic(boolean z) throws RemoteException {
                DelegateHelper.m(z, this.binder, "com.huawei.hms.maps.model.internal.IPolygonDelegate", 26);
            }

            @Override
            public final int getColor() throws RemoteException {
                return DelegateHelper.q(this.binder, "com.huawei.hms.maps.model.internal.IPolygonDelegate", 11);
            }

            @Override
            public final void setRotation(float f) throws RemoteException {
                // The rotation is boxed into a one-element Float array under code 27, the same
                // form setStrokeWidth uses with 24.
                DelegateHelper.i(this.binder, "com.huawei.hms.maps.model.internal.IPolygonDelegate", 27, new Float[]{Float.valueOf(f)});
            }

            @Override
            public final void remove() throws RemoteException {
                // Removal sends no argument besides the token, under code 15.
                DelegateHelper.x(this.binder, "com.huawei.hms.maps.model.internal.IPolygonDelegate", 15);
            }

            @Override
            public final boolean isClickable() throws RemoteException {
                return DelegateHelper.n(this.binder, "com.huawei.hms.maps.model.internal.IPolygonDelegate", 12);
            }

            @Override
            public final boolean isGeodesic() throws RemoteException {
                return DelegateHelper.n(this.binder, "com.huawei.hms.maps.model.internal.IPolygonDelegate", 14);
            }

            @Override
            public final List<PatternItem> getStrokePatterns() throws RemoteException {
                // Stroke patterns are read through DelegateHelper.w with code 7 and written
                // through DelegateHelper.r with code 23.
                return DelegateHelper.w(this.binder, "com.huawei.hms.maps.model.internal.IPolygonDelegate", 7);
            }

            @Override
            public final float getStrokeWidth() throws RemoteException {
                return DelegateHelper.s(this.binder, "com.huawei.hms.maps.model.internal.IPolygonDelegate", 8);
            }

            @Override
            public final boolean isVisible() throws RemoteException {
                return DelegateHelper.n(this.binder, "com.huawei.hms.maps.model.internal.IPolygonDelegate", 13);
            }

            @Override
            public final void setStrokeColor(int i) throws RemoteException {
                DelegateHelper.i(this.binder, "com.huawei.hms.maps.model.internal.IPolygonDelegate", 17, new Integer[]{i});
            }

            @Override
            public final void setStrokePatterns(List<PatternItem> list) throws RemoteException {
                DelegateHelper.r(list, this.binder, "com.huawei.hms.maps.model.internal.IPolygonDelegate", 23);
            }

            @Override
            public final void setStrokeWidth(float f) throws RemoteException {
                DelegateHelper.i(this.binder, "com.huawei.hms.maps.model.internal.IPolygonDelegate", 24, new Float[]{Float.valueOf(f)});
            }

            @Override
            public final void setFillColor(int i) throws RemoteException {
                DelegateHelper.i(this.binder, "com.huawei.hms.maps.model.internal.IPolygonDelegate", 22, new Integer[]{i});
            }

            @Override
            public final void setZIndex(int i) throws RemoteException {
                DelegateHelper.i(this.binder, "com.huawei.hms.maps.model.internal.IPolygonDelegate", 21, new Integer[]{i});
            }

            @Override
            public final void setVisible(boolean z) throws RemoteException {
                DelegateHelper.m(z, this.binder, "com.huawei.hms.maps.model.internal.IPolygonDelegate", 18);
            }

            @Override
            public final List getHoles() throws RemoteException {
                // Both parcels come from the pool and are recycled in the finally block, even if
                // the call or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.hms.maps.model.internal.IPolygonDelegate");
                    // Code 2 carries only the token. Flag 0 makes the thread wait for the reply.
                    this.binder.transact(2, data, reply, 0);
                    reply.readException();
                    // Passing this class's loader lets readArrayList resolve Parcelable element
                    // classes. The list is built before the finally block recycles the reply.
                    return reply.readArrayList(getClass().getClassLoader());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void setHoles(List list) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.hms.maps.model.internal.IPolygonDelegate");
                    // Each element must be a type Parcel can write. Otherwise writeList throws a
                    // RuntimeException before code 19 is sent.
                    data.writeList(list);
                    this.binder.transact(19, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
