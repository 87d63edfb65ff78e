/*
 * Base list adapter over a list of Column items. Subclasses build the rows with the shared
 * inflater, while this class answers count, item lookup and row ids.
 */
package com.gardevik.field365.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.gardevik.field365.models.Column;

import java.util.ArrayList;

/**
 * 以Column列表为数据的适配器基类，子类只需实现getView
 */
public abstract class BaseArrayListAdapter extends BaseAdapter {
    protected LayoutInflater mInflater;
    protected ArrayList<Column> mDatas;

    public BaseArrayListAdapter(Context context, ArrayList<Column> datas) {
        mInflater = LayoutInflater.from(context);
        mDatas = datas;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the list view asks for no items.
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public Column getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }
}
