// Stand-in for React Native's ViewManager: makes the views that JS renders.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class ViewManager<T extends View> {
    public abstract String getName();
}
