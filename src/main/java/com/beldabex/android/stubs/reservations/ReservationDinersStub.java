/*
 * Builds the rows that list a reservation's diners. The customer list is split into the current
 * user, other diners and guests, each diner's guests are counted, and pending invitations not
 * marked as removed locally are appended. The rows are bound through ReservationDinersAdapter into
 * a LinearLayout, reusing its existing child views and removing extras. The current user's row is
 * bound to its own view holder outside the list.
 */
package com.beldabex.android.stubs.reservations;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;

import com.beldabex.android.R;
import com.beldabex.android.cache.ReservationsInvitesCache;
import com.beldabex.android.data.Invitation;
import com.beldabex.android.data.ReservationCustomer;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.stubs.CoverStub;
import com.beldabex.android.ui.adapters.ReservationDinersAdapter;
import com.beldabex.android.ui.adapters.ReservationDinersAdapter.DinerOrGuest;
import com.beldabex.android.ui.adapters.ReservationDinersAdapter.DinerViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ReservationDinersStub extends CoverStub {

    LinearLayout vContainer;
    DinerViewHolder vSelf;

    ReservationDinersAdapter mAdapter;

    @Override
    public int getStubID() {
        return R.id.reservation_action_diners_list_stub;
    }

    public ReservationDinersStub(ReservationDinersActionStub actionStub, View parent) {
        this(actionStub.getContext(), actionStub, parent);
    }

    /**
     * A past meal's diners have no action stub: actionStub is null there, and the rows are laid
     * out without the action's animations.
     */
    public ReservationDinersStub(Activity context, ReservationDinersActionStub actionStub, View parent) {
        super(context, parent);
        if (vStub != null) {
            // actionStub may be null, and it is handed to the adapter as is.
            mAdapter = new ReservationDinersAdapter(getContext(), actionStub, null);

            vContainer = (LinearLayout) vStub.findViewById(R.id.reservation_action_diners_list);

            // The self row is inflated from its ViewStub once. Its touch listener consumes every
            // event, so the row never reacts to touches.
            View selfView = ((ViewStub) vStub.findViewById(R.id.reservation_action_diners_self)).inflate();
            vSelf = new DinerViewHolder(getContext(), selfView, null);
            vSelf.vBase.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
    }

    /**
     * Plain overload: no reservation ID (-1), no invitations, editing on, nobody invited, no
     * animation.
     */
    public void layoutStub(List<ReservationCustomer> diners) {
        layoutStub(-1, diners, null, true, false, false);
    }

    public void layoutStub(int reservationID, List<ReservationCustomer> diners, List<Invitation> invitations, boolean isGuestEditingEnabled, boolean hasInvitedAnyone, boolean shouldAnimate) {
        if (diners != null) {
            // Cached user info with a customer is required here, because it is dereferenced
            // without a check.
            int myID = NetworkCalls.getDataCache().getUserInfoFromCache().customer.identifier;
            DinerOrGuest self = null;
            List<DinerOrGuest> customers = new ArrayList<>();
            List<ReservationCustomer> guests = new ArrayList<>();

            // First we divide up the diners and the self, and the guests
            for (ReservationCustomer customer : diners) {
                if (!customer.isGuest()) {
                    DinerOrGuest dinerOrGuest = new DinerOrGuest(customer);
                    // Self is put first but removed after guest counting, so it can still collect
                    // its guests' count.
                    if (customer.getIdentifier().equals(myID)) {
                        self = dinerOrGuest;
                        customers.add(0, self);
                    } else {
                        customers.add(dinerOrGuest);
                    }
                } else {
                    // Guests whose payer has no identifier are dropped and never counted.
                    if (customer.payedForBy.getIdentifier() != null) {
                        guests.add(customer);
                    }
                }
            }

            // Then we count the guests that each customer has
            for (ReservationCustomer guest : guests) {
                for (DinerOrGuest dinerOrGuest : customers) {
                    // Each guest adds one to the diner who pays for it. Example: diner A paying
                    // for two guests ends with a guest count of 2.
                    if (guest.payedForBy.getIdentifier().equals(dinerOrGuest.getCustomerIdentifier())) {
                        dinerOrGuest.incrementGuestcount();
                    }
                }
            }

            // Self is laid out separately from the list
            if (self != null) {
                customers.remove(self);
            }

            int customerSize = customers.size();

            // Everything in diners that is not self or a listed diner is a guest. Example: 5
            // entries holding self, 2 diners and 2 guests give 2 against 5 − 1 = 4, so hasGuests
            // is true.
            boolean hasGuests = customerSize != diners.size() - (self == null ? 0 : 1);

            // The adapter gets the full diner count from before invitations are appended.
            mAdapter.update(diners.size(), hasGuests, isGuestEditingEnabled, hasInvitedAnyone);

            if (invitations != null) {
                // An invitation is skipped when a locally removed invite has the same non-null
                // mID.
                List<Invitation> removedUninvited = ReservationsInvitesCache.getInstance().getRemovedInvitesForReservation(reservationID);
                boolean hasBeenRemoved;

                for (Invitation invitation : invitations) {

                    hasBeenRemoved = false;

                    for (Invitation removedInvite : removedUninvited) {
                        if (removedInvite.mID != null && removedInvite.mID.equals(invitation.mID)) {
                            hasBeenRemoved = true;
                            break;
                        }
                    }

                    if (!hasBeenRemoved) {
                        customers.add(new DinerOrGuest(invitation));
                    }
                }
            }

            customerSize = customers.size();
            mAdapter.setItems(customers);

            // Self is bound at position -1 and may be null when the user is not among the diners.
            mAdapter.layoutItem(-1, self, vSelf, shouldAnimate);

            // Then we map the items onto the container's child views
            int existingViews = vContainer.getChildCount();
            // Looping to the larger count lets extra child views be removed. Math.min keeps
            // removal right as children shift: with 5 children and 3 items, i=3 removes child 3,
            // then i=4 removes child 3 again.
            int validCount = Math.max(existingViews, customerSize);
            for (int i = 0; i < validCount; i++) {
                DinerOrGuest current;
                current = i >= customerSize ? null : customers.get(i);

                View view = null;
                if (i < existingViews) {
                    view = vContainer.getChildAt(Math.min(i, customerSize));
                }

                if (current != null) {
                    // When there are more items than children, new views from the adapter are
                    // appended.
                    boolean isNew = view == null;
                    view = mAdapter.getView(i, view, vContainer);
                    if (isNew) {
                        vContainer.addView(view);
                    }

                    // Binding relies on the adapter's view carrying a DinerViewHolder in its tag.
                    mAdapter.layoutItem(i, mAdapter.getItem(i), (DinerViewHolder) view.getTag(), shouldAnimate);
                } else if (view != null) {
                    vContainer.removeView(view);
                }
            }
        }
    }

    public int getRowCount() {
        // Returns 0 when the stub was missing and no adapter was created.
        return mAdapter != null ? mAdapter.getCount() : 0;
    }

    public LinearLayout getListView() {
        return vContainer;
    }


    public void cleanUpUninvited() {
        mAdapter.cleanUpUninvited();
    }

    public void setGuestClickListener(View.OnClickListener guestAddClickListener, View.OnClickListener guestRemoveClickListener) {
        mAdapter.setGuestClickListener(guestAddClickListener, guestRemoveClickListener);
    }
}
