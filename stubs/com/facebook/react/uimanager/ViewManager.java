// Stand-in for React Native's ViewManager: makes the views that JS renders and sets their props
// through the @ReactProp setters.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public abstract class ViewManager<T extends View> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public T createView(ThemedReactContext reactContext) {
        // React Native's createView also calls addEventEmitters on the new view, but here the bare
        // instance is returned.
        return createViewInstance(reactContext);
    }

    public void updateProperties(T view, Map<String, Object> props)
            throws InvocationTargetException, IllegalAccessException {
        for (Method method : getClass().getMethods()) {
            ReactProp prop = method.getAnnotation(ReactProp.class);
            if (prop != null && props.containsKey(prop.name())) {
                method.invoke(this, view, props.get(prop.name()));
            }
        }
    }
}
