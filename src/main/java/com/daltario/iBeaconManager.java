/*
 * Exposes beacon monitoring and ranging through the AltBeacon library, GPS location updates and
 * Bluetooth adapter state to React Native JavaScript as a native module. JavaScript calls the
 * @ReactMethod entry points. These either build UUID-only regions and pass them to the shared
 * BeaconManager, or register Android location and broadcast listeners. Results come back
 * asynchronously as named device events through the sendEvent overloads, while the two status
 * queries answer through promises. The constructor binds to the beacon service, and the monitor
 * and range notifiers are attached only when onBeaconServiceConnect runs. initCLLocationManager
 * must run before startUpdatingLocation or stopUpdatingLocation, which use the manager and
 * listener it stores.
 */
package com.daltario;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.IllegalViewOperationException;

import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/**
 * Acts as its own BeaconConsumer, so the beacon library connects to its service through the
 * context and bind methods implemented below.
 */
public class iBeaconManager extends ReactContextBaseJavaModule implements BeaconConsumer {

    private static final String LOG_TAG = "iBeaconManager";
    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * These strings are the values handed to JavaScript, named after iOS Core Location and Core
     * Bluetooth states.
     */
    private static final String POWERED_OFF = "PoweredOff";
    private static final String POWERED_ON = "PoweredOn";
    private static final String UNSUPPORTED = "Unsupported";
    private static final String UNKNOWN = "Unkown";
    private static final String DENIED = "Denied";
    private static final String ACCESS_FINE_LOCATION = "AccessFineLocation";
    private static final String ACCESS_COARSE_LOCATION = "AccessCoarseLocation";
    private static final String UNAUTHORIZED = "Unauthorized";
    private static final String NOT_DETERMINED = "NotDetermined";
    private static final String RESTRICTED = "Restricted";
    private static final String RESETTING = "Resetting";
    private static final String CL_REGION_STATE_OUTSIDE = "CLRegionStateOutside";
    private static final String CL_REGION_STATE_INSIDE = "CLRegionStateInside";
    private static final String CL_REGION_STATE_UNKNOWN = "CLRegionStateUnknown";

    /**
     * The shared per-application BeaconManager; all region calls and both notifiers go through
     * this one instance.
     */
    private BeaconManager beaconManager;
    private BroadcastReceiver bluetoothStateReceiver;
    private Context appContext;
    private ReactApplicationContext reactAppContext;
    
    public iBeaconManager(
            ReactApplicationContext reactContext) {
        super(reactContext);
        reactAppContext = reactContext;
        appContext = reactContext.getApplicationContext();
        // getInstanceForApplication hands back one manager per application, so the parser added
        // next is registered on that shared instance.
        beaconManager = BeaconManager.getInstanceForApplication(reactAppContext);
        // iBeacon layout
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24"));
        // Binding connects to the beacon service asynchronously; notifiers are attached only when
        // the library later calls onBeaconServiceConnect.
        beaconManager.bind(this);
    }

    /**
     * Turns region enter, exit and state callbacks into JavaScript events; enter and exit send
     * only the region's identifier string.
     */
    private MonitorNotifier monitorNotifier = new MonitorNotifier() {

        @Override
        public void didEnterRegion(Region region) {
            sendEvent(reactAppContext, "didEnterRegion",region.getUniqueId());
        }

        @Override
        public void didExitRegion(Region region) {
            sendEvent(reactAppContext, "didExitRegion",region.getUniqueId());
        }

        @Override
        public void didDetermineStateForRegion(int state, Region region) {
            WritableMap params = Arguments.createMap();
            // Every state other than INSIDE, including an undetermined one, is reported as Outside.
            params.putString("state",state == INSIDE ? "Inside" : "Outside");
            params.putString("identifier",region.getUniqueId());
            // Regions built by createBeaconRegion always carry a parsed UUID as their first
            // identifier, so getId1 is set here.
            params.putString("uuid",region.getId1().toUuid().toString());
            sendEvent(reactAppContext, "didDetermineStateForRegion",params);
        }
    };
  
