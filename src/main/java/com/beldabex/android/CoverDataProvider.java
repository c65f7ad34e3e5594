/*
 * Declares one callback that selects a restaurant by index.
 */
package com.beldabex.android;

public interface CoverDataProvider {
    public void selectRestaurant(int index, boolean useDefaultImage);
}
