/*
 * Shows one reservation's detail screen and keeps it in step with the server. A loader delivers
 * the reservation and the user as a pair, onLoadFinishedReally stores them, and layoutReservation
 * redraws the action bar, the credit card, tip and diners panels, and the phase message chosen by
 * updateVisibleState. Clicks that add guests, change the tip or switch cards first change
 * mReservation locally and then hand a network operation to OperationDispatch, so the screen shows
 * the change before the server answers. The three sliding panels, the diners tooltip and the
 * dialogs shown after the first load all share mHandler and the overlay view. A redraw asked for
 * while a panel is busy is held in mPendingUpdate and replayed when the overlay fades out.
 */
package com.beldabex.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.beldabex.android.AbstractBaseActivity;
import com.beldabex.android.FloatExplainerDialogActivity;
import com.beldabex.android.FullScreenDialogActivity;
import com.beldabex.android.R;
import com.beldabex.android.ReservationDetailActivity;
import com.beldabex.android.ShareActivity;
import com.beldabex.android.animations.ActivityAnimationStyle;
import com.beldabex.android.animations.SpringInterpolator;
import com.beldabex.android.data.CreditCard;
import com.beldabex.android.data.Offer;
import com.beldabex.android.data.Reservation;
import com.beldabex.android.data.ReservationCustomer;
import com.beldabex.android.data.ReservationTip;
import com.beldabex.android.data.Restaurant;
import com.beldabex.android.data.RestaurantReservation;
import com.beldabex.android.data.Two;
import com.beldabex.android.data.User;
import com.beldabex.android.dataops.CoverOperation;
import com.beldabex.android.dataops.OperationDispatch;
import com.beldabex.android.dataops.ReservationAddGuestOperation;
import com.beldabex.android.dataops.ReservationCancelOperation;
import com.beldabex.android.dataops.ReservationCreditCardSwitchOperation;
import com.beldabex.android.dataops.ReservationNotifyServerOperation;
import com.beldabex.android.dataops.ReservationRemoveGuestOperation;
import com.beldabex.android.dataops.ReservationTipUpdateOperation;
import com.beldabex.android.dataops.UserSupressableOperation;
import com.beldabex.android.dataops.ZagatReviewCheckPendingOperation;
import com.beldabex.android.loaders.ReservationDetailLoader;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.receivers.DelayedBroadcastReceiver;
import com.beldabex.android.stubs.CoverActionBarStub;
import com.beldabex.android.stubs.CoverActionBarTextAction;
import com.beldabex.android.stubs.CoverTooltipStub;
import com.beldabex.android.stubs.reservations.ReservationActionStub;
import com.beldabex.android.stubs.reservations.ReservationActionWrapperStub;
import com.beldabex.android.stubs.reservations.ReservationCreditCardActionStub;
import com.beldabex.android.stubs.reservations.ReservationDinersActionStub;
import com.beldabex.android.stubs.reservations.ReservationMessageStub;
import com.beldabex.android.stubs.reservations.ReservationTipActionStub;
import com.beldabex.android.stubs.users.UserCreditCardStub;
import com.beldabex.android.ui.views.ImeHandlingRelativeLayout;
import com.beldabex.android.utils.AndroidUtils;
import com.beldabex.android.utils.BatteryInfo;
import com.beldabex.android.utils.SettingsHelper;
import com.beldabex.android.utils.StringUtils;
import com.beldabex.android.utils.TrackingUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Receives the loaded reservation/user pair as the loader callback target, and serves as the
 * listener that the tip, card and diners panels call back into for overlay changes, tip edits and
 * the current data.
 */
