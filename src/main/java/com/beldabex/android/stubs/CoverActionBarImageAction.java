/*
 * Action-bar action shown as an image, scaled CENTER_INSIDE so it fits within the bar's height
 * without cropping.
 */
package com.beldabex.android.stubs;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class CoverActionBarImageAction extends CoverActionBarAction<CoverActionBarImageAction, ImageView> {
	public CoverActionBarImageAction(Context context, View.OnClickListener actionClickListener) {
		super(context, actionClickListener);
	}

	@Override
	public ImageView createView() {
		ImageView actionImage = new ImageView(getContext());
		actionImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// The superclass constructor replaces these with identical params once this returns.
		actionImage.setLayoutParams(layoutParams);
		return actionImage;
	}

	public CoverActionBarImageAction setImage(int imageResourceID) {
		// Returns this so addImageAction can build and configure the action in one expression.
		this.vAction.setImageResource(imageResourceID);
		return this;
	}
}
