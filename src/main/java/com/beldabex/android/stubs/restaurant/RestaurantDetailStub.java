/*
 * Binds one restaurant's data into an already-inflated detail view: name, blurb, address,
 * categories, distance, today's hours with an open/closed badge, price tags, a call button and two
 * bookmark controls. The constructor looks up every child view once, and layout(Restaurant) fills
 * them and attaches click handlers; layout must be called before any handler exists. The bookmark
 * icon and the save button both flip the same restaurant.bookmarked flag and dispatch a bookmark
 * add or remove operation. The save button then calls layout again to repaint, while the bookmark
 * icon animates its own views and reports the new state to an optional OnBookmarkChangeListener.
 */
package com.beldabex.android.stubs.restaurant;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldabex.android.CoverApplication;
import com.beldabex.android.R;
import com.beldabex.android.data.Restaurant;
import com.beldabex.android.dataops.OperationDispatch;
import com.beldabex.android.dataops.RestaurantBookmarkOperation;
import com.beldabex.android.dataops.RestaurantBookmarkRemoveOperation;
import com.beldabex.android.particles.ParticleCanvas;
import com.beldabex.android.stubs.CoverStub;
import com.beldabex.android.ui.views.BouncyTouchListener;
import com.beldabex.android.utils.AndroidUtils;
import com.beldabex.android.utils.TrackingUtils;

import java.text.DecimalFormat;

public class RestaurantDetailStub extends CoverStub {

    /**
     * One digit after the point, used for the miles figure.
     */
    private final DecimalFormat mDistanceFormat = new DecimalFormat("0.0");

    public String mSource;
    /**
     * True only when the source is exactly "other_restaurants"; passed to each
     * RestaurantBookmarkOperation.
     */
    public boolean mInList;

    /**
     * Created on the first layout call and then reused, with updateRestaurant re-pointing it at
     * the latest restaurant.
     */
    public LocationClickListener mLocationClickListener;
    /**
     * Optional extra handler run after the map has been opened from the distance row.
     */
    public View.OnClickListener mLocationClickCallbackListener;
    /**
     * Kept across layout calls so its mAnimating flag survives a rebind during an animation.
     */
    public BookmarkClickListener mBookmarkClickListener;

    public View vParticleCanvasWrapper;
    public ParticleCanvas vParticleCanvas;
    public ImageView vBookmarkOff;
    public ImageView vBookmarkSelected;

    public TextView vName;
    public TextView vBlurb;
    public TextView vAddress;
    public TextView vCategories;
    public ViewGroup vPrice;
    /**
     * One entry per child of vPrice, in child order; stays null when the layout has no price
     * group.
     */
    public TextView[] vPrices;
    public View vDistanceWrapper;
    public TextView vDistance;
    public TextView vHours;
    public TextView vHoursBadge;
    public View vCallWrapper;
    public TextView vCallIcon;
    public View vSaveWrapper;
    public TextView vSaveText;
    public ImageView vSaveIcon;

    public interface OnBookmarkChangeListener {
        public void onBookmarkChanged(boolean bookmarked);
    }

    public OnBookmarkChangeListener mBookmarkChangeListener;

    public RestaurantDetailStub(Activity contextStub, View parent, String source) {
        super(contextStub, parent);
        // The parent view passed in is used directly as the root for every lookup below.
        this.vStub = vParent;

        mSource = source;
        mInList = "other_restaurants".equals(mSource);

        // findViewById returns null for ids the inflated layout lacks, so layout null-checks each
        // view before using it.
        vParticleCanvasWrapper = vStub.findViewById(R.id.restaurant_bookmark_particle_canvas_wrapper);
        vParticleCanvas = (ParticleCanvas)vStub.findViewById(R.id.restaurant_bookmark_particle_canvas);
        vBookmarkOff = (ImageView)vStub.findViewById(R.id.restaurant_bookmark_off);
        vBookmarkSelected = (ImageView)vStub.findViewById(R.id.restaurant_bookmark_on);

        vName = (TextView)vStub.findViewById(R.id.restaurant_name);
        vBlurb = (TextView)vStub.findViewById(R.id.restaurant_blurb_short);
        vAddress = (TextView)vStub.findViewById(R.id.restaurant_address);
        vCategories = (TextView)vStub.findViewById(R.id.restaurant_categories);

        vPrice = (ViewGroup)vStub.findViewById(R.id.restaurant_price);
        if (vPrice != null) {
            int count = vPrice.getChildCount();
            vPrices = new TextView[count];
            for (int i = 0; i < count; i++) {
                // Every child of the price group is cast to TextView, so the group must hold only
                // TextViews.
                vPrices[i] = (TextView)vPrice.getChildAt(i);
            }
        }

        vDistanceWrapper = vStub.findViewById(R.id.restaurant_distance_wrapper);
        vDistance = (TextView)vStub.findViewById(R.id.restaurant_distance);

        vHours = (TextView)vStub.findViewById(R.id.restaurant_hours);
        vHoursBadge = (TextView)vStub.findViewById(R.id.restaurant_hours_badge);

        vCallWrapper = vStub.findViewById(R.id.restaurant_call_wrapper);
        vCallIcon = (TextView)vStub.findViewById(R.id.restaurant_phone_icon);

        vSaveWrapper = vStub.findViewById(R.id.restaurant_save_wrapper);
        vSaveText = (TextView)vStub.findViewById(R.id.restaurant_save_text);
        vSaveIcon = (ImageView)vStub.findViewById(R.id.restaurant_save_icon);
    }

