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
 * With -Dcard=… -Dexpiry=MMYY -Dcvv=… -DpublicKey=…, JS first opens the tokenizer and the card is
 * typed on its keypad (the token API's stand-in must be running).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReactInstanceManager manager = app.getReactNativeHost().getReactInstanceManager();
        String card = System.getProperty("card");
        if (card != null) {
            TokenizationTest.tokenize(activity, manager.getJavaScript(), "MBRCT_TorvizoTokenizationForm", "showTorvizo",
                    System.getProperty("publicKey"),
                    card + "N" + System.getProperty("expiry") + "N" + System.getProperty("cvv") + "N");
        }
        for (JavaScript.Call call : manager.getJavaScript().getCalls()) {
            System.out.println("JS received: " + call);
        }
        for (NativeModule module : manager.getCurrentReactContext().getNativeModules()) {
            System.out.println("module: " + module.getName());
        }
    }
}
