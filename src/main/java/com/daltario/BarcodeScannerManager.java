/*
 * Gives React Native JavaScript two camera calls under the module name REACT_CLASS: canCapture
 * resolves a promise with whether a camera exists and the CAMERA permission is granted, and
 * startCaptureWithTag restarts the preview that BarcodeScannerView stored after its last
 * successful scan.
 */
package com.daltario;

import android.hardware.Camera;
import android.util.Log;

import androidx.core.content.PermissionChecker;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class BarcodeScannerManager extends ReactContextBaseJavaModule {
    public ReactApplicationContext reactContext;

    public static String REACT_CLASS = "MBRCT_BarcodeScannerManager";

    public BarcodeScannerManager(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }



    /**
     * Resolves whether the device has a camera and the camera permission is granted.
     */
    @ReactMethod
    public void canCapture(Promise promise) {
        Log.i("myTag", "canCapture");
        try {
            int numCameras = Camera.getNumberOfCameras();
            Log.i("myTag", "numCameras is " + numCameras);
            boolean hasPerm = true;
            Log.i("myTag", "hasPerm is " + hasPerm);

            int permission = PermissionChecker.checkSelfPermission(reactContext, android.Manifest.permission.CAMERA);
            Log.i("myTag", "permission is " + permission);
            Log.i("myTag", "PermissionChecker.permission granted is " + PermissionChecker.PERMISSION_GRANTED);
            Log.i("myTag", "permission = PermissionChecker.PERMISSION_GRANTED " + (permission == PermissionChecker.PERMISSION_GRANTED));
            // hasPerm is fixed at true, so the result rests on at least one camera and
            // checkSelfPermission returning PERMISSION_GRANTED; a device with two cameras and a
            // denied permission resolves false.
            boolean canCapture = numCameras > 0 && hasPerm && permission == PermissionChecker.PERMISSION_GRANTED;
            promise.resolve(canCapture);
        } catch (Exception e) {
            // Any exception from the camera or permission query rejects the promise instead of
            // resolving it.
            promise.reject(e);
        }
    }

    @ReactMethod
    public void startCaptureWithTag(int tag, boolean capturing){
        // The static preview is null until some view has decoded a barcode, so before that this
        // call does nothing; tag and capturing are not read.
        CameraPreview preview = BarcodeScannerView.getCameraPreview();
        if (preview != null)
        {
            preview.startCamera();
        }
    }
}
