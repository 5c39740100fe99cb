/*
 * Feeds a ListView from a list of ItemHolder entries, each tagged with the index of a registered
 * ViewType. getView asks the inner factory to build a holder for that index by reflection, caches
 * the holder on the row view, and passes the entry's object to setData. The two built-in types are
 * registered first in the constructor, so they get indices 0 and 1, and later registrations
 * continue from 2. None of the list mutators notify observers, so callers must call
 * notifyDataSetChanged after changing entries.
 */
package com.teltania.android.app_core.adapter.listadapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.teltania.android.app_core.R;

import java.util.ArrayList;
import java.util.Vector;

public class KDSuperListAdapter extends BaseAdapter {

    static final String TAG_LOG = "KDSuperListAdapter";

    /**
     * These are instance fields, so they exist before the constructor body registers them. Each
     * reports index 0 until its registration sets the real index.
     */
    public ViewType VIEW_TYPE_EMPTY_LIST_NOTICE = new ViewType<>(ViewHolderForItemEmptyListNotice.class);
    public ViewType VIEW_TYPE_LIST_END_TEXTVIEW = new ViewType<>(ViewHolderForItemListEndTextView.class);

    private Vector<ItemHolder> mListItems = new Vector<>();

    ItemViewHolderFactory  mItemViewHolderFactory = new ItemViewHolderFactory();
    Context mContext;

    public KDSuperListAdapter(Context context) {
        super();
        mContext = context;

        registerViewType(VIEW_TYPE_EMPTY_LIST_NOTICE);
        registerViewType(VIEW_TYPE_LIST_END_TEXTVIEW);
    }

    public synchronized  void appendItemHolder(ItemHolder i) {
        mListItems.add(i);
    }


    public synchronized void clearItemHolder() {
        mListItems.clear();
    }


    @Override
    public synchronized int getCount() {
        return  mListItems.size();
    }

    @Override
    public synchronized Object getItem(int i) {
        return mListItems.get(i);
    }

    protected Vector<ItemHolder> getItemList() {
        return mListItems;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public synchronized int getItemViewType(int position) {
        // This must lie in 0..getViewTypeCount()-1, which holds as long as every mType comes from
        // a registered ViewType.
        return  ((ItemHolder) getItem(position)).mType;
    }

    @Override
    public synchronized View getView(int i, View convertView, ViewGroup parent) {

        ItemHolder item = (ItemHolder) getItem(i);

        // ListView only hands back a convertView created for the same view type as this position,
        // so its cached holder matches item.mType.
        if (convertView == null) {
            AbstractViewHolder holder = mItemViewHolderFactory.createViewHolder(mContext, item.mType);
            convertView = holder.getView();
            convertView.setTag(R.id.tag_viewholder, holder);
        }
        // The holder is always read from the keyed tag, so putting the entry into the unkeyed tag
        // below does not replace it.
        AbstractViewHolder viewHolder = (AbstractViewHolder) convertView.getTag(R.id.tag_viewholder);
        // Bind data to View
        convertView.setTag(item);
        viewHolder.setData(item.mObj);
        return convertView;
    }

    /**
     * ListView reads this when the adapter is set, so register every type before attaching the
     * adapter.
     */
    @Override
    public int getViewTypeCount() {
        return mItemViewHolderFactory.getViewTypeCount();
    }

    public synchronized void insertItemHolder(ItemHolder i) {
        insertItemHolder(0, i);
    }

    public synchronized void insertItemHolder(int index, ItemHolder i) {
        mListItems.add(index, i);
    }
    /**
     * 用于当数据为空时，清空列表并插入一个提示条目，内容为传入的文字
     * @param text
     */
    public synchronized void publishEmptyList(String text) {
        // The result is a single entry of the index-0 notice type showing the given text.
        mListItems.clear();
        ItemHolder holder = new ItemHolder();
        holder.mType = VIEW_TYPE_EMPTY_LIST_NOTICE.getIndex();
        holder.mObj = text;
        mListItems.add(holder);
    }


    public void registerViewType(ViewType viewType) {
        mItemViewHolderFactory.registerViewType(viewType);
    }

    public synchronized void removeItemHolder(int index) {
        try {
            // An out-of-range index leaves the list unchanged and raises nothing.
            mListItems.remove(index);
        } catch (Exception e) {

        }
    }

    class UnsupportedViewTypeError extends Error {};

    /**
     * 不同类型的视图可以通过添加新的ViewHolder来支持。
     * 这个Factory就是用来实现自动创建新类型的ViewHolder。
     *
     */
    class ItemViewHolderFactory {
        ArrayList<ViewType> mViewTypeArray = new ArrayList<>();

        /**
         * Any failure ends in UnsupportedViewTypeError. Examples are an unregistered index, a
         * holder class without a public (Context) constructor, or a constructor that throws.
         */
        AbstractViewHolder createViewHolder(Context context, int type) throws UnsupportedViewTypeError {

            try {
                // 通过反射调用ViewHolder的构造函数创建实例
                return (AbstractViewHolder) mViewTypeArray.get(type).getViewHolderClass().
                        getConstructor(Context.class).newInstance(context);
            } catch (Exception e) {
            }
            throw new UnsupportedViewTypeError();

        }

        int getViewTypeCount() {
            return mViewTypeArray.size();
        }

        public void registerViewType(ViewType viewType) {
            // The index is the registration position, so the third registered type gets index 2.
            viewType.setIndex(mViewTypeArray.size());
            mViewTypeArray.add(viewType);
        }
    }
}
