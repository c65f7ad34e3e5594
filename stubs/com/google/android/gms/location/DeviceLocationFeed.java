/*
 * Part of the stand-in for Google Play services' location APIs (com.google.android.gms.location);
 * the real library has no such class. The fused location provider and geofencing run in the Play
 * Services app, a device host that Robolectric lacks. This class does their work on the device's
 * android.location.LocationManager, so a run sets locations through Robolectric's
 * ShadowLocationManager (simulateLocation): it hands each fix on to the fused listeners, and when
 * a fix enters, dwells in or leaves a registered geofence, it sends the fence's PendingIntent the
 * extras that GeofencingEvent.fromIntent reads. A fence is first entered by the first fix inside
 * it after it is added; an expired fence is dropped. When the gps and network providers are both
 * disabled, every fence is dropped and its PendingIntent gets GeofenceStatusCodes.NOT_AVAILABLE.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class DeviceLocationFeed implements android.location.LocationListener {
    private static DeviceLocationFeed sFeed;

    private final Context mContext;
    private final LocationManager mLocationManager;
    private final List<Request> mRequests = new ArrayList<Request>();
    private final List<Fence> mFences = new ArrayList<Fence>();
    private boolean mListening;

    private DeviceLocationFeed(Context context) {
        mContext = context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** One feed for the application that the client belongs to. */
    static synchronized DeviceLocationFeed get(GoogleApiClient client) {
        Context context = client.getContext().getApplicationContext();
        if (sFeed == null || sFeed.mContext != context) {
            sFeed = new DeviceLocationFeed(context);
        }
        return sFeed;
    }

    /** The newest last known location of the device's providers; the passive one wins a tie. */
    Location getLastKnownLocation() {
        Location newest = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        for (String provider : mLocationManager.getAllProviders()) {
            Location location = mLocationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getElapsedRealtimeNanos() > newest.getElapsedRealtimeNanos())) {
                newest = location;
            }
        }
        return newest;
    }

    synchronized void requestUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        removeUpdates(listener);
        long now = SystemClock.elapsedRealtime();
        long expiresAt = request.expirationDuration > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + request.expirationDuration;
        mRequests.add(new Request(client, listener, expiresAt, request.numUpdates));
        updateListening();
    }

    synchronized void removeUpdates(LocationListener listener) {
        for (Iterator<Request> requests = mRequests.iterator(); requests.hasNext(); ) {
            if (requests.next().listener == listener) {
                requests.remove();
            }
        }
        updateListening();
    }

    /** Returns the status code of the call: 0, or NOT_AVAILABLE while location is off. */
    synchronized int addGeofences(List<Geofence> geofences, PendingIntent pendingIntent) {
        if (!isLocationOn()) {
            return GeofenceStatusCodes.NOT_AVAILABLE;
        }
        for (Geofence geofence : geofences) {
            removeFence(geofence.requestId);
            mFences.add(new Fence(geofence, pendingIntent, SystemClock.elapsedRealtime()));
        }
        updateListening();
        return 0;
    }

    synchronized void removeGeofences(PendingIntent pendingIntent) {
        for (Iterator<Fence> fences = mFences.iterator(); fences.hasNext(); ) {
            if (fences.next().pendingIntent.equals(pendingIntent)) {
                fences.remove();
            }
        }
        updateListening();
    }

    @Override
    public void onLocationChanged(Location location) {
        List<LocationListener> listeners = new ArrayList<LocationListener>();
        Map<Fence, Integer> transitions = new LinkedHashMap<Fence, Integer>();
        synchronized (this) {
            long now = SystemClock.elapsedRealtime();
            for (Iterator<Request> requests = mRequests.iterator(); requests.hasNext(); ) {
                Request request = requests.next();
                if (now >= request.expiresAt || !request.client.isConnected()) {
                    requests.remove();
                    continue;
                }
                listeners.add(request.listener);
                if (--request.updatesLeft <= 0) {
                    requests.remove();
                }
            }
            for (Iterator<Fence> fences = mFences.iterator(); fences.hasNext(); ) {
                Fence fence = fences.next();
                if (now >= fence.expiresAt) {
                    fences.remove();
                    continue;
                }
                int transition = fence.transitionTo(location, now);
                if ((fence.geofence.transitionTypes & transition) != 0) {
                    transitions.put(fence, transition);
                }
            }
            updateListening();
        }
        for (LocationListener listener : listeners) {
            listener.onLocationChanged(location);
        }
        for (Map.Entry<Fence, Integer> transition : transitions.entrySet()) {
            ArrayList<String> requestIds = new ArrayList<String>();
            requestIds.add(transition.getKey().geofence.requestId);
            send(transition.getKey().pendingIntent, GeofencingEvent.transitionIntent(transition.getValue(), requestIds, location));
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        Set<PendingIntent> pendingIntents = new LinkedHashSet<PendingIntent>();
        synchronized (this) {
            if (isLocationOn()) {
                return;
            }
            for (Fence fence : mFences) {
                pendingIntents.add(fence.pendingIntent);
            }
            mFences.clear();
            updateListening();
        }
        for (PendingIntent pendingIntent : pendingIntents) {
            send(pendingIntent, GeofencingEvent.errorIntent(GeofenceStatusCodes.NOT_AVAILABLE));
        }
    }

    private boolean isLocationOn() {
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private void removeFence(String requestId) {
        for (Iterator<Fence> fences = mFences.iterator(); fences.hasNext(); ) {
            if (fences.next().geofence.requestId.equals(requestId)) {
                fences.remove();
            }
        }
    }

    /** Listens to every provider but the passive one while a listener or a fence needs fixes. */
    private void updateListening() {
        boolean needed = !mRequests.isEmpty() || !mFences.isEmpty();
        if (needed && !mListening) {
            for (String provider : mLocationManager.getAllProviders()) {
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    mLocationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
                }
            }
        } else if (!needed && mListening) {
            mLocationManager.removeUpdates(this);
        }
        mListening = needed;
    }

    private void send(PendingIntent pendingIntent, Intent extras) {
        try {
            pendingIntent.send(mContext, 0, extras);
        } catch (PendingIntent.CanceledException e) {
            removeGeofences(pendingIntent);
        }
    }

    private static final class Request {
        final GoogleApiClient client;
        final LocationListener listener;
        final long expiresAt;
        int updatesLeft;

        Request(GoogleApiClient client, LocationListener listener, long expiresAt, int updatesLeft) {
            this.client = client;
            this.listener = listener;
            this.expiresAt = expiresAt;
            this.updatesLeft = updatesLeft;
        }
    }

    private static final class Fence {
        final Geofence geofence;
        final PendingIntent pendingIntent;
        final long expiresAt;
        /** Null until the first fix after the fence was added. */
        Boolean inside;
        long enteredAt;
        boolean dwelled;

        Fence(Geofence geofence, PendingIntent pendingIntent, long now) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
            expiresAt = geofence.expirationDuration < 0 || geofence.expirationDuration > Long.MAX_VALUE - now
                    ? Long.MAX_VALUE : now + geofence.expirationDuration;
        }

        /** Moves the fence to the fix and returns the transition that this made, or 0. */
        int transitionTo(Location location, long now) {
            float[] distance = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), geofence.latitude, geofence.longitude, distance);
            boolean nowInside = distance[0] <= geofence.radius;
            int transition = 0;
            if (nowInside && !Boolean.TRUE.equals(inside)) {
                transition = Geofence.GEOFENCE_TRANSITION_ENTER;
                enteredAt = now;
                dwelled = false;
            } else if (!nowInside && Boolean.TRUE.equals(inside)) {
                transition = Geofence.GEOFENCE_TRANSITION_EXIT;
            } else if (nowInside && !dwelled && now - enteredAt >= geofence.loiteringDelay) {
                transition = Geofence.GEOFENCE_TRANSITION_DWELL;
                dwelled = true;
            }
            inside = nowInside;
            return transition;
        }
    }
}
