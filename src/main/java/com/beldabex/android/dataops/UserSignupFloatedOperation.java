/*
 * Completes a signup with a card that the parent TokenizedCardOperation turns into the
 * TokenizedCardResult given to doOperation. After the signup call succeeds, it refreshes the user
 * into the cache, runs the pending-review check and the closest-restaurant search inline, and
 * captures the credits. It then polls the server until the user shows a default card. The
 * finishing steps of the two nested operations are deferred to onOperationFinished. Success
 * results carry the credits, and failure results carry the server response code.
 */
package com.beldabex.android.dataops;

import android.content.Context;
import android.content.Intent;

import com.beldabex.android.data.User;
import com.beldabex.android.network.CheckedConnectionException;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.network.TokenizedCardResult;

public class UserSignupFloatedOperation extends TokenizedCardOperation {

    private String mCustomerID;
    private String mToken;
    private String mName;
    private String mEmail;
    private String mPhone;
    /**
     * -1 means credits were never read; onSendSuccessfulResult adds the credit extras only when
     * the value is 0 or more.
     */
    private double mCredits = -1;
    private String mCreditsRefferer;
    /**
     * Kept as fields so onOperationFinished can run their finishing steps after this operation's
     * work.
     */
    private ZagatReviewCheckPendingOperation mCheckPendingReviewOperation;
    private RestaurantsFindClosestOperation mRestaurantsFindClosestOperation;

    public UserSignupFloatedOperation(Context context,
                                      String customerID,
                                      String accessToken,
                                      String name,
                                      String phone,
                                      String email,
                                      String cardNumber,
                                      String expirationMonth,
                                      String expirationYear,
                                      String cvc,
                                      String postalCode) {
        super(context, cardNumber, expirationMonth, expirationYear, cvc, postalCode);
        mCustomerID = customerID;
        mToken = accessToken;
        mName = name;
        mEmail = email;
        mPhone = phone;
    }

    @Override
    public void doOperation(TokenizedCardResult result) throws Exception {

        // Only an exception from this call fails the operation; everything after it is caught and
        // printed.
        NetworkCalls.onboardingSignUpFloated(getContext(), mCustomerID, mToken, mName, mPhone, mEmail, result);

        User user = null;

        try {

            // update from the server
            user = NetworkCalls.userGetInfo(getContext());
            // ensure the cache knows the user-download
            NetworkCalls.getDataCache().userSetFromOtherCall(user);


            mCheckPendingReviewOperation = new ZagatReviewCheckPendingOperation(getContext(), "onboarding");
            // Runs synchronously on this operation's thread rather than being dispatched on its
            // own.
            mCheckPendingReviewOperation.doOperation();
            // the closing work runs later from onOperationFinished,
            // so mark this one as successful here
            mCheckPendingReviewOperation.setResult(true, null);

            // now locate the restaurants while we're in between here
            mRestaurantsFindClosestOperation = new RestaurantsFindClosestOperation(getContext());
            mRestaurantsFindClosestOperation.doOperation();
            // the closing work runs later from onOperationFinished,
            // so mark this one as successful here
            mRestaurantsFindClosestOperation.setResult(true, null);

            // If any earlier step in this block throws, these lines are skipped and mCredits stays
            // -1, so no credit extras are sent.
            mCredits = NetworkCalls.getUserInfoFromCache().customer.credits;
            mCreditsRefferer = NetworkCalls.getUserInfoFromCache().customer.getFormattedReferrerName();

        } catch (Exception e) {
            // Swallowed, so the signup still counts as done when the refresh fails. A null user
            // from a failed fetch falls through to the polling loop below.
            e.printStackTrace();
        }

        try {
            // loop here until the server's ready
            while (user == null || user.customer == null || user.customer.defaultCreditCard == null) {
                Thread.sleep(250);
                user = NetworkCalls.userGetInfo(getContext());
                // ensure the cache knows the user-download
                NetworkCalls.getDataCache().userSetFromOtherCall(user);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onOperationFinished() {
        // finish the operations that were run during the signup

        if (mCheckPendingReviewOperation != null) {
            // Nested finishing steps run before this operation's own, with the review check first.
            mCheckPendingReviewOperation.onOperationFinished();
        }

        if (mRestaurantsFindClosestOperation != null) {
            mRestaurantsFindClosestOperation.onOperationFinished();
        }

        super.onOperationFinished();
    }

    @Override
    public void onSendSuccessfulResult(Intent resultIntent) {
        if (mCredits >= 0) {
            resultIntent.putExtra("credits_offered", mCredits);
            resultIntent.putExtra("credits_referrer", mCreditsRefferer);
        }
    }

    @Override
    public void onSendFailedResult(Intent resultIntent, Exception failRef) {
        // Base failure data is added first, then the response code, for example 409, is passed to
        // addErrorCode.
        super.onSendFailedResult(resultIntent, failRef);
        if (failRef instanceof CheckedConnectionException) {
            CheckedConnectionException cce = (CheckedConnectionException) failRef;
            addErrorCode(resultIntent, cce.getResponseCode());
        }
    }

    @Override
    public String getBroadcastKey() {
        return "ACCOUNT_SIGNED_UP";
    }

}
