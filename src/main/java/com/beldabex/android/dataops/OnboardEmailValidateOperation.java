package com.beldabex.android.dataops;

import android.content.Context;

import com.beldabex.android.data.User;
import com.beldabex.android.network.NetworkCalls;

/**
 * Redeems the e-mail link of an outdated phone number, which logs the user in. In the same run it
 * loads the user and finds nearby restaurants, whose result is sent before this one.
 */
public class OnboardEmailValidateOperation extends CoverOperation {

    private String mEmail;
    private String mToken;

    public OnboardEmailValidateOperation(Context context, String email, String token) {
        super(context);
        mEmail = email;
        mToken = token;
    }

    @Override
    public void doOperation() throws Exception {
        NetworkCalls.onboardingEmailValidateOperation(getContext(), mEmail, mToken);

        // Everything after the login call is best-effort: errors are printed and the login still
        // counts as successful.
        try {
            User user = NetworkCalls.userGetInfo(getContext());
            NetworkCalls.getDataCache().userSetFromOtherCall(user);

            RestaurantsFindClosestOperation rfco = new RestaurantsFindClosestOperation(getContext());
            rfco.doOperation();
            rfco.setResult(true, null);
            rfco.onOperationFinished();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getBroadcastKey() {
        return "ONBOARD_EMAIL_VERIFY";
    }
}
