package com.daltario;

import android.content.Context;
import android.view.WindowManager;

public class DisplayUtils {
    /**
     * Rotation of the default display, one of the Surface.ROTATION_* values.
     */
    public static int getScreenOrientation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getRotation();
    }
}
