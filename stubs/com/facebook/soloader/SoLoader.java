// Stand-in for SoLoader: its real init needs the app's native library folder, which Robolectric
// has not, and no native library is loaded here.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    private static boolean sInitialized;

    public static void init(Context context, boolean nativeExopackage) {
        sInitialized = true;
    }

    public static boolean isInitialized() {
        return sInitialized;
    }
}
