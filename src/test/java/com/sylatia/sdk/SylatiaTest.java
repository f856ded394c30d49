/*
 * Tests Sylatia end to end against SdkServerStandIn: init filling the caches, an unknown SDK key,
 * signed and logged events, renewal of credentials the server rejects, and the event queue's
 * behaviour when the server cannot be reached or refuses requests. Each test waits on recorded
 * server events or exact log lines through await instead of fixed delays, since requests run on
 * real network threads.
 */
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
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SylatiaTest extends SdkTestBase {

    @Test
    public void initFillsTheCachesAndReportsReady() {
        init(Sylatia.ONE_DAY_GAME_TRIAL);

        assertTrue(SDKServiceBroker.getInstance().isProjectActive());
        assertEquals("$4.99", Sylatia.getLocalizedSubscriptionPrice());
        List<GameImage> images = SDKServiceBroker.getInstance().getGameImageList();
        // The server sends each image URL wrapped as {"img": url}, so these are the app's three
        // configured images in order.
        assertEquals(3, images.size());
        assertTrue(images.get(0).getGameImageUrl().startsWith("data:image/png"));
        assertEquals("com.example.puzzlegame", SDKServiceBroker.getInstance().getAppIcons().get(1).getAppId());
        // the server's trialDuration (one hour) replaces the game's one day
        assertEquals(Sylatia.ONE_HOUR_GAME_TRIAL, Sylatia.getTrialTimeLeft());
        // Awaited rather than checked, since the init event reaches the server asynchronously,
        // after pluginReady.
        awaitEvent(CommonServiceBroker.EVENT_SDK_INIT_SUCCESS);

        // Advances the main looper's clock by one second, so state changes posted with a delay up
        // to then run before the count is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, stateChanges);
    }

    @Test
    public void unknownAppIsReadyWithInitFail() {
        // The server's app lookup needs both the package id and a matching sdkKey, so status and
        // benefits get 404 here. pluginReady must still fire exactly once.
        init(Sylatia.ONE_DAY_GAME_TRIAL, PACKAGE_ID, "WRONG-KEY");

        assertEquals(1, ready);
        awaitEvent(CommonServiceBroker.EVENT_SDK_INIT_FAIL);
        assertFalse(events().contains(CommonServiceBroker.EVENT_SDK_INIT_SUCCESS));
    }

    @Test
    public void eventReachesServerSignedAndLogged() {
        // Stored before init, so the flag is already set when the first request is made.
        PersistenceManager.getInstance().putBoolean(PersistenceManager.SHOW_NETWORK_LOG_KEY, true);
        init(Sylatia.ONE_DAY_GAME_TRIAL);
        Sylatia.hasActiveSubscription();
        SDKServiceBroker.getInstance().registerEvent("EVENT_TEST");

        awaitEvent("EVENT_TEST");
        // A count of one means every signed request in the run reused the first credentials
        // issued.
        assertEquals(1, server.credentialsIssued());
        assertTrue(ShadowLog.getLogsForTag("NetworkBroker").stream()
                .anyMatch(log -> log.msg.startsWith("POST " + server.url() + "/events")));
    }

    @Test
    public void rejectedCredentialsAreFetchedAgain() {
        init(Sylatia.ONE_DAY_GAME_TRIAL);
        awaitEvent(CommonServiceBroker.EVENT_SDK_INIT_SUCCESS);
        // These ids were never issued, so the server answers 403 to events signed with them. The
        // SDK has to fetch new credentials, and the count goes from 1 to 2.
        PersistenceManager.getInstance().putString(CommonServiceBroker.SDK_CREDENTIALS,
                "{\"id\":\"old\",\"access_key_id\":\"old\",\"secret_key\":\"old\",\"session_token\":\"old\"}");

        SDKServiceBroker.getInstance().registerEvent("EVENT_AFTER_REJECTION");

        awaitEvent("EVENT_AFTER_REJECTION");
        assertEquals(2, server.credentialsIssued());
    }

    @Test
    public void eventsHeldBackOfflineGoOutWithTheNext() throws Exception {
        init(Sylatia.ONE_DAY_GAME_TRIAL);
        awaitEvent(CommonServiceBroker.EVENT_SDK_INIT_SUCCESS);
        int closedPort;
        // Binding port 0 and closing the socket gives a port on which nothing listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        pointAt("http://127.0.0.1:" + closedPort);
        // sending fails
        SDKServiceBroker.getInstance().registerEvent("EVENT_OFFLINE");
        await(() -> logged("CommonServiceBroker", "PINPOINT networkFailure"));
        // fetching credentials fails
        PersistenceManager.getInstance().putObject(CommonServiceBroker.SDK_CREDENTIALS, null);
        SDKServiceBroker.getInstance().registerEvent("EVENT_NO_CREDENTIALS");
        await(() -> logged("DEBUG::", "networkFailure"));

        pointAt(server.url());
        SDKServiceBroker.getInstance().registerEvent("EVENT_ONLINE");

        awaitEvent("EVENT_ONLINE");
        List<String> events = events();
        // Both events held back go out before EVENT_ONLINE, and EVENT_NO_CREDENTIALS arrives ahead
        // of EVENT_OFFLINE even though it was registered later.
        assertEquals(Arrays.asList("EVENT_NO_CREDENTIALS", "EVENT_OFFLINE", "EVENT_ONLINE"),
                events.subList(events.size() - 3, events.size()));
    }

    @Test
    public void refusedCredentialsOrEventsDoNotHoldUpTheQueue() throws Exception {
        init(Sylatia.ONE_DAY_GAME_TRIAL);
        awaitEvent(CommonServiceBroker.EVENT_SDK_INIT_SUCCESS);
        List<String> asked = new CopyOnWriteArrayList<>();
        // A one-element array, so the handler lambda, which runs on the server's thread, can read
        // a code the test changes later.
        int[] credentialsCode = {403};
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = "{\"id\":\"1\",\"access_key_id\":\"1\",\"secret_key\":\"1\",\"session_token\":\"1\"}".getBytes();
            // Only /sdk-credentials answers with credentialsCode; every other path gets 403. The
            // body is always a credentials JSON.
            exchange.sendResponseHeaders(path.equals("/sdk-credentials") ? credentialsCode[0] : 403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            // Added after the exchange is closed, so a count in asked means that request has been
            // fully answered.
            asked.add(path);
        });
        refusing.start();
        String refusingUrl = "http://127.0.0.1:" + refusing.getAddress().getPort();
        try {
            // the event is refused, then so are new credentials: it waits for the next
            pointAt(refusingUrl);
            SDKServiceBroker.getInstance().registerEvent("EVENT_NO_CREDENTIALS");
            await(() -> logged("DEBUG::", "authFailure"));
            pointAt(server.url());
            SDKServiceBroker.getInstance().registerEvent("EVENT_NEXT");
            awaitEvent("EVENT_NEXT");
            // The refused event was kept and reached the server along with EVENT_NEXT.
            assertTrue(events().contains("EVENT_NO_CREDENTIALS"));

            // the event is refused with new credentials too: it is dropped
            asked.clear();
            credentialsCode[0] = 200;
            pointAt(refusingUrl);
            SDKServiceBroker.getInstance().registerEvent("EVENT_REFUSED");
            // Waits until the refusing server has answered three requests, then points the SDK
            // back at the working server.
            await(() -> asked.size() == 3);
            pointAt(server.url());
            SDKServiceBroker.getInstance().registerEvent("EVENT_LAST");
            awaitEvent("EVENT_LAST");
            // Now that new credentials were granted and the event was still refused, it never
            // reaches the server.
            assertFalse(events().contains("EVENT_REFUSED"));
        } finally {
            // In finally, so the port is freed even when an assertion fails.
            refusing.stop(0);
        }
    }

    private static boolean logged(String tag, String message) {
        // Matches the whole message exactly, unlike the prefix match on the POST log line.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(message));
    }
}
