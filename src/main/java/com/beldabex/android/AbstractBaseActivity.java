/*
 * Base for the app's activities. It applies enter and exit transitions chosen per launch, inflates
 * the subclass layout and sets up the action bar title. On KitKat and later it measures status and
 * navigation bar heights from the padding the system gives fitsSystemWindows views. A static count
 * of started activities tracks whether the app is in the foreground. The first onStart of a
 * foreground session runs the version gate, review check and install operations and logs an app
 * open with the session source; the last onStop resets the source to direct and flushes tracking.
 */
package com.beldabex.android;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.facebook.AppEventsLogger;
import com.beldabex.android.animations.ActivityAnimationStyle;
import com.beldabex.android.cache.ReservationsInvitesCache;
import com.beldabex.android.dataops.ApplicationVersionGateOperation;
import com.beldabex.android.dataops.DeviceParseInstallOperation;
import com.beldabex.android.dataops.OperationDispatch;
import com.beldabex.android.dataops.ZagatReviewCheckPendingOperation;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.ui.views.nexa.NexaTypefaceSpan;
import com.beldabex.android.utils.TrackingUtils;

public abstract class AbstractBaseActivity extends Activity
{
	/**
	 * Intent extra holding an ActivityAnimationStyle index; when it is absent it reads as -1 and
	 * the subclass's getAnimationStyle() is used instead.
	 */
	public static String EXTRA_ANIMATION_STYLE = "EXTRA_ANIMATION_STYLE";

	/**
	 * Shared by all instances: incremented in onStart and decremented in onStop, so it counts the
	 * activities currently started, and zero means the app is in the background.
	 */
	private static int sVisibleActivityCount = 0;

	/**
	 * Source recorded for the current foreground session; reset to DIRECT in onStop when the count
	 * reaches zero.
	 */
	private static SessionSource sSessionSource = SessionSource.DIRECT;

	private ActivityAnimationStyle mAnimationStyle;

	private boolean mIsVisible = false;

	private boolean mInitialized;

	/**
	 * Filled in by onStart's first layout pass; it stays 0 before that, below KitKat, or when the
	 * subclass supplies no layout.
	 */
	protected int mStatusBarHeight = 0;

	protected int mNavigationBarHeight = 0;

	public interface OnSystemBarsSizesCalculatedListener {

		void onSystemBarsSizesCalculated(int statusBarHeight, int navigationBarHeight);

	}

	private OnSystemBarsSizesCalculatedListener mSystemBarsSizesListener;

	public enum SessionSource
	{
		DIRECT,
		DEEP_LINK,
		PUSH_NOTIFICATION;

		/**
		 * Lowercase names sent as the session source to the review check operation and to app-open
		 * tracking.
		 */
		@Override
		public String toString()
		{
			String string = "direct";
			switch(this)
			{
				case DIRECT: string = "direct"; break;
				case DEEP_LINK: string = "deep_link"; break;
				case PUSH_NOTIFICATION: string = "push_notification"; break;
			}
			return string;
		}
	}

	public static boolean isInForeground()
	{
		return (sVisibleActivityCount > 0);
	}

