/*
 * Holds the views of one invitee row and turns a click anywhere on the row into a check request.
 * The click goes through CheckBoxWrapperClickListener to the OnInviteeCheckedListener passed in,
 * with a null state meaning "toggle". The listener decides the new state and calls setChecked back
 * on the same wrapper to animate the change.
 */
package com.beldabex.android.ui.adapters;

import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldabex.android.R;
import com.beldabex.android.data.Invitee;

public class InviteeViewHolder extends ViewHolder
{
  public TextView vName;
  public TextView vNumber;

  public View vUnchecked;
  public ImageView vChecked;
  public View vCheckIcon;
  public View vCoverIcon;

  public CheckBoxWrapperClickListener mCheckClickListener;

  public OnInviteeCheckedListener mInviteeCheckedListener;

  public InviteeViewHolder(View base, OnInviteeCheckedListener checkListener)
  {
    super(base);

    vChecked = (ImageView) vBase.findViewById(R.id.iv_check_wrapper);
    vUnchecked = vBase.findViewById(R.id.chk_uncheck);
    vCheckIcon = vBase.findViewById(R.id.iv_check);
    // One listener per holder. It is re-aimed at each invitee by updateInvitee rather than being
    // replaced.
    mCheckClickListener = new CheckBoxWrapperClickListener();
    vBase.setOnClickListener(mCheckClickListener);
    vName = (TextView) vBase.findViewById(R.id.tv_name);
    vNumber = (TextView) vBase.findViewById(R.id.tv_number);
    vCoverIcon = vBase.findViewById(R.id.iv_cover_icon);

    mInviteeCheckedListener = checkListener;
  }

  public class CheckBoxWrapperClickListener implements View.OnClickListener
  {
    /**
     * Set by the adapter on every layout, and read by the adapter's listener to key the check map.
     */
    Invitee mInvitee;

    public void updateInvitee(Invitee newInvitee)
    {
      mInvitee = newInvitee;
    }

    @Override
    public void onClick(View v)
    {
      if(mInviteeCheckedListener != null)
        mInviteeCheckedListener.onInviteeChecked(this, null);
    }

    /**
     * Does nothing when the state is unchanged. Checking pops the mark in from alpha 0 and scale
     * 0.8 with an overshoot, and unchecking fades it while it grows to 1.1.
     */
    public void setChecked(boolean checked, boolean previousState)
    {
      if(previousState != checked)
      {
        if(checked)
        {
          vChecked.setAlpha(0f);
          vChecked.setScaleX(.8f);
          vChecked.setScaleY(.8f);
          vChecked.animate().scaleX(1f).scaleY(1f).alpha(1f).setInterpolator(new OvershootInterpolator(4));
        } else
        {
          vChecked.setAlpha(1f);
          vChecked.setScaleX(1f);
          vChecked.setScaleY(1f);
          vChecked.animate().alpha(0f).scaleX(1.1f).scaleY(1.1f).setInterpolator(new DecelerateInterpolator());
        }
      }
    }
  }

  public interface OnInviteeCheckedListener
  {
    public void onInviteeChecked(CheckBoxWrapperClickListener checkBoxWrapperClickListener, Boolean checkState);
  }
}
