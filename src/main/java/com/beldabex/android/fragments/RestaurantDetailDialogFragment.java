/*
 * Dialog showing details of a restaurant taken from the cache. newInstance stores the restaurant
 * ID and a "should save" flag in the arguments, and sets the static sAnimateOnCreate.
 * onFinalizeLayout shows a one-time tooltip, lays the restaurant out through RestaurantDetailStub
 * with tracking and bookmark-colour hooks, and may trigger a bookmark automatically. If the
 * restaurant is not cached, the dialog closes at once through mInterface.onDialogClose(false). The
 * Done button calls closeDelayed, which closes with onDialogClose(true) after a short pause.
 */
package com.beldabex.android.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.beldabex.android.R;
import com.beldabex.android.data.Restaurant;
import com.beldabex.android.dialog.CoverDialogFragment;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.stubs.CoverTooltipStub;
import com.beldabex.android.stubs.restaurant.RestaurantDetailStub;
import com.beldabex.android.ui.views.BouncyTouchListener;
import com.beldabex.android.utils.SettingsHelper;
import com.beldabex.android.utils.TrackingUtils;

public class RestaurantDetailDialogFragment extends CoverDialogFragment
{

    CoverTooltipStub vTooltip;

    public static RestaurantDetailDialogFragment newInstance(int restaurantID, boolean shouldSave, boolean animate)
    {
        // sAnimateOnCreate is static, so it is shared by all instances, and the most recent
        // newInstance call decides the value each dialog reads.
        sAnimateOnCreate = animate;

        Bundle arguments = new Bundle();
        arguments.putInt("ARG_RESTAURANT_ID", restaurantID);
        arguments.putBoolean("ARG_SHOULD_SAVE", shouldSave);
        RestaurantDetailDialogFragment dialogFragment = new RestaurantDetailDialogFragment();
        dialogFragment.setArguments(arguments);
        return dialogFragment;
    }

    @Override public int getLayoutResourceID()
    {
        return R.layout.fragment_dialog_content_restaurant;
    }

    @Override
    public int getDialogContentResourceID() {
        return R.layout.dialog_content_restaurant_detail;
    }

    @Override public void onFinalizeLayout()
    {
        super.onFinalizeLayout();

        vTooltip = new CoverTooltipStub(getActivity(), vBase, true)
                .setText(R.string.tooltip_swipe_distance,
                        R.string.tooltip_bookmark,
                        R.string.tooltip_done);


        // The tooltip appears after 150 ms, or 600 ms when sAnimateOnCreate is true. Once it has
        // been seen, it is hidden instead.
        if (!SettingsHelper.getInstance(getActivity()).hasSeenTooltip(SettingsHelper.Tooltip.RestaurantGeofenceModal))
        {
            long delay = 150;
            if (sAnimateOnCreate)
                delay = 600;

            vTooltip.getView().postDelayed(new Runnable()
            {
                @Override public void run()
                {
                    vTooltip.show();
                }
            }, delay);
        }
        else
            vTooltip.hide(false);

        final Bundle arguments = getArguments();

        if (arguments != null)
        {
            // An absent ID becomes -1, which is then looked up in the cache like any other ID.
            // When no restaurant comes back, the dialog closes through the else branch below.
            int restaurantID = arguments.getInt("ARG_RESTAURANT_ID", -1);

            final Restaurant restaurant = NetworkCalls.getRestaurantFromCache(restaurantID);

            if (restaurant != null)
            {
                vDialog.setTitle(restaurant.name);

                final RestaurantDetailStub detailStub = new RestaurantDetailStub(getActivity(), vBase, "geofence_modal");
                detailStub.layout(restaurant);

                detailStub.vDistanceWrapper.setOnTouchListener(new BouncyTouchListener());
                detailStub.setLocationClickCallbackListener(new View.OnClickListener()
                {
                    @Override public void onClick(View v)
                    {
                        TrackingUtils.discoveryActionMap("geofence_modal", restaurant);
                    }
                });

                detailStub.vParticleCanvasWrapper.setOnTouchListener(new BouncyTouchListener());
                detailStub.setOnBookmarkChangeListener(new RestaurantDetailStub.OnBookmarkChangeListener()
                {
                    @Override public void onBookmarkChanged(boolean isBookmarked)
                    {
                        if (isBookmarked)
                            TrackingUtils.discoveryActionSave("geofence_modal", restaurant);

                        // color the bookmark button's text to match the bookmark state

                        TextView vBookmark = (TextView) vBase.findViewById(R.id.restaurant_detail_bookmark_button);
                        // Uses a colour state list, so the text keeps its pressed and normal
                        // states, red when bookmarked and dark grey otherwise.
                        vBookmark.setTextColor(getActivity().getResources().getColorStateList(isBookmarked?R.color.red:R.color.grey_dark));
                    }
                });

                // The initial colour is set only for an already-bookmarked restaurant. Otherwise
                // the layout's default colour stays until the bookmark changes.
                if (restaurant.bookmarked)
                {
                    TextView vBookmark = (TextView) vBase.findViewById(R.id.restaurant_detail_bookmark_button);
                    vBookmark.setTextColor(getActivity().getResources().getColor(R.color.red));
                }

                boolean shouldSave = arguments.getBoolean("ARG_SHOULD_SAVE", false);
                // Example: shouldSave true with bookmarked false simulates a tap on the particle
                // canvas wrapper 700 ms later. An already-bookmarked restaurant is never clicked
                // again.
                if (!restaurant.bookmarked && shouldSave)
                {
                    detailStub.vParticleCanvasWrapper.postDelayed(new Runnable()
                    {
                        @Override public void run()
                        {
                            detailStub.vParticleCanvasWrapper.performClick();
                        }
                    }, 700);
                }
            }
            else
                mInterface.onDialogClose(false);
        }

        // This wiring sits outside the arguments check, so Done is set up even when the dialog is
        // already closing.
        View vDone = vBase.findViewById(R.id.restaurant_detail_done_button);
        vDone.setOnTouchListener(new BouncyTouchListener());
        vDone.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                closeDelayed(false);
            }
        });
    }

    /**
     * Waits 300 ms, or 500 ms when useLongDelay is true, then reports the close with true. The
     * Handler binds to the calling thread's Looper, so this must be called from a thread that has
     * one.
     */
    public void closeDelayed(final boolean useLongDelay)
    {
        long delay = 300;
        if (useLongDelay)
            delay = 500;

        new Handler().postDelayed(new Runnable()
        {
            @Override public void run()
            {
                mInterface.onDialogClose(true);
            }
        }, delay);
    }
}
