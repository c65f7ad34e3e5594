package com.beldabex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** The screens inflate their layouts, and the fixed ids name the resources the code means. */
public class ResourcesTest extends AppTestBase {

	/**
	 * The layouts that need more than a screen's start: a finished meal's e-mail opt-in dialog, the
	 * invite picker with the phone's contacts, a table with a guest or other diners' tables, the paged
	 * meal history and the profile's tip spinner, which the job tests reach; and the toast of
	 * com.velvono.R, which no code inflates.
	 */
	private static final String[] REACHED_BY_THE_JOB_TESTS = {"area_dialog_accept_cancel", "dialog_default", "dialog_content_default",
			"contacts_list_divider", "list_item_invitee", "stub_diner_guest_controls", "table_list_divider", "list_item_rez_history",
			"view_paging_reservation_history", "layout_loading_footer", "list_item_loading_more", "simple_spinner_center", "toast"};

	/** Adds the layout of each view on screen, in every window, to the set. */
	private static Set<String> layoutsOnScreen(Set<String> into) throws Exception {
		Object windows = ReflectionHelpers.callStaticMethod(Class.forName("android.view.WindowManagerGlobal"), "getInstance");
		for (View root : ReflectionHelpers.<List<View>>getField(windows, "mViews")) {
			addLayouts(root, into);
		}
		return into;
	}

	private static void addLayouts(View view, Set<String> into) {
		int layout = ((ShadowView) Shadow.extract(view)).getSourceLayoutResId();
		if (layout != 0) {
			into.add(context().getResources().getResourceEntryName(layout));
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			addLayouts(((ViewGroup) view).getChildAt(i), into);
		}
	}

	private static boolean shown(Activity activity, int id) {
		View view = activity.findViewById(id);
		return view != null && view.isShown();
	}

