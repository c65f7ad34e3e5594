/*
 * Runs the restaurant discovery screen, where a detail fragment fills the background and a list
 * panel slides between a collapsed strip near the bottom and a fully raised position that covers
 * it. The static callMe methods first send the user through any pending onboarding, credit, share
 * or explainer screen, and start this activity only when none of those applies. Location fixes
 * start a closest-restaurant operation, and its broadcast result, handled by the inner receiver,
 * decides which restaurant to show and fills the list. onShowList animates the panel between its
 * two positions, and the dialog callbacks are forwarded to a dialog manager. Fields such as
 * restaurantId, mIsListShowing and mAnimating are shared by these paths and control back handling,
 * reloads and panel behaviour.
 */
package com.beldabex.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.beldabex.android.dataops.CoverOperation;
import com.beldabex.android.dataops.OperationDispatch;
import com.beldabex.android.dataops.RestaurantsFindClosestOperation;
import com.beldabex.android.dialog.CoverDialogFragment;
import com.beldabex.android.dialog.CoverDialogInterface;
import com.beldabex.android.dialog.CoverDialogManager;
import com.beldabex.android.fragments.AbstractBaseFragment;
import com.beldabex.android.fragments.RestaurantDetailDialogFragment;
import com.beldabex.android.fragments.RestaurantDetailFragment;
import com.beldabex.android.fragments.RestaurantListFragment;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.receivers.DelayedBroadcastReceiver;
import com.beldabex.android.ui.views.interceptor.BasicInterceptor;
import com.beldabex.android.ui.views.interceptor.InterceptLinearLayout;
import com.beldabex.android.utils.AndroidUtils;
import com.beldabex.android.utils.SettingsHelper;
import com.beldabex.android.utils.StringUtils;
import com.beldabex.android.utils.TrackingUtils;

