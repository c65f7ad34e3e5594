package com.beldabex.android.stubs.users;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldabex.android.R;
import com.beldabex.android.stubs.CoverStub;
import com.beldabex.android.ui.views.CoverSwitch;

/**
 * UserNotificationControlStub is a CoverStub that controls a single notification preference.
 * It shows a label paired with a switch that controls the state of the notification preference,
 * between a top and a bottom divider.
 */
public class UserNotificationControlStub extends CoverStub {
	
	@Override
	public int getStubID() {
		return R.id.control_stub;
	}

	private View vDividerTop;
	private TextView vLabel;
	private CoverSwitch vSwitch;
	private View vDividerBottom;

	/**
	 * Creates a new UserNotificationControlStub.
	 * @param activity The activity context which has the view layed out in it.
	 * @param parent The parent view.
	 * @param labelResourceID String resource for the label.
	 * @param callback Callback which provides the status when the switch is altered.
	 */
	public UserNotificationControlStub(Activity activity, View parent, int labelResourceID, CoverSwitch.OnCheckedChangeListener callback) {
		// When built through inflate, parent is the inflated control itself, so the lookups below
		// search that view.
		super(activity, parent);
		vDividerTop = vStub.findViewById(R.id.divider_top);
		vLabel = (TextView) vStub.findViewById(R.id.label);
        // labelResourceID must name a string resource, or setText throws
        // Resources.NotFoundException.
        vLabel.setText(labelResourceID);
        
        vSwitch = (CoverSwitch) vStub.findViewById(R.id.notification_switch);
        vSwitch.setOnCheckedChangeListener(callback);
        
        vDividerBottom = vStub.findViewById(R.id.divider_bottom);
	}
	
	/**
	 * Hides the bottom divider.
	 * @return A reference to itself. Used to chain.
	 */
	public UserNotificationControlStub hideBottomDivider() {
		vDividerBottom.setVisibility(View.GONE);
		// Returning this allows chaining, for example inflate(...).hideBottomDivider().
		return this;
	}
	
	/**
	 * Sets the checked state of the switch.
	 * @param checked State of the switch for checking.
	 * @param animate Animate if true, don't otherwise.
	 */
	public void setChecked(boolean checked, boolean animate) {
		vSwitch.setChecked(checked, animate);
	}
	
	/**
	 * Getter for the state of the switch.
	 * @return whether or not the switch was checked.
	 */
	public boolean isChecked() {
		return vSwitch.isChecked();
	}

	/**
	 * Creates the stub and inflates it by passing the produced view to the parent ViewGroup.
	 * @param activity The activity context which has the view inflated in it.
	 * @param parent The parent ViewGroup.
	 * @param labelResourceID String resource for the label.
	 * @param callback Callback which provides the status when the switch is altered.
	 */
	public static UserNotificationControlStub inflate(Activity activity, ViewGroup parent, int labelResourceID, CoverSwitch.OnCheckedChangeListener callback) {
		// Passing false for attachToRoot applies the parent's layout params without adding the
		// view yet.
		View notificationControl = activity.getLayoutInflater().inflate(
				R.layout.fragment_account_card_management_field_charges_details_field_charges_placeholder, parent, 
				false);
		UserNotificationControlStub notificationControlStub = new UserNotificationControlStub(activity, notificationControl, labelResourceID, callback);
		// The view is added only after the stub has wired the label and switch listener.
		parent.addView(notificationControl);
		return notificationControlStub;
	}
 
}
