package com.sylatia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sylatia.commonlib.CommonServiceBroker;
import com.sylatia.commonlib.PersistenceManager;
import com.sylatia.sdk.model.GameImage;
import com.sylatia.sdk.model.SDKServiceBroker;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;

public class SylatiaTest extends SdkTestBase {

    @Test
    public void initFillsTheCachesAndReportsReady() {
        init(Sylatia.ONE_DAY_GAME_TRIAL);

        assertTrue(SDKServiceBroker.getInstance().isProjectActive());
        assertEquals("$4.99", Sylatia.getLocalizedSubscriptionPrice());
        List<GameImage> images = SDKServiceBroker.getInstance().getGameImageList();
        assertEquals(3, images.size());
        assertTrue(images.get(0).getGameImageUrl().startsWith("data:image/png"));
        assertEquals("com.example.puzzlegame", SDKServiceBroker.getInstance().getAppIcons().get(1).getAppId());
        // the server's trialDuration (one hour) replaces the game's one day
        assertEquals(Sylatia.ONE_HOUR_GAME_TRIAL, Sylatia.getTrialTimeLeft());
        awaitEvent(CommonServiceBroker.EVENT_SDK_INIT_SUCCESS);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, stateChanges);
    }

    @Test
    public void unknownAppIsReadyWithInitFail() {
        init(Sylatia.ONE_DAY_GAME_TRIAL, PACKAGE_ID, "WRONG-KEY");

        assertEquals(1, ready);
        awaitEvent(CommonServiceBroker.EVENT_SDK_INIT_FAIL);
        assertFalse(events().contains(CommonServiceBroker.EVENT_SDK_INIT_SUCCESS));
    }

    @Test
    public void eventReachesServerSignedAndLogged() {
        PersistenceManager.getInstance().putBoolean2(PersistenceManager.SHOW_NETWORK_LOG_KEY, true);
        init(Sylatia.ONE_DAY_GAME_TRIAL);
        Sylatia.hasActiveSubscription();
        SDKServiceBroker.getInstance().registerEvent("EVENT_TEST");

        awaitEvent("EVENT_TEST");
        assertEquals(1, server.credentialsIssued());
        assertTrue(ShadowLog.getLogsForTag("NetworkBroker").stream()
                .anyMatch(log -> log.msg.startsWith("POST " + server.url() + "/events")));
    }

    @Test
    public void rejectedCredentialsAreFetchedAgain() {
        init(Sylatia.ONE_DAY_GAME_TRIAL);
        awaitEvent(CommonServiceBroker.EVENT_SDK_INIT_SUCCESS);
        PersistenceManager.getInstance().putString2(CommonServiceBroker.SDK_CREDENTIALS,
                "{\"id\":\"old\",\"access_key_id\":\"old\",\"secret_key\":\"old\",\"session_token\":\"old\"}");

        SDKServiceBroker.getInstance().registerEvent("EVENT_AFTER_REJECTION");

        awaitEvent("EVENT_AFTER_REJECTION");
        assertEquals(2, server.credentialsIssued());
    }

    @Test
    public void eventRequeuedAfterNetworkFailureGoesOutWithTheNext() throws Exception {
        init(Sylatia.ONE_DAY_GAME_TRIAL);
        awaitEvent(CommonServiceBroker.EVENT_SDK_INIT_SUCCESS);
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        PersistenceManager.getInstance().putString2(PersistenceManager.CUSTOM_ENV_URL_KEY, "http://127.0.0.1:" + closedPort);
        SDKServiceBroker.getInstance().registerEvent("EVENT_OFFLINE");
        await(() -> ShadowLog.getLogsForTag("CommonServiceBroker").stream()
                .anyMatch(log -> log.msg.equals("PINPOINT networkFailure")));

        PersistenceManager.getInstance().putString2(PersistenceManager.CUSTOM_ENV_URL_KEY, server.url());
        SDKServiceBroker.getInstance().registerEvent("EVENT_ONLINE");

        awaitEvent("EVENT_ONLINE");
        List<String> events = events();
        assertEquals(events.indexOf("EVENT_ONLINE") - 1, events.indexOf("EVENT_OFFLINE"));
    }
}