public class ReservationDetailFragment extends UpdateOnReservationFragment implements
        LoaderManager.LoaderCallbacks<Two<Reservation,User>>,
        ReservationActionWrapperStub.ReservationActionWrapperListener,
        ReservationTipActionStub.TipCallbacks
{
    /**
     * Root view inflated in onCreateView; every stub below is built against it, so it must exist
     * before any layout method runs.
     */
    ImeHandlingRelativeLayout vBase;
    CoverActionBarStub vActionBar;
    ReservationActionStub vActionReceipt;
    CoverActionBarTextAction vCancel;
    ReservationCreditCardActionStub vCreditCards;
    ReservationTipActionStub vTip;
    ReservationDinersActionStub vDiners;
    /**
     * vActionsHolder is hidden while the soft keyboard is up, and vActions is swapped with the
     * invite-friends link by updateVisibleState depending on the reservation phase.
     */
    View vActionsHolder,vActions;
    /**
     * Written by the keyboard listener in onCreateView each time the keyboard shows or hides.
     */
    boolean mKeyboardShowing = false;

    /**
     * First-run tooltip that points at the diners action; its visibility is what isTooltipShowing
     * reports.
     */
    CoverTooltipStub vDinersTooltip;

    View vOverlay;
    /**
     * One message card per phase (requested, covered, finished); updateVisibleState keeps exactly
     * one of them visible at a time.
     */
    ReservationMessageStub vMessageStarted,vMessageCovered,vMessageFinished;
    TextView vInviteFriends;

    /**
     * Assigned in onCreateLoader; reservationUpdateNotification calls forceLoad on it, so it has
     * to be created before an update notification arrives.
     */
    ReservationDetailLoader mLoader;

    /**
     * -1 means not known yet; onActivityCreated reads the intent extras only while a value is
     * negative, so an ID set by a create or join receiver before it reruns onActivityCreated takes
     * priority over the intent.
     */
    public int mReservationID = -1, mRestaurantID = -1;
    Reservation mReservation;
    User mUser;

    /**
     * Set when layoutReservation is called while the tip panel is animating or the card panel is
     * open; hideOverlay's end listener then reruns layoutReservation 300 ms after the fade.
     */
    boolean mPendingUpdate = false;
    /**
     * Hold a tip chosen before any reservation has loaded: mUpdateTipAmount above -1 means a value
     * is waiting, and onLoadFinishedReally replays it through updateTip as a percentage or an
     * amount according to mIsTipPercent.
     */
    boolean mIsTipPercent = false;
    float mUpdateTipAmount = -1;

    /**
     * mDialogsHandled turns true once the post-load dialog chain has run, so later loads skip the
     * chain and onStart may recheck the battery; mSeenLowBatteryDialog limits the battery dialog
     * to one showing per fragment instance.
     */
    boolean mDialogsHandled = false, mSeenLowBatteryDialog = false;

    /**
     * Phase drawn by the previous layout; updateVisibleState compares it with the current phase to
     * decide whether to animate, and null on the first layout means views are swapped without
     * animation.
     */
    Reservation.ReservationState mLastReservationState = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setHasOptionsMenu(true);

        // The battery receiver is a field instance while the create and join receivers are new
        // inner-class instances; all three deliver through onReceiveDelayed.
        addDelayedBroadcastReceiver(mBatteryStateReceiver);

        addDelayedBroadcastReceiver(new CreateReservationReceiver());
        addDelayedBroadcastReceiver(new JoinReservationReceiver());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vBase = (ImeHandlingRelativeLayout) inflater.inflate(R.layout.fragment_reservation_detail, container, false);
        assert vBase != null;

        // While the keyboard is shown the actions holder is GONE, and it returns to VISIBLE when
        // the keyboard closes.
        vBase.setKeyboardStateListener(new ImeHandlingRelativeLayout.KeyboardStateChangeListener() {
            @Override
            public void onKeyboardStateChanged(boolean show) {
                mKeyboardShowing = show;
                vActionsHolder.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        vActionBar = new CoverActionBarStub(getActivity(), vBase);
        vCancel = vActionBar.addAction(R.string.text_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmCancel();
            }
        });
        // Stays invisible until layoutReservation has a reservation to title it with.
        vActionBar.setVisibility(View.INVISIBLE);

        vOverlay = vBase.findViewById(R.id.tooltip_overlay);
        // A tap on the dim overlay closes only one thing, checked in this order: the diners
        // tooltip together with the overlay, else the tip panel, else the diners panel, else the
        // card panel.
        vOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isTooltipShowing()) {
                    hideTooltip();
                    hideOverlay();
                } else if (vTip.isShowing()) {
                    vTip.hide();
                } else if (vDiners.isShowing()) {
                    vDiners.hide();
                } else if (vCreditCards.isShowing()) {
                    vCreditCards.hide();
                }
            }
        });
        // Starts fully transparent; showOverlay fades it up to 0.9.
        vOverlay.setAlpha(0f);

        // The empty button label is replaced by updateStartedText. The click notifies the server
        // and also marks the reservation ToldServer with the current time locally, then redraws,
        // so the covered message appears without waiting for the next load.
        vMessageStarted = new ReservationMessageStub(getActivity(), vBase, R.id.reservation_message_started)
            .setButton("", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mReservation != null) {
                        TrackingUtils.tableActionDid(mReservation);

                        OperationDispatch.runOperation(new ReservationNotifyServerOperation(getCoverApplication(), mReservation));
                        mReservation.state = Reservation.ReservationState.ToldServer;
                        mReservation.serverNotifiedAt = new Date(System.currentTimeMillis());
                        layoutReservation();
                    }
                }
            });
        // Phase icons are only set outside landscape.
        if (!isLandscape())
            vMessageStarted.setIcon(R.drawable.ttm_cover);

        vMessageCovered = new ReservationMessageStub(getActivity(), vBase, R.id.reservation_message_covered);
        if (!isLandscape())
            vMessageCovered.setIcon(R.drawable.ttm_check);

        vMessageFinished = new ReservationMessageStub(getActivity(), vBase, R.id.reservation_message_finished);
        if (!isLandscape())
            vMessageFinished.setIcon(R.drawable.ttm_check);

        vActions = vBase.findViewById(R.id.reservation_actions);
        vActionsHolder = vBase.findViewById(R.id.reservation_actions_holder);

        // Tapping the tooltip performs a click on the diners action itself, so the same open/close
        // logic as a direct tap runs.
        vDinersTooltip = new CoverTooltipStub(getActivity(), vBase, false)
                .positionArrow(2, 1)
                .setText(R.string.reservationtooltip_split_title_message, R.string.reservationtooltip_split_body_message)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        vDiners.getActionStub().getView().performClick();
                    }
                })
                .alignRight();

        vCreditCards = new ReservationCreditCardActionStub(this, vBase, this, new UserCreditCardStub.OnCreditCardSelectedCallback() {
            @Override
            public void onCreditCardSelected(CreditCard card) {
                //this is a two stage operation. first we check what the new credit card will be.
                ReservationCreditCardSwitchOperation op = new ReservationCreditCardSwitchOperation(getCoverApplication(), mReservation, card, false);
                // The operation works out which card the reservation will end up on before it is
                // dispatched, so the local reservation and the card carousel can be moved to that
                // same card at once.
                CreditCard newCard = op.getNewCard();

                OperationDispatch.runOperation(op);   //performs network request
                mReservation.updateCreditCard(newCard);  //optimistically update the reservation local store too.
                vCreditCards.layoutCreditCards(mUser, mReservation);
                vCreditCards.animateToCreditCard(newCard);

                // The panel is disabled so no second pick can start, and its selected view is
                // collapsed 800 ms later, after the carousel animation has had time to run.
                vCreditCards.disable();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        vCreditCards.hideSelected();
                    }
                }, 800);
            }
        });
        // Opening cards while the tip or diners panel is open slides those out to the right and
        // brings cards in from the left; with nothing open, cards rise from the bottom. A tap
        // while cards are showing closes them.
        vCreditCards.getActionStub().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!vCreditCards.isShowing()) {
                    ReservationActionWrapperStub.AnimationStyle style = null;

                    if (vTip.isShowing() || vDiners.isShowing()) {
                        vTip.hide(ReservationActionWrapperStub.AnimationStyle.Right);
                        vDiners.hide(ReservationActionWrapperStub.AnimationStyle.Right);
                        style = ReservationActionWrapperStub.AnimationStyle.Left;
                    } else {
                        style = ReservationActionWrapperStub.AnimationStyle.Bottom;
                    }
                    TrackingUtils.tableActionPayment(mReservation);

                    vCreditCards.show(style);
                } else {
                    vCreditCards.hide();
                }
            }
        });
        // The overlay tap on each action stub clears the first-run tooltip and the shared overlay
        // together.
        vCreditCards.getActionStub().setOverlayOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideTooltip();
                hideOverlay();
            }
        });

        vTip = new ReservationTipActionStub(getActivity(), vBase, R.id.reservation_action_tip, this, this);
        // The entry direction depends on which neighbour is open: diners open means both use Left,
        // cards open means both use Right, nothing open means Bottom. A tap while the tip panel
        // shows closes it.
        vTip.getActionStub().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!vTip.isShowing()) {
                    ReservationActionWrapperStub.AnimationStyle style = null;
                    if (vDiners.isShowing()) {
                        style = ReservationActionWrapperStub.AnimationStyle.Left;
                        vDiners.hide(style);
                    } else if (vCreditCards.isShowing()) {
                        style = ReservationActionWrapperStub.AnimationStyle.Right;
                        vCreditCards.hide(style);
                    } else {
                        style = ReservationActionWrapperStub.AnimationStyle.Bottom;
                    }
                    TrackingUtils.tableActionTip(mReservation);

                    vTip.show(style);
                } else {
                    vTip.hide();
                }
            }
        });
        vTip.getActionStub().setOverlayOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideTooltip();
                hideOverlay();
            }
        });

        vDiners = new ReservationDinersActionStub(this, vBase, R.id.reservation_action_diners, this);
        // When the first-run tooltip is up it is dismissed and the panel enters from the Right,
        // the same direction used when the tip or card panel was open; otherwise it rises from the
        // Bottom.
        vDiners.getActionStub().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!vDiners.isShowing()) {
                    ReservationActionWrapperStub.AnimationStyle style = null;
                    if (vTip.isShowing() || vCreditCards.isShowing()) {
                        style = ReservationActionWrapperStub.AnimationStyle.Right;
                        vTip.hide(style);
                        vCreditCards.hide(style);
                    } else {
                        if (isTooltipShowing()) {
                            style = ReservationActionWrapperStub.AnimationStyle.Right;
                            hideTooltip();
                        } else
                            style = ReservationActionWrapperStub.AnimationStyle.Bottom;
                    }
                    TrackingUtils.tableActionSplit(mReservation);

                    vDiners.show(style);
                }
                else
                    vDiners.hide();
            }
        });
        // The first listener adds a guest and the second removes one; both change mReservation
        // locally before the server call.
        vDiners.getDinersStub().setGuestClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addGuest();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeGuest();
            }
        });

        // we want this to look like other button but have slightly different functionality
        vActionReceipt = new ReservationActionStub(getActivity(), vActions, R.id.reservation_action_receipt)
                .setLabel(R.string.reservation_action_receipt_text)
                .setIcon(R.drawable.ttm_receipt, R.drawable.ttm_receipt_selected)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Any receipt dialog already queued is removed first so quick repeated
                        // taps cannot stack two dialogs. When a panel is open it is slid out to
                        // the left and the dialog waits 160 ms for that; otherwise it shows at
                        // once.
                        mHandler.removeCallbacks(mShowReceiptDialogRunnable);

                        if (vCreditCards.isShowing() || vTip.isShowing() || vDiners.isShowing()) {
                            ReservationActionWrapperStub.AnimationStyle style = ReservationActionWrapperStub.AnimationStyle.Left;

                            vCreditCards.hide(style);
                            vTip.hide(style);
                            vDiners.hide(style);
                            hideOverlay();

                            mHandler.postDelayed(mShowReceiptDialogRunnable, 160);
                        } else {
                            mShowReceiptDialogRunnable.run();
                        }
                    }
                });
        vActionReceipt.setOverlayOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideTooltip();
                hideOverlay();
            }
        });
        // The receipt action opens a dialog rather than a panel, and its getCarrot() view is
        // hidden.
        vActionReceipt.getCarrot().setVisibility(View.GONE);


        vInviteFriends = (TextView) vBase.findViewById(R.id.reservation_action_invite_friends);
        vInviteFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "post_meal" is the source tag handed to ShareActivity.
                ShareActivity.callMe(getActivity(), "post_meal");
            }
        });

        return vBase;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        assert getActivity() != null;
        // Extras are read only when no ID is set yet, because a create or join receiver may
        // already have supplied one before calling this method again.
        if (mReservationID < 0)
            mReservationID = getActivity().getIntent().getIntExtra("RESERVATION_ID", -1);
        if (mRestaurantID < 0)
            mRestaurantID = getActivity().getIntent().getIntExtra("RESTAURANT_ID", -1);

        // The status bar takes the dark green colour but starts fully transparent.
        getCoverActivity().setStatusBarColorResource(R.color.cover_green_dark);
        View statusBar = getCoverActivity().getStatusBar();
        if (statusBar != null)
            statusBar.setAlpha(0f);

        // restartLoader discards any existing loader, so when a receiver reruns this method the
        // new loader is built with the updated mReservationID.
        LoaderManager loaderManager = getLoaderManager();
        if (loaderManager != null) {
            loaderManager.restartLoader(0, null, this);
        }

        // When both the user and this reservation are already cached they are drawn immediately;
        // otherwise the loading screen stays until the loader delivers.
        User cachedUser = NetworkCalls.getUserInfoFromCache();
        Reservation reservation = NetworkCalls.getReservationFromCache(mReservationID, mRestaurantID);
        if (cachedUser != null && reservation != null) {
            onLoadFinishedReally(new Two<Reservation, User>(reservation, cachedUser));
        }
        else {
            showLoadingScreen(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only after the first-load dialog chain has run, and when no other dialog is on screen,
        // is the low-battery check repeated each time the screen returns to the foreground.
        if (mDialogsHandled && !getReservationActivity().getDialogManager().isShowing()) {
            showLowBatteryDialogIfNeeded(false);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back first goes to whichever panel consumes it; only when none of the three does is the
        // exit tracked and the screen closed. Returning true always marks back as handled by this
        // fragment.
        if (!vTip.onBackPressed() && !vDiners.onBackPressed() && !vCreditCards.onBackPressed()) {
            TrackingUtils.tableActionBackButton(mReservation);
            confirmBack();
        }
        return true;
    }


//////////////////////////////////////////////////////////////
// REGION: Methods

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        // Code 195 is the one confirmCancel launches with: OK cancels the reservation and any
        // other result leaves the screen as it is. Code 197 also cancels on OK, but any other
        // result closes the screen through exitActivity with a slide-up transition.
        switch (reqCode) {
            case 195:
                if (resCode == Activity.RESULT_OK) {
                    cancelReservation();
                }
                break;
            case 197:
                if (resCode == Activity.RESULT_OK) {
                    cancelReservation();
                }
                else {
                    exitActivity();
                    AbstractBaseActivity activity = (AbstractBaseActivity) getActivity();
                    if (activity != null)
                        activity.overrideActivityAnimations(ActivityAnimationStyle.SlideUp, false);
                }
                break;
            default:
                super.onActivityResult(reqCode, resCode, data);
                break;
        }
    }

    /**
     * Casts without a check, so the host activity must be a ReservationDetailActivity for the
     * dialog helpers below.
     */
    public ReservationDetailActivity getReservationActivity() {
        return ((ReservationDetailActivity) getActivity());
    }

    /**
     * Leaving by back takes the same path as any other exit, including the cache sync in
     * exitActivity.
     */
    public void confirmBack() {
        exitActivity();
    }

    /**
     * The sub-header wording depends on whether the user created the reservation; mReservation
     * must be loaded before this is called.
     */
    public void confirmCancel() {
        new FullScreenDialogActivity
                .ConfirmCancelDialogBuilder(this)
                .setSubHeader(StringUtils.format(getActivity(), R.string.reservation_unjoin_hint_header, mReservation.isMine() ? R.string.text_created : R.string.text_incomplete))
                .setBody(R.string.reservation_unjoin_hint_body)
                .launch(195);
    }

    /**
     * Starts the cancel operation with the creator flag and finishes the activity right away
     * without waiting for the server; tracking runs last with the reservation object still held.
     */
    public void cancelReservation() {
        AbstractBaseActivity activity = (AbstractBaseActivity) getActivity();
        if (activity != null) {
            ReservationCancelOperation.callCancel(activity.getApplication(), mReservationID, mReservation.isMine());

            activity.finish();
            activity.overrideActivityAnimations(ActivityAnimationStyle.SlideUp, false);

            TrackingUtils.leftReservation(mReservation);
        }
    }

//////////////////////////////////////////////////////////////
// REGION: UI Update

    public void exitActivity() {
        // update the reservation in the cache for the reservations list
        if (mReservation != null) {
            // The restaurant is looked up in the cache by the reservation's restaurant ID; with no
            // restaurant reference, no cache entry or no reservation list, nothing is synced and
            // the screen just finishes.
            Restaurant restaurant = mReservation.restaurant != null ? NetworkCalls.getRestaurantFromCache(mReservation.restaurant.identifier) : null;

            if (restaurant != null && restaurant.getReservations() != null) {
                // update every cached reservation with the same ID with the new info
                List<RestaurantReservation> reservations = restaurant.getReservations();

                for (Reservation res : reservations) {
                    if (res.identifier.equals(mReservation.identifier)) {
                        res.partySize = mReservation.partySize;
                        // A new list is made so later edits to this screen's customer list do not
                        // change the cached entry's list, though the customer objects themselves
                        // are shared.
                        res.customers = new ArrayList<ReservationCustomer>(mReservation.customers);
                        res.state = mReservation.state;
                        res.tip = mReservation.tip;
                        res.bill = mReservation.bill;
                    }
                }
            }
        }
        else {
            // deleted reservation, purge from cache
            Restaurant restaurant = NetworkCalls.getRestaurantFromCache(mRestaurantID);
            if (restaurant != null && restaurant.getReservations() != null) {
                List<RestaurantReservation> reservations = restaurant.getReservations();

                // At most one entry is removed, and the loop breaks right after the removal so the
                // for-each iterator is never advanced over the changed list.
                for (RestaurantReservation res : reservations) {
                    if (res.identifier == mReservationID) {
                        reservations.remove(res);
                        break;
                    }
                }
            }
        }

        // finish is skipped when the fragment is no longer attached to an activity.
        if (getActivity() != null) {
            getActivity().finish();
        }


    }

//////////////////////////////////////////////////////////////
// REGION: Overlay

    public void onDialogHidden() {
        // When a dialog closes while the diners panel is still open, the overlay is faded back in
        // behind the panel.
        if (vDiners.isShowing()) {
            showOverlay();
        }
    }

    /**
     * Shows the diners tooltip only until it is marked seen: the overlay is raised and the card,
     * tip and receipt actions are dimmed, leaving diners bright. With animate true the tooltip
     * appears at once, with false after 500 ms. Returns true when it started the tooltip;
     * otherwise any tooltip is hidden without animation and false is returned.
     */
    public boolean showTooltipIfNecessary(boolean animate) {
        SettingsHelper cs = SettingsHelper.getInstance(getActivity());
        if (!cs.hasSeenTooltip(SettingsHelper.Tooltip.ReservationDiners)) {

            showOverlay();

            vCreditCards.getActionStub().showOverlay(true, true);
            vTip.getActionStub().showOverlay(true, true);
            vActionReceipt.showOverlay(true, true);

            if (!animate)
                mHandler.postDelayed(mShowDinersTooltipRunnable, 500);
            else
                mShowDinersTooltipRunnable.run();

            return true;
        }
        else {
            vDinersTooltip.hide(false);
        }

        return false;
    }

    /**
     * Goes by visibility alone, so a tooltip still queued in the 500 ms delay counts as not
     * showing.
     */
    public boolean isTooltipShowing() {
        return vDinersTooltip.getVisibility() == View.VISIBLE;
    }

    /**
     * The queued show is cancelled first so the tooltip cannot appear after being dismissed; the
     * action overlays are cleared only when the tooltip was actually visible.
     */
    public void hideTooltip() {
        mHandler.removeCallbacks(mShowDinersTooltipRunnable);

        if (vDinersTooltip.getVisibility() == View.VISIBLE) {
            vDinersTooltip.hide();
            vCreditCards.getActionStub().hideOverlay();
            vTip.getActionStub().hideOverlay();
            vDiners.getActionStub().hideOverlay();
            vActionReceipt.hideOverlay();
        }
    }

//////////////////////////////////////////////////////////////
// REGION: Reservation States

    public void layoutReservation() {
        // Returns early when detached or before any data. While the tip panel animates or the card
        // panel is open it only records mPendingUpdate so the panel is not redrawn under the user;
        // hideOverlay replays the call once the overlay has faded.
        if (isDetached() || mReservation == null)
            return;

        if (vTip.isAnimating() || vCreditCards.isShowing()) {
            mPendingUpdate = true;
            return;
        }

        mPendingUpdate = false;

        if (mReservation.createdBy != null) {
            vActionBar.setTitle(StringUtils.format(getActivity(), R.string.format_reservation_title, mReservation.createdBy.self.getAbbreviatedName()));
        }
        vActionBar.setVisibility(View.VISIBLE);

        // The invite link text comes from the user's current offer when there is one and keeps its
        // previous text otherwise.
        Offer offer = mUser != null && mUser.customer != null? mUser.customer.offer : null;
        if (offer != null)
            vInviteFriends.setText(offer.mHeadline);

        // Panels are laid out before the phase views so layoutState works on up-to-date panel
        // contents.
        layoutCreditCards();
        layoutTip();
        layoutDiners(false);

        vActionReceipt.setVisibility(View.VISIBLE);

        updateStartedText();

        layoutState();

        mLastReservationState = mReservation.state;
    }

    /**
     * Refreshes all three message texts and the cancel button, then picks which views are visible
     * for the current phase.
     */
    public void layoutState() {
        // update messages
        updateStartedText();
        updateCoveredText();
        updateFinishedText();

        // update the controls
        updateCancelButton();

        // update the visible state
        updateVisibleState();
    }

    public void updateStartedText() {
        int message = R.string.reservation_message_started;
        int button = R.string.reservation_message_started_button;

        // Zero or one diner selects the solo wording: a countDiners() of 1 uses the notified
        // strings, 2 or more keeps the defaults.
        if (mReservation.countDiners() <= 1) {
            message = R.string.reservation_message_started_notified;
            button = R.string.reservation_message_started_button_notified;
        }

        vMessageStarted
                .setTitle(R.string.reservation_message_started_title)
                .setMessage(message)
                .setButton(button);
    }

    public void updateCoveredText() {
        vMessageCovered
                .setTitle(R.string.reservation_message_covered_title)
                .setMessage(getString(R.string.reservation_message_covered_body));
    }

    public void updateFinishedText() {
        // The finished message needs the user's own payment tip; without it the message keeps
        // whatever text it had.
        if (mReservation == null || mReservation.bill == null || mReservation.bill.payment == null || mReservation.bill.payment.tip == null) {
            return;
        }

        boolean isFinished = mReservation.state == Reservation.ReservationState.Finished;

        int creditMessage = R.string.reservation_message_covered_attribution;

        // Credits are capped at the bill. Example: bill 40 and credits 55 give credits 40 and 0
        // left to pay, and before Finished the notified attribution is chosen. Bill 40 and credits
        // 10 give 30 to pay with the default attribution.
        double billAmount = mReservation.getBillAmount(false);
        double availableCredits = mReservation.getApplicableCredits();
        if (availableCredits > billAmount) {
            availableCredits = billAmount;
            if (!isFinished)
                creditMessage = R.string.reservation_message_covered_attribution_notified;
        }
        // Once Finished with the bill fully covered, the notified attribution is also used when
        // the customer still has credits left over.
        if (isFinished && availableCredits >= billAmount) {
            if (mUser != null && mUser.customer != null && mUser.customer.credits > 0)
                creditMessage = R.string.reservation_message_covered_attribution_notified;
        }

        // The remaining amount is clamped at zero before formatting.
        billAmount -= availableCredits;
        if (billAmount < 0)
            billAmount = 0;

        String billString = StringUtils.formatDollarAmount(billAmount, true);
        CharSequence message = null;
        // With credits applied, the message fills in both the amount still owed and the credit
        // text; without credits only the amount. Each family switches to its notified variant once
        // the reservation is Finished.
        if (availableCredits > 0) {
            String credits = StringUtils.format(getActivity(), creditMessage, StringUtils.formatDollarAmount(availableCredits, true));
            message = StringUtils.format(getActivity(), isFinished ? R.string.reservation_message_covered_body_count_notified : R.string.reservation_message_covered_body_count, billString, credits);
        }
        else {
            message = StringUtils.format(getActivity(), isFinished ? R.string.reservation_message_not_covered_body_count_notified : R.string.reservation_message_not_covered_body_count, billString);
        }

        // Dollar amounts in the finished message are highlighted in the flat style.
        message = StringUtils.highlightDollarAmounts(getActivity(), message, false, StringUtils.HighlightStyle.FLAT);

        vMessageFinished
                .setTitle(R.string.reservation_message_finished_title)
                .setMessage(message);
    }

    public void updateCancelButton() {
        if (mReservation == null)
            return;

        // The creator sees Cancel and every other diner sees Leave; visibility follows
        // canLeaveReservation.
        vCancel.setText(mReservation.isMine() ? R.string.text_cancel : R.string.text_leave);
        vCancel.setVisibility(canLeaveReservation() ? View.VISIBLE : View.GONE);
    }

    public boolean canLeaveReservation() {
        // creator may leave while requested or server notified, others while requested or in progress, anyone once the server is notified
        boolean isCreator = mReservation.createdBy.self.identifier.equals(mUser.customer.identifier);
        // Worked cases: a creator in InProgress gets false; a non-creator in ToldServer gets true
        // through the last clause; anyone in Requested gets true; BillSubmitted, Finished and
        // Cancelled give false for everyone. createdBy.self and mUser.customer are read without
        // checks, so both must be loaded.
        return isCreator
                && (mReservation.state == Reservation.ReservationState.Requested ||
                    mReservation.state == Reservation.ReservationState.ToldServer) ||
                !isCreator
                    && (mReservation.state == Reservation.ReservationState.Requested ||
                        mReservation.state == Reservation.ReservationState.InProgress) ||
                mReservation.state == Reservation.ReservationState.ToldServer;
    }

    /**
     * Each phase shows one message card plus either the actions or the invite link, restoring it
     * to full size and opacity; when the earlier phase is known and differs, the incoming view
     * springs in and the outgoing one shrinks out.
     */
    public void updateVisibleState() {
        Reservation.ReservationState state = mReservation.state;

        switch (state) {
            case Requested:
                // showing just the started state view
                resetView(vMessageStarted.getView());
                hideView(vMessageCovered.getView());
                hideView(vMessageFinished.getView());

                hideView(vInviteFriends);
                resetView(vActions);
                hideView(vInviteFriends);
                break;
            case InProgress:
                // we may transition from started to covered
                hideView(vMessageStarted.getView());
                resetView(vMessageCovered.getView());
                hideView(vMessageFinished.getView());

                // fade in messageCovered, fade out messageStarted (if started state was previously visible)
                if (mLastReservationState != null && mLastReservationState == Reservation.ReservationState.Requested) {
                    // Reached only when moving straight from Requested; any other earlier phase
                    // just swaps the views.
                    animateIn(vMessageCovered.getView());
                    animateOut(vMessageStarted.getView());
                }

                resetView(vActions);
                hideView(vInviteFriends);
                break;
            case ToldServer:
                hideView(vMessageStarted.getView());
                resetView(vMessageCovered.getView());
                hideView(vMessageFinished.getView());

                // ToldServer shows the same covered card as InProgress and animates only when
                // coming from Requested.
                if (mLastReservationState != null && mLastReservationState == Reservation.ReservationState.Requested) {
                    animateIn(vMessageCovered.getView());
                    animateOut(vMessageStarted.getView());
                }

                resetView(vActions);
                hideView(vInviteFriends);
                break;
            case BillSubmitted:
            case Finished:
                hideView(vMessageStarted.getView());
                hideView(vMessageCovered.getView());
                resetView(vMessageFinished.getView());

                // Entering BillSubmitted or Finished from any other known phase springs the
                // finished card in and shrinks out the card that was visible before: started when
                // coming from Requested, covered otherwise.
                if (mLastReservationState != null && !mLastReservationState.isInState(Reservation.ReservationState.Finished, Reservation.ReservationState.BillSubmitted)) {
                    animateIn(vMessageFinished.getView());
                    if (mLastReservationState == Reservation.ReservationState.Requested)
                        animateOut(vMessageStarted.getView());
                    else
                        animateOut(vMessageCovered.getView());
                }

                if (state == Reservation.ReservationState.Finished) {
                    hideView(vActions);
                    resetView(vInviteFriends);

                    // The first time Finished is reached from a known different phase, the invite
                    // link animates in over the actions and a pending-review check operation
                    // tagged "post_meal" is started.
                    if (mLastReservationState != null && mLastReservationState != Reservation.ReservationState.Finished) {
                        animateIn(vInviteFriends);
                        animateOut(vActions);

                        OperationDispatch.runOperation(new ZagatReviewCheckPendingOperation(getActivity(), "post_meal"));
                    }
                }
                else {
                    resetView(vActions);
                    hideView(vInviteFriends);
                }
                break;
        }

        // Saved so the next call can tell whether the phase changed.
        mLastReservationState = state;
    }

    /**
     * Also undoes the scale and alpha left by animateIn or animateOut, so a view that was
     * mid-animation is drawn normally.
     */
    public void resetView(View v) {
        if (v != null) {
            v.setVisibility(View.VISIBLE);
            v.setAlpha(1f);
            v.setScaleX(1f);
            v.setScaleY(1f);
        }
    }

    /**
     * GONE rather than INVISIBLE, so hidden cards take no space in the layout.
     */
    public void hideView(View v) {
        if (v != null)
            v.setVisibility(View.GONE);
    }

    /**
     * Starts transparent at 1.6 times size and springs to normal over 500 ms. Clearing the
     * listener removes an end listener an earlier animateOut left on the view's animator, which
     * would otherwise set the view GONE when this animation ends.
     */
    public void animateIn(final View v) {
        if (v != null) {
            v.setVisibility(View.VISIBLE);
            v.setAlpha(0f);
            v.setScaleX(1.6f);
            v.setScaleY(1.6f);

            v.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .alpha(1f)
                    .setDuration(500)
                    .setInterpolator(new SpringInterpolator(1.8f))
                    .setListener(null);
        }
    }

    /**
     * Reset first so the shrink always starts from full size; the view stays visible during the
     * 300 ms fade and is set GONE only when the animation ends.
     */
    public void animateOut(final View v) {
        if (v != null) {
            resetView(v);

            v.animate()
                    .scaleX(0f)
                    .scaleY(0f)
                    .alpha(0f)
                    .setDuration(300)
                    .setInterpolator(new DecelerateInterpolator())
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            v.setVisibility(View.GONE);
                        }
                    });
        }
    }


