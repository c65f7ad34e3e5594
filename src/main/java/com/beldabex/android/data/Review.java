/*
 * Review record for a visit, with the venue, date, bill total, party size, display flags and a
 * merchant category parsed from strings.
 */
package com.beldabex.android.data;

import android.text.TextUtils;

import java.util.Date;

public class Review {

    public enum MerchantCategory {
        RESTAURANT,
        BAR,
        UNKNOWN;

        /**
         * Only the exact lowercase strings "restaurant" and "bar" match. Null, empty or other text
         * gives UNKNOWN.
         */
        public static MerchantCategory fromString (String categoryString) {
            if(!TextUtils.isEmpty(categoryString)) {
                if("restaurant".equals(categoryString)) {
                    return RESTAURANT;
                }
                else if("bar".equals(categoryString)) {
                    return BAR;
                }
            }
            return UNKNOWN;
        }

        @Override
        public String toString() {
            // Returns the lowercase strings that fromString accepts, so a round trip keeps
            // RESTAURANT and BAR.
            switch (this) {
                case RESTAURANT:
                    return "restaurant";

                case BAR:
                    return "bar";

                default:
                    return "unknown";
            }
        }
    }

    public int mID;
    public Restaurant mRestaurant;
    /**
     * Defaults to the moment the Review is constructed.
     */
    public Date mDate = new Date();
    public double mBillTotal;
    public int mPartySize;
    public boolean mCanSkip = false;
    public boolean mShowEmailOptIn = false;
    public MerchantCategory mMerchantCategory = MerchantCategory.UNKNOWN;
}
