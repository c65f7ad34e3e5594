/*
 * Shows the user's saved credit cards and lets them choose a default, add a card, or delete one
 * with a short undo window before the deletion is sent to the server. The profile comes from the
 * cache or from a UserProfileLoader started in onStart. onLoadFinished stores it in mUser, drops
 * deactivated cards and draws the list. A delete marks the card Deactivated, queues its identifier
 * in mCreditCardsToDeactivate and posts a delayed handler message keyed by that identifier; an
 * undelete cancels the message and restores the card. When the message fires, the card is hidden,
 * deactivated and removed. onPause commits every card still queued at once.
 */
package com.beldabex.android.fragments;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldabex.android.CoverApplication;
import com.beldabex.android.CreditCardAddActivity;
import com.beldabex.android.R;
import com.beldabex.android.data.CreditCard;
import com.beldabex.android.data.Reservation;
import com.beldabex.android.data.Restaurant;
import com.beldabex.android.data.RestaurantReservation;
import com.beldabex.android.data.User;
import com.beldabex.android.data.UserReservation;
import com.beldabex.android.dataops.OperationDispatch;
import com.beldabex.android.dataops.ReservationCreditCardSwitchOperation;
import com.beldabex.android.dataops.UserCreditCardDeactivateOperation;
import com.beldabex.android.dataops.UserCreditCardDefaultSwitchOperation;
import com.beldabex.android.loaders.UserProfileLoader;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.receivers.DelayedBroadcastReceiver;
import com.beldabex.android.stubs.CoverActionBarStub;
import com.beldabex.android.stubs.users.UserCreditCardStub;
import com.beldabex.android.utils.TrackingUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Fragment that powers the credit card management flow
 */
public class CreditCardManagementFragment extends AbstractDataProviderFragment implements LoaderManager.LoaderCallbacks<User> {

    /**
     * View wrappers bound in onCreateView; the callbacks and layoutCreditCards use vCreditCards,
     * so they must not run before the view exists.
     */
    CoverActionBarStub vActionBar;
    View vBase;
    UserCreditCardStub vCreditCards;
    View vAddContainer;
    View vAdd;

