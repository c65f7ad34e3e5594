/*
 * Shows and edits the signed-in user's profile: header, default tip, payment cards, credits,
 * invite row, app version, and the logout, notifications and help actions. The user comes from the
 * network cache on view creation and resume, and from a User loader whose results go through
 * onLoadFinished; each path ends in refreshUserProfile. Three broadcast receivers registered in
 * onCreate react to avatar upload, credit purchase and geofence updates. Flags for tip editing,
 * tip animation and photo upload are shared by the click handlers, the overlay touch interceptor
 * and the back and home handling. While the tip picker or the add-credit panel is open, the rest
 * of the screen is dimmed and touches outside that panel close it.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.beldabex.android.AbstractBaseActivity;
import com.beldabex.android.FullScreenDialogActivity;
import com.beldabex.android.R;
import com.beldabex.android.ShareActivity;
import com.beldabex.android.UserNotificationControlsActivity;
import com.beldabex.android.UserProfileEditActivity;
import com.beldabex.android.UserProfilePhotoSelectActivity;
import com.beldabex.android.animations.ActivityAnimationStyle;
import com.beldabex.android.data.User;
import com.beldabex.android.dataops.CoverOperation;
import com.beldabex.android.dataops.OperationDispatch;
import com.beldabex.android.dataops.UserLogoutOperation;
import com.beldabex.android.dataops.UserTipSetDefaultOperation;
import com.beldabex.android.geofencing.GeofenceLog;
import com.beldabex.android.geofencing.GeofenceManager;
import com.beldabex.android.loaders.UserProfileLoader;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.receivers.DelayedBroadcastReceiver;
import com.beldabex.android.stubs.CoverActionBarAction;
import com.beldabex.android.stubs.users.UserCreditCardsManagerStub;
import com.beldabex.android.stubs.users.UserCreditsStub;
import com.beldabex.android.stubs.users.UserHeaderStub;
import com.beldabex.android.ui.views.CoverActionBar;
import com.beldabex.android.ui.views.CoverListRow;
import com.beldabex.android.utils.AndroidUtils;
import com.beldabex.android.utils.TrackingUtils;

import java.text.DecimalFormat;

public class UserProfileFragment extends AbstractDataProviderFragment 
							implements LoaderManager.LoaderCallbacks<User>  {
	private CoverActionBar vActionBar;
	private User user;	
	private CoverListRow vInvite;
	private CoverActionBarAction vEdit;
	private View vBase;
	
	private UserHeaderStub mHeader;
	
	private ArrayAdapter<CharSequence> mProfileDefaultTipAdapter;
	
	private Gallery profileDefaultTipPicker;
	
	private ScrollView mScrollView;
	private View mOverlayInterceptor;
	private UserCreditCardsManagerStub vPayment;
	
	private Animation mInAnimation;
	private Animation mOutAnimation;
	private ViewSwitcher vTipSwitcher;
	private CoverListRow vTip;
	private View mTopShadowOverlay;
	private View mBottomShadowOverlay;
	private Animation mEditingInAnimation;
	private Animation mEditingOutAnimation;
	private TextView vVersion;
	
	/**
	 * When the add-credit panel opens, the dim overlays are drawn around the credit switcher with
	 * no divider allowance; when it closes, they fade out.
	 */
	private UserCreditsStub.CreditCallbacks mCreditCallbacks = new UserCreditsStub.CreditCallbacks() {
		@Override
		public void onAddingCreditCard(boolean flag) {
			if(flag){
				showShadowOverlay(vCredits.vCreditSwitcher, 0, false);
			}
			else {
				hideShadowOverlay();
			}
		}

		@Override
		public CharSequence formatCredits(double credits) {
			return getFormattedCredits(credits);
		}
		
	};
	
	private UserCreditsStub vCredits;
	
	private boolean mUpdatingGeofenceState = false;

	private GeofenceUpdatedReceiver mGeofenceUpdatedReceiver = new GeofenceUpdatedReceiver(); 

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		// Receivers are added here, before any view exists, so their handlers touch views created
		// later in onCreateView.
		addDelayedBroadcastReceiver(avatarUploadCompletedReceiver);
		addDelayedBroadcastReceiver(addCreditReceiver);
		addDelayedBroadcastReceiver(mGeofenceUpdatedReceiver);
	}
	
	private boolean	mEditingTip = false;


	/**
	 * Reloads the profile display when the geofence state broadcast arrives.
	 */
	private class GeofenceUpdatedReceiver extends DelayedBroadcastReceiver {

		@Override
		public void onReceiveDelayed(Context context, Intent intent) {
			refreshUserProfile();
		}
		
		@Override
		public IntentFilter createFilter() {
			return new IntentFilter("PREF_GEOFENCES_STATE_UPDATED");
		}
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState){
		
		// The root view starts fully transparent (set at the end of this method) and becomes
		// visible only after refreshUserProfile runs with a non-null user.
		vBase = inflater.inflate(R.layout.fragment_user_profile, container, false);
		
		assert vBase != null;
		
		mScrollView = (ScrollView) vBase.findViewById(R.id.fragment_user_profile_scroll_view);
		vActionBar = (CoverActionBar) vBase.findViewById(R.id.fragment_user_profile_action_bar);
		
		vEdit = vActionBar.addAction(R.string.action_edit, new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				TrackingUtils.accountActionEditEmail();
				// Uses the current user field, so this assumes a user was loaded before the edit
				// action is tapped.
				UserProfileEditActivity.callMe(getActivity(), user.name, user.emailAddress, user.getFormattedPhoneNumber());
			}
		
		});
		
		mTopShadowOverlay = vBase.findViewById(R.id.fragment_user_profile_shadow_overlay_top);
		mBottomShadowOverlay = vBase.findViewById(R.id.fragment_user_profile_shadow_overlay_bottom);
		
		mHeader = new UserHeaderStub(getActivity(), vBase);
		mHeader.setAvatarOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				TrackingUtils.accountActionEditAvatar();
				choosePhoto(getActivity());
			}
		});
		
		/**
		 * Invite card
		 */
		vInvite = (CoverListRow) vBase.findViewById( R.id.fragment_user_profile_invite );
		vInvite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TrackingUtils.accountActionShare();
				if (getActivity() != null) {
					ShareActivity.callMe(getActivity(), "account");
				}
			}
		});
		
		mInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
		mOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
		
		mEditingInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.face_in_minum);
		mEditingOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.face_out_minum);
		
		vPayment = new UserCreditCardsManagerStub(getActivity(), vBase);
						
		vTipSwitcher = (ViewSwitcher) vBase.findViewById( R.id.fragment_user_profile_tip_switcher );
			
		vTip = (CoverListRow) vBase.findViewById( R.id.fragment_user_profile_tip );
		// Tapping the tip row switches to the picker (child 1) with slide animations and marks tip
		// editing as active.
		vTip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TrackingUtils.accountActionEditTip();
				vTipSwitcher.setInAnimation(mInAnimation);
				vTipSwitcher.setOutAnimation(mOutAnimation);
				animateTipSelector(1);
				mEditingTip  = true;
			}
		});
		
		vBase.findViewById( R.id.fragment_user_profile_tip_cancel ).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				resetTipDisplay();
			}
		});
		
		vBase.findViewById( R.id.fragment_user_profile_tip_done ).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Remembering the confirmed position lets a later cancel restore this choice
				// instead of the one shown when editing began.
				mDefaultItemPos = profileDefaultTipPicker.getSelectedItemPosition();
				
				final String selected = (String) profileDefaultTipPicker.getSelectedItem();
				
				vTip.setDescription( getFormattedTip( selected ) );
				
				vTipSwitcher.setInAnimation(mEditingInAnimation);
				vTipSwitcher.setOutAnimation(mEditingOutAnimation);
		
				animateTipSelector(0);
				mEditingTip = false;
				
				// Converts the picker label to a fraction: an entry starting with "20" gives 20 /
				// 100 = 0.2.
				final double tipFloat = Double.parseDouble( extractPercentNumeric( selected ).toString() ) / 100D;
				
				// The local user is updated before the operation runs; the operation gets both old
				// and new values.
				final double oldTip = user.customer.defaultTip;
				user.customer.defaultTip = tipFloat;
				
				// persist the new default tip
				OperationDispatch.runOperation(new UserTipSetDefaultOperation(getActivity(), oldTip, tipFloat));
			}
		});
		
		// Returns the animating flag, so touches on the selector are consumed for the 300 ms after
		// each switch and passed on otherwise.
		vBase.findViewById(R.id.fragment_user_profile_tip_selector).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// swallow touches while the tip switcher animates
				return mTipAnimating;
			}
		});
		
		vCredits = new UserCreditsStub(getActivity(), vBase, mCreditCallbacks);
		
		profileDefaultTipPicker = (Gallery) vBase.findViewById( R.id.fragment_user_profile_tip_picker );
		profileDefaultTipPicker.setHorizontalFadingEdgeEnabled(true);
		
		vInvite = (CoverListRow) vBase.findViewById( R.id.fragment_user_profile_invite );
		
		vVersion = (TextView) vBase.findViewById( R.id.fragment_user_profile_version );
		
		vBase.findViewById( R.id.fragment_user_profile_log_out ).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				FullScreenDialogActivity.ConfirmCancelDialogBuilder b = new FullScreenDialogActivity.ConfirmCancelDialogBuilder(UserProfileFragment.this);
				
				b
				.setSubHeader(R.string.logout_slug)
				.setConfirm(R.string.logout_confirm)
				.setCancel(R.string.action_back)
				.launch(LOG_OUT_REQUEST_CODE);
			}
		});
		
		vBase.findViewById( R.id.fragment_user_profile_notifications ).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TrackingUtils.accountActionEditNotifications();
				startActivity(new Intent(getCoverActivity(), UserNotificationControlsActivity.class));
			}
		});
		
		vBase.findViewById( R.id.fragment_user_profile_help ).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TrackingUtils.accountActionEmailSupport();
				AndroidUtils.sendEmailToCover(getActivity(), R.string.email_subject);
			}
		});
		
		// Debug builds only: a long press on logout shares the geofence log.
		if(GeofenceManager.DEBUGGING)
			vBase.findViewById( R.id.fragment_user_profile_log_out ).setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					
					GeofenceLog.getInstance().share(getActivity());
					
					return true;
				}
			});

		// Cached user info is read here, but nothing is drawn until refreshUserProfile runs.
		user = NetworkCalls.getUserInfoFromCache();
		vBase.setAlpha(0f);
		return vBase;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		assert getActivity() != null;
		// The interceptor belongs to the host activity's layout, so it is looked up only once the
		// activity exists.
		mOverlayInterceptor = getActivity().findViewById(R.id.activity_abstract_screen_side_menu_overlay_interceptor);
		// Closes whichever panel is open when the user touches outside it: the add-credit panel
		// (unless a purchase is processing, when every touch is swallowed) or the tip picker.
		// Returning false lets the touch through when neither panel is open.
		mOverlayInterceptor.setOnTouchListener(new View.OnTouchListener() {		
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (vCredits.isAddingCredits()) {
					if (!vCredits.isProcessingAddCredits()) {
						if (!isTouchOnView(event, vCredits.getView(), true)) {
							vCredits.hideAddCredits();
							return true;
						}
					} else {
						// swallow touches while credits are being processed
						return true;
					}
				} else if (mEditingTip) {
					if (!isTouchOnView(event, vTipSwitcher, true)) {
						resetTipDisplay();
						return true;
					}
				}
				
				return false;
			}
		});
		
		if (getLoaderManager() != null) {
			// Loader id 0 is the only loader this fragment uses; onCreateLoader ignores the id.
			getLoaderManager().initLoader(0, null, this);
		}
		
		// With no cached user info a loading screen is shown until the loader delivers; with it,
		// the cached user is drawn at once, with no loader passed.
		if (!NetworkCalls.userInfoAvailable()) {
			showLoadingScreen(true);
		} else {
			onLoadFinished(null, NetworkCalls.getUserInfoFromCache());
		}
	}
	
	@Override
	public void onViewLaidOut() {
		super.onViewLaidOut();
		// When the host activity was started with the "addcredit" action, the credit row is
		// clicked programmatically once layout is done.
		String action = getActivity().getIntent().getStringExtra("EXTRA_ACTION");
		if ("addcredit".equals(action)) {
			// simulate the click when launched with the add-credit action
			vCredits.vCreditRow.performClick();
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// Re-reads the cache so changes made in other screens, such as the edit activity, appear
		// when returning here.
		user = NetworkCalls.getUserInfoFromCache();
		refreshUserProfile();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		 switch (requestCode) {
	         // Matches the request code passed to the confirm dialog launched from the logout row;
	         // only a confirmed result logs out.
	         case LOG_OUT_REQUEST_CODE:
	        	 if (resultCode == Activity.RESULT_OK) {
	        		 TrackingUtils.accountActionLogOut();
	        		 
	        		 AbstractBaseActivity activity = (AbstractBaseActivity) getActivity();
	        		 if(activity != null) {
	        			 UserLogoutOperation.runLogout(activity);
	        			 activity.finish();
	        			 activity.overrideActivityAnimations(ActivityAnimationStyle.FadeBack, false);
	        		 }
	        	 }
	        	 break;
	         default:
	    }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// Home is always reported as handled, but the activity is finished only when no credit
		// purchase is processing.
		case android.R.id.home:
			// only allow if we're not currently processing
			if (!vCredits.isProcessingAddCredits()){
				final Activity parent = getActivity();
				if (parent != null) {
					parent.finish();
				}
			}
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public boolean onBackPressed() {
		// Back is consumed while the add-credit panel is open, even if processing blocks closing
		// it, and while the tip picker is open; otherwise it is left to the caller.
		boolean handled = true;
		if (vCredits.isAddingCredits()) {
			if (!vCredits.isProcessingAddCredits()) {
				vCredits.hideAddCredits();
			}
		} else if (mEditingTip) {
			resetTipDisplay();
		} else {
			handled = false;
		}
		return handled;
	}
	
	public void choosePhoto(final Activity activity) {
		UserProfilePhotoSelectActivity.callMe(activity, 829);
	}
	
	/**
	 * Set by onUpdatingPhoto and cleared by the avatar receiver; while set, the header is not
	 * redrawn and loaded data does not hide the loading screen.
	 */
	private boolean mUpdatingProfilePhoto = false;
	
	public void onUpdatingPhoto() {
		mUpdatingProfilePhoto = true;
	}
	
	/**
	 * Lays out the profile from the current user.
	 */
	private void refreshUserProfile() {
		
		// A null user leaves the screen untouched, including its initial zero alpha.
		if(user != null){
			
			/**
			 * User profile
			 */
			if(!mUpdatingProfilePhoto)
				mHeader.layoutStub(user);
			
			// The tip picker is not rebuilt while the user is editing, so a background refresh
			// does not discard an in-progress choice.
			if(user.customer != null) {
				if(!mEditingTip)  {
					fillTipSpinner(user.customer.defaultTip);
				}
			}
			
			/**
			 * Payment
			 */
			vPayment.layoutStub(user);
			
			/**
			 * Credit
			 */
			if (!vCredits.isAddingCredits() && !vCredits.isProcessingAddCredits()) {
				vCredits.layoutStub(user);
			}
			
			
			String version = getCodeVersion();
			
			if (!TextUtils.isEmpty(version)) {
				vVersion.setVisibility(View.VISIBLE);
				vVersion.setText(version);
			} else {
				vVersion.setVisibility(View.GONE);
			}
			
			if (user.customer != null && user.customer.offer != null && !TextUtils.isEmpty(user.customer.offer.mHeadline)) {
				vInvite.setLabel(user.customer.offer.mHeadline);
			}
			
			/**
			 * Blocked / suspended customer
			 */
			if(user.customer != null && user.customer.isBlockedOrSuspended()) {
				vInvite.setVisibility(View.GONE);
				vEdit.setVisibility(View.GONE);
				vPayment.hideEditing();
			}
			
			vBase.setAlpha(1f);
			
		}
	}
	
	/**
	 * Index of the last confirmed tip in the picker, set by fillTipSpinner and by the done button.
	 */
	private int 	mDefaultItemPos;
	
	public void resetTipDisplay() {
		
		// Restores the confirmed tip to both the row text and the picker, then switches back to
		// child 0 with the fade animations.
		final String selected = (String) profileDefaultTipPicker.getItemAtPosition( mDefaultItemPos );
		vTip.setDescription( getFormattedTip( selected ) );
		
		profileDefaultTipPicker.setSelection( mDefaultItemPos );
		
		vTipSwitcher.setInAnimation(mEditingInAnimation);
		vTipSwitcher.setOutAnimation(mEditingOutAnimation);

		animateTipSelector(0);
		mEditingTip = false;
		
	}
	
	/**
	 * Fills the tip picker and selects the given default tip.
	 * 
	 * @param defaultTip the tip to prefill in this picker
	 */
	private void fillTipSpinner(double defaultTip) {
		Activity activity = getActivity();
		if (activity != null) {
			mProfileDefaultTipAdapter = new ArrayAdapter<CharSequence>(activity, R.layout.simple_spinner_center, getResources().getStringArray(R.array.default_tip_items));
			profileDefaultTipPicker.setAdapter( mProfileDefaultTipAdapter );
			String percentReadable = Integer.toString((int) Math.round(defaultTip * 100f));
			// Clears any item-selected listener before selecting programmatically.
			profileDefaultTipPicker.setOnItemSelectedListener(null);
			for(int i = 0 ; i < mProfileDefaultTipAdapter.getCount() ; i++) {
				CharSequence percentVal = mProfileDefaultTipAdapter.getItem(i);
				CharSequence item = extractPercentNumeric(percentVal);
				if(item.toString().equals(percentReadable)) {
					mDefaultItemPos = i;
					profileDefaultTipPicker.setSelection(i);
					vTip.setDescription(getFormattedTip(percentVal.toString()));
				}
			}
		}
	}
	
	private boolean mTipAnimating;
	
	/**
	 * Child 1 shows the picker and adds the dim overlays around the switcher, allowing for
	 * dividers; child 0 hides them. The touch-blocking flag is cleared by a runnable 300 ms later.
	 */
	private void animateTipSelector(int showPos) {
		mTipAnimating  = true;
		vTipSwitcher.setDisplayedChild(showPos);
		new Handler().postDelayed(mTipAnimationFinshedRunnable, 300);
		if(showPos > 0) {
			showShadowOverlay(vTipSwitcher, 0, true);
		}
		else {
			hideShadowOverlay();
		}
	}
	
	private Runnable mTipAnimationFinshedRunnable = new Runnable() {
		
		@Override
		public void run() {
			
			mTipAnimating = false;
		}
	};
	
	/**
	 * Adds each ancestor's Y to the view's own Y, stopping before the overlay interceptor or
	 * before the root view, so the result is the view's offset inside that container. Note the
	 * loop also stops at the first parent that is not a View.
	 */
	public float getRealY(View v, boolean stopAtOverlayInterceptor) {
		float realY = v.getY();
		ViewParent parent = v.getParent();
		while(parent != null && parent instanceof View) {
			if((stopAtOverlayInterceptor && parent.equals(mOverlayInterceptor)) || (!stopAtOverlayInterceptor && parent.equals(vBase))){
				break;
			}
			realY += ((View) parent).getY();
			parent = parent.getParent();
		}
		return realY;
	}
	
	/**
	 * Vertical bounds use the offset from getRealY minus the scroll view's scroll when asked;
	 * horizontal bounds use the view's X relative to its direct parent.
	 */
	public boolean isTouchOnView(MotionEvent event, View v, boolean accountForScrollView) {
		float realY = getRealY(v, true);
		int scrollY = (accountForScrollView)?mScrollView.getScrollY():0;
		realY = realY - scrollY;
		return (event.getX() >= v.getX() && event.getX() <= (v.getX() + v.getWidth()) && 
				event.getY() >= (v.getScrollY() + realY) && event.getY() <= (realY + v.getHeight() + v.getScrollY()));
	}


	/**
	 * Sizes the top overlay to end just above the target and the bottom overlay to start just
	 * below it, then fades both to 0.6 alpha. Example: root height 1000, target at Y 400, scroll
	 * 100, offset 0, height 200, divider 2 gives a target top of 300, top overlay 298 and bottom
	 * overlay 1000 - 300 - 200 - 2 = 498.
	 */
	public void showShadowOverlay(View viewToCover, int yOffset, boolean considerDividers) {
		yOffset = yOffset - mScrollView.getScrollY();
		int dividerSize = (considerDividers)?getResources().getDimensionPixelSize(R.dimen.cover_dashed_line_thickness):0;
		ViewGroup.LayoutParams params = mTopShadowOverlay.getLayoutParams();
		
		int objectYFromTop = (int) getRealY(viewToCover, false);
		objectYFromTop = objectYFromTop + yOffset;
		
		if(params != null) {
			params.height = objectYFromTop - dividerSize;
			mTopShadowOverlay.setLayoutParams(params);
		}
		params = mBottomShadowOverlay.getLayoutParams();
		if(params != null) {
			params.height = vBase.getHeight() - objectYFromTop - viewToCover.getHeight() - dividerSize;
			mBottomShadowOverlay.setLayoutParams(params);
		}
		mTopShadowOverlay.animate().alpha(0.6f);
		mBottomShadowOverlay.animate().alpha(0.6f);
	}
	
	public void hideShadowOverlay() {
		mTopShadowOverlay.animate().alpha(0);
		mBottomShadowOverlay.animate().alpha(0);
	}

	/**
	 * Takes the first two characters, so each tip label must be at least two characters long:
	 * "15%" gives "15".
	 */
	private CharSequence extractPercentNumeric(CharSequence percentVal) {
		return (percentVal).subSequence(0, 2);
	}
	
	public String getFormattedCredits(double credits) {
		// Always two decimals: 12.5 becomes "$12.50".
		return "$" + new DecimalFormat("0.00").format(credits);
	}
	
	public String getFormattedTip(String tip) {
		
		return tip;
	}
	
	/**
	 * Returns null when the application has no version string, which makes refreshUserProfile hide
	 * the version text.
	 */
	public String getCodeVersion() {
		String version = null;
		String codeVersion = getCoverApplication().appVersion;
		if (!TextUtils.isEmpty(codeVersion)) {
			version = getString(R.string.code_version) + " " + codeVersion;
		}
		return version;
	} 
	
	/**
	 * Request code shared by the logout dialog launch and onActivityResult.
	 */
	private final static int LOG_OUT_REQUEST_CODE = 987;
	
	// Avatar upload completion listener
	private class AvatarUploadCompletedReceiver extends DelayedBroadcastReceiver {
		@Override
		public void onReceiveDelayed(Context context, Intent intent) {
			// Upload finished: header redraws are allowed again and the loading screen is hidden.
			mUpdatingProfilePhoto = false;
			showLoadingScreen(false);
		}
		
		@Override
		public IntentFilter createFilter() {
			return new IntentFilter("USER_AVATAR_UPDATED");
		}
	}
	
	private AvatarUploadCompletedReceiver avatarUploadCompletedReceiver = new AvatarUploadCompletedReceiver();
	
	// Credits added completion listener
	private class AddCreditReceiver extends DelayedBroadcastReceiver {
		@Override
		public void onReceiveDelayed(Context context, Intent intent) {
			// The user is reloaded from the cache only on success; the credits stub is redrawn and
			// told the outcome either way.
			boolean wasSuccessful = CoverOperation.wasSuccessful(intent);
			String errorMessage = CoverOperation.getErrorMessage(intent);
			
			if (wasSuccessful) {
				user = NetworkCalls.getUserInfoFromCache();
			} 
			vCredits.layoutStub(user);
			vCredits.onCreditsAdded(wasSuccessful, errorMessage);
		}
		
		@Override
		public IntentFilter createFilter() {
			return new IntentFilter("USER_CREDIT_ADDED");
		}
	}
	private AddCreditReceiver addCreditReceiver = new AddCreditReceiver();

	@Override
	public Loader<User> onCreateLoader(int id, Bundle args) {
		return new UserProfileLoader(getActivity());
	}
	
	@Override
	public void onLoadFinished(Loader<User> loader, User data) {
		// While a photo upload is in progress the loading screen stays up; the avatar receiver
		// hides it later.
		if(!mUpdatingProfilePhoto)
			showLoadingScreen(false);
		user = data;
		refreshUserProfile();
	}

	@Override
	public void onLoaderReset(Loader<User> loader) {
		// do nothing
	}
	
}
