// Stand-in for React Native's ReactInstanceManager. There is no JavaScript engine here: a context
// is built at once with every package's modules, and calls that reach JS go to the JavaScript
// stand-in, which records them.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaScript;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactInstanceManager {

    public interface ReactInstanceEventListener {
        void onReactContextInitialized(ReactContext context);
    }

    private final Context mApplicationContext;
    private final List<ReactPackage> mPackages;
    private final String mJSBundleFile;
    private final String mJSMainModuleName;
    private final JavaScript mJavaScript = new JavaScript();
    private final List<ReactInstanceEventListener> mListeners = new CopyOnWriteArrayList<>();
    private ReactApplicationContext mCurrentReactContext;
    private boolean mHasStartedCreatingInitialContext;
    private Activity mCurrentActivity;
    private String mAppKey;
    private Bundle mAppProperties;

    ReactInstanceManager(Context applicationContext, List<ReactPackage> packages, String jsBundleFile,
                         String jsMainModuleName) {
        mApplicationContext = applicationContext;
        mPackages = packages;
        mJSBundleFile = jsBundleFile;
        mJSMainModuleName = jsMainModuleName;
    }

    public JavaScript getJavaScript() {
        return mJavaScript;
    }

    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
        mListeners.add(listener);
    }

    public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
        mListeners.remove(listener);
    }

    public boolean hasStartedCreatingInitialContext() {
        return mHasStartedCreatingInitialContext;
    }

    public void createReactContextInBackground() {
        if (!mHasStartedCreatingInitialContext) {
            mHasStartedCreatingInitialContext = true;
            createReactContext();
        }
    }

    /** Reloads the bundle into a fresh context; a running app is run again in it. */
    public void recreateReactContextInBackground() {
        // React Native asserts here that the initial context was already started; this stub skips
        // that check and sets the flag itself, so a first call also works.
        mHasStartedCreatingInitialContext = true;
        createReactContext();
    }

    private void createReactContext() {
        ReactApplicationContext context = new ReactApplicationContext(mApplicationContext, mJavaScript);
        for (ReactPackage reactPackage : mPackages) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                context.addNativeModule(module);
            }
            context.addViewManagers(reactPackage.createViewManagers(context));
        }
        ReactApplicationContext previous = mCurrentReactContext;
        mCurrentReactContext = context;
        if (previous != null) {
            previous.onHostDestroy();
        }
        mJavaScript.load(context, mJSBundleFile != null ? mJSBundleFile : mJSMainModuleName);
        if (mCurrentActivity != null) {
            context.onHostResume(mCurrentActivity);
        }
        if (mAppKey != null) {
            runApplication();
        }
        for (ReactInstanceEventListener listener : mListeners) {
            listener.onReactContextInitialized(context);
        }
    }

    /** What a ReactRootView does: runs the JS app once the context exists. */
    public void startApplication(String appKey, Bundle appProperties) {
        mAppKey = appKey;
        mAppProperties = appProperties;
        if (mCurrentReactContext == null) {
            createReactContextInBackground();
        } else {
            runApplication();
        }
    }

    private void runApplication() {
        mJavaScript.receive("runApplication", mAppKey,
                mAppProperties == null ? Arguments.createMap() : Arguments.fromBundle(mAppProperties), null);
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
        if (mCurrentReactContext != null) {
            mCurrentReactContext.onHostResume(activity);
        }
    }

    /**
     * The activity argument is ignored here, whereas React Native asserts that it is the current
     * activity before pausing.
     */
    public void onHostPause(Activity activity) {
        if (mCurrentReactContext != null) {
            mCurrentReactContext.onHostPause();
        }
    }

    public void onHostDestroy(Activity activity) {
        if (activity == mCurrentActivity) {
            mCurrentActivity = null;
            if (mCurrentReactContext != null) {
                mCurrentReactContext.onHostDestroy();
            }
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (mCurrentReactContext != null) {
            mCurrentReactContext.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /** JS hears hardwareBackPress; it registers no handler, so the default back action runs. */
    public void onBackPressed() {
        if (mCurrentReactContext != null) {
            mCurrentReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("hardwareBackPress", null);
        }
        if (mCurrentActivity instanceof ReactActivity) {
            ((ReactActivity) mCurrentActivity).invokeDefaultOnBackPressed();
        }
    }
}
