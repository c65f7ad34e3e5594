/*
 * Trampoline activity for incoming link URIs, which finishes itself once another screen covers it.
 * onCreate hands the intent's URI to processURI. Links on the email host are sent to
 * ResolveRedirectOperation. The resolved URL comes back through a delayed broadcast and is either
 * routed again or opened with ACTION_VIEW. Every other URI is routed by its first path segment, in
 * processURL and then deepLink, to a handler that builds a list of intents. startIntentStack
 * launches that list as a task stack, usually with RestaurantDisplayActivity at the bottom. Any
 * handler that reports false makes processURI fall back to resumeApp.
 */
package com.beldabex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.beldabex.android.data.Reservation;
import com.beldabex.android.dataops.CoverOperation;
import com.beldabex.android.dataops.OperationDispatch;
import com.beldabex.android.dataops.ResolveRedirectOperation;
import com.beldabex.android.fragments.AbstractBaseFragment;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.receivers.DelayedBroadcastReceiver;
import com.beldabex.android.utils.TrackingUtils;

import java.util.ArrayList;
import java.util.List;

public class DeepLinkDirector extends AbstractBaseCoverActivity {

	@Override
	public int getLayoutResourceID() {
		return R.layout.delegate;
	}

	@Override
	public AbstractBaseFragment onCreateFragment() {
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no intent or no data URI there is nothing to route, so the activity closes at once.
		if (getIntent() != null && getIntent().getData() != null) {

			setSessionSource(SessionSource.DEEP_LINK);
			final boolean wasFound = processURI(DeepLinkDirector.this, getIntent().getData());
			
			// processURI returns false only on the email-host path. There the activity must stay
			// alive to show the loading screen and receive the redirect broadcast. It is closed
			// later by the receiver on failure, or by onStop once the next screen covers it.
			if (wasFound) {
				finish();
			}
		} else {
			finish();
		}
	}

	/**
	 * Finishing on every stop keeps this trampoline out of the back stack after it has launched
	 * its target.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		finish();
	}

	/**
	 * Returns true when the caller may finish the activity now. It returns false only while an
	 * email-host redirect is still being resolved asynchronously.
	 */
	private static boolean processURI(final Context context, Uri data) {

		boolean wasFound = false;
		
		// The email-host branch needs an AbstractBaseCoverActivity for its loading screen and
		// delayed receiver. Any other context falls through to path routing.
		if ("email.linkhub.example".equals(data.getHost())
				&& context instanceof AbstractBaseCoverActivity) {
			
			final AbstractBaseCoverActivity activity = (AbstractBaseCoverActivity) context;
			activity.showLoadingScreen(true, false);

			// Register for response to request
			activity.addDelayedBroadcastReceiver(new DelayedBroadcastReceiver() {

				@Override
				public void onReceiveDelayed(Context context, Intent data) {

					// A failed operation or an empty resolved URL falls through to finish the
					// activity.
					if (CoverOperation.wasSuccessful(data)) {

						String resolved = data.getStringExtra("EXTRA_RESOLVED_URL");

						if (!TextUtils.isEmpty(resolved)) {
							Uri resolvedURI = Uri.parse(resolved);
							// A resolved app-link URI re-enters processURI with the receiver's
							// context, so a link resolving to app.linkhub.example/merchant/12
							// opens the merchant screen. Any other host is handed to whatever app
							// views that URI.
							if ("app.linkhub.example".equals(resolvedURI.getHost())) {
								processURI(context, resolvedURI);
							} else {
								activity.startActivity(new Intent(Intent.ACTION_VIEW, resolvedURI));
							}
							// Skips finish here; onStop closes the activity once the launched
							// screen covers it.
							return;
						}

					}

					activity.finish();

				}

				@Override
				public IntentFilter createFilter() {
					return new IntentFilter("URL_REDIRECT_RESOLVED");
				}

			});
			
			// The receiver is registered before the operation is dispatched, so the
			// URL_REDIRECT_RESOLVED result cannot arrive unheard.
			OperationDispatch.runOperation(new ResolveRedirectOperation(
					context, data.toString()));
		} else {
			
			final List<String> pathSegments = data.getPathSegments();
			
			// A null segment list counts as handled, so the activity just closes.
			if (pathSegments == null) {
				wasFound = true;
			} else {

				if (context instanceof Activity) {
					Activity activity = (Activity)context;
					// Zero transitions are set before and after routing so the hop through this
					// activity shows no animation.
					activity.overridePendingTransition(0, 0);
				}
				
				wasFound = processURL(context, pathSegments, data);
				
				// An unhandled link, such as deepLink on a signed-out session, opens the normal
				// start screen instead. The result is then forced to true so the director
				// finishes.
				if (!wasFound) {
					resumeApp(context);
				}
				
				if (context instanceof Activity) {
					Activity activity = (Activity)context;
					activity.overridePendingTransition(0, 0);
				}
				
				wasFound = true;
			}
		}
		
		return wasFound;
	}

