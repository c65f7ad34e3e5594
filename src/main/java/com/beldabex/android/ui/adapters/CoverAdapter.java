package com.beldabex.android.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Base adapter over a list of items. Each row is inflated from getListItemLayoutID once, gets its
 * holder from createViewHolder, and is filled by layoutItem every time it is shown. A null list
 * counts as empty.
 */
public abstract class CoverAdapter<T, V extends ViewHolder> extends BaseAdapter {

    private Context mContext;
    protected List<T> mItems;

    public CoverAdapter(Context context, List<T> items) {
        mContext = context;
        mItems = items;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Replaces the items and refreshes the list.
     */
    public void setItems(List<T> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        V holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(getListItemLayoutID(), parent, false);
            // The holder puts itself in the view's tag.
            holder = createViewHolder(convertView, position);
        } else {
            holder = (V) convertView.getTag();
            // A recycled row drops what the item it showed before left on it.
            holder.resetViewHolder();
        }
        layoutItem(position, getItem(position), holder);
        return convertView;
    }

    /**
     * The layout each row is inflated from.
     */
    public abstract int getListItemLayoutID();

    /**
     * Creates the holder of a newly inflated row.
     */
    public abstract V createViewHolder(View convertView, int position);

    /**
     * Shows the item in its row.
     */
    public abstract void layoutItem(int position, T item, V holder);
}
