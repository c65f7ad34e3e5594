/*
 * Describes one circular geofence and what happens when it is crossed. toGeofence turns the fields
 * into a Play services Geofence, with getTransitionTypesInt supplying the transition bitmask.
 * onEntered and onExited notify GeofenceManager, dispatch a GeofencesRefreshOperation, or both,
 * according to the four flags. toString produces the comma-separated line that GeofenceCache
 * writes and parses back.
 */
package com.beldabex.android.geofencing;

import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.location.Geofence;
import com.beldabex.android.CoverApplication;
import com.beldabex.android.data.Restaurant;
import com.beldabex.android.dataops.GeofencesRefreshOperation;
import com.beldabex.android.dataops.OperationDispatch;
import com.beldabex.android.network.NetworkCalls;

public class CoverGeofence {

	/**
	 * Non-negative IDs are looked up as restaurants for logging, -1 is the bounding fence and
	 * other negative values are region fences; see getLoggingIdentifier.
	 */
	public Integer mID;
	public double mLatitude;
	public double mLongitude;
	/**
	 * Radius in metres, as setCircularRegion takes it.
	 */
	public float mRadius = 75f;

	public boolean mRefreshOnEnter = false;
	public boolean mRefreshOnExit = false;
	public boolean mNotifyOnEnter = false;
	public boolean mNotifyOnExit = false;
	public boolean mClientGenerated = false;

	public TransitionTypes mTransitionTypes = TransitionTypes.EnterExit;

	public String getRequestId() {
		return Integer.toString(mID);
	}

	public Location getLocation() {
		Location location = new Location("api");
		location.setLatitude(mLatitude);
		location.setLongitude(mLongitude);
		return location;
	}

	public Geofence toGeofence() {
		// Expiration is 345600000 ms, which is four days, and the loitering delay for dwell
		// transitions is two minutes. The request ID is the same string getRequestId returns.
		return new Geofence.Builder().setRequestId(Integer.toString(mID)).setCircularRegion(mLatitude, mLongitude, mRadius)
				.setExpirationDuration(345600000L).setTransitionTypes(getTransitionTypesInt()).setLoiteringDelay(2 * 60 * 1000).build();
	}

	public int getTransitionTypesInt() {
		int geofenceTransition;
		// Each TransitionTypes value maps to the OR of its Geofence flags; for example,
		// EnterDwellExit gives ENTER | DWELL | EXIT.
		switch (mTransitionTypes) {
			case Enter:
				geofenceTransition = Geofence.GEOFENCE_TRANSITION_ENTER;
				break;
			case EnterExit:
				geofenceTransition = Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT;
				break;
			case EnterDwell:
				geofenceTransition = Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_DWELL;
				break;
			case EnterDwellExit:
				geofenceTransition = Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_DWELL | Geofence.GEOFENCE_TRANSITION_EXIT;
				break;
			case Exit:
				geofenceTransition = Geofence.GEOFENCE_TRANSITION_EXIT;
				break;
			case DwellExit:
				geofenceTransition = Geofence.GEOFENCE_TRANSITION_DWELL | Geofence.GEOFENCE_TRANSITION_EXIT;
				break;
			case Dwell:
				geofenceTransition = Geofence.GEOFENCE_TRANSITION_DWELL;
				break;
			default:
				geofenceTransition = 0;
		}
		return geofenceTransition;
	}

	public void onEntered(Location location) {
		GeofenceLog.log("Entered Geofence | " + getLoggingString() + " | notify = " + mNotifyOnEnter + " | refresh = " + mRefreshOnEnter);
		if (mNotifyOnEnter) {
			GeofenceManager.getInstance(CoverApplication.getContext()).notifyGeofenceEntered(this);
		}
		if (mRefreshOnEnter) {
			OperationDispatch.runOperation(new GeofencesRefreshOperation(CoverApplication.getContext(), location));
		}
	}

	public void onExited(Location location) {
		GeofenceLog.log("Exited Geofence | " + getLoggingString() + " | notify = " + mNotifyOnExit + " | refresh = " + mRefreshOnExit);
		if (mNotifyOnExit) {
			GeofenceManager.getInstance(CoverApplication.getContext()).notifyGeofenceExited(this);
		}
		if (mRefreshOnExit) {
			OperationDispatch.runOperation(new GeofencesRefreshOperation(CoverApplication.getContext(), location));
		}
	}

	public String getLoggingString() {
		return "name = " + getLoggingIdentifier();
	}

	public String getLoggingIdentifier() {
		String name;
		// Example: mID 42 gives the cached restaurant's name, or "42" when the cache has no named
		// entry, while mID -7 gives "REGION FENCE (-7)".
		if (mID >= 0) {
			Restaurant restaurant = NetworkCalls.getRestaurantFromCache(mID);
			name = (restaurant != null && !TextUtils.isEmpty(restaurant.name)) ? restaurant.name : String.valueOf(mID);
		} else if (mID == -1) {
			name = "BOUNDING FENCE";
		} else {
			name = "REGION FENCE (" + mID + ")";
		}
		return name;
	}

	@Override
	public String toString() {
		// The field order here must match geofenceFromString in GeofenceCache. mTransitionTypes is
		// not written, so a fence read back has EnterExit. A null mID prints as "null", which the
		// parser turns into -1.
		return mID + "," + mLatitude + "," + mLongitude + "," + mRadius + "," + mClientGenerated + "," + mRefreshOnEnter + "," + mRefreshOnExit + "," + mNotifyOnEnter + "," + mNotifyOnExit + ",";
	}

	public enum TransitionTypes {
		Enter, Dwell, Exit, EnterDwell, EnterExit, DwellExit, EnterDwellExit
	}
}