	private static boolean processURL(final Context context, List<String> pathSegments, Uri data) {

		boolean wasFound = false;
		
		if (!pathSegments.isEmpty()) {

			final String firstSegment = pathSegments.get(0);

			// For ["join","42"] the trimmed list is ["42"].
			final List<String> remainingPathSegments = trimPathSegments(pathSegments);

			if ("redirect".equals(firstSegment)) {
				wasFound = redirectToURL(context, data);
			} else if ("verify".equals(firstSegment)) {
				wasFound = confirmPhoneNumber(context, remainingPathSegments);
			} else if ("verify_email".equals(firstSegment)) {
				wasFound = confirmEmail(context, data);
			} else if ("join".equals(firstSegment)) {
				wasFound = joinReservation(context, remainingPathSegments);
			} else {
				wasFound = deepLink(context, pathSegments, data);
			}
			
		} else {
			wasFound = true;
		}

		return wasFound;
	}
	
	/**
	 * A missing url query parameter yields null, which the string overload treats as empty and
	 * reports false.
	 */
	public static boolean redirectToURL(final Context context, Uri data) {
		
		final String target = data.getQueryParameter("url");
		return redirectToURL(context, target);
	}
	
	public static boolean redirectToURL(final Context context, String target) {
		
		final boolean wasFound;
		
		if (!TextUtils.isEmpty(target)) {

			if (!target.startsWith("http")) {
				target = "http://" + target;
			}
			
			final Uri targetURI = Uri.parse(target);
			if ("app.linkhub.example".equals(targetURI.getHost())) {
				// The nested processURI result is ignored. Any non-empty target reports true.
				processURI(context, targetURI);
			} else {
				
				Intent goToMarket = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				goToMarket.setData(targetURI);
				context.startActivity(goToMarket);
			}
			
			wasFound = true;
		} else {
			wasFound = false;
		}
		
		return wasFound;
	}
	
	/**
	 * Handled only for a signed-out user while the onboarding phone confirmation screen exists.
	 * For /verify/123456 the code "123456" goes to its validate method.
	 */
	public static boolean confirmPhoneNumber(final Context context, List<String> pathSegments) {

		boolean wasFound = false;
		
		if (!pathSegments.isEmpty()) {
			if (!NetworkCalls.isAuthenticated(context)) {
				if(OnboardingPhoneConfirmationActivity.exists()) {
					final String confirmationCode = pathSegments.get(0);
					
					if (!TextUtils.isEmpty(confirmationCode)) {
						OnboardingPhoneConfirmationActivity.validate(context,
								confirmationCode);
						wasFound = true;
					}
				}
			}
		}
		
		return wasFound;
	}
	
	/**
	 * Handled only for a signed-out user, and only when both email_address and token are
	 * non-empty.
	 */
	public static boolean confirmEmail(final Context context, Uri data) {

		boolean wasFound = false;
		
		if (!NetworkCalls.isAuthenticated(context)) {
			
		
			final String emailAddress = Uri.decode(data.getQueryParameter("email_address"));
			final String token = data.getQueryParameter("token");
			
			if (!TextUtils.isEmpty(emailAddress) && !TextUtils.isEmpty(token)) {
				OnboardingPhoneOutdatedActivity.callMe(context, emailAddress, token);
				wasFound = true;
			}
		}
		
		return wasFound;
	}
	
