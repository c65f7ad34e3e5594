/*
 * Application object that stores itself in a static field, starts crash reporting and push setup,
 * caches the version name and keeps a main-thread Handler. It also tracks the last location. When
 * a new location is more than 10 km from the last one geocoded, it reverse-geocodes on a new
 * thread. It stores the country name and whether the country code is US, then broadcasts that
 * result locally as APP_COUNTRY_CODE_LOADED. Fields read or written across threads are accessed
 * under the instance lock.
 */
package com.beldabex.android;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.parse.Parse;
import com.parse.PushService;
import com.beldabex.android.utils.AndroidUtils;
import com.beldabex.android.utils.AppLog;

import java.util.List;

public class CoverApplication extends Application {
    private static CoverApplication self;

    private Location lastLocation;
    private Address lastAddress;
    private String countryName;
    /**
     * Starts true, so the app counts as usable until a geocode returns a non-US country code.
     */
    private boolean countryOk = true;

    /**
     * One runnable shared by every geocoding thread; its location field is the reference point for
     * the 10 km check.
     */
    private GeocoderRunnable geocoderRunnable = new GeocoderRunnable();
    private Handler mMainThreadHandler;

    public String appVersion;

    @Override
    public void onCreate() {
        super.onCreate();

        self = this;

        Crashlytics.start(this);
        Crashlytics.log("Cover launched");

        Parse.initialize(this, getString(R.string.parse_application_key), getString(R.string.parse_client_key));
        PushService.setDefaultPushCallback(this, null);

        // Cache the version name
        appVersion = "???";
        // If there is no package manager, appVersion keeps the "???" placeholder; a missing
        // package info is rethrown and stops startup.
        if(getPackageManager() != null) {
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                appVersion = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                throw new RuntimeException(e);
            }
        }

        // Created in onCreate on the main thread, so runOnUIThread posts to the main looper and
        // must not be called before onCreate.
        mMainThreadHandler = new Handler();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Receivers whose static fields read getContext may be built before onCreate.
        self = this;
        MultiDex.install(this);
    }

    /** Cache the static context */
    public static CoverApplication getContext() {
        return self;
    }

    public synchronized Location getLastLocation() {
        return lastLocation;
    }

    public synchronized void setLastLocation(Location lastLocation) {
        // Must be called on the main thread.
        AndroidUtils.assertMainThread();
        this.lastLocation = lastLocation;

        // Fire off geocoding request when location has moved more than 10 km
        if(this.lastLocation != null) {
            if(geocoderRunnable.shouldCheckCountry(this.lastLocation)) {
                // Each trigger starts a new thread. That thread reads lastLocation when it runs,
                // so it geocodes the location that is current then, not necessarily this one.
                new Thread(geocoderRunnable).start();
            }

            Log.i("testloc", "https://maps.google.com/maps?q=" + lastLocation.getLatitude() + "," + lastLocation.getLongitude());
        } else {
            AppLog.w(CoverApplication.class, "No location set");
        }
    }

    /**
     * Run geocoder on background thread
     */
    public void runGeocoder() {
        // Init
        Intent geocoderResultIntent = new Intent("APP_COUNTRY_CODE_LOADED");

        // Run geocoder
        Geocoder geocoder = new Geocoder(this);

        List<Address> addresses = null;
        Location location;
        synchronized (this) {
            location = lastLocation;
        }
        try {
            // Asks for at most one address; an empty list leaves the earlier country values in
            // place.
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if(addresses.size() > 0) {
                // Set the new address location
                Address address = addresses.get(0);

                // Get name for displaying later
                String name = address.getCountryName();

                // App works okay in the US
                boolean ok = address.getCountryCode().equalsIgnoreCase("US");
                // All three values are updated in one locked block, so readers never see a name
                // from one geocode and a status from another.
                synchronized (this) {
                    lastAddress = address;
                    countryName = name;
                    countryOk = ok;
                }
            }
        } catch (Exception e) {
            AppLog.softCrash(CoverApplication.class, "Couldn't reverse geocode", e);
        }

        // Send response to intent
        String resultName;
        boolean resultOk;
        // The broadcast always sends the current values: after a failure or an empty result it
        // repeats the previous country, or null and true if no geocode has succeeded yet.
        synchronized (this) {
            resultName = countryName;
            resultOk = countryOk;
        }
        geocoderResultIntent.putExtra("ARG_COUNTRY_NAME", resultName);
        geocoderResultIntent.putExtra("result_success", resultOk);
        LocalBroadcastManager.getInstance(this).sendBroadcast(geocoderResultIntent);
    }

    public synchronized boolean isCountryOk() {
        return countryOk;
    }

    public synchronized String getCountryName() {
        return countryName;
    }

    private class GeocoderRunnable implements Runnable {
        Location location;   // location at the time of checking

        /** Independent method for testing.  Compares the two locations @ 10 km radius */
        boolean shouldCheckCountry(Location newLocation) {
            // Example: first call (location null) returns true and stores the reference; a point
            // 12,000 m away returns true and becomes the new reference; 8,000 m returns false and
            // keeps the old one, so a later point 13 km from the reference still triggers.
            if(location == null || location.distanceTo(newLocation) > 10000) {  // 10 km, ~6 mi
                location = newLocation;
                return true;
            }

            return false;
        }

        @Override
        public void run() {
            runGeocoder();
        }
    }

    /**
     * Posts to the Handler created in onCreate, so the runnable runs later on the main thread.
     */
    public void runOnUIThread(Runnable runnable) {
        mMainThreadHandler.post(runnable);
    }
}