    /**
     * Identifiers of cards deleted in the list but not yet sent for deactivation. The delayed
     * handler removes entries one by one, onPause commits and clears them, and onLoadFinished
     * clears them after stripping them from the new profile.
     */
    ArrayList<Integer> mCreditCardsToDeactivate = new ArrayList<Integer>();
    /**
     * Card identifier mapped to whether that card was the default when deleted, so an undelete can
     * make it the default again; a later delete of the same card overwrites the entry.
     */
    SparseArray<Boolean> mDefaultsDeleted = new SparseArray<Boolean>();
    /**
     * Profile being shown; null until onLoadFinished runs. The select and delete callbacks read
     * mUser.customer directly, so they expect a loaded profile with a customer.
     */
    User mUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hands the card-removed receiver to the base class so a USER_CREDIT_CARD_REMOVED
        // broadcast redraws the list.
        addDelayedBroadcastReceiver(mCardDeactivatedReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vBase = inflater.inflate(R.layout.fragment_credit_card_management, container, false);
        assert vBase != null;

        vActionBar = new CoverActionBarStub(getActivity(), vBase).setTitle(R.string.title_payment).hideDivider();

        vCreditCards = new UserCreditCardStub(getActivity(), vBase,
                mOnCreditCardSelectedCallback,
                mOnCreditCardDeletedCallback,
                mOnCreditCardUnDeletedCallback);

        vAdd = vBase.findViewById(R.id.credit_card_add);
        vAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackingUtils.accountActionAddCard();
                // Request code 0 is the case handled in onActivityResult.
                CreditCardAddActivity.callMe(CreditCardManagementFragment.this, 0 );
            }
        });

        vAddContainer = vBase.findViewById(R.id.credit_card_add_container);
        // The add row stays hidden until onLoadFinished shows it, so it cannot be used before the
        // profile is known.
        vAddContainer.setVisibility(View.GONE);

        return vBase;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!NetworkCalls.userInfoAvailable()) {
            // We only want to show the loading screen if we don't have any cached user profile
            showLoadingScreen(true);
            // Loader id 0; onLoadFinished destroys the loader by this id once it delivers.
            getLoaderManager().initLoader(0, null, this);
        } else {
            // If there's cached user info we can use that instead
            onLoadFinished(null, NetworkCalls.getUserInfoFromCache());
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen commits deletions still inside their undo window: pending hide
        // messages are cancelled, and each queued card is deactivated against the cached profile
        // with performOperation true. The queue is cleared afterwards because
        // removeDeactivatedCards only reads it.
        vCreditCards.cancelHiding();
        removeDeactivatedCards(NetworkCalls.getUserInfoFromCache(), true);
        mCreditCardsToDeactivate.clear();
        layoutCreditCards();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0:

                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // A successful add only scrolls the list back to the top.
                        vCreditCards.scrollToTop();
                        break;
                    default:
                        // Counts cards in mUser, with a missing user, customer or list counting as
                        // zero.
                        final int creditCards = mUser != null && mUser.customer != null && mUser.customer.creditCards != null ? mUser.customer.creditCards.size() : 0;
                        if (creditCards <= 0) {
                            // We canceled out of adding a new card and apparently don't have any other cards, so finish this Activity
                            getActivity().finish();
                        }
                        break;
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    UserCreditCardStub.OnCreditCardSelectedCallback mOnCreditCardSelectedCallback = new UserCreditCardStub.OnCreditCardSelectedCallback() {
        @Override
        public void onCreditCardSelected(final CreditCard card) {
            // Sends the default switch for the chosen card and redraws from mUser. The undelete
            // callback also calls this to restore a deleted default.
            OperationDispatch.runOperation(new UserCreditCardDefaultSwitchOperation(getActivity(), mUser.customer, card));
            layoutCreditCards();
        }
    };

    UserCreditCardStub.OnCreditCardDeletedCallback mOnCreditCardDeletedCallback = new UserCreditCardStub.OnCreditCardDeletedCallback() {
        @Override
        public void onCreditCardDeleted(final CreditCard card) {
            // The message code is the card identifier, so each card's pending deactivation can be
            // cancelled on its own with removeMessages. For example, deleting card 42 posts
            // message 42 due 2750 ms later, and undeleting before then removes it.
            mDisabledCardHandler.sendEmptyMessageDelayed(card.identifier, 2750);
            card.status = CreditCard.CreditCardStatus.Deactivated;

            // Add this card to the list of cards to deactivate on the server when this Fragment is paused
            if (!mCreditCardsToDeactivate.contains(card.identifier))
                mCreditCardsToDeactivate.add(card.identifier);

            // True only when a default exists and its identifier equals the deleted card's.
            final boolean defaultConfirmed = mUser.customer.defaultCreditCard != null && card.identifier.equals(mUser.customer.defaultCreditCard.identifier);

            // If we are disabling the default card we are going to want to show a new default
            if (defaultConfirmed) {
                final CreditCard nextCard = mUser.customer.getNextCard(card);

                // If there is a new card, make it default
                if (nextCard != null)
                    OperationDispatch.runOperation(new UserCreditCardDefaultSwitchOperation(getCoverApplication(), mUser.customer, nextCard));
                else
                    // We are disabling the default card and unable to find another one we can set as a new default
                    mUser.customer.defaultCreditCard = null;
            }

            // Store whether or not we deleted the default card
            // so if we decide to undelete later we can switch to it again
            mDefaultsDeleted.put(card.identifier, defaultConfirmed);
            layoutCreditCards();
        }
    };

    UserCreditCardStub.OnCreditCardUnDeletedCallback mOnCreditCardUnDeletedCallback = new UserCreditCardStub.OnCreditCardUnDeletedCallback() {
        @Override
        public void onCreditCardUnDeleted(CreditCard card) {
            // Reverses the delete callback step by step. Because the identifier is an Integer, the
            // list removal below matches by value, not by index.
            card.status = CreditCard.CreditCardStatus.OK;

            // Remove from the queue of messages to send to our disabledHandler
            mDisabledCardHandler.removeMessages(card.identifier);
            // Remove from the list of cards to deactivate on the server when this Fragment is paused
            mCreditCardsToDeactivate.remove(card.identifier);

            // If we previously deleted this card and it was the default card
            // Set it back to default since it has been undeleted
            final Boolean defaultDeleted = mDefaultsDeleted.get(card.identifier);
            // The Boolean is null for a card that was never deleted here, which counts as not
            // default.
            if (defaultDeleted != null && defaultDeleted) mOnCreditCardSelectedCallback.onCreditCardSelected(card);

            layoutCreditCards();
        }
    };

    public void layoutCreditCards() {
        // Does nothing until a profile with a customer is loaded.
        if (mUser != null && mUser.customer != null)
            vCreditCards.layoutStub(mUser.customer.creditCards, mUser.customer.defaultCreditCard);
    }

    // Handler that fires once the undelete delay has passed,
    // we send a message for each credit card to deactivate, identifiable by the credit card identifier
    private Handler mDisabledCardHandler = new Handler() {
        // Runs when a card's undo window ends. It asks the stub to hide that card. Once the card
        // is hidden, the Runnable sends the deactivation, dequeues the identifier, removes the
        // card from mUser's list and redraws.
        @Override
        public void handleMessage(Message msg) {

            // Boxed so it can be captured by the Runnable and removed from the Integer list by
            // value.
            final Integer what = msg.what;

            vCreditCards.hideCard(what, new Runnable() {

                @Override
                public void run() {
                    OperationDispatch.runOperation(new UserCreditCardDeactivateOperation(getActivity(), what));
                    mCreditCardsToDeactivate.remove(what);

                    final List<CreditCard> creditCards = mUser.customer.creditCards;
                    // Iterator removal lets the list change while it is scanned; the loop stops at
                    // the first card with a matching identifier.
                    Iterator<CreditCard> it = creditCards.iterator();
                    while (it.hasNext()) {
                        CreditCard card = it.next();
                        if (card.identifier.equals(what)) {
                            it.remove();
                            break;
                        }
                    }

                    vCreditCards.layoutStub(creditCards, mUser.customer.defaultCreditCard);
                }
            });


        }
    };

    /**
     * For each queued identifier: cancels its pending message and, when performOperation is true,
     * sends the deactivation and moves reservations using that card to a default card. It then
     * removes the card from the given user's list. onLoadFinished passes false, so a freshly
     * loaded profile only has queued cards stripped. The queue itself is never cleared here.
     */
    public void removeDeactivatedCards(User user, boolean performOperation) {

        final List<CreditCard> creditCards = user != null && user.customer != null ? user.customer.creditCards : null;

        for (Integer cardId : mCreditCardsToDeactivate) {
            mDisabledCardHandler.removeMessages(cardId);
            if (performOperation) {
                OperationDispatch.runOperation(new UserCreditCardDeactivateOperation(getActivity(), cardId));

                // Remove the card from restaurant reservations
                if (user != null) {
                    // Reservations of locally cached restaurants take the given user's default
                    // card, and each change is also sent as a switch operation.
                    List<Restaurant> restaurants = NetworkCalls.getDataCache().getLocalRestaurants();
                    if (restaurants != null) {
                        for (Restaurant restaurant : restaurants) {
                            final List<RestaurantReservation> reservations = restaurant.getReservations();
                            if (reservations != null) {
                                for (Reservation reservation : reservations) {
                                    updateCreditCardForReservation(reservation, cardId, user.customer.defaultCreditCard, true);
                                }
                            }
                        }
                    }
                }

                // Remove the card from user reservations
                User cachedUser = NetworkCalls.getUserInfoFromCache();
                // The cached user's own reservations take the cached user's default card and are
                // changed locally only.
                if (cachedUser != null) {
                    final List<UserReservation> userReservations = cachedUser.getReservations();
                    for (Reservation userReservation : userReservations) {
                        updateCreditCardForReservation(userReservation, cardId, cachedUser.customer.defaultCreditCard, false);
                    }
                }
            }

            // The index loop stops right after its one removal, so the shifted indices never skip
            // an element.
            if (creditCards != null) for (int i=0; i<creditCards.size(); i++) {
                final CreditCard card = creditCards.get(i);
                if (card.identifier.equals(cardId)) {
                    creditCards.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Changes only reservations that are part of a table and whose card has the identifier cardId.
     * Joined reservations also send a ReservationCreditCardSwitchOperation; every match is updated
     * locally to defaultCard.
     */
    public void updateCreditCardForReservation(Reservation reservation, int cardId, CreditCard defaultCard, boolean isJoinedReservation) {
        if (reservation != null && reservation.isPartOfTable()) {

            final CreditCard checkCard = reservation.getCreditCard();

            // Only modify the card if it is the one being deactivated

            if (checkCard != null && checkCard.identifier.equals(cardId)) {
                if (isJoinedReservation)
                    OperationDispatch.runOperation(new ReservationCreditCardSwitchOperation(CoverApplication.getContext(), reservation, defaultCard, false));
                reservation.updateCreditCard(defaultCard, false);
            }
        }
    }

    /**
     * Filters on the USER_CREDIT_CARD_REMOVED action; on each delivery it redraws the list from
     * mUser.
     */
    public DelayedBroadcastReceiver mCardDeactivatedReceiver = new DelayedBroadcastReceiver() {

        @Override
        public IntentFilter createFilter() {
            return new IntentFilter("USER_CREDIT_CARD_REMOVED");
        }

        @Override
        public void onReceiveDelayed(Context context, Intent intent) {
            layoutCreditCards();
        }
    };

    @Override
    public Loader<User> onCreateLoader(int id, Bundle args) {
        return new UserProfileLoader(getActivity());
    }

    /**
     * Also called from onStart with a null loader when a cached profile exists. Queued cards are
     * stripped first, then any card with Deactivated status is dropped. A card deleted but not yet
     * committed therefore does not reappear.
     */
    @Override
    public void onLoadFinished(Loader<User> loader, User data) {
        mUser = data;
        removeDeactivatedCards(mUser, false);
        final List<CreditCard> creditCards = mUser != null && mUser.customer != null ? mUser.customer.creditCards : null;

        if (creditCards != null) {
            Iterator<CreditCard> it = creditCards.iterator();
            while (it.hasNext()) {
                final CreditCard card = it.next();
                if (card.status == CreditCard.CreditCardStatus.Deactivated) {
                    it.remove();
                }
            }
        }

        // Clear list of to be deleted cards
        mCreditCardsToDeactivate.clear();

        vAddContainer.setVisibility(View.VISIBLE);
        showLoadingScreen(false);
        layoutCreditCards();

        // Only a real loader is destroyed, so a later onStart that needs one creates it again
        // instead of reusing the finished one.
        if (loader != null) getLoaderManager().destroyLoader(loader.getId());

        // With no cards, the add screen opens at once; cancelling it while still holding no cards
        // finishes the activity in onActivityResult.
        if (creditCards == null || creditCards.isEmpty()) {
            vAdd.performClick();
        }
    }

    @Override
    public void onLoaderReset(Loader<User> loader) {

    }
}
