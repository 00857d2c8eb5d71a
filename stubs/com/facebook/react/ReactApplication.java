// Stand-in for React Native's ReactApplication (the real runtime needs Android-only native
// libraries and a JavaScript engine): only the members this app calls.
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
