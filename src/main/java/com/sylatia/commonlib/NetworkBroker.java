/*
 * Sends GET requests and signed JSON POST requests to the SDK's server and reports each outcome
 * through a BrokerCallback. Every call builds the full URL and reads the logging flag on the
 * calling thread, then hands the connection to a single worker thread, so requests go out one at a
 * time in the order they were submitted. The worker posts the result back to the main looper,
 * where the status code picks one callback method. The credentials used by sendRequest live on the
 * shared instance and must be set before it is called.
 */
package com.sylatia.commonlib;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import events.EventRequest;

/**
 * HTTP client for the SDK's server. Requests run on a worker thread, callbacks on the main thread.
 * The base URL follows the environment stored under PersistenceManager.ENVIRONMENT_KEY at each
 * request; CUSTOM takes it from CUSTOM_ENV_URL_KEY.
 */
public class NetworkBroker {
    public static final String PRODUCTION_NAME = "PRODUCTION";
    public static final String TEST_NAME = "TEST";
    public static final String CUSTOM_NAME = "CUSTOM";
    private static final String PRODUCTION_URL = "https://api.sylatia.com";
    private static final String TEST_URL = "https://api-test.sylatia.com";
    private static final String TAG = "NetworkBroker";
    /**
     * Shared instance. init replaces it and drops any credentials set on the previous one, so init
     * must come before the setters.
     */
    private static NetworkBroker instance;

    /**
     * A single thread, so a slow request holds back every later one; each request waits at most 10
     * s to connect and 10 s to read.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String accessKeyId;
    private String secretKey;
    private String sessionToken;

    public static void init(Application application) {
        PersistenceManager.getInstance().setContext(application);
        instance = new NetworkBroker();
    }

    public static NetworkBroker getInstance() {
        if (instance == null) {
            instance = new NetworkBroker();
        }
        return instance;
    }

    /**
     * Now in UTC, in the given SimpleDateFormat pattern.
     */
    public static String formatUtcDate(String pattern) {
        // Locale.US keeps digits and month names in ASCII whatever the device locale is; a new
        // formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * PRODUCTION when nothing is stored.
     */
    public Environment getEnvironment() {
        // Enum.valueOf throws IllegalArgumentException if the stored name matches no Environment
        // constant.
        return Environment.valueOf(PersistenceManager.getInstance()
                .getString(PersistenceManager.ENVIRONMENT_KEY, PRODUCTION_NAME));
    }

    private String getBaseUrl() {
        switch (getEnvironment()) {
            case TEST:
                return TEST_URL;
            case CUSTOM:
                return PersistenceManager.getInstance().getString(PersistenceManager.CUSTOM_ENV_URL_KEY, "");
            default:
                return PRODUCTION_URL;
        }
    }

    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void get(String path, Map<String, String> headers, BrokerCallback callback) {
        request(path, headers, callback);
    }

    /**
     * GET of path on the current environment's server.
     */
    public void request(String path, Map<String, String> headers, BrokerCallback callback) {
        send("GET", path, null, headers, callback);
    }

    /**
     * POSTs the request's body as JSON, signed with the credentials set before: the signature is
     * the hex HMAC-SHA256 of "path\nbody" under the secret key.
     */
    public void sendRequest(EventRequest request, BrokerCallback callback) {
        // The same body string is both signed and sent, so the server can recompute the signature
        // over the exact bytes. For example, path /events with body {} signs /events, a newline,
        // then {}.
        String body = new Gson().toJson(request.getBody());
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Access-Key-Id", accessKeyId);
        headers.put("X-Session-Token", sessionToken);
        headers.put("X-Signature", sign(secretKey, request.getPath() + "\n" + body));
        send("POST", request.getPath(), body, headers, callback);
    }

    private static String sign(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // A null secretKey fails here and, like any other failure in this block, leaves as an
            // IllegalStateException on the caller's thread.
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                // Two lowercase hex digits per byte, so a 32-byte HMAC-SHA256 becomes 64
                // characters; %02x keeps the leading zero, so byte 0x0a gives 0a.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void send(final String method, final String path, final String body,
            final Map<String, String> headers, final BrokerCallback callback) {
        // Resolved now rather than on the worker, so an environment change made after this call
        // does not redirect a request that is already queued.
        final String url = getBaseUrl() + path;
        final boolean log = PersistenceManager.getInstance()
                .getBoolean(PersistenceManager.SHOW_NETWORK_LOG_KEY, false);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                final int code;
                final String text;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setRequestMethod(method);
                    // Headers are set before any body is written, because setRequestProperty can
                    // no longer be called once the output stream is open.
                    if (headers != null) {
                        for (Map.Entry<String, String> header : headers.entrySet()) {
                            connection.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                    if (body != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json");
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(body.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    code = connection.getResponseCode();
                    // For 4xx and 5xx, getInputStream would throw, so the error stream is read
                    // instead; it may be null, which read turns into an empty string.
                    text = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
                } catch (IOException e) {
                    if (log) {
                        Log.d(TAG, method + " " + url + " failed: " + e);
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.networkFailure();
                        }
                    });
                    return;
                }
                if (log) {
                    Log.d(TAG, method + " " + url + (body == null ? "" : " " + body) + " -> " + code + " " + text);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Integer division groups statuses by hundreds. 204 gives 2 and calls
                        // success; 401 and 403 call authFailure; 503 gives 5 and calls
                        // serverFailure; anything else, such as 404, ends in failure(code, url).
                        if (code / 100 == 2) {
                            callback.success(text);
                        } else if (code == 401 || code == 403) {
                            callback.authFailure();
                        } else if (code / 100 == 5) {
                            callback.serverFailure();
                        } else {
                            callback.failure(code, url);
                        }
                    }
                });
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at the end of the stream, which ends the loop; the body is decoded as
        // UTF-8 whatever charset the response declares.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
