package com.beldabex.android.dataops;

import android.content.Context;

import com.beldabex.android.network.NetworkCalls;

/**
 * Asks the server to text a confirmation code to a phone number. A resend reports under its own
 * key, so the phone screen and the confirmation screen each get only their own result.
 */
public class OnboardPhoneNumberCodeGetOperation extends CoverOperation {

    private String mPhoneNumber;
    private boolean mResend;

    public OnboardPhoneNumberCodeGetOperation(Context context, String phoneNumber) {
        this(context, phoneNumber, false);
    }

    public OnboardPhoneNumberCodeGetOperation(Context context, String phoneNumber, boolean resend) {
        super(context);
        mPhoneNumber = phoneNumber;
        mResend = resend;
    }

    @Override
    public void doOperation() throws Exception {
        NetworkCalls.onboardingPhoneNumberCodeGet(getContext(), mPhoneNumber);
    }

    @Override
    public String getBroadcastKey() {
        return mResend ? "ONBOARD_CODE_GET_AGAIN" : "ONBOARD_CODE_GET";
    }
}
