/*
 * Checks how the SDK uses the companion app. The provider's user feeds subscription state and
 * event fields, MasterAppMonitorService hands off once the app appears, and a usage-time event
 * follows when the game's activity stops.
 */
package com.sylatia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.sylatia.sdk.model.SDKServiceBroker;
import com.sylatia.stubs.SdkServerStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

public class CompanionAppTest extends SdkTestBase {

    @Test
    public void subscribedUserGoesIntoEvents() {
        provider.setUser("user-7", "family-3", true);
        init(Sylatia.ONE_DAY_GAME_TRIAL);

        assertTrue(Sylatia.hasActiveSubscription());
        SDKServiceBroker.getInstance().registerEvent("EVENT_SUBSCRIBED");
        awaitEvent("EVENT_SUBSCRIBED");
        // Looks up the full JSON by the position of the first event with this name, assuming
        // events() lists names in the order of server.events.
        JsonObject event = server.events.get(events().indexOf("EVENT_SUBSCRIBED"));
        assertEquals("user-7", SdkServerStandIn.find(event, "userId"));
        assertEquals("family-3", SdkServerStandIn.find(event, "familyId"));
    }

    @Test
    public void noUserOrLapsedUserHasNoSubscription() {
        init(Sylatia.ONE_DAY_GAME_TRIAL);
        assertFalse(Sylatia.hasActiveSubscription());

        // access false gives a User whose access is false, since FetchUserFromProvider maps only 1
        // to true.
        provider.setUser("user-7", "family-3", false);
        assertFalse(Sylatia.hasActiveSubscription());
    }

    @Test
    public void monitorServiceLaunchesCompanionAppOnceInstalled() {
        Intent start = new Intent(app, MasterAppMonitorService.class)
                .putExtra("SOURCE_PACKAGE_ID", PACKAGE_ID).putExtra("SOURCE_SDK_KEY", SDK_KEY);
        ServiceController<MasterAppMonitorService> service =
                Robolectric.buildService(MasterAppMonitorService.class, start).create().startCommand(0, 1);
        // Three seconds of looper time run the check about three times; each run finds no launch
        // intent and reposts itself, so nothing is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(app).getNextStartedActivity());

        installCompanionApp();
        // One more second reaches the next scheduled check, which now finds the launch intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(COMPANION, launch.getComponent().getPackageName());
        assertTrue(launch.getBooleanExtra("MASTER_APP_OPENED_WITHIN_GAME", false));
        assertEquals(PACKAGE_ID, launch.getStringExtra("SOURCE_APPLICATION_PACKAGE_ID"));
        assertEquals(SDK_KEY, launch.getStringExtra("SOURCE_APPLICATION_SDK_KEY"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void lastActivityStoppingSendsUsageTime() {
        init(Sylatia.ONE_DAY_GAME_TRIAL);

        // Pausing and stopping the only activity is the last-stop case that
        // ApplicationVisibilityMonitor reports as appInvisible; the test expects a TIMEUSAGE event
        // to follow.
        gameController.pause().stop();

        awaitEvent("TIMEUSAGE");
        JsonObject usage = server.events.get(events().indexOf("TIMEUSAGE"));
        assertEquals("TIMEUSAGE", SdkServerStandIn.find(usage, "eventType"));
        assertEquals(PACKAGE_ID, SdkServerStandIn.find(usage, "triggeringGame"));
    }
}
