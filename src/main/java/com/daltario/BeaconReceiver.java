/*
 * Handles two broadcasts. On DID_ENTER it adds the stored id, phone and token, plus the device's
 * ANDROID_ID, to the incoming extras and starts APIService with the POST_ENTER action. On
 * API_RESULT it posts a notification showing the returned msg, which opens MainActivity, with a
 * small icon chosen by SDK level and a title chosen by build flavor.
 */
package com.daltario;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class BeaconReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "BeaconReceiver";
    public static final String DID_ENTER = "com.mobilebytes.lighthouse.intent.action.DID_ENTER";
    public static final String API_RESULT = "com.mobilebytes.lighthouse.intent.action.API_RESULT";

    @Override
    public void onReceive(Context context, Intent intent) {

        switch (intent.getAction()) {
            case DID_ENTER:
                Log.d(LOG_TAG, "DID_ENTER, sending data to API posting service");

                Intent apiServiceIntent = new Intent(context, APIService.class);
                // The incoming extras are reused as the outgoing payload, so a DID_ENTER sender
                // must attach extras for the puts below to have a target.
                Bundle data = intent.getExtras();

                apiServiceIntent.setAction(APIService.POST_ENTER);

                // GET DEVICE ID
                SharedPreferences settings = context.getSharedPreferences(SharedPrefsManager.PREFS_NAME, Context.MODE_PRIVATE);

                String deviceId = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                String id = settings.getString(SharedPrefsManager.ID, "");
                String phone = settings.getString(SharedPrefsManager.PHONE, "");
                String token = settings.getString(SharedPrefsManager.TOKEN, "");

                // A missing preference reads as the empty default, so if any of the four values is
                // empty the enter event is dropped with no request and no log.
                if (!deviceId.isEmpty() && !id.isEmpty() && !phone.isEmpty() && !token.isEmpty()) {
                    data.putString("deviceId", deviceId);
                    data.putString("id", id);
                    data.putString("phone", phone);
                    data.putString("token", token);

                    apiServiceIntent.putExtras(data);

                    context.startService(apiServiceIntent);
                }

                break;
            case API_RESULT:
                Log.d(LOG_TAG, "API RESULT, send notification");
                String msg = intent.getStringExtra("msg");
                // Always empty here, so createNotification never loads a large icon for API
                // results.
                String img_url = "";
                createNotification(context,msg, img_url);
                break;
            default:
                // Do Nothing
        }
    }

    public void createNotification(Context context, String msg, String img_url) {
        // A null or empty message posts nothing.
        if (msg == null || msg.equals("")) {
            return;
        }
        Bitmap largeIcon = null;

        // The URL acts only as a switch: a non-empty value loads the bundled app icon and does not
        // fetch anything from the URL.
        if (!img_url.isEmpty()) {
            largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.app_icon);
        }

        Intent mainActivityIntent = new Intent(context, MainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP reuses a MainActivity already at the top of its task
        // instead of stacking a new one.
        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainActivityIntent, 0);

        Notification notification = new NotificationCompat.Builder(context)
                .setLargeIcon(largeIcon)
                .setSmallIcon(getSmallIcon())
                .setTicker(msg)
                .setContentText(msg)
                .setContentTitle(getContentTitle())
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_HIGH)
                .setVisibility(Notification.VISIBILITY_PUBLIC)  // Makes notification show on lockscreen
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .build();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Because the id is fixed at 1, each new result replaces the previous notification instead
        // of adding another.
        manager.notify(1, notification);
    }

    private int getSmallIcon() {
        // From Lollipop on, the white small icon is used; earlier versions get the full app icon.
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        return  useWhiteIcon ? R.mipmap.mb_icon_white : R.mipmap.app_icon;
    }

    private String getContentTitle() {
        // The flavor is upper-cased before matching, so "Heartland" matches HEARTLAND; an unknown
        // flavor also falls back to the Heartland title.
        switch (BuildConfig.FLAVOR.toUpperCase()) {
            case "MOBILEBYTES" : return "MobileBytes";
            case "HEARTLAND"   : return "Heartland";
            case "GLOBAL"      : return "Global";
            default            : return "Heartland";
        }
    }
}
