/*
 * Starts a React Native headless JS task from native code and reports when it completes. The
 * constructor looks up the app's ReactNativeHost and builds a task config. startTask then runs the
 * task on the current React context or, if there is none yet, waits for one to be created. When
 * the task finishes, onHeadlessJsTaskFinish detaches the listener and calls the completion
 * handler; finish only detaches the listener and does not signal completion.
 */
package com.daltario;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.util.Log;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.facebook.react.jstasks.HeadlessJsTaskContext;
import com.facebook.react.jstasks.HeadlessJsTaskEventListener;

public class HeadlessTask implements HeadlessJsTaskEventListener {

    private static String LOG_TAG = "HeadlessTask";
    private static String HEADLESS_TASK_NAME = "didRangeBeacons";

    /**
     * Created when the class loads, so it posts to the looper of the thread that first loads
     * HeadlessTask.
     */
    private static Handler mHandler = new Handler();

    private ReactNativeHost mReactNativeHost;
    private HeadlessJsTaskContext mActiveTaskContext;
    private HeadlessJobService.CompletionHandler completionHandler;

    public HeadlessTask(final String taskName, final PersistableBundle bundle, final Context context, final HeadlessJobService.CompletionHandler completionHandler) {
        try {
            mReactNativeHost = ((ReactApplication) context.getApplicationContext()).getReactNativeHost();
            this.completionHandler = completionHandler;
        } catch (AssertionError assertionError) {
            Log.e(LOG_TAG, "Failed to fetch ReactApplication.  Task ignored.");
            return;
        }

        // Converts the persistable extras into React arguments; 30000 ms is the task timeout, and
        // true lets the task run while the app is in the foreground.
        HeadlessJsTaskConfig config = new HeadlessJsTaskConfig(taskName, Arguments.fromBundle(new Bundle(bundle)), 30000, true);

        startTask(config);
    }

    public void finish() {
        Log.d(LOG_TAG, "finish: ");

        if ( mActiveTaskContext != null ) {
            mActiveTaskContext.removeTaskEventListener(this);
        }
    }

    @Override
    public void onHeadlessJsTaskStart(int taskId) {
        Log.d(LOG_TAG, "onHeadlessJsTaskStart: " + taskId);
    }

    @Override
    public void onHeadlessJsTaskFinish(int taskId) {
        Log.d(LOG_TAG, "onHeadlessJsTaskFinish: " + taskId);

        // Relies on invokeStartTask having run first, since that is where mActiveTaskContext is
        // set.
        mActiveTaskContext.removeTaskEventListener(this);
        completionHandler.finish();
    }

    protected void startTask(final HeadlessJsTaskConfig taskConfig) {
        // This throws unless called on the main thread, so the constructor must be called there
        // too.
        UiThreadUtil.assertOnUiThread();

        final ReactInstanceManager reactInstanceManager = mReactNativeHost.getReactInstanceManager();
        ReactContext reactContext = reactInstanceManager.getCurrentReactContext();

        if ( reactContext == null ) {
            reactInstanceManager.addReactInstanceEventListener(new ReactInstanceManager.ReactInstanceEventListener() {
                @Override
                public void onReactContextInitialized(final ReactContext reactContext) {
                    // Waits 500 ms after the context is ready before starting the task, and then
                    // removes this one-shot listener.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            invokeStartTask(reactContext, taskConfig);
                        }
                    }, 500);

                    reactInstanceManager.removeReactInstanceEventListener(this);
                }
            });

            // Starts creating the context only if nothing else has begun creating it.
            if ( !reactInstanceManager.hasStartedCreatingInitialContext() ) {
                reactInstanceManager.createReactContextInBackground();
            }
        } else {
            invokeStartTask(reactContext, taskConfig);
        }
    }

    private void invokeStartTask(ReactContext reactContext, final HeadlessJsTaskConfig taskConfig) {
        final HeadlessJsTaskContext headlessJsTaskContext = HeadlessJsTaskContext.getInstance(reactContext);
        // The listener is registered before the task starts, so the finish event is not missed.
        headlessJsTaskContext.addTaskEventListener(this);

        this.mActiveTaskContext = headlessJsTaskContext;

        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The task itself is started on the UI thread.
                headlessJsTaskContext.startTask(taskConfig);
            }
        });
    }
}
