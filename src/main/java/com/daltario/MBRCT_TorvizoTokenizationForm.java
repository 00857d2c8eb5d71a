/*
 * showTorvizo launches the tokenizer activity with the given public key under the request code the
 * tokenizer library defines. The listener registered in the constructor matches results carrying
 * that code. It emits tokenReceived with the token's fields, or monetaryError with the error's
 * message and ordinal code. getConstants publishes the same ordinals so JS can interpret
 * errorCode.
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

/**
 * Opens the Torvizo tokenizer activity and relays its result to JS as a tokenReceived or
 * monetaryError event.
 */
public class MBRCT_TorvizoTokenizationForm extends ReactContextBaseJavaModule {
    private static final String LOG_TAG = "MBRCT_TorvizoTokenizationForm";
    /**
     * Taken from the tokenizer library, so this form's results are told apart from the monetary
     * form's by request code alone.
     */
    private static final int TOKENIZER_REQUEST = TorvizoTokenizerActivity.TORVIZO_TOKENIZER_REQUEST;

    private ReactApplicationContext reactContext;

    public MBRCT_TorvizoTokenizationForm(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // The listener is registered once here, so it is in place before showTorvizo can start the
        // activity.
        reactContext.addActivityEventListener(torvizoActivityEventListener);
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

    private final ActivityEventListener torvizoActivityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data){
            // Results carrying any other request code are skipped here and left to other
            // listeners.
            if (requestCode == TOKENIZER_REQUEST) {
                // The tokenizer activity returns RESULT_SUCCESS (0) with a token and RESULT_ERROR
                // with an error. The system returns 0 with no data for an activity that ended
                // without a result.
                if (resultCode == TorvizoTokenizerActivity.RESULT_SUCCESS && data != null) {
                    // The token arrives as a Serializable extra under the key token.
                    TorvizoToken token = (TorvizoToken) data.getSerializableExtra("token");
                    sendEvent(reactContext, "tokenReceived", tokenToWriteableMap(token));
                } else if (resultCode == TorvizoTokenizerActivity.RESULT_ERROR) {
                    // Any other result code is ignored and sends no event.
                    TorvizoTokenizationError error = (TorvizoTokenizationError) data.getSerializableExtra("error");

                    WritableMap map = Arguments.createMap();
                    map.putString("errorMessage", error.errorMessage);
                    // errorCode is the enum ordinal, matching the numbers published under ERRORS.
                    map.putInt("errorCode", error.errorCode.ordinal());
                    // The monetaryError name is shared with the monetary form, so one JS handler
                    // receives errors from either form.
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
    public void showTorvizo(String publicKey) {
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
        // The outcome returns to the listener registered in the constructor, tagged with
        // TOKENIZER_REQUEST.
        currentActivity.startActivityForResult(intent, TOKENIZER_REQUEST);
    }

    @Override
    public String getName() {
        // JS uses this name to find the module among the native modules.
        return "MBRCT_TorvizoTokenizationForm";
    }
}
