// Stand-in for React Native's HeadlessJsTaskContext: starts a task in JS (the JavaScript
// stand-in records it), tells its listeners, and finishes it when JS does or its timeout runs out.
package com.facebook.react.jstasks;

import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class HeadlessJsTaskContext {
    private static final Map<ReactContext, HeadlessJsTaskContext> INSTANCES = new WeakHashMap<>();

    private final ReactContext mReactContext;
    private final Set<HeadlessJsTaskEventListener> mListeners = new CopyOnWriteArraySet<>();
    private final Set<Integer> mActiveTasks = new CopyOnWriteArraySet<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mLastTaskId;

    private HeadlessJsTaskContext(ReactContext reactContext) {
        mReactContext = reactContext;
    }

    public static synchronized HeadlessJsTaskContext getInstance(ReactContext context) {
        HeadlessJsTaskContext instance = INSTANCES.get(context);
        if (instance == null) {
            instance = new HeadlessJsTaskContext(context);
            INSTANCES.put(context, instance);
        }
        return instance;
    }

    public void addTaskEventListener(HeadlessJsTaskEventListener listener) {
        mListeners.add(listener);
    }

    public void removeTaskEventListener(HeadlessJsTaskEventListener listener) {
        mListeners.remove(listener);
    }

    public synchronized int startTask(HeadlessJsTaskConfig taskConfig) {
        // Unlike React Native, nothing throws when a task that is not allowed in the foreground
        // starts there.
        UiThreadUtil.assertOnUiThread();
        final int taskId = ++mLastTaskId;
        mActiveTasks.add(taskId);
        mReactContext.getJavaScript().receive("startHeadlessTask", taskConfig.getTaskKey(), taskConfig.getData(), taskId);
        if (taskConfig.getTimeout() > 0) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishTask(taskId);
                }
            }, taskConfig.getTimeout());
        }
        for (HeadlessJsTaskEventListener listener : mListeners) {
            listener.onHeadlessJsTaskStart(taskId);
        }
        return taskId;
    }

    public synchronized void finishTask(final int taskId) {
        // An inactive id returns quietly here, where React Native fails an assertion, and the
        // pending timeout is never cancelled.
        if (!mActiveTasks.remove(taskId)) {
            return;
        }
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (HeadlessJsTaskEventListener listener : mListeners) {
                    listener.onHeadlessJsTaskFinish(taskId);
                }
            }
        });
    }
}
