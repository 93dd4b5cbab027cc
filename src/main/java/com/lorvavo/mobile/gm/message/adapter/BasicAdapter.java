package com.lorvavo.mobile.gm.message.adapter;

import android.widget.BaseAdapter;

import java.util.List;

/**
 * Base of the list adapters over one list of items: counts and returns the items of mList, and
 * leaves getView to the subclass. The list is held, not copied, so changes to it show after
 * notifyDataSetChanged.
 */
public abstract class BasicAdapter<T> extends BaseAdapter {

    protected List<T> mList;

    public BasicAdapter(List<T> list) {
        this.mList = list;
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public T getItem(int i) {
        // Unlike getCount, there is no null check here, so a null list or an index at or past
        // getCount throws.
        return mList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so ids change when the list changes.
        return i;
    }
}
