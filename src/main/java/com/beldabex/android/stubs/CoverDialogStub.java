/*
 * Sets up the dialog frame for a CoverDialogFragment: a title, an optional close button routed to
 * the fragment's onOutsidePress, and a holder into which a content layout is inflated. The root
 * consumes every touch. When the stub_dialog view isn't found, the parent view itself serves as
 * the root.
 */
package com.beldabex.android.stubs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.beldabex.android.R;
import com.beldabex.android.dialog.CoverDialogFragment;

public class CoverDialogStub<T extends CoverDialogFragment> extends CoverStub {
	public TextView vTitle;
	public View vClose;

	protected T mDialogFragment;
	protected View vContent;
	private FrameLayout vContentHolder;

	@Override
	public int getStubID() {
		return R.id.stub_dialog;
	}

	public CoverDialogStub(T dialogFragment, View parent, int contentResourceID, boolean includeClose) {
		super(dialogFragment.getCoverActivity(), parent);
		if (this.vStub == null) {
			// With this fallback the parent must itself contain the dialog_* views, since they are
			// looked up and dereferenced below.
			this.vStub = this.vParent;
		}
		if (this.vStub != null) {
			this.vStub.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// disables onclicks behind this dialog
					return true;
				}
			});
			this.mDialogFragment = dialogFragment;
			this.vTitle = (TextView) this.vStub.findViewById(R.id.dialog_title);
			this.vClose = this.vStub.findViewById(R.id.dialog_close);
			this.vClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialogFragment.onOutsidePress();
				}
			});
			if (!includeClose) {
				this.vClose.setVisibility(View.GONE);
			}
			this.vContentHolder = (FrameLayout) this.vStub.findViewById(R.id.dialog_content);
			// A non-positive ID skips inflation, leaving the caller to call inflateContent later.
			if (contentResourceID > 0) {
				inflateContent(contentResourceID);
			}
		}
	}

	public void setTitle(String title) {
		if (this.vTitle != null) {
			this.vTitle.setText(title);
		}
	}

	public View inflateContent(int contentResourceID) {
		LayoutInflater layoutInflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating against the holder with attachToRoot false gives the view FrameLayout params
		// from its XML without attaching it; addView then attaches it. Each call adds another
		// child, and vContent tracks only the latest.
		this.vContent = layoutInflater.inflate(contentResourceID, this.vContentHolder, false);
		this.vContentHolder.addView(this.vContent);
		return this.vContent;
	}
}