public class RestaurantDisplayActivity extends AbstractPlayServicesLocationActivity implements CoverDataProvider,
        CoverDialogInterface {

    /**
     * Set to the running instance in onStart and cleared in onStop, so it is non-null only between
     * those two callbacks.
     */
    public static RestaurantDisplayActivity sSelf;

    /**
     * initComplete becomes true after a successful closest-restaurant result and is saved across
     * recreation; initCalled marks that the first location-driven load was requested and is
     * cleared when any result arrives. onLocationUpdated uses them to choose between starting the
     * first load and checking for a refresh.
     */
    private boolean initComplete, initCalled;
    /**
     * True when the list panel is fully raised (translationY 0); it changes only at the end of the
     * slide animation, in the layout listener or when restored from saved state.
     */
    private boolean mIsListShowing;
    private RestaurantListFragment listFragment;
    /**
     * Time of the last closest-restaurant request or successful result, checked against a
     * one-minute window in onLocationUpdated.
     */
    private long lastRestaurantLoad = 0;
    /**
     * Restaurant currently shown; null or negative means none is chosen, which changes what back,
     * onStart and onNetworkConnected do.
     */
    private Integer restaurantId;
    /**
     * Restaurant id from the launching intent whose data was not cached; the receiver shows it in
     * place of the closest result and then clears it.
     */
    private Integer delayedRestaurantId;
    private View mNavigationBarColorOverlay;
    private View mStatusBarColorOverlay;
    private InterceptLinearLayout listContainer;
    private BasicInterceptor mInterceptor;
    private View vListHeader;
    private boolean mIsAtRestaurant;
    private TextView mNewRestaurantsLabel;
    private ViewAnimator mListIconAnimator;
    private boolean mAnimating;
    /**
     * Translation in pixels that leaves only the top strip of the list visible; it is set once the
     * container has been measured.
     */
    private int listContainerStartPosition;
    /**
     * Null until the first onResume, so the first resume never marks data as stale.
     */
    private Long lastOpened = null;
    /**
     * When true, the receiver picks a restaurant again instead of only reloading the list; a
     * successful result clears it.
     */
    private boolean lastOpenedStale;
    private CoverDialogManager mDialogManager;

    /**
     * Overload that passes forceAnimate as false.
     */
    public static void callMe(final Activity context, final Integer restaurantId, final Integer newRestaurantCount,
            final Boolean isAtRestaurant) {
        callMe(context, restaurantId, newRestaurantCount, isAtRestaurant, false);
    }

    /**
     * The checks form a priority chain: the first unmet condition decides which screen is started,
     * and that screen receives the restaurant id, new-restaurant count and at-restaurant flag.
     * This activity is started directly only when all checks pass.
     */
    public static void callMe(final Activity context, final Integer restaurantId, final Integer newRestaurantCount,
            final Boolean isAtRestaurant, boolean forceAnimate) {
        SettingsHelper settingsHelper = SettingsHelper.getInstance(context);
        // Marking the invitation offer as seen here means the share-screen branch below is skipped
        // whenever the user is at a restaurant.
        if (isAtRestaurant != null && isAtRestaurant) {
            settingsHelper.markInvitationOfferSeen();
        }
        double floatedAmount = settingsHelper.getSignUpFloatAmount();
        double signUpCredits = settingsHelper.getSignUpCredits();

        if (!settingsHelper.hasSeenCreditCardAddScreen()) {
            String addCardText = context.getString(R.string.add_card_text_generic);
            // The friend-referral text replaces the generic text only when there are credits and
            // the referrer name is non-empty.
            if (signUpCredits > 0) {
                String referrerName = settingsHelper.getSignUpCreditsReferrer();
                if (!TextUtils.isEmpty(referrerName)) {
                    addCardText = StringUtils.format(context, R.string.add_card_text_from_friend, new String[] {
                            StringUtils.formatDollarAmount(signUpCredits, false), referrerName });
                }
            }
            OnboardingCreditCardActivity.callMe(context, signUpCredits, restaurantId, newRestaurantCount, isAtRestaurant, addCardText);
        } else if (floatedAmount > 0) {
            OnboardingFloatCoveredActivity.callMe(context, floatedAmount, restaurantId, newRestaurantCount, isAtRestaurant);
        } else if (signUpCredits > 0) {
            InviteContactsCreditActivity.callMe(context, signUpCredits, restaurantId, newRestaurantCount, isAtRestaurant, forceAnimate);
        } else if (!settingsHelper.hasSeenInvitationOffer()) {
            // The share screen takes primitive values, so a null id becomes -1 and a null count
            // becomes 0.
            ShareActivity.callMe(context, restaurantId == null ? -1 : restaurantId, newRestaurantCount == null ? 0 : newRestaurantCount,
                    isAtRestaurant != null && isAtRestaurant);
        } else if (!settingsHelper.hasSeenFloatExplainer()) {
            FloatExplainerDialogActivity.callMe(context, true, restaurantId, newRestaurantCount, isAtRestaurant);
        } else {
            // The timestamp lets onCreate ignore a restaurant id that arrives more than five
            // seconds after launch. Extras are added only when non-null, so the reader's defaults
            // (-1, 0 and true) apply to missing values.
            Intent intent = new Intent(context, RestaurantDisplayActivity.class).putExtra("CREATION_TIME",
                    System.currentTimeMillis());
            if (restaurantId != null) {
                intent.putExtra("RESTAURANT_ID", restaurantId);
            }
            if (newRestaurantCount != null) {
                intent.putExtra("NEW_RESTAURANT_COUNT", newRestaurantCount);
            }
            if (isAtRestaurant != null) {
                intent.putExtra("IS_AT_RESTAURANT", isAtRestaurant);
            }
            context.startActivity(intent);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Without authentication, super.onCreate still runs, as Android requires, and then the
        // activity finishes and starts the walkthrough; no view below is set up.
        if (!NetworkCalls.isAuthenticated(this)) {
            super.onCreate(savedInstanceState);
            finish();
            OnboardingWalkthroughActivity.callMe(this);
        } else {
            super.onCreate(savedInstanceState);
            // The builder reads restaurantId and the ACTION extra when a dialog is created, not
            // now; an ACTION of "save" opens the detail dialog in save mode.
            mDialogManager = new CoverDialogManager(this, new CoverDialogManager.CoverDialogBuilder() {

                @Override
                public CoverDialogFragment createDialogFragment(String title, String message, boolean animate) {
                    final boolean shouldSave = "save".equals(getIntent().getStringExtra("ACTION"));
                    final int restId = restaurantId;
                    return RestaurantDetailDialogFragment.newInstance(restId, shouldSave, animate);
                }
            });
            // On recreation the saved init flag is restored, and the details-dialog request is
            // removed so the dialog is not opened again.
            if (savedInstanceState != null) {
                initComplete = savedInstanceState.getBoolean("INIT_CALLED");
                getIntent().removeExtra("SHOW_DETAILS_DIALOG");
            }
            mStatusBarColorOverlay = findViewById(R.id.status_bar_color_cover);
            mNavigationBarColorOverlay = findViewById(R.id.navigation_bar_color_cover);
            mInterceptor = new BasicInterceptor();
            listContainer = (InterceptLinearLayout) findViewById(R.id.list_container);
            listContainer.setInterceptor(mInterceptor);
            mListIconAnimator = (ViewAnimator) findViewById(R.id.list_icon_animator);
            mListIconAnimator.setInAnimation(this, R.anim.abc_fade_in);
            mListIconAnimator.setOutAnimation(this, R.anim.abc_fade_out);
            // Setup that depends on size waits for a layout pass, because the collapsed position
            // comes from the measured height of the container.
            ViewTreeObserver viewTreeObserver = listContainer.getViewTreeObserver();
            if (viewTreeObserver != null) {
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself on the first layout with a non-zero size, so
                        // this block runs once; the removal method changed name at API 16.
                        if (listContainer.getHeight() > 0 && listContainer.getWidth() > 0) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                listContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                listContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                            int offset = getResources().getDimensionPixelSize(R.dimen.restaurant_list_offset);
                            // For example, a measured height of 1600 px and an offset of 200 px
                            // give 1400 px, which leaves a 200 px strip visible when collapsed.
                            listContainerStartPosition = listContainer.getMeasuredHeight() - offset;
                            if (savedInstanceState != null && savedInstanceState.containsKey("LIST_SHOWN")) {
                                mIsListShowing = savedInstanceState.getBoolean("LIST_SHOWN");
                            }
                            listContainer.setTranslationY(mIsListShowing ? 0 : listContainerStartPosition);
                            // When an open list is restored, the icon is switched without its fade
                            // by clearing the animations around showNext and then putting them
                            // back, and the status bar overlay is made opaque at once.
                            if (mIsListShowing) {
                                mNewRestaurantsLabel.setVisibility(View.GONE);
                                Animation inAnimation = mListIconAnimator.getInAnimation();
                                Animation outAnimation = mListIconAnimator.getOutAnimation();
                                mListIconAnimator.setInAnimation(null);
                                mListIconAnimator.setOutAnimation(null);
                                mListIconAnimator.showNext();
                                mListIconAnimator.setInAnimation(inAnimation);
                                mListIconAnimator.setOutAnimation(outAnimation);
                                mStatusBarColorOverlay.setAlpha(1f);
                            }
                            // A saved CREATION_TIME is the moment the state was saved, so a
                            // restored activity counts its five seconds from that moment.
                            long creationTime = getIntent().getLongExtra("CREATION_TIME", 0);
                            if (savedInstanceState != null) {
                                creationTime = savedInstanceState.getLong("CREATION_TIME");
                            }
                            int rid = getIntent().getIntExtra("RESTAURANT_ID", -1);
                            // For example, creationTime 10000 and a current time of 16000 give
                            // 6000 > 5000, so rid becomes -1 and the location-driven load runs
                            // instead.
                            if (creationTime > 0 && System.currentTimeMillis() - creationTime > 5000) {
                                rid = -1;
                            }
                            // An id whose data is not cached, or one sent with FORCE_LOAD, waits
                            // behind the loading screen until the closest-restaurant result
                            // arrives; a cached id is shown at once.
                            if (rid > -1) {
                                boolean forceLoad = getIntent().getBooleanExtra("FORCE_LOAD", false);
                                if (forceLoad || NetworkCalls.getRestaurantFromCache(rid) == null) {
                                    delayedRestaurantId = rid;
                                    showLoadingScreen(true, false);
                                    listContainer.setVisibility(View.INVISIBLE);
                                    mNavigationBarColorOverlay.setAlpha(0f);
                                    startLocationTimeoutTimer();
                                } else {
                                    showNoResults(false, true, getIntent().getIntExtra("NEW_RESTAURANT_COUNT", 0));
                                    // IS_AT_RESTAURANT defaults to true, so a launch without it
                                    // shows the detail view; otherwise the list is raised without
                                    // animation, the header cannot be clicked and the icon is
                                    // hidden.
                                    if (getIntent().getBooleanExtra("IS_AT_RESTAURANT", true)) {
                                        restaurantId = rid;
                                        showRestaurantFragment(rid, false);
                                        showRestaurantsList();
                                    } else {
                                        onShowList(false);
                                        showRestaurantsList();
                                        vListHeader.setClickable(false);
                                        mListIconAnimator.setDisplayedChild(1);
                                        mListIconAnimator.setVisibility(View.INVISIBLE);
                                    }
                                }
                            } else {
                                // With no usable id the list is hidden behind the loading screen
                                // and the location timeout starts; the next location fix starts
                                // the first load.
                                showLoadingScreen(true, false);
                                listContainer.setVisibility(View.INVISIBLE);
                                mNavigationBarColorOverlay.setAlpha(0f);
                                startLocationTimeoutTimer();
                            }
                        }
                    }
                });
            }
            // The layout listener uses this label and vListHeader even though they are assigned
            // later in onCreate, because the first layout pass runs after onCreate returns.
            mNewRestaurantsLabel = (TextView) findViewById(R.id.new_restaurants_label);
            setupUserProfileButton(getInflatedOutOfAreaView());
            setupUserProfileButton(getInflatedOutOfCityView());
            setupUserProfileButton(getInflatedAccountDisabledView());
            // The keyboard is closed 200 ms later, on a Handler created on the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AndroidUtils.closeKeyboard(RestaurantDisplayActivity.this, null);
                }
            }, 200);

            vListHeader = findViewById(R.id.list_header);
            vListHeader.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    // Tracking runs only when the header opens the list, not when it closes it.
                    if (!mIsListShowing) {
                        TrackingUtils.discoveryActionOtherRestaurants(NetworkCalls.getRestaurantFromCache(restaurantId));
                    }
                    onShowList();
                }
            });
            // Results of RestaurantsFindClosestOperation arrive as a "RESTAURANT_CLOSEST_FOUND"
            // broadcast and are handled by ClosestRestaurantReceiver.
            addDelayedBroadcastReceiver(new ClosestRestaurantReceiver());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_userprofile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;
        // The profile item records the current cached restaurant before opening the profile; other
        // items go to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_profile:
                TrackingUtils.discoveryActionProfile(NetworkCalls.getRestaurantFromCache(restaurantId));
                UserProfileActivity.callMe(this);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // data counts as stale when more than five minutes passed since the last resume
        if (lastOpened != null) {
            lastOpenedStale = (System.currentTimeMillis() - lastOpened) > 300000;
        }
        // The time is updated on every resume, so staleness measures the gap between two resumes,
        // not the time since the last load.
        lastOpened = System.currentTimeMillis();
    }

    @Override
    public void onStart() {
        // With neither a known location nor a chosen restaurant there is nothing to show, so the
        // timeout timer starts before super.onStart.
        if (CoverApplication.getContext().getLastLocation() == null
                && (restaurantId == null || restaurantId.intValue() < 0)) {
            startLocationTimeoutTimer();
        }
        super.onStart();
        sSelf = this;
    }

    @Override
    public void onStop() {
        super.onStop();
        sSelf = null;
        // Removing the request here means the details dialog can open during the first start only.
        getIntent().removeExtra("SHOW_DETAILS_DIALOG");
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The "INIT_CALLED" key stores initComplete, and onCreate reads it back into the same
        // field.
        outState.putBoolean("INIT_CALLED", initComplete);
        outState.putBoolean("LIST_SHOWN", mIsListShowing);
        outState.putLong("CREATION_TIME", System.currentTimeMillis());
    }

    @Override
    public void onBackPressed() {
        // An open dialog handles back first. If the list is fully raised and not moving, the list
        // fragment may handle it; otherwise the list collapses to the chosen restaurant, or the
        // activity closes when there is none. With the list collapsed or moving, back closes the
        // activity.
        if (!mDialogManager.onBackPressed()) {
            if (mIsListShowing && !mAnimating) {
                if (listFragment == null || !listFragment.onBackPressed()) {
                    if (restaurantId == null || restaurantId.intValue() < 0) {
                        super.onBackPressed();
                    } else {
                        onShowList();
                    }
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 5 returns a chosen restaurant id; a missing or negative id is ignored.
        switch (requestCode) {
            case 5:
                if (resultCode == RESULT_OK) {
                    final int restaurantID = data.getIntExtra("RESTAURANT_ID", -1);
                    if (restaurantID > -1) {
                        selectRestaurant(restaurantID, false);
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public int getLayoutResourceID() {
        return R.layout.activity_restaurant_display;
    }

    @Override
    public AbstractBaseFragment onCreateFragment() {
        // Returns null; the fragments on this screen are added by showRestaurantFragment and
        // showRestaurantsList.
        return null;
    }

    @Override
    public void onNetworkConnected() {
        // When no restaurant is shown, the activity restarts itself through callMe with no
        // transition, which runs the onboarding chain again and sets a new creation time.
        if (restaurantId == null || restaurantId.intValue() < 0) {
            callMe(this, restaurantId, null, null);
            finish();
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onFirstLocationFound(final Location location) {
    }

    /**
     * Before the first load, the first non-null fix sets initCalled and starts a load when the
     * user is authenticated and has no restaurant, or sends the user to the walkthrough. Later
     * fixes reload after 60 s or after a move of more than 50 m: 40 s and 80 m reload, 40 s and 20
     * m do not.
     */
    @Override
    protected synchronized void onLocationUpdated(final Location oldLocation, final Location location) {
        if (location != null) {
            if (initComplete || initCalled) {
                boolean reloadList = (System.currentTimeMillis() - lastRestaurantLoad) > 60000;
                float distance = 0;
                if (oldLocation != null) {
                    distance = oldLocation.distanceTo(location);
                }
                reloadList = reloadList || distance > 50;
                if (reloadList) {
                    lastRestaurantLoad = System.currentTimeMillis();
                    OperationDispatch.runOperation(new RestaurantsFindClosestOperation(this));
                }
            } else {
                initCalled = true;
                if (NetworkCalls.isAuthenticated(this)) {
                    if (restaurantId == null) {
                        lastRestaurantLoad = System.currentTimeMillis();
                        OperationDispatch.runOperation(new RestaurantsFindClosestOperation(this));
                    }
                } else {
                    finish();
                    OnboardingWalkthroughActivity.callMe(this);
                }
            }
        }
    }

    @Override
    public void selectRestaurant(final int restaurantId, final boolean overrideTransition) {
        selectRestaurant(restaurantId, false, overrideTransition);
    }

    /**
     * If the list is fully raised, it collapses 200 ms later to show the chosen restaurant;
     * otherwise the list only marks it as current. In both cases the id is stored as the last seen
     * restaurant in the data cache.
     */
    public void selectRestaurant(final int restaurantId, boolean checkedIn, final boolean overrideTransition) {
        this.restaurantId = restaurantId;
        showRestaurantFragment(restaurantId, checkedIn);
        vListHeader.setClickable(true);
        if (listContainer.getTranslationY() == 0) {
            listContainer.postDelayed(new Runnable() {

                @Override
                public void run() {
                    onShowList();
                }
            }, 200);
        } else {
            if (listFragment != null) {
                listFragment.setCurrentRestaurantId(restaurantId);
            }
        }
        NetworkCalls.getDataCache().updateLastSeenRestaurant(restaurantId);
    }

    /**
     * The list fragment is created once, with the tag "RESTLIST"; later calls update its current
     * restaurant and restart its loader.
     */
    public void showRestaurantsList() {
        listContainer.setVisibility(View.VISIBLE);
        if (listFragment == null) {
            listFragment = RestaurantListFragment.newInstance(restaurantId);
            showFragment(R.id.list_frame_container, listFragment, "RESTLIST");
        } else {
            listFragment.setCurrentRestaurantId(restaurantId);
            listFragment.startListLoader();
        }
    }

    public void onShowList() {
        onShowList(true);
    }

    /**
     * currentState true means the list is raised and the call collapses it, false means the call
     * raises it. Collapsing is skipped when no restaurant (null or negative) is chosen, while
     * raising always goes ahead.
     */
    public void onShowList(boolean animate) {
        if (listContainer.getVisibility() == View.INVISIBLE) {
            listContainer.setVisibility(View.VISIBLE);
        }
        final boolean currentState = listContainer.getTranslationY() == 0;
        if (!currentState || restaurantId != null && restaurantId.intValue() >= 0) {
            View currentFocus = getCurrentFocus();
            if (currentFocus != null) {
                AndroidUtils.closeKeyboard(currentFocus.getContext(), currentFocus);
            }
            // With animate false the durations are 0 ms, so the same listeners run but the panel
            // jumps to its end position.
            final long animationTime = animate ? 400 : 0;
            // The label shrinks to zero both ways; when raising, it also moves up by
            // listContainerStartPosition to follow the panel.
            mNewRestaurantsLabel.animate().scaleX(0f).scaleY(0f).translationY(currentState ? 0 : -listContainerStartPosition)
                    .setDuration(animationTime).setInterpolator(new AccelerateDecelerateInterpolator());
            // During the slide, touches on the container are intercepted and mAnimating makes
            // onBackPressed close the activity; listFragment is expected to be non-null here.
            listContainer.animate().translationY(currentState ? listContainerStartPosition : 0).setListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationStart(final Animator animation) {
                    super.onAnimationStart(animation);
                    mInterceptor.setIntercept(true);
                    listFragment.clearSearchFocus();
                    mAnimating = true;
                }

                @Override
                public void onAnimationEnd(final Animator animation) {
                    super.onAnimationEnd(animation);
                    // mIsListShowing changes only at the end of the animation; 25 ms later the
                    // interceptor is released, the filter is reset, and after a collapse the list
                    // is synced to restaurantId.
                    mIsListShowing = !currentState;
                    listContainer.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mInterceptor.setIntercept(false);
                            mAnimating = false;
                            listFragment.resetFilter();
                            mNewRestaurantsLabel.setVisibility(View.GONE);
                            if (!mIsListShowing) {
                                listFragment.setCurrentRestaurantId(restaurantId);
                            }
                        }
                    }, 25);
                }
            }).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(animationTime);
            // The status bar overlay fades in when the list rises and out when it collapses.
            mStatusBarColorOverlay.animate().alpha(currentState ? 0f : 1f).setDuration(animationTime)
                    .setInterpolator(currentState ? new DecelerateInterpolator() : new AccelerateInterpolator());
            // mIsListShowing still holds the old state here, so the new-restaurant markers are
            // reset only when this call collapses the list.
            if (mIsListShowing && listFragment != null) {
                listFragment.resetNewRestaurants();
            }
            // An icon hidden by the no-restaurant setup fades back in on the next show or
            // collapse.
            if (mListIconAnimator.getVisibility() != View.VISIBLE) {
                mListIconAnimator.setVisibility(View.VISIBLE);
                mListIconAnimator.setAlpha(0f);
                mListIconAnimator.animate().alpha(1f).setDuration(animationTime);
            }
            // Only animated calls flip the icon; callers of the non-animated form set the
            // displayed child themselves.
            if (animate) {
                mListIconAnimator.showNext();
            }
        }
    }

    /**
     * replace swaps out whatever fragment is in the container, and commit schedules the change, so
     * the fragment is not attached when this returns.
     */
    private void showFragment(final int container, final Fragment fragment, final String tag) {
        final FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(container, fragment, tag);
        fragmentTransaction.commit();
    }

    /**
     * A new detail fragment replaces the old one only when no "REST" fragment exists or it shows
     * another restaurant, so the same id keeps the current fragment, and youreAt and
     * mIsAtRestaurant are then not applied. A pending details-dialog request is shown once and
     * removed.
     */
    private void showRestaurantFragment(final int restaurantId, final boolean youreAt) {
        final Fragment fragment = getFragmentManager().findFragmentByTag("REST");
        if (fragment == null || !(fragment instanceof RestaurantDetailFragment)
                || ((RestaurantDetailFragment) fragment).getRestaurantId() != restaurantId) {
            RestaurantDetailFragment restaurantFragment = RestaurantDetailFragment.newInstance(restaurantId, youreAt, mIsAtRestaurant);
            showFragment(R.id.restaurant_frame_container, restaurantFragment, "REST");
        }
        if (getIntent().getBooleanExtra("SHOW_DETAILS_DIALOG", false)) {
            onDialogShow(null, null, false);
            getIntent().removeExtra("SHOW_DETAILS_DIALOG");
        }
    }

    /**
     * Views that were never inflated come in as null and are skipped.
     */
    private void setupUserProfileButton(View v) {
        if (v != null) {
            View profileBtn = v.findViewById(R.id.btn_profile);
            profileBtn.setVisibility(View.VISIBLE);
            profileBtn.findViewById(R.id.btn_profile).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    TrackingUtils.discoveryActionProfile(NetworkCalls.getRestaurantFromCache(restaurantId));
                    UserProfileActivity.callMe(RestaurantDisplayActivity.this);
                }
            });
        }
    }

    /**
     * With show false, both out-of-service views are hidden and the label reads, for example, "3
     * NEW" for a count of 3, but only while the list is collapsed. With show true, inServiceArea
     * picks the out-of-area view and its absence picks the out-of-city view.
     */
    private void showNoResults(final boolean show, final boolean inServiceArea, int newRestaurantCount) {
        if (!show) {
            showOutOfArea(false);
            showOutOfCity(false);
            if (newRestaurantCount > 0 && !mIsListShowing) {
                mNewRestaurantsLabel.setVisibility(View.VISIBLE);
                mNewRestaurantsLabel.setText(newRestaurantCount + " NEW");
            } else {
                mNewRestaurantsLabel.setVisibility(View.GONE);
            }
        } else if (inServiceArea) {
            showOutOfArea(true);
        } else {
            showOutOfCity(true);
        }
    }

    class ClosestRestaurantReceiver extends DelayedBroadcastReceiver {

        @Override
        public void onReceiveDelayed(final Context context, final Intent intent) {
            // Any result, success or failure, clears initCalled and hides the loading screen, so
            // the next location fix goes through the refresh check again.
            initCalled = false;
            showLoadingScreen(false);
            listContainer.setVisibility(View.VISIBLE);
            mNavigationBarColorOverlay.setAlpha(1f);
            if (CoverOperation.wasSuccessful(intent)) {
                lastRestaurantLoad = System.currentTimeMillis();
                lastOpenedStale = false;
                initComplete = true;
                final int restaurantId = CoverOperation.getDataResult(intent);
                int newRestaurantCount = intent.getIntExtra("new_restaurant_count", 0);
                // A result of -1 means no restaurant was found; the in_service_area extra chooses
                // which empty view to show.
                if (restaurantId == -1) {
                    final boolean inServiceArea = intent.getBooleanExtra("in_service_area", false);
                    showNoResults(true, inServiceArea, newRestaurantCount);
                } else {
                    mIsAtRestaurant = intent.getBooleanExtra("is_at_restaurant", false);
                    showNoResults(false, true, newRestaurantCount);
                    boolean forceRestaurantBlock = true;
                    // When a restaurant is already shown and the data is not stale, only the list
                    // reloads, so the user's current choice is kept.
                    if (RestaurantDisplayActivity.this.restaurantId != null && !lastOpenedStale) {
                        if (listFragment != null) {
                            listFragment.startListLoader();
                        }
                    } else {
                        if (!forceRestaurantBlock && delayedRestaurantId == null) {
                            onShowList(false);
                            showRestaurantsList();
                            vListHeader.setClickable(false);
                            mListIconAnimator.setDisplayedChild(1);
                            mListIconAnimator.setVisibility(View.INVISIBLE);
                            NetworkCalls.getDataCache().resetLastSeenRestaurant();
                        } else {
                            // An id delayed from the launching intent takes priority over the
                            // closest result; it is written back to the intent as RESTAURANT_ID
                            // and then cleared, so later results do not reuse it.
                            RestaurantDisplayActivity.this.restaurantId = delayedRestaurantId != null ? delayedRestaurantId : restaurantId;
                            getIntent().putExtra("RESTAURANT_ID", RestaurantDisplayActivity.this.restaurantId);
                            delayedRestaurantId = null;
                            showRestaurantFragment(RestaurantDisplayActivity.this.restaurantId, true);
                            showRestaurantsList();
                            vListHeader.setClickable(true);
                            NetworkCalls.getDataCache().updateLastSeenRestaurant(RestaurantDisplayActivity.this.restaurantId);
                        }
                        TrackingUtils.restaurantViewed(NetworkCalls.getRestaurantFromCache(RestaurantDisplayActivity.this.restaurantId), true);
                    }
                    // show the float explainer if the user has not seen it yet
                    if (!SettingsHelper.getInstance(RestaurantDisplayActivity.this).hasSeenFloatExplainer()) {
                        FloatExplainerDialogActivity.callMe(RestaurantDisplayActivity.this, "system");
                    }
                }
            } else {
                // On failure the dialog request is removed, and the no-network view's button calls
                // onNetworkConnected, which restarts the activity only when no restaurant is
                // shown.
                getIntent().removeExtra("SHOW_DETAILS_DIALOG");
                showNoNetwork(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        onNetworkConnected();
                    }
                });
            }
            // The account-disabled check runs after both successful and failed results.
            showAccountDisabledIfNeccessary();
        }

        @Override
        public IntentFilter createFilter() {
            return new IntentFilter("RESTAURANT_CLOSEST_FOUND");
        }
    }

    /**
     * The dialog callbacks only forward to mDialogManager, which builds its dialog through the
     * builder set up in onCreate.
     */
    public void onDialogShow(String title, String message, boolean animate) {
        mDialogManager.onDialogShow(title, message, animate);
    }

    @Override
    public void onDialogClose(boolean animate) {
        mDialogManager.onDialogClose(animate);
    }

    @Override
    public void onDialogAnimated(boolean entering, boolean animating) {
        mDialogManager.onDialogAnimated(entering, animating);
    }
}
