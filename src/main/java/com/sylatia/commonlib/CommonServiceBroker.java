/*
 * Builds analytics events from device details and values supplied by a subclass, and sends them
 * one at a time through a ConsumableEventQueue to the events endpoint. Before each dispatched
 * event is sent, the broker needs SDK credentials. It reads them from PersistenceManager, fetches
 * them from the credentials path when none are stored, then copies them into the shared
 * NetworkBroker. The send outcome picks the queue's next step: success or a final rejection
 * completes the event, and server or network failures requeue it. A rejection made with stored
 * credentials clears them and redelivers the event, so fresh ones get fetched.
 */
package com.sylatia.commonlib;

import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.Locale;
import java.util.TimeZone;

import events.DeviceInfo;
import events.EventData;
import events.EventEnvelope;
import events.EventRequest;
import events.ExtraAttributes;
import events.SystemInfoWrapper;
import events.UserEnvelope;
import events.UserInfo;

public abstract class CommonServiceBroker implements ConsumableEventQueue.EventHandler {

    /**
     * Created with this broker as its listener, so every dispatched item comes back through
     * handleObject on the main looper.
     */
    protected ConsumableEventQueue mConsumableEventQueue = new ConsumableEventQueue(this);

    private static final String PATH_SDK_CREDENTIALS = "/sdk-credentials";
    /**
     * Cached copy of the last credentials loaded or fetched; when set, its id is sent along with
     * the next fetch.
     */
    private SDKCredentialsInfo mSDKCredentialsInfo;
    public static final String SDK_CREDENTIALS = "SDK_CREDENTIALS";
    private static final String TAG = "CommonServiceBroker";

    public static final String EVENT_SDK_POPUP_OPEN = "EVENT_SDK_POPUP_OPEN";
    public static final String EVENT_SDK_POPUP_CLOSE = "EVENT_SDK_POPUP_CLOSE";
    public static final String EVENT_SDK_INIT_SUCCESS = "EVENT_SDK_INIT_SUCCESS";
    public static final String EVENT_SDK_INIT_FAIL = "EVENT_SDK_INIT_FAIL";
    public static final String EVENT_SDK_WHAT_IS_SYLATIA = "EVENT_SDK_WHAT_IS_SYLATIA";
    public static final String EVENT_SDK_REDIRECT_TO_SYLATIA_APP = "EVENT_SDK_REDIRECT_TO_SYLATIA_APP";
    public static final String EVENT_SDK_REDIRECT_TO_GOOGLE_PLAY_STORE = "EVENT_SDK_REDIRECT_TO_GOOGLE_PLAY_STORE";
    public static final String EVENT_SDK_INGAME_TRIAL_STARTED_BACK_TO_GAME = "EVENT_SDK_INGAME_TRIAL_STARTED_BACK_TO_GAME";
    public static final String EVENT_SDK_INGAME_TRIAL_STARTED_SUCCESS = "EVENT_SDK_INGAME_TRIAL_STARTED_SUCCESS";

    public static final String EVENT_SYLATIA_APP_OPEN = "EVENT_SYLATIA_APP_OPEN";
    public static final String EVENT_SYLATIA_APP_SUBSCRIBE_FROM_SYLATIA = "EVENT_SYLATIA_APP_SUBSCRIBE_FROM_SYLATIA";
    public static final String EVENT_SYLATIA_APP_SUBSCRIBE_FROM_GAME = "EVENT_SYLATIA_APP_SUBSCRIBE_FROM_GAME";

    /**
     * Gson target for the credentials response, with snake_case JSON keys mapped through
     * SerializedName; the same shape is what PersistenceManager stores as JSON.
     */
    public class SDKCredentialsInfo {
        @SerializedName("id")
        private String id;
        @SerializedName("access_key_id")
        private String access_key_id;
        @SerializedName("secret_key")
        private String secret_key;
        @SerializedName("session_token")
        private String session_token;

        public String getAccessKeyId() {
            return access_key_id;
        }

        public String getId() {
            return id;
        }

        public String getSecretKey() {
            return secret_key;
        }

        public String getSessionToken() {
            return session_token;
        }
    }

    public CommonServiceBroker () {
    }

