/*
 * Tests the profile screen and the screens it opens, each test starting signed in as the seeded
 * customer. Results are checked in the customer record on the local server. Screens are built one
 * at a time from the intent the previous one started, and results are handed back by hand through
 * receiveResult. A flow like photo picking is therefore chained profile → select → library → crop
 * and then back in reverse. Helpers at the end find views by id or text and type one character at
 * a time. They also supply a media-store provider that returns one file path.
 */
package com.beldabex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.TextView;

import com.beldabex.android.dataops.OperationDispatch;
import com.beldabex.android.dataops.UserCreditCardDeactivateOperation;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.ui.views.CoverSwitch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The profile screen and what it leads to. */
public class ProfileJobsTest extends AppTestBase {

	/**
	 * Runs before every test, so each screen here loads the seeded customer's account.
	 */
	@Before
	public void startSignedInAsAnn() {
		signInAsAnn();
	}

	@Test
	public void theProfileReachedFromTheRestaurantScreenShowsNameCardTipAndCredits() {
		// The restaurant screen is opened at the first seeded restaurant's location.
		moveTo(AT_101_LATITUDE, AT_101_LONGITUDE);
		RestaurantDisplayActivity restaurants = Robolectric.buildActivity(RestaurantDisplayActivity.class).setup().get();
		shadowOf(restaurants).clickMenuItem(R.id.menu_profile);
		// Built from the intent the menu item started, as the app would open it.
		UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, nextStarted(UserProfileActivity.class)).setup().get();
		idleUntil(() -> text(profile, R.id.user_name).length() > 0);
		assertEquals("Ann Lee", text(profile, R.id.user_name));
		// The card row ends with the default card's last four digits.
		assertTrue(rowDescription(profile, R.id.user_credit_cards_manager_stub).endsWith("4242"));
		assertEquals("$0.00", rowDescription(profile, R.id.user_credits_row));
		assertTrue(rowDescription(profile, R.id.fragment_user_profile_tip).startsWith("18"));
	}

	@Test
	public void cardsAreAddedMadeDefaultAndRemoved() throws Exception {
		UserProfileActivity profile = openProfile();
		profile.findViewById(R.id.user_credit_cards_manager_stub).performClick();
		ActivityController<CreditCardManagementActivity> management = Robolectric.buildActivity(CreditCardManagementActivity.class,
				nextStarted(CreditCardManagementActivity.class)).setup();

		management.get().findViewById(R.id.credit_card_add).performClick();
		CreditCardAddActivity add = Robolectric.buildActivity(CreditCardAddActivity.class, nextStarted(CreditCardAddActivity.class)).setup().get();
		// Typed one character at a time so each field reacts as to keystrokes. The card is
		// submitted with no button tap once the last field is filled.
		type(add, R.id.card_num, "5555555555554444");
		// The expiry is typed as MMYY, 11/31.
		type(add, R.id.expiration, "1131");
		type(add, R.id.security_code, "123");
		type(add, R.id.zip_code, "10003");
		// A new card becomes the default.
		idleUntil(() -> customer(ANN_TOKEN).getJSONArray("credit_cards").length() == 2);
		assertEquals("4444", customer(ANN_TOKEN).getJSONObject("default_credit_card").getString("last_four"));

		// Stopping and restarting makes the management screen reload its list, now holding the
		// added card.
		management.pause().stop().restart().resume();
		ViewGroup cards = (ViewGroup) management.get().findViewById(R.id.user_credit_card_items);
		// Tapping a card's row makes that card the default on the server.
		cardRow(cards, "4242").performClick();
		idleUntil(() -> customer(ANN_TOKEN).getJSONObject("default_credit_card").getString("last_four").equals("4242"));

		// An undone removal keeps the card; a removal goes to the server when the screen is left
		// (or its undo time is up).
		cardRow(cards, "4444").findViewById(R.id.creditcardlistitem_delete).performClick();
		cardRow(cards, "4444").findViewById(R.id.undoButton).performClick();
		// Pausing counts as leaving the screen. The wait ends once no deactivate operation
		// remains, and the undone removal must leave both cards on the server.
		management.pause();
		idleUntil(() -> !OperationDispatch.hasOperationInstance(UserCreditCardDeactivateOperation.class));
		assertEquals(2, customer(ANN_TOKEN).getJSONArray("credit_cards").length());
		management.resume();
		cardRow(cards, "4444").findViewById(R.id.creditcardlistitem_delete).performClick();
		management.pause();
		// This removal is not undone, so pausing sends it and the server drops to one card.
		idleUntil(() -> customer(ANN_TOKEN).getJSONArray("credit_cards").length() == 1);
		assertEquals("4242", customer(ANN_TOKEN).getJSONArray("credit_cards").getJSONObject(0).getString("last_four"));
		// The paused screen, still in sight, no longer lists the removed card.
		assertEquals(1, cards.getChildCount());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPhotoPickedFromTheGalleryIsCroppedAndUploadedAsTheAvatar() throws Exception {
		UserProfileActivity profile = openProfile();
		File photo = new File(profile.getCacheDir(), "picked.jpg");
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// Static, and read by PhotoLibrary, which answers every media query with this file.
		PhotoLibrary.path = photo.getPath();
		Robolectric.buildContentProvider(PhotoLibrary.class).create(MediaStore.AUTHORITY);
		profile.findViewById(R.id.avatar_container).performClick();
		Intent selectIntent = nextStarted(UserProfilePhotoSelectActivity.class);
		UserProfilePhotoSelectActivity select = Robolectric.buildActivity(UserProfilePhotoSelectActivity.class, selectIntent).setup().get();

		select.findViewById(R.id.fragment_user_profile_photo_select_from_library).performClick();
		// The library picker's answer. Any media URI resolves through PhotoLibrary to the saved
		// file's path.
		shadowOf(select).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent cropIntent = nextStarted(PhotoScaleActivity.class);
		// The crop screen gets the picked file's path, which shows the URI was resolved through
		// the provider.
		assertEquals(photo.getPath(), cropIntent.getStringExtra("EXTRA_IMAGE_PATH"));
		PhotoScaleActivity crop = Robolectric.buildActivity(PhotoScaleActivity.class, cropIntent).setup().get();
		// Save does nothing until the crop screen has decoded the photo.
		idleUntil(() -> {
			// Retried until the crop screen sets RESULT_OK. Null stands in the place of the
			// clicked view.
			crop.saveAvatar(null);
			return shadowOf(crop).getResultCode() == Activity.RESULT_OK;
		});
		// Results travel back up by hand, crop → select → profile, each paired with the intent
		// that started its screen.
		shadowOf(select).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
		shadowOf(profile).receiveResult(selectIntent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
		// The server names the avatar only once the form upload holds the file.
		idleUntil(() -> !customer(ANN_TOKEN).isNull("avatar_url"));
	}

	@Test
	public void aCameraResultWithoutAPhotoShowsAnError() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		UserProfilePhotoSelectActivity select = Robolectric.buildActivity(UserProfilePhotoSelectActivity.class).setup().get();
		select.findViewById(R.id.fragment_user_profile_photo_select_from_camera).performClick();
		// The camera wrote no photo and hands back none.
		shadowOf(select).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().putExtra("data", (Bitmap) null));
		// RESULT_OK without a bitmap still counts as a failure and shows the generic unknown
		// error.
		assertEquals(select.getString(R.string.error_unknown), text(select, R.id.pwcErrorMessage));
	}

	@Test
	public void aNewEmailIsSavedButATakenOrMalformedOneIsRefused() throws Exception {
		UserProfileActivity profile = openProfile();
		ArrayList<View> editAction = new ArrayList<View>();
		// The edit action is found by its text, searching only within the action bar.
		profile.findViewById(R.id.fragment_user_profile_action_bar).findViewsWithText(editAction,
				profile.getString(R.string.action_edit), View.FIND_VIEWS_WITH_TEXT);
		editAction.get(0).performClick();
		Intent editing = nextStarted(UserProfileEditActivity.class);
		// Turned, then Done with the email as it was: nothing to save, so the screen just closes.
		UserProfileEditActivity turned = Robolectric.buildActivity(UserProfileEditActivity.class, editing).setup().recreate().get();
		saveEmail(turned, "ann.lee@example.com");
		// With the email unchanged, Done finishes the screen without saving anything.
		assertTrue(turned.isFinishing());
		UserProfileEditActivity edit = Robolectric.buildActivity(UserProfileEditActivity.class, editing).setup().get();

		saveEmail(edit, "ben.ortiz@example.com");
		// The taken address is refused by the server, so the error appears only after its reply.
		idleUntil(() -> edit.getString(R.string.activity_register_error_email_taken).equals(errorText(edit)));
		saveEmail(edit, "ann.lee@");
		// The malformed address is caught on the device, so the error is set without waiting.
		assertEquals(edit.getString(R.string.activity_register_error_email), errorText(edit));
		// Done on the keyboard keeps the error in sight, slid down over the field.
		EditText email = (EditText) edit.findViewById(R.id.fragment_user_profile_edit_email).findViewById(R.id.text_editor);
		email.setText("ann.lee@");
		email.onEditorAction(EditorInfo.IME_ACTION_DONE);
		settle();
		// A translation of 0 means the error has slid fully into view over the field.
		assertEquals(0, edit.findViewById(R.id.validated_edit_error).getTranslationY(), 0);
		// The server still holds the original address, since neither refused value was saved.
		assertEquals("ann.lee@example.com", customer(ANN_TOKEN).getString("email_address"));
		assertFalse(edit.isFinishing());

		saveEmail(edit, "ann@example.org");
		// A valid, unused address is saved and the screen then closes.
		idleUntil(edit::isFinishing);
		assertEquals("ann@example.org", customer(ANN_TOKEN).getString("email_address"));
	}

	@Test
	public void theDefaultTipIsSetFromThePicker() throws Exception {
		UserProfileActivity profile = openProfile();
		profile.findViewById(R.id.fragment_user_profile_tip).performClick();
		Gallery picker = (Gallery) profile.findViewById(R.id.fragment_user_profile_tip_picker);
		// Stays -1 if no entry starts with 20. The last matching index wins.
		int twenty = -1;
		for (int i = 0; i < picker.getCount(); i++) {
			twenty = picker.getItemAtPosition(i).toString().startsWith("20") ? i : twenty;
		}
		picker.setSelection(twenty);
		profile.findViewById(R.id.fragment_user_profile_tip_done).performClick();
		// The 20 percent tip is stored as the fraction 0.20.
		idleUntil(() -> customer(ANN_TOKEN).getDouble("default_tip") == 0.20);
	}

	@Test
	public void aGoodCreditCodeAddsCreditAndABadOneShowsTheInvalidCodeError() throws Exception {
		UserProfileActivity profile = openProfile();
		// redeem confirms the code and lets 200 ms of looper time pass, so the extra tap below
		// lands while that request is outstanding.
		redeem(profile, "WELCOME10");
		// A second quick tap sends no second redemption.
		profile.findViewById(R.id.user_credits_code_confirm).performClick();
		idleUntil(() -> rowDescription(profile, R.id.user_credits_row).equals("$10.00"));
		// The row comes back once the success check has played.
		runUntil(() -> profile.findViewById(R.id.user_credits_row).isShown());
		// No invalid-code error is shown after a good code.
		assertNotEquals(profile.getString(R.string.credit_add_invalid),
				text(profile.findViewById(R.id.user_credits_code_input), R.id.validated_edit_error_text));
		assertEquals(10.0, customer(ANN_TOKEN).getDouble("credit_amount"), 0.001);

		redeem(profile, "NOSUCHCODE");
		idleUntil(() -> profile.getString(R.string.credit_add_invalid).equals(
				text(profile.findViewById(R.id.user_credits_code_input), R.id.validated_edit_error_text)));
		// The unknown code adds nothing, so the credit stays at 10.
		assertEquals(10.0, customer(ANN_TOKEN).getDouble("credit_amount"), 0.001);
	}

	@Test
	public void theNotificationSwitchesReachTheServersPreferences() throws Exception {
		UserProfileActivity profile = openProfile();
		profile.findViewById(R.id.fragment_user_profile_notifications).performClick();
		UserNotificationControlsActivity controls = Robolectric.buildActivity(UserNotificationControlsActivity.class,
				nextStarted(UserNotificationControlsActivity.class)).setup().get();
		// Collects the switches in layout order, so indexes 0–2 follow the order given in the
		// comment.
		List<CoverSwitch> switches = switches(controls.findViewById(R.id.fragment_user_notification_controls_container), new ArrayList<CoverSwitch>());
		// Geofencing, new restaurants, Zagat e-mails (vibration is local).
		switches.get(0).getChildAt(0).performClick();
		switches.get(1).getChildAt(0).performClick();
		switches.get(2).getChildAt(0).performClick();
		// Lets one second of main-looper time pass before the server is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		idleUntil(() -> {
			JSONObject preferences = customer(ANN_TOKEN).getJSONObject("preferences");
			// Each tap flipped one preference: the first two end false and the third ends true.
			return !preferences.getBoolean("location_tracking_enabled") && !preferences.getBoolean("notify_new_restaurants")
					&& preferences.getBoolean("zagat_email_opt_in");
		});
	}

	@Test
	public void helpWritesToSupportAndLogoutForgetsTheUserAndReturnsToTheIntro() {
		UserProfileActivity profile = openProfile();
		profile.findViewById(R.id.fragment_user_profile_help).performClick();
		// Help starts a mailto intent to the support address, with a URI-encoded subject.
		Intent email = nextStarted();
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("mailto:" + profile.getString(R.string.cover_email) + "?subject=" + Uri.encode(profile.getString(R.string.email_subject)),
				email.getDataString());

		profile.findViewById(R.id.fragment_user_profile_log_out).performClick();
		Intent confirm = nextStarted(FullScreenDialogActivity.class);
		// Answers the logout confirmation dialog with OK.
		shadowOf(profile).receiveResult(confirm, Activity.RESULT_OK, new Intent());
		OnboardingWalkthroughActivity intro = Robolectric.buildActivity(OnboardingWalkthroughActivity.class,
				nextStarted(OnboardingWalkthroughActivity.class)).setup().get();
		// Logout finishes the profile, clears the saved token and drops the cached user info,
		// while the intro it opened keeps running.
		assertTrue(profile.isFinishing());
		assertNull(AppParams.getParams(context()).getToken());
		idleUntil(() -> !NetworkCalls.userInfoAvailable());
		assertFalse(intro.isFinishing());
	}

	// ------------------------------------------------------------ helpers

	private static UserProfileActivity openProfile() {
		UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
		// The null check covers the name view not being inflated yet. The length check waits for
		// the name to load.
		idleUntil(() -> profile.findViewById(R.id.user_name) != null && text(profile, R.id.user_name).length() > 0);
		return profile;
	}

	private static void redeem(UserProfileActivity profile, String code) {
		profile.findViewById(R.id.user_credits_row).performClick();
		((TextView) profile.findViewById(R.id.user_credits_code_input).findViewById(R.id.text_editor)).setText(code);
		profile.findViewById(R.id.user_credits_code_confirm).performClick();
		// Lets 200 ms of main-looper time pass so the request and its feedback begin before the
		// caller looks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	private static void saveEmail(UserProfileEditActivity edit, String email) {
		((EditText) edit.findViewById(R.id.fragment_user_profile_edit_email).findViewById(R.id.text_editor)).setText(email);
		ArrayList<View> done = new ArrayList<View>();
		// Done is found by its text across the whole window rather than by id.
		edit.getWindow().getDecorView().findViewsWithText(done,
				edit.getString(R.string.fragment_user_profile_edit_done), View.FIND_VIEWS_WITH_TEXT);
		done.get(0).performClick();
	}

	private static String errorText(Activity activity) {
		return text(activity.findViewById(R.id.fragment_user_profile_edit_email), R.id.validated_edit_error_text);
	}

	/**
	 * Depth-first, so found lists the switches in layout order. A CoverSwitch's own children are
	 * not searched.
	 */
	private static List<CoverSwitch> switches(View view, List<CoverSwitch> found) {
		if (view instanceof CoverSwitch) {
			found.add((CoverSwitch) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				switches(((ViewGroup) view).getChildAt(i), found);
			}
		}
		return found;
	}

	private static void type(Activity activity, int id, String text) {
		EditText field = (EditText) activity.findViewById(id);
		for (char key : text.toCharArray()) {
			// append adds each character at the end as a keystroke would. idle() between keys lets
			// each reaction run before the next key.
			field.append(String.valueOf(key));
			idle();
		}
	}

	private static String rowDescription(Activity activity, int rowId) {
		return text(activity.findViewById(rowId), R.id.vDescription);
	}

	/** The phone's media store, as it hands out the file of a picked image. */
	public static class PhotoLibrary extends ReadOnlyProvider {
		/**
		 * Static, so the test can set it before the provider instance exists, and every query
		 * returns it.
		 */
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// addRow needs one value per column, so only a one-column projection is served, and
			// its single value is the path.
			MatrixCursor images = new MatrixCursor(projection);
			images.addRow(new Object[] {path});
			return images;
		}
	}
}
