package com.beldabex.android.stubs;

import android.app.Activity;
import android.view.View;
import android.view.ViewStub;

import com.beldabex.android.AbstractBaseActivity;

/**
 * Base of the view holders that control one part of a screen. The part is looked up in the parent
 * by getStubID(); a ViewStub found there is inflated first. vStub stays null when the parent lacks
 * the part, and getStubID() 0 means there is no part to look up.
 */
public abstract class CoverStub {
	public View vStub;
	public View vParent;

	private Activity mActivity;

	public CoverStub(Activity activity, View parent) {
		mActivity = activity;
		vParent = parent;
		// getStubID runs before the subclass fields are set, so it must return a constant.
		int stubID = getStubID();
		if (parent != null && stubID != 0) {
			View view = parent.findViewById(stubID);
			if (view instanceof ViewStub) {
				vStub = ((ViewStub) view).inflate();
			} else {
				vStub = view;
			}
		}
	}

	public abstract int getStubID();

	public AbstractBaseActivity getContext() {
		return (AbstractBaseActivity) mActivity;
	}

	public View getView() {
		return vStub;
	}

	public void setVisibility(int visibility) {
		View view = getView();
		if (view != null) {
			view.setVisibility(visibility);
		}
	}

	/**
	 * GONE when there is no view.
	 */
	public int getVisibility() {
		View view = getView();
		return view != null ? view.getVisibility() : View.GONE;
	}
}
