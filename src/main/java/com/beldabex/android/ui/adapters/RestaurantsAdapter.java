/*
 * Feeds a sticky-header list of restaurants. setItems counts new and nearby entries and turns
 * those counts into running boundary positions. getHeaderId maps each row position to one of four
 * section ids by comparing it against those boundaries, and layoutDividerView turns that id into
 * the header's text and background. Rows are drawn by a RestaurantDetailStub kept in the row
 * view's tag, so recycled views keep their stub. Headers are assigned purely by position, so the
 * list must already be ordered new first, then walking distance, then the rest; setItems does not
 * sort it.
 */
package com.beldabex.android.ui.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.beldabex.android.R;
import com.beldabex.android.data.Restaurant;
import com.beldabex.android.stubs.restaurant.RestaurantDetailStub;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class RestaurantsAdapter extends ArrayAdapter<Restaurant> implements StickyListHeadersAdapter {
    
    /**
     * Used both to inflate row and header layouts and as the context handed to each row stub.
     */
    private Activity mActivity;
    
    /**
     * Backing list for the adapter; getCount treats null as zero rows.
     */
    List<Restaurant> mItems;
    /**
     * Section sizes and the index just past each section; setItems recomputes these each time it
     * runs.
     */
    int hasTableCount = 0;
    int newCount = 0;
    int hasTableInsertPosition = 0;
    int newInsertPosition = 0;
    int walkingCount = 0;
    int furtherAwayInsertPosition = 0;
    
    public RestaurantsAdapter(Activity activity, List<Restaurant> items) {
        // No objects are passed to ArrayAdapter because getCount and getItem are overridden to
        // read mItems, so ArrayAdapter's own add or clear do not change the rows shown.
        super(activity, 0);
        mActivity = activity;
        setItems(items);
    }
    
    /**
     * An entry with isNew counts as new whatever its distance; only the others are tested against
     * the distance threshold. Example with hasTableCount 0: 2 new, 3 walking and 5 others give
     * newInsertPosition 2 and furtherAwayInsertPosition 5.
     */
    public void setItems(List<Restaurant> items) {
        hasTableCount = 0;
        newCount = 0;
        walkingCount = 0;
        
        // items must not be null: iterating a null list throws before mItems is replaced.
        for(Restaurant restaurant : items) {
            if(restaurant.isNew) {
                newCount++;
            } else if(restaurant.distanceInMeters.floatValue() < 804.6719742504969) {
                // within half a mile
                walkingCount++;
            }
        }
        
        // Each position is the running total of the sections up to and including that one, so it
        // is the first index of the next section.
        hasTableInsertPosition = hasTableCount;
        newInsertPosition = hasTableCount + newCount;
        furtherAwayInsertPosition = hasTableCount + newCount + walkingCount;
        
        // No notifyDataSetChanged is called here; callers that replace items on a live list must
        // trigger the refresh themselves.
        mItems = items;
    }
    
    @Override
    public int getCount() {
        return mItems != null ? mItems.size() : 0;
    }
    
    @Override
    public boolean isEmpty() {
        // Reports false even when getCount is 0.
        return false;
    }
    
    @Override
    public Restaurant getItem(int position) {
        // No bounds check: position must lie in 0 to getCount() minus 1.
        return mItems.get(position);
    }
    
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        DividerViewHolder viewHolder = null;
        
        // A recycled view is reused only if its tag holds a DividerViewHolder; otherwise
        // view_divider2 is inflated fresh.
        if(convertView == null || !(convertView.getTag() instanceof DividerViewHolder)) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.view_divider2, null);
            viewHolder = new DividerViewHolder(convertView);
        } else {
            if(convertView.getTag() instanceof DividerViewHolder) {
                viewHolder = (DividerViewHolder)convertView.getTag();
            }
        }
        
        if(viewHolder != null) {
            layoutDividerView(viewHolder, position);
        }
        
        return convertView;
    }
    
    @Override
    public long getHeaderId(int position) {
        // A section whose count is 0 fails its guard, so positions fall through to the next test.
        // Anything past every boundary gets 3. With the counts 2, 3 and 5 above, positions 0–1 get
        // 1, 2–4 get 2, and 5–9 get 3.
        return (hasTableCount > 0 && position < hasTableInsertPosition) ? 0 :
            (newCount > 0 && position < newInsertPosition) ? 1 :
            (walkingCount > 0 && position < furtherAwayInsertPosition) ? 2 : 3;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RestaurantDetailStub stub;
        
        // New stubs are stored in the tag so a later recycle of this view passes the instanceof
        // test and skips inflation.
        if(convertView == null || !(convertView.getTag() instanceof RestaurantDetailStub)) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.stub_restaurant_detail, null);
            stub = new RestaurantDetailStub(mActivity, convertView, "other_restaurants");
            convertView.setTag(stub);
        } else {
            stub = (RestaurantDetailStub)convertView.getTag();
        }
        
        Restaurant restaurant = getItem(position);
        // Guards against null entries in the list, which leave the recycled view showing its
        // previous content.
        if(restaurant != null && stub != null) {
            stub.layout(restaurant);
        }
        
        return convertView;
    }
    
    /**
     * Ids 0 and 1 use the yellow background, and 2 and 3 use teal; the text then picks between the
     * two ids in each pair.
     */
    public void layoutDividerView(DividerViewHolder viewHolder, int position) {
        long id = getHeaderId(position);
        
        if(id == 0 || id == 1) {
            viewHolder.dividerLabel.setBackgroundResource(R.drawable.default_background_yellow_top);
            if(id == 0) {
                viewHolder.dividerLabel.setText("CURRENT TABLES");
            } else {
                viewHolder.dividerLabel.setText("NEW TO COVER");
            }
        } else {
            viewHolder.dividerLabel.setBackgroundResource(R.drawable.default_background_teal);
            if(id == 3) {
                viewHolder.dividerLabel.setText("FARTHER AWAY");
            } else {
                viewHolder.dividerLabel.setText("WITHIN WALKING DISTANCE");
            }
        }
    }
    
    /**
     * Casts the whole inflated view to TextView, so the root of view_divider2 must be a TextView.
     */
    class DividerViewHolder {
        TextView dividerLabel;
        
        public DividerViewHolder(View convertView) {
            dividerLabel = (TextView)convertView;
        }
    }
}
