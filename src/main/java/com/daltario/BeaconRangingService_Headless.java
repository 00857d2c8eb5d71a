/*
 * Ranges Bluetooth beacons in the background for a single UUID and hands each non-empty batch of
 * results to a JavaScript task. A START_RANGING_BEACONS intent carries an identifier and uuid,
 * which become the region. The service then binds to the app-wide BeaconManager, and once
 * onBeaconServiceConnect fires it installs the range notifier and starts ranging. Each ranging
 * callback turns the beacons into a JSON array and passes it to BeaconJsTasksService under the
 * task name didRangeBeacons. STOP_RANGING_BEACONS stops the service, and onDestroy stops ranging,
 * removes the notifier and unbinds.
 */
package com.daltario;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconRangingService_Headless extends Service implements BeaconConsumer  {

    private static final String LOG_TAG = "BeaconRangingService_H";
    public static final String START_RANGING_BEACONS = "com.mobilebytes.lighthouse.intent.action.START_RANGING_BEACONS";
    public static final String STOP_RANGING_BEACONS = "com.mobilebytes.lighthouse.intent.action.STOP_RANGING_BEACONS";
    /**
     * Static, so other code can read it without binding; it is true from a start command until
     * onDestroy, and onCreate resets it to false.
     */
    public static boolean isRunning = false;

    private BeaconManager beaconManager;
    /**
     * Set from the start intent and read when ranging starts and when it stops; cleared in
     * onDestroy.
     */
    private Region currentRegion;
    /**
     * Kept so that this exact notifier object can be removed from the shared manager on reconnect
     * and on destroy.
     */
    private RangeNotifier rangeNotifier;


    @Override
    public void onCreate() {
        super.onCreate();

        isRunning = false;
        Log.d(LOG_TAG, "onCreate");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(LOG_TAG ,"onBIND");
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        isRunning = true;
        super.onStartCommand(intent, flags, startId);
        Log.d(LOG_TAG ,"onStartCommand");

        // With no intent there is no action to read, so it returns at once and asks for redelivery
        // instead of the not-sticky result used otherwise.
        if ( intent == null ) {
            return Service.START_REDELIVER_INTENT;
        }

        // An action other than the two known ones falls through to the not-sticky return and does
        // nothing.
        if(intent.getAction().equals(START_RANGING_BEACONS)) {
            Log.d(LOG_TAG, "Service received start ranging beacons intent");

            Bundle data = intent.getExtras();
            String identifier = data.getString ("identifier");
            String uuid = data.getString ("uuid");
            // Null second and third identifiers act as wildcards in AltBeacon, so any major and
            // minor under the given UUID match.
            currentRegion = new Region(identifier, org.altbeacon.beacon.Identifier.parse(uuid), null, null);

            // Ranging starts in onBeaconServiceConnect, which reads currentRegion, so the region
            // above must be set before that callback runs; bind() may call it at once.
            beaconManager = BeaconManager.getInstanceForApplication(this);
            beaconManager.bind(this);



        }else if(intent.getAction().equals(STOP_RANGING_BEACONS)) {
            // The system then destroys the service, and onDestroy releases ranging and the beacon
            // binding.
            stopSelf();
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "BeaconRangingService destroying");


        if(beaconManager != null) {
            // Ranging is stopped only when the manager reports some ranged region, so no stop call
            // is made if ranging never began.
            if (!beaconManager.getRangedRegions().isEmpty()) {
                try {
                    beaconManager.stopRangingBeaconsInRegion(currentRegion);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    Log.d(LOG_TAG, "stopRangingBeaconsInRegion error: " + e.getMessage());
                }
            }
            // The manager is shared by the app, so only this service's notifier is removed.
            beaconManager.removeRangeNotifier(rangeNotifier);
            beaconManager.unbind(this);
            beaconManager = null;
            currentRegion = null;
        }


        isRunning = false;
    }

    @Override
    public void onBeaconServiceConnect() {

        Log.d(LOG_TAG, "onBeaconServiceConnect");

        // Replaces this service's notifier every time the service connects; onDestroy removes it.
        beaconManager.removeRangeNotifier(rangeNotifier);
        beaconManager.addRangeNotifier(rangeNotifier = new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, org.altbeacon.beacon.Region region) {
                // Empty batches are only logged; no JavaScript task is started for them.
                if (beacons.isEmpty()) {
                    Log.d(LOG_TAG, "didRangeBeacons with no beacons");
                } else {
                    Log.d(LOG_TAG, "didRangeBeacons with " + beacons.size() + " beacons");
                    JSONArray array = new JSONArray();
                    for (Beacon beacon : beacons) {
                        Log.d(LOG_TAG, "Beacon " + beacon.getId2());
                        JSONObject beaconObj = new JSONObject();
                        try {
                            // Proximity comes from the library's own distance estimate, while the
                            // accuracy field below comes from calculateAccuracy, so the two can
                            // disagree.
                            int proximity = getProximity(beacon.getDistance());

                            beaconObj.put("uuid", beacon.getId1().toString());
                            // Every value is stored as a string; for example, proximity 2 becomes
                            // "2", next to proximityString CLProximityNear.
                            beaconObj.put("proximity", Integer.toString(proximity));
                            beaconObj.put("proximityString", getProximityString(proximity));
                            beaconObj.put("major", beacon.getId2().toString());
                            beaconObj.put("minor", beacon.getId3().toString());
                            beaconObj.put("accuracy", Double.toString(calculateAccuracy(beacon.getTxPower(), beacon.getRssi())));

                        } catch (JSONException e) {
                            Log.d(LOG_TAG, "JSONException:" + e);
                        }
                        // If a put throws, the partly filled object is still appended, so an entry
                        // can lack its later fields.
                        array.put(beaconObj);
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("beacons",array.toString());
                    BeaconJsTasksService.startBeaconJsTask(getApplicationContext(), "didRangeBeacons", bundle);
                }
            }
        });

        try {
            // Ranging starts only after the notifier is registered, so the first results have
            // somewhere to go.
            beaconManager.startRangingBeaconsInRegion(currentRegion);
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.d(LOG_TAG, "startRangingBeaconsInRegion error: " + e.getMessage());
        }
    }



    /**
     * Calculate the distance in meters between the beacon & phone
     * @param txPower Tx power (calibrated)
     * @param rssi Strength of the signal
     */
    private static double calculateAccuracy(int txPower, double rssi ) {
        // The rssi/txPower ratio picks the curve; with the usual negative dBm values, a signal
        // weaker than txPower gives a ratio above 1. For txPower -59 and rssi -65 the ratio is
        // about 1.10, and 0.89976*1.10^7.7095+0.111 is about 2.01 m. For rssi -50 the ratio is
        // about 0.85, and 0.85^10 is about 0.19 m.
        if (rssi == 0) {
            return -1.0; // if we cannot determine accuracy, return -1.
        }
        double ratio = rssi*1.0/txPower;
        if (ratio < 1.0) {
            return Math.pow(ratio,10);
        }
        else {
            double accuracy =  (0.89976)*Math.pow(ratio,7.7095) + 0.111;
            return accuracy;
        }
    }
    /**
     * Map a distance in meters to a CLProximity level
     * @param proximity Distance between the beacon and the phone.
     */
    private int getProximity(double proximity ) {
        // Upper bounds are exclusive: 0.3 m gives 1, exactly 0.5 m gives 2, and exactly 4 m gives
        // 3. A negative distance gives 0.
        if (proximity < 0) {
            return 0;
        }
        else if (proximity < 0.50) {
            return 1; // Immediate
        }
        else if (proximity < 4) {
            return 2; // Near
        }
        else {
            return 3; // Far
        }
    }

    /**
     * Get the Proximity result in as a string
     * @param proximity Takes the result of getProximity() as it's parameter.
     */
    private String getProximityString(int proximity) {
        String proxString;
        // Any value outside 1 to 3, including the 0 that getProximity returns for negative
        // distances, maps to CLProximityUnknown.
        switch (proximity) {
            case 1:
                proxString = "CLProximityImmediate";
                break;
            case 2:
                proxString = "CLProximityNear";
                break;
            case 3:
                proxString = "CLProximityFar";
                break;
            default:
                proxString = "CLProximityUnknown";
                break;
        }
        return proxString;
    }

}
