/*
 * Exposes three device-settings helpers to JavaScript under the module name from getName: opening
 * this app's system details screen, reporting whether Google Play services is usable, and showing
 * the repair dialog when it is not. Each call works independently from the stored application
 * context.
 */
package com.daltario;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class MBRCT_SettingsManager extends ReactContextBaseJavaModule {

    /**
     * Passed to the error dialog so the activity result it triggers can be matched to this
     * request.
     */
    private static final int GAPI_REQUEST_CODE = 2404;

    private ReactApplicationContext reactContext;

    public MBRCT_SettingsManager(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "MBRCT_SettingsManager";
    }

    @ReactMethod
    public void openSettings() {
        Intent settingsIntent = new Intent();
        settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The "package:" URI makes the details screen open on this app rather than on a settings
        // list.
        settingsIntent.setData(Uri.parse("package:" + reactContext.getPackageName()));
        // Required because startActivity is called on an application context, not on an Activity.
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);//dont keep the settings activity in the history stack
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);//remove from the recent apps
        reactContext.startActivity(settingsIntent);
    }

    @ReactMethod
    public void checkGooglePlayServices(Promise promise) {
        GoogleApiAvailability gAPI = GoogleApiAvailability.getInstance();
        int status = gAPI.isGooglePlayServicesAvailable(reactContext);
        // Resolves true only for SUCCESS; every other status, including user-fixable ones,
        // resolves false.
        promise.resolve(status==ConnectionResult.SUCCESS);
    }

    @ReactMethod
    public void displayGooglePlayServicesDialog() {
        GoogleApiAvailability gAPI = GoogleApiAvailability.getInstance();
        int status = gAPI.isGooglePlayServicesAvailable(reactContext);
        // Nothing is shown when services are available or when the error is not one the user can
        // fix.
        if (status != ConnectionResult.SUCCESS) {
            if(gAPI.isUserResolvableError(status)) {
                Dialog dlg = gAPI.getErrorDialog(this.reactContext.getCurrentActivity(), status, GAPI_REQUEST_CODE);
                dlg.show();
            }
        }
    }
}
