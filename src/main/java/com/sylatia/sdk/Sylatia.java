/*
 * Static entry point that forwards queries such as subscription state, trial time and price to the
 * SDKServiceBroker singleton. init stores the plugin callback and posts broker setup and an
 * app-status fetch to the main thread. It also starts a one-second tick that calls
 * pluginStateChanged. showPurchaseDialog starts PurchaseActivity with extras keyed by that
 * activity's constants, but only if the project is active. The static pluginCallback is shared by
 * the tick and the activity's dismiss handler.
 */
package com.sylatia.sdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sylatia.commonlib.Environment;
import com.sylatia.commonlib.ResultCallback;
import com.sylatia.sdk.model.SDKServiceBroker;

public class Sylatia {
    public static final String TEST = "TEST";
    public static final String PRODUCTION = "PRODUCTION";

    /**
     * Trial lengths are in milliseconds and are passed to init as gameTrial.
     */
    public static final long NO_GAME_TRIAL = -1;
    public static final long ONE_SECOND_GAME_TRIAL = 1000;
    public static final long ONE_MINUTE_GAME_TRIAL = 60 * 1000;
    public static final long ONE_HOUR_GAME_TRIAL = 60 * 60 * 1000;
    public static final long ONE_DAY_GAME_TRIAL = 24 * 60 * 60 * 1000;
    public static final long ONE_WEEK_GAME_TRIAL = 7 * 24 * 60 * 60 * 1000;

    public static final long BENEFIT_NOTIFICATION_FREQUENCY_EVERY_DAY = 24 * 60 * 60 * 1000;
    public static final long BENEFIT_NOTIFICATION_FREQUENCY_EVERY_3_DAYS = 3 * 24 * 60 * 60 * 1000;
    public static final long BENEFIT_NOTIFICATION_FREQUENCY_EVERY_WEEK = 7 * 24 * 60 * 60 * 1000;
    /**
     * The L suffix makes this long arithmetic. 30 * 86,400,000 is 2,592,000,000, which is above
     * the int maximum of 2,147,483,647, so an int product would wrap before widening.
     */
    public static final long BENEFIT_NOTIFICATION_FREQUENCY_EVERY_MONTH = 30L * 24 * 60 * 60 * 1000;

    /**
     * Ordinals travel as intent extras, and a missing extra maps to GOLD's 0. Reordering or
     * inserting constants changes which theme an existing index selects.
     */
    public enum ThemeColor {
        GOLD, PINK, GREEN, BLUE
    }

    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread calls in.
     */
    private static Handler sMainHandler = new Handler(Looper.getMainLooper());
    public static PluginCallback pluginCallback = null;

    @Deprecated
    public static void dismiss(){
    }

    public static String getLocalizedSubscriptionPrice() {
        return SDKServiceBroker.getInstance().getLocalizedSubscriptionPrice();
    }

    public static long getTrialTimeLeft() {
        return SDKServiceBroker.getInstance().getTrialTimeLeft();
    }

    public static String getTrialTrialLeftFormatted() {
        return SDKServiceBroker.getInstance().getTrialLeftFormatted();
    }

    public static String getVersionNumber() {
        return "2.5.2";
    }

    public static boolean hasActiveSubscription(){
        return SDKServiceBroker.getInstance().hasActiveSubscription();
    }

    public static boolean inGameTrialAllowed() {
        return SDKServiceBroker.getInstance().inGameTrialAllowed();
    }

    public static void init(final Application applicationContext, final Context context,
            final long gameTrial, final long benefitFrequency, final String appVersionName,
            final String sdkKey, final String packageId, final PluginCallback callback) {
        // The callback is stored before posting, so the dismiss handler can see it even before the
        // posted setup runs.
        pluginCallback = callback;
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                SDKServiceBroker.getInstance().init(applicationContext, context, gameTrial,
                        benefitFrequency, appVersionName, sdkKey, packageId);
                // Both outcomes call pluginReady, so the plugin proceeds whether or not the status
                // fetch succeeds. Only success also calls appVisible.
                SDKServiceBroker.getInstance().fetchAppStatus(new ResultCallback() {
                    @Override
                    public void failure(String arg) {
                        callback.pluginReady();
                        SDKServiceBroker.getInstance().registerEvent("EVENT_SDK_INIT_FAIL");
                    }

                    @Override
                    public void success(Object arg) {
                        SDKServiceBroker.getInstance().appVisible();
                        callback.pluginReady();
                        SDKServiceBroker.getInstance().registerEvent("EVENT_SDK_INIT_SUCCESS");
                    }
                });
            }
        });
        // The first tick fires one second after this call. Each call to init starts another chain
        // of ticks.
        makeCallbackTick();
    }

    public static boolean isInGameTrial(){
        return SDKServiceBroker.getInstance().isInTrial();
    }

    public static boolean isInGameTrialExpired(){
        return SDKServiceBroker.getInstance().getTrialPeriod().hasExpired();
    }

    // Notifies the plugin of its state once per second
    private static void makeCallbackTick(){
        sMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pluginCallback.pluginStateChanged();
                // Rescheduling from inside the runnable keeps the tick repeating about once a
                // second.
                makeCallbackTick();
            }
        }, 1000);
    }

    public static void setEnvironment(String env){
        // env must match an Environment constant name exactly, or Enum.valueOf throws
        // IllegalArgumentException.
        SDKServiceBroker.getInstance().useEnvironment(Environment.valueOf(env));
    }

    public static void showPurchaseDialog(final Context ctx, final String appName, final String packageId,
            final String sdkKey, final int themeColorIndex) {
        // The active check and event logging run on the caller's thread, and only the activity
        // start is posted to the main thread. An inactive project does nothing and logs no event.
        if (SDKServiceBroker.getInstance().isProjectActive()) {
            SDKServiceBroker.getInstance().registerEvent("EVENT_SDK_POPUP_OPEN");
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(ctx, PurchaseActivity.class);
                    intent.putExtra(PurchaseActivity.APP_NAME, appName);
                    intent.putExtra(PurchaseActivity.PACKAGE_ID, packageId);
                    intent.putExtra(PurchaseActivity.SDK_KEY, sdkKey);
                    // The index is passed through as is, so it must be a ThemeColor ordinal from 0
                    // to 3 for PurchaseActivity to read it.
                    intent.putExtra(PurchaseActivity.THEME_COLOR, themeColorIndex);
                    ctx.startActivity(intent);
                }
            });
        }
    }

    public static void showPurchaseDialog(final Context ctx, final String appName, final String packageId,
            final String sdkKey, final ThemeColor themeColor) {
        if (SDKServiceBroker.getInstance().isProjectActive()) {
            SDKServiceBroker.getInstance().registerEvent("EVENT_SDK_POPUP_OPEN");
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(ctx, PurchaseActivity.class);
                    intent.putExtra(PurchaseActivity.APP_NAME, appName);
                    intent.putExtra(PurchaseActivity.PACKAGE_ID, packageId);
                    intent.putExtra(PurchaseActivity.SDK_KEY, sdkKey);
                    intent.putExtra(PurchaseActivity.THEME_COLOR, themeColor.ordinal());
                    ctx.startActivity(intent);
                }
            });
        }
    }
}
