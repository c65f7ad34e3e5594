/*
 * Wraps a message panel, found by id inside a parent view, and exposes its image, title, message
 * text and button through chainable setters. Each setter fills one child and makes it visible, so
 * a caller shows only the parts it sets, as in setIcon(...).setTitle(...).setButton(...).
 */
package com.beldabex.android.stubs.reservations;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldabex.android.R;
import com.beldabex.android.stubs.CoverStub;

public class ReservationMessageStub extends CoverStub {

    ImageView vImage;
    TextView vTitle;
    TextView vMessage;
    Button vButton;


    @Override
    public int getStubID() {
        return 0;
    }


    /**
     * Returns the looked-up panel itself, not the parent passed to the constructor.
     */
    @Override
    public View getView() {
        return vParent;
    }

    public ReservationMessageStub(Activity context, View parent, int stubId) {
        super(context, parent.findViewById(stubId));

        // Children are looked up only when the panel exists. The setters dereference them
        // directly, so they need the panel and its children to be present.
        if (vParent != null) {
            vImage = (ImageView) vParent.findViewById(R.id.message_image);
            vTitle = (TextView) vParent.findViewById(R.id.message_title);
            vMessage = (TextView) vParent.findViewById(R.id.message_message);
            vButton = (Button) vParent.findViewById(R.id.message_button);
        }
    }

    public ReservationMessageStub setIcon(int resId) {
        vImage.setImageResource(resId);
        vImage.setVisibility(View.VISIBLE);

        return this;
    }

    public ReservationMessageStub setTitle(int resId) {
        vTitle.setText(resId);
        vTitle.setVisibility(View.VISIBLE);
        return this;
    }

    public ReservationMessageStub setMessage(CharSequence message) {
        vMessage.setText(message);
        vMessage.setVisibility(View.VISIBLE);
        return this;
    }

    public ReservationMessageStub setMessage(int messageResId) {
        vMessage.setText(messageResId);
        vMessage.setVisibility(View.VISIBLE);
        return this;
    }

    public ReservationMessageStub setButton(String label, View.OnClickListener listener) {
        vButton.setText(label);
        vButton.setOnClickListener(listener);
        vButton.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Sets only the label; the button keeps whatever click listener it already had.
     */
    public ReservationMessageStub setButton(int resId) {
        vButton.setText(resId);
        vButton.setVisibility(View.VISIBLE);
        return this;
    }

}
