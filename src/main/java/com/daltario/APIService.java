/*
 * Handles one background "enter" request at a time: onHandleIntent reads beacon and user values
 * from the intent extras, didEnter posts them as a JSON object over HTTPS, and the reply decides
 * whether anything follows. When the reply's error field reads "null" and its payload holds a
 * non-empty msg, that text is broadcast to BeaconReceiver with the API_RESULT action.
 * onHandleIntent runs on the IntentService worker thread, so the blocking network call stays off
 * the main thread. didEnter yields the parsed reply only for status 200 or 201, and null for any
 * other status or caught failure, which onHandleIntent treats the same as an empty message.
 */
package com.daltario;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class APIService extends IntentService {

    private static final String LOG_TAG = "APIService";

    /**
     * The only action onHandleIntent acts on; intents with any other action fall to the default
     * case and are dropped.
     */
    public static final String POST_ENTER = "com.mobilebytes.lighthouse.httppostservice.postEnter";

    public APIService() {
        super("APIService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(LOG_TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d(LOG_TAG, "onStartCommand");
        // The super call is still required because it queues the intent for onHandleIntent;
        // returning START_STICKY replaces the value IntentService would return, so the system may
        // recreate the service after its process is killed.
        return Service.START_STICKY;
    }



    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestory");
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // The action must be non-null, because a switch on a null String throws before any
            // case is tested.
            final String action = intent.getAction();
            switch (action) {

                case POST_ENTER:
                    Bundle bundle = intent.getExtras();
                    String proxId = bundle.getString("proxId");
                    String maj = bundle.getString("maj");
                    String min = bundle.getString("min");
                    String prox = bundle.getString("prox");
                    String acc = bundle.getString("acc");
                    String deviceId = bundle.getString("deviceId");
                    String id = bundle.getString("id");
                    String token = bundle.getString("token");
                    String phone = bundle.getString("phone");

                    // Each extra is passed as read; getString yields null for a missing key, and
                    // proxId must be present because didEnter upper-cases it.
                    JSONObject jsonObj = didEnter(id, deviceId, phone, token, proxId, maj, min, prox, acc);

                    String msg = "";
                    // optString turns a JSON null into the text "null", so a reply such as
                    // {"error":null,"payload":{"msg":"Hi"}} counts as success, while a missing
                    // error key gives "" and does not.
                    if (jsonObj != null && jsonObj.optString("error").equals("null")) {
                        JSONObject payload = jsonObj.optJSONObject("payload");
                        if (payload != null) {
                            msg = payload.optString("msg", "");
                        }
                    }

                    // A failed call, a missing payload or an empty msg all leave msg as "" and
                    // send nothing.
                    if (!msg.equals("")) {
                        Intent msgIntent = new Intent(getApplicationContext(), BeaconReceiver.class);
                        msgIntent.setAction(BeaconReceiver.API_RESULT);
                        msgIntent.putExtra("msg", msg);

                        sendBroadcast(msgIntent);
                    }

                    break;
                default:
                    break;
            }
        }
    }



    /**
     * Builds one POST request, writes the JSON body, then reads and parses the body only on status
     * 200 or 201; every other path ends at the final return null.
     */
    public JSONObject didEnter(String id, String deviceId, String phone, String token,
               String proxId, String maj, String min,
               String prox, String acc) {

        HttpURLConnection connection = null;
        try {
            URL url = new URL("https://beacon-api.example/dev/beacon");
            connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("POST");
            Map<String, String> header = new HashMap<>();

            header.put("Accept", "application/json");
            header.put("Content-Type", "application/json");

            // Accept and Content-Type are sent as request headers of their own.
            for (Map.Entry<String, String> entry : header.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }

            // The body always carries action "ENTER" alongside the caller's values; proxId is
            // upper-cased here, so it must be non-null.
            Map<String, String> body = new HashMap<>();
            body.put("id", id);
            body.put("deviceId", deviceId);
            body.put("phone", phone);
            body.put("token",token);
            body.put("action", "ENTER");

            body.put("proxId", proxId.toUpperCase());
            body.put("maj", maj);
            body.put("min", min);

            body.put("prox",prox);
            body.put("acc",acc);


            JSONObject jsonParam = new JSONObject(body);

            connection.setUseCaches(false);
            connection.setDoInput(true);
            // setDoOutput(true) is what allows getOutputStream below to send a request body.
            connection.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            // writeBytes keeps only the low eight bits of each char, so the body matches the JSON
            // text exactly only for characters below 256.
            wr.writeBytes(jsonParam.toString());
            wr.flush();
            wr.close();

            // Opening the output stream already started the request, so connect is ignored here;
            // getResponseCode then waits for the status line.
            connection.connect();
            int status = connection.getResponseCode();

            // Statuses other than 200 and 201 leave the switch without reading the body and reach
            // return null.
            switch (status) {
                case 200:
                case 201:
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        // Each line regains a trailing newline; a body of {"payload":{"msg":"Hi"}}
                        // becomes the same text plus "\n", which the JSON parser accepts.
                        sb.append(line+"\n");
                    }
                    br.close();
                    Log.d(LOG_TAG, "Received String : "+ sb.toString());

                    return new JSONObject(sb.toString());
            }


        } catch (MalformedURLException ex) {
            Log.d(LOG_TAG, "didEnter MalformedURLException");
            ex.printStackTrace();
        } catch (IOException ex) {
            Log.d(LOG_TAG, "didEnter IOException");
            ex.printStackTrace();
        } catch (JSONException e) {
            Log.d(LOG_TAG, "JSON exception"+ e.toString());
            e.printStackTrace();
        } finally {
            // Runs on every path, including after the return above, whose value is computed before
            // the connection is closed.
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception ex2) {
                    Log.d(LOG_TAG, "Error in http connection" + ex2.toString());
                    ex2.printStackTrace();
                }
            }
        }

        // Reached for unhandled statuses and for each caught exception.
        return null;
    }

}
