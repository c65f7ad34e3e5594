/*
 * Wires up the action-bar layout that CoverStub locates by stub_actionbar: a title area that acts
 * as a back button, a divider, and a row of actions. Setters return this for chaining. addAction
 * and addImageAction create text or image actions and append their views to the row in call order.
 */
package com.beldabex.android.stubs;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldabex.android.R;
import com.beldabex.android.utils.ViewUtils;

public class CoverActionBarStub extends CoverStub {
	View vTitleContainer;
	View vBack;
	TextView vTitle;
	LinearLayout vActions;
	View vDivider;

	@Override
	public int getStubID() {
		return R.id.stub_actionbar;
	}

	public CoverActionBarStub(Activity activity, View parent) {
		this(activity, parent, true);
	}

	public CoverActionBarStub(Activity activity, View parent, boolean shouldShowDivider) {
		super(activity, parent);

		// When the stub isn't found, every view field stays null, and the later methods
		// dereference them, so those methods need a found stub.
		if (this.vStub != null) {
			this.vTitleContainer = this.vStub.findViewById(R.id.actionbar_title_container);
			this.vTitleContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The whole title area, not only the back arrow, triggers back navigation.
					getContext().onBackPressed();
				}
			});
			this.vBack = this.vStub.findViewById(R.id.actionbar_title_back);
			this.vTitle = (TextView) this.vStub.findViewById(R.id.actionbar_title_text);
			this.vActions = (LinearLayout) this.vStub.findViewById(R.id.actionbar_actions);
			this.vDivider = this.vStub.findViewById(R.id.actionbar_divider);
			this.vDivider.setVisibility(shouldShowDivider ? View.VISIBLE : View.GONE);
		}
	}

	public CoverActionBarStub setTitle(CharSequence title) {
		this.vTitle.setText(title);
		return this;
	}

	public CoverActionBarStub setTitle(int titleResourceID) {
		this.vTitle.setText(titleResourceID);
		return this;
	}

	public CoverActionBarStub hideBack() {
		// Besides hiding the arrow, gives the title ui_margin left padding and makes the title
		// area unclickable, so taps no longer trigger back navigation.
		this.vBack.setVisibility(View.GONE);
		ViewUtils.setPaddingLeftResource(this.vTitle, R.dimen.ui_margin);
		this.vTitleContainer.setClickable(false);
		return this;
	}

	public CoverActionBarStub hideDivider() {
		this.vDivider.setVisibility(View.GONE);
		return this;
	}

	public CoverActionBarTextAction addAction(int actionTextResourceID, View.OnClickListener actionClickListener) {
		// The resource is resolved with getString, which returns a plain String and drops any
		// styling in the resource.
		return addAction(getContext().getString(actionTextResourceID), actionClickListener);
	}

	public CoverActionBarTextAction addAction(CharSequence actionText, View.OnClickListener actionClickListener) {
		CoverActionBarTextAction action = new CoverActionBarTextAction(getContext(), actionClickListener)
		.setText(actionText);
		this.vActions.addView(action.getView());
		return action;
	}
	public CoverActionBarImageAction addImageAction(int actionImageID, View.OnClickListener actionClickListener) {
		CoverActionBarImageAction action = new CoverActionBarImageAction(getContext(), actionClickListener)
		.setImage(actionImageID);
		this.vActions.addView(action.getView());
		return action;
	}
}
