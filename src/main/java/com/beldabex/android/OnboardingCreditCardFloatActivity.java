/*
 * Card-entry screen that reuses CreditCardAddActivity with OnboardingCreditCardFloatFragment, with
 * the user-info refresh hooks left empty. callMe carries the whole onboarding profile, its
 * autofill and edit flags, and the float and credit details as extras for the hosted screen.
 */
package com.beldabex.android;

import android.content.Context;
import android.content.Intent;

import com.beldabex.android.fragments.AbstractCreditCardAddFragment;
import com.beldabex.android.fragments.OnboardingCreditCardFloatFragment;

public class OnboardingCreditCardFloatActivity extends CreditCardAddActivity {
    @Override
    public AbstractCreditCardAddFragment onCreateFragment() {
        return new OnboardingCreditCardFloatFragment();
    }

    @Override
    protected void repostRefreshUserRunnable() {
        // User info refresh is disabled on this screen
    }

    @Override
    protected void callRefreshUserInfo() {
        // User info refresh is disabled on this screen
    }

    /**
     * Every argument is stored without checks, so null strings arrive as null extras and the
     * reader cannot tell them from missing keys. The key strings must match those read on the
     * receiving side character for character.
     */
    public static void callMe(Context context,
                              final String headerText,
                              final String id,
                              final String token,
                              final String name,
                              final String phoneNumber,
                              final String email,
                              final String avatarFileName,
                              final boolean wasNameAutofilled,
                              final boolean nameEdited,
                              final boolean wasEmailAutofilled,
                              final boolean emailEdited,
                              final boolean wasAvatarAutofilled,
                              final boolean avatarEdited,
                              final boolean autoFilledFromContacts,
                              String floater,
                              String floatstaurant,
                              double floatAmount,
                              double creditAmount) {
        // Booleans and doubles travel as primitives, so the receiver reads them with
        // getBooleanExtra and getDoubleExtra, which need a default for a missing key.
        Intent i = new Intent(context, OnboardingCreditCardFloatActivity.class)
                .putExtra("EXTRA_HEADER_TEXT", headerText)
                .putExtra("EXTRA_CUSTOMER_ID", id)
                .putExtra("EXTRA_TOKEN", token)
                .putExtra("EXTRA_NAME", name)
                .putExtra("EXTRA_PHONE_NUMBER", phoneNumber)
                .putExtra("EXTRA_EMAIL", email)
                .putExtra("EXTRA_AVATAR_FILE_PATH", avatarFileName)
                .putExtra("EXTRA_NAME_AUTOFILLED", wasNameAutofilled)
                .putExtra("EXTRA_NAME_EDITED", nameEdited)
                .putExtra("EXTRA_EMAIL_AUTOFILLED", wasEmailAutofilled)
                .putExtra("EXTRA_EMAIL_EDITED", emailEdited)
                .putExtra("EXTRA_AVATAR_AUTOFILLED", wasAvatarAutofilled)
                .putExtra("EXTRA_AVATAR_EDTED", avatarEdited)
                .putExtra("AUTO_FILLED_FROM_CONTACTS", autoFilledFromContacts)
                .putExtra("EXTRA_FLAOTER", floater)
                .putExtra("EXTRA_FLOATSTARAUNT", floatstaurant)
                .putExtra("EXTRA_FLOAT_AMOUNT", floatAmount)
                .putExtra("EXTRA_CREDIT_AMOUNT", creditAmount);
        context.startActivity(i);
    }
}
