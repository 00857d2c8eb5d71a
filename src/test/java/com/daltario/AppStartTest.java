/*
 * Boots the app under Robolectric and checks what startup leaves behind. The React host has run
 * the JS app, can find every module in MODULES, and the activity has the splash theme. Beacon
 * setup happens only with Bluetooth on. The second test resets the beacon library and reruns
 * onCreate, so its checks see only what that call configures.
 */
package com.daltario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JavaScript;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.soloader.SoLoader;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Names under which the React context must find a native module; adding or renaming a module
     * means updating this list.
     */
    static final String[] MODULES = {"MBRCT_BarcodeScannerManager", "MBRCT_DeviceUtils", "MBRCT_Restart",
            "ImageUtils", "MBLocationManager", "SharedPrefsManager", "MBRCT_SettingsManager",
            "MBRCT_MonetaryTokenizationForm", "MBRCT_TorvizoTokenizationForm", "MBRCT_iBeaconManager"};

    @Test
    public void startRunsTheJsAppWithEveryModuleAndBackMovesTaskBack() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(SoLoader.isInitialized());
        ReactInstanceManager manager = app.getReactNativeHost().getReactInstanceManager();
        // The first call recorded for DaltaRio must be runApplication, with flavor Lakeshore in
        // its data.
        JavaScript.Call run = manager.getJavaScript().calls("DaltaRio").get(0);
        assertEquals("runApplication", run.kind);
        assertEquals("Lakeshore", ((WritableMap) run.data).toHashMap().get("flavor"));
        ReactContext context = manager.getCurrentReactContext();
        for (String name : MODULES) {
            // The assertion message is the module name, so a missing module is named in the
            // failure.
            assertNotNull(name, context.getNativeModule(name));
        }
        assertEquals(R.style.SplashTheme, activity.getThemeResId());

        // Back must move the task behind others rather than finish the activity.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void beaconsAreSetUpAtStartOnlyWithBluetoothOn() {
        BeaconJobsTest.resetBeaconLibrary();
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(app);
        // BLE is reported present, so only the Bluetooth state differs between the two halves.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The app started with Bluetooth off.
        assertTrue(beaconManager.getBeaconParsers().stream().noneMatch(p -> p.getLayout().startsWith("m:0-3=4c000215")));
        assertTrue(beaconManager.getMonitoredRegions().isEmpty());
        assertFalse(beaconManager.isBound(app));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        // With Bluetooth now on, onCreate runs again on the same application and must now
        // configure the library.
        app.onCreate();

        assertTrue(beaconManager.getBeaconParsers().stream().anyMatch(p -> p.getLayout().startsWith("m:0-3=4c000215")));
        // Scans are spaced 15 minutes apart in the background and 10 seconds apart in the
        // foreground.
        assertEquals(15 * 60 * 1000, beaconManager.getBackgroundBetweenScanPeriod());
        assertEquals(10 * 1000, beaconManager.getForegroundBetweenScanPeriod());
        // Only the first monitored region is read; it must be mbpos on the shared UUID.
        Region region = beaconManager.getMonitoredRegions().iterator().next();
        assertEquals("mbpos", region.getUniqueId());
        assertEquals("aa0c1a63-153f-4256-bc10-398508e2b590", region.getId1().toString());
        assertTrue(beaconManager.isBound(app));
        // The application must itself be a range notifier, so ranging passes reach it.
        assertTrue(beaconManager.getRangingNotifiers().contains(app));
    }
}
