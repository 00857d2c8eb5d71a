package com.daltario;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JavaScript;
import com.facebook.react.bridge.NativeModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: the app's start (README). Robolectric creates MainApplication from the manifest and
 * launches MainActivity; this prints what JS received and every native module by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).setup();
        ReactInstanceManager manager = app.getReactNativeHost().getReactInstanceManager();
        for (JavaScript.Call call : manager.getJavaScript().getCalls()) {
            System.out.println("JS received: " + call);
        }
        for (NativeModule module : manager.getCurrentReactContext().getNativeModules()) {
            System.out.println("module: " + module.getName());
        }
    }
}
