/*
 * Saves string key/value pairs from JavaScript into one private SharedPreferences file opened at
 * construction, and exports the standard key names as constants so JavaScript and native code
 * agree on keys.
 */
package com.daltario;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.HashMap;
import java.util.Map;

public class SharedPrefsManager extends ReactContextBaseJavaModule {
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;

    public static final String ID = "id";
    public static final String TOKEN = "token";
    public static final String PHONE = "phone";
    public static final String PREFS_NAME = "TablewavePrefs";

    @Override
    public Map<String, Object> getConstants() {
        // JavaScript sees these as ID, TOKEN and PHONE, mapping to "id", "token" and "phone".
        final Map<String, Object> constants = new HashMap<>();
        constants.put("ID", ID);
        constants.put("TOKEN", TOKEN);
        constants.put("PHONE", PHONE);
        return constants;
    }
    public SharedPrefsManager(ReactApplicationContext reactContext) {
        super(reactContext);
        this.settings = reactContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @ReactMethod
    public void saveKeyValPair(String key, String val) {
        // A new editor is made on each call; commit writes synchronously, but its boolean result
        // is ignored, so a failed write never reaches JavaScript.
        this.editor = this.settings.edit();
        this.editor.putString(key, val);
        this.editor.commit();
    }

    @Override
    public String getName() {
        return "SharedPrefsManager";
    }
}
