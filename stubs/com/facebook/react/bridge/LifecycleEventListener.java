// Stand-in for React Native's LifecycleEventListener: told as the host activity resumes, pauses
// and is destroyed.
package com.facebook.react.bridge;

public interface LifecycleEventListener {
    void onHostResume();

    void onHostPause();

    void onHostDestroy();
}
