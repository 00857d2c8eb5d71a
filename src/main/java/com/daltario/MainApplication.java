/*
 * Hosts the React Native runtime and, when Bluetooth is on at process start, sets up background
 * monitoring of one beacon region. Region state changes arrive through the BootstrapNotifier
 * callbacks; on INSIDE, ranging starts. Each ranging result is turned into a JSON string and
 * handed to HeadlessJobService through JobScheduler with a task key, and exiting the region
 * schedules a separate job with its own key and ID. Ranging results only arrive after bind
 * connects the beacon service and onBeaconServiceConnect registers this object as range notifier.
 */
package com.daltario;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.RemoteException;
import android.util.Log;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;
import com.microsoft.codepush.react.CodePush;

import java.util.Collection;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainApplication extends Application implements ReactApplication, BootstrapNotifier, BeaconConsumer, RangeNotifier {

  private static final String LOG_TAG = "MainApplication";

  private final static String MBUUID = "AA0C1A63-153F-4256-BC10-398508E2B590";
  private final static String MBID =  "mbpos";
  /**
   * Layout registered with the parser in onCreate; ranged beacons are then read through getId1,
   * getId2 and getId3 in didRangeBeaconsInRegion.
   */
  private final static String IBeaconLayout = "m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24";

  private BackgroundPowerSaver backgroundPowerSaver;
  private RegionBootstrap regionBootstrap;
  /**
   * Matches on the first identifier only; the null second and third identifiers act as wildcards,
   * so beacons with any major and minor under MBUUID belong to this region.
   */
  private final Region region = new Region(MBID, Identifier.parse(MBUUID),null,null);

  private boolean ranging = false;
  private static final String CHANNEL_ID = "Tablewave";
  /**
   * Scheduling a job whose ID is already pending replaces it, so bursts of ranging results
   * collapse to the latest one, while the separate exit ID keeps exit and ranging jobs from
   * replacing each other.
   */
  private static int BEACON_JOB_ID = 999;
  private static int DID_EXIT_JOB_ID = 998;

  private final ReactNativeHost mReactNativeHost =
      new ReactNativeHost(this) {
        @Override
        protected String getJSBundleFile() {
          // The JS bundle path comes from CodePush.
          return CodePush.getJSBundleFile();
        }

        @Override
        protected List<ReactPackage> getPackages() {
          @SuppressWarnings("UnnecessaryLocalVariable")
          List<ReactPackage> packages = new PackageList(this).getPackages();
          // Packages that cannot be autolinked are added manually here
          packages.add(new BarcodeScannerPackage());
          packages.add(new MBRCT_DeviceUtilsPackage());
          packages.add(new MBRCT_RestartPackage());
          packages.add(new ImageUtilsPackage());
          packages.add(new MBLocationPackage());
          packages.add(new SharedPrefsPackage());
          packages.add(new MBRCT_SettingsManagerPackage());
          packages.add(new MBRCT_MonetaryTokenizationFormPackage());
          packages.add(new MBRCT_TorvizoTokenizationFormPackage());
          packages.add(new iBeaconManagerPackage());
          return packages;
        }

        @Override
        protected String getJSMainModuleName() {
          return "index.android";
        }

        @Override
        public boolean getUseDeveloperSupport() {
          return false;
        }
      };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }


  @Override
  public void onCreate() {
    super.onCreate();
    SoLoader.init(this, /* native exopackage */ false);
    initializeFlipper(this, getReactNativeHost().getReactInstanceManager());

    // setup BLE beacon service
    Log.d(LOG_TAG, "onCreate");
    // Returns -1 when there is no adapter, so devices without Bluetooth take the else branch.
    int state = this.getBluetoothState();

    // if bluetooth is on, then initialize background beacon scanning
    if (state == BluetoothAdapter.STATE_ON) {

        Log.d(LOG_TAG, "BLUE_TOOTH_STATE_ON");
        this.backgroundPowerSaver = new BackgroundPowerSaver(this);

      BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this);
      beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(IBeaconLayout));
      // Background gap between scans is 1000*60*15 = 900000 ms (15 minutes) on Android O and
      // later, and 1000*30 = 30000 ms before; the foreground gap is 10000 ms.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        beaconManager.setBackgroundBetweenScanPeriod(1000 * 60 * 15);
      } else {
        beaconManager.setBackgroundBetweenScanPeriod(1000 * 30);
      }
      beaconManager.setForegroundBetweenScanPeriod(1000 * 10);
      // Creating the bootstrap starts monitoring the region and routes enter, exit and state
      // callbacks to this object.
      this.regionBootstrap = new RegionBootstrap(this, this.region);
      // Connecting the service leads to onBeaconServiceConnect, which must add the range notifier
      // before didRangeBeaconsInRegion can be called.
      beaconManager.bind(this);
    } else {

        Log.d(LOG_TAG, "BLUE_TOOTH_STATE_OFF");
    }
  }

  /**
   * gets the state of bluetooth
   * @return the adapter state, or -1 if there is no bluetooth adapter
   */
  private int getBluetoothState(){
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter == null) {
        return -1;
    }
    return adapter.getState();
  }


  @Override
  public void didEnterRegion(Region region) {
    Log.d(LOG_TAG, "didEnterRegion");
  }

  @Override
  public void didExitRegion(Region region) {
    Log.d(LOG_TAG, "didExitRegion");
    scheduleDidExitRegionJob();
  }

  @Override
  public void didDetermineStateForRegion(int state, Region region) {
    Log.d(LOG_TAG, "didDetermineStateForRegion");
    BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this);
    int count = beaconManager.getRangingNotifiers().size();

    Log.d(LOG_TAG, "didDetermineStatForRegion w/"+count+" rangeNotifiers");
    try {
      if (state == INSIDE) {
        Log.d(LOG_TAG, "Inside region, starting ranging service...");
        // Keeps a repeated INSIDE report from starting ranging twice for the same region.
        if (!beaconManager.getRangedRegions().contains(region)) {
          beaconManager.startRangingBeaconsInRegion(region);

        }
      } else {
        if (state == OUTSIDE) {
          Log.d(LOG_TAG, "Outside region, stopping ranging service...");
          // Checks the whole ranged set, not this region, before stopping.
          if (!beaconManager.getRangedRegions().isEmpty()) {
            beaconManager.stopRangingBeaconsInRegion(region);
          }
        }
      }
    } catch (RemoteException e) {
      e.printStackTrace();
      Log.d(LOG_TAG, "didDetermineStateForRegion error: " + e.getMessage());
    }
  }

  @Override
  public void onBeaconServiceConnect() {
    Log.d(LOG_TAG, "onBeaconServiceConnect");
    BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this);
    beaconManager.addRangeNotifier(this);
  }

  @Override
  public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
    Log.d(LOG_TAG,"didRangeBeaconsInRegion beacons" + beacons.toString());
    Log.d(LOG_TAG,"didRangeBeaconsInRegion Region" + region.toString());

    // An empty result returns before scheduling, so any pending ranging job keeps its earlier
    // payload.
    if (beacons.isEmpty()) {
        Log.d(LOG_TAG, "didRangeBeacons with no beacons");
        return;
    }
    Log.d(LOG_TAG, "didRangeBeacons with " + beacons.size() + " beacons");
    JSONArray beaconArray = new JSONArray();
    for (Beacon beacon : beacons) {

      Log.d(LOG_TAG, "Beacon " + beacon.getId2());
      JSONObject beaconObj = new JSONObject();
      // Every value is stored as a string, e.g. proximity 2 becomes "2". A JSONException leaves
      // the object partly filled, and it is still appended.
      try {
           int proximity = BeaconUtils.getProximity(beacon.getDistance());
          beaconObj.put("uuid", beacon.getId1().toString());
          beaconObj.put("proximity", Integer.toString(proximity));
          beaconObj.put("proximityString", BeaconUtils.getProximityString(proximity));
          beaconObj.put("major", beacon.getId2().toString());
          beaconObj.put("minor", beacon.getId3().toString());
          beaconObj.put("accuracy", Double.toString(BeaconUtils.calculateAccuracy(beacon.getTxPower(), beacon.getRssi())));

      } catch (JSONException e) {
          Log.d(LOG_TAG, "JSONException:" + e);
      }
      beaconArray.put(beaconObj);
    }
    PersistableBundle bundle = new PersistableBundle();
    // The array travels as one JSON string because PersistableBundle cannot hold JSON objects.
    bundle.putString("beacons", beaconArray.toString());
    scheduleDidRangeBeaconsJob(bundle);
  }

  /**
   * schedule the jobScheduler to execute {@link HeadlessJobService} for didRangeBeacons
   * @param bundle the ranged beacons, passed on to the job
   */
  private void scheduleDidRangeBeaconsJob(PersistableBundle bundle) {
    Log.d(LOG_TAG, "StartBeaconJSTask" + bundle);

    JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
    // taskKey tells HeadlessJobService which task to run; the payload is nested under "bundle".
    PersistableBundle mainBundle = new PersistableBundle();
    mainBundle.putString("taskKey", "didRangeBeacons");
    mainBundle.putPersistableBundle("bundle", bundle);

    JobInfo.Builder jobBuilder =
        new JobInfo.Builder(BEACON_JOB_ID, new ComponentName(this, HeadlessJobService.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
            .setOverrideDeadline(0)

            .setRequiresDeviceIdle(false)
            .setRequiresCharging(false)
            .setExtras(mainBundle);

    // If the scheduler service is unavailable, the results are only logged and then dropped.
    if (jobScheduler != null) {
        Log.d(LOG_TAG, "startBeaconJsTask Scheduling job...");
        jobScheduler.schedule(jobBuilder.build());
    }

  }

  /**
   * schedule the jobScheduler to execute {@link HeadlessJobService} for didExitRegion
   */
  private void scheduleDidExitRegionJob() {

      PersistableBundle mainBundle = new PersistableBundle();
      mainBundle.putString("taskKey", "didExitRegion");
      // An empty payload keeps the same taskKey plus bundle shape as the ranging job.
      PersistableBundle bundle = new PersistableBundle();
      mainBundle.putPersistableBundle("bundle", bundle);

    JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);

    JobInfo.Builder jobBuilder =
        new JobInfo.Builder(DID_EXIT_JOB_ID, new ComponentName(this, HeadlessJobService.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
            .setOverrideDeadline(0)
            .setRequiresDeviceIdle(false)
            .setRequiresCharging(false)
            .setExtras(mainBundle);
    if (jobScheduler != null) {
        Log.d(LOG_TAG, "didExitRegion Scheduling job...");
        jobScheduler.schedule(jobBuilder.build());
    }
  }

  /**
   * Flipper is not initialized in this build.
   */
  private static void initializeFlipper(
      Context context, ReactInstanceManager reactInstanceManager) {
  }
}
