/*
 * Controls a tooltip bubble with text, optional subtext and an arrow row that sits above or below
 * it, fixed at construction. The arrow's horizontal place comes from LinearLayout weights: a left
 * buffer, the arrow and a right buffer, set by positionArrow. show and hide scale the whole stub
 * about a pivot at the arrow, computed from those weights and the stub's current size, so the
 * bubble grows out of and shrinks into the arrow.
 */
package com.beldabex.android.stubs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldabex.android.R;
import com.beldabex.android.animations.SpringInterpolator;
import com.beldabex.android.utils.StringUtils;

public class CoverTooltipStub extends CoverStub {
	View vTextContainer;

	TextView vText;
	TextView vSubText;

	View vArrowUpContainer;
	View vArrowUpBufferLeft;
	View vArrowUp;
	View vArrowUpBufferRight;
	View vArrowDownContainer;
	View vArrowDownBufferLeft;
	View vArrowDown;
	View vArrowDownBufferRight;

	boolean mArrowPointingUp;

	/**
	 * calculatePivotX reads these weights; mArrowWeight is taken to be the arrow view's own weight
	 * in the layout.
	 */
	int mLeftWeight = 1;
	int mRightWeight = 1;
	int mArrowWeight = 1;

	public CoverTooltipStub(Activity activity, View parent, boolean shouldArrowPointUp) {
		super(activity, parent);

		if (vStub != null) {
			vArrowUpContainer = vStub.findViewById(R.id.tooltip_up_container);
			vArrowUpBufferLeft = vStub.findViewById(R.id.tooltip_up_left);
			vArrowUp = vStub.findViewById(R.id.tooltip_up);
			vArrowUpBufferRight = vStub.findViewById(R.id.tooltip_up_right);

			vTextContainer = vStub.findViewById(R.id.tooltip_text_container);
			vText = (TextView) vStub.findViewById(R.id.tooltip_text);
			vSubText = (TextView) vStub.findViewById(R.id.tooltip_subtext);

			vArrowDownContainer = vStub.findViewById(R.id.tooltip_down_container);
			vArrowDownBufferLeft = vStub.findViewById(R.id.tooltip_down_left);
			vArrowDown = vStub.findViewById(R.id.tooltip_down);
			vArrowDownBufferRight = vStub.findViewById(R.id.tooltip_down_right);

			mArrowPointingUp = shouldArrowPointUp;
			vArrowUpContainer.setVisibility(mArrowPointingUp ? View.VISIBLE : View.GONE);
			vArrowDownContainer.setVisibility(mArrowPointingUp ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public int getStubID() {
		return R.id.stub_tooltip;
	}

	public CoverTooltipStub setText(int boldTextResourceID, int regularTextResourceID) {
		vText.setVisibility(View.VISIBLE);
		vText.setText(StringUtils.getFormattedText(getContext(), boldTextResourceID, regularTextResourceID));
		vSubText.setVisibility(View.GONE);
		return this;
	}

	public CoverTooltipStub setText(int boldTextResourceID, int regularTextResourceID, int subTextResourceID) {
		// The two-argument form hides the subtext, so it must run first; the subtext is then shown
		// again.
		setText(boldTextResourceID, regularTextResourceID);
		vSubText.setVisibility(View.VISIBLE);
		vSubText.setText(subTextResourceID);
		return this;
	}

	public CoverTooltipStub positionArrow(int leftWeight, int rightWeight) {
		mLeftWeight = leftWeight;
		mRightWeight = rightWeight;
		// Only the visible row gets new weights, since the direction never changes after
		// construction.
		if (mArrowPointingUp) {
			setWeight(vArrowUpBufferLeft, mLeftWeight);
			setWeight(vArrowUpBufferRight, mRightWeight);
		} else {
			setWeight(vArrowDownBufferLeft, mLeftWeight);
			setWeight(vArrowDownBufferRight, mRightWeight);
		}
		return this;
	}

	public CoverTooltipStub alignRight() {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) vTextContainer.getLayoutParams();
		if (layoutParams != null) {
			// addRule with 0 clears the centring so ALIGN_PARENT_RIGHT takes effect; the container
			// must carry RelativeLayout params or the cast throws.
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			vTextContainer.setLayoutParams(layoutParams);
		}
		return this;
	}

	public CoverTooltipStub setOnClickListener(View.OnClickListener onClickListener) {
		vStub.setOnClickListener(onClickListener);
		return this;
	}

	private void setWeight(View view, int weight) {
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
		if (layoutParams != null) {
			layoutParams.weight = weight;
			view.setLayoutParams(layoutParams);
		}
	}

	public void show() {
		show(true);
	}

	public void show(boolean shouldAnimate) {
		vStub.setVisibility(View.VISIBLE);
		if (shouldAnimate) {
			updatePivot();
			vStub.setScaleX(0);
			vStub.setScaleY(0);
			vStub.animate()
			.scaleX(1)
			.scaleY(1)
			.setInterpolator(new SpringInterpolator(1f))
			.setDuration(300)
			.setListener(null);
		} else {
			// The listener is cleared before cancel, so a still-running hide cannot reach its GONE
			// callback.
			vStub.animate().setListener(null).cancel();
			vStub.setScaleX(1);
			vStub.setScaleY(1);
		}
	}

	public void hide() {
		hide(true);
	}

	public void hide(boolean shouldAnimate) {
		if (shouldAnimate) {
			updatePivot();
			vStub.animate()
			.scaleX(0)
			.scaleY(0)
			.setDuration(150)
			.setInterpolator(
					new DecelerateInterpolator())
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);
							// The view goes GONE only once the shrink completes, so it stays
							// visible during the 150 ms animation.
							vStub.setVisibility(View.GONE);
						}
					});
		} else {
			vStub.setVisibility(View.GONE);
		}
	}

	private void updatePivot() {
		vStub.setPivotX(calculatePivotX());
		vStub.setPivotY(calculatePivotY());
	}

	private int calculatePivotX() {
		// pivot = (2 * x + m) * width / (2 * (x + y + m)), the centre of the arrow
		int x = mLeftWeight;
		int y = mRightWeight;
		int m = mArrowWeight;
		// Example: left 1, right 3, arrow 1, width 500 px gives p = 10 and n = 3 × 500 = 1500, so
		// the pivot is 150 px, the middle of the arrow's 100–200 px slot. Integer division
		// truncates, and an unlaid-out view has width 0, so the pivot is 0.
		int p = x + y + m;
		p *= 2;
		int n = x * 2;
		n += m;
		n *= vStub.getWidth();
		return n / p;
	}

	private int calculatePivotY() {
		// Top edge when the arrow points up, bottom edge when it points down, matching the side
		// the arrow sits on.
		return mArrowPointingUp ? 0 : vStub.getHeight();
	}
}
