/*
 * Bridges Android location services to React Native JS. JS starts and stops updates and queries
 * provider and permission state through promises, and it receives results as device events.
 * startUpdatingLocation first reports each provider's on/off state, then registers the shared
 * listener with one provider and arms a five-second fallback timer. A real fix arriving through
 * the listener cancels that timer. If the timer fires first, the provider's last known location is
 * sent instead, flagged as such. The listener also turns provider enable and disable callbacks
 * into status events.
 */
package com.daltario;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.IllegalViewOperationException;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MBLocationManager  extends ReactContextBaseJavaModule {

    private static final String LOG_TAG = "MBLocationManager";
    /**
     * Status values that the promise methods resolve and that status events carry as payloads.
     * getConstants exposes the same strings so JS can compare against them.
     */
    private static final String ACCESS_FINE_LOCATION = "AccessFineLocation";
    private static final String ENABLED = "Enabled";
    private static final String DISABLED = "Disabled";
    private static final String DENIED = "Denied";

    // Events.
    private static final String LOCATION_UPDATED = "locationUpdated";
    private static final String GPS_STATUS_CHANGED = "gpsStatusChanged";
    private static final String NETWORK_STATUS_CHANGED = "networkStatusChanged";

    private Context appContext;
    private ReactApplicationContext reactAppContext = null;

    /**
     * Set when a fallback is scheduled. It is cleared when a real fix cancels the timer or when
     * the fallback runs, and the listener reads it to decide whether a timer needs cancelling.
     */
    private boolean lastKnownTimerTaskRunning;
    /**
     * Holds the most recently scheduled fallback timer. Each timer carries a single task and is
     * cancelled once that task starts or a fix arrives.
     */
    private Timer lastKnownTimer;
    private LocationManager locationManager;
    /**
     * One listener instance serves every registration, which lets stopUpdatingLocation remove it
     * by reference.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.d(LOG_TAG, "onLocationChanged" +location);
            // A real fix makes the pending last-known fallback unnecessary, so it is cancelled and
            // cannot send an older position after this one.
            if(lastKnownTimerTaskRunning) {
                lastKnownTimerTaskRunning = false;
                lastKnownTimer.cancel();
                lastKnownTimer.purge();
            }

            // The payload keys match the fallback's map. HorizontalAccuracy is the Location
            // accuracy in meters, and isLastKnownLocation false marks a live fix.
            WritableMap updatedLocation = Arguments.createMap();
            updatedLocation.putDouble("Lat", location.getLatitude());
            updatedLocation.putDouble("Lon", location.getLongitude());
            updatedLocation.putDouble("HorizontalAccuracy", location.getAccuracy());
            updatedLocation.putBoolean("isLastKnownLocation", false);
            sendEvent(reactAppContext, LOCATION_UPDATED, updatedLocation);
        }

        // 0 = OUT_OF_SERVICE
        // 1 = TEMPORARILY_UNAVAILABLE
        // 2 = AVAILABLE
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Status changes are only logged and produce no event.
            Log.d(LOG_TAG, "onStatusChanged" +status);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d(LOG_TAG, "onProviderEnabled" +provider);
            // Provider names are matched case-insensitively, and any provider other than GPS or
            // network triggers no event. Status events carry a bare string through the String
            // overload of sendEvent.
            if(provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
                sendEvent(reactAppContext, GPS_STATUS_CHANGED, ENABLED);
            }
            if(provider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) {
                sendEvent(reactAppContext, NETWORK_STATUS_CHANGED, ENABLED);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d(LOG_TAG, "onProviderDisabled" +provider);
            if(provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
                sendEvent(reactAppContext, GPS_STATUS_CHANGED, DISABLED);
            }
            if(provider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) {
                sendEvent(reactAppContext, NETWORK_STATUS_CHANGED, DISABLED);
            }
        }
    };

    /**
     * The application context serves both the location service lookup and the permission check, so
     * neither depends on an activity.
     */
    public MBLocationManager(ReactApplicationContext context) {
        super(context);

        reactAppContext = context;
        appContext = context.getApplicationContext();
        locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        lastKnownTimerTaskRunning = false;
    }

    @Override
    public Map<String, Object> getConstants() {
        HashMap<String, Object> constants = new HashMap<>();
        HashMap<String, String> eventsMap = new HashMap<>();
        eventsMap.put("LOCATION_UPDATED", LOCATION_UPDATED);
        eventsMap.put("GPS_STATUS_CHANGED", GPS_STATUS_CHANGED);
        eventsMap.put("NETWORK_STATUS_CHANGED", NETWORK_STATUS_CHANGED);

        constants.put("ACCESS_FINE_LOCATION", ACCESS_FINE_LOCATION);
        constants.put("ENABLED", ENABLED);
        constants.put("DISABLED", DISABLED);
        constants.put("DENIED", DENIED);

        constants.put("EVENTS", eventsMap);

        return constants;
    }

    /**
     * Both overloads emit through RCTDeviceEventEmitter; this one carries location maps.
     */
    private void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    /**
     * Carries the bare ENABLED or DISABLED status string.
     */
    private void sendEvent(ReactContext reactContext, String eventName, String params) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    @ReactMethod
    public void getGpsStatus(Promise promise) {

        // A missing location service reads as DISABLED. The promise is resolved in every branch
        // and never rejected.
        if(locationManager != null) {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                promise.resolve(ENABLED);
            } else {
                promise.resolve(DISABLED);
            }
        } else {
            promise.resolve(DISABLED);
        }
    }

    @ReactMethod
    public void getNetworkStatus(Promise promise) {

        if(locationManager != null) {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                promise.resolve(ENABLED);
            } else {
                promise.resolve(DISABLED);
            }
        } else {
            promise.resolve(DISABLED);
        }
    }

    @ReactMethod
    public void getAuthorizationStatus(Promise promise) {
        try {
            // Only fine location is checked, so an app granted just coarse location resolves
            // DENIED.
            int permissionCheck = ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                promise.resolve(DENIED);
            } else {
                promise.resolve(ACCESS_FINE_LOCATION);
            }
        } catch (IllegalViewOperationException e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void startUpdatingLocation() {
        // Both provider states are read once here. The same values drive the initial status
        // events, the provider request and the fallback's provider choice.
        final boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        final boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // These events give JS the state at start, since the enable and disable callbacks report
        // only later changes.
        if(isGPSEnabled) {
            sendEvent(reactAppContext, GPS_STATUS_CHANGED, ENABLED);
        } else {
            sendEvent(reactAppContext, GPS_STATUS_CHANGED, DISABLED);
        }
        if(isNetworkEnabled) {
            sendEvent(reactAppContext, NETWORK_STATUS_CHANGED, ENABLED);
        } else {
            sendEvent(reactAppContext, NETWORK_STATUS_CHANGED, DISABLED);
        }

        // With both providers on, the network provider is chosen. With neither, nothing is
        // requested and no fallback is scheduled. minTime 0 and minDistance 0 ask for every
        // update. Without the location permission the request is only logged, and no fallback is
        // scheduled.
        if (isNetworkEnabled || isGPSEnabled) {
            try {
                // Taken together, the three branches request network whenever it is on and GPS
                // only when network is off.
                if(isNetworkEnabled && !isGPSEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                } else if(!isNetworkEnabled && isGPSEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                }else {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                }
            } catch (SecurityException e) {
                Log.d(LOG_TAG, "requestLocationUpdates SecurityException " + e);
                return;
            }

            // Set before scheduling, so a fix that arrives before the timer fires finds the flag
            // and cancels the timer.
            lastKnownTimerTaskRunning = true;
            // The delay is 5000 ms: if no fix arrives within five seconds, the last known location
            // is sent instead.
            scheduleLastKnownUpdate(isGPSEnabled, isNetworkEnabled, 5000);
        }
    }

    private void scheduleLastKnownUpdate(final boolean isGPSEnabled, final boolean isNetworkEnabled, long delay) {
        // The Handler binds to the Looper of the thread calling startUpdatingLocation. The
        // fallback's lookup and event therefore run on that thread rather than on the Timer's own
        // thread.
        final Handler handler = new Handler();

        // A fallback still pending from an earlier start is replaced by this one.
        if (lastKnownTimer != null) {
            lastKnownTimer.cancel();
        }
        // The task captures timer so it cancels its own timer even if lastKnownTimer is reassigned
        // later.
        final Timer timer = new Timer();
        lastKnownTimer = timer;
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                // The timer's only task is running, so its thread can end.
                timer.cancel();
                handler.post(new Runnable() {
                    public void run() {
                        Location lastKnownLocation = null;
                        // Mirrors the request in startUpdatingLocation: network if it was on at
                        // start, otherwise GPS.
                        if(isNetworkEnabled) {
                            lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        } else if(isGPSEnabled) {
                            lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        }
                        // With no cached location nothing is sent, but the flag is still cleared
                        // below.
                        if(lastKnownLocation != null) {
                            WritableMap update = Arguments.createMap();
                            update.putDouble("Lat", lastKnownLocation.getLatitude());
                            update.putDouble("Lon", lastKnownLocation.getLongitude());
                            update.putDouble("HorizontalAccuracy", lastKnownLocation.getAccuracy());
                            // The value true tells JS this position may be stale rather than a
                            // live fix.
                            update.putBoolean("isLastKnownLocation", true);
                            sendEvent(reactAppContext, LOCATION_UPDATED, update);
                        }
                        lastKnownTimerTaskRunning = false;
                    }
                });
            }
        };
        lastKnownTimer.schedule(doAsynchronousTask,  delay);
    }

    @ReactMethod
    public void stopUpdatingLocation() {
        // Only the listener is removed here. A fallback already scheduled still runs and may send
        // one last-known update.
        locationManager.removeUpdates(locationListener);
    }

    @Override
    public String getName() {
        // JS uses this name to find the module among the native modules.
        return "MBLocationManager";
    }
}
