// Stand-in for the JavaScript side of React Native: there is no JS engine or bundle here. It keeps,
// in order, every call that reaches JS (the app run with its props, device events, view events,
// headless tasks, promise results) and logs each; and it calls @ReactMethod methods and renders
// native views as JS would.
package com.facebook.react.bridge;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class JavaScript {
    private static final String LOG_TAG = "ReactNativeJS";

    /** One call that reached JS: its kind (runApplication, emit, receiveEvent, ...), name and data. */
    public static final class Call {
        public final String kind;
        public final String name;
        public final Object data;
        public final Integer target;

        Call(String kind, String name, Object data, Integer target) {
            this.kind = kind;
            this.name = name;
            this.data = data;
            this.target = target;
        }

        @Override
        public String toString() {
            return kind + " " + name + (target == null ? "" : " #" + target) + " " + data;
        }
    }

    /** The promise JS hands to a @ReactMethod; its result reaches JS as a call too. */
    public final class JsPromise implements Promise {
        private final String mMethod;
        public boolean settled;
        public Object value;
        public Throwable error;

        JsPromise(String method) {
            mMethod = method;
        }

        @Override
        public void resolve(@Nullable Object result) {
            settled = true;
            value = result;
            receive("resolve", mMethod, result, null);
        }

        @Override
        public void reject(Throwable throwable) {
            settled = true;
            error = throwable;
            receive("reject", mMethod, throwable, null);
        }
    }

    private final List<Call> mCalls = new CopyOnWriteArrayList<>();
    private ReactContext mReactContext;
    private int mLastViewTag;

    public void load(ReactContext reactContext, String bundle) {
        mReactContext = reactContext;
        receive("loadBundle", bundle, null, null);
    }

    public void receive(String kind, String name, Object data, Integer target) {
        Call call = new Call(kind, name, data, target);
        mCalls.add(call);
        Log.i(LOG_TAG, call.toString());
    }

    public List<Call> getCalls() {
        return mCalls;
    }

    /** The calls that reached JS under this name (an event, task, app or module method). */
    public List<Call> calls(String name) {
        List<Call> found = new ArrayList<>();
        for (Call call : mCalls) {
            if (name.equals(call.name)) {
                found.add(call);
            }
        }
        return found;
    }

    /** Renders a native view by its view manager's name with these props; its tag is its id. */
    public View render(String viewName, Map<String, Object> props) throws Exception {
        for (ViewManager manager : mReactContext.getViewManagers()) {
            if (manager.getName().equals(viewName)) {
                Activity activity = mReactContext.getCurrentActivity();
                View view = manager.createView(new ThemedReactContext((ReactApplicationContext) mReactContext,
                        activity != null ? activity : mReactContext));
                view.setId(++mLastViewTag);
                manager.updateProperties(view, props);
                return view;
            }
        }
        throw new IllegalArgumentException("No view manager named " + viewName);
    }

    /** Calls a @ReactMethod of a module by its names, with a promise last where it takes one. */
    public JsPromise call(String moduleName, String methodName, Object... args) throws Exception {
        NativeModule module = mReactContext.getNativeModule(moduleName);
        JsPromise promise = new JsPromise(moduleName + "." + methodName);
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)) {
                Object[] all = args;
                if (method.getParameterTypes().length == args.length + 1) {
                    all = Arrays.copyOf(args, args.length + 1);
                    all[args.length] = promise;
                }
                method.invoke(module, all);
                return promise;
            }
        }
        throw new NoSuchMethodException(moduleName + "." + methodName);
    }
}
