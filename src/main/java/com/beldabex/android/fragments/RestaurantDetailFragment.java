/*
 * Shows one restaurant's detail screen and lets the user check in, start a new table or join a
 * reservation there. A user-restaurant pair arrives from the loader or from the cache and is
 * stored in user and selectedRestaurant. refreshRestaurantView then rebuilds the adapter and
 * chooses between the dine-here button and the reservation list. Taps pass payment-method and
 * other-restaurant checks, which may launch an activity; onActivityResult uses the request code to
 * resume the same action. Create and join run as dispatched operations whose outcome returns as
 * broadcasts to the delayed receivers added in onCreate.
 */
package com.beldabex.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.facebook.android.R;
import com.beldabex.android.DineHereCreditCardActivity;
import com.beldabex.android.FullScreenDialogActivity;
import com.beldabex.android.ReservationDetailActivity;
import com.beldabex.android.UserProfileActivity;
import com.beldabex.android.animations.ActivityAnimationStyle;
import com.beldabex.android.data.CreditCard;
import com.beldabex.android.data.Reservation;
import com.beldabex.android.data.ReservationCustomer;
import com.beldabex.android.data.Restaurant;
import com.beldabex.android.data.Two;
import com.beldabex.android.data.User;
import com.beldabex.android.data.UserReservation;
import com.beldabex.android.dataops.CoverOperation;
import com.beldabex.android.dataops.OperationDispatch;
import com.beldabex.android.dataops.ReservationCreateOperation;
import com.beldabex.android.dataops.ReservationJoinOperation;
import com.beldabex.android.dataops.RestaurantRefreshReservationsOperation;
import com.beldabex.android.loaders.RestaurantDetailLoader;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.receivers.DelayedBroadcastReceiver;
import com.beldabex.android.stubs.restaurant.RestaurantDetailStub;
import com.beldabex.android.ui.adapters.ReservationsAdapter;
import com.beldabex.android.ui.views.interceptor.BasicInterceptor;
import com.beldabex.android.ui.views.interceptor.InterceptFrameLayout;
import com.beldabex.android.utils.CustomerStateMachine;
import com.beldabex.android.utils.StringUtils;
import com.beldabex.android.utils.TrackingUtils;
import com.beldabex.android.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The loader delivers a Two whose first is the user and whose second is the restaurant, matching
 * how onLoadFinished unpacks it.
 */
