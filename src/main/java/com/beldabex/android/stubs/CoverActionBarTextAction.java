/*
 * Action-bar action shown as centred text in a NexaTextView, coloured from the text_actionbar
 * colour state list so the text colour follows the view's drawable state.
 */
package com.beldabex.android.stubs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.beldabex.android.R;
import com.beldabex.android.ui.views.nexa.NexaTextView;

public class CoverActionBarTextAction extends CoverActionBarAction<CoverActionBarTextAction, TextView> {
    public CoverActionBarTextAction(Context context, View.OnClickListener actionClickListener) {
    	super(context, actionClickListener);
    }

    @Override
	public TextView createView() {
		NexaTextView actionView = new NexaTextView(getContext());
		actionView.updateTypeface(2);
		actionView.setGravity(Gravity.CENTER);
		actionView.setTextColor(getContext().getResources().getColorStateList(R.color.text_actionbar));
		return actionView;
	}

	public CoverActionBarTextAction setText(int actionTextResourceID) {
		// getText keeps any styling spans in the resource, unlike the getString used by
		// CoverActionBarStub.addAction.
		return setText(getContext().getText(actionTextResourceID));
	}

	public CoverActionBarTextAction setText(CharSequence actionText) {
		this.vAction.setText(actionText);
		return this;
	}
}
