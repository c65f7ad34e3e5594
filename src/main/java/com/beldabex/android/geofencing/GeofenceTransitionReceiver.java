/*
 * Receives geofence transition broadcasts through the PendingIntent that GeofenceManager
 * registers, and routes them to the manager. Error events go to onGeofenceError. Enter, dwell and
 * exit events are handled only when geofencing is enabled in settings. For these, the triggering
 * location is stored and each triggering request ID is matched against the manager's active
 * fences. Every match calls the handler for the event's transition type.
 */
package com.beldabex.android.geofencing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.beldabex.android.CoverApplication;
import com.beldabex.android.utils.SettingsHelper;
import com.beldabex.android.utils.StringUtils;

import java.util.List;

public class GeofenceTransitionReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {            
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        
        // Error events skip the settings check and are passed on by error code.
        if(event.hasError()) {
            GeofenceManager.getInstance(context).onGeofenceError(event.getErrorCode());
        } else {
            
            // Process the fence event if it was an enter/dwell/exit event and geofencing is enabled
            int transition = event.getGeofenceTransition();
            if(transition == Geofence.GEOFENCE_TRANSITION_ENTER || transition == Geofence.GEOFENCE_TRANSITION_DWELL || transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                if(SettingsHelper.getInstance(context).isGeofencingEnabled(context)) {
                    List<Geofence> triggeringGeofences = event.getTriggeringGeofences();
                    
                    Location triggeringLocation = event.getTriggeringLocation();
                    
                    // Stored on the application before any null check, unlike
                    // GeofenceManager.updateLocation, which skips nulls.
                    CoverApplication.getContext().setLastLocation(triggeringLocation);
                    
                    // ElapsedRealtimeNanos was added in API 17
                    long age = -1;
                    
                    // Age needs elapsed-realtime nanoseconds, available from API 17; otherwise it
                    // stays -1. A positive age is converted to whole seconds, e.g. 3,500,000,000
                    // ns gives 3 s, and a non-positive difference is logged unchanged.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && triggeringLocation != null) {
                    	age = SystemClock.elapsedRealtimeNanos() - triggeringLocation.getElapsedRealtimeNanos();
                    	
                    	if(age > 0) {
                    		age /= 1000*1000*1000;
                    	}
                    }
                    
                    // Only ENTER is told apart in this log line, so dwell events are logged as
                    // Exited.
                    GeofenceLog.log("Transition detected | type = " + (transition == Geofence.GEOFENCE_TRANSITION_ENTER ? "Entered" : "Exited"));
                    GeofenceLog.log("Transition location = " + triggeringLocation + " | age = " + age + "s");
                    
                    String triggeringIDs = StringUtils.join(triggeringGeofences, ", ", new StringUtils.ObjectPrinter<Geofence>() {
                                @Override
                                public String printObject(Geofence object) {
                                    return object.getRequestId();
                                }
                            });
                    
                    GeofenceLog.log("Triggering geofences = " + triggeringIDs);
                    
                    List<CoverGeofence> activeGeofences = GeofenceManager.getInstance(context).getActiveGeofences();
                    
                    if(activeGeofences != null && !activeGeofences.isEmpty()) {
                        // Nested scan over triggering and active fences by request ID. A matching
                        // fence is dispatched once per triggering entry. No events are handled
                        // when the active list is null or empty.
                        for(Geofence triggerFence : triggeringGeofences) {
                            for(CoverGeofence coverFence : activeGeofences) {
                                if(triggerFence.getRequestId().equals(coverFence.getRequestId())) {
                                    if(transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                                        GeofenceManager.getInstance(context).onEnteredGeofence(coverFence, triggeringLocation);
                                    } else if(transition == Geofence.GEOFENCE_TRANSITION_DWELL) {
                                        GeofenceManager.getInstance(context).onDwelledInGeofence(coverFence, triggeringLocation);
                                    } else {
                                        GeofenceManager.getInstance(context).onExitedGeofence(coverFence, triggeringLocation);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