    @Override
    public int getStubID() {
        return 0;
    }

    /**
     * Fills every view that exists and rebinds all click handlers. It is safe to call repeatedly,
     * and the save button calls it again after each toggle.
     */
    public void layout(final Restaurant restaurant) {
        if (vParticleCanvas != null) {
            // Halts any particle animation still running from an earlier bookmark tap before the
            // icons are reset.
            vParticleCanvas.stopRendering();
        }

        if (vBookmarkOff != null && vBookmarkSelected != null) {
            if (restaurant.bookmarked) {
                vBookmarkOff.setAlpha(0f);
                vBookmarkSelected.setAlpha(1f);
            } else {
                vBookmarkOff.setAlpha(1f);
                vBookmarkSelected.setAlpha(0f);
            }
        }

        if (vParticleCanvasWrapper != null && vBookmarkOff != null && vBookmarkSelected != null) {
            // Reuses the existing listener so a re-layout does not discard its animation state.
            mBookmarkClickListener = mBookmarkClickListener != null ? mBookmarkClickListener : new BookmarkClickListener(this.getContext(), restaurant, vParticleCanvas, vBookmarkOff, vBookmarkSelected);
            mBookmarkClickListener.updateRestaurant(restaurant);
            vParticleCanvasWrapper.setOnClickListener(mBookmarkClickListener);

            vParticleCanvasWrapper.setOnTouchListener(new BouncyTouchListener());
        }

        if (vName != null) {
            vName.setText(restaurant.name);
        }

        if (vBlurb != null) {
            if (!TextUtils.isEmpty(restaurant.blurbShort)) {
                vBlurb.setVisibility(View.VISIBLE);
                vBlurb.setText(restaurant.blurbShort);
            } else {
                vBlurb.setVisibility(View.GONE);
            }
        }

        if (vCategories != null) {
            if (!TextUtils.isEmpty(restaurant.categoryString)) {
                vCategories.setText(restaurant.categoryString);
            } else {
                // Cleared explicitly so a reused view does not keep the previous restaurant's
                // categories.
                vCategories.setText("");
            }
        }

        if (vAddress != null) {
            vAddress.setText(restaurant.address);
        }

        if (vDistance != null) {
            double distanceFt;
            Location currentLocation = CoverApplication.getContext().getLastLocation();
            // meters to feet
            if (currentLocation != null) {
                // distanceTo returns meters; 3.28084 converts them to feet. The live device
                // location is preferred, and the stored distanceInMeters is the fallback when none
                // is known.
                distanceFt = currentLocation.distanceTo(restaurant.location) * 3.28084;
            } else {
                distanceFt = restaurant.distanceInMeters * 3.28084;
            }

            // up to a tenth of a mile in feet, beyond that in miles
            if (distanceFt <= 528.0) {
                // Example: 100 m gives 328.084 ft, which rounds to "328ft".
                vDistance.setText(Integer.toString((int) Math.round(distanceFt)) + "ft");
            } else {
                // Example: 1000 m gives 3280.84 ft, and 3280.84 / 5280 ≈ 0.621, shown as "0.6mi".
                vDistance.setText(mDistanceFormat.format(distanceFt / 5280.0) + "mi");
            }
        }

        if (vHours != null) {
            if (restaurant.metaHours != null) {
                vHours.setVisibility(View.VISIBLE);
                vHours.setText(restaurant.metaHours.getTodaysHoursString());
            } else {
                // INVISIBLE rather than GONE keeps the row's space reserved.
                vHours.setVisibility(View.INVISIBLE);
            }
        }

        if (vHoursBadge != null) {
            if (restaurant.metaHours != null) {
                String badge = restaurant.metaHours.getHoursLabelText();
                if (!TextUtils.isEmpty(badge)) {
                    vHoursBadge.setVisibility(View.VISIBLE);
                    vHoursBadge.setText(badge);

                    // The badge gets the open styling only when its text matches the localized
                    // "open" string, ignoring case; any other non-empty label gets the closed
                    // styling.
                    if (this.getContext().getString(R.string.opening_hours_open).equalsIgnoreCase(badge)) {
                        vHoursBadge.setBackgroundResource(R.drawable.d_hours_badge_open);
                        vHoursBadge.setTextColor(this.getContext().getResources().getColorStateList(R.color.c_hours_hours_open_badge));
                    } else {
                        vHoursBadge.setBackgroundResource(R.drawable.d_hours_badge_closed);
                        vHoursBadge.setTextColor(this.getContext().getResources().getColorStateList(R.color.c_hours_hours_closed_badge));
                    }

                } else {
                    vHoursBadge.setVisibility(View.GONE);
                }
            } else {
                vHoursBadge.setVisibility(View.GONE);
            }
        }

        if (vPrice != null) {
            // A negative price hides the group. Otherwise the first metaPrice tags are lit: with
            // metaPrice 2 and four tags, indexes 0 and 1 are on and 2 and 3 are off. Zero leaves
            // all tags off, and a value above the tag count lights them all.
            if (restaurant.metaPrice >= 0) {
                vPrice.setVisibility(View.VISIBLE);

                for (int i = 0; i < vPrices.length; i++) {
                    if (i < restaurant.metaPrice) {
                        vPrices[i].setBackgroundResource(R.drawable.d_price_tag_on);
                        vPrices[i].setTextColor(getContext().getResources().getColorStateList(R.color.c_primary));
                    } else {
                        vPrices[i].setBackgroundResource(R.drawable.d_price_tag_off);
                        vPrices[i].setTextColor(getContext().getResources().getColorStateList(R.color.c_secondary_text));
                    }
                }
            } else {
                vPrice.setVisibility(View.GONE);
            }
        }

        if (vDistanceWrapper != null) {
            mLocationClickListener = mLocationClickListener != null ? mLocationClickListener : new LocationClickListener(this.getContext(), restaurant);
            mLocationClickListener.updateRestaurant(restaurant);

            vDistanceWrapper.setOnClickListener(mLocationClickListener);
        }

        if (vCallWrapper != null && vCallIcon != null) {
            if (!TextUtils.isEmpty(restaurant.metaPhone)) {
                vCallWrapper.setVisibility(View.VISIBLE);
                // A new handler is attached on each layout so it captures the current restaurant.
                vCallWrapper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TrackingUtils.discoveryActionCall(mSource, restaurant);
                        Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
                        // ACTION_DIAL opens the dialer with the number filled in and does not
                        // place the call itself.
                        phoneIntent.setData(Uri.parse("tel:" + restaurant.metaPhone));
                        getContext().startActivity(phoneIntent);
                    }
                });

