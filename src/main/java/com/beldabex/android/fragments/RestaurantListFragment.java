/*
 * Shows a searchable list of restaurants, fed by a LocalRestaurantsLoader and, when present, by
 * the local restaurants already held in NetworkCalls' data cache. Every data delivery goes through
 * onLoadFinished, which stores the list in the restaurants field and calls refreshList.
 * refreshList drops the restaurant whose identifier equals currentRestaurantId, and filterList
 * then narrows the rest by the search text before the result reaches a single RestaurantsAdapter
 * that is created on first use. Search edits, setCurrentRestaurantId and loader resets all re-run
 * refreshList, so the views built in onCreateView must exist before any of them fires. Clicking a
 * row asks the hosting activity, which must implement CoverDataProvider, to select that
 * restaurant.
 */
package com.beldabex.android.fragments;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.beldabex.android.CoverDataProvider;
import com.beldabex.android.R;
import com.beldabex.android.data.Restaurant;
import com.beldabex.android.loaders.LocalRestaurantsLoader;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.ui.adapters.RestaurantsAdapter;
import com.beldabex.android.ui.views.ImeHandlingLinearLayout;
import com.beldabex.android.ui.views.SearchBar;
import com.beldabex.android.utils.AndroidUtils;
import com.beldabex.android.utils.SettingsHelper;
import com.beldabex.android.utils.TrackingUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class RestaurantListFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<List<Restaurant>> {


    private StickyListHeadersListView vRestList;
    private TextView vEmptyText;
    private SearchBar vSearch;
    private ImeHandlingLinearLayout vBase;
    private View vSearchEmpty;

    private RefreshRestaurantsReceiver refreshRestaurantsReceiver;

    /**
     * Identifier of the restaurant left out of the list; null means no restaurant is left out.
     */
    private Integer currentRestaurantId;
    /**
     * Last list given to onLoadFinished, kept so that search edits and id changes can re-filter
     * without reloading; resetNewRestaurants sorts it in place.
     */
    private List<Restaurant> restaurants;
    /**
     * Built once by refreshList and then reused through setItems, so the list view keeps one
     * adapter across updates.
     */
    private RestaurantsAdapter mAdapter;

    /**
     * @return A new instance of fragment RestaurantListFragment.
     */
    public static RestaurantListFragment newInstance(Integer currentRestaurantId) {
        final RestaurantListFragment fragment = new RestaurantListFragment();
        Bundle args = new Bundle();
        // The id is stored only when non-null, so onCreate can detect "no current restaurant" by
        // the missing key rather than by a special value.
        if(currentRestaurantId != null)
            args.putInt("ARG_RESTAURANT_ID", currentRestaurantId);
        fragment.setArguments(args);
        return fragment;
    }
    public RestaurantListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null && args.containsKey("ARG_RESTAURANT_ID")){
            // The -1 default can never apply here, because containsKey was checked first.
            currentRestaurantId = args.getInt("ARG_RESTAURANT_ID", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        // With no parent container there is nothing to attach to, so no view is built.
        if (container == null) {
            return null;
        }

        vBase = (ImeHandlingLinearLayout) inflater.inflate(R.layout.fragment_restaurant_list, container, false);
        assert vBase != null;

        // The search bar's cursor follows the keyboard visibility that the layout reports: shown
        // enables it and hidden disables it.
        vBase.setKeyboardStateListener(new ImeHandlingLinearLayout.KeyboardStateChangeListener() {
            @Override
            public void onKeyboardStateChanged(boolean shown) {
                if(shown){
                    vSearch.enableCursor();
                } else {
                    vSearch.disableCursor();
                }
            }
        });

        vEmptyText = (TextView) vBase.findViewById(R.id.rest_list_empty_text);
        vSearchEmpty = vBase.findViewById(R.id.rest_list_search_empty);
        vSearch = (SearchBar) vBase.findViewById(R.id.rest_list_search);
        vSearch.getEditText().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter and search keys end editing by dropping focus and closing the keyboard;
                // returning true consumes the key so no other handler sees it.
                if(keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH){
                    v.clearFocus();
                    AndroidUtils.closeKeyboard(getActivity(), v);
                    return true;
                }
                return false;
            }
        });
        vSearch.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable ss) {
                // Each edit re-filters the whole stored restaurants list, not what is currently
                // displayed, so deleting characters widens the results again.
                refreshList(restaurants);
            }
        });

        vRestList = (StickyListHeadersListView) vBase.findViewById(R.id.rest_list_list);
        vRestList.setVerticalFadingEdgeEnabled(true);
        vRestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is read back from the list view rather than from mAdapter; it is
                // null after refreshList received null data.
                RestaurantsAdapter adapter = (RestaurantsAdapter) vRestList.getAdapter();
                if (adapter != null){
                    Restaurant rest = adapter.getItem(position);
                    TrackingUtils.restaurantViewed(rest, false);
                    // This cast requires the hosting activity to implement CoverDataProvider.
                    CoverDataProvider dataProvider = (CoverDataProvider) getActivity();
                    dataProvider.selectRestaurant(rest.identifier, true);
                    AndroidUtils.closeKeyboard(getActivity(), vSearch.getEditText());

                    // Clicked somewhere, assume list is not in focus
                    resetNewRestaurants();
                }
            }
        });

        return vBase;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView, so the views that refreshList touches already exist when
        // cached data is delivered straight away.
        startListLoader();
    }


    @Override
	public void onResume() {
	    super.onResume();
        // A fresh receiver is registered for LOCAL_RESTAURANTS_LOADED on each resume and
        // unregistered in onPause, so registration only lasts while the fragment is resumed.
        refreshRestaurantsReceiver = new RefreshRestaurantsReceiver();
        if(getActivity() != null)
            getActivity().registerReceiver(refreshRestaurantsReceiver,
                    new IntentFilter("LOCAL_RESTAURANTS_LOADED"));
    }

    @Override
	public void onPause() {
	    super.onPause();
        if(getActivity() != null)
            getActivity().unregisterReceiver(refreshRestaurantsReceiver);
    }

    class RefreshRestaurantsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public void setCurrentRestaurantId(Integer currentRestaurantId){
        // Refreshes only when the id actually changes; a null stored id always refreshes, even
        // when the new id is also null.
        if(this.currentRestaurantId == null || !this.currentRestaurantId.equals(currentRestaurantId)){
            this.currentRestaurantId = currentRestaurantId;
            refreshList(restaurants);
        }
    }

    public void startListLoader(){
        LoaderManager loaderManager = getLoaderManager();
        if(loaderManager!= null){
            // initLoader with id 0 reuses an existing loader and its last result if there is one,
            // and otherwise creates one through onCreateLoader.
            loaderManager.initLoader(0, null, this);
        }
        // Local restaurants already in the data cache are shown at once through onLoadFinished
        // with a null loader; a later delivery from the loader replaces them.
        if(NetworkCalls.getDataCache().getLocalRestaurants() != null){
            onLoadFinished(null, NetworkCalls.getDataCache().getLocalRestaurants());
        }
    }

    private void refreshList(List<Restaurant> data){
        // Hidden first; only the null-data branch shows it again.
        vEmptyText.setVisibility(View.INVISIBLE);

        if (data != null) {
            // Remove currently selected restaurant
            List<Restaurant> filteredData = new ArrayList<>();
            // Example: with currentRestaurantId 7 and restaurants whose identifiers are 3, 7 and
            // 9, filteredData holds 3 and 9.
            for (Restaurant r : data) {
                final boolean isCurrentRestaurant = (currentRestaurantId != null &&
                        currentRestaurantId.equals(r.identifier));
                if (!isCurrentRestaurant) {
                    filteredData.add(r);
                }
            }

            // Set or swap the adapter.
            if(getActivity() != null){
                // Without an attached activity no adapter can be built, so nothing is shown for
                // this call.
                if(mAdapter == null){
                    // Create the list adapter...
                    mAdapter = new RestaurantsAdapter(getActivity(), filterList(filteredData));
                    setListAdapter(mAdapter);
                } else {
                    // Otherwise just swap the new data into it.
                    mAdapter.setItems(filterList(filteredData));
                    mAdapter.notifyDataSetChanged();
                }
            }
        } else {
            // There is no data
            vEmptyText.setVisibility(View.VISIBLE);
            vEmptyText.setText("No data");
            // Removing the adapter leaves the list empty while the "No data" text is visible.
            setListAdapter(null);
        }
    }

    private void setListAdapter(RestaurantsAdapter restaurantListAdapter) {
        vRestList.setAdapter(restaurantListAdapter);
    }

    public void resetFilter(){
        if(vSearch != null)
            vSearch.reset();
    }

    private List<Restaurant> filterList(List<Restaurant> restaurants){
        // Returns its input unchanged when the search text is null or empty. Otherwise it keeps
        // restaurants whose lowercased name or lowercased categoryString contains the lowercased
        // text. For example, "Sus" keeps a restaurant named "Sushi Bar" and one whose category
        // contains "sushi".
        String text = (vSearch.getText() != null) ? vSearch.getText().toString() : null;

        // Filter results
        if(TextUtils.isEmpty(text)){
            vSearchEmpty.setVisibility(View.GONE);
            TrackingUtils.restaurantSearchCancel();
        }
        else {
            List<Restaurant> filteredList = new ArrayList<>();
            String lowered = text.toLowerCase();

            for(Restaurant res : restaurants){
                if(res.name.toLowerCase().contains(lowered)){
                    filteredList.add(res);
                } else if(!TextUtils.isEmpty(res.categoryString) && res.categoryString.toLowerCase().contains(lowered)){
                    filteredList.add(res);
                }
            }

            // The search-empty view appears only when a non-empty search matches nothing.
            if(filteredList.isEmpty()){
                vSearchEmpty.setVisibility(View.VISIBLE);
            } else {
                vSearchEmpty.setVisibility(View.GONE);
            }
            TrackingUtils.restaurantSearch(text, filteredList.size());
            return filteredList;
        }
        return restaurants;
    }

    public void clearSearchFocus() {
        if(vSearch != null && vSearch.getEditText() != null)
            vSearch.getEditText().clearFocus();
    }

    /**
     * Returns true when the back press was used to clear a non-empty search, and false so that the
     * caller handles back itself.
     */
    public boolean onBackPressed() {
        // If search term exists, clear it
        final boolean searchActive = !TextUtils.isEmpty(vSearch.getText());
        if(searchActive){
            vSearch.reset();
            return true;
        }
        return false;
    }

    @Override
    public Loader<List<Restaurant>> onCreateLoader(int i, Bundle bundle) {
        return new LocalRestaurantsLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<Restaurant>> listLoader, List<Restaurant> restaurants) {
         // Also called directly by startListLoader, with a null loader, for cached data.
         this.restaurants = restaurants;
         refreshList(this.restaurants);
    }

    @Override
    public void onLoaderReset(Loader<List<Restaurant>> listLoader) {
        // Passing null shows "No data" and detaches the adapter, but the stored restaurants field
        // keeps its last list.
        refreshList(null);
    }

    /**
     * Marks the stored list as seen in settings, clears the cache's new-restaurant count, and
     * sorts the stored list by distance, nearest first. The adapter holds its own list built by
     * refreshList, so the new order shows only after the next refresh.
     */
    public void resetNewRestaurants() {
        if (restaurants == null)
            return;
        if(getActivity() != null)
            SettingsHelper.getInstance(getActivity()).markRestaurantsSeen(restaurants);
        NetworkCalls.getDataCache().resetNewRestaurantCount();
        Collections.sort(restaurants, new Comparator<Restaurant>() {
            @Override
            public int compare(Restaurant lhs, Restaurant rhs) {
                // Distances are rounded to whole meters before subtracting, so 120.4 and 119.6
                // both become 120 and compare as equal.
                return Math.round(lhs.distanceInMeters.floatValue()) - Math.round(rhs.distanceInMeters.floatValue()) ;
            }
        });
    }
}
