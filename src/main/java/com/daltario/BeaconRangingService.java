/*
 * Ranges beacons with the AltBeacon library inside one region chosen by UUID. A start intent
 * builds that region from its "identifier" and "uuid" extras and binds the shared BeaconManager;
 * once bound, onBeaconServiceConnect installs a notifier and starts ranging, so currentRegion must
 * be set before bind. Each ranged beacon is broadcast to BeaconReceiver with the DID_ENTER action
 * and string extras for its three identifiers, a proximity bucket and an accuracy estimate. A stop
 * intent ends the service, and onDestroy stops ranging, removes the notifier and unbinds.
 * isRunning reads true from the first start command until destruction.
 */
package com.daltario;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.Nullable;

import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class BeaconRangingService extends Service implements BeaconConsumer {

    public static final String START_RANGING_BEACONS = "com.mobilebytes.lighthouse.intent.action.START_RANGING_BEACONS";
    public static final String STOP_RANGING_BEACONS = "com.mobilebytes.lighthouse.intent.action.STOP_RANGING_BEACONS";
    private static final String LOG_TAG = "BeaconRangingService";

    /**
     * Static, so it tracks the service class rather than one instance.
     */
    public static boolean isRunning = false;

    private BeaconManager beaconManager;
    private Region currentRegion;
    private RangeNotifier rangeNotifier;


    @Override
    public void onCreate() {
        super.onCreate();

        isRunning = false;
        Log.d(LOG_TAG, "onCreate");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(LOG_TAG, "onBIND");
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        isRunning = true;
        super.onStartCommand(intent, flags, startId);
        Log.d(LOG_TAG, "onStartCommand");
        if (intent == null) {
            // With no intent there is nothing to start or stop, so the method returns before
            // reading an action.
            return Service.START_REDELIVER_INTENT;
        }

        String action = intent.getAction();
        // The intent must carry an action, since equals is called on it.
        if (action.equals(START_RANGING_BEACONS)) {
            Log.d(LOG_TAG, "Service received start ranging beacons intent");
            beaconManager = BeaconManager.getInstanceForApplication(this);

            Bundle extras = intent.getExtras();
            String identifier = extras.getString("identifier");
            String uuid = extras.getString("uuid");

            // Null second and third identifiers let the region match any major and minor under the
            // given UUID.
            currentRegion = new Region(
                    identifier,
                    Identifier.parse(uuid),
                    null,
                    null
            );

            // Binding completes later; ranging starts only in onBeaconServiceConnect.
            beaconManager.bind(this);

        } else if (action.equals(STOP_RANGING_BEACONS)) {
            // The system then destroys the service, and onDestroy stops ranging and unbinds.
            stopSelf();
        }

        // Both handled actions return START_NOT_STICKY, so the service is not recreated after its
        // process is killed.
        return Service.START_NOT_STICKY;
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "BeaconRangingService destroying");

        if (beaconManager != null) {
            // Ranging is stopped only when some region is being ranged.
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
        // Assigning the field inside the call keeps the exact instance that the next connect or
        // onDestroy removes.
        beaconManager.addRangeNotifier(rangeNotifier = new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                // report every ranged beacon to the receiver
                if (!beacons.isEmpty()) {
                    for (Beacon beacon : beacons) {
                        Log.d(LOG_TAG, "didRangeBeacons with beacons" + beacon.getId2());
                        Intent intent = new Intent(getApplicationContext(), BeaconReceiver.class);
                        intent.setAction(BeaconReceiver.DID_ENTER);
                        Bundle extras = new Bundle();
                        extras.putString("proxId", beacon.getId1().toString());
                        // Distance is turned into a bucket from 0 to 3 by getProximity before
                        // being sent as text.
                        extras.putString("prox", Double.toString(getProximity(beacon.getDistance())));
                        extras.putString("maj", beacon.getId2().toString());
                        extras.putString("min", beacon.getId3().toString());
                        // Accuracy comes from transmit power and signal strength, not from the
                        // library's distance.
                        extras.putString("acc", Double.toString(calculateAccuracy(beacon.getTxPower(), beacon.getRssi())));



                        intent.putExtras(extras);


                        sendBroadcast(intent);
                    }
                } else {
                    Log.d(LOG_TAG, "didRangeBeacons with no beacons");
                }
            }
        });

        try {
            // A RemoteException here is only logged, leaving the notifier installed with no
            // ranging running.
            beaconManager.startRangingBeaconsInRegion(currentRegion);
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.d(LOG_TAG, "startRangingBeaconsInRegion error: " + e.getMessage());
        }
    }

    /**
     * Takes ratio = rssi/txPower, so with both in negative dBm it is positive; txPower -59 and
     * rssi -50 give 0.847, and 0.847^10 is about 0.19, while rssi -70 gives 1.186 and
     * 0.89976*1.186^7.7095+0.111 is about 3.47. An rssi of 0 returns -1.0.
     */
    private static double calculateAccuracy(int txPower, double rssi) {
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
     * Negative distance maps to 0, below 0.5 to 1, below 4 to 2 and anything else to 3; a distance
     * of 1.2 gives 2.
     */
    private double getProximity(double distance) {
        if (distance < 0) {
            return 0;
        }
        else if (distance < 0.5) {
            return 1;
        }
        else if (distance < 4) {
            return 2;
        }
        return 3;
    }
}
