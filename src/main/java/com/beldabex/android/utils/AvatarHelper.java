/*
 * Loads a customer's avatar into an ImageView with Picasso, falling back to the profile header
 * icon when there is no customer or URL, or when loading the URL fails.
 */
package com.beldabex.android.utils;

import android.widget.ImageView;

import com.beldabex.android.CoverApplication;
import com.beldabex.android.R;
import com.beldabex.android.data.Customer;
import com.squareup.picasso.Picasso;

public class AvatarHelper {

    /**
     * The class lock covers only building and starting the Picasso request.
     */
    public synchronized static void loadAvatar(
            CoverApplication coverApplication,
            ImageView avatarImageView,
            Customer customer) {

        // customer
        if (customer != null && customer.avatarUrl != null) {
            Picasso.with(coverApplication)
                    .load(customer.avatarUrl)
                    .error(R.drawable.header_icon_profile)
                    .into(avatarImageView);
        } else {
            Picasso.with(coverApplication).load(R.drawable.header_icon_profile).into(avatarImageView);
        }

    }
}
