/*
 * Links a row holder class to the index the adapter assigns when the type is registered.
 * createItemHolder stamps the current index, so create items only after registration; before that
 * the index is still 0.
 */
package com.teltania.android.app_core.adapter.listadapter;

public class ViewType<E> {
    private int mIdx = 0;
    private Class mViewHolderClass;

    public ViewType(Class viewHolderClass) {
        mViewHolderClass = viewHolderClass;
    }

    public ItemHolder createItemHolder(E obj) {
        ItemHolder itemHolder = new ItemHolder();
        itemHolder.mType = getIndex();
        itemHolder.mObj = obj;

        return itemHolder;
    }

    public int getIndex() {
        return mIdx;
    }
    public Class getViewHolderClass() {
        return mViewHolderClass;
    }
    public void setIndex(int idx) {
        this.mIdx = idx;
    }
}