                vCallIcon.setText("\uD83D\uDCDE");
                vCallIcon.setScaleX(-1f);
            } else {
                // INVISIBLE keeps the row's spacing when there is no phone number.
                vCallWrapper.setVisibility(View.INVISIBLE);
            }
        }

        if (vSaveWrapper != null && vSaveText != null) {
            // Reflects the current flag; after a tap, the layout call below refreshes this text
            // and icon.
            vSaveText.setText(restaurant.bookmarked ? "SAVED" : "SAVE");

            vSaveIcon.setImageResource(restaurant.bookmarked ? R.drawable.ic_favorite_light : R.drawable.ic_favorite_border);

            vSaveWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Branches on the state before the flip: a saved restaurant is removed, and
                    // otherwise it is saved and tracked, so only saves are tracked.
                    if (restaurant.bookmarked) {
                        OperationDispatch.runOperation(new RestaurantBookmarkRemoveOperation(getContext(), restaurant));
                    } else {
                        OperationDispatch.runOperation(new RestaurantBookmarkOperation(getContext(), restaurant, mInList));
                        TrackingUtils.discoveryActionSave(mSource, restaurant);
                    }
                    restaurant.bookmarked = !restaurant.bookmarked;

                    // Repaints every bound view, including the bookmark icon alphas, from the new
                    // flag and rebinds the handlers.
                    layout(restaurant);
                }
            });
        }

        // Schedules a redraw of the name view after binding.
        this.postInvalidate();
    }

    /**
     * The listener is called only from the bookmark icon's click handler, with the new state.
     */
    public void setOnBookmarkChangeListener(OnBookmarkChangeListener l) {
        mBookmarkChangeListener = l;
    }

    /**
     * Drives the bookmark icon: it flips the flag, plays a short pop-in and particle effect when
     * saving, and dispatches the matching operation.
     */
    private class BookmarkClickListener implements View.OnClickListener {
        Activity mActivity;
        Restaurant mRestaurant;
        ParticleCanvas mBookmarkParticleCanvas;
        View mBookmarkOff;
        View mBookmarkSelected;

        /**
         * True during the 500 ms particle run; taps in that window are ignored entirely.
         */
        boolean mAnimating = false;

        public BookmarkClickListener(Activity activity, Restaurant restaurant, ParticleCanvas particleCanvas, View bookmarkOff, View bookmarkSelected) {
            mActivity = activity;
            mRestaurant = restaurant;
            mBookmarkParticleCanvas = particleCanvas;
            mBookmarkOff = bookmarkOff;
            mBookmarkSelected = bookmarkSelected;
        }

        public void updateRestaurant(Restaurant restaurant) {
            mRestaurant = restaurant;
        }

        @Override
        public void onClick(View v) {
            if (!mAnimating) {
                // The flag is flipped first, so the branch below acts on the new state.
                mRestaurant.bookmarked = !mRestaurant.bookmarked;
                if (mRestaurant.bookmarked) {
                    TrackingUtils.discoveryActionSave(mSource, mRestaurant);

                    if (mBookmarkParticleCanvas != null) {
                        mAnimating = true;
                        // Both icons are hidden so the selected icon can fade in from nothing.
                        mBookmarkOff.setAlpha(0);
                        mBookmarkSelected.setAlpha(0);

                        mBookmarkSelected.setScaleY(0.5f);
                        mBookmarkSelected.setScaleX(0.5f);
                        mBookmarkSelected.animate().alpha(1f);
                        // The selected icon grows from half size to full with an overshoot of
                        // tension 5, which gives a bounce past full size before settling, while it
                        // fades in.
                        mBookmarkSelected.animate().scaleX(1f).scaleY(1f).setInterpolator(new OvershootInterpolator(5f));

                        mBookmarkParticleCanvas.startRendering();

                        // Stops the particles and unlocks taps after 500 ms. If there is no
                        // particle canvas this path is skipped and mAnimating never becomes true.
                        mBookmarkParticleCanvas.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mBookmarkParticleCanvas.stopRendering();
                                mAnimating = false;
                            }
                        }, 500);
                    } else {
                        mBookmarkOff.setAlpha(0);
                        mBookmarkSelected.setAlpha(1);
                    }

                    OperationDispatch.runOperation(new RestaurantBookmarkOperation(mActivity, mRestaurant, mInList));
                } else {
                    mBookmarkOff.setAlpha(1);
                    mBookmarkSelected.setAlpha(0);

                    OperationDispatch.runOperation(new RestaurantBookmarkRemoveOperation(mActivity, mRestaurant));
                }

                // Runs after either branch, so the listener sees both saves and removals made from
                // the icon.
                if (mBookmarkChangeListener != null) {
                    mBookmarkChangeListener.onBookmarkChanged(mRestaurant.bookmarked);
                }
            }
        }
    }

    /**
     * Opens the restaurant on a map when the distance row is tapped. It is reused across layout
     * calls in the same way as the bookmark listener.
     */
    private class LocationClickListener implements View.OnClickListener {
        Activity mActivity;
        Restaurant mRestaurant;

        public LocationClickListener(Activity activity, Restaurant restaurant) {
            mActivity = activity;
            mRestaurant = restaurant;
        }

        public void updateRestaurant(Restaurant restaurant) {
            mRestaurant = restaurant;
        }

        @Override
        public void onClick(View view) {
            TrackingUtils.discoveryActionMap(mSource, mRestaurant);

            // Dereferences restaurant.location, so every restaurant bound here needs a non-null
            // location.
            AndroidUtils.showMapPoint(mActivity, mRestaurant.location.getLatitude(), mRestaurant.location.getLongitude(), mRestaurant.name);

            if (mLocationClickCallbackListener != null) {
                // Receives the same view that was tapped, after tracking and the map request.
                mLocationClickCallbackListener.onClick(view);
            }
        }
    };

    /**
     * Posting to the root view's queue runs invalidate and requestLayout on the UI thread after
     * the current pass, so the call is usable from any thread. Nothing happens when the layout has
     * no name view.
     */
    public void postInvalidate() {
        if (vName != null) {
            vStub.post(new Runnable() {
                @Override
                public void run() {
                    vName.invalidate();
                    vName.requestLayout();
                }
            });
        }
    }

    /**
     * Replaces any earlier callback; pass null to remove it.
     */
    public void setLocationClickCallbackListener(View.OnClickListener l) {
        mLocationClickCallbackListener = l;
    }
}