	@Test
	public void everyScreenOfTheManifestInflatesItsLayoutsUnderOneBar() throws Exception {
		signInAsAnn();
		moveTo(AT_101_LATITUDE, AT_101_LONGITUDE);
		List<String> failures = new ArrayList<>();
		Set<String> inflated = new TreeSet<>();
		for (ActivityInfo info : context().getPackageManager().getPackageInfo(context().getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
			if (!info.name.startsWith(context().getPackageName())) {
				continue;
			}
			try {
				Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
				Intent intent = new Intent(context(), type);
				if (type == RestaurantDisplayActivity.class) {
					intent.putExtra("SHOW_DETAILS_DIALOG", true);
				} else if (type == OnboardingCreditCardFloatActivity.class) {
					intent.putExtra("EXTRA_FLOAT_AMOUNT", 24.5);
				}
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
				Activity activity = controller.get();
				idle();
				// A screen that draws its own bar has no system bar above it.
				if (shown(activity, R.id.actionbar_title_container) || shown(activity, R.id.llTitleContainer)) {
					assertNull(activity.getActionBar());
				}
				if (type == OnboardingWalkthroughActivity.class) {
					// The intro's pages, page by page, up to the last one that ends it.
					for (int page = 0; page < 6; page++) {
						activity.findViewById(R.id.activity_splash_tour_next).performClick();
						shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
						layoutsOnScreen(inflated);
					}
				} else if (type == OnboardingCreditCardFloatActivity.class) {
					// Without a float the plain card layout shows.
					ActivityController<? extends Activity> plain = Robolectric.buildActivity(type, new Intent(context(), type)).setup();
					layoutsOnScreen(inflated);
					plain.pause().stop().destroy();
				} else if (type == UserActivity.class) {
					// The network drops: the no-network view shows.
					ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo network = connectivity.getActiveNetworkInfo();
					shadowOf(connectivity).setActiveNetworkInfo(null);
					context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
					idle();
					layoutsOnScreen(inflated);
					shadowOf(connectivity).setActiveNetworkInfo(network);
				} else if (type == RestaurantDisplayActivity.class) {
					// The system bar holds the profile menu.
					assertNotNull(activity.getActionBar());
					moveTo(AT_101_LATITUDE, AT_101_LONGITUDE);
					idleUntil(() -> layoutsOnScreen(inflated).containsAll(Arrays.asList("fragment_restaurant_detail", "stub_restaurant_detail")));
					View detail = activity.getFragmentManager().findFragmentByTag("REST").getView();
					idleUntil(() -> detail.findViewById(R.id.restaurant_detail_dine_here).isShown());
					detail.findViewById(R.id.restaurant_detail_dine_here).performClick();
					// The tables, as the list lays out its rows.
					ListView tables = (ListView) detail.findViewById(android.R.id.list);
					idleUntil(() -> tables.getAdapter() != null && tables.getAdapter().getCount() > 0);
					tables.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
					tables.layout(0, 0, 480, 800);
				}
				layoutsOnScreen(inflated);
				controller.pause().stop().destroy();
			} catch (Throwable e) {
				StringBuilder where = new StringBuilder();
				for (StackTraceElement frame : e.getStackTrace()) {
					if (frame.getClassName().startsWith("com.beldabex")) where.append(" ").append(frame);
				}
				failures.add(info.name + ": " + e + where);
			}
		}
		assertEquals(new ArrayList<String>(), failures);
		Set<String> notInflated = new TreeSet<>();
		for (String file : new File("src/main/res/layout").list()) {
			notInflated.add(file.replace(".xml", ""));
		}
		notInflated.removeAll(inflated);
		assertEquals(new TreeSet<>(Arrays.asList(REACHED_BY_THE_JOB_TESTS)), notInflated);
	}

	@Test
	public void theFixedIdsNameTheResourcesTheirCodeMeans() throws Exception {
		Resources resources = context().getResources();
		// com.velvono.R, checked in, holds the ids that aapt must give the same names.
		for (Class<?> type : com.velvono.R.class.getClasses()) {
			for (Field field : type.getFields()) {
				assertEquals(type.getSimpleName() + "/" + field.getName(), resources.getResourceName(field.getInt(null)).replaceFirst(".*:", ""));
			}
		}
		// The literal ids in the app's code, by file and line.
		Object[][] literals = {
				{2130837870, "drawable/ic_notification_map"}, {2130837872, "drawable/ic_notification_wear_map"}, // NotificationReceiver:160
				{2131558640, "string/notification_action_view_map"},
				{2130837869, "drawable/ic_notification_bookmark"}, {2130837871, "drawable/ic_notification_wear_bookmark"}, // :172
				{2131558639, "string/notification_action_bookmarked"}, {2131558638, "string/notification_action_bookmark"},
				{2130837916, "drawable/ic_stat_notification"}, // :433
				{2131558467, "string/credit_card_add_error"}, {2131558446, "string/credit_card_add_title"}, // AbstractCreditCardAddFragment:74,103
				{2130903110, "layout/fragment_credit_card_add"}, // :159
				{2131362230, "id/restaurant_detail_empty_text"}, // RestaurantDetailFragment:161
				{2130903092, "layout/dialog_default"}, {2130903091, "layout/dialog_content_default"}, // CoverDialogFragment:168,175
				{2130903107, "layout/edit_validated"}, {2130837778, "drawable/ic_validated"}, // ValidatingLayout:117,144
				{2131230795, "color/error_background_harsh"}, {2131230789, "color/error_background_soft"}, // :154,156
				{2130903106, "layout/edit_credit_card"}, // ValidatingCCLayout:33
				{2130837875, "drawable/ic_phone"}, {2131558665, "string/phone_number_hint"}, // ValidatingPhoneNumberLayout:29,53
				{2130903108, "layout/edit_validated_text"}, // ValidatingTextLayout:63
		};
		for (Object[] literal : literals) {
			assertEquals(literal[1], resources.getResourceName((Integer) literal[0]).replaceFirst(".*:", ""));
		}
	}
}