	/**
	 * Ignored while any activity is started, so a source set mid-session cannot relabel it; a push
	 * notification opened while the app is visible keeps the existing source.
	 */
	public static void setSessionSource(SessionSource source)
	{
		if(!isInForeground())
		{
			sSessionSource = source;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// -1 when the extra is missing, which falls through to the subclass default.
		int animationStyle = getIntent().getIntExtra(EXTRA_ANIMATION_STYLE, -1);
		if(animationStyle >= 0)
		{
			mAnimationStyle = ActivityAnimationStyle.getStyle(animationStyle);
		}
		else
		{
			mAnimationStyle = getAnimationStyle();
		}
				
		// Must follow the style assignment because animateIn reads mAnimationStyle.
		animateIn();
		
		int layoutResource = getLayoutResourceID();
		if(layoutResource > 0)
		{
			setContentView(layoutResource);
		}

		layoutResource = getLayoutResourceID();
		if(layoutResource > 0)
		{
			setContentView(getLayoutResourceID());
			// Optional views for the system bars; null when the layout lacks these ids, which
			// setStatusBarColorResource and animateViewAlpha tolerate.
			vStatusBar = findViewById(R.id.vStatusBar);
			vNavigationBar = findViewById(R.id.vNavigationBar);
		}

		final ActionBar ab = getActionBar();
		if(ab != null) {
			ab.setHomeButtonEnabled(true);
			ab.setDisplayHomeAsUpEnabled(true);
			// Home is shown only as an up arrow; tapping it is routed to onBackPressed in
			// onOptionsItemSelected.
			ab.setDisplayShowHomeEnabled(false);
			ab.setDisplayUseLogoEnabled(false);

			CharSequence activityTitle = getActivityTitle();

			// A title from getActivityTitle takes precedence over the resource id; with neither,
			// the action bar keeps its default title.
			if(!TextUtils.isEmpty(activityTitle)) {
				ab.setTitle(NexaTypefaceSpan.format(this, activityTitle, 2));
			}
			else if(getActivityTitleID() != 0) {
				ab.setTitle(NexaTypefaceSpan.format(this, getActivityTitleID(), 2));
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Guarded so the layout listener is attached only on this instance's first start, not on
		// each return from the background.
		if (!mInitialized) {
			mInitialized = true;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && getLayoutResourceID() > 0) {
				final View content = findViewById(android.R.id.content);
	
				if (content != null && content instanceof ViewGroup) {
					ViewTreeObserver vto = content.getViewTreeObserver();
	
					if (vto != null) {
						ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
							@SuppressLint("NewApi")
							@Override
							public void onGlobalLayout() {
								// Removed at once so the measurement runs only for the first
								// layout pass.
								content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	
								int statusBarHeight = 0, navigationBarHeight = 0;
	
								ViewGroup contentGroup = (ViewGroup)content;
								if (contentGroup.getChildCount() > 0) {
									View ourContent = contentGroup.getChildAt(0);
	
									if (ourContent != null && ourContent instanceof ViewGroup) {
										ViewGroup ourContentGroup;
										int paddingTop, paddingBottom;
	
										// When the root does not fit system windows, heights come
										// from a child that does and are then applied to its other
										// fitsSystemWindows children; otherwise the root's own
										// padding is the source.
										if (!ourContent.getFitsSystemWindows()) {
											ourContentGroup = (ViewGroup)ourContent;
	
											for (int i = 0; i < ourContentGroup.getChildCount(); i++) {
												View childView = ourContentGroup.getChildAt(i);
	
												if (childView != null && childView.getFitsSystemWindows()) {
													ActionBar actionBar = getActionBar();
	
													// A child given nonzero padding supplies the
													// heights; its top padding includes the action bar,
													// which is subtracted. For example, top padding 200
													// with a 144-pixel action bar gives a status bar
													// height of 56.
													if (childView.getPaddingTop() > 0 || childView.getPaddingBottom() > 0) {
														statusBarHeight = childView.getPaddingTop();
														navigationBarHeight = childView.getPaddingBottom();
													
														if (actionBar != null) {
															statusBarHeight -= actionBar.getHeight();
														}

														mStatusBarHeight = statusBarHeight;
														mNavigationBarHeight = navigationBarHeight;
													} else {
														// Children without such padding receive the measured
														// values: the tabs view gets a top margin of status
														// bar plus action bar height, and any other child
														// gets the bar heights as padding. Children are
														// visited in order, so only those after the
														// measuring child see nonzero values on the first
														// pass.
														if (childView.getId() == R.id.vvTabs && actionBar != null) {
															ViewGroup.LayoutParams params = childView.getLayoutParams();
	
															if (params != null && params instanceof ViewGroup.MarginLayoutParams) {
																ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)params;
	
																marginLayoutParams.topMargin = mStatusBarHeight + actionBar.getHeight();
	
																childView.setLayoutParams(params);
															}
														} else {
															paddingTop = mStatusBarHeight;
															paddingBottom = mNavigationBarHeight;
	
															childView.setPadding(childView.getPaddingLeft(), paddingTop, childView.getPaddingRight(), paddingBottom);
														}
													}
												}
											}
										} else {
											if (ourContent.getPaddingTop() > 0 || ourContent.getPaddingBottom() > 0) {
												statusBarHeight = ourContent.getPaddingTop();
												navigationBarHeight = ourContent.getPaddingBottom();

												mStatusBarHeight = statusBarHeight;
												mNavigationBarHeight = navigationBarHeight;
											}
										}
									}
								}

								if (mSystemBarsSizesListener != null) {
									mSystemBarsSizesListener.onSystemBarsSizesCalculated(mStatusBarHeight, mNavigationBarHeight);
								}
							}
						};
	
						vto.addOnGlobalLayoutListener(onGlobalLayoutListener);
					}
				}
			}
		}
		
		// Only the first activity started in a foreground session runs the session-start work;
		// later activities in the same session skip it.
		if(sVisibleActivityCount == 0)
		{
			// run VersionGate if it's not already being shown
			if(!VersionGateActivity.isShowing())
			{
				OperationDispatch.runOperation(new ApplicationVersionGateOperation(this));
			}

			// run ZagatReviewCheck for authenticated users
			if(!ZagatRatingReceiptActivity.isShowing())
			{
				if(NetworkCalls.isAuthenticated(this))
				{
					OperationDispatch.runOperation(new ZagatReviewCheckPendingOperation(this, sSessionSource.toString()));
				}
			}

			// run DeviceInstall operation 
			OperationDispatch.runOperation(new DeviceParseInstallOperation(AbstractBaseActivity.this));

			// clear the invites cache
			ReservationsInvitesCache.getInstance().cleanUp();

			TrackingUtils.appOpen(sSessionSource.toString());
		}
		// Incremented after the check, so the check above sees the count from before this activity
		// started.
		++sVisibleActivityCount;

		mIsVisible = true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// avoid logging analytics in Test mode
		if(!getResources().getBoolean(R.bool.test_mode_activated)) {
			AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		--sVisibleActivityCount;

		mIsVisible = false;
		
		// The last visible activity has stopped and is not being recreated, as on a rotation. The
		// next foreground session starts as direct unless a new source is set before then.
		if(sVisibleActivityCount == 0 && !isChangingConfigurations()) {
			sSessionSource = SessionSource.DIRECT;

			TrackingUtils.flushAll(this);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch(item.getItemId()) {
			// The action bar's up item acts as back, which also plays the exit animation.
			case android.R.id.home: {
				onBackPressed();
				handled = true;
			} break;
		}

		if(!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// overridePendingTransition only affects the closing transition when called right after
		// finishing, hence the order.
		animateOut();
	}

	@Override
	public void finish() {
		super.finish();
		animateOut();
	}

	public ActivityAnimationStyle getAnimationStyle() {
		return ActivityAnimationStyle.None;
	}

	public int getActivityTitleID() {
		return 0;
	}

	public CharSequence getActivityTitle() {
		return null;
	}

	public void animateIn()
	{
		boolean noAnimation = false;
		// Honors FLAG_ACTIVITY_NO_ANIMATION on the launching intent by leaving the default
		// transition in place.
		if((getIntent().getFlags() & android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION) == android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION)
		{
			noAnimation = true;
		}

		if(!noAnimation)
		{
			overrideActivityAnimations(mAnimationStyle, true);
		}
	}

	public void animateOut()
	{
		overrideActivityAnimations(mAnimationStyle, false);
	}

	/**
	 * None, or any style not listed in the lookups, gives 0 for both, and the system transition is
	 * left untouched.
	 */
	public void overrideActivityAnimations(ActivityAnimationStyle animationStyle, boolean animateIn)
	{
		int enterAnimation = animateIn ? getInEnterAnimation(animationStyle) : getOutEnterAnimation(animationStyle);
		int exitAnimation = animateIn ? getInExitAnimation(animationStyle) : getOutExitAnimation(animationStyle);

		if (enterAnimation != 0 || exitAnimation != 0) {
			overridePendingTransition(enterAnimation, exitAnimation);
		}
	}

	/**
	 * Each style's opening pair here is mirrored by its closing pair below. For example, SlideUp
	 * opens with slide_up_in and slide_up_out and closes with slide_down_in and slide_down_out.
	 */
	private int getInEnterAnimation(ActivityAnimationStyle animationStyle)
	{
		int animationID = 0;
		switch(animationStyle)
		{
			case SlideSideways: animationID = R.anim.slide_right_in; break;
			case SlideUp: animationID = R.anim.slide_up_in; break;
			case FadeBack: animationID = R.anim.fade_back_in; break;
			case None:
			default: break;
		}
		return animationID;
	}
	
	private int getInExitAnimation(ActivityAnimationStyle animationStyle)
	{
		int animationID = 0;
		switch(animationStyle)
		{
			case SlideSideways: animationID = R.anim.slide_left_out; break;
			case SlideUp: animationID = R.anim.slide_up_out; break;
			case FadeBack: animationID = R.anim.fade_back_out; break;
			case None:
			default: break;
		}
		return animationID;
	}

	private int getOutEnterAnimation(ActivityAnimationStyle animationStyle)
	{
		int animationID = 0;
		switch(animationStyle)
		{
			case SlideSideways: animationID = R.anim.slide_left_in; break;
			case SlideUp: animationID = R.anim.slide_down_in; break;
			case FadeBack: animationID = R.anim.fade_front_in; break;
			case None:
			default: break;
		}
		return animationID;
	}

	private int getOutExitAnimation(ActivityAnimationStyle animationStyle)
	{
		int animationID = 0;
		switch(animationStyle)
		{
			case SlideSideways: animationID = R.anim.slide_right_out; break;
			case SlideUp: animationID = R.anim.slide_down_out; break;
			case FadeBack: animationID = R.anim.fade_front_out; break;
			case None:
			default: break;
		}
		return animationID;
	}

	public abstract int getLayoutResourceID();

	/**
	 * Fades only from the exact starting alpha: showing animates 0 to 1 only when alpha is 0, and
	 * hiding animates 1 to 0 only when alpha is 1. A view mid-fade or at any other alpha is left
	 * alone.
	 */
	public void animateViewAlpha(View view, boolean animateIn)
	{
		if(view != null)
		{
			float alphas[] = animateIn ? new float[] { 0, 1 } : new float[] { 1, 0 };
			if(view.getAlpha() == alphas[0])
			{
				view.animate().alpha(alphas[1]);
			}
		}
	}

	/**
	 * True between onStart and onStop of this instance.
	 */
	public boolean isVisible()
	{
		
		return mIsVisible;
	}

	public View vStatusBar;

	public View vNavigationBar;

	public View getStatusBar() {
		return vStatusBar;
	}

	public void setStatusBarColorResource(int resId) {
		if (vStatusBar != null) {
			vStatusBar.setBackgroundResource(resId);
		}
	}

	public void animateStatusBar(boolean expand)
	{
		animateViewAlpha(vStatusBar, expand);
	}

	/**
	 * Returns 0 until the first layout pass after onStart has measured it.
	 */
	public int getStatusBarHeight() {
		return mStatusBarHeight;
	}

	public int getNavigationBarHeight() {
		return mNavigationBarHeight;
	}
}
