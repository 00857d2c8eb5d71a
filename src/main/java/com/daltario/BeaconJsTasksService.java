/*
 * Runs a headless React Native JavaScript task: startBeaconJsTask packs a task key and a bundle
 * into an intent for this service, and getTaskConfig turns them back into a task configuration.
 */
package com.daltario;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public class BeaconJsTasksService extends HeadlessJsTaskService {

    private static final String LOG_TAG = "BeaconTaskService";

    @Override
    protected @Nullable HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        Log.d(LOG_TAG, "getTaskConfig");
        String taskKey = intent.getStringExtra("taskKey");
        Bundle extras = intent.getBundleExtra("data");

        // Without the "data" bundle this returns null and no task starts.
        if (extras != null) {
            // The task may run up to 3000 ms and is allowed to start while the app is in the
            // foreground.
            return new HeadlessJsTaskConfig(
                    taskKey,
                    Arguments.fromBundle(extras),
                    3000,
                    true
            );
        }
        return null;
    }

    public static void startBeaconJsTask(Context context, String taskKey, Bundle extras) {
        Intent intent = new Intent(context, BeaconJsTasksService.class);
        intent.putExtra("taskKey", taskKey);
        intent.putExtra("data", extras);
        context.startService(intent);
    }
}
