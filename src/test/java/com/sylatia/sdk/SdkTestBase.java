/*
 * Gives each Robolectric test a fresh SDK that runs against a local SdkServerStandIn and a
 * UserProviderStandIn registered as a ContentProvider. startStandIns builds these and a resumed
 * game Activity, then calls restart. restart nulls the SDK's static singletons by reflection,
 * keeps the stored preferences, and stores the server's URL as the custom environment. Subclasses
 * call init, which blocks in await until pluginReady has fired. await drains the main looper
 * between short sleeps, because network replies are handled on other threads and their callbacks
 * are posted to the main looper.
 */
package com.sylatia.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.sylatia.commonlib.NetworkBroker;
import com.sylatia.commonlib.PersistenceManager;
import com.sylatia.sdk.model.FetchUserFromProvider;
import com.sylatia.sdk.model.SDKServiceBroker;
import com.sylatia.sdk.model.TrialPeriod;
import com.sylatia.stubs.SdkServerStandIn;
import com.sylatia.stubs.UserProviderStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in server and user provider, points the SDK at them as a game would, and gives
 * each test a fresh SDK (its singletons reset, as in a new process).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    static final String PACKAGE_ID = "com.example.spacegame";
    static final String SDK_KEY = "SPACE-KEY-1";
    static final String COMPANION = "com.multiscription.app";

    Application app;
    SdkServerStandIn server;
    UserProviderStandIn provider;
    ActivityController<Activity> gameController;
    Activity game;
    /**
     * Counted by the PluginCallback that init passes in. restart resets only ready, so
     * stateChanges keeps counting across restarts within one test.
     */
    int ready;
    int stateChanges;

    @Before
    public void startStandIns() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new SdkServerStandIn();
        // Registered under FetchUserFromProvider.AUTHORITY, so queries the SDK makes to that
        // authority reach this provider.
        provider = Robolectric.setupContentProvider(UserProviderStandIn.class, FetchUserFromProvider.AUTHORITY);
        // Makes TelephonyManager report "us" as the network country on every machine the tests run
        // on.
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("us");
        // setup() takes the activity through create, start and resume, so game is a live activity
        // that can be handed to Sylatia.init and showPurchaseDialog.
        gameController = Robolectric.buildActivity(Activity.class).setup();
        game = gameController.get();
        // Called last, because the URL it stores must be the port of the server created just
        // above; that port is chosen anew for each test.
        restart();
    }

    @After
    public void stopStandIns() {
        server.stop();
    }

    /** A new process: the SDK's singletons start over, the stored preferences stay. */
    void restart() throws Exception {
        // The old broker is read before INSTANCE is cleared so that its tickTimer can be
        // cancelled. Otherwise that Timer's thread would keep running after the broker is dropped.
        // broker is null when no SDKServiceBroker exists since the last reset.
        Object broker = field(SDKServiceBroker.class, "INSTANCE").get(null);
        Timer timer = broker == null ? null : (Timer) field(SDKServiceBroker.class, "tickTimer").get(broker);
        if (timer != null) {
            timer.cancel();
        }
        // Clearing these static fields reproduces a new process, which starts with them unset; the
        // preferences already written stay as they are.
        field(SDKServiceBroker.class, "INSTANCE").set(null, null);
        field(NetworkBroker.class, "instance").set(null, null);
        field(PersistenceManager.class, "instance").set(null, null);
        field(TrialPeriod.class, "instance").set(null, null);
        // Comes before pointAt, which writes through this same PersistenceManager instance.
        PersistenceManager.getInstance().setContext(app);
        pointAt(server.url());
        Sylatia.setEnvironment("CUSTOM");
        // Reset so that init's await(ready == 1) waits for the callback of the next init rather
        // than an earlier one.
        ready = 0;
    }

    /** The server the SDK's requests go to from now on. */
    static void pointAt(String url) {
        // Static and callable in the middle of a test. Tests use it to switch the SDK to a closed
        // port or a refusing server and back.
        PersistenceManager.getInstance().putString(PersistenceManager.CUSTOM_ENV_URL_KEY, url);
    }

    /**
     * getDeclaredField sees only fields declared on that class itself. A renamed field throws
     * NoSuchFieldException and fails the test.
     */
    static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    void init(long trial, String packageId, String sdkKey) {
        Sylatia.init(app, game, trial, Sylatia.BENEFIT_NOTIFICATION_FREQUENCY_EVERY_DAY, "1.0", sdkKey,
                packageId, new PluginCallback() {
                    @Override
                    public void pluginReady() {
                        ready++;
                    }

                    @Override
                    public void pluginStateChanged() {
                        stateChanges++;
                    }
                });
        // The condition is ready == 1 and not ready >= 1. If pluginReady fires twice before a
        // check, ready becomes 2 and the wait times out.
        await(() -> ready == 1);
    }

    void init(long trial) {
        init(trial, PACKAGE_ID, SDK_KEY);
    }

    /** Runs the main looper until the condition holds, while the network works in real time. */
    static void await(BooleanSupplier condition) {
        // A wall-clock limit of 10 s, since the network calls take real time rather than looper
        // time.
        long end = System.currentTimeMillis() + 10000;
        do {
            // Runs every task already posted to the main looper, so callbacks posted from network
            // threads run here on the test thread. The condition is checked right after each
            // drain.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The 10 ms sleep lets background threads make progress, giving about a thousand
                // rounds before the limit.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        fail("timed out");
    }

    List<String> events() {
        List<String> names = new ArrayList<>();
        // Names are kept in the order the server received them. An event with no eventName key
        // anywhere adds null.
        server.events.forEach(event -> names.add(SdkServerStandIn.find(event, "eventName")));
        return names;
    }

    void awaitEvent(String name) {
        // Rebuilds the whole name list on every poll.
        await(() -> events().contains(name));
    }

    ActivityController<PurchaseActivity> purchaseActivity;

    /** Opens the purchase screen as the game does, and returns its dialog. */
    Dialog openDialog(Sylatia.ThemeColor color) {
        // Robolectric records the activity that game starts instead of launching it. The intent is
        // therefore taken from the shadow and PurchaseActivity is built by hand.
        Sylatia.showPurchaseDialog(game, "Space Game", PACKAGE_ID, SDK_KEY, color);
        // Drains the looper first, so a start that was posted to the main looper is recorded
        // before getNextStartedActivity reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(game).getNextStartedActivity();
        purchaseActivity = Robolectric.buildActivity(PurchaseActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The most recently shown dialog, which is expected to be the one PurchaseActivity showed
        // during setup and the idle above.
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog dialog, int id) {
        // Throws if the id is missing or is not a TextView.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    void installCompanionApp() {
        ComponentName main = new ComponentName(COMPANION, COMPANION + ".MainActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registers COMPANION's launcher activity (ACTION_MAIN with CATEGORY_LAUNCHER) in the
        // shadow package manager, so queries for launchable activities of that package find it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }
}
