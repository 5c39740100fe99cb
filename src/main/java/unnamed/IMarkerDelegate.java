/*
 * Defines a binder interface for a remote map marker, covering its placement, appearance, info
 * window, tag, animation and removal. MarkerDelegateStub.asInterface returns an in-process
 * implementation when one is registered under the descriptor, and otherwise a MarkerDelegateProxy.
 * Every proxy method is a single TransactHelper call that sends the shared descriptor, its own
 * transaction code and its arguments. Getters convert the reply into their Java return type. The
 * proxy holds no marker state besides its binder, so every getter is a fresh remote round trip.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.huawei.hms.feature.dynamic.IObjectWrapper;
import com.huawei.hms.maps.model.LatLng;
import com.huawei.hms.maps.model.animation.Animation;

public interface IMarkerDelegate extends IInterface {

    // transaction index 1
    void remove() throws RemoteException;

    // transaction index 2
    String getId() throws RemoteException;

    // transaction index 3
    void setPosition(LatLng position) throws RemoteException;

    // transaction index 4
    LatLng getPosition() throws RemoteException;

    // transaction index 5
    void setTitle(String title) throws RemoteException;

    // transaction index 6
    String getTitle() throws RemoteException;

    // transaction index 7
    void setSnippet(String snippet) throws RemoteException;

    // transaction index 8
    String getSnippet() throws RemoteException;

    // transaction index 9
    void setVisible(boolean visible) throws RemoteException;

    // transaction index 10
    boolean isInfoWindowShown() throws RemoteException;

    // transaction index 11
    void showInfoWindow() throws RemoteException;

    // transaction index 12
    void hideInfoWindow() throws RemoteException;

    // transaction index 13
    boolean isClickable() throws RemoteException;

    // transaction index 14
    void setClickable(boolean clickable) throws RemoteException;

    // transaction index 15
    boolean isDraggable() throws RemoteException;

    // transaction index 16
    boolean equalsDelegate(IMarkerDelegate delegate) throws RemoteException;

    // transaction index 17
    int getIndex() throws RemoteException;

    // transaction index 18
    void setTag(IObjectWrapper object) throws RemoteException;

    // transaction index 19
    void setPositionOffset(float x, float y) throws RemoteException;

    // transaction index 20
    void setDraggable(boolean draggable) throws RemoteException;

    // transaction index 21
    boolean isVisible() throws RemoteException;

    // transaction index 22
    void setAlpha(float alpha) throws RemoteException;

    // transaction index 23
    float getRotation() throws RemoteException;

    // transaction index 24
    void setAnchor(float anchorU, float anchorV) throws RemoteException;

    // transaction index 25
    void setRotation(float rotation) throws RemoteException;

    // transaction index 26
    float getAlpha() throws RemoteException;

    // transaction index 27
    void setZIndex(float z_Index) throws RemoteException;

    // transaction index 28
    float getElevation() throws RemoteException;

    // transaction index 29
    void setIcon(IObjectWrapper object) throws RemoteException;

    // transaction index 30
    IObjectWrapper getTag() throws RemoteException;

    // transaction index 31
    boolean isFlat() throws RemoteException;

    // transaction index 32
    void setInfoWindowAnchor(float anchorU, float anchorV) throws RemoteException;

    // transaction index 33
    void startAnimation(Animation animation) throws RemoteException;

    // transaction index 34
    void destroy() throws RemoteException;

    // transaction index 35
    void setAnimationListener(IAnimationListener callback) throws RemoteException;

    abstract class MarkerDelegateStub extends Binder implements IMarkerDelegate {

        /**
         * Same lookup rule as the other stubs: null gives null, and a matching local object is
         * cast and returned. Anything else gets a new proxy each time, so two calls on one binder
         * give distinct proxies for the same remote object.
         */
        public static IMarkerDelegate asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface("com.huawei.hms.maps.model.internal.IMarkerDelegate");
            if (iInterface != null && iInterface instanceof IMarkerDelegate) {
                return (IMarkerDelegate) iInterface;
            }
            return new MarkerDelegateProxy(iBinder);
        }

        static final class MarkerDelegateProxy implements IMarkerDelegate {

            /**
             * This is the binder every call goes to; it is set once in the constructor and
             * returned by asBinder.
             */
            private IBinder remote;

            MarkerDelegateProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final void setAnchor(float anchorU, float anchorV) throws RemoteException {
                // Float arguments are boxed into a Float array in parameter order, so anchorU is
                // sent before anchorV. Swapping them would swap the values the remote side
                // receives.
                TransactHelper.transactFloats(remote, "com.huawei.hms.maps.model.internal.IMarkerDelegate", 24, new Float[]{anchorU, anchorV});
            }

            @Override
            public final void startAnimation(Animation animation) throws RemoteException {
                // The Animation goes through the parcelable helper under code 33. A null animation
                // is passed to the helper unchanged.
                TransactHelper.transactParcelables(remote, "com.huawei.hms.maps.model.internal.IMarkerDelegate", 33, animation);
            }

            @Override
            public final void setInfoWindowAnchor(float anchorU, float anchorV) throws RemoteException {
                // This uses the same two-float layout as setAnchor, so only code 32 versus 24
                // separates the info-window anchor from the marker anchor.
                TransactHelper.transactFloats(remote, "com.huawei.hms.maps.model.internal.IMarkerDelegate", 32, new Float[]{anchorU, anchorV});
            }

            @Override
            public final void remove() throws RemoteException {
                // Codes 1, 11 and 12 all send no arguments and differ only in their code.
                TransactHelper.transactEmpty(remote, "com.huawei.hms.maps.model.internal.IMarkerDelegate", 1);
            }

            @Override
            public final void setRotation(float rotation) throws RemoteException {
                // Even one float travels as a one-element array, the same shape that setAlpha and
                // setZIndex use.
                TransactHelper.transactFloats(remote, "com.huawei.hms.maps.model.internal.IMarkerDelegate", 25, new Float[]{rotation});
            }

            @Override
            public final void setTitle(String title) throws RemoteException {
                // transactString takes the string first and the binder second; a null title or
                // snippet is forwarded as given.
                TransactHelper.transactString(title, remote, "com.huawei.hms.maps.model.internal.IMarkerDelegate", 5);
            }

            @Override
            public final void setVisible(boolean visible) throws RemoteException {
                // Booleans go through transactBoolean with the value first. setClickable and
                // setDraggable use the same helper with codes 14 and 20.
                TransactHelper.transactBoolean(visible, remote, "com.huawei.hms.maps.model.internal.IMarkerDelegate", 9);
            }

            @Override
            public final boolean equalsDelegate(IMarkerDelegate delegate) throws RemoteException {
                // Equality is decided remotely under code 16 with the other delegate as the
                // argument; proxies and binders are not compared locally.
                return TransactHelper.transactInterfaceForBoolean(delegate, remote, "com.huawei.hms.maps.model.internal.IMarkerDelegate", 16);
            }

            @Override
            public final IBinder asBinder() {
                return remote;
            }

            @Override
            public final String getId() throws RemoteException {
                return TransactHelper.transactForString(remote, "com.huawei.hms.maps.model.internal.IMarkerDelegate", 2);
            }

            @Override
            public final void setSnippet(String snippet) throws RemoteException {
                TransactHelper.transactString(snippet, remote, "com.huawei.hms.maps.model.internal.IMarkerDelegate", 7);
            }

            @Override
            public final void setClickable(boolean clickable) throws RemoteException {
                TransactHelper.transactBoolean(clickable, remote, "com.huawei.hms.maps.model.internal.IMarkerDelegate", 14);
            }

            @Override
            public final LatLng getPosition() throws RemoteException {
                // The position is read back by a helper specific to LatLng replies, while
                // setPosition sends it through the generic parcelable helper under code 3.
                return TransactHelper.transactForLatLng(remote, "com.huawei.hms.maps.model.internal.IMarkerDelegate", 4);
            }

            @Override
            public final void setTag(IObjectWrapper object) throws RemoteException {
                // The tag wrapper is reduced to its binder, and null stays null, so only the
                // binder is sent, not the wrapper object. setIcon does the same under code 29.
                IBinder asBinder = object != null ? object.asBinder() : null;
                TransactHelper.transactBinder(remote, "com.huawei.hms.maps.model.internal.IMarkerDelegate", 18, asBinder);
            }

            @Override
            public final String getTitle() throws RemoteException {
                return TransactHelper.transactForString(remote, "com.huawei.hms.maps.model.internal.IMarkerDelegate", 6);
            }

            @Override
            public final void setAlpha(float alpha) throws RemoteException {
                TransactHelper.transactFloats(remote, "com.huawei.hms.maps.model.internal.IMarkerDelegate", 22, new Float[]{alpha});
            }

            @Override
            public final String getSnippet() throws RemoteException {
                return TransactHelper.transactForString(remote, "com.huawei.hms.maps.model.internal.IMarkerDelegate", 8);
            }

            @Override
            public final void setDraggable(boolean draggable) throws RemoteException {
                TransactHelper.transactBoolean(draggable, remote, "com.huawei.hms.maps.model.internal.IMarkerDelegate", 20);
            }

            @Override
            public final boolean isInfoWindowShown() throws RemoteException {
                // Each boolean getter (codes 10, 13, 15, 21 and 31) differs from the others only
                // in its code, so the code alone selects which flag comes back.
                return TransactHelper.transactForBoolean(remote, "com.huawei.hms.maps.model.internal.IMarkerDelegate", 10);
            }

            @Override
            public final void showInfoWindow() throws RemoteException {
                TransactHelper.transactEmpty(remote, "com.huawei.hms.maps.model.internal.IMarkerDelegate", 11);
            }

            @Override
            public final void setPosition(LatLng latLng) throws RemoteException {
                TransactHelper.transactParcelables(remote, "com.huawei.hms.maps.model.internal.IMarkerDelegate", 3, latLng);
            }

            @Override
            public final void hideInfoWindow() throws RemoteException {
                TransactHelper.transactEmpty(remote, "com.huawei.hms.maps.model.internal.IMarkerDelegate", 12);
            }

            @Override
            public final void setIcon(IObjectWrapper object) throws RemoteException {
                IBinder asBinder = object != null ? object.asBinder() : null;
                TransactHelper.transactBinder(remote, "com.huawei.hms.maps.model.internal.IMarkerDelegate", 29, asBinder);
            }

            @Override
            public final boolean isClickable() throws RemoteException {
                return TransactHelper.transactForBoolean(remote, "com.huawei.hms.maps.model.internal.IMarkerDelegate", 13);
            }

            @Override
            public final boolean isDraggable() throws RemoteException {
                return TransactHelper.transactForBoolean(remote, "com.huawei.hms.maps.model.internal.IMarkerDelegate", 15);
            }

            @Override
            public final int getIndex() throws RemoteException {
                // Code 17 reads an int back; nothing here limits its range.
                return TransactHelper.transactForInt(remote, "com.huawei.hms.maps.model.internal.IMarkerDelegate", 17);
            }

            @Override
            public final boolean isVisible() throws RemoteException {
                return TransactHelper.transactForBoolean(remote, "com.huawei.hms.maps.model.internal.IMarkerDelegate", 21);
            }

            @Override
            public final float getRotation() throws RemoteException {
                // The float getters at codes 23, 26 and 28 each read one float through
                // transactForFloat.
                return TransactHelper.transactForFloat(remote, "com.huawei.hms.maps.model.internal.IMarkerDelegate", 23);
            }

            @Override
            public final float getAlpha() throws RemoteException {
                return TransactHelper.transactForFloat(remote, "com.huawei.hms.maps.model.internal.IMarkerDelegate", 26);
            }

            @Override
            public final void setZIndex(float f) throws RemoteException {
                // setZIndex sends its single float as a one-element array under code 27.
                TransactHelper.transactFloats(remote, "com.huawei.hms.maps.model.internal.IMarkerDelegate", 27, new Float[]{f});
            }

            @Override
            public final float getElevation() throws RemoteException {
                return TransactHelper.transactForFloat(remote, "com.huawei.hms.maps.model.internal.IMarkerDelegate", 28);
            }

            @Override
            public final IObjectWrapper getTag() throws RemoteException {
                // The tag comes back as a raw binder and is rewrapped with
                // IObjectWrapper.Stub.asInterface, so a null reply binder gives a null tag.
                return IObjectWrapper.Stub.asInterface(TransactHelper.transactForBinder(remote, "com.huawei.hms.maps.model.internal.IMarkerDelegate", 30));
            }

            @Override
            public final boolean isFlat() throws RemoteException {
                return TransactHelper.transactForBoolean(remote, "com.huawei.hms.maps.model.internal.IMarkerDelegate", 31);
            }

            @Override
            public final void destroy() throws RemoteException {
                // The parcelable helper is called with no parcelables, so the only values passed
                // are the binder, the descriptor and code 34.
                TransactHelper.transactParcelables(remote, "com.huawei.hms.maps.model.internal.IMarkerDelegate", 34);
            }

            @Override
            public final void setPositionOffset(float offsetX, float offsetY) throws RemoteException {
                // The offsets travel as a two-float array under code 19, x first and then y.
                TransactHelper.transactFloats(remote, "com.huawei.hms.maps.model.internal.IMarkerDelegate", 19, new Float[]{offsetX, offsetY});
            }

            @Override
            public final void setAnimationListener(IAnimationListener callback) throws RemoteException {
                // The listener is reduced to its binder, with null staying null. Unlike
                // transactBinder in setTag, transactListenerBinder takes that binder before the
                // remote binder.
                IBinder asBinder = null;
                if (callback != null) {
                    asBinder = callback.asBinder();
                }
                TransactHelper.transactListenerBinder(asBinder, remote, "com.huawei.hms.maps.model.internal.IMarkerDelegate", 35);
            }
        }
    }
}
