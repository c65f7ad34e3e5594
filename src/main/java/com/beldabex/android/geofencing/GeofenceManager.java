/*
 * A single process-wide instance queues geofencing requests as messages and runs them against a
 * Google Play services client once that client is connected. Each public request method wraps its
 * request in a GeofencesMessage and calls sendMessage. sendMessage appends the message to a FIFO
 * queue and then either starts a connection or, if the client is already connected, drains the
 * queue through onConnected. Setting up geofences first removes every fence registered under the
 * shared geofence PendingIntent, then trims the list to the nearest fences plus a client-generated
 * bounding fence and adds them. The add callback records the fences as active, caches them and
 * schedules the next refresh.
 */
package com.beldabex.android.geofencing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.beldabex.android.CoverApplication;
import com.beldabex.android.dataops.GeofencesRefreshOperation;
import com.beldabex.android.dataops.GeofencesReportMonitoredOperation;
import com.beldabex.android.dataops.OperationDispatch;
import com.beldabex.android.utils.SettingsHelper;
import com.beldabex.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * A class that manages geofence registration and activity recognition requests
 * through Google Play services.
 */
public class GeofenceManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
                                                                    
    public static boolean DEBUGGING = false;
    
    /**
     * Created lazily by getInstance; the Context from the first call is kept, and later calls
     * ignore their context argument.
     */
    private static GeofenceManager sSelf;
    private Context mContext;
    /**
     * Broadcast targets handed to Play services. Geofence transitions go to
     * GeofenceTransitionReceiver and activity updates go to ActivityTransitionReceiver; both
     * intents are built once in the constructor.
     */
    private PendingIntent mGeofenceIntent, 
    					  mActivityIntent;
    	
    /**
     * Built on the first sendMessage with the activity recognition and location APIs; this object
     * is its connection and failure listener.
     */
    private GoogleApiClient mLocationClient;
    /**
     * Requests waiting for a connected client. onConnected polls from the head, so messages run in
     * the order they were sent.
     */
    private LinkedList<GeofencesMessage> mPendingMessages = null;
    /**
     * Fences believed to be registered with the system. The list is seeded from GeofenceCache,
     * replaced on a successful add, and cleared whenever a removal, a failed add or a
     * NOT_AVAILABLE error means the system no longer holds them.
     */
    private List<CoverGeofence> mActiveGeofences; 
    /**
     * True from the add request until its result callback, so disableGeofencing still tears down
     * fences whose add is still in flight.
     */
    private boolean mIsAddingGeofences = false;
    
    /**
     * Most recent non-null location, written only through updateLocation.
     */
    private Location mLastLocation; 
    
    /**
     * Creates the instance on the first call only.
     */
    public static GeofenceManager getInstance(Context context) {
        if(sSelf == null) {
            sSelf = new GeofenceManager(context);
        }
        return sSelf;
    }
    
    /**
     * Returns the field itself rather than a copy, so callers see later clear() calls on it.
     */
    public List<CoverGeofence> getActiveGeofences() {
        return mActiveGeofences;
    }
    
    public boolean hasActiveGeofences() {
        return mActiveGeofences != null && !mActiveGeofences.isEmpty();
    }
    
    /**
     * When inside the region, the input list is sorted in place by distance from currentLocation,
     * the nearest 90 fences are kept and a bounding fence centred on currentLocation is appended.
     * Outside the region the input is returned unchanged. Null or empty input returns null.
     */
    public List<CoverGeofence> getTargetGeofences(List<CoverGeofence> geofences, boolean isInRegion, final Location currentLocation) {
    	List<CoverGeofence> targetGeofences = null;
    	
    	if(geofences != null && !geofences.isEmpty()) {
	    	if(isInRegion) {
	    		Collections.sort(geofences, new Comparator<CoverGeofence>() {
					@Override
					public int compare(CoverGeofence lhs, CoverGeofence rhs) {
						// Distances are compared directly as floats, so the ordering stays
						// consistent for the sort. currentLocation must be non-null
						// whenever isInRegion is true and the list is non-empty, because the
						// comparator dereferences it.
						return Float.compare(currentLocation.distanceTo(lhs.getLocation()), currentLocation.distanceTo(rhs.getLocation()));
					}});
			
				// Choose a subset of geofences closest to the target
				int managedCount = Math.min(geofences.size(), 90);
				// Example: with 120 fences managedCount is 90, so indices 0 to 89 are copied and
				// index 90 sizes the bounding fence. With 30 fences all 30 are copied and index 29
				// sizes it.
				targetGeofences = new ArrayList<CoverGeofence>();
				
				for(int i = 0; i < managedCount; i++) { 
					targetGeofences.add(geofences.get(i));
				}
				
				// Create a fence at the distance of the next closest fence
				// so that we know we have left the zone.
				float boundingFenceRadius = 0;
				
				// With more fences than the cap, the radius stops at the near edge of the first
				// excluded fence. Example: a next fence 2000 m away with radius 150 gives a radius
				// of 1850 m.
				if(geofences.size() > managedCount) {
					// Bound at the next geofence outside the fence
					CoverGeofence nextClosestFence = geofences.get(managedCount);
					float distance = currentLocation.distanceTo(nextClosestFence.getLocation()) - nextClosestFence.mRadius;
					boundingFenceRadius = distance;
				} else {
					// Bound at the farthest geofence
					CoverGeofence farthestFence = geofences.get(managedCount - 1);
					// With every fence kept, the radius reaches the far edge of the farthest
					// fence. Example: a fence 800 m away with radius 100 gives a radius of 900 m.
					float distance = currentLocation.distanceTo(farthestFence.getLocation()) + farthestFence.mRadius;
					boundingFenceRadius = distance;
				}
				
				// The bounding fence gets ID -1, which AddGeofenceResultsCallback looks for after
				// a successful add. It fires on exit only and is flagged client-generated and
				// refresh-on-exit.
				CoverGeofence boundingFence = new CoverGeofence();
	    		boundingFence.mID = -1;
	    		boundingFence.mLatitude = currentLocation.getLatitude();
	    		boundingFence.mLongitude = currentLocation.getLongitude();
	    		boundingFence.mRadius = boundingFenceRadius;
	    		boundingFence.mRefreshOnExit = true;
	    		boundingFence.mClientGenerated = true;
	    		boundingFence.mTransitionTypes = CoverGeofence.TransitionTypes.Exit;
	    		
				targetGeofences.add(boundingFence);
	    	} else {
	    		// Outside the region the caller's list is used as is, with no cap and no bounding
	    		// fence.
	    		targetGeofences = geofences;
	    	}
    	}
    	
    	return targetGeofences;
    }
    
    /**
     * Only queues the request. The list is trimmed and registered later in processMessage, using
     * the location known at that time.
     */
    public void setUpGeofences(List<CoverGeofence> geofences, boolean isInRegion) {
        GeofenceLog.log("Starting to set up geofences | downloadedCount = " + (geofences == null ? "0" : geofences.size()) + " | isInRegion = " + isInRegion);
        sendMessage(new GeofencesMessage(GeofencingMessageType.SetUpGeofences, geofences, isInRegion));
    }
    
    public void tearDownGeofences() {
        sendMessage(new GeofencesMessage(GeofencingMessageType.TearDownGeofences));
    }
    
    public void getLocationAndRefresh() {
        sendMessage(new GeofencesMessage(GeofencingMessageType.GetLocationAndRefresh));
    }
    
    public void getFreshLocation() {
        sendMessage(new GeofencesMessage(GeofencingMessageType.UpdateLocation));
    }

    public void checkIfGeofencingAvailable() {
        GeofenceLog.log("Checking if geofencing is available");
        sendMessage(new GeofencesMessage(GeofencingMessageType.CheckIfEnabled));
    }
    
    /**
     * Cancels scheduled updates and clears the activity transition queue. Fences are torn down
     * only if some are active or an add is in flight.
     */
    public void disableGeofencing() {
        GeofenceLog.log("Disabling Geofencing | Has Geofences = " + (mActiveGeofences != null && !mActiveGeofences.isEmpty()) + " | Adding Geofences = " + mIsAddingGeofences);
        
        GeofenceUpdateReceiver.cancelPendingUpdates(mContext);
        
        if(mIsAddingGeofences || (mActiveGeofences != null && !mActiveGeofences.isEmpty())) {
	        // Just tear them down, no need to check for errors since if this doesn't work
	        // the next geofence update will.
	        tearDownGeofences();
        }
        
        ActivityTransitionReceiver.clearQueue();
        
    }
    
    /**
     * Only NOT_AVAILABLE clears the in-memory list and the cache; other error codes are ignored
     * here.
     */
    public void onGeofenceError(int errorCode) {
        if(errorCode == GeofenceStatusCodes.NOT_AVAILABLE) {
            GeofenceLog.log("Geofencing Disabled : Geofences Torn Down");
            if(mActiveGeofences != null) {
                mActiveGeofences.clear();   // Clear cached list since android no longer has them
            }
            GeofenceCache.getInstance().clear();
        }
    }
    
    /**
     * Records the triggering location, which is ignored if null, before handing the event to the
     * fence itself.
     */
    public void onEnteredGeofence(CoverGeofence geofence, Location location) {
    	updateLocation(location);
        geofence.onEntered(location);
    }
    
    /**
     * Queues an activity-recognition request carrying the fence ID; processMessage adds the ID to
     * the transition queue as an enter.
     */
    public void notifyGeofenceEntered(CoverGeofence geofence) {
        sendMessage(new GeofencesMessage(GeofencingMessageType.GetActivityForEnter, geofence.mID));
    }
    
    public void onExitedGeofence(CoverGeofence geofence, Location location) {
    	updateLocation(location);
    	geofence.onExited(location);
    }
    
    public void notifyGeofenceExited(CoverGeofence geofence) {
        sendMessage(new GeofencesMessage(GeofencingMessageType.GetActivityForExit, geofence.mID));
    }
    
    public void onDwelledInGeofence(CoverGeofence geofence, Location location) {
    }
    
    public void cancelActivityUpdates() {
        sendMessage(new GeofencesMessage(GeofencingMessageType.CancelActivityUpdates));
    }

	/**
	 * Messages are only appended here. They run when the client reports a connection, or at once
	 * if it is already connected. A failed or suspended connection only logs, so queued messages
	 * stay until a later sendMessage reconnects.
	 */
	public void sendMessage(GeofencesMessage message) {
		mPendingMessages.add(message);
        connectIfNecessary();
	}

	private void connectIfNecessary() { 
	    // Create the LocationClient if necessary
	    if(mLocationClient == null) {
	        mLocationClient = new GoogleApiClient.Builder(mContext)
	        	.addApi(ActivityRecognition.API)
	        	.addApi(LocationServices.API)
	        	.addConnectionCallbacks(this)
	        	.addOnConnectionFailedListener(this)
	        	.build();
	    }

	    // Use the existing connection
        if(mLocationClient.isConnected()) {
            // Already connected, so the queue is drained synchronously on this thread; no new
            // connection callback will come to do it.
            onConnected(null);
        } else if (!mLocationClient.isConnecting()) {
        	// Only initiate a connection if not currently connecting/connected
        	mLocationClient.connect();
        }
	}
	
	/**
	 * Processes the head message, then recurses until the queue is empty, using one stack frame
	 * per queued message.
	 */
	@Override
	public void onConnected(Bundle bundle) {
	    // Remove the first pending message and process it (if hasn't been processed already)
        if(!mPendingMessages.isEmpty()) {
	        mPendingMessages.poll().processMessage();
        }
        
        // Recursively handle the rest of the pending messages
	    if(!mPendingMessages.isEmpty()) {
	        onConnected(null);
	    }
	}

	@Override
	public void onConnectionSuspended(int cause) {
	    GeofenceLog.log("Location Services Connection Suspended");
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	    GeofenceLog.log("Failed to Connect to Location Services");
	}
	
	/**
	 * Requests a single balanced-power fix at a 500 ms interval. The request ends after one update
	 * or 5000 ms, and the fix is delivered to onLocationChanged.
	 */
	public LocationRequest generateLocationRequest() {
        return new LocationRequest().setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY).setInterval(500).setExpirationDuration(5000).setNumUpdates(1);
    }

    @Override
    public void onLocationChanged(Location location) {
        GeofenceLog.log("Received Fresh Location");
        updateLocation(location);
    }
    
    /**
     * A null location is logged but ignored, so mLastLocation and the application's location keep
     * their previous values.
     */
    public void updateLocation(Location location) {
    	GeofenceLog.log("Updating App Location : location = " + location);
    	
    	if(location != null) {
          mLastLocation = location;
          CoverApplication.getContext().setLastLocation(mLastLocation);
    	}
    }
	 
	/**
	 * A queued request whose filled fields depend on the constructor used: a fence ID for activity
	 * requests, or the fence list and region flag for setup.
	 */
	private class GeofencesMessage {
        GeofencingMessageType mMessageType;
        boolean mIsInRegion = false;
        List<CoverGeofence> mPendingGeofences;
        int mGeofenceID;
        
        public GeofencesMessage(GeofencingMessageType messageType) {
            mMessageType = messageType;
        }
        
        public GeofencesMessage(GeofencingMessageType messageType, int geofenceID) {
            mMessageType = messageType;
            mGeofenceID = geofenceID;
        }
        
        public GeofencesMessage(GeofencingMessageType messageType, List<CoverGeofence> pendingGeofences, boolean isInRegion) {
            mMessageType = messageType;
            mPendingGeofences = pendingGeofences;
            mIsInRegion = isInRegion;
        }
        
        public void processMessage() {
        	// Every message first refreshes mLastLocation from the fused provider's last known fix
        	// and rereads the geofencing setting, so each case acts on current values.
        	updateLocation(LocationServices.FusedLocationApi.getLastLocation(mLocationClient));
        	boolean geofencingEnabled = SettingsHelper.getInstance(mContext).isGeofencingEnabled(mContext);
        	
            GeofenceLog.log("Connected to LocationClient | Message Type = " + mMessageType + " | Geofencing Enabled = " + geofencingEnabled);
            
            switch(mMessageType) {
	            case SetUpGeofences:
	            // Setup and teardown both start by removing every fence registered with
	            // mGeofenceIntent; the removal callback clears the list and cache asynchronously.
	            case TearDownGeofences: {
	                // Remove all registered geofences
	                LocationServices.GeofencingApi.removeGeofences(mLocationClient, mGeofenceIntent).setResultCallback(mRemoveGeofencesResultCallback);
	                
	                // If we have geofences registered, add them
	                if(geofencingEnabled && mMessageType == GeofencingMessageType.SetUpGeofences && mPendingGeofences != null && !mPendingGeofences.isEmpty()) {
                        // The trimmed list replaces the message's list and is handed to the add
                        // callback, where it becomes the active list on success.
                        mPendingGeofences = getTargetGeofences(mPendingGeofences, mIsInRegion, mLastLocation);
	                    
	                    List<Geofence> geofencesToAdd = new ArrayList<Geofence>();
	                    
	                    for(CoverGeofence coverGeofence : mPendingGeofences) {
	                        geofencesToAdd.add(coverGeofence.toGeofence());                         
	                    }
	                    
	                    // Set before the asynchronous add and reset in AddGeofenceResultsCallback
	                    // whatever the outcome.
	                    mIsAddingGeofences = true;
	                    
	                    LocationServices.GeofencingApi.addGeofences(mLocationClient, geofencesToAdd, mGeofenceIntent)
	                    			  .setResultCallback(new AddGeofenceResultsCallback(mPendingGeofences));
	                } else if(mActiveGeofences != null) {
                    	mActiveGeofences.clear();
                    }
	                
	                
	                break;  
	            }
	            // Without a location no refresh can run, so a retry is scheduled instead. Nothing
	            // happens when geofencing is disabled.
	            case GetLocationAndRefresh:
	            	// Run a geofence refresh operation to check if we need to update geofences, provide a new list
	            	if(geofencingEnabled) {
                        if(mLastLocation != null) {
		                    OperationDispatch.runOperation(new GeofencesRefreshOperation(CoverApplication.getContext(), mLastLocation));
                        } else {
                            GeofenceUpdateReceiver.retryUpdate(mContext);
                        }
	            	}
	                break;
	            // Asks for one fresh fix, delivered to onLocationChanged on this manager.
	            case UpdateLocation: {
	                GeofenceLog.log("Requesting Location Update");
	                LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, generateLocationRequest(), GeofenceManager.this);
	                break;
	            }
	            // Enter queues its fence ID with true and falls through. Exit queues its ID with
	            // false in the next case, and both then share the activity request below.
	            case GetActivityForEnter:
	                GeofenceLog.log("Requesting Activity Update for Geofence Enter");
	                ActivityTransitionReceiver.addGeofenceToQueue(mGeofenceID, true);
	                /* continued pass-through */
	            case GetActivityForExit: {
                    if(mMessageType == GeofencingMessageType.GetActivityForExit) {
                        GeofenceLog.log("Requesting Activity Update for Geofence Exit");
                        ActivityTransitionReceiver.addGeofenceToQueue(mGeofenceID, false);
                    }
                    
                    // Don't try to start updates if already updating
                    if(!ActivityTransitionReceiver.isUpdating()) {
                    	// Remove an existing activity request for clean slate
                    	ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(mLocationClient, mActivityIntent);
                    	 
                    	// Request activity updates every second
                        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(mLocationClient, 1000, mActivityIntent).setResultCallback(new ResultCallback<Status>() {
                            // On success the receiver starts consuming activity updates; on
                            // failure the queued enter and exit events are processed from its
                            // cache instead.
                            @Override
                            public void onResult(Status status) {
                                GeofenceLog.log("Requested Activity Updates | Successful = " + status.isSuccess());
                                
                                // If successful start updating, otherwise process the
                                // cached geofence events.
                                if(status.isSuccess()) {
                                	ActivityTransitionReceiver.startUpdating();
                                } else {
                                	ActivityTransitionReceiver.processCachedGeofenceEvents();
                                }
                            }
                        });
                    }
	                
	                break;
	            }
                case CancelActivityUpdates:
                    GeofenceLog.log("Cancelling Activity Updates");
                    // Stops activity updates sent to mActivityIntent; the geofences themselves are
                    // left registered.
                    ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(mLocationClient, mActivityIntent);
                    break;
	            // Probes availability by adding a throwaway fence with a 1 ms expiry. Its callback
	            // gets a null list, so success schedules a refresh through retryUpdate, while
	            // failure clears state and cancels updates.
	            case CheckIfEnabled:
                    if(mPendingGeofences != null) {
                        mPendingGeofences.clear();
                    }
	                if(geofencingEnabled) {
	                    Geofence testGeofence = new Geofence.Builder().setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
	                    											  .setCircularRegion(0, 0, 10)
	                    											  .setExpirationDuration(1)
	                    											  .setRequestId("test")
	                    											  .build();
	                    List<Geofence> testGeofenceList = new ArrayList<Geofence>(1);
	                    testGeofenceList.add(testGeofence);
	                    LocationServices.GeofencingApi.addGeofences(mLocationClient, testGeofenceList, mGeofenceIntent).setResultCallback(new AddGeofenceResultsCallback(null));
                    }
	                break;
            }
        }
    }
	
	/**
	 * Runs whatever the status code, so the local list and cache are cleared even if the removal
	 * failed.
	 */
	private ResultCallback<Status> mRemoveGeofencesResultCallback = new ResultCallback<Status>() {

        @Override
        public void onResult(Status status) {
            GeofenceLog.log("Tore down geofences | statusCode = " + status.getStatusCode());
            
            if(mActiveGeofences != null) {
                mActiveGeofences.clear(); // Clear cached list since android no longer has them
            }
            
            GeofenceCache.getInstance().clear();
        }};
	
	/**
	 * Handles both real adds, which pass a non-null list, and the availability probe, which passes
	 * null. A success with a null or empty list is treated as the probe.
	 */
	private class AddGeofenceResultsCallback implements ResultCallback<Status> {

	    List<CoverGeofence> mPendingGeofences;
	    public AddGeofenceResultsCallback(List<CoverGeofence> pendingGeofences) {
	        mPendingGeofences = pendingGeofences;
	    }
	    
        @Override
        public void onResult(Status status) {
            if(status.isSuccess()) {
                if(mPendingGeofences != null && !mPendingGeofences.isEmpty()) {
                    String logString = "Added Geofences |";
                    logString += StringUtils.join(mPendingGeofences, ", ", new StringUtils.ObjectPrinter<CoverGeofence>() {
                        @Override
                        public String printObject(CoverGeofence object) {
                            return object.getLoggingIdentifier();
                        }
                    });
                    
                    // The added list becomes the active list by reference; it is then cached and
                    // reported together with the last location.
                    mActiveGeofences = mPendingGeofences;
                    mPendingGeofences = null;
                    
                    GeofenceCache.getInstance().saveGeofencesToCache(mActiveGeofences);
                    
                    OperationDispatch.runOperation(new GeofencesReportMonitoredOperation(mContext, mActiveGeofences, mLastLocation));
                    
                    // Schedule our next (hopefully in range) Geofence update event
                    GeofenceLog.log(logString);
                    GeofenceUpdateReceiver.rescheduleUpdate(mContext);
                    
                    // Checks the bounding fence against a fresh last fix. If the device is already
                    // at or past its radius, a refresh is requested now instead of at the
                    // scheduled time. Example: distance 2000 m against radius 1850 m triggers
                    // retryUpdate.
                    if(mLocationClient.isConnected()) {
	                    // Check and see if we are outside the box, if so update now
	                    updateLocation(LocationServices.FusedLocationApi.getLastLocation(mLocationClient));
	                    
	                    if(mLastLocation != null) {
	                        for(CoverGeofence fence : mActiveGeofences) {
	                            // The bounding fence has the ID -1
	                            if(fence.mID == -1) {
	                                double distance = mLastLocation.distanceTo(fence.getLocation());
	                                GeofenceLog.log("Checking distance to BOUNDING_FENCE | distance = " + distance + " | radius = " + fence.mRadius);
	                                
	                                if(distance >= fence.mRadius) {
	                                    GeofenceLog.log("Outside Bounding Geofence | Request Update");
	                                    GeofenceUpdateReceiver.retryUpdate(mContext);
	                                }
	                                
	                                // Only the first fence with ID -1 is checked.
	                                break;
	                            }
	                        }
	                    }
                    }
                    
                } else {
                    GeofenceLog.log("Successfully added test geofences | Safe to refresh");
                    GeofenceUpdateReceiver.retryUpdate(mContext);
                }
            } else {
                // On failure nothing is treated as registered: the active list and cache are
                // cleared and pending updates are cancelled.
                GeofenceLog.log("Failed to add Geofences | status = " + status);
                if(mActiveGeofences != null) {
                    mActiveGeofences.clear(); // Clear cached list since android no longer has them
                }
                GeofenceCache.getInstance().clear();
                GeofenceUpdateReceiver.cancelPendingUpdates(mContext);
            }
            
            mIsAddingGeofences = false;
        }
	    
	}
	
	/**
	 * Both PendingIntents use request code 0 but target different receivers, so they stay
	 * distinct. FLAG_UPDATE_CURRENT reuses an existing matching intent and updates its extras.
	 */
	private GeofenceManager(Context context) {
        mContext = context;
        Intent geofenceIntent = new Intent(mContext, GeofenceTransitionReceiver.class);
        mGeofenceIntent = PendingIntent.getBroadcast(mContext, 0, geofenceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent activityIntent = new Intent(mContext, ActivityTransitionReceiver.class);
        mActivityIntent = PendingIntent.getBroadcast(mContext, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mPendingMessages = new LinkedList<GeofencesMessage>();
        
        // Store the cached geofences currently monitored by the system
        mActiveGeofences = GeofenceCache.getInstance().getCachedGeofences();
        // The cache may return null; that case is logged as NULL.
        String cachedGeofencesString = "NULL";
        
        if(mActiveGeofences != null) {
            cachedGeofencesString = "Cached Geofences = ";
            cachedGeofencesString += StringUtils.join(mActiveGeofences, ", ", new StringUtils.ObjectPrinter<CoverGeofence>() {
                        @Override
                        public String printObject(CoverGeofence object) {
                            return object.getLoggingIdentifier();
                        }
                    });
        }
        
        GeofenceLog.log("Geofence manager instantiated");
        GeofenceLog.log("Getting cached geofences | " + cachedGeofencesString);
    }
	
	/**
	 * One value per request kind; processMessage switches on it.
	 */
	private enum GeofencingMessageType {
        SetUpGeofences,
        TearDownGeofences,
        GetLocationAndRefresh,
        UpdateLocation,
        GetActivityForEnter,
        GetActivityForExit,
        CancelActivityUpdates,
        CheckIfEnabled
    }
	 
}
