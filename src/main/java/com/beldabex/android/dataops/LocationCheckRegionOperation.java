package com.beldabex.android.dataops;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.beldabex.android.data.Two;
import com.beldabex.android.network.NetworkCalls;

/**
 * Asks the server whether a location is inside a service region. A successful result carries
 * EXTRA_IS_IN_REGION and EXTRA_REGION_ID. A null location fails the operation.
 */
public class LocationCheckRegionOperation extends CoverOperation {

    private Location mLocation;
    private Two<Boolean, Integer> mRegionStatus;

    public LocationCheckRegionOperation(Context context, Location location) {
        super(context);
        mLocation = location;
    }

    @Override
    public void doOperation() throws Exception {
        // first is whether the location is inside, second the region's id
        mRegionStatus = NetworkCalls.locationRegionCheck(getContext(), mLocation);
        NetworkCalls.getDataCache().setRegionID(mRegionStatus.second);
    }

    @Override
    public void onSendSuccessfulResult(Intent resultIntent) {
        resultIntent.putExtra("EXTRA_IS_IN_REGION", (boolean) mRegionStatus.first);
        resultIntent.putExtra("EXTRA_REGION_ID", (int) mRegionStatus.second);
    }

    @Override
    public String getBroadcastKey() {
        return "APP_LOCATION_REGION_FOUND";
    }
}