    /**
     * On success the callback gets the raw response string; every kind of failure collapses into
     * failure(null), so the caller cannot tell them apart.
     */
    private void fetchSDKCredentials(final ResultCallback callback) {

        // With credentials cached, the path becomes for example /sdk-credentials?id=abc; with
        // none, it is the bare path.
        NetworkBroker.getInstance().get(PATH_SDK_CREDENTIALS +
                        (mSDKCredentialsInfo == null ? "" : "?id=" + mSDKCredentialsInfo.getId()),
                null, new BrokerCallback() {
            @Override
            public void success(Object obj) {
                Gson g = new GsonBuilder()
                        .setLenient().create();
                // Lenient parsing tolerates loosely formed JSON; the result replaces the cache and
                // is persisted before the callback runs, so the send step can use the field at
                // once.
                mSDKCredentialsInfo = g.fromJson((String) obj, SDKCredentialsInfo.class);
                PersistenceManager.getInstance().putObject(SDK_CREDENTIALS, mSDKCredentialsInfo);
                if (callback != null) {
                    callback.success(obj);
                }
            }
            @Override
            public void failure(int code, String url) {
                Log.d("DEBUG::", "failure:" + code + "/" + url);
                if (callback != null) {
                    callback.failure(null);
                }
            }
            @Override
            public void authFailure() {
                Log.d("DEBUG::", "authFailure");
                if (callback != null) {
                    callback.failure(null);
                }
            }
            @Override
            public void serverFailure() {
                Log.d("DEBUG::", "serverFailure");
                if (callback != null) {
                    callback.failure(null);
                }

            }
            @Override
            public void networkFailure() {
                Log.d("DEBUG::", "networkFailure");
                if (callback != null) {
                    callback.failure(null);
                }
            }

        });
    }

    /**
     * Reloads credentials from storage on every event instead of trusting the field, so clearing
     * the stored copy after a rejection forces a fetch when the event is redelivered.
     */
    @Override
    public void handleObject(final Object obj) {
        mSDKCredentialsInfo = (SDKCredentialsInfo) PersistenceManager.getInstance()
                .getObject(SDK_CREDENTIALS, SDKCredentialsInfo.class);
        if (mSDKCredentialsInfo == null) {
            fetchSDKCredentials(new ResultCallback() {
                @Override
                public void success(Object response) {
                    // Sent with reauth false, so a rejection of freshly fetched credentials does
                    // not clear them or redeliver the event; the event is dropped instead.
                    pushNextEventQueueContinuedAfterAuth((EventRequest)obj, false);
                }

                @Override
                public void failure(String msg) {
                    Log.e("DEBUG:::", "FAILURE:" + msg);
                    // A failed fetch keeps the event in the queue instead of dropping it.
                    mConsumableEventQueue.requeueCurrent();
                }
            });
        } else {
            // Stored credentials may be stale, so reauth is true and a rejection starts one
            // refresh cycle.
            pushNextEventQueueContinuedAfterAuth((EventRequest)obj, true);
        }
    }

    /**
     * Installs the cached credentials into the shared NetworkBroker before sending, so
     * mSDKCredentialsInfo must be non-null here; reauth decides whether a rejection clears storage
     * and retries or just ends the event.
     */
    private void pushNextEventQueueContinuedAfterAuth(final EventRequest obj, final boolean reauth) {
        NetworkBroker.getInstance().setSecretKey(mSDKCredentialsInfo.getSecretKey());
        NetworkBroker.getInstance().setAccessKeyId(mSDKCredentialsInfo.getAccessKeyId());
        NetworkBroker.getInstance().setSessionToken(mSDKCredentialsInfo.getSessionToken());
        NetworkBroker.getInstance().sendRequest(obj, new BrokerCallback() {
            @Override
            public void success(Object obj) {
                Log.d(TAG, "PINPOINT:" + obj);
                // A success, or a rejection that no fresh credentials can mend, releases the
                // queue for the next event.
                mConsumableEventQueue.completeCurrent();
            }

            // On the first rejection the stored credentials are cleared. redeliverCurrent then
            // re-enters handleObject, which finds none and fetches fresh ones. Those are sent with
            // reauth false, so a rejection after the refresh ends the event.
            @Override
            public void failure(int code, String url) {
                Log.d(TAG, "PINPOINT error:" + code + ":" + url);
                if (reauth) {
                    PersistenceManager.getInstance().putObject(SDK_CREDENTIALS, null);
                    Log.d(TAG, "PINPOINT auth reauth");
                    mConsumableEventQueue.redeliverCurrent();
                } else {
                    mConsumableEventQueue.completeCurrent();
                }
            }

            // Same policy as failure(code, url): clear and redeliver on a first rejection, drop
            // the event after a refreshed attempt.
            @Override
            public void authFailure() {
                Log.d(TAG, "PINPOINT authFailure");
                if (reauth) {
                    PersistenceManager.getInstance().putObject(SDK_CREDENTIALS, null);
                    Log.d(TAG, "PINPOINT auth reauth");
                    mConsumableEventQueue.redeliverCurrent();
                } else {
                    mConsumableEventQueue.completeCurrent();
                }
            }

            // Server and network failures keep the stored credentials and put the event back in
            // the queue, so a later dispatch retries it with them.
            @Override
            public void serverFailure() {
                Log.d(TAG, "PINPOINT serverFailure");
                mConsumableEventQueue.requeueCurrent();
            }

            @Override
            public void networkFailure() {
                Log.d(TAG, "PINPOINT networkFailure");
                mConsumableEventQueue.requeueCurrent();
            }
        });
    }

