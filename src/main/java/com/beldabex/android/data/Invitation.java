/*
 * Holds an invite sent either to an existing customer or to a phone number; the display text uses
 * the customer's name if there is one, otherwise the formatted number.
 */
package com.beldabex.android.data;

import android.telephony.PhoneNumberUtils;

public class Invitation {
    public Integer mID; //Invite ID
    public String mPhoneNumber;
    public Customer mRecipient;

    public String getDisplayString() {
        return mRecipient != null ? mRecipient.name : PhoneNumberUtils.formatNumber(mPhoneNumber);
    }

    public boolean hasCoverAccount() {
        return mRecipient != null;
    }
}
