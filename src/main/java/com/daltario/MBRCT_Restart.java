/*
 * Reloads the React Native app on JS request. When the current activity is a ReactActivity, it
 * finds the ReactInstanceManager by reflection and recreates the React context on the UI thread.
 * The manager is looked up first through the application's ReactNativeHost, and otherwise through
 * the activity's private field. Any failure along the way, or an activity that is not a
 * ReactActivity, falls back to recreating the activity itself.
 */
package com.daltario;

import android.app.Activity;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MBRCT_Restart extends ReactContextBaseJavaModule {

    /**
     * These class names are resolved at run time and used only through reflection.
     */
    private static final String REACT_APPLICATION_CLASS_NAME =
            "com.facebook.react.ReactApplication";
    private static final String REACT_NATIVE_HOST_CLASS_NAME =
            "com.facebook.react.ReactNativeHost";

    public MBRCT_Restart(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void Restart() {
        loadBundle();
    }

    private void loadBundle() {
        final Activity currentActivity = getCurrentActivity();
        // With no current activity the call does nothing.
        if (currentActivity == null) return;

        // Any other activity has no instance manager to reach, so it is simply recreated.
        if (!ReactActivity.class.isInstance(currentActivity)) {
            loadBundleLegacy(currentActivity);
            return;
        }

        ReactActivity reactActivity = (ReactActivity) currentActivity;

        ReactInstanceManager _reactInstanceManager = null;

        try {
            try {
                // Obtain the instance manager through the application's ReactNativeHost
                Object application = ReactActivity.class.getMethod("getApplication").invoke(reactActivity);
                // tryGetClass returns null for a missing class. The exception from calling
                // getMethod on null lands in the catch below, the same as any other reflection
                // failure.
                Class applicationClass = tryGetClass(REACT_APPLICATION_CLASS_NAME);
                Object reactNativeHost = applicationClass.getMethod("getReactNativeHost").invoke(application);
                Class reactNativeHostClass = tryGetClass(REACT_NATIVE_HOST_CLASS_NAME);
                _reactInstanceManager = (ReactInstanceManager) reactNativeHostClass.getMethod("getReactInstanceManager").invoke(reactNativeHost);
            } catch (Exception e) {
                // Fall back to the activity's own instance manager field
                Field instanceManagerField = ReactActivity.class.getDeclaredField("mReactInstanceManager");
                instanceManagerField.setAccessible(true); // Make a private field accessible
                // If this field lookup also fails, the outer catch recreates the activity.
                _reactInstanceManager = (ReactInstanceManager) instanceManagerField.get(reactActivity);
            }

            final ReactInstanceManager reactInstanceManager = _reactInstanceManager;

            // The method is resolved before posting. A null manager or a missing method therefore
            // reaches the outer catch at once.
            final Method recreateMethod = reactInstanceManager.getClass().getMethod("recreateReactContextInBackground");
            // The recreate call runs on the UI thread. A failure there falls back from inside the
            // runnable, since the outer catch has already been left by then.
            reactActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        recreateMethod.invoke(reactInstanceManager);
                    } catch (Exception e) {
                        loadBundleLegacy(currentActivity);
                    }
                }
            });

        } catch (Exception e) {
            loadBundleLegacy(currentActivity);
        }
    }

    private void loadBundleLegacy(final Activity currentActivity) {
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread, like the reflective path.
                currentActivity.recreate();
            }
        });
    }

    private Class tryGetClass(String className) {
        try {
            // A class that cannot be found yields null instead of an exception.
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            return null;
        }
    }

    @Override
    public String getName() {
        // JS uses this name to find the module among the native modules.
        return "MBRCT_Restart";
    }

}
