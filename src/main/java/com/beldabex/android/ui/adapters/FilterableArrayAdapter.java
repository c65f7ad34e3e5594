package com.beldabex.android.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * ArrayAdapter, filterable by its items' text, that hands its row layout and inflater to the
 * subclasses that build their own rows.
 */
public class FilterableArrayAdapter<T> extends ArrayAdapter<T> {

    private final LayoutInflater mInflater;
    private final int mResource;

    public FilterableArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
        mInflater = LayoutInflater.from(context);
        mResource = resource;
    }

    public LayoutInflater getInflater() {
        return mInflater;
    }

    /**
     * The row layout given to the constructor.
     */
    public int getResource() {
        return mResource;
    }
}