//////////////////////////////////////////////////////////////
// REGION: Credit Cards

    public void layoutCreditCards() {
        // The card panel is laid out from both the user's cards and the reservation's current
        // card.
        vCreditCards.layoutStub(mUser, mReservation);
    }

    /**
     * Rereads the user from cache to pick up the new card, switches the reservation to the user's
     * default card (flag true, where a pick in the panel passes false), redraws the panel, and
     * collapses it 800 ms plus the caller's animation delay later.
     */
    public void onCreditCardAdded(long animationDelay) {
        mUser = NetworkCalls.getUserInfoFromCache();
        if (mUser != null && mUser.customer != null) {
            // switch the reservation to the default card

            CreditCard newCreditCard = mUser.customer.defaultCreditCard;
            OperationDispatch.runOperation(new ReservationCreditCardSwitchOperation(getCoverApplication(), mReservation, newCreditCard, true));
            mReservation.updateCreditCard(newCreditCard);
            vCreditCards.layoutStub(mUser, mReservation);

            vBase.postDelayed(new Runnable() {
                @Override
                public void run() {
                    vCreditCards.hideSelected();
                }
            }, 800 + animationDelay);

            // The card-added event is tagged post_submission or in_meal from the result of
            // reservationBillSubmitted.
            boolean didRequestBill = TrackingUtils.reservationBillSubmitted(mReservation);
            TrackingUtils.addCard(didRequestBill ? "post_submission" : "in_meal", mReservation);
        }
    }


