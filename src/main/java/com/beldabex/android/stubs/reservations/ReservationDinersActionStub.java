/*
 * Drives the diners panel of a reservation's detail screen. It fills the diner rows through a
 * ReservationDinersStub, sets the "paying for" label, and slides an invite-contacts picker
 * fragment up over the list and back down again. layoutStub pushes a reservation into the rows,
 * the picker and the label. showContactPickerFragment and hideContactPickerFragment move the
 * fragment view, the invite header and the diner content by getAnimationDistance, with
 * mShowingFragment and mHidingFragment tracking the picker's state for onBackPressed and onHidden.
 * An invite from the picker starts an operation whose result broadcast InviteContactReceiver turns
 * into a success or error view, a detail refresh and a closed picker.
 */
package com.beldabex.android.stubs.reservations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.beldabex.android.AbstractBaseCoverActivity;
import com.beldabex.android.CoverApplication;
import com.beldabex.android.R;
import com.beldabex.android.cache.ReservationsInvitesCache;
import com.beldabex.android.data.Invitee;
import com.beldabex.android.data.Reservation;
import com.beldabex.android.data.Two;
import com.beldabex.android.data.User;
import com.beldabex.android.data.UserReservation;
import com.beldabex.android.dataops.CoverOperation;
import com.beldabex.android.dataops.OperationDispatch;
import com.beldabex.android.dataops.ReservationContactInviteOperation;
import com.beldabex.android.dataops.UserContactsLoadOperation;
import com.beldabex.android.fragments.ReservationDetailFragment;
import com.beldabex.android.fragments.ReservationInvitePickerFragment;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.receivers.DelayedBroadcastReceiver;
import com.beldabex.android.ui.views.ImeHandlingRelativeLayout;
import com.beldabex.android.utils.AndroidUtils;
import com.beldabex.android.utils.StringUtils;
import com.beldabex.android.utils.TrackingUtils;

import java.util.List;

public class ReservationDinersActionStub extends ReservationActionWrapperStub {

    /**
     * One interpolator instance is shared by every slide animation, so the fragment, header and
     * content move in step.
     */
    private static final Interpolator ANIMATION_FRAGMENT_INTERPOLATOR = new AccelerateDecelerateInterpolator();
    /**
     * Read once when the class loads. When guest editing is off and the invite header is gone, the
     * diner content is offset down by this amount instead of 0.
     */
    private static final int INVITE_FRIENDS_HEADER_HEIGHT = CoverApplication.getContext().getResources().getDimensionPixelSize(R.dimen.locations_header_holder_height);
    ReservationDetailFragment mFragment;
    Reservation mReservation;
    int mReservationID;
    boolean mGuestEditEnabled = false;
    boolean mKeyboardShowing = false;
    boolean mShowingFragment = false;
    boolean mHidingFragment = false;
    /**
     * Height of the picker view from the last layout pass, -1 until the first pass has been
     * measured.
     */
    int mFragmentHeight = -1;
    List<Invitee> mInvitedContacts;

    ReservationDinersStub vDiners;

    View vDinersContent;
    View vDinersDivider;
    View vDinersShadow;
    View vDinersWrapper;

    View vInvitesHeader;
    View vArrow;
    View vFragmentHolder;

