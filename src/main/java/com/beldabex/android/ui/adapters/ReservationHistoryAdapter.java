/*
 * Lists a user's past reservations and pages in more as the list nears its end. withDiner filters
 * every batch so that only meals the given customer attended are kept, while mLoadedCount counts
 * the items passed in before filtering. onScroll dispatches UserReservationHistoryGet with
 * mLoadedCount as its offset and then blocks further requests until onDoneLoading is called.
 * Paging stays off until setHasMore(true). Each row is drawn by a ReservationHistoryDetailStub,
 * and a tap opens the detail screen.
 */
package com.beldabex.android.ui.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import com.beldabex.android.R;
import com.beldabex.android.ReservationHistoryDetailActivity;
import com.beldabex.android.data.Reservation;
import com.beldabex.android.data.ReservationCustomer;
import com.beldabex.android.dataops.OperationDispatch;
import com.beldabex.android.dataops.UserReservationHistoryGet;
import com.beldabex.android.stubs.reservations.ReservationHistoryDetailStub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ReservationHistoryAdapter extends ArrayAdapter<Reservation> implements AbsListView.OnScrollListener
{
  /**
   * True from dispatch until onDoneLoading, which is the caller's job once the page arrives.
   */
  boolean mLoadingMore = false;
  boolean mHasMore = false;


  LayoutInflater mInflater;
  Activity mActivity;
  int mCustomerPadding;
  int mHostID;
  /**
   * Size of the last batch before filtering, so hidden meals still advance the paging offset.
   */
  int mLoadedCount;

  public ReservationHistoryAdapter(Activity context, List<Reservation> objects, int hostID)
  {
    // Resource 0 is never inflated by ArrayAdapter, since getView is overridden.
    super(context, 0, withDiner(objects, hostID));

    mActivity = context;
    mInflater = LayoutInflater.from(mActivity);
    mCustomerPadding = mActivity.getResources().getDimensionPixelSize(R.dimen.padding_extra_small);

    mHostID = hostID;
    mLoadedCount = objects.size();
  }

  /**
   * Shows the meals that the customer hostID was at, or all of them when hostID is -1. Every meal
   * counts as loaded, so the next page starts after them.
   */
  @Override
  public void addAll(Collection<? extends Reservation> collection)
  {
    mLoadedCount = collection.size();
    super.addAll(withDiner(collection, mHostID));
  }

  /**
   * Keeps a reservation when any customer's self identifier equals hostID. A negative hostID keeps
   * all of them, and null customers or a null self never match.
   */
  private static List<Reservation> withDiner(Collection<? extends Reservation> reservations, int hostID)
  {
    List<Reservation> shown = new ArrayList<>();
    for (Reservation reservation : reservations)
    {
      boolean dined = hostID < 0;
      if (reservation.customers != null)
        for (ReservationCustomer customer : reservation.customers)
          dined |= customer.self != null && Integer.valueOf(hostID).equals(customer.self.identifier);
      if (dined)
        shown.add(reservation);
    }
    return shown;
  }

  @Override
  public boolean isEnabled(int position)
  {
    return false;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    ViewHolder viewHolder = null;

    // A recycled view without a ViewHolder tag gets no holder, and it is returned as it is without
    // being filled.
    if(convertView == null)
    {
      convertView = View.inflate(getContext(), R.layout.list_item_rez_history, null);
      viewHolder = new ViewHolder(convertView);
    } else if (convertView.getTag() instanceof ViewHolder)
      viewHolder = (ViewHolder) convertView.getTag();

    Reservation reservation = getItem(position);

    if(viewHolder != null && reservation != null)
      layoutReservation(position, reservation, viewHolder);

    return convertView;
  }

  /**
   * Ties a row to its stub and its click listener. The holder tags itself onto the view so
   * recycled rows can find it.
   */
  private class ViewHolder
  {
    ItemClickListener mClickListener;
    View vConvertView;
    ReservationHistoryDetailStub vReservation;

    public ViewHolder(View convertView)
    {
      vConvertView = convertView;

      mClickListener = new ItemClickListener();
      vConvertView.setOnClickListener(mClickListener);

      vReservation = new ReservationHistoryDetailStub(mActivity, convertView);

      convertView.setTag(this);
    }
  }

  /**
   * Opens the detail activity with the reservation's identifier and restaurant name. It passes
   * null for the name when there is no restaurant.
   */
  private class ItemClickListener implements View.OnClickListener
  {
    Reservation mReservation;

    public void setReservation(Reservation cur)
    {
      mReservation = cur;
    }


    @Override
    public void onClick(View v)
    {
      if(mReservation !=  null && mActivity != null)
        ReservationHistoryDetailActivity.callMe(mActivity, mReservation.getIdentifier(), mReservation.restaurant != null ? mReservation.restaurant.name : null);
    }
  }

  /**
   * Re-aims the row's click listener at this reservation and fills the stub.
   */
  private void layoutReservation(int i, Reservation reservation, ViewHolder holder)
  {
    holder.mClickListener.setReservation(reservation);
    holder.vReservation.layoutStub(reservation);
  }



  ///LOADING MORE
  public void onDoneLoading()
  {
    mLoadingMore = false;
  }

  public void setHasMore(boolean hasMore)
  {
    mHasMore = hasMore;
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState)
  {

  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
  {
    if(!mLoadingMore && mHasMore)
    {
      // The request fires once the rows shown come within half the item count of the end, with
      // that distance capped at 100. Example: 40 items gives 20, and 300 items gives 100.
      int lookAheadCount = (int) Math.min(100f, getCount() * .5f);

      // With 40 items the threshold is 20, so first 15 and 6 visible reach 21 and fire.
      if(firstVisibleItem + visibleItemCount > getCount() - lookAheadCount)
      {
        // Set before dispatching so later scroll callbacks do not start duplicate fetches.
        // The count of loaded meals, shown or not, serves as the offset of the next page.
        mLoadingMore = true;
        OperationDispatch.runOperation(new UserReservationHistoryGet(mActivity, mLoadedCount));
      }
    }
  }
}
