/*
 * Polls the package manager on the main looper every second for a launch intent of the companion
 * package. When one appears, it starts that activity in a new task with the caller's package id
 * and SDK key as extras, then stops itself.
 */
package com.sylatia.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Started when the companion app is not installed. Checks once a second until it is, then launches
 * it with the game's package id and SDK key, as PurchaseDialog does, and stops.
 */
public class MasterAppMonitorService extends Service {
    private static final String MASTER_APP_PACKAGE = "com.multiscription.app";
    private static final long CHECK_INTERVAL = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String packageId;
    private String sdkKey;

    private final Runnable checkInstalled = new Runnable() {
        @Override
        public void run() {
            Intent launch = getPackageManager().getLaunchIntentForPackage(MASTER_APP_PACKAGE);
            if (launch == null) {
                handler.postDelayed(this, CHECK_INTERVAL);
                return;
            }
            // A service has no task of its own, so starting an activity from it requires
            // FLAG_ACTIVITY_NEW_TASK.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launch.putExtra("MASTER_APP_OPENED_WITHIN_GAME", true);
            launch.putExtra("SOURCE_APPLICATION_PACKAGE_ID", packageId);
            launch.putExtra("SOURCE_APPLICATION_SDK_KEY", sdkKey);
            startActivity(launch);
            stopSelf();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        packageId = intent.getStringExtra("SOURCE_PACKAGE_ID");
        sdkKey = intent.getStringExtra("SOURCE_SDK_KEY");
        // Removing the pending check first keeps a repeated start from running two polling chains;
        // the newest extras win.
        handler.removeCallbacks(checkInstalled);
        handler.post(checkInstalled);
        // If the process is killed, the system restarts the service with this same intent, so the
        // extras survive.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(checkInstalled);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
