/*
 * Lets a page lock or unlock paging and ask to close the viewer.
 */
package com.teltania.android.app_core.imageviewer;

public interface PhotoSwipeControl {

    public void unlock();

    public void lock();

    public void onDismiss();
}
