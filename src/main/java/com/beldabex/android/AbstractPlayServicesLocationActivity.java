package com.beldabex.android;

import android.app.Dialog;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.beldabex.android.fragments.AbstractBaseFragment;

/**
 * Gets the location from the fused provider. It reports the last known fix at once, then asks for
 * accurate updates, falls back to balanced, and stays on balanced after the first fix.
 */
public abstract class AbstractPlayServicesLocationActivity<F extends AbstractBaseFragment> extends AbstractNetworkMonitorActivity<F>
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Intervals are in milliseconds: updates every 5 s at the fastest 1 s; the balanced request
     * below uses 15 s.
     */
    private static final LocationRequest LOCATION_REQUEST_HIGH_ACCURACY = LocationRequest.create()
            .setInterval(1000 * 5)
            .setFastestInterval(1000)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    private static final LocationRequest LOCATION_REQUEST_BALANCED = LocationRequest.create()
            .setInterval(1000 * 15)
            .setFastestInterval(1000)
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

    private static final LocationRequestType LOCATION_REQUEST_TYPE_STEADY_STATE = LocationRequestType.Balanced;

    private Handler mHandler;

    /** Location management **/
    private GoogleApiClient mLocationClient;
    private LocationRequestType mRequestType;
    private boolean mLocationFound = false;

    /**
     * This fires only if startLocationTimeoutTimer was called and no updateLocation cancelled it
     * within 6000 ms.
     */
    private Runnable mLocationTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            showLoadingScreen(false);
            showEnableLocation(true);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHandler = new Handler();
        mLocationClient = new GoogleApiClient.Builder(this)
                             .addApi(LocationServices.API)
                             .addConnectionCallbacks(this)
                             .addOnConnectionFailedListener(this)
                             .build();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mLocationClient.connect();
    }

    /**
     * Disconnect pairs with connect in onStart. Removing the timeout keeps the runnable from
     * touching the UI after stop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        mLocationClient.disconnect();
        cancelLocationTimeoutTimer();
    }

    public Location getLastLocation() {
        return CoverApplication.getContext().getLastLocation();
    }

    /** All Location APIs are deferred.  Wait up to 6 seconds to update the location.  Otherwise show no location / try again **/
    public void cancelLocationTimeoutTimer() {
        mHandler.removeCallbacks(mLocationTimeoutRunnable);
    }

    /**
     * Cancelling first restarts the 6 s window instead of queueing a second runnable.
     */
    public void startLocationTimeoutTimer() {
        cancelLocationTimeoutTimer();
        mHandler.postDelayed(mLocationTimeoutRunnable, 6000);
    }

    /**
     * Called when location is first found. This will be in an accurate or balanced mode
     * @param location
     */
    protected void onFirstLocationFound(Location location) {
    }

    public Location getCurrentLocation() {
        return  mLocationClient != null && mLocationClient.isConnected() ?
                LocationServices.FusedLocationApi.getLastLocation(mLocationClient) :
                null;
    }

    private void updateLocation(Location location) {
        // The flag is set even for a null location, so onFirstLocationFound can receive null.
        if (!mLocationFound) {
            mLocationFound = true;
            onFirstLocationFound(location);
        }

        if (location != null) {
            View enableLocation = getEnableLocationView();
            if (enableLocation != null && enableLocation.getVisibility() == View.VISIBLE) {
                // Show loader when location is enabled
                showEnableLocation(false);
                showLoadingScreen(true);
            }


            // Keep track of the last known location
            Location oldLocation = getLastLocation();
            CoverApplication.getContext().setLastLocation(location);
            onLocationUpdated(oldLocation, location);
        } else {
            showEnableLocation(true);
        }

        // Any result, null or not, ends the timeout.
        cancelLocationTimeoutTimer();
    }

    public void startLocationRequests(LocationRequestType type) {
        // While disconnected this does nothing, and mRequestType keeps its earlier value.
        if (!mLocationClient.isConnected()) {
            return;
        }

        mRequestType = type;

        // Removing first keeps this listener from being registered twice when the type switches.
        LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, this);
        LocationServices.FusedLocationApi.requestLocationUpdates(
                        mLocationClient,
                        getLocationRequest(type),
                        this
                );
    }

    public LocationRequest getLocationRequest(LocationRequestType type) {
        switch(type) {
            case Accurate:
                return LOCATION_REQUEST_HIGH_ACCURACY;
            case Balanced:
            // Any type other than Accurate gets the balanced request.
            default:
                return LOCATION_REQUEST_BALANCED;
        }
    }

    @Override
    public void onConnected(Bundle dataBundle) {
        // Get current location immediately
        Location location = getCurrentLocation();
        // A null last-known location is not reported; the updates requested below supply one.
        if(location != null) {
            updateLocation(location);
        }

        // Request accurate updates
        startLocationRequests(LocationRequestType.Accurate);
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null before the first fix first retries with balanced. If balanced also yields null,
        // null is reported, which shows the enable-location view.
        if (location == null && !mLocationFound) {
            if (mRequestType == LocationRequestType.Accurate) {
                startLocationRequests(LocationRequestType.Balanced);
            } else {
                // Both balanced and accurate returned no location
                updateLocation(null);
            }
        } else {
            updateLocation(location);

            // The switch happens once; otherwise every fix would re-register updates.
            if (mRequestType != LOCATION_REQUEST_TYPE_STEADY_STATE) {
                // Always use balanced after first location established
                startLocationRequests(LOCATION_REQUEST_TYPE_STEADY_STATE);
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnecting leads to onConnected again, which restarts with accurate requests.
        mLocationClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (isVisible()) {
            showEnableLocation(true);
        }

        /*
         * Google Play services can resolve some errors it detects.
         * If the error has a resolution, try sending an Intent to
         * start a Google Play services activity that can resolve
         * error.
         */
        int errorType = connectionResult.getErrorCode();

        // 9000 is the request code for the resolution activity and 9001 for the error dialog.
        // Other errors with no resolution show no dialog.
        if (connectionResult.hasResolution()) {
            try {
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult(this, 9000);
            } catch (IntentSender.SendIntentException e) {
                /*
                 * Thrown if Google Play services canceled the original
                 * PendingIntent
                 */
                e.printStackTrace();
            }

        } else if (errorType == ConnectionResult.SERVICE_MISSING ||
                errorType == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ||
                errorType == ConnectionResult.SERVICE_DISABLED) {
			/*
			 * If no resolution is available, display a dialog to the
			 * user with the error.
			 */
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorType, this, 9001);
            errorDialog.show();
        }
    }

    /**
     * Called on first update after current location and on all intermittent changes.
     * @param oldLocation Previous cached location
     * @param newLocation Updated new location
     */
    protected abstract void onLocationUpdated(Location oldLocation, Location newLocation);

    /**
     * Private, so only this class picks the request type.
     */
    private enum LocationRequestType {
        Accurate,
        Balanced;
    }
}
