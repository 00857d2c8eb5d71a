// Stand-in for React Native's ReactContext: holds the native modules, the current activity and the
// activity listeners; JS modules are proxies whose calls go to the JavaScript stand-in.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.facebook.react.uimanager.ViewManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ReactContext extends ContextWrapper {
    private final JavaScript mJavaScript;
    private final List<NativeModule> mNativeModules = new ArrayList<>();
    private final List<ViewManager> mViewManagers = new ArrayList<>();
    private final Set<ActivityEventListener> mActivityEventListeners = new CopyOnWriteArraySet<>();
    private final Set<LifecycleEventListener> mLifecycleEventListeners = new CopyOnWriteArraySet<>();
    /**
     * Held strongly here; React Native keeps the current activity through a WeakReference.
     */
    private @Nullable Activity mCurrentActivity;
    private boolean mResumed;

    public ReactContext(Context base, JavaScript javaScript) {
        super(base);
        mJavaScript = javaScript;
    }

    public JavaScript getJavaScript() {
        return mJavaScript;
    }

    public void addNativeModule(NativeModule module) {
        mNativeModules.add(module);
    }

    public List<NativeModule> getNativeModules() {
        return mNativeModules;
    }

    public void addViewManagers(List<ViewManager> viewManagers) {
        mViewManagers.addAll(viewManagers);
    }

    public List<ViewManager> getViewManagers() {
        return mViewManagers;
    }

    public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        for (NativeModule module : mNativeModules) {
            if (nativeModuleInterface.isInstance(module)) {
                return nativeModuleInterface.cast(module);
            }
        }
        return null;
    }

    public @Nullable NativeModule getNativeModule(String moduleName) {
        for (NativeModule module : mNativeModules) {
            if (module.getName().equals(moduleName)) {
                return module;
            }
        }
        return null;
    }

    public <T> T getJSModule(final Class<T> jsInterface) {
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String name = null;
                        Integer target = null;
                        for (Object arg : args) {
                            if (name == null && arg instanceof String) {
                                name = (String) arg;
                            } else if (target == null && arg instanceof Integer) {
                                target = (Integer) arg;
                            }
                        }
                        mJavaScript.receive(method.getName(), name, args[args.length - 1], target);
                        return null;
                    }
                }));
    }

    public @Nullable Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        mActivityEventListeners.add(listener);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // An exception from a listener propagates to the caller here and ends the loop, whereas
        // React Native catches it for each listener and passes it to its exception handler.
        for (ActivityEventListener listener : mActivityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /** A listener added while the host is resumed hears onHostResume at once. */
    public void addLifecycleEventListener(LifecycleEventListener listener) {
        // React Native runs this onHostResume through its UI queue thread; this stub calls it on
        // the caller's thread.
        mLifecycleEventListeners.add(listener);
        if (mResumed) {
            listener.onHostResume();
        }
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
        mResumed = true;
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostResume();
        }
    }

    public void onHostPause() {
        mResumed = false;
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostPause();
        }
    }

    public void onHostDestroy() {
        mCurrentActivity = null;
        mResumed = false;
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostDestroy();
        }
    }
}
