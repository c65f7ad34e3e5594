/*
 * Row of rating choices, with one ViewSwitcher per child of llRatingsContainer, and tapping child
 * i sets the rating to i. setRating shows the active image on every choice up to the rating and a
 * label only on the chosen one, then reports to the listener. Each switcher crossfades between its
 * two children: the new state is written into the hidden child and showNext brings it in, so every
 * setRating call animates all choices.
 */
package com.beldabex.android.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.facebook.android.R;

public class CoverRatingPicker extends FrameLayout {
    
    /**
     * Indexed by rating, so selecting an index of 4 or more throws; the container should hold at
     * most four children.
     */
    public static final String[] RATING_LABELS = new String[]{"POOR-FAIR", "GOOD", "VERY GOOD", "EXCELLENT"};
    
    View vBase;
    TextView vTitle;
    ViewGroup vRatingsContainer;
    
    ViewSwitcher[] vRatings;
    
    /**
     * -1 means nothing chosen; setRating(-1) makes every choice inactive and blank.
     */
    int mRating = -1;
    
    public interface OnRatingUpdatedListener {
        public void onRatingUpdated(CoverRatingPicker ratingPicker, int rating);
    }
    
    OnRatingUpdatedListener mUpdateListener;

    public CoverRatingPicker(Context context) {
        super(context);
        initialize(context, null);
    }
    
    public CoverRatingPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }
    
    public CoverRatingPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }
    
    public void initialize(Context context, AttributeSet attrs) {
        vBase = View.inflate(context, com.beldabex.android.R.layout.view_cover_rating_picker, this);
        
        vTitle = (TextView)vBase.findViewById(com.beldabex.android.R.id.vTitle);
        
        vRatingsContainer = (ViewGroup)vBase.findViewById(com.beldabex.android.R.id.llRatingsContainer);
        // Sized from the child count, and every child must be a ViewSwitcher or the cast below
        // fails.
        vRatings = new ViewSwitcher[vRatingsContainer.getChildCount()];
        
        for(int i = 0; i < vRatings.length; i++) {
            vRatings[i] = (ViewSwitcher)vRatingsContainer.getChildAt(i);
            vRatings[i].setOnClickListener(new RatingClickListener(i));
            
            // Fade animations come from the imported R class, shortened to 200 ms for both
            // directions.
            Animation inAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.abc_fade_in);
            inAnimation.setDuration(200);
            vRatings[i].setInAnimation(inAnimation);
            
            Animation outAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.abc_fade_out);
            outAnimation.setDuration(200);
            vRatings[i].setOutAnimation(outAnimation);
        }
    
        if(attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, com.beldabex.android.R.styleable.CoverRating);
            setTitle(a.getString(0));
            // Defaults to -1, which leaves nothing selected. No listener can be set yet at this
            // point, so no one is notified.
            setRating(a.getInt(1, -1));
            a.recycle();
        }
    }
    
    public void setOnRatingUpdatedListener(OnRatingUpdatedListener onRatingUpdatedListener) {
        mUpdateListener = onRatingUpdatedListener;
    }
    
    public void setTitle(int titleResourceID) {
        vTitle.setText(titleResourceID);
    }
    
    public void setTitle(String title) {
        vTitle.setText(title);
    }
    
    /**
     * Example with four choices and a rating of 2: choices 0, 1 and 2 get the active image, 3 the
     * inactive one, and only choice 2 shows VERY GOOD.
     */
    public void setRating(int rating) {
        mRating = rating;
        
        for(int i = 0; i < vRatings.length; i++) {
            int image = (i <= mRating) ? com.beldabex.android.R.drawable.rating_image_active
                    : com.beldabex.android.R.drawable.rating_image_inactive;
            TextView nextView = (TextView)vRatings[i].getNextView();
            nextView.setCompoundDrawablesWithIntrinsicBounds(0, image, 0, 0);
            nextView.setText(i == mRating ? RATING_LABELS[i] : "");
            // showNext runs even if nothing changed, so picking the same choice again still
            // replays the crossfade.
            vRatings[i].showNext();
        }
        
        // Fires on every call, including calls from code and the initial XML value, not only on
        // taps.
        if(mUpdateListener != null) {
            mUpdateListener.onRatingUpdated(this, mRating);
        }
    }
    
    public int getRating() {
        return mRating;
    }
    
    private class RatingClickListener implements OnClickListener {
        
        /**
         * Hides the outer field of the same name; this is the index this listener selects.
         */
        private int mRating;

        private RatingClickListener(int rating) {
            mRating = rating;
        }

        @Override
        public void onClick(View v) {
            setRating(mRating);
        }
        
    }
    
}
