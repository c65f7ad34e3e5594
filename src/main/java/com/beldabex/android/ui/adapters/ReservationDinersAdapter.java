/*
 * Binds a reservation's diners and pending invitations to list rows: the current user's row gets
 * guest add/remove controls and a pulsing "paying for" count, and other rows get a name, an
 * optional tag, a delete button and an undo overlay. Deleting a row puts its id in a pending map
 * and posts a Handler message delayed 2750 ms. Undoing cancels that message and drops the id. When
 * the message fires, hideDiner passes the visible row's undo stub a RemoveInvitationRunnable,
 * which strips the entry from the reservation and forces a fragment relayout. The layout methods
 * read the totals and flags stored by update, and cleanUpUninvited runs every pending removal at
 * once.
 */
package com.beldabex.android.ui.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldabex.android.CoverApplication;
import com.beldabex.android.FloatExplainerDialogActivity;
import com.beldabex.android.R;
import com.beldabex.android.UserActivity;
import com.beldabex.android.animations.BoomerangInterpolator;
import com.beldabex.android.cache.ReservationsInvitesCache;
import com.beldabex.android.data.Invitation;
import com.beldabex.android.data.Reservation;
import com.beldabex.android.data.Reservation.ReservationState;
import com.beldabex.android.data.ReservationCustomer;
import com.beldabex.android.data.User;
import com.beldabex.android.dataops.OperationDispatch;
import com.beldabex.android.dataops.ReservationContactUninviteOperation;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.stubs.CoverUndoStub;
import com.beldabex.android.stubs.reservations.ReservationDinersActionStub;
import com.beldabex.android.utils.AvatarHelper;
import com.beldabex.android.utils.StringUtils;
import com.beldabex.android.utils.TrackingUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ReservationDinersAdapter extends CoverAdapter<ReservationDinersAdapter.DinerOrGuest, ReservationDinersAdapter.DinerViewHolder> {

	/**
	 * Set by update; together with mHasInvitedAnyone and a non-empty list, one of the three
	 * conditions under which the self row shows guest controls while mGuestEditEnabled is true.
	 */
	boolean mGuestsInvolved = false;
	boolean mGuestEditEnabled = false;
	boolean mHasInvitedAnyone = false;
	/**
	 * Party size appended to the end of every diner's paying-for text; a value of 1 makes the self
	 * row show the fixed "entire table" text instead.
	 */
	int mDinerTotal = 0;

	/**
	 * Customer id to true while that diner's delete is pending; layoutDiner draws a row whose id
	 * maps to true in its deleted state. Entries leave on undo or once the removal runs.
	 */
	HashMap<Integer, Boolean> mUninvitedCustomers = new HashMap<Integer, Boolean>();
	/**
	 * Same bookkeeping as mUninvitedCustomers, keyed by invitation id.
	 */
	HashMap<Integer, Boolean> mRemovedInvites = new HashMap<Integer, Boolean>();

	/**
	 * Forwarded to the self row's guest buttons on each layoutSelf; a null listener leaves that
	 * button unclickable.
	 */
	View.OnClickListener mGuestAddClickListener;
	View.OnClickListener mGuestRemoveClickListener;

	/**
	 * Supplies the reservation and the list view, and its showing/animating state gates the
	 * animations. Most animations run only while it is showing and not animating; otherwise views
	 * change state at once.
	 */
	ReservationDinersActionStub vStub;

	/**
	 * Shared by the 150 ms fade-and-scale animations of the guest controls and the remove button.
	 */
	private static final Interpolator ANIMATION_GUEST_REMOVE_INTERPOLATOR = new DecelerateInterpolator();

    public ReservationDinersAdapter(Activity context, ReservationDinersActionStub vStub, List<DinerOrGuest> objects) {
		super(context, objects);

		this.vStub = vStub;
	}

	@Override
	public int getListItemLayoutID() {
		return R.layout.reservation_diners_listitem;
	}

    @Override
    public DinerViewHolder createViewHolder(View convertView, int position) {
        // Every holder gets the same delete/undo listener, which looks entries up by position
        // through getItem.
        return new DinerViewHolder((Activity) getContext(), convertView, mDeleteUndoListener);
    }

	@Override
	public void layoutItem(int position, DinerOrGuest dog, DinerViewHolder holder) {
		// layout is done by the overload that takes an animate flag
	}

	/**
	 * Chooses one of three layouts: invitation rows go to layoutInvitation; diner rows go to
	 * layoutSelf only when position is -1 and the entry is the signed-in user, and to layoutDiner
	 * otherwise.
	 */
	public void layoutItem(int position, DinerOrGuest dog, DinerViewHolder holder, boolean animate) {

		if (dog != null) {
			// Cleared for every row; only layoutDiner turns clicks back on, so self and invitation
			// rows stay unclickable.
			holder.vBase.setClickable(false);
			// The last row hides its divider; for example, with 4 items, position 3 hides it and
			// positions 0 to 2 show it.
			holder.vDivider.setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);

			if (!dog.isDiner()) {
				layoutInvitation(position, dog.mInvitation, holder, animate);
			} else {
				AvatarHelper.loadAvatar(CoverApplication.getContext(), holder.vAvatar, dog.mCustomer.self);

				// The count shown is the guests plus the diner. For example, 2 guests with
				// mDinerTotal 6 gives prestring + "3" + postString + "6", with only the "3"
				// colored green.
				int guests = (dog.mGuestCount);
				String prestring = getContext().getString(R.string.restaruant_diners_payingfor);
				String guestCount = Integer.toString(guests + 1);
				String postString = getContext().getString(R.string.restaruant_diners_payingfor_post);
                String partySize = Integer.toString(mDinerTotal);

				SpannableStringBuilder span = new SpannableStringBuilder(prestring);
				span.append(guestCount);
				span.setSpan(new ForegroundColorSpan(
						getContext().getResources().getColor(R.color.cover_green)), prestring.length(), span.length(), 0);
				span.append(postString);
                span.append(partySize);

				holder.vPayingFor.setText(span);
                // The separate animatable view holds just the count, so the pulse scales the
                // number and not the whole sentence.
                holder.vPayingForAnimate.setText(guestCount);

                // A -1 position is the only way into the self layout; the user's own entry at a
                // normal position is laid out like any other diner.
                if (position == -1 && dog.isMe())
                    layoutSelf(guests, holder, animate);
                else
				    layoutDiner(position, dog.mCustomer, holder, animate);
			}

			// Stored after layout on purpose: layoutDiner and layoutInvitation compare the
			// holder's previous entry against the new one to compute rowChanged.
			holder.setDiner(dog);
			// Deferred to vBase's message queue, so the name is invalidated and re-laid out after
			// the current pass, once layoutTag has changed its margin.
			holder.postInvalidate();
		}
	}
    
    public void layoutSelf(int numberOfGuests, final DinerViewHolder dinerView, boolean animate) {
        dinerView.vName.setText("You");

        // A table of one overrides the span set in layoutItem and hides the count, so there is
        // nothing to pulse.
        if (mDinerTotal==1) {
            dinerView.vPayingFor.setText("Paying for entire table");
            dinerView.vPayingForAnimate.setVisibility(View.GONE);
        }
        else {
            dinerView.vPayingForAnimate.setVisibility(View.VISIBLE);
        }
        // Must run before vGuestRemove is touched: that field stays null until the first call
        // inflates the ViewStub. Later calls only refresh the listeners and clickability.
        dinerView.inflateGuestControls(mGuestAddClickListener, mGuestRemoveClickListener);

        // The controls need editing enabled plus at least one of: someone invited, a non-empty
        // list, or guests on the table. Any running animation is cancelled so the restored full
        // opacity and scale are not overwritten.
        if (mGuestEditEnabled && (mHasInvitedAnyone || getCount() > 0 || mGuestsInvolved)) {
            dinerView.vGuestControls.setVisibility(View.VISIBLE);
            dinerView.vGuestControls.animate().cancel();
            dinerView.vGuestControls.setAlpha(1f);
            dinerView.vGuestControls.setScaleX(1f);
            dinerView.vGuestControls.setScaleY(1f);

            // The remove button only grows in when it was hidden and the stub is idle and showing;
            // otherwise it simply becomes visible, or stays as it is.
            if (numberOfGuests > 0) {
                if (dinerView.vGuestRemove.getVisibility() != View.VISIBLE) {
                    dinerView.vGuestRemove.setVisibility(View.VISIBLE);
                    if (vStub != null && !vStub.isAnimating() && vStub.isShowing()) {
                        dinerView.vGuestRemove.setAlpha(0);
                        dinerView.vGuestRemove.setScaleX(0);
                        dinerView.vGuestRemove.setScaleY(0);
                        dinerView.vGuestRemove.animate()
                                .alpha(1f)
                                .scaleX(1f)
                                .scaleY(1f)
                                .setDuration(150)
                                .setInterpolator(ANIMATION_GUEST_REMOVE_INTERPOLATOR)
                                .setListener(null);
                    }
                }
            } else {
                // With zero guests, a visible remove button shrinks out and is set GONE only in
                // the end listener; if the stub is busy or hidden, it goes at once.
                if (dinerView.vGuestRemove.getVisibility() == View.VISIBLE) {
                    if (vStub != null && !vStub.isAnimating() && vStub.isShowing()) {
                        dinerView.vGuestRemove.setAlpha(1f);
                        dinerView.vGuestRemove.setScaleX(1f);
                        dinerView.vGuestRemove.setScaleY(1f);
                        dinerView.vGuestRemove.animate()
                                .alpha(0)
                                .scaleX(0)
                                .scaleY(0)
                                .setDuration(150)
                                .setInterpolator(ANIMATION_GUEST_REMOVE_INTERPOLATOR)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        dinerView.vGuestRemove.setVisibility(View.GONE);
                                    }
                                });
                    } else
                        dinerView.vGuestRemove.setVisibility(View.GONE);
                }
            }
        } else {
            // With editing off, the whole control block shrinks out the same way, or disappears
            // immediately when the stub is not idle and showing.
            if (vStub != null && !vStub.isAnimating() && vStub.isShowing()) {
                dinerView.vGuestControls.setAlpha(1f);
                dinerView.vGuestControls.setScaleX(1f);
                dinerView.vGuestControls.setScaleY(1f);
                dinerView.vGuestControls.animate()
                        .alpha(0)
                        .scaleX(0)
                        .scaleY(0)
                        .setDuration(150)
                        .setInterpolator(ANIMATION_GUEST_REMOVE_INTERPOLATOR)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                dinerView.vGuestControls.setVisibility(View.GONE);
                            }
                        });
            } else
                dinerView.vGuestControls.setVisibility(View.GONE);
        }


        // The pulse also requires the caller's animate flag, so plain rebinds do not pulse the
        // count.
        if (vStub != null && !vStub.isAnimating() && vStub.isShowing() && animate)
            animatePayingFor(dinerView);
        // -1 is not a positive resource id, so the self row never shows a tag.
        layoutTag(dinerView, -1);

        dinerView.vDelete.setVisibility(View.GONE); // can't delete ourself
    }

    /**
     * Lays out a diner other than the self row; a recycled holder may have been the self row, so
     * its guest controls and pulse are reset here.
     */
    public void layoutDiner(int position, ReservationCustomer diner, final DinerViewHolder dinerView, boolean animate) {
        String name = null;
        // && binds tighter than ||, so a floated diner always shows the full name, and so does a
        // non-floated diner whose name contains "'s Friend"; everyone else gets the abbreviated
        // name.
        if (diner.self.isFloated || !TextUtils.isEmpty(diner.self.name) && diner.self.name.contains("'s Friend"))
            name = diner.self.name;
        else
            name = diner.self.getAbbreviatedName();
        dinerView.vName.setText(name);
        dinerView.vGuestControls.setVisibility(View.GONE);
        stopAnimatingPayingFor(dinerView);

        int tagResourceId = -1;
        if (diner.self.isFloated)
            tagResourceId = R.string.float_tag;
        layoutTag(dinerView, tagResourceId);

        // setup delete button
        boolean showDeleteIfPossible = diner.self.canRemove && vStub != null && vStub.getReservation() != null && vStub.getReservation().state != ReservationState.BillSubmitted && vStub.getReservation().state != ReservationState.Finished;
        // Delete appears only when the customer is removable, a reservation exists, and its state
        // is neither BillSubmitted nor Finished.
        dinerView.vDelete.setVisibility(showDeleteIfPossible ? View.VISIBLE : View.GONE);

        // check if being shown
        Boolean uninvited = mUninvitedCustomers.get(diner.getIdentifier());
        // A missing entry or a false value both count as shown; only a pending delete (true) draws
        // the row deleted.
        boolean isBeingShown = uninvited == null || !uninvited;
        // rowChanged is true when the holder last showed nothing, an invitation, an entry without
        // an id, or a different customer, so the undo stub can tell a rebind of the same diner
        // from a recycled row.
        boolean rowChanged = dinerView.getDiner()==null || !dinerView.getDiner().isDiner() || dinerView.getDiner().getCustomerIdentifier()==null || !dinerView.getDiner().getCustomerIdentifier().equals(diner.getIdentifier());
        dinerView.vUndo.layoutStub(position, isBeingShown ? false : true, rowChanged);

        // Floated diners are named through the float_floatee format in the undo label; others use
        // only their first name.
        String nameToUse = diner.self.isFloated ? StringUtils.format(getContext(), R.string.float_floatee, diner.self.getFirstName()) : diner.self.getFirstName();
        String undoText = StringUtils.format(getContext(), R.string.restaruant_diners_removed, nameToUse);
        dinerView.vUndo.updateUndoLabel(undoText);

        // floated diners open the float explainer on click, the others their own page
        dinerView.vBase.setOnClickListener(diner.self.isFloated ? mFloateeClickListener : dinerView.mDinerClickListener);
        dinerView.vBase.setClickable(true);
        // The shared listener is refilled on each bind because holders are recycled; without it, a
        // click would open the previously bound diner.
        dinerView.mDinerClickListener.setDiner(diner);
    }

    /**
     * Invitation rows have no clickable base, no guest controls and a fixed "invited" tag.
     */
    public void layoutInvitation(int position, Invitation invite, final DinerViewHolder dinerView, boolean animate) {
        AvatarHelper.loadAvatar(CoverApplication.getContext(), dinerView.vAvatar, invite.mRecipient);
        dinerView.vName.setText(invite.getDisplayString());
        layoutTag(dinerView, R.string.invition_invited_tag);
        dinerView.vGuestControls.setVisibility(View.GONE);
        stopAnimatingPayingFor(dinerView);

        // A pending invite needs a reservation not in Cancelled, BillSubmitted or Finished; with
        // no reservation it is treated as not in progress.
        boolean isInvitationInProgress = vStub.getReservation() != null
                && !vStub.getReservation().isInState(
                ReservationState.Cancelled, ReservationState.BillSubmitted, ReservationState.Finished);

        // The same flag picks both the text and the delete button: in progress gives "waiting for
        // reply" and a visible delete, otherwise the removed text and no delete.
        dinerView.vPayingFor.setText(isInvitationInProgress
                ? R.string.invite_waitingforreply : R.string.reservation_diner_removed);
        dinerView.vDelete.setVisibility(isInvitationInProgress ? View.VISIBLE : View.GONE);

        // check if being shown
        Boolean removed = mRemovedInvites.get(invite.mID);
        boolean isBeingShown = removed == null || !removed;
        // Mirrors the diner check: rowChanged is true if the holder last showed a diner or a
        // different invitation id.
        boolean rowChanged = dinerView.getDiner()==null || dinerView.getDiner().isDiner() || dinerView.getDiner().getInvitationIdentifier()==null || !dinerView.getDiner().getInvitationIdentifier().equals(invite.mID);
        dinerView.vUndo.layoutStub(position, isBeingShown ? false : true, rowChanged);

        // Invitations have no first name to show, so the undo label uses the literal "Invitation".
        String undoText = StringUtils.format(getContext(), R.string.restaruant_diners_removed, "Invitation");
        dinerView.vUndo.updateUndoLabel(undoText);
    }

	/**
	 * Floated diners open the float explainer with the "user" argument instead of a user page.
	 */
	View.OnClickListener mFloateeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			FloatExplainerDialogActivity.callMe(getContext(), "user");
		}
	};

    /**
     * A positive string id shows the badge with that text; 0 or -1 hides it. The name's right
     * margin switches between two dimens to match.
     */
    public void layoutTag(DinerViewHolder dinerView, int resourceTag) {
        boolean show = resourceTag > 0;
        if (show)
            dinerView.vFloatBadge.setText(resourceTag);
        dinerView.vFloatBadge.setVisibility(!show ? View.GONE : View.VISIBLE);

        // adjust the name margin for the tag
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) dinerView.vName.getLayoutParams();
        // The cast assumes the name sits in a RelativeLayout; when it has no layout params yet,
        // only the badge is updated.
        if (layoutParams != null) {
            layoutParams.rightMargin = getContext().getResources().getDimensionPixelSize(show ? R.dimen.float_name_margin_with_tag : R.dimen.float_name_margin_without_tag);
            dinerView.vName.setLayoutParams(layoutParams);
        }
    }

    /**
     * No row is enabled as a list item; clicks reach rows only through listeners on vBase and the
     * buttons.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }
    
	/**
	 * Wraps either a customer or an invitation; each constructor sets just one, and isDiner tells
	 * them apart by whether mCustomer is non-null.
	 */
	public static class DinerOrGuest {
        public ReservationCustomer mCustomer;
        public Invitation mInvitation;

        /**
         * Number of guests this diner pays for; it starts at 0 and only incrementGuestcount raises
         * it.
         */
        public int mGuestCount;

		public DinerOrGuest(ReservationCustomer diner) {
			mCustomer = diner;
		}

        public boolean isDiner() {
            return mCustomer != null;
        }

        /**
         * Compares against the cached user's customer id and returns false when the user, its
         * customer or either id is missing.
         */
        public boolean isMe() {
            User currentUser = NetworkCalls.getUserInfoFromCache();

            return currentUser != null && currentUser.customer != null && mCustomer != null && mCustomer.getIdentifier() != null
                ? mCustomer.getIdentifier().equals(NetworkCalls.getUserInfoFromCache().customer.getIdentifier())
                : false;
        }

        /**
         * Dereferences mCustomer, so it is only for diner entries; hideDiner and the delete
         * listener check isDiner first.
         */
        public Integer getCustomerIdentifier() {
            return mCustomer.getIdentifier();
        }

        public DinerOrGuest(Invitation invitation) {
            mInvitation = invitation;
        }

        public Integer getInvitationIdentifier() {
            return mInvitation.mID;
        }

        public void incrementGuestcount() {
            mGuestCount++;
        }
	}
	
	/**
	 * Row views for one list entry; the guest controls start as a ViewStub and are replaced by the
	 * inflated view the first time the self layout needs them.
	 */
	public static class DinerViewHolder extends ViewHolder {
		public View vContent;
		public ImageView vAvatar;
		public TextView vName;
		public TextView vFloatBadge;
		public TextView vPayingFor;
        public TextView vPayingForAnimate;
		public View vGuestControls;
		public View vGuestAdd;
		public View vGuestRemove;
		public View vDelete;
		public View vDivider;

		public CoverUndoStub vUndo;

        public OnDinerClickListener mDinerClickListener;

		private DinerOrGuest mDiner;

        public View.OnClickListener mGuestAddClickListener;
        public View.OnClickListener mGuestRemoveClickListener;

		public DinerViewHolder(Activity activity, View base, CoverUndoStub.OnDeleteUndoListener deleteUndoListener) {
			super(base);

            // This default click listener is swapped out in layoutDiner for floated diners, but
            // its target diner is still updated on every diner bind.
            mDinerClickListener = new OnDinerClickListener(activity, this);
            vBase.setOnClickListener(mDinerClickListener);

			vContent = vBase.findViewById(R.id.EntryContainer);
			vAvatar = (ImageView)vBase.findViewById(R.id.Avatar);
			vName = (TextView)vBase.findViewById(R.id.Name);
			vFloatBadge = (TextView)vBase.findViewById(R.id.FloatTag);
			vPayingFor = (TextView)vBase.findViewById(R.id.PayingFor);
            vPayingForAnimate = (TextView)vBase.findViewById(R.id.PayingForAnimate);
			vGuestControls = vBase.findViewById(R.id.GuestControls);
			vDelete = vBase.findViewById(R.id.DeleteSelector);
            // The delete button only tells the row's undo stub that the row was deleted.
            vDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vUndo.onDeleted();
                }
            });
			// The undo stub owns the row's deleted state and reports deletes and undos to the
			// adapter's shared listener.
			vUndo = new CoverUndoStub(activity, vBase, vContent, R.string.restaruant_diners_removed, deleteUndoListener);
			vDivider = vBase.findViewById(R.id.DividerLine);
		}

		private void inflateGuestControls(View.OnClickListener guestAddClickListener, View.OnClickListener guestRemoveClickListener) {
            mGuestAddClickListener = guestAddClickListener;
            mGuestRemoveClickListener = guestRemoveClickListener;

			// The instanceof check makes inflation happen once: after it, the field holds the
			// inflated view and later calls skip straight to the clickability update.
			if (vGuestControls instanceof ViewStub) {
				vGuestControls = ((ViewStub)vGuestControls).inflate();

				vGuestAdd = vGuestControls.findViewById(R.id.GuestAdd);
				vGuestRemove = vGuestControls.findViewById(R.id.GuestRemove);

				vGuestAdd.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                        if (mGuestAddClickListener!=null)
                            mGuestAddClickListener.onClick(v);
                        // Each tap forwards to the adapter's listener if one is set, then pulses
                        // the count.
                        animateGuestControls();
					}
				});
                vGuestRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mGuestRemoveClickListener!=null)
                            mGuestRemoveClickListener.onClick(v);
                        animateGuestControls();
                    }
                });
			}

			// Clickability follows the latest listeners, so passing null turns a button off
			// without removing its handler.
			vGuestAdd.setClickable(mGuestAddClickListener!=null);
			vGuestRemove.setClickable(mGuestRemoveClickListener!=null);
		}

        /**
         * Grows the count to 2.6x and back over 500 ms using the boomerang interpolator. The text
         * switches to the selected color at the start and returns to the normal color when the
         * animation ends.
         */
        private void animateGuestControls() {
            vPayingForAnimate.setScaleY(1f);
            vPayingForAnimate.setScaleX(1f);
            vPayingForAnimate.animate()
                    .scaleX(2.6f)
                    .scaleY(2.6f)
                    .setDuration(500)
                    .setInterpolator(new BoomerangInterpolator(new DecelerateInterpolator(), new OvershootInterpolator(), 200, 300))
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                            vPayingForAnimate.setTextColor(CoverApplication.getContext().getResources().getColor(R.color.restaraunt_payingfor_textcolor));
                        }
                    });
            // Set after starting the animation, so the highlight shows for the whole pulse.
            vPayingForAnimate.setTextColor(CoverApplication.getContext().getResources().getColor(R.color.restaraunt_payingforselected_textcolor));
        }

		public void setDiner(DinerOrGuest dog) {
			mDiner = dog;
		}

		public DinerOrGuest getDiner() {
			return mDiner;
		}

		public void postInvalidate() {
			if (vName!=null) {
				vBase.post(new Runnable() {
					@Override
					public void run() {
						vName.invalidate();
						vName.requestLayout();
					}
				});
			}
		}

        /**
         * Clears any pulse scale or highlight left from an earlier use of this holder.
         */
        @Override
        public void resetViewHolder() {
            vPayingForAnimate.setScaleY(1f);
            vPayingForAnimate.setScaleX(1f);
            vPayingForAnimate.setTextColor(CoverApplication.getContext().getResources().getColor(R.color.restaraunt_payingfor_textcolor));
        }
	}

	/**
	 * Opens the user page of the last diner given to setDiner; invitation and self rows leave
	 * vBase unclickable, so they never reach it.
	 */
	public static class OnDinerClickListener implements View.OnClickListener {
        Activity mContext;
        DinerViewHolder mDinerViewHolder;
        ReservationCustomer mDiner;

        public OnDinerClickListener(Activity activity, DinerViewHolder dinerViewHolder) {
            mContext = activity;
            mDinerViewHolder = dinerViewHolder;
        }

        @Override
        public void onClick(View v) {
            UserActivity.callMe(mContext, mDiner.self.identifier, mDiner.self.name, mDiner.self.avatarUrl);
        }

        private void setDiner(ReservationCustomer diner) {
            mDiner = diner;
        }
    }

    /**
     * Stores the values the layout methods read; rows laid out before this call use the earlier
     * values, starting from 0 and false.
     */
    public void update(int dinerTotal, boolean guestsOnTable, boolean canAddRemoveGuests, boolean hasInvitedAnyone) {
        mDinerTotal = dinerTotal;
		mGuestsInvolved = guestsOnTable;
		mGuestEditEnabled = canAddRemoveGuests;
		mHasInvitedAnyone = hasInvitedAnyone;
	}

    // pulse the paying-for count
    public void animatePayingFor(final DinerViewHolder dinerViewHolder) {
        // Same pulse as the holder's animateGuestControls, but skipped while the stub is hidden or
        // animating.
        if (vStub.isShowing() && !vStub.isAnimating()) {
            dinerViewHolder.vPayingForAnimate.setScaleY(1f);
            dinerViewHolder.vPayingForAnimate.setScaleX(1f);
            dinerViewHolder.vPayingForAnimate.animate()
                    .scaleX(2.6f)
                    .scaleY(2.6f)
                    .setDuration(500)
                    .setInterpolator(new BoomerangInterpolator(new DecelerateInterpolator(), new OvershootInterpolator(), 200, 300))
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                            dinerViewHolder.vPayingForAnimate.setTextColor(getContext().getResources().getColor(R.color.restaraunt_payingfor_textcolor));
                        }
                    });
            // The highlight is applied at the start and removed by the end listener, as in
            // animateGuestControls.
            dinerViewHolder.vPayingForAnimate.setTextColor(getContext().getResources().getColor(R.color.restaraunt_payingforselected_textcolor));
        }
    }

    /**
     * Puts the count back to normal size and color for rows that must not pulse; it does not
     * cancel an animation already running.
     */
    public void stopAnimatingPayingFor(final DinerViewHolder dinerViewHolder) {
        dinerViewHolder.vPayingForAnimate.setScaleY(1f);
        dinerViewHolder.vPayingForAnimate.setScaleX(1f);
        dinerViewHolder.vPayingForAnimate.setTextColor(getContext().getResources().getColor(R.color.restaraunt_payingfor_textcolor));
    }

	/**
	 * Takes effect on the next layoutSelf, which forwards the listeners to the holder.
	 */
	public void setGuestClickListener(View.OnClickListener addListener, View.OnClickListener removeListener) {
		mGuestAddClickListener = addListener;
		mGuestRemoveClickListener = removeListener;
	}

    // ensure we have uninvited or removed any views we were waiting on
    public void cleanUpUninvited() {     
        // for diners
        Iterator<Integer> uninvitedItr = mUninvitedCustomers.keySet().iterator();
        // Runs every pending diner removal now. The iterator is handed to the runnable so it
        // removes the key through the iterator, which keeps this keySet loop valid while the map
        // shrinks.
        while (uninvitedItr.hasNext()) {
            Integer dinerId = uninvitedItr.next();
            Boolean invited = mUninvitedCustomers.get(dinerId);
            if (invited!=null && invited)
                (new RemoveInvitationRunnable(dinerId, null, uninvitedItr)).run();
        }

        // for invites
        Iterator<Integer> invitesItr = mRemovedInvites.keySet().iterator();
        // Same for pending invitation removals; entries are only ever put as true, so each key
        // present is removed.
        while (invitesItr.hasNext()) {
            Integer inviteID = invitesItr.next();
            Boolean invited = mRemovedInvites.get(inviteID);
            if (invited!=null && invited)
                (new RemoveInvitationRunnable(null, inviteID, invitesItr)).run();
        }
    }

    /**
     * Message what carries the customer id posted by onRowDeleted; this Handler is bound to the
     * looper of the thread that built the adapter.
     */
    private Handler mUninviteHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hideDiner(msg.what, null, new RemoveInvitationRunnable(msg.what, null, null));
        }
    };

    /**
     * Same as mUninviteHandler, with the invitation id in what.
     */
    private Handler mRemoveInvitationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hideDiner(null, msg.what, new RemoveInvitationRunnable(null, msg.what, null));
        }
    };

    /**
     * Performs one removal, for a diner or an invitation. It is used both after the undo delay and
     * directly by cleanUpUninvited; an iterator is given only in the second case.
     */
    private class RemoveInvitationRunnable implements Runnable {
        Integer mDinerID;
        Integer mInvitationID;
        Iterator mIterator;

        private RemoveInvitationRunnable(Integer dinerID, Integer invitationID, Iterator iterator) {
            mDinerID = dinerID;
            mInvitationID = invitationID;
            mIterator = iterator;
        }

        @Override
        public void run() {
            // Removing the queued message matters when cleanUpUninvited runs before the 2750 ms
            // delay, so the removal does not run a second time.
            if (mDinerID!=null) {
                // remove from handler is required
                mUninviteHandler.removeMessages(mDinerID);

                // stop tracking this even if we were successful
                if (mIterator != null)
                    mIterator.remove();
                else
                    mUninvitedCustomers.remove(mDinerID);

                // look for this diner in the existing reservation to remove
                Reservation reservation = vStub.getReservation();
                // Matches on the customer's own id or on the id of whoever pays for them, so a
                // diner's guests are removed with them and each removed customer gets its own
                // uninvite operation.
                List<ReservationCustomer> reservationCustomers = reservation.customers;
                Iterator<ReservationCustomer> itr = reservationCustomers.iterator();
                while (itr.hasNext()) {
                    ReservationCustomer customer = itr.next();
                    if (customer != null) {
                        // check via our id fields if we have already updated them
                        boolean match = customer.getIdentifier() != null && mDinerID.equals(customer.getIdentifier())
                            || customer.payedForBy != null && customer.payedForBy.getIdentifier() != null && mDinerID.equals(customer.payedForBy.getIdentifier());
                        // The match removes the customer from the reservation list at once, and
                        // the uninvite is dispatched through OperationDispatch rather than run in
                        // place.
                        if (match) {
                            itr.remove();

                            // run the uninvite
                            OperationDispatch.runOperation(new ReservationContactUninviteOperation(getContext(), vStub.getReservation(), customer.self));
                        }
                    }
                }

                // force update to partysize
                reservation.partySize = null;
            } else if (mInvitationID!=null) {
                // remove from handler is required
                mRemoveInvitationHandler.removeMessages(mInvitationID);

                // stop tracking this even if we were successful
                if (mIterator != null)
                    mIterator.remove();
                else
                    mRemovedInvites.remove(mInvitationID);

                // look for this invitation in the existing reservation to remove
                Reservation reservation = vStub.getReservation();
                // Removed invitations go into the invites cache for the reservation and are
                // tracked; a null entry in the list ends the run early, before the forced layout.
                List<Invitation> invitations = reservation.invitations;
                Iterator<Invitation> itr = invitations.iterator();
                while (itr.hasNext()) {
                    Invitation invitation = itr.next();
                    if (invitation != null) {
                        // check via our id fields if we have already updated them
                        if (invitation != null && invitation.mID != null && invitation.mID.equals(mInvitationID)) {
                            itr.remove();

                            // save into deleted invitations and track
                            ReservationsInvitesCache.getInstance().saveRemovedInviteForReservation(reservation.identifier, invitation);
                            // The last flag records whether the invited person has an account.
                            TrackingUtils.removeInvited(reservation, false, false, invitation.hasCoverAccount());
                        }
                    } else
                        return;
                }
            }

            // force a layout update
            vStub.forceFragmentLayout();
        }
    }

	/**
	 * Searches only the rows currently on screen. A match hands the removal to that row's undo
	 * stub; if no visible row matches, the runnable is not used and the id stays pending until
	 * cleanUpUninvited.
	 */
	public void hideDiner(final Integer dinerID, final Integer inviteID, final Runnable onHiddenRunnable) {
        // find the visible row for this diner or invite and hide it
        int childCount = vStub.getDinersStub().getListView().getChildCount();
        for (int i=0; i<childCount; i++) {
            View view = vStub.getDinersStub().getListView().getChildAt(i);
            // Rows are recognised through a DinerViewHolder stored as the view's tag; other
            // children are skipped.
            if (view != null && view.getTag() instanceof DinerViewHolder) {
                DinerViewHolder dinerViewHolder = (DinerViewHolder)view.getTag();
                DinerOrGuest dog = dinerViewHolder.getDiner();

                // check if our entry matches, could be invite or diner
                if (dog!=null) {
                    // An id counts as a match only for an entry of the same kind, so equal
                    // customer and invitation numbers cannot collide.
                    boolean matchesDiner = dinerID!=null && dog.isDiner() && dinerID.equals(dog.getCustomerIdentifier());
                    boolean matchesInvite = inviteID!=null && !dog.isDiner() && inviteID.equals(dog.getInvitationIdentifier());
                    if (matchesDiner || matchesInvite) {
                        dinerViewHolder.vUndo.hide(onHiddenRunnable);
                        break;
                    }
                }
            }
        }
    }

    private CoverUndoStub.OnDeleteUndoListener mDeleteUndoListener = new CoverUndoStub.OnDeleteUndoListener() {
        @Override
        public void onRowDeleted(int position) {
            // Called by a row's undo stub with the row position; the entry kind decides which
            // Handler and map track the pending removal.
            DinerOrGuest entry = getItem(position);

            if (entry != null) {
                if (entry.isDiner()) {
                    if (entry.getCustomerIdentifier() != null) {
                        // uninvite after a short delay so the removal can still be undone
                        mUninviteHandler.sendEmptyMessageDelayed(entry.getCustomerIdentifier(), 2750);

                        // The flag makes a rebind during the delay draw this diner as deleted.
                        mUninvitedCustomers.put(entry.getCustomerIdentifier(), true);
                    }
                } else {
                    if (entry.getInvitationIdentifier() != null) {
                        // remove after a short delay so the removal can still be undone
                        mRemoveInvitationHandler.sendEmptyMessageDelayed(entry.getInvitationIdentifier(), 2750);

                        // For example, deleting invitation 42 posts what=42 for 2750 ms later and
                        // marks 42 true; an undo before then cancels both.
                        mRemovedInvites.put(entry.getInvitationIdentifier(), true);
                    }
                }
            }
        }

        @Override
        public void onRowUnDeleted(int position) {
            // Reverses onRowDeleted: drops the queued message and the pending flag, so the next
            // bind shows the row normally.
            DinerOrGuest entry = getItem(position);

            if (entry != null) {
                // cancel any runnables operation to remove by uninvite
                if (entry.isDiner()) {
                    if (entry.getCustomerIdentifier() != null) {
                        // Messages are removed by their what value, which is the same customer id
                        // used when posting.
                        mUninviteHandler.removeMessages(entry.getCustomerIdentifier());

                        mUninvitedCustomers.remove(entry.getCustomerIdentifier());
                    }
                } else {
                    if (entry.getInvitationIdentifier() != null) {
                        mRemoveInvitationHandler.removeMessages(entry.getInvitationIdentifier());

                        mRemovedInvites.remove(entry.getInvitationIdentifier());
                    }
                }

            }
        }
    };
}