    /**
     * Sends one array per ranging cycle, with one map per beacon holding its UUID, major, minor
     * and proximity in both text and numeric form.
     */
    private RangeNotifier rangeNotifier = new RangeNotifier() {
        @Override
        public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
            // An empty cycle sends nothing, so JavaScript never gets an empty didRangeBeacons
            // array.
            if (beacons.isEmpty()) {
                return;
            }
            WritableArray params = Arguments.createArray();
            for (Beacon beacon : beacons) {
                WritableMap param = Arguments.createMap();

                param.putString("uuid", beacon.getId1().toString());
                param.putString("proximityString", getProximityString(beacon.getDistance()));
                // The numeric proximity and proximityString come from the same distance, so they
                // always agree; a distance of 2.0 yields 2 and CLProximityNear.
                param.putDouble("proximity", getProximity(beacon.getDistance()));
                param.putString("major", beacon.getId2().toString());
                param.putString("minor", beacon.getId3().toString());
                params.pushMap(param);
            }
            sendEvent(reactAppContext, "didRangeBeacons", params);
        }
    };

    /**
     * Three overloads exist because a map, a plain string or an array is emitted; each goes
     * through RCTDeviceEventEmitter, where JavaScript listeners subscribe by eventName.
     */
    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           WritableMap params) {
        Log.i(LOG_TAG, "sendEvent");
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           String params) {
        Log.i(LOG_TAG, "sendEvent");
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           WritableArray params) {
        Log.i(LOG_TAG, "sendEvent");
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    private Region createBeaconRegion(String identifier, String uuid) {
        // Null second and third identifiers leave major and minor unset, so the region covers
        // every beacon with this UUID. If Identifier.parse rejects the uuid string, the exception
        // reaches the calling method's catch block and is only logged.
        return new Region(identifier, Identifier.parse(uuid), null, null);
    }

    @Override
    public void onBeaconServiceConnect() {
        Log.v(LOG_TAG, "onBeaconServiceConnect");
        // Attaching here rather than in the constructor makes callbacks start only once the
        // service is connected.
        beaconManager.addMonitorNotifier(monitorNotifier);
        beaconManager.addRangeNotifier(rangeNotifier);
    }

    @Override
    public Context getApplicationContext() {
        return appContext;
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        appContext.unbindService(serviceConnection);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags) {
        return appContext.bindService(intent, serviceConnection, flags);
    }

    @ReactMethod
    public void getAuthorizationStatus(final Promise promise) {
        try {
            // Only fine location is checked. A granted permission resolves AccessFineLocation, and
            // anything else, coarse-only included, resolves Denied.
            int locationPermission = ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION);
            if (locationPermission != PackageManager.PERMISSION_GRANTED) {
                promise.resolve(DENIED);
            }else{
                promise.resolve(ACCESS_FINE_LOCATION);
            }
        } catch (IllegalViewOperationException e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void initCLLocationManager() {
        // Stores the manager and listener in fields; the start and stop location methods depend on
        // both having been set here first.
        locationManager = (LocationManager)
                appContext.getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                WritableMap newLocationMap = Arguments.createMap();
                WritableMap locationMap = Arguments.createMap();

                // Latitude and longitude are in degrees, and accuracy is the radius in meters from
                // Location.getAccuracy. JavaScript receives them nested as {Location: {Lat, Lon,
                // HorizontalAccuracy}}.
                locationMap.putDouble("Lat", location.getLatitude());
                locationMap.putDouble("Lon", location.getLongitude());
                locationMap.putDouble("HorizontalAccuracy", location.getAccuracy());

                newLocationMap.putMap("Location",locationMap);

                sendEvent(reactAppContext, "locationUpdated", newLocationMap);

            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                System.out.println("onStatusChanged: " + status);
            }

            @Override
            public void onProviderEnabled(String provider) {
                System.out.println("onProviderEnabled: " + provider);
            }

            @Override
            public void onProviderDisabled(String provider) {
                System.out.println("onProviderDisabled: " + provider);
            }
        };
    }

    @ReactMethod
    public void initBluetoothStateListener() {
        IntentFilter filter =
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    final int state =
                            intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                                    BluetoothAdapter.ERROR);
                    // Only the settled off and on states are named; STATE_TURNING_ON,
                    // STATE_TURNING_OFF and a missing extra, which gives ERROR, all send Unkown.
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            sendEvent(reactAppContext, "centralManagerDidUpdateState", POWERED_OFF);
                            break;
                        case BluetoothAdapter.STATE_ON:
                            sendEvent(reactAppContext, "centralManagerDidUpdateState", POWERED_ON);
                            break;
                        default:
                            sendEvent(reactAppContext, "centralManagerDidUpdateState", UNKNOWN);
                            break;
                    }
                }
            }
        };
        // A receiver from an earlier call is replaced, so each state change is sent once.
        if (bluetoothStateReceiver != null) {
            appContext.unregisterReceiver(bluetoothStateReceiver);
        }
        bluetoothStateReceiver = receiver;
        appContext.registerReceiver(receiver, filter);
    }

    @ReactMethod
    public void startUpdatingLocation(){
        // A minimum time and distance of 0 deliver every GPS fix the provider produces. Without the
        // location permission this is only logged, like the region methods' failures.
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        } catch (SecurityException e) {
            Log.e(LOG_TAG, "startUpdatingLocation, error", e);
        }
    }

    @ReactMethod
    public void stopUpdatingLocation(){
        // Uses the same listener instance that startUpdatingLocation registered, which is how the
        // location manager identifies the updates to remove.
        locationManager.removeUpdates(locationListener);
    }
    
    @ReactMethod
    public void getBluetoothState(final Promise promise) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // A null default adapter means the device has no Bluetooth, so Unsupported is resolved
            // instead of a power state.
            if (adapter == null) {
                promise.resolve(UNSUPPORTED);
            } else {
                int state = adapter.getState();
                if (state == BluetoothAdapter.STATE_ON) {
                    promise.resolve(POWERED_ON);
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    promise.resolve(POWERED_OFF);
                } else {
                    promise.resolve(UNKNOWN);
                }
            }
        } catch (IllegalViewOperationException e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void startMonitoringForRegion(String identifier, String uuid) {
        try {
            Region region = createBeaconRegion(identifier, uuid);
            // Enter and exit events then arrive through monitorNotifier, reported by the region's
            // identifier.
            beaconManager.startMonitoringBeaconsInRegion(region);
        } catch (Exception e) {
            Log.e(LOG_TAG, "startMonitoringForRegion, error", e);
        }
    }

    @ReactMethod
    public void stopMonitoringForRegion(String identifier, String uuid) {
        try {
            Region region = createBeaconRegion(identifier, uuid);
            // A new Region is built from the same identifier and uuid, so callers must pass the
            // same pair they used to start.
            beaconManager.stopMonitoringBeaconsInRegion(region);
        } catch (Exception e) {
            Log.e(LOG_TAG, "stopMonitoringForRegion, error:", e);
        }
    }

    @ReactMethod
    public void startRangingBeaconsInRegion(String identifier, String uuid) {
        try {
            Region region = createBeaconRegion(identifier, uuid);
            // Each ranging cycle for this region then reaches rangeNotifier and is sent as
            // didRangeBeacons.
            beaconManager.startRangingBeaconsInRegion(region);
        } catch (Exception e) {
            Log.e(LOG_TAG, "startRangingBeaconsInRegion, error", e);
        }
    }

    @ReactMethod
    public void stopRangingBeaconsInRegion(String identifier, String uuid) {
        try {
            Region region = createBeaconRegion(identifier, uuid);
            beaconManager.stopRangingBeaconsInRegion(region);
        } catch (Exception e) {
            Log.e(LOG_TAG, "stopRangingBeaconsInRegion, error:", e);
        }
    }

    @ReactMethod
    public void requestStateForRegion(String identifier, String uuid) {
        try {
            Region region = createBeaconRegion(identifier, uuid);
            // The answer arrives asynchronously as a didDetermineStateForRegion event, not as a
            // return value.
            beaconManager.requestStateForRegion(region);
        } catch (Exception e) {
            Log.e(LOG_TAG, "requestStateForRegin, error: ", e);
        }
    }

    /**
     * Maps an estimated distance in meters to a rank: exactly -1.0 gives 0, below 1.0 gives 1,
     * below 3.0 gives 2, and anything else gives 3. For example, 0.4 gives 1, 2.9 gives 2, and 3.0
     * gives 3.
     */
    private double getProximity(double distance) {
        if (distance == -1.0) {
            return 0;  // Unknown
        } else if (distance < 1.0) {
            return 1;  // Immediate
        } else if (distance < 3.0) {
            return 2;  // Near
        } else {
            return 3;  // Far
        }
    }

    /**
     * Uses the same thresholds as getProximity, so 0.4 gives CLProximityImmediate and 3.0 gives
     * CLProximityFar.
     */
    private String getProximityString(double distance) {
        if (distance == -1.0) {
            return "CLProximityUnknown";
        } else if (distance < 1.0) {
            return "CLProximityImmediate";
        } else if (distance < 3.0) {
            return "CLProximityNear";
        } else {
            return "CLProximityFar";
        }
    }
    
    @Override
    public String getName() {
        // JavaScript reaches this module under this name in NativeModules.
        return "MBRCT_iBeaconManager";
    }

}
