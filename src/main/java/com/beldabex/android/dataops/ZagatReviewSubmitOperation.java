/*
 * Builds a JSON ratings body when constructed and submits it for the review's id under the cached
 * customer once user info is loaded. On success it records tracking. The key for the first rating
 * depends on the merchant category. For example, a BAR with ratings 4, 3, 5 and 2 guests sends
 * party_size 2, atmosphere 4, decor 3 and service 5; any other category sends food instead of
 * atmosphere.
 */
package com.beldabex.android.dataops;

import android.content.Context;

import com.beldabex.android.data.Review;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.utils.TrackingUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ZagatReviewSubmitOperation extends CoverOperation {

    Review mReview;

    String mSource;

    int mGuestCount;
    int mFoodRating;
    int mDecorRating;
    int mServiceRating;

    /**
     * Built once in the constructor, so later changes to the rating fields do not alter what is
     * sent.
     */
    JSONObject mReviewData;

    public ZagatReviewSubmitOperation(Context context, String source, Review review, int guestCount, int foodRating, int decorRating, int serviceRating) {
        super(context);
        mReview = review;
        mSource = source;
        mGuestCount = guestCount;
        mFoodRating = foodRating;
        mDecorRating = decorRating;
        mServiceRating = serviceRating;

        // build the json
        mReviewData = new JSONObject();
        // A JSONException is printed and not rethrown, leaving the body with whatever keys were
        // added before it.
        try {
            mReviewData.put("party_size", guestCount);
            mReviewData.put(foodRatingString(review.mMerchantCategory), foodRating);
            mReviewData.put("decor", decorRating);
            mReviewData.put("service", serviceRating);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String foodRatingString(Review.MerchantCategory category) {
        final String FOOD_RATING = "food";
        final String ATMOS_RATING = "atmosphere";

        // BAR maps to the atmosphere key; every other category falls to food.
        switch (category) {
            case BAR:
                return ATMOS_RATING;
            default:
                return FOOD_RATING;
        }
    }

    @Override
    public void doOperation() throws Exception {
        NetworkCalls.checkUserInfoLoaded(getContext());
        // The body is serialized to a string at send time.
        NetworkCalls.submitReview(getContext(), NetworkCalls.getUserInfoFromCache().customer.identifier, mReview.mID, mReviewData.toString());
    }

    @Override
    public void onOperationSuccess() {
        super.onOperationSuccess();
        // The same rating goes to the first tracking slot for BAR and to the second slot
        // otherwise, with -1 in the unused slot.
        TrackingUtils.submittedRating(mSource, mReview.mRestaurant, mReview.mCanSkip, mReview.mPartySize, mGuestCount, mReview.mMerchantCategory == Review.MerchantCategory.BAR ? mFoodRating : -1, mReview.mMerchantCategory == Review.MerchantCategory.BAR ? -1 : mFoodRating, mServiceRating, mDecorRating, mReview.mMerchantCategory.toString());
    }

    @Override
    public String getBroadcastKey() {
        return "REVIEW_SUBMITTED";
    }

}
