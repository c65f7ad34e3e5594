/*
 * Shows the card-entry form inside a reservation screen with the action bar hidden and the root
 * view invisible while it settles. The root view swallows every touch and is set to GONE once two
 * layout passes in a row report the same measured height. A completed card entry goes to the
 * registered callback, or to the parent's handling when no callback is set.
 */
package com.beldabex.android.fragments;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

public class ReservationCreditCardAddFragment extends AbstractCreditCardAddFragment
{

    public interface OnCreditCardAddedCallback
    {
        void onCreditCardAdded();
    }

    OnCreditCardAddedCallback mOnCreditCardAddedCallback;

    /**
     * Starts at -1, which a measured height never equals, so the first layout pass always records
     * its height instead of hiding the view.
     */
    int mMeasuredHeight = -1;

    @Override public void onViewCreated(View view, Bundle savedInstanceState)
    {
        vActionBar.setVisibility(View.GONE);
        vBase.setVisibility(View.INVISIBLE);
        vBase.setOnTouchListener(new View.OnTouchListener()
        {
            @Override public boolean onTouch(View v, MotionEvent event)
            {
                // Returning true consumes each touch, so taps on the invisible form never reach
                // the views below it.
                return true;
            }
        });

        // hide the view once its measured height has stopped changing between layout passes
        vBase.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override public void onGlobalLayout()
            {
                int measuredHeight = vBase.getMeasuredHeight();

                // Example: passes report 0, then 600, then 600. The first two differ from the
                // stored value (-1, then 0) and are recorded. The third matches 600, so the
                // listener removes itself and the view is hidden.
                if (mMeasuredHeight == measuredHeight)
                {
                    vBase.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    vBase.setVisibility(View.GONE);
                }
                else
                    mMeasuredHeight = measuredHeight;
            }
        });
    }

    @Override public void onCreditCardAdded()
    {
        // Exactly one handler runs: the external callback replaces the parent's behaviour rather
        // than adding to it.
        if (mOnCreditCardAddedCallback != null)
            mOnCreditCardAddedCallback.onCreditCardAdded();
        else
            super.onCreditCardAdded();
    }

    public void setOnCreditCardAddedCallback(OnCreditCardAddedCallback onCreditCardAddedCallback)
    {
        mOnCreditCardAddedCallback = onCreditCardAddedCallback;
    }
}
