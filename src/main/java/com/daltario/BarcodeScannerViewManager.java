package com.daltario;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

/**
 * Makes the BarcodeScannerView that JS renders. Its camera runs while the host activity is in
 * front, and the cameraType ("front" or "back") and flash props reach the view.
 */
public class BarcodeScannerViewManager extends SimpleViewManager<BarcodeScannerView> {
    public static final String REACT_CLASS = "MBRCT_BarcodeScannerView";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected BarcodeScannerView createViewInstance(ThemedReactContext reactContext) {
        final BarcodeScannerView view = new BarcodeScannerView(reactContext);
        reactContext.addLifecycleEventListener(new LifecycleEventListener() {
            @Override
            public void onHostResume() {
                view.onResume();
            }

            @Override
            public void onHostPause() {
                view.onPause();
            }

            @Override
            public void onHostDestroy() {
            }
        });
        return view;
    }

    @ReactProp(name = "cameraType")
    public void setCameraType(BarcodeScannerView view, String type) {
        view.setCameraType(type);
    }

    @ReactProp(name = "flash")
    public void setFlash(BarcodeScannerView view, boolean flash) {
        view.setFlash(flash);
    }
}