public class RestaurantDetailFragment extends UpdateOnReservationFragment implements
        LoaderManager.LoaderCallbacks<Two<User, Restaurant>> {

    /**
     * Request codes tell onActivityResult which action to resume. The new-table and join codes go
     * both to the payment-method screen and to the other-restaurant confirm dialog, so an OK from
     * either resumes the same step.
     */
    private static final int REQUIRE_PAYMENT_METHOD_BEFORE_DINE = 1900;
    private static final int REQUIRE_PAYMENT_METHOD_BEFORE_NEW_TABLE = 1901;
    private static final int REQUIRE_PAYMENT_METHOD_BEFORE_JOIN = 1902;
    /**
     * Used only when the user has neither an active default card nor any card in their history; an
     * OK result checks in without animation.
     */
    private static final int REQUIRE_FIRST_CARD_BEFORE_DINE = 1903;

    private RestaurantDetailStub vRestaurant;
    private TextSwitcher mYoursMaybeSwitcher;

    private int restaurantId;
    /**
     * Picks the status text in refreshRestaurantView; goDineHereReally clears it once the user
     * checks in, so later refreshes show the "not at this restaurant" text.
     */
    private boolean youreAt;
    private boolean isAtRestaurant;

    private View mDineHere;
    private InterceptFrameLayout mListContainer;
    private ListView mList;
    private TextView mEmptyText;
    private ReservationsAdapter mAdapter;
    /**
     * Saved in onSaveInstanceState so a recreated fragment goes straight back to the reservation
     * list instead of the dine-here button.
     */
    private boolean checkedIn;
    /**
     * Remembered by clickedJoinReservation so joinReservation can resume the same row after the
     * payment or confirm screen returns.
     */
    private int mSelectedPosition;
    /**
     * Once set by an OK result, hasExistingReservation returns false for the rest of this
     * fragment's life, so the other-restaurant dialog appears at most until accepted.
     */
    private boolean seenWarning;
    /**
     * False on the first onResume so the loader is not forced right after initLoader; every later
     * resume forces a reload.
     */
    private boolean comingBack;
    private BroadcastReceiver mWalkthroughCompleteReceiver;
    private RefreshReservationsReceiver refreshReservationsReceiver = new RefreshReservationsReceiver();
    private Restaurant selectedRestaurant;
    private User user;
    /**
     * Assigned in onActivityCreated; onResume and reservationUpdateNotification call forceLoad on
     * it, and the result comes back through onLoadFinished.
     */
    private Loader<Two<User,Restaurant>> restaurantLoader;

    /**
     * Instantiates the fragment, with the desired restaurant id
     */
    public static RestaurantDetailFragment newInstance(int restaurantId, boolean youreAt, boolean isAtRestaurant) {
        Bundle args = new Bundle();
        // onCreate reads these keys back, so the values survive the fragment being recreated by
        // the framework.
        args.putInt("ARG_RESTAURANT_ID", restaurantId);
        args.putBoolean("ARG_YOURE_AT", youreAt);
        args.putBoolean("ARG_IS_AT_RESTAURANT", isAtRestaurant);
        RestaurantDetailFragment restaurantDetailFragment = new RestaurantDetailFragment();
        restaurantDetailFragment.setArguments(args);
        return restaurantDetailFragment;
    }

    class RefreshReservationsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Skipped until both user and restaurant have been loaded and while the fragment has
            // no activity, since the operation needs all three.
            if (selectedRestaurant != null && user != null && getActivity() != null) {
                OperationDispatch.runOperation(new RestaurantRefreshReservationsOperation(getActivity(), selectedRestaurant, user));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restaurantId = getArguments().getInt("ARG_RESTAURANT_ID");
        youreAt = getArguments().getBoolean("ARG_YOURE_AT");
        isAtRestaurant = getArguments().getBoolean("ARG_IS_AT_RESTAURANT");

        // Both receivers are handed over before any view exists; each supplies its actions through
        // createFilter.
        addDelayedBroadcastReceiver(mJoinedReservationReceiver);
        addDelayedBroadcastReceiver(reservationsReceived);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container getView stays null, which refreshRestaurantView checks before
        // touching any view.
        if (container == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_restaurant_detail, container, false);
        assert view != null;

        mEmptyText = (TextView)view.findViewById(2131362230);
        mYoursMaybeSwitcher = (TextSwitcher)view.findViewById(R.id.restaurant_detail_user_status);
        mYoursMaybeSwitcher.setInAnimation(getActivity(), R.anim.abc_fade_in);
        mYoursMaybeSwitcher.setOutAnimation(getCoverApplication(), R.anim.abc_fade_out);

        mDineHere = view.findViewById(R.id.restaurant_detail_dine_here);
        mDineHere.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedDineHere();
            }
        });

        ((ImageView)mDineHere.findViewById(R.id.big_text_button_image)).setScaleType(ImageView.ScaleType.CENTER);
        ((ImageView)mDineHere.findViewById(R.id.big_text_button_image)).setImageResource(R.drawable.ic_cover_order);
        ViewUtils.setMarginLeft(mDineHere.findViewById(R.id.big_text_button_progress), 0);

        mListContainer = (InterceptFrameLayout)view.findViewById(R.id.restaurant_detail_reservation_list_container);
        // The interceptor decides whether the list container swallows touches; enableListClicks
        // and disableListClicks flip it around a table creation.
        mListContainer.setInterceptor(new BasicInterceptor());

        View profileBtn = view.findViewById(R.id.restaurant_detail_profile_button);
        profileBtn.setVisibility(View.VISIBLE);
        profileBtn.findViewById(R.id.restaurant_detail_profile_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackingUtils.discoveryActionProfile(selectedRestaurant);
                UserProfileActivity.callMe(getActivity());
            }
        });

        mList = (ListView)view.findViewById(android.R.id.list);
        mList.setClipToPadding(false);
        mList.setOnItemClickListener(new ReservationListOnClickListener());

        // After the first layout the list's scale pivot is set to its horizontal centre and half
        // an avatar height from the top, e.g. width 720 and avatar 96 give pivot (360, 48). The
        // listener removes itself first so this runs once, and goDineHereReally's scale animation
        // grows from near the top row.
        final int defaultHeight = getResources().getDimensionPixelSize(R.dimen.restaurant_list_avatar_size);
        ViewTreeObserver viewTreeObserver = mList.getViewTreeObserver();
        if (viewTreeObserver != null) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewUtils.removeOnGlobalLayoutListener(mList, this);
                    mList.setPivotX(mList.getMeasuredWidth() / 2);
                    mList.setPivotY(defaultHeight / 2);
                }
            });
        }
        // The stub fills the restaurant's own fields each time refreshRestaurantView calls layout
        // on it.
        vRestaurant = new RestaurantDetailStub(getActivity(), view, "dine_here");
        return view;
    }

    /**
     * Rows without a progress overlay or with it showing are ignored, as is any tap within 2.5 s
     * of the last accepted one. Only accepted taps move lastClick, so taps at t=1000 and t=3000 ms
     * accept only the first, since 2000 is not over 2500.
     */
    private class ReservationListOnClickListener implements AdapterView.OnItemClickListener {
        long lastClick = 0;
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            View progressOverlay = view.findViewById(R.id.restaurant_detail_progress_overlay);
            if (progressOverlay != null && progressOverlay.getVisibility() != View.VISIBLE) {
                if (System.currentTimeMillis() - lastClick > 2500) {
                    lastClick = System.currentTimeMillis();
                    Reservation item = mAdapter.getItem(position);
                    // -2 marks the add-table row
                    if (item.identifier.equals(-2)) {
                        clickedNewTable(view);
                    } else {
                        clickedJoinReservation(position, view);
                    }
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A saved state wins over the launching intent's extra, so rotation keeps a check-in made
        // on this screen.
        if (savedInstanceState != null) {
            checkedIn = savedInstanceState.getBoolean("checkedIn");
        } else {
            checkedIn = getActivity().getIntent().getBooleanExtra("checkedIn", false);
        }

        LoaderManager loaderManager = getLoaderManager();
        if (loaderManager != null) {
            // Loader id 0 with this fragment as callbacks; initLoader reuses an existing loader
            // with that id.
            restaurantLoader = getLoaderManager().initLoader(0, null, this);
        }

        // If cached data exists, display it right away.
        User cachedUser = NetworkCalls.getUserInfoFromCache();
        Restaurant restaurant = NetworkCalls.getRestaurantFromCache(restaurantId);
        if (cachedUser != null && restaurant != null) {
            // onLoadFinished never reads its loader argument, so passing null is enough to show
            // cached data before the loader finishes.
            onLoadFinished(null, new Two<>(cachedUser, restaurant));
        }
    }

    private DelayedBroadcastReceiver mJoinedReservationReceiver = new DelayedBroadcastReceiver() {
        @Override
        public void onReceiveDelayed(Context context, Intent intent) {
            // Handles both join and create results. On success the joined id is used, else the
            // created id, with -1 meaning the extra is absent; the detail screen is opened as new.
            if (CoverOperation.wasSuccessful(intent)) {
                int joinResId = intent.getIntExtra("ARG_RESERVATION_JOINED_ID", -1);
                if (joinResId != -1) {
                    selectReservation(joinResId, true);
                } else {
                    int createdResId = intent.getIntExtra("ARG_RESERVATION_ID", -1);
                    if (createdResId != -1) {
                        selectReservation(createdResId, true);
                    }
                }
                boolean wasOnReservation = intent.getBooleanExtra("ARG_HAD_RESERVATION", false);
                // The first tracking argument is true for a created table and false for a join.
                TrackingUtils.requestedTable(intent.getAction().equals("RESERVATION_CREATED"), selectedRestaurant, wasOnReservation);
            } else {
                // Failure re-enables the list that createNewTable disabled, and the action picks
                // which error text to show.
                enableListClicks();
                showErrorMessage(intent.getAction().equals("RESERVATION_CREATED") ? R.string.reservation_create_failed_error : R.string.reservation_join_failed_error);
            }
        }

        @Override
        public IntentFilter createFilter() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("RESERVATION_JOINED");
            intentFilter.addAction("RESERVATION_CREATED");
            return intentFilter;
        }
    };

    private DelayedBroadcastReceiver reservationsReceived = new DelayedBroadcastReceiver() {
        @Override
        public void onReceiveDelayed(Context context, Intent intent) {
            // Only load failures arrive here; successful loads reach the screen through the
            // loader.
            showErrorMessage(R.string.restaurant_view_load_reservations_failed);
        }

        @Override
        public IntentFilter createFilter() {
            return new IntentFilter("RESTAURANT_RESERVATIONS_LOAD_FAILED");
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Clears any interception left from a create that was still running when the screen was
        // left.
        enableListClicks();
        // Re-renders from cache before the forced reload finishes.
        checkDirect();

        if (comingBack) {
            restaurantLoader.forceLoad();
        } else {
            comingBack = true;
        }

        // Registered here and unregistered in onPause, so reservation refreshes run only while the
        // screen is in the foreground.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReservationsReceiver, new IntentFilter("USER_INFO_LOADED"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReservationsReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mWalkthroughCompleteReceiver != null) {
            getActivity().unregisterReceiver(mWalkthroughCompleteReceiver);
            // Nulled so a later onStop does not unregister the same receiver twice.
            mWalkthroughCompleteReceiver = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("checkedIn", checkedIn);
    }

    /**
     * Continue the process if the person pressed "ok" after reading existing reservation warning
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        // The three codes come from the payment-method screen or the confirm dialog. OK sets
        // seenWarning so later taps skip the dialog. Check-in resumes at once, while table
        // creation and joining resume after 350 ms, passing null views so those methods find the
        // row in the list themselves. Cancelling before check-in returns to the dine-here button.
        if (requestCode == REQUIRE_PAYMENT_METHOD_BEFORE_DINE ||
                requestCode == REQUIRE_PAYMENT_METHOD_BEFORE_NEW_TABLE ||
                requestCode == REQUIRE_PAYMENT_METHOD_BEFORE_JOIN) {
            if (resultCode == Activity.RESULT_OK) {
                seenWarning = true;
                if (requestCode == REQUIRE_PAYMENT_METHOD_BEFORE_DINE) {
                    dineHere(false);
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (requestCode == REQUIRE_PAYMENT_METHOD_BEFORE_NEW_TABLE) {
                                createNewTable(null);
                            } else if (requestCode == REQUIRE_PAYMENT_METHOD_BEFORE_JOIN) {
                                joinReservation(mSelectedPosition, null);
                            }
                        }
                    }, 350);
                }
            } else if (resultCode == Activity.RESULT_CANCELED && requestCode == REQUIRE_PAYMENT_METHOD_BEFORE_DINE) {
                goNotDineHere();
            }
        } else if (requestCode == REQUIRE_FIRST_CARD_BEFORE_DINE && resultCode == Activity.RESULT_OK) {
            dineHere(false);
        }
    }

    @Override
    protected void reservationUpdateNotification(Context context, Intent intent) {
        // Any reservation update reloads user and restaurant; the new data redraws the screen
        // through onLoadFinished.
        restaurantLoader.forceLoad();
    }

    /**
     * Updates the view to reflect changes in the selected restaurant
     */
    private void refreshRestaurantView() {
        // Views are touched only while attached, with a view and a restaurant, since both loader
        // and cache callbacks can arrive at other times.
        boolean shouldUpdate = !isDetached() && getView() != null && selectedRestaurant != null;
        if (shouldUpdate) {
            vRestaurant.layout(selectedRestaurant);
            mYoursMaybeSwitcher.setCurrentText(
                    getString(youreAt ?
                            isAtRestaurant ?
                                    R.string.im_at_this_restaurant :
                                    R.string.i_think_im_at_this_restaurant
                            :
                            R.string.i_am_not_at_this_restaurant));
            // A fresh adapter each refresh, so goDineHereReally always fills an empty list.
            mAdapter = new ReservationsAdapter(getActivity(), R.layout.item_reservation);
            mList.setAdapter(mAdapter);
            // Shows the list without animation if the user checked in on this screen or the state
            // machine says they are dining here; dineHere also sets checkedIn.
            if (checkedIn || ((selectedRestaurant != null && user != null && CustomerStateMachine.diningAtRestaurant(user, selectedRestaurant)))) {
                dineHere(false);
            } else {
                goNotDineHere();
            }
        }
    }

    public int getRestaurantId() {
        return restaurantId;
    }

    private void checkDirect() {
        // Both cached values must exist, otherwise the screen waits for the loader.
        Restaurant restaurant = NetworkCalls.getRestaurantFromCache(restaurantId);
        User cachedUser = NetworkCalls.getUserInfoFromCache();
        if (restaurant != null && cachedUser != null) {
            this.user = cachedUser;
            this.selectedRestaurant = restaurant;
            refreshRestaurantView();
        }
    }

    private void enableListClicks() {
        ((BasicInterceptor)mListContainer.getInterceptor()).setIntercept(false);
    }

    private void disableListClicks() {
        ((BasicInterceptor)mListContainer.getInterceptor()).setIntercept(true);
    }

    /**
     * Displays the reservation listView in the UI, showing
     * actual reservations via references in Customer
     */
    private void goDineHere(boolean dineHereFirstTap) {
        goDineHereReally(dineHereFirstTap);
    }

    /**
     * The first tap fades the button out and scales the list in; other calls switch visibility
     * directly. Both paths then rebuild the adapter from the restaurant's and the user's
     * reservations.
     */
    private void goDineHereReally(boolean dineHereFirstTap) {
        mListContainer.setVisibility(View.VISIBLE);

        if (dineHereFirstTap) {
            Animation dineHereOut = AnimationUtils.loadAnimation(mDineHere.getContext(), R.anim.dine_here_out);
            dineHereOut.setInterpolator(new DecelerateInterpolator());
            dineHereOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    mDineHere.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationStart(Animation animation) {}
            });
            mDineHere.startAnimation(dineHereOut);

            // The list starts at 0.96 scale and transparent, grows to 1.02 over 200 ms, then
            // settles to 1 over 400 ms with a bounce. setListener(null) in the second stage keeps
            // its end from starting the same listener again.
            mList.setScaleX(0.96f);
            mList.setScaleY(0.96f);
            mList.setAlpha(0f);
            mList.animate()
                    .scaleY(1.02f)
                    .scaleX(1.02f)
                    .alpha(1f)
                    .setDuration(200)
                    .setInterpolator(new DecelerateInterpolator())
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            mList.animate()
                                    .setDuration(400)
                                    .scaleX(1f)
                                    .scaleY(1f)
                                    .setListener(null)
                                    .setInterpolator(new BounceInterpolator())
                                    .start();
                        }
                    });
            if (youreAt) {
                mYoursMaybeSwitcher.setText(getString(R.string.i_am_not_at_this_restaurant));
                youreAt = false;
            }
        } else {
            mDineHere.setVisibility(View.INVISIBLE);
            mListContainer.setVisibility(View.VISIBLE);
            if (youreAt) {
                mYoursMaybeSwitcher.setCurrentText(getString(R.string.i_am_not_at_this_restaurant));
                youreAt = false;
            }
        }
        // The add-table row goes in first when allowed, so it stays above the reservations added
        // at the end.
        mAdapter.clear();
        if (CustomerStateMachine.canCreateNewTableAtRestaurant(user, selectedRestaurant)) {
            mAdapter.showAddTable();
        }
        List<Reservation> reservationList;
        if (selectedRestaurant != null && selectedRestaurant.hasReservations()) {
            reservationList = new ArrayList<>(selectedRestaurant.getReservations());
        } else {
            reservationList = new ArrayList<>();
        }
        Set<Integer> inList = new HashSet<>();
        // Ids already listed, so the user's own reservations are neither duplicated nor missed.
        for (Reservation reservation : reservationList) {
            inList.add(reservation.identifier);
        }
        List<UserReservation> userReservations = user.getReservations();
        // A user reservation at this restaurant missing from the restaurant's list is added, and a
        // listed one gets its bill from the user's copy. E.g. restaurant ids 5 and 7 plus user ids
        // 7 and 9 here give 5, 7, 9, with 7 carrying the user's bill.
        for (Reservation reservation : userReservations) {
            Integer identifier = reservation.identifier;
            if (reservation.restaurant.identifier.equals(restaurantId) && !inList.contains(identifier)) {
                reservationList.add(reservation);
                inList.add(identifier);
            } else if (inList.contains(identifier)) {
                for (Reservation r : reservationList) {
                    if (r.identifier.equals(identifier)) {
                        r.bill = reservation.bill;
                        break;
                    }
                }
            }
        }
        // Newest first: a reservation created at 10:00 sorts above one created at 09:00.
        Collections.sort(reservationList, new Comparator<Reservation>() {
            @Override
            public int compare(Reservation lhs, Reservation rhs) {
                return rhs.createdAt.compareTo(lhs.createdAt);
            }
        });
        // Cancelled reservations are dropped only after merging, so a cancelled user copy still
        // counts in inList and is not re-added.
        Iterator<Reservation> it = reservationList.iterator();
        while (it.hasNext()) {
            Reservation reservation = it.next();
            if (reservation.state == Reservation.ReservationState.Cancelled) {
                it.remove();
            }
        }
        // The empty text follows only the reservation list, so it shows even when the add-table
        // row is present.
        mEmptyText.setVisibility(reservationList.isEmpty() ? View.VISIBLE : View.INVISIBLE);
        mAdapter.addAll(reservationList);
    }

    public void goNotDineHere() {
        // checkedIn stays as it was; only visibility changes.
        mEmptyText.setVisibility(View.INVISIBLE);
        mListContainer.setVisibility(View.INVISIBLE);
        mDineHere.setVisibility(View.VISIBLE);
    }

    /**
     * Action on a dine here button
     */
    private void clickedDineHere() {
        TrackingUtils.discoveryActionDineHere(selectedRestaurant);
        // The other-restaurant dialog comes first; its result resumes check-in through
        // onActivityResult. A user with a deactivated default card but a card history still checks
        // in directly.
        if (!hasExistingReservation(REQUIRE_PAYMENT_METHOD_BEFORE_DINE)) {
            if (user != null && user.customer != null) {
                CreditCard defaultCreditCard = user.customer.defaultCreditCard;
                List<CreditCard> paymentHistory = user.customer.creditCards;
                boolean hasntActiveCard = (defaultCreditCard == null || defaultCreditCard.status == CreditCard.CreditCardStatus.Deactivated);
                boolean hasntAnyCard = paymentHistory == null || paymentHistory.isEmpty();

                if (hasntActiveCard && hasntAnyCard) {
                    String restaurantName = (selectedRestaurant != null) ? selectedRestaurant.name
                            : getString(R.string.restaurant_name_string_default);
                    // Opens the first-card screen with a check-in message naming the restaurant,
                    // or a default name when none is loaded.
                    DineHereCreditCardActivity.callMe(
                            this, ActivityAnimationStyle.SlideUp,
                            StringUtils.format(getActivity(), R.string.successful_restaurant_checkin, new String[]{restaurantName}),
                            REQUIRE_FIRST_CARD_BEFORE_DINE);
                    return;
                }
            }
            dineHere(true);
        }
    }

    public void dineHere(boolean dineHereFirstTap) {
        checkedIn = true;
        goDineHere(dineHereFirstTap);
    }

    private void clickedNewTable(View view) {
        // Payment method first, then the other-restaurant dialog; both resume through
        // onActivityResult with the new-table code.
        if (!CustomerStateMachine.hasPaymentMethod()) {
            DineHereCreditCardActivity.callMe(this, REQUIRE_PAYMENT_METHOD_BEFORE_NEW_TABLE);
        } else if (!hasExistingReservation(REQUIRE_PAYMENT_METHOD_BEFORE_NEW_TABLE)) {
            createNewTable(view);
        }
    }

    private void createNewTable(View clickedView) {
        // When resumed without a view, the first child is used only if the list is scrolled to the
        // top, where the add-table row sits.
        if (clickedView == null && mList.getFirstVisiblePosition() == 0 && mList.getChildCount() > 0) {
            clickedView = mList.getChildAt(0);
        }
        styleSelectedReservationRow(clickedView);
        // The list stays blocked until a failure broadcast or the next onResume re-enables it.
        disableListClicks();

        // At most one create runs at a time; a second request still styles the row and blocks the
        // list but starts nothing.
        if (!OperationDispatch.hasOperationInstance(ReservationCreateOperation.class)) {
            if (clickedView != null) {
                clickedView.setBackgroundResource(R.drawable.selector_add_table);
            }
            OperationDispatch.runOperation(new ReservationCreateOperation(getActivity(), restaurantId));
        }
    }

    private void clickedJoinReservation(int position, View view) {
        mSelectedPosition = position;
        if (!CustomerStateMachine.hasPaymentMethod()) {
            DineHereCreditCardActivity.callMe(this, REQUIRE_PAYMENT_METHOD_BEFORE_JOIN);
        } else {
            Reservation reservation = mAdapter.getItem(position);
            // A reservation the user is already on skips the other-restaurant dialog and opens
            // directly.
            if (isOnReservation(reservation) || !hasExistingReservation(REQUIRE_PAYMENT_METHOD_BEFORE_JOIN)) {
                joinReservation(position, view);
            }
        }
    }

    private void joinReservation(int position, View view) {
        if (view == null) {
            // Turns an adapter position into a child index, e.g. position 7 with first visible 4
            // gives child 3; rows scrolled off screen get no view.
            int visPosition = position - mList.getFirstVisiblePosition();
            if (visPosition >= 0 && visPosition < mList.getChildCount()) {
                view = mList.getChildAt(visPosition);
            }
        }
        if (view != null) {
            view.setBackgroundResource(R.drawable.selector_add_table);
        }
        Reservation reservation = mAdapter.getItem(position);
        callReservation(reservation, view);
    }

    private void styleSelectedReservationRow(View view) {
        if (view != null) {
            view.setSelected(true);
            view.findViewById(R.id.restaurant_detail_progress_overlay).setVisibility(View.VISIBLE);
        }
    }

    private boolean isOnReservation(Reservation reservation) {
        // Matches by customer identifier, so user.customer must be loaded.
        for (ReservationCustomer reservationCustomer : reservation.customers) {
            if (reservationCustomer.self.identifier.equals(user.customer.identifier)) {
                return true;
            }
        }
        return false;
    }

    private void callReservation(Reservation reservation, View view) {
        boolean onTheReservation = isOnReservation(reservation);

        // Already on it opens the detail as not new. Otherwise a join starts only for Requested,
        // InProgress or ToldServer reservations and only when no join is already running.
        if (onTheReservation) {
            selectReservation(reservation.identifier, false);
        } else if (reservation.isInState(Reservation.ReservationState.Requested,
                                         Reservation.ReservationState.InProgress,
                                         Reservation.ReservationState.ToldServer) &&
            !OperationDispatch.hasOperationInstance(ReservationJoinOperation.class)) {
            styleSelectedReservationRow(view);
            OperationDispatch.runOperation(new ReservationJoinOperation(getActivity(), reservation, user.customer));
        }
    }

    /**
     * Opens the detail screen of the given reservation
     */
    private void selectReservation(int reservationId, boolean isNew) {
        ReservationDetailActivity.callMe(getActivity(), reservationId, restaurantId, isNew);
    }

    /**
     * Shows a dialog if there are reservations in a requested or in-progress state at another
     * restaurant, in which case it asks the user to confirm before going on here.
     * @return True if the dialog was shown
     */
    private boolean hasExistingReservation(int requestCode) {
        // An active reservation here (not BillSubmitted, Finished or Cancelled) returns false at
        // once, even after other-restaurant ones were seen. Otherwise the last other-restaurant
        // reservation in Requested, ToldServer or InProgress is named. E.g. Requested at
        // restaurant A and Finished here shows the dialog naming A.
        if (!seenWarning) {
            List<UserReservation> reservationActiveOrRequested = user.getReservations();
            if (reservationActiveOrRequested.size() > 0) {
                boolean raiseAlert = false;
                Reservation otherReservation = null;
                for (Reservation reservation : reservationActiveOrRequested) {
                    if (!reservation.restaurant.identifier.equals(selectedRestaurant.identifier)) {
                        if (reservation.isInState(Reservation.ReservationState.Requested, Reservation.ReservationState.ToldServer)) {
                            raiseAlert = true;
                            otherReservation = reservation;
                        } else if (reservation.state == Reservation.ReservationState.InProgress) {
                            raiseAlert = true;
                            otherReservation = reservation;
                        }
                    } else if (!reservation.isInState(Reservation.ReservationState.BillSubmitted,
                                                      Reservation.ReservationState.Finished,
                                                      Reservation.ReservationState.Cancelled)) {
                        return false;
                    }
                }
                if (raiseAlert) {
                    String titleFormatted = String.format(getResources().getString(R.string.go_to_another_restaurant_title),
                                                          selectedRestaurant.name);
                    String subtitleFormatted = String.format(getResources().getString(R.string.go_to_another_restaurant_subtitle),
                                                             otherReservation.restaurant.name);
                    new FullScreenDialogActivity.ConfirmCancelDialogBuilder(this)
                            .setSubHeader(titleFormatted)
                            .setBody(subtitleFormatted)
                            .launch(requestCode);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Loader<Two<User,Restaurant>> onCreateLoader(int id, Bundle args) {
        // Keyed on this fragment's restaurant id; the loader supplies both user and restaurant.
        return new RestaurantDetailLoader(getActivity(), restaurantId);
    }

    @Override
    public void onLoadFinished(Loader<Two<User,Restaurant>> loader, Two<User,Restaurant> data) {
        // Both fields are replaced together before redrawing, since refreshRestaurantView and the
        // list logic read both.
        this.user = data.first;
        this.selectedRestaurant = data.second;
        refreshRestaurantView();
    }

    @Override
    public void onLoaderReset(Loader<Two<User,Restaurant>> loader) {
        // Only the restaurant is cleared, which stops refreshRestaurantView and the refresh
        // receiver from acting until new data arrives.
        this.selectedRestaurant = null;
    }
}
