/*
 * Creates an account from a name, email, phone number and signup token. It then refreshes the user
 * into the cache, runs the closest-restaurant search, and captures credits for the result intent.
 * Only the signup call itself can fail the operation; the rest is best effort. The nested search
 * is finished inline here rather than deferred.
 */
package com.beldabex.android.dataops;

import android.content.Context;
import android.content.Intent;

import com.beldabex.android.data.User;
import com.beldabex.android.network.NetworkCalls;

public class UserSignupOperation extends CoverOperation {

    // these are the values that get sent to the server.
    private String name;
    private String signupToken;
    private String email;
    private String phone;
    /**
     * -1 means credits were never read; the credit extras are added only when the value is 0 or
     * more.
     */
    private double mCredits = -1;
    private String mCreditsRefferer;

    public UserSignupOperation(Context c, String name, String email, String signupToken, String phoneNumber) {
        super(c);

        this.name = name;
        this.email = email;
        this.signupToken = signupToken;
        this.phone = phoneNumber;
    }

    @Override
    public void doOperation() throws Exception {
        NetworkCalls.userSignupWithName(getContext(), name, email, phone, signupToken);

        // Any failure in this block is printed and swallowed, so the operation succeeds once the
        // signup call has returned.
        try {
            // update from the server
            User user = NetworkCalls.userGetInfo(getContext());
            // ensure the cache knows the user-download
            NetworkCalls.getDataCache().userSetFromOtherCall(user);

            // now locate the restaurants while we're in between here
            RestaurantsFindClosestOperation rfco = new RestaurantsFindClosestOperation(getContext());
            rfco.doOperation();
            rfco.setResult(true, null);
            // The search's finishing step runs here on this thread, before this operation reports
            // its own result.
            rfco.onOperationFinished();

            // If the user fetch or the search throws, these lines are skipped, mCredits stays -1,
            // and no credit extras are sent.
            mCredits = NetworkCalls.getUserInfoFromCache().customer.credits;
            mCreditsRefferer = NetworkCalls.getUserInfoFromCache().customer.getFormattedReferrerName();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSendSuccessfulResult(Intent resultIntent) {
        if (mCredits >= 0) {
            resultIntent.putExtra("credits_offered", mCredits);
            resultIntent.putExtra("credits_referrer", mCreditsRefferer);
        }
    }

    @Override
    public String getBroadcastKey() {
        return "ACCOUNT_SIGNED_UP";
    }

}
