/*
 * Lets React Native JS open the tokenizer activity with a public key and receive its outcome as
 * events. showMonetary starts the activity under this module's own request code. The listener
 * registered in the constructor picks out results carrying that code and emits tokenReceived with
 * the token's fields or monetaryError with the error's message and code. getConstants publishes
 * the error codes as enum ordinals, the same numbers the error events carry.
 */
package com.daltario;

import android.app.Activity;
import android.content.Intent;

import co.torvizo.mobiletoken.TorvizoToken;
import co.torvizo.mobiletoken.TorvizoTokenizationError;
import co.torvizo.mobiletoken.TorvizoTokenizerActivity;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;
import java.util.Map;

public class MBRCT_MonetaryTokenizationForm extends ReactContextBaseJavaModule {
    private static final String LOG_TAG = "MBRCT_MonetaryTokenizationForm";
    /**
     * 19797 differs from the Torvizo form's 19796; both listeners see every result and filter on
     * this code.
     */
    private static final int MONETARY_TOKENIZER_REQUEST = 19797;

    private ReactApplicationContext reactContext;

    public MBRCT_MonetaryTokenizationForm(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // The listener is registered once here, so it is in place before showMonetary can start
        // the activity.
        reactContext.addActivityEventListener(monetaryActivityEventListener);
    }

    @Override
    public Map<String, Object> getConstants() {
        HashMap<String, Object> constants = new HashMap<>();

        HashMap<String, Integer> errorsMap = new HashMap<>();
        errorsMap.put("CONNECTION_ERROR", TorvizoTokenizationError.ErrorCodes.CONNECTION_ERROR.ordinal());
        errorsMap.put("AUTHENTICATION_ERROR", TorvizoTokenizationError.ErrorCodes.AUTHENTICATION_ERROR.ordinal());
        errorsMap.put("VALIDATION_ERROR", TorvizoTokenizationError.ErrorCodes.VALIDATION_ERROR.ordinal());
        errorsMap.put("UNKNOWN_ERROR", TorvizoTokenizationError.ErrorCodes.UNKNOWN_ERROR.ordinal());
        constants.put("ERRORS", errorsMap);

        return constants;
    }

    private void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
        // Emits through RCTDeviceEventEmitter, where JS subscribes by event name.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    private final ActivityEventListener monetaryActivityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data){
            if (requestCode == MONETARY_TOKENIZER_REQUEST) {
                // The tokenizer activity returns RESULT_SUCCESS (0) with a token and RESULT_ERROR
                // with an error. The system returns 0 with no data for an activity that ended
                // without a result.
                if (resultCode == TorvizoTokenizerActivity.RESULT_SUCCESS && data != null) {
                    // The token arrives as a Serializable extra under the key token.
                    TorvizoToken token = (TorvizoToken) data.getSerializableExtra("token");
                    // tokenToWriteableMap flattens the token into string fields for JS.
                    sendEvent(reactContext, "tokenReceived", tokenToWriteableMap(token));
                } else if (resultCode == TorvizoTokenizerActivity.RESULT_ERROR) {
                    // Other result codes produce no event.
                    TorvizoTokenizationError error = (TorvizoTokenizationError) data.getSerializableExtra("error");

                    // errorCode is the enum ordinal, matching the numbers published under ERRORS.
                    WritableMap map = Arguments.createMap();
                    map.putString("errorMessage", error.errorMessage);
                    map.putInt("errorCode", error.errorCode.ordinal());
                    // Uses the same event names as the Torvizo form, so one JS handler receives
                    // results from both.
                    sendEvent(reactContext, "monetaryError", map);
                }
            }
        }
    };

    /**
     * Copies the five token fields into a JS map under capitalized keys, passing the values
     * through unchanged.
     */
    public WritableMap tokenToWriteableMap(TorvizoToken token) {
        WritableMap map = Arguments.createMap();
        map.putString("Token", token.token);
        map.putString("Brand", token.brand);
        map.putString("ExpirationMonth", token.expirationMonth);
        map.putString("ExpirationYear", token.expirationYear);
        map.putString("Last4", token.last4);
        return map;
    }

    @ReactMethod
    public void showMonetary(String publicKey) {
        Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) {
            // No activity can start the tokenizer; JS hears an error instead of waiting.
            WritableMap map = Arguments.createMap();
            map.putString("errorMessage", "No activity to show the tokenizer.");
            map.putInt("errorCode", TorvizoTokenizationError.ErrorCodes.UNKNOWN_ERROR.ordinal());
            sendEvent(reactContext, "monetaryError", map);
            return;
        }
        // The public key reaches the tokenizer activity as the publicKey extra.
        Intent intent = new Intent(reactContext.getApplicationContext(), TorvizoTokenizerActivity.class);
        intent.putExtra("publicKey", publicKey);
        // The outcome returns through the React context to the listener registered in the
        // constructor, tagged with this module's request code.
        currentActivity.startActivityForResult(intent, MONETARY_TOKENIZER_REQUEST);
    }

    @Override
    public String getName() {
        // JS uses this name to find the module among the native modules.
        return "MBRCT_MonetaryTokenizationForm";
    }
}