    /**
     * Assembles an envelope of device info, empty extras and user info, then queues it; the call
     * returns at once and sending happens later on the queue's handlers.
     */
    public void registerEvent(String eventName) {
        EventData eData = new EventData();
        EventEnvelope envelope = new EventEnvelope();
        eData.setEnvelope(envelope);

        SystemInfoWrapper systemInfo = new SystemInfoWrapper();
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setManufacturer(Build.MANUFACTURER);
        deviceInfo.setModel(Build.MODEL);
        // On Android os.version reports the kernel version; the OS release goes into
        // platformVersion below.
        deviceInfo.setOsVersion(System.getProperty("os.version"));
        // getDisplayName gives the long zone name in the default locale, such as Central European
        // Standard Time, not a zone ID.
        deviceInfo.setTimeZone(TimeZone.getDefault().getDisplayName());
        deviceInfo.setLanguage(Locale.getDefault().getLanguage());
        deviceInfo.setAppVersion(getAppVersion());
        deviceInfo.setPlatform("Android");
        deviceInfo.setPlatformVersion(Build.VERSION.RELEASE);
        systemInfo.setDeviceInfo(deviceInfo);
        ExtraAttributes attrs = new ExtraAttributes();

        systemInfo.setExtras(attrs);

        UserEnvelope userEnvelope = new UserEnvelope();

        UserInfo userInfo = new UserInfo();
        userEnvelope.setUserInfo(userInfo);

        // Null user, family and game values become empty strings; the Android id and SDK key pass
        // through as returned.
        userInfo.setUserId((getUserId() == null) ? "" : getUserId());
        userInfo.setAndroidId(getAndroidId());
        userInfo.setFamilyId((getFamilyId() == null) ? "" : getFamilyId());

        userInfo.setSdkKey(getSDKKey());
        userInfo.setTriggeringGame(getTriggeringGame() == null ? "" : getTriggeringGame());
        userInfo.setEventName(eventName);
        userInfo.setEventType("ANALYTICS");
        userInfo.setVersion("1.0");
        // The pattern gives ISO 8601 form with milliseconds and a literal Z suffix.
        userInfo.setTimestamp(NetworkBroker.formatUtcDate("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        userInfo.setInTrial(isInTrial());
        userInfo.setHasSubscription(hasActiveSubscription());

        envelope.setSystem(systemInfo);
        envelope.setUser(userEnvelope);



        // Queued for the /events path; it is sent once every earlier event has completed.
        mConsumableEventQueue.enqueue(new EventRequest(eData, "/events", 1));
    }

    /**
     * User Id
     * @return User Id
     */
    public abstract String getUserId();

    /**
     * Family Id
     * @return Family Id
     */
    public abstract String getFamilyId();

    /**
     * Android Id
     * @return Return Android Id
     */
    public abstract String getAndroidId();

    /**
     * SDK Key
     * @return Return SDK Key
     */
    public abstract String getSDKKey();

    /**
     * Triggering Game
     * @return Return Triggering Game
     */
    public abstract String getTriggeringGame();

    /**
     * Trial state
     * @return Return is in a Trial
     */
    public abstract boolean isInTrial();

    /**
     * Subscription state
     * @return Return Has Active Subscription
     */
    public abstract boolean hasActiveSubscription();

    /**
     * App Version
     * @return Return App Version
     */
    public abstract String getAppVersion();
}
