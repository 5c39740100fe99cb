/*
 * Base for list row holders. The constructor stores the context and then calls createView once. A
 * subclass's createView can therefore use getContext(), but it runs before the subclass's own
 * field initializers.
 */
package com.teltania.android.app_core.adapter.listadapter;

import android.content.Context;
import android.view.View;

public abstract class AbstractViewHolder<E> {
    Context mContext = null;

    View mRootView = null;

    protected AbstractViewHolder(Context context) {
        mContext = context;
        mRootView = createView(mContext);
    }

    protected abstract View createView(Context context);
    public abstract void setData(E obj);

    protected Context getContext() {
        return mContext;
    }

    public View getView() {
        return mRootView;
    }
}
