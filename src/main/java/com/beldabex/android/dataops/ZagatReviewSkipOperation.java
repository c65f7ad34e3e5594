/*
 * Tells the server that the cached customer skips the given review, then tracks the skip with its
 * source, restaurant and merchant category.
 */
package com.beldabex.android.dataops;

import android.content.Context;

import com.beldabex.android.data.Review;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.utils.TrackingUtils;

public class ZagatReviewSkipOperation extends CoverOperation {


    String mSource;
    Review mReview;

    public ZagatReviewSkipOperation(Context context, String source, Review review) {
        super(context);
        mSource = source;
        mReview = review;
    }

    @Override
    public void doOperation() throws Exception {
        // The customer identifier is read from the cache directly, with no checkUserInfoLoaded
        // call before it as the submit operation has.
        NetworkCalls.skipReview(getContext(), NetworkCalls.getUserInfoFromCache().customer.identifier, mReview.mID);
    }

    @Override
    public void onOperationSuccess() {
        super.onOperationSuccess();
        // The merchant category is sent to tracking as its enum string.
        TrackingUtils.skipRating(mSource, mReview.mRestaurant, mReview.mMerchantCategory.toString());
    }

    @Override
    public String getBroadcastKey() {
        return null;
    }

}