    ReservationInvitePickerFragment mContactsFragment;
    /**
     * Parks the picker off-screen once its layout has settled. A pass whose height matches the
     * previous pass counts as settled. Example: passes of 600 then 600 store 600 and then match,
     * so the listener is removed, the view is pushed down by the animation distance and the holder
     * is hidden.
     */
    Runnable mMeasureFragmentRunnable = new Runnable() {
        @Override
        public void run() {
            View fragmentView = mContactsFragment.getView();
            if(fragmentView != null) {
                fragmentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    @SuppressWarnings("deprecation")
                    public void onGlobalLayout() {
                        View fragmentView = mContactsFragment.getView();
                        int fragmentHeight = fragmentView.getHeight();
                        if (fragmentHeight == mFragmentHeight) {
                            fragmentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            fragmentView.setTranslationY(getAnimationDistance());
                            vFragmentHolder.setVisibility(View.GONE);
                        } else {
                            mFragmentHeight = fragmentHeight;
                        }
                    }
                });
            } else {
                // Fragment commits run later, so the view may not exist yet. The runnable reposts
                // itself until it does.
                vStub.post(this);
            }
        }
    };

    @Override
    public int getStubID() {
        return R.id.reservation_action_diners;
    }

    public ReservationDinersActionStub(ReservationDetailFragment fragment, View parent, int reservationActionID, ReservationActionWrapperStub.ReservationActionWrapperListener listener) {
        // The listener and action ID are passed straight to the wrapper base class.
        super(fragment.getCoverActivity(), parent, reservationActionID, 2, listener);

        mFragment = fragment;
        // The receiver is registered before the stub check, so invite results are listened for
        // even when the layout has no stub.
        mFragment.addDelayedBroadcastReceiver(new InviteContactReceiver());

        if(vStub != null) {
            // layoutStub overwrites this label with the real counts.
            this.vAction.setIcon(R.drawable.ic_diners, R.drawable.ic_diners_active).setLabel("PAYING:1/2");

            vDinersContent = vStub.findViewById(R.id.reservation_action_diners_content);
            vDinersDivider = vDinersContent.findViewById(R.id.reservation_action_diners_divider);
            vDinersShadow = vDinersContent.findViewById(R.id.reservation_action_diners_shadow);
            vDinersWrapper = vDinersContent.findViewById(R.id.reservation_action_diners_wrapper);
            vDiners = new ReservationDinersStub(this, parent);

            vInvitesHeader = vStub.findViewById(R.id.reservation_action_diners_invite_header);

            // The header toggles the picker, choosing the direction from mShowingFragment.
            vInvitesHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mShowingFragment) {
                        showContactPickerFragment();
                    } else {
                        hideContactPickerFragment();
                    }
                }
            });

            vArrow = vStub.findViewById(R.id.reservation_action_diners_invite_header_arrow);

            vFragmentHolder = vStub.findViewById(R.id.reservation_action_diners_fragment_holder);


            mContactsFragment = new ReservationInvitePickerFragment();
            // The picker always goes into the holder view. Its view only appears after the commit
            // runs, which is why mMeasureFragmentRunnable polls for it.
            fragment.getFragmentManager().beginTransaction().replace(R.id.reservation_action_diners_fragment_holder, mContactsFragment).commit();
            mContactsFragment.setInviteListener(new ReservationInvitePickerFragment.OnInviteListener() {
                @Override
                public void onSearchContacts(String query) {
                    // An empty query is tracked as a cancelled search rather than a search.
                    if(!TextUtils.isEmpty(query)) {
                        TrackingUtils.inviteSearch(query, mFragment.getReservation());
                    } else {
                        TrackingUtils.inviteSearchCancel();
                    }
                }

                @Override
                public void onInvite(List<Invitee> selectedContacts) {
                    ((AbstractBaseCoverActivity) getContext()).showLoadingScreen(true);
                    // The loading screen shown above is dismissed in InviteContactReceiver on
                    // either outcome.
                    OperationDispatch.runOperation(new ReservationContactInviteOperation(getContext(), mFragment.getReservation(), selectedContacts));
                }
            });
            mContactsFragment.setKeyboardChangeListener(new ImeHandlingRelativeLayout.KeyboardStateChangeListener() {
                @Override
                public void onKeyboardStateChanged(boolean isShowing) {
                    // Only real changes matter. getAnimationDistance depends on mKeyboardShowing,
                    // so an open picker needs its header and content re-pinned at the new distance
                    // after the next layout. The listener removes itself so this runs once per
                    // change.
                    if (isShowing != mKeyboardShowing) {
                        mKeyboardShowing = isShowing;
                        if (mShowingFragment) {
                            vStub.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    vStub.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    vDinersContent.setTranslationY(-getAnimationDistance());
                                    vInvitesHeader.setTranslationY(-getAnimationDistance());
                                }
                            });
                        }
                    }
                }
            });

            mMeasureFragmentRunnable.run();
        }
    }

    public Reservation getReservation() {
        return mReservation;
    }

    public ReservationDinersStub getDinersStub() {
        return vDiners;
    }

    /**
     * Call to update the layout for the entire reservation
     */
    public void forceFragmentLayout() {
        mFragment.layoutReservation();

        // Keep the cached copy of the reservation in sync as well
        if (mReservation != null && mReservation instanceof UserReservation) {
            NetworkCalls.getDataCache().updateReservationInCache((UserReservation) mReservation);
        }
    }

    /**
     * reservation must be non-null, and the invites cache must return a non-null list, because
     * both are dereferenced.
     */
    public void layoutStub(Reservation reservation, boolean shouldAnimate) {
        mReservation = reservation;
        mReservationID = mReservation.identifier;
        mInvitedContacts = ReservationsInvitesCache.getInstance().getInvitesForReservation(mReservationID);

        if (mContactsFragment != null) {
            mContactsFragment.updateReservation(mReservation);
        }

        // Guests can be edited until the bill is submitted or the meal is finished.
        mGuestEditEnabled = (reservation.state != Reservation.ReservationState.BillSubmitted && reservation.state != Reservation.ReservationState.Finished);

        vDiners.layoutStub(reservation.getIdentifier(), reservation.customers, reservation.invitations, mGuestEditEnabled, !mInvitedContacts.isEmpty(), shouldAnimate);

        String payingForText;
        // A lone diner gets a fixed string. Otherwise the shares the user pays for and the diner
        // count fill the format, e.g. paying for 2 of 4 diners passes "2" and "4".
        if (mReservation.countDiners() == 1) {
            payingForText = getContext().getString(R.string.reservation_detail_single_payment);
        } else {
            payingForText = StringUtils.format(getContext(), R.string.reservation_detail_multi_payment, new String[]{Integer.toString(mReservation.me.payingFor.size()), Integer.toString(mReservation.countDiners())});
        }
        vAction.setLabel(payingForText);
        vAction.setVisibility(View.VISIBLE);

        // With the picker open the content stays lifted by the animation distance. Otherwise it
        // rests at 0 with the header shown, or at the header height with it hidden.
        vDinersContent.setTranslationY(mShowingFragment ? -getAnimationDistance() : (mGuestEditEnabled ? 0 : INVITE_FRIENDS_HEADER_HEIGHT));
        vDinersDivider.setVisibility(mGuestEditEnabled ? View.VISIBLE : View.GONE);
        // The shadow appears only while editing and when there are more than four rows.
        vDinersShadow.setVisibility(mGuestEditEnabled && vDiners.getRowCount() > 4 ? View.VISIBLE : View.GONE);
        vInvitesHeader.setVisibility(mGuestEditEnabled ? View.VISIBLE : View.GONE);

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) vDinersWrapper.getLayoutParams();

        if(layoutParams != null) {
            // A 2dp bottom margin applies only while the invite header is shown.
            layoutParams.bottomMargin = mGuestEditEnabled ? AndroidUtils.convertDipToPix(getContext(), 2) : 0;
            vDinersWrapper.setLayoutParams(layoutParams);
        }
    }

    /**
     * Flags are set by addContactPickerFragment before the animation is posted, so a back press
     * during the slide already sees the picker as showing.
     */
    public void showContactPickerFragment() {
        addContactPickerFragment();
        TrackingUtils.tableActionInviteDrawer(mReservation);
        // Posted and reposted until the fragment view exists. The fragment then slides from the
        // animation distance to 0 while the header and content rise by the same distance over
        // 400ms, and the arrow turns from 0 to 180 degrees.
        vInvitesHeader.post(new Runnable() {
            @Override
            public void run() {
                View fragmentView = mContactsFragment.getView();
                if (fragmentView != null) {
                    fragmentView.setTranslationY(getAnimationDistance());
                    fragmentView.animate().translationY(0.0f).setDuration(400L).setInterpolator(ANIMATION_FRAGMENT_INTERPOLATOR).setListener(null);
                    vInvitesHeader.setTranslationY(0.0f);
                    vInvitesHeader.animate().translationY(-getAnimationDistance()).setDuration(400L).setInterpolator(ANIMATION_FRAGMENT_INTERPOLATOR);
                    vArrow.setRotation(0f);
                    vArrow.animate().rotation(180.0f).setDuration(400L);
                    vDinersContent.setTranslationY(0.0f);
                    vDinersContent.animate().translationY(-getAnimationDistance()).setDuration(400L).setInterpolator(ANIMATION_FRAGMENT_INTERPOLATOR);
                    getContext().animateStatusBar(true);
                } else {
                    vInvitesHeader.post(this);
                }
            }
        });
    }

    /**
     * Parent height less the header dimension, less the action row's height when the keyboard is
     * hidden. Example: a parent of 1600, a header of 150 and an action row of 120 give 1330
     * without the keyboard and 1450 with it.
     */
    public int getAnimationDistance() {
        int animationDistance = vParent.getHeight() - getContext().getResources().getDimensionPixelSize(R.dimen.locations_header_holder_height);
        if (!mKeyboardShowing)
            animationDistance = animationDistance - vAction.getView().getHeight();
        return animationDistance;
    }

    public void addContactPickerFragment() {
        vFragmentHolder.setVisibility(View.VISIBLE);
        mShowingFragment = true;
        mHidingFragment = false;
        // The cached invites for the current reservation are handed to the picker each time it
        // opens, so layoutStub must have run first.
        mContactsFragment.setInvitedContacts(mInvitedContacts);
        mContactsFragment.resetScrolling();
    }

    public void hideContactPickerFragment() {
        // The picker only slides down once the keyboard is gone. The method hides the keyboard and
        // retries every 250ms until the keyboard listener clears mKeyboardShowing.
        if (mKeyboardShowing) {
            mContactsFragment.hideKeyboard();
            vStub.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideContactPickerFragment();
                }
            }, 250L);
        } else {
            View fragmentView = mContactsFragment.getView();
            // Without a fragment view nothing is animated and the flags stay as they were.
            if (fragmentView != null) {
                // Marks the slide-down so onBackPressed does not start a second hide while this
                // one runs.
                mHidingFragment = true;
                mContactsFragment.hideKeyboard();
                fragmentView.animate().translationY(getAnimationDistance()).setDuration(400L).setInterpolator(ANIMATION_FRAGMENT_INTERPOLATOR).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // State is reset only after the slide finishes, keeping the holder visible
                        // during the animation.
                        removeContactPickerFragment();
                    }
                });
                vInvitesHeader.animate().translationY(0).setDuration(400L).setInterpolator(ANIMATION_FRAGMENT_INTERPOLATOR);
                // The arrow turns from 180 to 360 degrees, which looks the same as its resting 0
                // degrees.
                vArrow.setRotation(180f);
                vArrow.animate().rotation(360.0f).setDuration(400L);
                vDinersContent.animate().translationY(0f).setDuration(400L).setInterpolator(ANIMATION_FRAGMENT_INTERPOLATOR);
                getContext().animateStatusBar(false);
            }
        }
    }

    /**
     * Returns the picker to a blank closed state: no success view, filter, checks or scroll. Both
     * flags are cleared.
     */
    public void removeContactPickerFragment() {
        vFragmentHolder.setVisibility(View.GONE);
        mContactsFragment.clearSuccess();
        mContactsFragment.clearFilter();
        mContactsFragment.resetChecked();
        mContactsFragment.resetScrolling();
        mShowingFragment = false;
        mHidingFragment = false;
    }

    /**
     * The picker fragment handles back first. Next an open picker that is not already closing is
     * hidden. Only then does the base class decide.
     */
    @Override
    public boolean onBackPressed() {
        if (!mContactsFragment.onBackPressed()) {
            if (mShowingFragment && !mHidingFragment) {
                hideContactPickerFragment();
                return true;
            } else {
                return super.onBackPressed();
            }
        }

        return true;
    }

    @Override
    public void onStartShowing(boolean shouldDelay) {
        // Contacts load only when none are cached and no load operation is already running, so
        // repeated showings do not stack loads.
        if (NetworkCalls.getDataCache().getContacts() == null && !OperationDispatch.hasOperationInstance(UserContactsLoadOperation.class)) {
            OperationDispatch.runOperation(new UserContactsLoadOperation(getContext()));
        }
    }

    @Override
    public void onStartHiding() {
        super.onStartHiding();
        getContext().animateStatusBar(false);
    }

    /**
     * Snaps every view to the closed layout without animation. Running animations are cancelled
     * first so they cannot move views after the reset.
     */
    @Override
    public void onHidden() {
        View fragmentView = mContactsFragment.getView();
        if (fragmentView != null) {
            fragmentView.setTranslationY(getAnimationDistance());
        }
        removeContactPickerFragment();
        vArrow.animate().cancel();
        vArrow.setRotation(0f);
        vInvitesHeader.animate().cancel();
        vInvitesHeader.setTranslationY(0f);
        vDinersContent.animate().cancel();
        vDinersContent.setTranslationY(mGuestEditEnabled ? 0 : INVITE_FRIENDS_HEADER_HEIGHT);
        vDiners.cleanUpUninvited();
    }

    /**
     * Receives invite results through the detail fragment's delayed receiver list and ties them
     * back to this panel.
     */
    private class InviteContactReceiver extends DelayedBroadcastReceiver {
        @Override
        public IntentFilter createFilter() {
            return new IntentFilter("RESERVATION_INVITED_CONTACT");
        }

        @Override
        public void onReceiveDelayed(Context context, final Intent intent) {
            // Both branches dismiss the loading screen that onInvite showed.
            if (CoverOperation.wasSuccessful(intent)) {
                ((AbstractBaseCoverActivity) getContext()).showLoadingScreen(false);
                // The runnable handed to showSuccess refreshes the detail screen and then closes
                // the picker.
                mContactsFragment.showSuccess(new Runnable() {
                    @Override
                    public void run() {
                        User user = NetworkCalls.getUserInfoFromCache();
                        boolean hasExceededFloatLimit = intent.getBooleanExtra("EXTRA_EXCEEDED_FLOAT_LIMITS", false);
                        // The float-limit dialog needs the intent's flag plus float enabled for
                        // both the user's customer and the restaurant. The limit falls back to 0
                        // if the extra is absent.
                        if (hasExceededFloatLimit && user != null && user.customer != null && user.customer.isFloatEnabled && mReservation != null && mReservation.restaurant != null && mReservation.restaurant.isFloatEnabled) {
                            int floatLimit = intent.getIntExtra("EXTRA_FLOAT_LIMIT", 0);
                            mFragment.showFloatLimitExceededDialog(floatLimit);
                        }
                        // The reservation is read again from the cache by ID, and the detail
                        // fragment reloads with it and the user.
                        Reservation reservation = NetworkCalls.getReservationFromCache(mReservationID);
                        if (user != null && reservation != null) {
                            mFragment.onLoadFinished(null, new Two<Reservation, User>(reservation, user));
                        }
                        hideContactPickerFragment();
                    }
                });
                // Relays out at once with the current reservation, which reloads the invites from
                // the cache.
                layoutStub(mReservation, false);
            } else {
                ((AbstractBaseCoverActivity) getContext()).showLoadingScreen(false);
                mContactsFragment.showError();
            }
        }
    }

}