//////////////////////////////////////////////////////////////
// REGION: Tip

    private void layoutTip() {
        // The tip panel is laid out from the reservation and the user.
        vTip.layoutStub(mReservation, mUser);
    }

    /**
     * Recomputes this user's tip and the table's tip total locally, without a server call.
     * othersTip is the part of the bill tip from other diners. Example: bill.tip 12 with own tip 5
     * gives others 7; amount -1 with percent 0.2 on an own payment of 40 sets own tip 8 and
     * bill.tip 15. Both values negative, or a bill amount of zero or less, leave everything
     * unchanged.
     */
    private void calculateTip(float amountValue, float percentValue) {
        if (mReservation != null && mReservation.bill != null && mReservation.bill.payment != null) {
            if (!(mReservation.bill.amount <= 0 || (amountValue < 0 && percentValue < 0))) {
                float othersTip = mReservation.bill.tip - mReservation.bill.payment.tip.amount;

                if (amountValue >= 0) {
                    mReservation.bill.payment.tip.amount = amountValue;
                } else {
                    mReservation.bill.payment.tip.amount = mReservation.bill.payment.amount * percentValue;
                }

                mReservation.bill.tip = mReservation.bill.payment.tip.amount + othersTip;
            }
        }
    }

    // a null amount means the tip is set as a percentage; without a reservation the value is kept for later
    private void updateTip(Float amountValue, Float percentValue) {
        if (mReservation != null) {
            // Old values default to -1 when no tip exists yet; they go to the update operation
            // along with the new ones. Resetting mUpdateTipAmount marks a replayed pending tip as
            // used.
            float oldTipAmount = -1, oldTipPercent = -1;
            if (mReservation.tip != null) {
                oldTipAmount = mReservation.tip.amount;
                oldTipPercent = mReservation.tip.percent;
            }

            mUpdateTipAmount = -1;
            if (amountValue != null)
                mReservation.tip = ReservationTip.makeAmount(amountValue);
            else
                mReservation.tip = ReservationTip.makePercent(percentValue);

            OperationDispatch.runOperation(new ReservationTipUpdateOperation(getCoverApplication(), mReservation, oldTipAmount, oldTipPercent, amountValue, percentValue));

            layoutTip();
        }
        else {
            // Without a reservation the choice is only stored; for example percent 0.15 stores
            // mIsTipPercent true and 0.15 for onLoadFinishedReally to replay.
            mIsTipPercent = amountValue == null;
            mUpdateTipAmount = !mIsTipPercent? amountValue : percentValue;
        }
    }

    /**
     * Saves the amount, closes the tip panel and glows it to confirm the change.
     */
    public void updateTipAmount(Float amount) {
        updateTip(amount, null);
        vTip.hide();

        vTip.glow();
    }

    /**
     * Same as updateTipAmount, but for a percentage.
     */
    public void updateTipPercent(Float percent) {
        updateTip(null, percent);
        vTip.hide();

        vTip.glow();
    }

    /**
     * Redraws the tip panel from current data and closes it without saving anything.
     */
    public void updateTipDisplay() {
        layoutTip();
        vTip.hide();
    }

    /**
     * Panel callback for a committed tip; routed through updateTip like the setters above, but the
     * panel is left open.
     */
    @Override
    public void onTipUpdated(Float amountValue, Float percentValue) {
        updateTip(amountValue, percentValue);
    }

    /**
     * Panel callback while the user is still adjusting: only the local numbers and the finished
     * message change, and nothing is sent to the server.
     */
    @Override
    public void onTipDisplayUpdated(float amountValue, float percentValue) {
        calculateTip(amountValue, percentValue);
        updateFinishedText();
    }


