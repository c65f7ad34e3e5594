/*
 * Shows the diners at a restaurant split into the user's table group and other diners, each under
 * a divider row. addAll sorts table reservations first and inserts each divider by adding the
 * group's first reservation an extra time, recording that position in mSeperators. getItemViewType
 * reads mSeperators so that getView inflates a divider for those positions. showAddTable appends a
 * placeholder with identifier -2 that is drawn as an "add table" row.
 */
package com.beldabex.android.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldabex.android.CoverApplication;
import com.beldabex.android.R;
import com.beldabex.android.data.Reservation;
import com.beldabex.android.data.RestaurantReservation;
import com.beldabex.android.ui.views.AvatarImageView;
import com.beldabex.android.utils.AvatarHelper;
import com.beldabex.android.utils.StringUtils;
import com.beldabex.android.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class ReservationsAdapter extends FilterableArrayAdapter<Reservation>
{
  /**
   * True when more than one reservation is part of a table. This changes the wording of the table
   * divider.
   */
  private boolean mAtMultipleTables = false;
  /**
   * Positions that are divider rows. They are computed from getCount() as items are appended, and
   * they are never cleared.
   */
  private HashSet<Integer> mSeperators;

  public ReservationsAdapter(Context ctx, int resource, List<Reservation> objects)
  {
    super(ctx, resource, objects);
    mSeperators = new HashSet<Integer>();
  }

  public ReservationsAdapter(Context ctx, int resource)
  {
    this(ctx, resource, new ArrayList<Reservation>());
  }

  public View getView(int position, View convertView, ViewGroup parent)
  {
    ViewHolder holder = null;

    Reservation rez = getItem(position);
    // Type 1 is a divider. The two view types keep divider views and reservation views from being
    // recycled into each other.
    int type = getItemViewType(position);
    boolean isSeperator = type == 1;

    if(convertView == null)
    {
      if(isSeperator)
        convertView = getInflater().inflate(R.layout.table_list_divider, parent, false);
      else
      {
        convertView = getInflater().inflate(getResource(), parent, false);
        holder = new ViewHolder(convertView);
        convertView.setTag(holder);
      }
    } else
    {
      // Divider views carry no tag, so holder stays null for them. It is used only on the
      // non-divider path.
      holder = (ViewHolder) convertView.getTag();
    }

    if(isSeperator)
    {
      int textResID;

      // A divider takes its text from the reservation added at its position, which is the first
      // one of its group.
      if(rez.isPartOfTable())
        textResID = mAtMultipleTables ? R.string.other_tables : R.string.your_table;
      else
        textResID = R.string.other_diners;

      ((TextView) convertView).setText(textResID);
    } else if(rez.identifier.equals(-2))
      styleForNew(holder, convertView);
    else
      styleForUser(holder, convertView, rez);

    return convertView;
  }

  public void showAddTable()
  {
    Reservation newTableReservation = new RestaurantReservation();
    // -2 marks the placeholder that getView draws with styleForNew.
    newTableReservation.identifier = -2;
    add(newTableReservation);

    notifyDataSetChanged();
  }

  @Override
  public int getViewTypeCount()
  {
    return 2;
  }

  @Override
  public int getItemViewType(int position)
  {
    return mSeperators.contains(position) ? 1 : 0;
  }

  /**
   * Sorts the caller's list in place. The stable sort keeps the original order within each group.
   * Example: T1, O1 and T2 become the rows divider, T1, T2, divider, O1, O1, with mSeperators
   * holding 0 and 3.
   */
  public void addAll(List<Reservation> items)
  {
    // Adds are batched so that only the final notify redraws the list.
    setNotifyOnChange(false);

    Collections.sort(items, new Comparator<Reservation>()
    {
      @Override
      public int compare(Reservation reservation, Reservation reservation1)
      {
        int returnval;

        if(reservation.isPartOfTable() && !reservation1.isPartOfTable())
          returnval = -1;
        else if(!reservation.isPartOfTable() && reservation1.isPartOfTable())
          returnval = 1;
        else
          returnval = 0;

        return returnval;
      }
    });

    int myTableCount = 0;
    boolean addedMyTable = false;
    boolean addedOtherResvs = false;

    for(Reservation rez : items)
    {
      if(rez.isPartOfTable())
      {
        myTableCount ++;

        if(!addedMyTable)
        {
          // The divider position is recorded before the add, because getCount() is where this row
          // will land.
          mSeperators.add(getCount());
          add(rez);
          addedMyTable = true;
        }
      }

      if(!rez.isPartOfTable() && !addedOtherResvs)
      {
        mSeperators.add(getCount());
        add(rez);
        addedOtherResvs = true;
      }

      // The reservation is added again as its own row after any divider copy.
      add(rez);
    }

    mAtMultipleTables = myTableCount > 1;

    setNotifyOnChange(true);
    notifyDataSetChanged();
  }

  public static class ViewHolder
  {
    public View nameStatusWrapper;
    public TextView name;
    public TextView status;
    public AvatarImageView avatar;
    public View progress;

    public ViewHolder(View root)
    {
      nameStatusWrapper = root.findViewById(R.id.ll_name_and_open);
      name = (TextView) root.findViewById(R.id.tv_name);
      status = (TextView) root.findViewById(R.id.tv_open);
      avatar = (AvatarImageView) root.findViewById(R.id.iv_avatar);
      progress = root.findViewById(R.id.iv_avatar_progress);
    }
  }

  /**
   * Draws the placeholder row with a centred plus icon, no status and no left margin.
   */
  public void styleForNew(ViewHolder holder, View convertView)
  {
    holder.avatar.setScaleType(ImageView.ScaleType.CENTER);
    holder.avatar.setImageResource(R.drawable.ic_action_add);
    holder.name.setText(R.string.add_table);
    holder.status.setVisibility(View.GONE);
    ViewUtils.setMarginLeft(holder.nameStatusWrapper, 0);

    convertView.setSelected(true);
    convertView.setSelected(false);
  }

  /**
   * Draws a diner row with the creator's avatar and name, or "your table" for the user's own
   * reservation.
   */
  public void styleForUser(ViewHolder holder, View convertView, Reservation rez)
  {
    holder.avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);

    AvatarHelper.loadAvatar((CoverApplication) getContext().getApplicationContext(), holder.avatar, rez.createdBy.self);

    holder.name.setText(rez.isMine() ? getContext().getString(R.string.your_table) : rez.createdBy.self.getAbbreviatedName());


    holder.status.setVisibility(View.VISIBLE);

    // A submitted or finished bill with a payment shows the formatted total. Otherwise the row
    // shows the diner count.
    if((rez.state.equals(Reservation.ReservationState.BillSubmitted) || rez.state.equals(Reservation.ReservationState.Finished)) && rez.bill.payment != null)
    {
      boolean closed = rez.state.equals(Reservation.ReservationState.Finished);
      String payString;

      if(closed)
        payString = getContext().getString(R.string.payment_sent);
      else
        payString = getContext().getString(R.string.bill_paid);

      String totalString = StringUtils.formatDollarAmount(rez.getBillAmount(true), true);

      // payString is used as a format string with the total as its argument.
      holder.status.setText(String.format(payString, totalString));
    } else
      holder.status.setText(getFormattedDiners(getContext(), rez.countDiners(), rez.countDiners()));

    ViewUtils.setMarginLeftResource(holder.nameStatusWrapper, R.dimen.list_pad);
  }

  /**
   * quantity picks the plural form and value fills in the number, so the same count is passed for
   * both.
   */
  public static String getFormattedDiners(Context ctx, int quantity, int value)
  {
    return ctx.getResources().getQuantityString(R.plurals.dinner_count_format, quantity, value);
  }
}
