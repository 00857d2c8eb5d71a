/*
 * Drives the app's native modules through the recording JS bridge under Robolectric. A test calls
 * a module method as JS would and reads the promise it gets back, or reads the events that native
 * code emitted to JS by name, or renders a view with props. Platform services are first set up
 * through Robolectric shadows, so each assertion ties a device state to the value JS receives.
 * Each test gets a fresh application and a started MainActivity from the setup method. Some tests
 * also pause, resume or swap the host activity to reach lifecycle paths.
 */
package com.daltario;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JavaScript;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeviceModulesTest {
    private MainApplication app;
    /**
     * The controller is kept so the scanner test can pause and resume the activity.
     */
    private ActivityController<MainActivity> activity;
    private ReactInstanceManager manager;
    /**
     * This is the bridge object that records every call and event crossing to JS.
     */
    private JavaScript js;

    @Before
    public void start() {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        manager = app.getReactNativeHost().getReactInstanceManager();
        js = manager.getJavaScript();
    }

    /**
     * Calls a module method and requires that the promise has already settled and has no error. A
     * module that rejects, or resolves only later, fails here and does not just return null.
     */
    private Object resolved(String module, String method, Object... args) throws Exception {
        JavaScript.JsPromise promise = js.call(module, method, args);
        assertTrue(promise.settled);
        assertNull(promise.error);
        return promise.value;
    }

    /**
     * Event payloads arrive as WritableMap and are turned into plain maps for lookups.
     */
    private static Map<String, Object> map(Object data) {
        return ((WritableMap) data).toHashMap();
    }

    @Test
    public void deviceUtilsResolveTheDeviceState() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setBrand("Bolt");
        ShadowBuild.setModel("X1");
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("02:00:00:aa:bb:cc");
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] {(byte) 192, (byte) 168, 1, 23}));
        shadowOf(info).setSSID("Cafe");
        // The Wi-Fi manager must hold this info before any module call, because the MAC, IP and
        // SSID calls all read it.
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        String module = "MBRCT_DeviceUtils";
        assertEquals("a1b2c3", resolved(module, "getDeviceId"));
        assertEquals("en-US", resolved(module, "getDeviceLocale"));
        assertEquals("02:00:00:aa:bb:cc", resolved(module, "getMacAddress"));
        assertEquals("192.168.1.23", resolved(module, "getIPAddress"));
        assertEquals("Acme/Bolt/X1", resolved(module, "getHardware"));
        assertEquals("8.61", resolved(module, "getBundleVersion"));

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // When Wi-Fi is disconnected, the call resolves to null rather than rejecting.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertNull(resolved(module, "getConnectedWifi"));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The expected SSID keeps its quotes, as the platform reports it.
        assertEquals("\"Cafe\"", resolved(module, "getConnectedWifi"));
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void locationManagerReportsProvidersLiveFixesAndTheLastKnownFallback() throws Exception {
        String module = "MBLocationManager";
        LocationManager locations = app.getSystemService(LocationManager.class);
        // GPS is on and the network provider is off, so the two status calls can be told apart.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals("Enabled", resolved(module, "getGpsStatus"));
        assertEquals("Disabled", resolved(module, "getNetworkStatus"));
        // Without the fine location permission, the status is "Denied". Once it is granted, the
        // same call reports the permission name.
        assertEquals("Denied", resolved(module, "getAuthorizationStatus"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("AccessFineLocation", resolved(module, "getAuthorizationStatus"));
        // The event names are read from the module's constants, the same map JS reads.
        Map<?, ?> events = (Map<?, ?>) manager.getCurrentReactContext().getNativeModule(MBLocationManager.class)
                .getConstants().get("EVENTS");
        assertEquals("locationUpdated", events.get("LOCATION_UPDATED"));

        // Starting updates emits both provider statuses at once, before any fix arrives.
        js.call(module, "startUpdatingLocation");
        assertEquals("Enabled", js.calls("gpsStatusChanged").get(0).data);
        assertEquals("Disabled", js.calls("networkStatusChanged").get(0).data);
        shadowOf(locations).simulateLocation(fix(41.88, -87.63));
        // The fix reaches JS only after the main looper runs, so the listener's delivery is posted
        // there.
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, Object> live = map(js.calls("locationUpdated").get(0).data);
        assertEquals(41.88, live.get("Lat"));
        assertEquals(false, live.get("isLastKnownLocation"));

        js.call(module, "stopUpdatingLocation");
        // This fix arrives while updates are stopped. No event is sent, but it becomes the last
        // known location.
        shadowOf(locations).simulateLocation(fix(40.71, -74.0));
        js.call(module, "startUpdatingLocation");
        // No new fix follows the restart. After the wait, the module falls back to the last known
        // fix. The test needs that wait to be shorter than 5.5 seconds.
        Thread.sleep(5500);
        shadowOf(Looper.getMainLooper()).idle();
        // There are two events in total: the live fix and the fallback. So the fix sent while
        // stopped was not delivered.
        assertEquals(2, js.calls("locationUpdated").size());
        Map<String, Object> lastKnown = map(js.calls("locationUpdated").get(1).data);
        assertEquals(40.71, lastKnown.get("Lat"));
        assertEquals(true, lastKnown.get("isLastKnownLocation"));
    }

    @Test
    public void scannerViewRunsTheCameraAndSendsADecodedBarcodeToJs() throws Exception {
        String module = "MBRCT_BarcodeScannerManager";
        // With no cameras and no permission, capture is not possible.
        assertEquals(false, resolved(module, "canCapture"));
        for (int facing : new int[] {Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        // Even with front and back cameras present, capture is still refused until the camera
        // permission is granted.
        assertEquals(false, resolved(module, "canCapture"));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(true, resolved(module, "canCapture"));

        Map<String, Object> props = new HashMap<>();
        props.put("cameraType", "front");
        props.put("flash", true);
        // The props pick the front camera and turn the flash on. This shows in the camera opened
        // and in its torch mode.
        BarcodeScannerView view = (BarcodeScannerView) js.render("MBRCT_BarcodeScannerView", props);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        // The view's first child keeps its Camera in a field named "camera", read here by
        // reflection. Renaming that field breaks these lookups.
        Camera camera = ReflectionHelpers.getField(view.getChildAt(0), "camera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        // Pausing the activity must release the camera. Resuming must open one again and start the
        // preview.
        activity.pause();
        assertTrue(shadowOf(camera).isReleased());
        activity.resume();
        camera = ReflectionHelpers.getField(view.getChildAt(0), "camera");
        assertTrue(shadowOf(camera).isPreviewing());

        BitMatrix code = new QRCodeWriter().encode("TABLE-12", BarcodeFormat.QR_CODE, 200, 200);
        // The buffer has the size of a 4:2:0 frame: 200×200 = 40000 luminance bytes, then 20000
        // chroma bytes that stay zero.
        byte[] frame = new byte[200 * 200 * 3 / 2];
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                // Only luminance is painted. A dark QR module is 0 and a light one is 255, with
                // rows laid out y * 200 + x.
                frame[y * 200 + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        Camera.Parameters parameters = camera.getParameters();
        // The preview size must match the painted frame, so the decoder reads the buffer as 200 by
        // 200.
        parameters.setPreviewSize(200, 200);
        camera.setParameters(parameters);
        shadowOf(camera).invokePreviewCallback(frame);
        // A successful decode releases the camera.
        assertTrue(shadowOf(camera).isReleased());
        // The result is sent as a "topChange" event aimed at the view's id. It carries the decoded
        // text and the format name.
        JavaScript.Call scan = js.calls("topChange").get(0);
        assertEquals(Integer.valueOf(view.getId()), scan.target);
        assertEquals("TABLE-12", map(scan.data).get("scan"));
        assertEquals("QR_CODE", map(scan.data).get("type"));

        // Starting capture for the view's id opens a new camera and starts its preview again.
        js.call(module, "startCaptureWithTag", view.getId(), true);
        Camera restarted = ReflectionHelpers.getField(view.getChildAt(0), "camera");
        assertNotSame(camera, restarted);
        assertTrue(shadowOf(restarted).isPreviewing());
    }

    @Test
    public void imageUtilsResolvesAnImageAsBase64AndRejectsABadUrlOrAnswer() throws Exception {
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, 3};
        // Port 0 lets the system pick a free port on the loopback address. The URL below then
        // reads the port that was actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/logo.png", exchange -> {
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/logo.png";
            String base64 = (String) resolved("ImageUtils", "fetchBase64ImageFromUrl", url);
            // The MIME decoder skips line breaks, so the check holds whether or not the module
            // wraps its Base64 output.
            assertArrayEquals(image, java.util.Base64.getMimeDecoder().decode(base64));
            // The server has no handler for the changed path, so it answers 404 and the promise
            // must reject.
            assertNotNull(js.call("ImageUtils", "fetchBase64ImageFromUrl", url.replace("logo", "missing")).error);
        } finally {
            server.stop(0);
        }
        // A string that is not a URL is also rejected. The server is already stopped here.
        assertNotNull(js.call("ImageUtils", "fetchBase64ImageFromUrl", "not a url").error);
    }

    @Test
    public void restartReloadsTheBundleOrRecreatesANonReactActivity() throws Exception {
        ReactContext first = manager.getCurrentReactContext();
        // With MainActivity as the host, Restart reloads the bundle. Once the looper has run,
        // there is a new React context, and JS has received the app start a second time.
        js.call("MBRCT_Restart", "Restart");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(first, manager.getCurrentReactContext());
        assertEquals(2, js.calls("DaltaRio").size());

        // A plain Activity becomes the host. Restart then keeps the React context and recreates
        // that activity instead, so the controller holds a new instance.
        ActivityController<Activity> plain = Robolectric.buildActivity(Activity.class).setup();
        Activity host = plain.get();
        manager.onHostResume(host);
        ReactContext second = manager.getCurrentReactContext();
        js.call("MBRCT_Restart", "Restart");
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(second, manager.getCurrentReactContext());
        assertNotSame(host, plain.get());

        // Once the host is destroyed, Restart has nothing to recreate, and the context stays the
        // same.
        manager.onHostDestroy(host);
        js.call("MBRCT_Restart", "Restart");
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(second, manager.getCurrentReactContext());
    }

    @Test
    public void settingsOpensTheAppDetailsAndChecksPlayServices() throws Exception {
        js.call("MBRCT_SettingsManager", "openSettings");
        Intent settings = shadowOf(app).getNextStartedActivity();
        // Settings opens this app's details screen, addressed by a "package:" URI.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.heartland.guest", settings.getDataString());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
        // Masking with the three flags checks that each is set and ignores any others.
        assertEquals(flags, settings.getFlags() & flags);

        // Play services are reported as missing in this environment. Asking for the dialog still
        // shows one.
        assertEquals(false, resolved("MBRCT_SettingsManager", "checkGooglePlayServices"));
        js.call("MBRCT_SettingsManager", "displayGooglePlayServicesDialog");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