//////////////////////////////////////////////////////////////
// REGION: Diners

    public void layoutDiners(boolean animate) {
        // animate is true after guest changes and false on a full layout.
        vDiners.layoutStub(mReservation, animate);
    }

    /**
     * Adds a guest paid for by the user to both the customer list and the user's payingFor list,
     * raises partySize when it is set, sends the change, then redraws the diners panel with
     * animation and refreshes the started text, since the diner count changes its wording.
     */
    public void addGuest() {
        TrackingUtils.tableActionAddGuest(mReservation);

        ReservationCustomer guest = new ReservationCustomer(mReservation.me);
        mReservation.customers.add(guest);
        mReservation.me.payingFor.add(guest);
        if (mReservation.partySize != null)
            mReservation.partySize++;

        ReservationAddGuestOperation.reservationAddGuest(getCoverApplication(), mReservation);
        layoutDiners(true);
        updateStartedText();
    }

    /**
     * Removes one guest paid by the user from each list, sends the change, and redraws the same
     * way addGuest does.
     */
    public void removeGuest() {
        TrackingUtils.tableActionRemoveGuest(mReservation);

        removeGuestTemp(mReservation.customers, mReservation.me);
        removeGuestTemp(mReservation.me.payingFor, mReservation.me);
        if (mReservation.partySize != null)
            mReservation.partySize--;

        ReservationRemoveGuestOperation.reservationRemoveGuest(getCoverApplication(), mReservation);
        layoutDiners(true);
        updateStartedText();
    }
