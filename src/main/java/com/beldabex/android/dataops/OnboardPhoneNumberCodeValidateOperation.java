package com.beldabex.android.dataops;

import android.content.Context;
import android.content.Intent;

import com.beldabex.android.data.User;
import com.beldabex.android.network.CheckedConnectionException;
import com.beldabex.android.network.NetworkCalls;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Redeems the confirmation code texted to a phone number. The number of an existing customer logs
 * in; the user is then loaded and nearby restaurants are found, whose result is sent before this
 * one. A new number gets a sign-up token (EXTRA_SIGNUP_TOKEN). A refusal may carry, in its body,
 * the masked e-mail address of an outdated phone, or the sign-up details of a floated customer;
 * with neither, the code was wrong.
 */
public class OnboardPhoneNumberCodeValidateOperation extends CoverOperation {

    private String mPhoneNumber;
    private String mCode;
    private String mSignupToken;

    public OnboardPhoneNumberCodeValidateOperation(Context context, String phoneNumber, String code) {
        super(context);
        mPhoneNumber = phoneNumber;
        mCode = code;
    }

    @Override
    public void doOperation() throws Exception {
        // null when the code logged an existing customer in
        mSignupToken = NetworkCalls.onboardingPhoneNumberCodeValidate(getContext(), mPhoneNumber, mCode);

        if (NetworkCalls.isAuthenticated(getContext())) {
            // Best-effort: errors are printed and the login still counts as successful.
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
    }

    @Override
    public void onSendSuccessfulResult(Intent resultIntent) {
        resultIntent.putExtra("EXTRA_SIGNUP_TOKEN", mSignupToken);
    }

    @Override
    public void onSendFailedResult(Intent resultIntent, Exception e) {
        if (!(e instanceof CheckedConnectionException) || ((CheckedConnectionException) e).getResponseBody() == null) {
            return;
        }
        try {
            JSONObject body = new JSONObject(((CheckedConnectionException) e).getResponseBody());
            resultIntent.putExtra("EXTRA_MASKED_EMAIL_ADDRESS", stringOrNull(body, "masked_email_address"));
            resultIntent.putExtra("EXTRA_SIGNUP_TOKEN", stringOrNull(body, "token"));
            resultIntent.putExtra("EXTRA_CUSTOMER_ID", stringOrNull(body, "customer_id"));
            resultIntent.putExtra("EXTRA_FLOATER", stringOrNull(body, "floater"));
            resultIntent.putExtra("EXTRA_FLOATSTAURANT", stringOrNull(body, "merchant_name"));
            resultIntent.putExtra("EXTRA_FLOAT_AMOUNT", body.optDouble("float_amount", 0));
            resultIntent.putExtra("EXTRA_CREDIT_AMOUNT", body.optDouble("credit_amount", 0));
        } catch (JSONException jsonException) {
            // a body that is not JSON carries no details: the code was wrong
            jsonException.printStackTrace();
        }
    }

    private static String stringOrNull(JSONObject jsonObject, String key) {
        return jsonObject.isNull(key) ? null : jsonObject.optString(key);
    }

    @Override
    public String getBroadcastKey() {
        return "ONBOARD_CODE_VERIFY";
    }
}
