/*
 * Counts started activities across the app and reports visibility only on the transitions between
 * zero and one.
 */
package com.sylatia.sdk.model;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells SDKServiceBroker when the app becomes visible (its first activity starts) and invisible
 * (its last activity stops).
 */
public class ApplicationVisibilityMonitor implements Application.ActivityLifecycleCallbacks {
    private int startedActivities = 0;

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment tests the old count, so only the start that lifts the count from 0 to
        // 1 reports visible.
        if (startedActivities++ == 0) {
            SDKServiceBroker.getInstance().appVisible();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // init calls appVisible itself, so a stop whose start was never seen counts as well.
        startedActivities = Math.max(0, startedActivities - 1);
        // Opening B from A starts B before A stops, so the count goes 1, 2, 1 and stays above
        // zero; only the last stop reports invisible.
        if (startedActivities == 0) {
            SDKServiceBroker.getInstance().appInvisible();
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