//end Diners region

    private void removeGuestTemp(List<ReservationCustomer> customers, ReservationCustomer payedForByGuest) {
        // Removes the first guest whose payedForBy identifier equals the given customer's, going
        // through the iterator so removal during the walk is allowed. Non-guests and guests paid
        // by others are kept, and an empty list or no match changes nothing.
        Iterator<ReservationCustomer> iterator = customers.iterator();
        while(iterator.hasNext()) {
            ReservationCustomer next = iterator.next();
            if (next.isGuest()) {
                if (next.payedForBy != null && next.payedForBy.getIdentifier().equals(payedForByGuest.getIdentifier())) {
                    iterator.remove();
                    break;
                }
            }
        }
    }


//////////////////////////////////////////////////////////////
// REGION: Overlay Callbacks (Receipt, Tip, Split)

    @Override
    public void onShowAction() {
        // Panels report opening and closing through these two callbacks so the shared overlay
        // follows them.
        showOverlay();
    }

    @Override
    public void onHideAction() {
        hideOverlay();
    }

    @Override
    public Reservation getReservation() {
        // Both getters let panels read the current data and return null before the first load.
        return mReservation;
    }

    @Override
    public User getUser() {
        return mUser;
    }

//////////////////////////////////////////////////////////////
// REGION: Overlay

    public void showOverlay() {
        // Any running fade is cancelled before the view is made visible and restarted from 0, and
        // the null listener keeps hideOverlay's end action from firing when this fade ends.
        vOverlay.animate().cancel();
        vOverlay.setVisibility(View.VISIBLE);
        vOverlay.setAlpha(0f);

        vOverlay.animate()
                .alpha(0.9f)
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(300)
                .setListener(null);
    }

    /**
     * Fades to 0 over 200 ms and then goes GONE so the overlay no longer takes taps; a redraw
     * deferred by layoutReservation runs 300 ms after the fade ends.
     */
    public void hideOverlay() {
        vOverlay.animate().cancel();

        vOverlay.animate()
                .alpha(0f)
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        vOverlay.setVisibility(View.GONE);

                        if (mPendingUpdate) {
                            vOverlay.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    layoutReservation();
                                }
                            }, 300);
                        }
                    }
                });
    }

