// Stand-in for React Native's generated PackageList: no package is autolinked here, so it hands
// back an empty list for the app to add its own packages to.
package com.facebook.react;

import java.util.ArrayList;

public class PackageList {
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>();
    }
}
