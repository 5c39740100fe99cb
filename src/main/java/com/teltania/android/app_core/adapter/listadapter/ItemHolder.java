/*
 * Pairs a registered view-type index with the object its row holder displays.
 */
package com.teltania.android.app_core.adapter.listadapter;

public class ItemHolder<E> {
    public int mType;
    public E mObj;

    public ItemHolder() {
    }
}