	/**
	 * Needs a signed-in user. For /join/42 the segment "42" is parsed, and a non-numeric segment
	 * is logged and reported as unhandled.
	 */
	public static boolean joinReservation(final Context context, List<String> pathSegments) {

		boolean wasFound = false;
		
		if (!pathSegments.isEmpty()) {
			if (NetworkCalls.isAuthenticated(context)) {
				
				final String reservationIDString = pathSegments.get(0);
				
				if (!TextUtils.isEmpty(reservationIDString)) {
					try {
						int reservationID = Integer.parseInt(reservationIDString);
						wasFound = joinReservation(context, reservationID);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					
				}
				
			}
		}
		
		return wasFound;
	}
	
	
	public static boolean joinReservation(final Context context, int reservationID) {

		final boolean wasFound;
		
        // Only positive ids are accepted here, so 0 is rejected, unlike the merchant and
        // reservation handlers, which accept it.
        if (reservationID > 0) {
        	
        	// The merchant screen sits below the target in the back stack.
        	List<Intent> intentStack = buildMerchantBaseIntentStack(context);

        	final Intent joinReservation = new Intent(context, JoinReservationCreditCardCheckActivity.class)
    			.putExtra("RESERVATION_ID", reservationID)
    			.putExtra("EXTRA_HEADER_TEXT", context.getString(R.string.join_reservation_action));

	        intentStack.add(joinReservation);
	        
            startIntentStack(context, intentStack);
            
            wasFound = true;
        } else {
        	wasFound = false;
        }
		
		return wasFound;
	}	
	
	/**
	 * Needs a signed-in user. An unknown keyword or a signed-out session returns false, which
	 * makes processURI call resumeApp.
	 */
	public static boolean deepLink(final Context context, List<String> pathSegments, Uri data) {

		boolean wasFound = false;
		
		if (!pathSegments.isEmpty()) {

			if (NetworkCalls.isAuthenticated(context)) {
			
				final String firstSegment = pathSegments.get(0);
				
				final List<String> remainingPathSegments = trimPathSegments(pathSegments);

				if ("merchant".equals(firstSegment)) {
					wasFound = linkToMerchant(context, remainingPathSegments, data);
				} else if ("meal".equals(firstSegment)) {
					wasFound = linkToReservation(context, remainingPathSegments);
				} else if ("profile".equals(firstSegment)) {
					wasFound = linkToUser(context, data.getQueryParameter("action"));
				} else if ("payment".equals(firstSegment)) {
					wasFound = linkToCreditCardManagement(context);
				} else if ("notifications".equals(firstSegment)) {
					wasFound = linkToNotificationMangement(context);
				} else if ("invite".equals(firstSegment)) {
					wasFound = linkToInvite(context);
				} else if ("promo".equals(firstSegment)) {
					wasFound = linkToPromo(context, data);
				}
			}
		}

		return wasFound;
	}
	
	/**
	 * For /merchant/7/details?action=x this opens merchant 7 with the details dialog flag set and
	 * action "x". A second segment other than "details" is ignored, and a missing action is passed
	 * as null.
	 */
	public static boolean linkToMerchant(final Context context, List<String> pathSegments, Uri data) {

		boolean wasFound = false;
		
		if (!pathSegments.isEmpty()) {
			
			final String merchantIDString = pathSegments.get(0);

			try {
				int merchantID = Integer.parseInt(merchantIDString);
				
				boolean shouldShowDetails = false;
				String action = data.getQueryParameter("action");
				
				
				if (pathSegments.size() >= 2) {

					final String merchantAction = pathSegments.get(1);
					if ("details".equals(merchantAction)) {
						shouldShowDetails = true;
					} 
					
				}
				
				wasFound = linkToMerchant(context, merchantID, shouldShowDetails, action);
					
			} catch(NumberFormatException e) {
				e.printStackTrace();
			}
				
		}
		
		return wasFound;
	}
	
	public static boolean linkToMerchant(Context context, int merchantID, boolean shouldShowDetails, String action) {
		
		final boolean wasFound;
		
		// Negative ids are rejected; 0 and above open a one-item stack with the merchant screen
		// alone.
		if (merchantID < 0) {
			wasFound = false;
		} else {
		
			Intent merchant = buildMerchantBaseIntent(context, merchantID);
			merchant.putExtra("SHOW_DETAILS_DIALOG", shouldShowDetails);
			merchant.putExtra("ACTION", action);
			merchant.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			
			List<Intent> intentStack = new ArrayList<Intent>();
			intentStack.add(merchant);
			
			startIntentStack(context, intentStack);
			
			wasFound = true;
		}
		
		return wasFound;
	}
	
	public static boolean linkToReservation(final Context context, List<String> pathSegments) {

		boolean wasFound = false;
		
		if (!pathSegments.isEmpty()) {
			
			// The first segment is parsed as a reservation id, despite the variable's name.
			final String merchantIDString = pathSegments.get(0);

			try {
				int reservationID = Integer.parseInt(merchantIDString);
				wasFound = linkToReservation(context, reservationID);
			} catch(NumberFormatException e) {
				e.printStackTrace();
			}
				
		}
		
		return wasFound;
	}	
	
	public static boolean linkToReservation(Context context, int reservationID) {
		// -1 means the restaurant is unknown, which the three-argument overload then looks up.
		return linkToReservation(context, reservationID, -1);
	}
	
	public static boolean linkToReservation(Context context, int reservationID, int restaurantID) {

		final boolean wasFound;
		
        if (reservationID < 0) {
        	wasFound = false;
        } else {
			// With no restaurant given, the cached reservation supplies one. If the cache has
			// none, the id stays negative, the base intent carries no RESTAURANT_ID, and the
			// detail intent carries -1.
			if (restaurantID < 0) {
				final Reservation reservation = NetworkCalls.getReservationFromCache(reservationID);
				if (reservation != null && reservation.restaurant != null && reservation.restaurant.identifier != null) {
					restaurantID = reservation.restaurant.identifier;

				}
			}

        	List<Intent> intentStack = buildMerchantBaseIntentStack(context, restaurantID);

        	final Intent reservation = new Intent(context, ReservationDetailActivity.class)
    			.putExtra("RESERVATION_ID", reservationID)
                .putExtra("RESTAURANT_ID", restaurantID)
    			.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

	        intentStack.add(reservation);
	        
            startIntentStack(context, intentStack);
            
            wasFound = true;
        }
		
		return wasFound;
	}
	
	/**
	 * Always reports true. The action query value, which may be null, is forwarded as
	 * EXTRA_ACTION.
	 */
	public static boolean linkToUser(final Context context, String action) {

		List<Intent> intentStack = buildMerchantBaseIntentStack(context);

		final Intent user = new Intent(context, UserProfileActivity.class);
        user.putExtra("EXTRA_ACTION", action);
        user.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intentStack.add(user);
        
        startIntentStack(context, intentStack);

		return true;
	}

	/**
	 * Back from card management returns to the profile screen and then to the merchant screen.
	 */
	public static boolean linkToCreditCardManagement(final Context context) {

		List<Intent> intentStack = buildMerchantBaseIntentStack(context);
		
		final Intent user = new Intent(context, UserProfileActivity.class)
			.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intentStack.add(user);

		final Intent cardManagment = new Intent(context, CreditCardManagementActivity.class)
		.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intentStack.add(cardManagment);
		
        startIntentStack(context, intentStack);

		return true;
	}
	
	public static boolean linkToNotificationMangement(final Context context) {

		List<Intent> intentStack = buildMerchantBaseIntentStack(context);
		
		final Intent user = new Intent(context, UserProfileActivity.class)
			.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intentStack.add(user);

		final Intent notification = new Intent(context, UserNotificationControlsActivity.class)
		.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intentStack.add(notification);
		
        startIntentStack(context, intentStack);

		return true;
	}
	
	public static boolean linkToInvite(final Context context) {

		List<Intent> intentStack = buildMerchantBaseIntentStack(context);

		final Intent user = new Intent(context, UserProfileActivity.class)
			.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intentStack.add(user);

		// The share is recorded with source "deep_link" before the screens start.
		TrackingUtils.sharingPromo("deep_link");
		final Intent invite = new Intent(context, ShareActivity.class)
				.putExtra("source", "deep_link")
				.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intentStack.add(invite);
		
        startIntentStack(context, intentStack);

		return true;
	}
	
	public static boolean linkToPromo(final Context context, Uri data) {

		boolean wasFound = false;
		
		final String type = data.getQueryParameter("type");
		
		// Only type=float is handled. Any other or missing type returns false, so processURI falls
		// back to resumeApp.
		if ("float".equals(type)) {
			
			List<Intent> intentStack = buildMerchantBaseIntentStack(context);
			final Intent floatexplainer = new Intent(context, FloatExplainerDialogActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			
			intentStack.add(floatexplainer);
			
			startIntentStack(context, intentStack);
			
			TrackingUtils.promotionFloat("deep_link");
			
			wasFound = true;
		}

		return wasFound;
	}
	

	/**
	 * Drops the first segment. The subList is a view over the caller's list, and a null or empty
	 * input gives a new empty list.
	 */
	private static List<String> trimPathSegments(List<String> pathSegments) {
		final List<String> remainingPathSegments;
		
		if (pathSegments == null || pathSegments.size() < 1) {
			remainingPathSegments = new ArrayList<String>();
		} else {
			remainingPathSegments = pathSegments.subList(1, pathSegments.size());
		}

		return remainingPathSegments;
	}
	
	/**
	 * Uses the last seen restaurant from the data cache as the base screen's restaurant.
	 */
	public static List<Intent> buildMerchantBaseIntentStack(Context context) {

		return buildMerchantBaseIntentStack(context, NetworkCalls.getDataCache().getLastSeenRestaurant());
	}
	
	public static List<Intent> buildMerchantBaseIntentStack(Context context, int restaurantID) {
		
		List<Intent> intentStack = new ArrayList<Intent>();
		
        final Intent merchantList = buildMerchantBaseIntent(context, restaurantID)
        	.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        
		intentStack.add(merchantList);
		
		return intentStack;
	}
	
	/**
	 * NEW_TASK with CLEAR_TOP makes this intent the root of the launched stack. A negative
	 * restaurantID leaves out the RESTAURANT_ID extra.
	 */
	public static Intent buildMerchantBaseIntent(Context context, int restaurantID) {

        final Intent merchantList = new Intent(context, RestaurantDisplayActivity.class)
        	.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        
        merchantList.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        if (restaurantID >= 0) {
        	merchantList.putExtra("RESTAURANT_ID", restaurantID);
        }
        
        return merchantList;
	}
    
	/**
	 * The first intent is the bottom of the back stack and the last one is shown. Every caller in
	 * this class passes at least one intent, and a null list falls back to resumeApp.
	 */
	public static void startIntentStack(final Context context, List<Intent> intentStack) {
		if (intentStack != null) {
			
			TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
			
			int stackCount = intentStack.size();
			for (int index = 0; index < stackCount; index++) {
				
				Intent intentStackItem = intentStack.get(index);

				if (index == stackCount - 1) {
					intentStackItem.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				}
				
				taskStackBuilder.addNextIntent(intentStackItem);
			}
			
			taskStackBuilder.startActivities();
            
        } else {
        	resumeApp(context);
        }
	}
	
	/**
	 * Launches the start screen as a launcher would. NEW_TASK lets this work from a non-activity
	 * context.
	 */
	public static void resumeApp(final Context context) {
		
		context.startActivity(new Intent(context, DispatchStartActivity.class)
        	.setAction(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
	}
}
