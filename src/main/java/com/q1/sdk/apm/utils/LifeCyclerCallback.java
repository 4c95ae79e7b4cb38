package com.q1.sdk.apm.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts started activities to tell whether the app is in the background.
 */
public class LifeCyclerCallback implements Application.ActivityLifecycleCallbacks {
    /**
     * True once the last started activity has stopped, false again when one starts.
     */
    public static volatile boolean AppInBackground;
    private int startedCount;

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        AppInBackground = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedCount > 0) {
            startedCount--;
        }
        if (startedCount == 0) {
            AppInBackground = true;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
