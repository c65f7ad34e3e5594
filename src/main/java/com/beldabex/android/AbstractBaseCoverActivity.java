/*
 * Hosts a fragment screen and layers full-screen overlays over it. One is a network overlay that
 * switches between a loading spinner and an auto-hiding error message; others are lazily inflated
 * screens for out-of-city, out-of-area, out-of-country, the location prompt and a disabled
 * account. onResume starts a user refresh, and each USER_INFO_LOADED broadcast schedules the next
 * one ten seconds later and re-checks the cached user's blocked or suspended state; onPause
 * cancels that timer and unregisters its receiver. Logout, user-blocked and country receivers live
 * from onCreate to onDestroy. View fields start null and are filled on first lookup, and a field
 * holding a ViewStub is replaced by the inflated view the first time it is shown.
 */
package com.beldabex.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.beldabex.android.data.User;
import com.beldabex.android.dataops.OperationDispatch;
import com.beldabex.android.dataops.UserRefreshOperation;
import com.beldabex.android.fragments.AbstractBaseFragment;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.receivers.DelayedBroadcastReceiver;
import com.beldabex.android.utils.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractBaseCoverActivity<F extends AbstractBaseFragment> extends AbstractBaseFragmentActivity<F> {

	/**
	 * Registered only between onResume and onPause, so refreshes are rescheduled only while this
	 * activity is in the foreground.
	 */
	private RefreshUserReceiver mRefreshUserReceiver;

	/**
	 * Created in onCreate on the main thread, so the refresh and error-hiding runnables posted to
	 * it run on the UI thread.
	 */
	private Handler mHandler;
	private Runnable mRefreshUserRunnable;
	/**
	 * Each view field stays null until its getter calls findViewById; for stub-backed views the
	 * field is later overwritten with the inflated view, so later instanceof ViewStub checks fail
	 * and inflation happens once.
	 */
	protected View vNetworkOverlay;
	protected View vLoading;
	protected View vError;
	protected TextView vErrorMessage;
	protected ImageView vErrorIcon;
	
	protected View vAccountDisabled;
	protected TextView vAccountDisabledSubtitle;
	protected TextView vAccountDisabledTitle;
	
	protected View vOutOfCity;
	protected View vOutOfArea;
	protected View vOutOfCountry;
	protected View vEnableLocation;
	/**
	 * Each receiver added here is registered at once, marked active or inactive by onResume and
	 * onPause, and unregistered in onDestroy.
	 */
	private List<DelayedBroadcastReceiver> mDelayedBroadcastReceivers = new ArrayList<>();
	private boolean mAnimating = false;
	private Runnable mCancelErrorRunnable;
	/**
	 * Set by showErrorMessage and cleared by showLoadingScreen, hideErrorMessage and hideOverlay;
	 * onBackPressed reads it to dismiss the error instead of leaving the screen.
	 */
	private boolean mIsErrorShowing = false;
	// Listener for the logout broadcast, finish the activity (popping it) if we logged out
	private OnLogoutFinishAll mOnLogoutFinishAll = new OnLogoutFinishAll();
	private UserBlocked mUserBlocked = new UserBlocked();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Crashlytics.log("onCreate: " + getClass().getSimpleName());
		super.onCreate(savedInstanceState);
		mRefreshUserReceiver = new RefreshUserReceiver();
		mHandler = new Handler();
		// Runnable for refreshing the user info which we bounce into the handler every x seconds
		mRefreshUserRunnable = new Runnable() {
			@Override
			public void run() {
				callRefreshUserInfo();
			}
		};
		// Runnable to delay error message cancelled
		mCancelErrorRunnable = new Runnable() {
			@Override
			public void run() {
				hideErrorMessage();
			}
		};
		// Register the receiver that finishes this activity when the logout is called
		LocalBroadcastManager.getInstance(this).registerReceiver(mOnLogoutFinishAll, new IntentFilter("APP_LOGGED_OUT"));
		LocalBroadcastManager.getInstance(this).registerReceiver(mUserBlocked, new IntentFilter("USER_BLOCKED"));
		// Registered for the whole lifetime, so a country result can arrive while paused and is
		// handled through the delayed receiver's active state.
		addDelayedBroadcastReceiver(new OutOfCountryReceiver());
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		CoverApplication coverApplication = (CoverApplication) getApplication();
		// Only shows the out-of-country screen here; hiding it happens when a country broadcast
		// reports inCountry true.
		if (!coverApplication.isCountryOk()) {
			showOutOfCountry(true);
		}
		// A location prompt left visible is swapped for the loading overlay when the activity
		// starts again.
		if (getEnableLocationView() != null && getEnableLocationView().getVisibility() == View.VISIBLE) {
			showEnableLocation(false);
			showLoadingScreen(true);
		}
	}

	@Override
	protected void onResume() {
		Crashlytics.log("onResume: " + getClass().getSimpleName());
		super.onResume();
		// refresh user when the activity is brought to the front
		callRefreshUserInfo();
		// Pairs with the unregister in onPause; registering twice without it would deliver each
		// broadcast twice and double-post the refresh.
		LocalBroadcastManager.getInstance(this).registerReceiver(mRefreshUserReceiver, new IntentFilter("USER_INFO_LOADED"));
		for(DelayedBroadcastReceiver d : mDelayedBroadcastReceivers) {
			d.markActive();
		}
		// Evaluated from the cached user on every resume, which also hides the disabled screen
		// when the account is no longer blocked or suspended.
		showAccountDisabledIfNeccessary();
	};

	@Override
	protected void onPause() {
		super.onPause();
		Crashlytics.log("onPause: " + getClass().getSimpleName());
		// Turn off all the controls while the activity is in the background
		mHandler.removeCallbacks(mRefreshUserRunnable);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mRefreshUserReceiver);
		for(DelayedBroadcastReceiver d : mDelayedBroadcastReceivers) {
			d.markInactive();
		}
	}

	@Override
	public void onBackPressed() {
		// A visible error consumes one back press; otherwise the parent class gives the fragment a
		// chance before finishing.
		if (mIsErrorShowing) {
			hideErrorMessage();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager inst = LocalBroadcastManager.getInstance(this);
		// Unregisters every delayed receiver, matching the registration done in
		// addDelayedBroadcastReceiver.
		for(DelayedBroadcastReceiver r : mDelayedBroadcastReceivers) {
			inst.unregisterReceiver(r);
		}
		inst.unregisterReceiver(mOnLogoutFinishAll);
		inst.unregisterReceiver(mUserBlocked);
	}

	@Override
	public int getLayoutResourceID() {
		return R.layout.pwc_activity;
	}

	/**
	 * When the throttle refuses, a retry is posted 10 s later; when it allows a run, the next run
	 * is scheduled only when RefreshUserReceiver gets USER_INFO_LOADED.
	 */
	protected void callRefreshUserInfo() {
		if (UserRefreshOperation.throttleOK()) {
			OperationDispatch.runOperation(new UserRefreshOperation(this));
		} else {
			repostRefreshUserRunnable();
		}
	};
	
	protected void repostRefreshUserRunnable() {
		// Removing first keeps at most one pending refresh, so repeated broadcasts do not stack
		// timers.
		mHandler.removeCallbacks(mRefreshUserRunnable);
		mHandler.postDelayed(mRefreshUserRunnable, 10000);
	}
	
	protected void showAccountDisabledIfNeccessary() {
		User userInfoFromCache = NetworkCalls.getUserInfoFromCache();
		// A null user or customer counts as not disabled, which hides the disabled screen.
		showAccountDisabled(userInfoFromCache != null && userInfoFromCache.customer != null && userInfoFromCache.customer.isBlockedOrSuspended());
	}
	
	protected void showAccountDisabled(boolean disabled) {
		if (disabled) {
			User userInfoFromCache = NetworkCalls.getUserInfoFromCache();
			// Chooses the text: isBlocked true gives the locked strings, anything else, including
			// a null cached user, gives the suspended strings.
			showAccountDisabledView(userInfoFromCache != null && userInfoFromCache.customer != null && userInfoFromCache.customer.isBlocked());
		} else {
			// Hiding does nothing when the layout has no disabled-account view; if the view was
			// never inflated, GONE is set on the stub, so nothing is inflated.
			if (getAccountDisabledView() != null) {
				getAccountDisabledView().setVisibility(View.GONE);
			}
		}
	}
	
	public View getNetworkOverlay() {
		if (vNetworkOverlay == null) {
			vNetworkOverlay = findViewById(R.id.pwcNetworkOverlay);
		}
		return vNetworkOverlay;
	}
	
	public void showNetworkOverlay() {
		if (getNetworkOverlay() instanceof ViewStub) {
			// Assumes the overlay is in the layout; unlike the other show methods there is no null
			// check before setVisibility.
			vNetworkOverlay = ((ViewStub) getNetworkOverlay()).inflate();
		}
		vNetworkOverlay.setVisibility(View.VISIBLE);
	}

	public View getLoadingSpinner() {
		if (vLoading == null) {
			vLoading = findViewById(R.id.pwcLoadingSpinnerContainer);
		}
		return vLoading;
	}
	
	public View getErrorView() {
		if (vError == null) {
			vError = findViewById(R.id.pwcErrorMessageContainer);

		}
		return vError;
	}
	
	public TextView getErrorMessage() {
		if (vErrorMessage == null) {
			vErrorMessage = (TextView) findViewById(R.id.pwcErrorMessage);

		}
		return vErrorMessage;
	}
	
	public ImageView getErrorIcon() {
		if (vErrorIcon == null) {
			vErrorIcon = (ImageView) findViewById(R.id.pwcErrorIcon);
		}
		return vErrorIcon;
	}
	
	public View getOutOfCityView() {
		if (vOutOfCity == null) {
			vOutOfCity = findViewById(R.id.pwcOutside);
		}
		return vOutOfCity;
	}
	
	public View getInflatedOutOfCityView() {
		if (getOutOfCityView() instanceof ViewStub) {
			vOutOfCity = ((ViewStub) getOutOfCityView()).inflate();
			// Padding by the status and navigation bar heights is applied once, at inflation, so
			// content clears the system bars.
			vOutOfCity.setPadding(0, getStatusBarHeight(), 0, getNavigationBarHeight());
		}
		return vOutOfCity;
	}
	
	public void showOutOfCityView() {
		getInflatedOutOfCityView().setVisibility(View.VISIBLE);
	}
	
	public View getOutOfCountryView() {
		if (vOutOfCountry == null) {
			vOutOfCountry = findViewById(R.id.pwcOutsideCountry);
		}
		return vOutOfCountry;
	}
	
	public View getInflatedOutOfCountryView() {
		if (getOutOfCountryView() instanceof ViewStub) {
			vOutOfCountry = ((ViewStub) getOutOfCountryView()).inflate();
			vOutOfCountry.setPadding(0, getStatusBarHeight(), 0, getNavigationBarHeight());
		}
		return vOutOfCountry;
	}
	
	public void showOutOfCountryView() {
		getInflatedOutOfCountryView().setVisibility(View.VISIBLE);
	}
	
	public View getOutOfAreaView() {
		if (vOutOfArea == null) {
			vOutOfArea = findViewById(R.id.pwcOutsideArea);
		}
		return vOutOfArea;
	}
	
	public View getInflatedOutOfAreaView() {
		if (getOutOfAreaView() instanceof ViewStub) {
			vOutOfArea = ((ViewStub) getOutOfAreaView()).inflate();
			vOutOfArea.setPadding(0, getStatusBarHeight(), 0, getNavigationBarHeight());
		}
		return vOutOfArea;
	}
	
	public void showOutOfAreaView() {
		getInflatedOutOfAreaView().setVisibility(View.VISIBLE);
	}
	
	public View getEnableLocationView() {
		if (vEnableLocation == null) {
			vEnableLocation = findViewById(R.id.pwcEnableLocation);
		}
		return vEnableLocation;
	}
	
	public void showEnableLocationView() {
		if (getEnableLocationView() instanceof ViewStub) {
			vEnableLocation = ((ViewStub) getEnableLocationView()).inflate();
			vEnableLocation.setPadding(0, getStatusBarHeight(), 0, getNavigationBarHeight());
		}
		vEnableLocation.setVisibility(View.VISIBLE);
	}
	
	public View getAccountDisabledView() {
		if (vAccountDisabled == null) {
			vAccountDisabled = findViewById(R.id.pwcDisabledAccount);
		}
		return vAccountDisabled;
	}
	
	public View getInflatedAccountDisabledView() {
		if (getAccountDisabledView() instanceof ViewStub) {
			vAccountDisabled = ((ViewStub) getAccountDisabledView()).inflate();
			vAccountDisabled.setPadding(0, getStatusBarHeight(), 0, getNavigationBarHeight());
			// Title and subtitle are looked up right after inflation so showAccountDisabledView
			// can set their text.
			findAccountDisabledViews();
		}
		return vAccountDisabled;
	}
	
	public void showAccountDisabledView(boolean blocked) {
		if (getInflatedAccountDisabledView() != null) {
			vAccountDisabled.setVisibility(View.VISIBLE);
			// When the layout holds the view directly rather than a stub, no inflation ran, so the
			// children have not been looked up yet.
			if (vAccountDisabledTitle == null) {
				findAccountDisabledViews();
			}
			vAccountDisabledTitle.setText(blocked ? R.string.account_disabled_locked : R.string.account_disabled_suspended);
			vAccountDisabledSubtitle.setText(blocked ? R.string.account_disabled_locked_sub : R.string.account_disabled_suspended_sub);
		}
	}

	private void findAccountDisabledViews() {
		vAccountDisabledTitle = (TextView) getAccountDisabledView().findViewById(R.id.pwcAccountDisabledTitle);
		vAccountDisabledSubtitle = (TextView) getAccountDisabledView().findViewById(R.id.pwcAccountDisabledSub);
		
	}
	
	public boolean isLoadingScreenShowing() {
		// True whenever the overlay is visible, whether it currently shows the spinner or the
		// error.
		return getNetworkOverlay() != null && getNetworkOverlay().getVisibility() == View.VISIBLE;
	}

	public void showLoadingScreen(boolean loading) {
		showLoadingScreen(loading, true);
	}

	/**
	 * Three paths: animated with the overlay already up swaps any error for the spinner; animated
	 * with the overlay hidden fades the overlay in; otherwise the final state is set at once.
	 * loading false hides the overlay.
	 */
	public void showLoadingScreen(boolean loading, boolean shouldAnimate) {
		mIsErrorShowing = false;
		if (loading) {
			if (isVisible() && shouldAnimate) {
				if (getNetworkOverlay().getVisibility() == View.VISIBLE) {
					// Cancelling a running fade with its listener cleared keeps a pending
					// hideOverlay end callback from setting the overlay GONE after it is restored
					// to full opacity.
					getNetworkOverlay().animate().setListener(null).cancel();
					getNetworkOverlay().setAlpha(1.0f);
					// A hidden spinner means the error is showing, so the error fades out first
					// and the spinner fades in only when that ends.
					if (getLoadingSpinner().getVisibility() != View.VISIBLE) {
						getErrorView().animate().alpha(0.0f).setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								super.onAnimationEnd(animation);
								getErrorView().setVisibility(View.GONE);
								getLoadingSpinner().setVisibility(View.VISIBLE);
								getLoadingSpinner().setAlpha(0.0f);
								getLoadingSpinner().animate().alpha(1.0f).setListener(null);
							}
						});
					} else {
						getLoadingSpinner().setVisibility(View.VISIBLE);
						getLoadingSpinner().setAlpha(0.0f);
						getLoadingSpinner().animate().alpha(1.0f).setListener(null);
					}
				} else {
					showNetworkOverlay();
					// The overlay starts transparent and fades to opaque with the spinner already
					// in place; the keyboard is closed once the fade ends.
					getNetworkOverlay().setAlpha(0.0f);
					getLoadingSpinner().setVisibility(View.VISIBLE);
					getLoadingSpinner().setAlpha(1.0f);
					getErrorView().setVisibility(View.GONE);
					getNetworkOverlay().animate().alpha(1.0f).setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							AndroidUtils.closeKeyboard(AbstractBaseCoverActivity.this, getCurrentFocus());
						}
					});
				}
			} else {
				showNetworkOverlay();
				// The immediate path also cancels any fade and forces alpha to 1, since
				// hideOverlay leaves the overlay at alpha 0.
				getNetworkOverlay().animate().setListener(null).cancel();
				getNetworkOverlay().setAlpha(1.0f);
				getErrorView().setVisibility(View.GONE);
				getLoadingSpinner().setVisibility(View.VISIBLE);
				getLoadingSpinner().setAlpha(1.0f);
			}
		} else {
			hideOverlay();
		}
	}

	public void showErrorMessage(int errorMessageResourceId) {
		showErrorMessage(errorMessageResourceId, null);
	}

	public void showErrorMessage(int errorMessageResourceId, String title) {
		showErrorMessage(R.drawable.ic_cancel_red_40dp, errorMessageResourceId, title);
	}

	public void showErrorMessage(int errorIconResourceId, int errorMessageResourceId, String title) {
		// Nothing happens, and the flag stays unchanged, when the layout has no overlay.
		if (getNetworkOverlay() != null) {
			mIsErrorShowing = true;
			if (getNetworkOverlay().getVisibility() == View.VISIBLE) {
				getNetworkOverlay().setAlpha(1.0f);
				// If the error is already showing, only the text and icon below are replaced, and
				// no new auto-hide is posted.
				if (getErrorView().getVisibility() != View.VISIBLE) {
					if (isVisible()) {
						// Spinner fades out over 200 ms; the error then fades in and scales from
						// 0.8 to 1.0 with an overshoot tension of 10 over 200 ms, and the
						// auto-hide is posted 3 s after that.
						getLoadingSpinner().animate().alpha(0.0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								// Here we cross-fade into the error message
								// view
								// by shrinking out the loading spinner then
								// expanding in the error message container
								getLoadingSpinner().setVisibility(View.GONE);
								getErrorView().setVisibility(View.VISIBLE);
								getErrorView().setAlpha(0.0f);
								getErrorView().setScaleX(0.8f);
								getErrorView().setScaleY(0.8f);
								getErrorView().animate().alpha(1.0f).setInterpolator(new DecelerateInterpolator()).setDuration(200).setListener(null).start();
								getErrorView().animate().scaleX(1.0f).scaleY(1.0f).setInterpolator(new OvershootInterpolator(10)).setDuration(200).start();
								// Hide the error message after 3 seconds
								hideErrorMessageDelayed();
							}
						}).start();
					} else {
						// Without animation, no auto-hide is posted, so the error stays until
						// dismissed by back, hideErrorMessage or showLoadingScreen.
						getLoadingSpinner().setVisibility(View.GONE);
						getErrorView().setVisibility(View.VISIBLE);
						getErrorView().setAlpha(1.0f);
					}
				}
			} else {
				showNetworkOverlay();
				// The overlay fades in with the error already in place; the 3 s auto-hide timer
				// starts only after the fade ends.
				getNetworkOverlay().setAlpha(0.0f);
				getLoadingSpinner().setVisibility(View.GONE);
				getErrorView().setVisibility(View.VISIBLE);
				getErrorView().setAlpha(1.0f);
				getNetworkOverlay().animate().alpha(1.0f).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						AndroidUtils.closeKeyboard(AbstractBaseCoverActivity.this, getCurrentFocus());
						hideErrorMessageDelayed();
					}
				});
			}
			// A non-null title replaces the resource string; the text is set at once, even while
			// the cross-fade is still pending.
			getErrorMessage().setText(title != null ? title : getResources().getString(errorMessageResourceId));
			getErrorIcon().setImageResource(errorIconResourceId);
		}
	}

	public void hideErrorMessageDelayed() {
		// Each call posts another copy of the runnable; removeCallbacks in hideErrorMessage and
		// hideOverlay clears all of them.
		mHandler.postDelayed(mCancelErrorRunnable, 3000);
	}

	/**
	 * Clears the error flag and timer, but hides the overlay only when the error container inside
	 * it is visible, so a spinner that replaced the error stays up.
	 */
	public void hideErrorMessage() {
		mIsErrorShowing = false;
		mHandler.removeCallbacks(mCancelErrorRunnable);
		if (getNetworkOverlay() != null) {
			View view = getNetworkOverlay().findViewById(R.id.pwcErrorMessageContainer);
			if (view != null && view.getVisibility() == View.VISIBLE) {
				hideOverlay();
			}
		}
	}
	
	/**
	 * Fades to alpha 0 and then sets GONE, leaving alpha at 0; every show path therefore sets
	 * alpha explicitly before showing.
	 */
	private void hideOverlay() {
		mIsErrorShowing = false;
		mHandler.removeCallbacks(mCancelErrorRunnable);
		if (getNetworkOverlay().getVisibility() == View.VISIBLE) {
			if (isVisible()) {
				getNetworkOverlay().animate().alpha(0.0f).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						getNetworkOverlay().setVisibility(View.GONE);
					}
				});
			} else {
				getNetworkOverlay().setVisibility(View.GONE);
			}
		}
	}
	
	public void onCountryUpdated(String countryName, boolean inCountry) {
		// countryName is passed along, but here only inCountry decides which screen state is
		// shown.
		showOutOfCountry(!inCountry);
	}
	
	public void showOutOfCity(boolean outOfCity) {
		if (getOutOfCityView() != null) {
			if (outOfCity) {
				showOutOfCityView();
			} else {
				getOutOfCityView().setVisibility(View.GONE);
			}
		}
	}
	
	public void showOutOfCountry(boolean outOfCountry) {
		if (getOutOfCountryView() != null) {
			if (outOfCountry) {
				showOutOfCountryView();
			} else {
				getOutOfCountryView().setVisibility(View.GONE);
			}
		}
	}
	
	public void showOutOfArea(boolean outOfArea) {
		if (getOutOfAreaView() != null) {
			if (outOfArea) {
				showOutOfAreaView();
			} else {
				getOutOfAreaView().setVisibility(View.GONE);
			}
		}
	}
	
	public void showEnableLocation(boolean showEnableLocation) {
		if (getEnableLocationView() != null) {
			if (showEnableLocation) {
				showEnableLocationView();
			} else {
				getEnableLocationView().setVisibility(View.GONE);
			}
		}
	}
	
	public void addDelayedBroadcastReceiver(DelayedBroadcastReceiver delayedBroadcastReceiver) {
		mDelayedBroadcastReceivers.add(delayedBroadcastReceiver);
		LocalBroadcastManager.getInstance(this).registerReceiver(delayedBroadcastReceiver, delayedBroadcastReceiver.createFilter());
	}
	
	class OutOfCountryReceiver extends DelayedBroadcastReceiver {
		// Show the corresponding view depending on the result of the country operation.
		@Override
		public void onReceiveDelayed(Context context, Intent intent) {
			String countryName = intent.getStringExtra("ARG_COUNTRY_NAME");
			// A missing result_success extra counts as in-country, which hides the out-of-country
			// screen.
			boolean inCountry = intent.getBooleanExtra("result_success", true);
			onCountryUpdated(countryName, inCountry);
		}
		
		@Override
		public IntentFilter createFilter() {
			return new IntentFilter("APP_COUNTRY_CODE_LOADED");
		}
		
	}

	// Listener for the logout broadcast
	// When logout is called, every activity in the back stack is finished because the user needs to
	// re-authenticate again.
	// Each activity listens for the logout action and finishes itself upon receiving it.
	class OnLogoutFinishAll extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Any exception from finish is logged rather than thrown out of the receiver.
				finish();
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), "Logout got weird", e);
			}
		}
	}
	
	class UserBlocked extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// The title is picked from the cached user, so if the cache does not yet mark the
				// customer blocked, the suspended text is shown.
				showAccountDisabled(true);
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), "Logout got weird", e);
			}
		}
	}
	
	class RefreshUserReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// When a user info call comes back start it back in 10 seconds
			repostRefreshUserRunnable();
			// Runs on every USER_INFO_LOADED while resumed, so the disabled screen follows the
			// latest cached user.
			showAccountDisabledIfNeccessary();
		}
	}
}