//////////////////////////////////////////////////////////////
// REGION: Dialogs

    public boolean showLowBatteryDialogIfNeeded(boolean animate) {
        // Shows at most once per instance, only before BillSubmitted or Finished, and only when
        // the battery reads low. The return value tells the dialog chain whether a dialog was
        // shown.
        boolean couldShow = false;

        if (!mSeenLowBatteryDialog && mReservation != null && !mReservation.isInState(Reservation.ReservationState.BillSubmitted, Reservation.ReservationState.Finished)) {
            BatteryInfo info = AndroidUtils.getBatteryInfo();
            if (info.isBatteryLow()) {
                couldShow = true;
                showLowBatteryDialog(animate);
            }
        }

        return couldShow;
    }

    private void showLowBatteryDialog(boolean animate) {
        Restaurant restaurant = mReservation.restaurant;
        // Falls back to placeholder text when the restaurant or its name is missing.
        final String restaurantName = restaurant != null && !TextUtils.isEmpty(restaurant.name) ? restaurant.name : getString(R.string.text_placeholder_restaurant);
        final String bodyMessage = StringUtils.format(getActivity(), R.string.reservation_low_battery_dialog_body, restaurantName);

        getReservationActivity().showLowBatteryDialog(getString(R.string.reservation_low_battery_dialog_header), bodyMessage, animate);

        mSeenLowBatteryDialog = true; //even if this isn't true anymore on reinstantiation, this is fine.
    }

    /**
     * Applies only on the launch right after joining or creating (intent extra) and only when the
     * tip is included. The restaurant's own service charge message is used when it is non-empty,
     * otherwise the default body text.
     */
    private boolean showServiceIncludedDialogIfNeeded(Reservation reservation, boolean animate) {
        boolean couldShow = false;

        if (reservation != null && getActivity() != null && getActivity().getIntent().getBooleanExtra("JUST_JOINED_OR_CREATED", false)) {
            if (reservation.isTipIncluded) {
                couldShow = true;

                String problemServiceChargeMessage = (reservation.restaurant != null ? reservation.restaurant.serviceChargeMessage : "");
                String bodyMessage = TextUtils.isEmpty(problemServiceChargeMessage) ? getString(R.string.reservationtooltip_servicecharge_body) : problemServiceChargeMessage;
                getReservationActivity().showServiceChargeDialog(getString(R.string.reservationtooltip_servicecharge_title), bodyMessage, animate);
            }
        }

        return couldShow;
    }

    /**
     * One runnable instance is reused so onLoadFinishedReally can remove a queued copy before
     * posting it again.
     */
    Runnable mHandleDialogsOnLoadRunnable = new Runnable() {
        // handle the service charge info dialog, float settings dialog, low battery dialog, in that order where only one dialog shown at a time.
        // depending on the order that the reservation info returns, we want to continue to show the proper dialog

        @Override
        public void run() {
            // Set first so onStart and later loads do not rerun the chain; every step passes
            // whether the loading screen is still up as its animate flag.
            mDialogsHandled = true;

            if (!showServiceIncludedDialogIfNeeded(mReservation, isLoadingScreenShowing())) {

                if (!showFloatDisabledDialogIfNecessary(mReservation, isLoadingScreenShowing())) {

                    // The tooltip runs only when no dialog was needed, and false means it appears
                    // after a 500 ms delay.
                    if (!showLowBatteryDialogIfNeeded(isLoadingScreenShowing()))
                        showTooltipIfNecessary(false);
                }
            }
        }
    };

    /**
     * Returns true only when it shows the dialog: on the just-joined launch, with the restaurant's
     * float disabled while the user's is enabled. On that launch with no conflict it removes the
     * JUST_JOINED_OR_CREATED extra, so later checks of that extra on the same intent see false.
     */
    public boolean showFloatDisabledDialogIfNecessary(Reservation reservation, boolean animate) {
        boolean couldShow = true;

        if (reservation != null && getActivity() != null && getActivity().getIntent().getBooleanExtra("JUST_JOINED_OR_CREATED", false)) {
            if (reservation.restaurant != null && !reservation.restaurant.isFloatEnabled && mUser != null && mUser.customer != null && mUser.customer.isFloatEnabled) {
                String message = StringUtils.format(getActivity(), R.string.settings_float_error_message, reservation.restaurant.name);
                getReservationActivity().showFloatDisabledDialog(getString(R.string.settings_float_error_title), message, animate);

                return couldShow;
            }
            else {
                getActivity().getIntent().removeExtra("JUST_JOINED_OR_CREATED");
            }
        }

        return false;
    }

    /**
     * The limit is shown as plain text inside the formatted message.
     */
    public void showFloatLimitExceededDialog(int floatLimit) {
        getReservationActivity().onDialogShow(getString(R.string.settings_float_limit_exceeded_title), StringUtils.format(getActivity(), R.string.settings_float_limit_exceeded_message, String.valueOf(floatLimit)), true);
    }

