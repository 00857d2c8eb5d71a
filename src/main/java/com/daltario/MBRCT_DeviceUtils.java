/*
 * Exposes device and app details to React Native JS through promise methods: the device ID,
 * locale, Wi-Fi MAC and IP address, hardware names, connected SSID and app version name. Each
 * method reads one platform source through the stored React context and resolves the promise with
 * what it finds.
 */
package com.daltario;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.Locale;

public class MBRCT_DeviceUtils extends ReactContextBaseJavaModule {

    private ReactApplicationContext reactContext;

    public MBRCT_DeviceUtils(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @ReactMethod
    public void getDeviceId(Promise promise) {
        // Resolves the Settings.Secure ANDROID_ID string as the device identifier.
        promise.resolve(Settings.Secure.getString(reactContext.getContentResolver(),
                Settings.Secure.ANDROID_ID));
    }

    @ReactMethod
    public void getDeviceLocale(Promise promise)
    {
        // Reads the locale from the resources configuration of the React context.
        Locale locale = reactContext.getResources().getConfiguration().locale;

        // On API 21 and later the locale is formatted as a BCP 47 tag. Older versions build the
        // language and an optional country by hand: language en with country US gives en-US, and
        // with no country just en.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            promise.resolve(locale.toLanguageTag());
        } else {
            StringBuilder localeBuilder = new StringBuilder();
            localeBuilder.append(locale.getLanguage());
            String country = locale.getCountry();
            if (country != null && !country.isEmpty()) {
                localeBuilder.append("-").append(locale.getCountry());
            }

            promise.resolve(localeBuilder.toString());
        }
    }

    @ReactMethod
    public void getMacAddress(Promise promise) {
        WifiManager wifiManager = (WifiManager) reactContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Resolves whatever MAC string the connection info reports.
        promise.resolve(wifiInfo.getMacAddress());
    }

    @ReactMethod
    public void getIPAddress(Promise promise) {
        WifiManager wifiManager = (WifiManager) reactContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // The address arrives as an int, and Formatter.formatIpAddress turns it into dotted
        // notation.
        int ip = wifiInfo.getIpAddress();

        String ipString = Formatter.formatIpAddress(ip);
        promise.resolve(ipString);
    }

    @ReactMethod
    public void getHardware(Promise promise) {
        // Joins manufacturer, brand and model with slashes.
        promise.resolve(android.os.Build.MANUFACTURER + "/" + android.os.Build.BRAND + "/" + android.os.Build.MODEL);
    }

    @ReactMethod
    public void getConnectedWifi(Promise promise) {
        String ssid;

        WifiManager wifiManager = (WifiManager) reactContext.getSystemService(Context.WIFI_SERVICE);

        ConnectivityManager conMan = (ConnectivityManager) reactContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The Wi-Fi network's connection state gates the lookup; when Wi-Fi is not connected, the
        // SSID resolves to null.
        boolean isConnected = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();

        if (isConnected) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // An empty or missing SSID also resolves to null, so JS gets either the reported SSID
            // string or null.
            if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getSSID())) {
                ssid = wifiInfo.getSSID();
            } else {
                ssid = null;
            }
        } else {
            ssid = null;
        }

        promise.resolve(ssid);
    }

    @ReactMethod
    public void getBundleVersion(Promise promise) {
        try{
            // Looks up this app's own package for its versionName, and any failure in the lookup
            // rejects the promise.
            PackageInfo pInfo = reactContext.getPackageManager().getPackageInfo(reactContext.getPackageName(), 0);
            String version = pInfo.versionName;
            promise.resolve(version);

        } catch(Exception ex) {
            promise.reject(ex);
        }
    }

    @Override
    public String getName() {
        return "MBRCT_DeviceUtils";
    }
}
