/*
 * Checks the beacon path from library callbacks to JS. Region and ranging events on the
 * application become scheduled headless jobs. The two ranging services turn ranging passes into JS
 * tasks or DID_ENTER broadcasts. Saved credentials let an enter be posted to a stub API and its
 * answer shown as a notification. The iBeacon native module is driven through JS calls. Each test
 * starts with a fresh beacon library, BLE present, a fixed device id and a simple distance model,
 * and feeds passes through rangingPass instead of real scans.
 */
package com.daltario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.react.bridge.JavaScript;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.MonitoringStatus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import apistubs.BeaconApi;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BeaconJobsTest {
    /**
     * Proximity UUID shared by every test beacon and region.
     */
    static final String UUID = "aa0c1a63-153f-4256-bc10-398508e2b590";
    private MainApplication app;
    private BeaconManager beaconManager;
    /**
     * Records calls into JS by name for calls(), and lets the test call module methods with
     * call().
     */
    private JavaScript js;
    /**
     * Service from the last startRanging, kept so stopRanging can stop and destroy that same
     * instance.
     */
    private ServiceController<? extends Service> ranging;

    /** The beacon library keeps singletons of the application; each test has a new one. */
    static void resetBeaconLibrary() {
        // Clearing both static instances makes the next getInstanceForApplication build a new
        // manager, so regions, parsers and notifiers from earlier tests do not carry over.
        ReflectionHelpers.setStaticField(BeaconManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(MonitoringStatus.class, "sInstance", null);
    }

    @Before
    public void bluetoothDevice() {
        resetBeaconLibrary();
        app = (MainApplication) RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Fixed ANDROID_ID, which the posted enter must carry as deviceId.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        beaconManager = BeaconManager.getInstanceForApplication(app);
        js = app.getReactNativeHost().getReactInstanceManager().getJavaScript();
        // Stands for the library's distance model: -rssi / 100 metres, unknown (-1) at rssi 0.
        Beacon.setDistanceCalculator((txPower, rssi) -> rssi == 0 ? -1 : -rssi / 100);
    }

    /**
     * Builds a beacon on UUID with major 7, the given minor, tx power -59 and the given rssi.
     * Under the test model, rssi -70 gives distance 0.7.
     */
    static Beacon beacon(int minor, int rssi) {
        return new Beacon.Builder().setId1(UUID).setId2("7").setId3(Integer.toString(minor))
                .setTxPower(-59).setRssi(rssi).build();
    }

    /** The library's part of a ranging pass: every registered range notifier hears it. */
    private void rangingPass(Region region, Beacon... beacons) {
        // Every registered notifier is called, so one left behind by a stopped service would also
        // hear the pass. Idling then runs whatever the notifiers posted to the main thread.
        for (RangeNotifier notifier : beaconManager.getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Arrays.asList(beacons), region);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Region startRanging(Class<? extends Service> service) {
        // Starts the service with the start action and a region named store on UUID. The first
        // ranged region must then be store on UUID with no major or minor.
        Intent start = new Intent(app, service).setAction(BeaconRangingService.START_RANGING_BEACONS)
                .putExtra("identifier", "store").putExtra("uuid", UUID);
        ranging = Robolectric.buildService(service, start).create().startCommand(0, 1);
        Region region = beaconManager.getRangedRegions().iterator().next();
        assertEquals(new Region("store", Identifier.parse(UUID), null, null), region);
        return region;
    }

    /** The stop intent makes the service stop itself; the OS then destroys it. */
    private void stopRanging(String action) {
        // The stop intent goes to the same service instance with a new start id.
        ranging.withIntent(new Intent().setAction(action)).startCommand(0, 9);
        assertTrue(shadowOf(ranging.get()).isStoppedBySelf());
        ranging.destroy();
    }

    private static Map<String, Object> map(Object data) {
        // JS payloads are WritableMaps; toHashMap exposes their fields to the assertions.
        return ((WritableMap) data).toHashMap();
    }

    @Test
    public void regionEventsAndRangingBecomeHeadlessJobs() throws Exception {
        Region region = new Region("mbpos", Identifier.parse(UUID), null, null);
        // Two INSIDE events for one region must leave it ranged once, not twice.
        app.didDetermineStateForRegion(MonitorNotifier.INSIDE, region);
        app.didDetermineStateForRegion(MonitorNotifier.INSIDE, region);
        assertEquals(Collections.singletonList(region), new ArrayList<>(beaconManager.getRangedRegions()));
        // OUTSIDE must stop ranging it.
        app.didDetermineStateForRegion(MonitorNotifier.OUTSIDE, region);
        assertTrue(beaconManager.getRangedRegions().isEmpty());

        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // A pass with no beacons must schedule nothing.
        app.didRangeBeaconsInRegion(Collections.emptyList(), region);
        assertNull(scheduler.getPendingJob(999));
        app.didRangeBeaconsInRegion(Collections.singletonList(beacon(2, -70)), region);
        // One beacon schedules job 999 for HeadlessJobService, with the beacons as a JSON string
        // inside a persistable bundle.
        JobInfo job = scheduler.getPendingJob(999);
        assertEquals(HeadlessJobService.class.getName(), job.getService().getClassName());
        assertEquals("didRangeBeacons", job.getExtras().getString("taskKey"));
        JSONObject ranged = new JSONArray(job.getExtras().getPersistableBundle("bundle").getString("beacons"))
                .getJSONObject(0);
        assertEquals(UUID, ranged.getString("uuid"));
        // Rssi -70 gives 0.7 m under the test model, which is bucket 2, CLProximityNear. Major 7
        // and minor 2 come from beacon().
        assertEquals("2", ranged.getString("proximity"));
        assertEquals("CLProximityNear", ranged.getString("proximityString"));
        assertEquals("7", ranged.getString("major"));
        assertEquals("2", ranged.getString("minor"));
        // Accuracy is compared as a number within 1e-6, not as an exact string.
        assertEquals(3.4724483, Double.parseDouble(ranged.getString("accuracy")), 1e-6);

        // An exit schedules job 998 with its own task key.
        app.didExitRegion(region);
        assertEquals("didExitRegion", scheduler.getPendingJob(998).getExtras().getString("taskKey"));
    }

    @Test
    public void headlessJobRunsTheJsTaskAndFinishesWithIt() {
        // A region with no UUID still leads to a scheduled job.
        app.didRangeBeaconsInRegion(Collections.singletonList(beacon(2, -70)), new Region("mbpos", null, null, null));
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(999);
        HeadlessJobService service = Robolectric.setupService(HeadlessJobService.class);
        // These hand-built JobParameters carry only the job id and extras. Returning true means
        // the job stays open until the service finishes it.
        assertTrue(service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null)));

        // Half a second of looper time is enough for the JS task to start, with the job's beacons
        // string as its data.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        JavaScript.Call task = js.calls("didRangeBeacons").get(0);
        assertEquals("startHeadlessTask", task.kind);
        assertEquals(job.getExtras().getPersistableBundle("bundle").getString("beacons"), map(task.data).get("beacons"));
        // The job must stay open at first and be finished within a further 30 seconds of looper
        // time.
        assertFalse(shadowOf(service).getIsJobFinished());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(shadowOf(service).getIsJobFinished());
    }

    @Test
    public void rangingServiceStartsTheJsTaskForPassesWithBeacons() throws Exception {
        Region region = startRanging(BeaconRangingService_Headless.class);
        // An empty pass starts no service.
        rangingPass(region);
        assertNull(shadowOf(app).getNextStartedService());

        // Under the test model these rssi values give distances -1, 0.49, 0.5, 3.99 and 4.0. The
        // buckets 0, 1, 2, 2, 3 below put the cut points between 0.49 and 0.5 and between 3.99 and
        // 4.0.
        Beacon[] beacons = {beacon(1, 0), beacon(2, -49), beacon(3, -50), beacon(4, -399), beacon(5, -400)};
        rangingPass(region, beacons);
        // A pass with beacons queues one service start. It carries a taskKey and a data bundle
        // whose beacons entry is the JSON array, one object per beacon in pass order.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("didRangeBeacons", started.getStringExtra("taskKey"));
        String json = started.getBundleExtra("data").getString("beacons");
        JSONArray ranged = new JSONArray(json);
        int[] buckets = {0, 1, 2, 2, 3};
        for (int i = 0; i < beacons.length; i++) {
            JSONObject one = ranged.getJSONObject(i);
            assertEquals(Integer.toString(buckets[i]), one.getString("proximity"));
            // Each beacon's bucket, label and accuracy must match what BeaconUtils gives for it.
            assertEquals(BeaconUtils.getProximity(beacons[i].getDistance()), buckets[i]);
            assertEquals(BeaconUtils.getProximityString(buckets[i]), one.getString("proximityString"));
            assertEquals(Double.toString(BeaconUtils.calculateAccuracy(-59, beacons[i].getRssi())), one.getString("accuracy"));
        }

        // The captured intent runs the JS task once. A second start with a task key but no data
        // bundle must not add another call.
        Robolectric.buildService(BeaconJsTasksService.class, started).create().startCommand(0, 1);
        Robolectric.buildService(BeaconJsTasksService.class, new Intent().putExtra("taskKey", "didRangeBeacons"))
                .create().startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, js.calls("didRangeBeacons").size());
        assertEquals(json, map(js.calls("didRangeBeacons").get(0).data).get("beacons"));

        // Stopping must remove the ranged region and unbind the service from the manager.
        stopRanging(BeaconRangingService_Headless.STOP_RANGING_BEACONS);
        assertTrue(beaconManager.getRangedRegions().isEmpty());
        assertFalse(beaconManager.isBound((BeaconRangingService_Headless) ranging.get()));

        // Started again: one JS task a pass, not one for each earlier start.
        rangingPass(startRanging(BeaconRangingService_Headless.class), beacons);
        // Exactly one start is queued for the new pass.
        assertNotNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void enterServiceReportsBeaconsLikeBeaconUtilsAndStops() {
        BeaconRangingService service = Robolectric.buildService(BeaconRangingService.class).create().get();
        // On a null intent, BeaconRangingService returns START_REDELIVER_INTENT. The headless
        // service, built directly with new, returns START_NOT_STICKY combined with the
        // START_FLAG_REDELIVERY bit.
        assertEquals(Service.START_REDELIVER_INTENT, service.onStartCommand(null, 0, 1));
        assertEquals(Service.START_NOT_STICKY | Service.START_FLAG_REDELIVERY,
                new BeaconRangingService_Headless().onStartCommand(null, 0, 1));

        Region region = startRanging(BeaconRangingService.class);
        // The empty pass must broadcast nothing, since the count checked below equals the five
        // beacons alone.
        rangingPass(region);
        Beacon[] beacons = {beacon(1, 0), beacon(2, -49), beacon(3, -50), beacon(4, -399), beacon(5, -400)};
        rangingPass(region, beacons);
        List<Intent> enters = shadowOf(app).getBroadcastIntents();
        assertEquals(beacons.length, enters.size());
        // The prox extra is the bucket as a double string, so bucket 2 reads "2.0".
        double[] buckets = {0, 1, 2, 2, 3};
        for (int i = 0; i < beacons.length; i++) {
            assertEquals(BeaconReceiver.DID_ENTER, enters.get(i).getAction());
            assertEquals(Double.toString(buckets[i]), enters.get(i).getStringExtra("prox"));
            assertEquals(Double.toString(BeaconUtils.calculateAccuracy(-59, beacons[i].getRssi())),
                    enters.get(i).getStringExtra("acc"));
        }

        // The service stays bound to the manager while it ranges.
        assertTrue(beaconManager.isBound((BeaconRangingService) ranging.get()));
        stopRanging(BeaconRangingService.STOP_RANGING_BEACONS);
        assertTrue(beaconManager.getRangedRegions().isEmpty());
        assertFalse(beaconManager.isBound((BeaconRangingService) ranging.get()));
        // The static isRunning flag must be false after the stop.
        assertFalse(BeaconRangingService.isRunning);

        // Started again: each beacon is broadcast once, not once for each earlier start.
        rangingPass(startRanging(BeaconRangingService.class), beacon(2, -70));
        // The new pass adds exactly one broadcast, six in total.
        assertEquals(beacons.length + 1, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void savedCredentialsLetABeaconEnterBePostedAndItsAnswerNotified() throws Exception {
        // The stub records each enter body it receives in enters.
        BeaconApi api = BeaconApi.start();
        try {
            NotificationManager notifications = app.getSystemService(NotificationManager.class);
            Region region = startRanging(BeaconRangingService.class);
            rangingPass(region, beacon(2, -70));
            // With no credentials saved, a pass starts no service.
            assertNull(shadowOf(app).getNextStartedService());
            // An API_RESULT with an empty message must post no notification.
            app.sendBroadcast(new Intent(app, BeaconReceiver.class).setAction(BeaconReceiver.API_RESULT).putExtra("msg", ""));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, shadowOf(notifications).size());

            // Building MainActivity brings up the React context that holds SharedPrefsManager.
            Robolectric.buildActivity(MainActivity.class).setup();
            // The module's constants supply the storage keys, so values are saved under the keys
            // the app reads.
            Map<String, Object> keys = app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext()
                    .getNativeModule(SharedPrefsManager.class).getConstants();
            js.call("SharedPrefsManager", "saveKeyValPair", keys.get("ID"), "guest-1");
            js.call("SharedPrefsManager", "saveKeyValPair", keys.get("PHONE"), "555-0100");
            js.call("SharedPrefsManager", "saveKeyValPair", keys.get("TOKEN"), "secret");
            // With id, phone and token saved, the pass queues a service start, which is run as
            // APIService.
            rangingPass(region, beacon(2, -70));
            Robolectric.buildService(APIService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            // Polls for about 10 seconds, idling the main looper each time, until a notification
            // appears.
            for (int i = 0; i < 400 && shadowOf(notifications).size() == 0; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }

            // The posted enter carries the saved values, the device id set in bluetoothDevice, and
            // the UUID in upper case.
            JSONObject enter = api.enters.get(0);
            assertEquals("guest-1", enter.getString("id"));
            assertEquals("device-1", enter.getString("deviceId"));
            assertEquals("555-0100", enter.getString("phone"));
            assertEquals("secret", enter.getString("token"));
            assertEquals(UUID.toUpperCase(), enter.getString("proxId"));
            // The notification text names the beacon's upper-case UUID with major 7 and minor 2.
            Notification notification = shadowOf(notifications).getAllNotifications().get(0);
            assertEquals("Heartland", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Welcome! Beacon " + UUID.toUpperCase() + " (7/2) is near.",
                    notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        } finally {
            // Stopped in finally so the stub is down even if an assertion fails.
            api.server.stop(0);
        }
    }

    @Test
    public void beaconModuleDrivesTheLibraryAndReportsToJs() throws Exception {
        // Building MainActivity creates the React context that holds the module.
        Robolectric.buildActivity(MainActivity.class).setup();
        String module = "MBRCT_iBeaconManager";
        js.call(module, "startMonitoringForRegion", "store", UUID);
        js.call(module, "startRangingBeaconsInRegion", "store", UUID);
        // A region with an invalid UUID must be ignored, leaving only store monitored and ranged.
        js.call(module, "startMonitoringForRegion", "bad", "not-a-uuid");
        Region region = new Region("store", Identifier.parse(UUID), null, null);
        assertEquals(Collections.singletonList(region), new ArrayList<>(beaconManager.getMonitoredRegions()));
        assertEquals(Collections.singletonList(region), new ArrayList<>(beaconManager.getRangedRegions()));

        // Each monitoring notifier receives an enter, an INSIDE state and an exit for store. More
        // than one may be registered, so the last recorded state call is the one read.
        for (MonitorNotifier notifier : beaconManager.getMonitoringNotifiers()) {
            notifier.didEnterRegion(region);
            notifier.didDetermineStateForRegion(MonitorNotifier.INSIDE, region);
            notifier.didExitRegion(region);
        }
        rangingPass(region, beacon(2, -70));
        assertEquals("store", js.calls("didEnterRegion").get(0).data);
        assertEquals("store", js.calls("didExitRegion").get(0).data);
        List<JavaScript.Call> states = js.calls("didDetermineStateForRegion");
        Map<String, Object> state = map(states.get(states.size() - 1).data);
        assertEquals("Inside", state.get("state"));
        assertEquals(UUID, state.get("uuid"));
        // The module's own mapping reports this beacon as proximity 1.0, CLProximityImmediate.
        Map<String, Object> ranged = map(((WritableArray) js.calls("didRangeBeacons").get(0).data).toArrayList().get(0));
        assertEquals(1.0, ranged.get("proximity"));
        assertEquals("CLProximityImmediate", ranged.get("proximityString"));
        assertEquals("2", ranged.get("minor"));

        // Stopping by the same name and UUID must empty both region sets.
        js.call(module, "stopMonitoringForRegion", "store", UUID);
        js.call(module, "stopRangingBeaconsInRegion", "store", UUID);
        assertTrue(beaconManager.getMonitoredRegions().isEmpty());
        assertTrue(beaconManager.getRangedRegions().isEmpty());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        // getBluetoothState reads the adapter, which is off at this point.
        assertEquals("PoweredOff", js.call(module, "getBluetoothState").value);
        js.call(module, "initBluetoothStateListener");
        // The adapter is still off, so PoweredOn can only come from the broadcast's EXTRA_STATE.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("PoweredOn", js.calls("centralManagerDidUpdateState").get(0).data);

        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled so that starting updates has a provider to listen on.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        js.call(module, "initCLLocationManager");
        js.call(module, "startUpdatingLocation");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.88);
        fix.setLongitude(-87.63);
        // The simulated fix must reach JS as locationUpdated, with Lat and Lon inside a Location
        // map.
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, Object> location = map(map(js.calls("locationUpdated").get(0).data).get("Location"));
        assertEquals(41.88, location.get("Lat"));
        assertEquals(-87.63, location.get("Lon"));
    }
}