//////////////////////////////////////////////////////////////
// REGION: Loader

    @Override
    protected void reservationUpdateNotification(Context context, Intent intent) {
        // Any reservation change notification forces a reload, and the result arrives through
        // onLoadFinished.
        mLoader.forceLoad();
    }

    @Override
    public Loader<Two<Reservation, User>> onCreateLoader(int id, Bundle args) {
        // Built with the current mReservationID, which is why onActivityCreated restarts the
        // loader after the ID changes.
        mLoader = new ReservationDetailLoader(getActivity(), mReservationID);
        return mLoader;
    }

    @Override
    public void onLoadFinished(Loader<Two<Reservation, User>> loader, Two<Reservation, User> data) {
        // Results that arrive while isSuppressed() is true are dropped rather than queued.
        if (!UserSupressableOperation.isSuppressed()) {
            onLoadFinishedReally(data);
        }
    }

    public void onLoadFinishedReally(Two<Reservation,User> data) {
        showLoadingScreen(false);
        // A load the server refused, as for a table this user has left, finds no reservation.
        if (data == null)
            data = new Two<Reservation, User>(null, mUser);

        // The old IDs are captured before mReservation is replaced, so a reservation that has
        // disappeared can still be purged from the restaurant cache.
        int oldResID = -1, oldFacID = -1;
        if (mReservation != null) {
            oldResID = mReservation.identifier;
            if (mReservation.restaurant != null)
                oldFacID = mReservation.restaurant.identifier;
        }

        mReservation = data.first;
        // A tip chosen before the first load is replayed now against the fresh reservation, before
        // mUser is replaced.
        if (mUpdateTipAmount > -1) {
            if (mIsTipPercent)
                updateTip(null, mUpdateTipAmount);
            else
                updateTip(mUpdateTipAmount, null);
        }
        mUser = data.second;

        // A Cancelled reservation is handled the same as a missing one, and the screen exits.
        if (mReservation != null && mReservation.state != Reservation.ReservationState.Cancelled) {
            mReservationID = mReservation.identifier;
            if (mReservation.restaurant != null)
                mRestaurantID = mReservation.restaurant.identifier;
            layoutReservation();

            // The dialog chain is posted rather than run, so the layout above is applied first;
            // removing a queued copy stops it from running twice when two loads arrive close
            // together.
            if (!mDialogsHandled) {
                mHandler.removeCallbacks(mHandleDialogsOnLoadRunnable);
                mHandler.post(mHandleDialogsOnLoadRunnable);
            }

            // The explainer is launched only when the user has float enabled and has just signed
            // up.
            if (getActivity() != null && mUser != null && mUser.customer != null && mUser.customer.isFloatEnabled && SettingsHelper.getInstance(getActivity()).hasJustSignedUp())
                FloatExplainerDialogActivity.callMe(getActivity(), "system");
        }
        else {
            // The cache is purged only when a reservation was shown before and the new load has
            // none; a Cancelled result, or a first load with no data, just exits.
            if (mReservation == null && oldResID >= 0 && oldFacID >= 0) {
                // deleted reservation, purge from cache
                Restaurant restaurant = NetworkCalls.getRestaurantFromCache(oldFacID);
                if (restaurant != null && restaurant.getReservations() != null) {
                    for (int i = 0; i < restaurant.getReservations().size(); ++i) {
                        Reservation res = restaurant.getReservations().get(i);
                        // Index loop with a break right after the removal, so the list is never
                        // walked past the change.
                        if (res.identifier.intValue() == oldResID) {
                            restaurant.getReservations().remove(i);
                            break;
                        }
                    }
                }
            }

            exitActivity();
        }
    }

    @Override
    public void onLoaderReset(Loader<Two<Reservation, User>> loader) {
        // layoutReservation returns at once for a null reservation, so this only clears the data.
        mReservation = null;
        layoutReservation();
    }


//////////////////////////////////////////////////////////////
// REGION: Receivers

    private DelayedBroadcastReceiver mBatteryStateReceiver = new DelayedBroadcastReceiver() {
        @Override
        public void onReceiveDelayed(Context context, Intent intent) {
            // Fires on the system low-battery broadcast; the once-only and phase checks inside
            // still apply.
            showLowBatteryDialogIfNeeded(true);
        }

        @Override
        public IntentFilter createFilter() {
            return new IntentFilter(Intent.ACTION_BATTERY_LOW);
        }
    };
    /**
     * After a successful create with no reservation ID yet, adopts the new ID and reruns
     * onActivityCreated to start loading it. A failed create, or any create while this screen
     * already has an ID, closes the screen.
     */
    private class CreateReservationReceiver extends DelayedBroadcastReceiver {

        @Override
        public void onReceiveDelayed(Context context, Intent intent) {
            final boolean success = CoverOperation.wasSuccessful(intent);
            if (success) {
                int reservationID = intent.getIntExtra("ARG_RESERVATION_ID", -1);
                if (mReservationID < 0) {
                    mReservationID = reservationID;
                    // initialize the page
                    onActivityCreated(null);
                    return;
                }
            }

            exitActivity();
        }

        @Override
        public IntentFilter createFilter() {
            return new IntentFilter("RESERVATION_CREATED");
        }
    }
    /**
     * Same flow as the create receiver, reading the joined reservation's ID from its own extra.
     */
    private class JoinReservationReceiver extends DelayedBroadcastReceiver {

        @Override
        public void onReceiveDelayed(Context context, Intent intent) {
            final boolean success = CoverOperation.wasSuccessful(intent);
            if (success) {
                int reservationID = intent.getIntExtra("ARG_RESERVATION_JOINED_ID", -1);
                if (mReservationID < 0) {
                    mReservationID = reservationID;
                    // initialize the page
                    onActivityCreated(null);
                    return;
                }
            }

            exitActivity();
        }

        @Override
        public IntentFilter createFilter() {
            return new IntentFilter("RESERVATION_JOINED");
        }
    }

//////////////////////////////////////////////////////////////
// REGION: Runnables

    Handler mHandler = new Handler();

    /**
     * Shows the incomplete-receipt dialog through the host activity, stops the receipt action's
     * bounce and tracks the tap; it runs at once or after 160 ms depending on whether panels had
     * to slide out first.
     */
    Runnable mShowReceiptDialogRunnable = new Runnable() {
        @Override
        public void run() {
            ReservationDetailActivity activity = (ReservationDetailActivity)getActivity();
            activity.onDialogShow(getString(R.string.reservation_incomplete_receipt_title), getString(R.string.reservation_incomplete_receipt_body), true);
            vActionReceipt.animateBounce(false);

            TrackingUtils.tableActionReceipt(mReservation);
        }
    };

    /**
     * Queued by showTooltipIfNecessary and removed by hideTooltip, so a dismissal during the delay
     * cancels the show.
     */
    Runnable mShowDinersTooltipRunnable = new Runnable() {
        @Override
        public void run() {
            vDinersTooltip.show();
        }
    };

}
