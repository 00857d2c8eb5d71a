package com.daltario;

import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

import javax.annotation.Nullable;

public class MainActivity extends ReactActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set the splash theme BEFORE onCreate.
        setTheme(R.style.SplashTheme);
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "DaltaRio";
    }

    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        return new ReactActivityDelegate(this, getMainComponentName()) {
            @Nullable
            @Override
            protected Bundle getLaunchOptions() {
                Bundle initialProps = new Bundle();
                // These props reach the root JS component on launch, so JS can read flavor
                // "Lakeshore" before anything renders.
                initialProps.putString("flavor", "Lakeshore");
                return initialProps;
            }
        };
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        // Back at the root sends the whole task to the background instead of finishing the
        // activity, so the loaded React instance survives.
        moveTaskToBack(true);
    }
}
