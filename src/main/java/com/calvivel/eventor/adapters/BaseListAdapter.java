package com.calvivel.eventor.adapters;

import android.content.Context;
import android.widget.BaseAdapter;

import com.calvivel.eventor.utils.ImageUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the list adapters: holds the items, the context and the image loader; subclasses build
 * the rows.
 */
abstract public class BaseListAdapter<T> extends BaseAdapter {
    protected Context context;
    protected ImageUtil imageUtil;

    private List<T> list = new ArrayList<>();

    public BaseListAdapter(Context context) {
        this.context = context;
        // The application context keeps the image helper from holding this adapter's context.
        imageUtil = ImageUtil.getInstance(context.getApplicationContext());
    }

    /**
     * The list is kept by reference, not copied, and the rows are redrawn.
     */
    public void setList(List<T> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
