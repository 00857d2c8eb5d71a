/*
 * Exposes fetchBase64ImageFromUrl to JavaScript as the native module ImageUtils. It downloads a
 * URL with HttpURLConnection and resolves the promise with the body as Base64 text, or rejects it
 * with the failure.
 */
package com.daltario;

import android.util.Base64;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageUtils extends ReactContextBaseJavaModule {
    private ReactApplicationContext reactContext;

    public ImageUtils(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @ReactMethod
    public void fetchBase64ImageFromUrl(final String imageUrl, final Promise promise) {
        try {
            byte[] imageBytes = null;
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setUseCaches(false);
                connection.connect();
                int responseCode=connection.getResponseCode();
                // Only status 200 counts as success; any other final code rejects with that code
                // in the message, for example "Unexpected response code 404".
                if(responseCode == 200) {
                    try {
                        InputStream stream = new BufferedInputStream(connection.getInputStream());
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Reads one byte at a time through the buffer until read returns -1 at end
                        // of stream, keeping the whole body in memory.
                        int data = stream.read();
                        while(data != -1){
                            baos.write(data);
                            data = stream.read();
                        }
                        baos.flush();
                        imageBytes = baos.toByteArray();
                        connection.disconnect();
                        stream.close();
                        baos.close();
                    } catch (IOException e) {
                        promise.reject(e);
                        return;
                    }
                    // Base64.DEFAULT output contains line breaks, so callers receive wrapped text.
                    promise.resolve(Base64.encodeToString(imageBytes, Base64.DEFAULT));
                } else {
                    promise.reject(new IOException("Unexpected response code " + responseCode));
                }
        } catch (Exception e) {
            // Catches everything else, such as a malformed URL or a failed connection, so each
            // path ends by settling the promise.
            promise.reject(e);
        }
    }

    @Override
    public String getName() {
        // The name JavaScript uses to look up this module.
        return "ImageUtils";
    }
}
