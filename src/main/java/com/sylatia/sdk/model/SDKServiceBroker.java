/*
 * Acts as the SDK's process-wide broker: it reports app usage time, fetches and caches pricing,
 * benefit icons and game images, and answers subscription and trial questions for the shared
 * CommonServiceBroker code. init must run first, since it binds the Application, persistence
 * context, trial state and network layer that the fetch, trial and device-id methods read.
 * appVisible starts a 30-second daemon timer whose ticks, plus the final appInvisible call, feed
 * handleTimeDiff, which queues a TIMEUSAGE event for each elapsed slice. Fetch results are parsed
 * with lenient Gson and stored through PersistenceManager, and the getters read them back with
 * placeholder fallbacks.
 */
package com.sylatia.sdk.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.sylatia.commonlib.BrokerCallback;
import com.sylatia.commonlib.CommonServiceBroker;
import com.sylatia.commonlib.Environment;
import com.sylatia.commonlib.NetworkBroker;
import com.sylatia.commonlib.PersistenceManager;
import com.sylatia.commonlib.ResultCallback;
import com.sylatia.sdk.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import s7.ApiRequest;
import s7.AppInfo;
import s7.DeviceInfo;
import s7.Duration;
import s7.Event;
import s7.EventBody;
import s7.EventHeader;
import s7.EventRequest;
import s7.UsageData;

public class SDKServiceBroker extends CommonServiceBroker {

  private static final String TAG = "SDKServiceBroker";

  /**
   * PRODUCT_SINGLEUSER is the only product id the price request sends as iap_pid.
   */
  public static final String PRODUCT_SINGLEUSER = "monthly_singleuser_subscription";
  public static final String PRODUCT_FAMILY = "monthly_family_subscription";

  private static final String PATH_APPS = "/apps";
  private static final String PATH_PRICE = "/price";
  private static final String PATH_BENEFITS = "/benefits";
  private static final String PATH_GAME_IMAGE = "/apps/%s/%s/benefits";
  /**
   * Keys for cached fetch results, project state and screen flags kept in PersistenceManager.
   */
  public static final String APP_ICONS = "APP_ICONS";
  public static final String IS_ACTIVE = "IS_ACTIVE";
  public static final String GAME_IMAGE_LIST = "GAME_IMAGE_LIST";
  public static final String SHOW_TRIAL_EXPIRED_SCREEN = "SHOW_TRIAL_EXPIRED_SCREEN";
  public static final String SHOW_CONGRATS_SCREEN = "SHOW_CONGRATS_SCREEN";

  /**
   * TrialPeriod reads these two keys to restore the saved trial and the duration cached from the
   * server.
   */
  public static final String CACHED_TRIAL_PERIOD = "CACHED_TRIAL_PERIOD";
  public static final String ENDING_TRIAL_TIME = "ENDING_TRIAL_TIME";
  public static final String HAS_SHOWN_TRIAL_EXPIRED_SCREEN = "HAS_SHOWN_TRIAL_EXPIRED_SCREEN";
  private static final String LAST_NOTIFICATION_TIMESTAMP = "LAST_NOTIFICATION_TIMESTAMP";

  /**
   * Default that isProjectActive returns until a status fetch has stored IS_ACTIVE.
   */
  private static boolean mIsActive = true;
  private static final String CURRENT_NOTIFICATION_COUNT = "CURRENT_NOTIFICATION_COUNT";
  public static final String HAS_LOGGED_TRIAL_END = "HAS_LOGGED_TRIAL_END";
  private static final String CHANNEL_ID = "232875";
  private static final int NOTIFICATION_ID = 43535;
  public static final String SHAZING_INFO = "SHAZING_INFO";
  private static SDKServiceBroker INSTANCE;
  private static final String ACCUMULATED_MS = "ACCUMULATED_MS";
  /**
   * 30,000 ms between usage ticks; the first tick fires one full interval after appVisible.
   */
  private static final long TICK_INTERVAL = 1000 * 30;

  private volatile boolean appIsRunning = false;

  private Application mApplication;
  private Environment mSelectedEnvironment = Environment.PRODUCTION;
  private User mUser;
  private ApplicationVisibilityMonitor mApplicationMonitor;
  private long mInGameTrialDuration;
  private String appVersionName;
  private String sdkKey;
  /**
   * Start of the usage slice not yet reported; both appVisible and each handleTimeDiff reset it to
   * now.
   */
  private long mLastTimeStamp;
  private String packageId;

  /**
   * Creates the single instance on the first call and returns that same object afterwards.
   */
  public static SDKServiceBroker getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new SDKServiceBroker();
    }

    return INSTANCE;
  }


  /**
   * Adds the time passed since the last time stamp to the accumulated time, sets the time stamp
   * to now and sends the diff up to the server. The accumulated time is reset once the diff has
   * been sent.
   */
  private synchronized void handleTimeDiff() {
    // Synchronized because it runs on the timer thread for ticks and on the caller's thread from
    // appInvisible, and both paths read and move mLastTimeStamp.
    long now = System.currentTimeMillis();
    // Example: with ticks every 30000 ms the diff is about 30000; if the app goes invisible 12 s
    // after a tick, the final slice is about 12000.
    final long diff = now - mLastTimeStamp;
    mLastTimeStamp = now;
    // The accumulator is a persisted running sum, so usage that has not yet been cleared survives
    // a process restart.
    long accumulatedMs =
        PersistenceManager.getInstance().getLong(ACCUMULATED_MS, 0L) + diff;
    PersistenceManager.getInstance().putLong(ACCUMULATED_MS, accumulatedMs);

    // Only the current slice, not the accumulated sum, is passed on for reporting.
    registerUsage(diff, new ResultCallback() {
      @Override
      public void success(Object data) {
        Log.d(TAG, "Time usage sent: " + diff);
        PersistenceManager.getInstance().putLong(ACCUMULATED_MS, 0);
      }

      @Override
      public void failure(String message) {
        Log.e(TAG, "Could send time diff");
      }
    });



  }
  /**
   * Builds a nested EventRequest for one time slice, with a body holding a device header and a
   * usage event, and queues it for the /events path.
   */
  private void registerUsage(long msDiff, final ResultCallback callback) {

    // Global wrapper
    EventRequest eventRequest = new EventRequest();

    // Event
    EventBody body = new EventBody();
    eventRequest.setBody(body);

    EventHeader eventHeader = new EventHeader();

    //Device info
    DeviceInfo deviceInfo = new DeviceInfo();
    deviceInfo.setManufacturer(Build.MANUFACTURER);
    deviceInfo.setModel(Build.MODEL);
    deviceInfo.setOsVersion(System.getProperty("os.version"));
    deviceInfo.setTimezone(TimeZone.getDefault().getDisplayName());
    deviceInfo.setLanguage(Locale.getDefault().getLanguage());
    deviceInfo.setAppVersion(getAppVersion());
    deviceInfo.setPlatform("Android");
    deviceInfo.setPlatformVersion(Build.VERSION.RELEASE);
    eventHeader.setDevice(deviceInfo);

    //App Info
    AppInfo appInfo = new AppInfo();
    eventHeader.setAppInfo(appInfo);

    //Event info
    Event event = new Event();
    UsageData usageData = new UsageData();
    event.setData(usageData);

    // User and family ids come from mUser as it was last loaded by hasActiveSubscription. This
    // method calls that only later, for the subscription flag, so the ids reflect the previous
    // refresh; null ids become empty strings.
    usageData.setUserId(getUserId() == null ? "" : getUserId());
    usageData.setAndroidId(getAndroidId());
    usageData.setFamilyId(getFamilyId() == null ? "" : getFamilyId());
    usageData.setSdkKey(getSDKKey());
    usageData.setEventName("TIMEUSAGE");
    // isInTrial can also record the one-time trial-stopped event as a side effect.
    usageData.setInTrial(isInTrial());
    usageData.setTriggeringGame(getTriggeringGame() != null ? getTriggeringGame() : "");
    usageData.setHasSubscription(hasActiveSubscription());
    usageData.setEventType("TIMEUSAGE");
    usageData.setVersion("1.0");
    // The pattern gives an ISO-8601 style stamp with milliseconds and a literal Z.
    usageData.setTimestamp(NetworkBroker.formatUtcDate("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));

    Duration duration = new Duration();
    duration.setMillis(msDiff);
    usageData.setDuration(duration);

    body.setHeader(eventHeader);
    body.setEvent(event);
    // The request is only queued here; delivery happens through the inherited queue.
    mConsumableEventQueue.enqueue(new ApiRequest(eventRequest, "/events", 1));

  }

  private void setGameImageList(List<GameImage> data) {
    PersistenceManager.getInstance().putObject(GAME_IMAGE_LIST, data);
  }

  /**
   * Setup runs only on the first call, guarded by mApplication, while the notification counter
   * below runs on every call. trialDuration and notificationFrequency are in milliseconds,
   * matching TrialPeriod arithmetic and currentTimeMillis.
   */
  public void init(Application application, Context activityContext, long trialDuration, long notificationFrequency, String versionName, String sdkKey, String packageId) {
    if (mApplication == null) {
      mApplication = application;
      // The persistence context must be set before TrialPeriod.init, which reads the saved trial
      // state through it.
      PersistenceManager.getInstance().setContext(mApplication);
      TrialPeriod.init(trialDuration);
      NetworkBroker.init(mApplication);

      // The expired screen is flagged only if it has not been shown before;
      // HAS_SHOWN_TRIAL_EXPIRED_SCREEN is read here but not written.
      if (TrialPeriod.getInstance().isTrialActivated() && TrialPeriod.getInstance().hasExpired()) {
        boolean hasShown = PersistenceManager.getInstance()
            .getBoolean(HAS_SHOWN_TRIAL_EXPIRED_SCREEN, false);
        PersistenceManager.getInstance()
            .putBoolean(SHOW_TRIAL_EXPIRED_SCREEN, !hasShown);
      }

      // The congrats flag is cleared on every fresh start.
      PersistenceManager.getInstance()
          .putBoolean(SHOW_CONGRATS_SCREEN, false);

      Environment currentEnvironment = NetworkBroker.getInstance().getEnvironment();
      // Because of this check, useEnvironment only has an effect if it is called before the first
      // init.
      if (mSelectedEnvironment != currentEnvironment) {
        PersistenceManager.getInstance().setEnvironment(mSelectedEnvironment);
      }
      this.packageId = packageId;
      mInGameTrialDuration = trialDuration;
      appVersionName = versionName;
      this.sdkKey = sdkKey;

      // Registered on the Application so that lifecycle callbacks arrive for every activity of the
      // app.
      mApplicationMonitor = new ApplicationVisibilityMonitor();
      mApplication.registerActivityLifecycleCallbacks(mApplicationMonitor);

      // Needs mApplication, which is set above. The three fetches run asynchronously in no set
      // order, and their failures are ignored, so any earlier cached value stays in place.
      fetchShazingPrice(Locale.getDefault().getLanguage(), new ResultCallback() {
        @Override
        public void success(Object data) {
          ShazingPrice shazingpriceInfo = (ShazingPrice) data;
          setShazingInfo(shazingpriceInfo);
        }

        @Override
        public void failure(String message) {

        }
      });

      fetchAppIcons(new ResultCallback() {
        @Override
        public void success(Object data) {
          // The instanceof check also skips a null result, for example when the body parses to
          // nothing.
          if (data instanceof List) {
            setAppIcons((List<ShazingBenefit>) data);
          }
        }

        @Override
        public void failure(String message) {
        }
      });

      fetchGameImageList(new ResultCallback() {
        @Override
        public void success(Object data) {
          if (data instanceof List) {
            setGameImageList((List<GameImage>) data);
          }
        }

        @Override
        public void failure(String message) {
        }
      });
    }

    // hasActiveSubscription also reloads mUser from the provider.
    if (hasActiveSubscription()) {
      long lastTime =
          PersistenceManager.getInstance().getLong(LAST_NOTIFICATION_TIMESTAMP, 0);
      // Counts a notification slot when none was ever recorded or the last one is older than
      // notificationFrequency. For example, with a frequency of 86400000 and a last stamp at T,
      // the next count happens on an init after T+86400000.
      if (lastTime == 0 || lastTime < System.currentTimeMillis() - notificationFrequency) {
        long notificationcount =
            PersistenceManager.getInstance().getLong(CURRENT_NOTIFICATION_COUNT, 0);
        long mod = notificationcount % 10;

        // The count and the time stamp are advanced together, so the next slot again waits a full
        // interval.
        PersistenceManager.getInstance()
            .putLong(CURRENT_NOTIFICATION_COUNT, notificationcount + 1);
        PersistenceManager.getInstance()
            .putLong(LAST_NOTIFICATION_TIMESTAMP, System.currentTimeMillis());
      }
    }
  }

  /**
   * Stops ticking and reports the slice since the last tick; because of the timer check, a second
   * call without an appVisible in between reports nothing.
   */
  public void appInvisible() {
    appIsRunning = false;

    Log.d("DEBUG", " is set to running " + appIsRunning);
    if (tickTimer != null) {
      tickTimer.cancel();
      tickTimer = null;
      handleTimeDiff();
    }
  }

  private Timer tickTimer;

  public void appVisible() {
    appIsRunning = true;
    Log.d("DEBUG", " is set to running " + appIsRunning);

    // The null check prevents a second timer when appVisible repeats. Resetting the time stamp
    // first keeps time spent invisible out of the next slice.
    if (tickTimer == null) {
      mLastTimeStamp = System.currentTimeMillis();
      // A daemon timer does not keep the JVM alive, and its ticks run on the timer's own thread.
      tickTimer = new Timer(true);
      tickTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          Log.d("DEBUG", "TIIIIICK:" + Thread.currentThread());
          handleTimeDiff();
        }
      }, TICK_INTERVAL, TICK_INTERVAL);
    }
  }

  @Override
  public String getTriggeringGame() {
    // The package id given to init, or null before init.
    return packageId;
  }

  public ShazingPrice getShazingInfo() {
    return (ShazingPrice) PersistenceManager.getInstance()
        .getObject(SHAZING_INFO, ShazingPrice.class);
  }

  /**
   * Requests /apps/<packageId>/<sdkKey>/status, so init must already have set both ids.
   */
  public void fetchAppStatus(final ResultCallback callback) {
    NetworkBroker.getInstance()
        .request(PATH_APPS + "/" + packageId + "/" + sdkKey + "/status", null,
            new BrokerCallback() {
              @Override
              public void success(Object data) {
                Gson gson = new GsonBuilder().setLenient().create();
                // On success the status also feeds TrialPeriod.setDurationFromServer.
                // callback.success is called without a null check, so callers must pass a
                // callback.
                ProjectStatus status = gson.fromJson((String) data,
                    new TypeToken<ProjectStatus>() {
                    }.getType());
                PersistenceManager.getInstance().putBoolean(IS_ACTIVE, status.getIsActive());
                TrialPeriod.setDurationFromServer(status.mTrial);
                Log.d("fetchAppStatus", (String) data);
                callback.success(status);
              }

              @Override
              public void failure(int errorCode, String message) {
                fireGeneralFailure(Integer.toString(errorCode), message);
                if (callback != null) {
                  // Failure paths pass null as the message to the caller; details reach only the
                  // fire methods and the log.
                  callback.failure(null);
                }
              }

              @Override
              public void authFailure() {
                if (callback != null) {
                  callback.failure(null);
                }
              }

              @Override
              public void networkFailure() {
                fireNetworkFailure();
                if (callback != null) {
                  callback.failure(null);
                }
              }

              @Override
              public void serverFailure() {
                fireServerFailure();
                if (callback != null) {
                  callback.failure(null);
                }
              }
            });
  }

  /**
   * Fetches the global benefit list from /benefits. Unlike the status fetch, authFailure here only
   * logs and leaves the callback uncalled.
   */
  public void fetchAppIcons(final ResultCallback callback) {
    NetworkBroker.getInstance().request(PATH_BENEFITS, null, new BrokerCallback() {
      @Override
      public void success(Object data) {
        Gson gson = new GsonBuilder().setLenient().create();
        List<ShazingBenefit> shazingbenefitsList =
            gson.fromJson((String) data, new TypeToken<List<ShazingBenefit>>() {
            }.getType());
        callback.success(shazingbenefitsList);
      }

      @Override
      public void failure(int errorCode, String message) {
        fireGeneralFailure(Integer.toString(errorCode), message);
        if (callback != null) {
          callback.failure(null);
        }
      }

      @Override
      public void authFailure() {
        Log.d("SDKServiceBroker", "PINPOINT authFailure");
      }

      @Override
      public void networkFailure() {
        fireNetworkFailure();
        if (callback != null) {
          callback.failure(null);
        }
      }

      @Override
      public void serverFailure() {
        fireServerFailure();
        if (callback != null) {
          callback.failure(null);
        }
      }
    });
  }

  public void fetchGameImageList(final ResultCallback callback) {
    // Example: packageId "com.x" and sdkKey "k" give /apps/com.x/k/benefits.
    String url = String.format(PATH_GAME_IMAGE, packageId, sdkKey);
    NetworkBroker.getInstance().request(url, null, new BrokerCallback() {
      @Override
      public void success(Object data) {
        Gson gson = new GsonBuilder().setLenient().create();
        List<GameImage> gameImageList =
            gson.fromJson((String) data, new TypeToken<List<GameImage>>() {
            }.getType());
        callback.success(gameImageList);
      }

      @Override
      public void failure(int errorCode, String message) {
        fireGeneralFailure(Integer.toString(errorCode), message);
        if (callback != null) {
          callback.failure(null);
        }
      }

      @Override
      public void authFailure() {
        Log.d("SDKServiceBroker", "Fetching game image list authFailure");
      }

      @Override
      public void networkFailure() {
        fireNetworkFailure();
        if (callback != null) {
          callback.failure(null);
        }
      }

      @Override
      public void serverFailure() {
        fireServerFailure();
        if (callback != null) {
          callback.failure(null);
        }
      }
    });
  }

  /**
   * Needs init first, because it reads mApplication. The network country ISO fills both country
   * parameters. The product id is PRODUCT_SINGLEUSER.
   */
  public void fetchShazingPrice(String language, ResultCallback callback) {
    String simCountry = ((TelephonyManager) mApplication.getSystemService(Context.TELEPHONY_SERVICE))
        .getNetworkCountryIso();

    // Values are concatenated without URL encoding. For example, language "en" and network country
    // "us" give
    // /price?lang=en&country_sim=us&country_cell=us&iap_pid=monthly_singleuser_subscription.
    String url = PATH_PRICE +
        "?lang=" + language +
        "&country_sim=" + simCountry +
        "&country_cell=" + simCountry +
        "&iap_pid=" + PRODUCT_SINGLEUSER;
    NetworkBroker.getInstance().request(url, null, new BrokerCallback() {
      @Override
      public void success(Object data) {
        Gson gson = new GsonBuilder().setLenient().create();
        ShazingPrice priceObject = gson.fromJson((String) data, ShazingPrice.class);
        callback.success(priceObject);
      }

      @Override
      public void failure(int errorCode, String message) {
        fireGeneralFailure(Integer.toString(errorCode), message);
        if (callback != null) {
          callback.failure(null);
        }
      }

      @Override
      public void authFailure() {
        // As in fetchAppIcons, authFailure only logs, so the callback is not told.
        Log.d("SDKServiceBroker", "PINPOINT authFailure");
      }

      @Override
      public void networkFailure() {
        fireNetworkFailure();
        if (callback != null) {
          callback.failure(null);
        }
      }

      @Override
      public void serverFailure() {
        fireServerFailure();
        if (callback != null) {
          callback.failure(null);
        }
      }
    });
  }


  /**
   * Logs only. errorCode must be non-null, which holds for every caller here since each one passes
   * Integer.toString.
   */
  public void fireGeneralFailure(String errorCode, String message) {
    Log.e("SDKServiceBroker", "GeneralFailure triggered");
    String subscriptionExpired = Integer.toString(417);
    if (errorCode.equals(subscriptionExpired)) {
    }
  }

  public void fireNetworkFailure() {
    Log.e("SDKServiceBroker", "NetworkFailure triggered");
  }

  public void fireServerFailure() {
    Log.e("SDKServiceBroker", "ServerFailure triggered");
  }

  public Context getApplicationContext() {
    return mApplication;
  }

  /**
   * Any exception while reading the cached price, for example dereferencing an absent price
   * object, yields an empty string.
   */
  public String getLocalizedSubscriptionPrice() {
    try {
      return getInstance().getShazingInfo().getPrice();
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * A stored list, even an empty one, is returned as is. Only when nothing is stored are six
   * placeholders built, each with an empty app id and the broken_image resource id as its icon
   * text.
   */
  public List<ShazingBenefit> getAppIcons() {
    List<ShazingBenefit> appIconList = null;
    Type type = new TypeToken<List<ShazingBenefit>>() {
    }.getType();
    appIconList = (List<ShazingBenefit>) PersistenceManager.getInstance().getObject(APP_ICONS, type);
    if (appIconList == null) {
      appIconList = new ArrayList<>();
      for (int i = 0; i < 6; i++) {
        appIconList.add(new ShazingBenefit("", String.valueOf(R.drawable.broken_image)));
      }
    }
    return appIconList;
  }

  /**
   * Same fallback as getAppIcons, but with three placeholders.
   */
  public List<GameImage> getGameImageList() {
    List<GameImage> gameImageList = null;
    Type type = new TypeToken<List<GameImage>>() {
    }.getType();
    gameImageList = (List<GameImage>) PersistenceManager.getInstance().getObject(GAME_IMAGE_LIST, type);
    if (gameImageList == null) {
      gameImageList = new ArrayList<>();
      for (int i = 0; i < 3; i++) {
        gameImageList.add(new GameImage(String.valueOf(R.drawable.broken_image)));
      }
    }
    return gameImageList;
  }

  public void useEnvironment(Environment environment) {
    // Takes effect only when called before the first init.
    mSelectedEnvironment = environment;
  }

  public void setAppIcons(List<ShazingBenefit> iconList) {
    PersistenceManager.getInstance().putObject(APP_ICONS, iconList);
  }

  public void setShazingInfo(ShazingPrice shazingInfo) {
    PersistenceManager.getInstance().putObject(SHAZING_INFO, shazingInfo);
  }

  @Override
  public String getAppVersion() {
    return appVersionName;
  }

  @Override
  public String getAndroidId() {

    // Needs init, since getApplicationContext returns null before it.
    return Settings.Secure.getString
        (getApplicationContext().getContentResolver(),
            Settings.Secure.ANDROID_ID);
  }

  @Override
  public String getUserId() {
    return mUser != null ? mUser.userId : null;
  }

  @Override
  public String getFamilyId() {
    return mUser != null ? mUser.familyId : null;
  }

  @Override
  public boolean hasActiveSubscription() {
    // Each call reloads the user, which also changes what getUserId and getFamilyId return.
    mUser = FetchUserFromProvider.getUser(mApplication);
    return mUser != null && mUser.access;
  }

  @Override
  public boolean isInTrial() {
    // hasExpired is already false for a trial that was never activated, so expiry alone decides
    // the logging below.
    boolean isInGameTrial =
        getTrialPeriod().isTrialActivated() && !getTrialPeriod().hasExpired();
    // HAS_LOGGED_TRIAL_END makes the trial-stopped event fire at most once for the stored data.
    if (getTrialPeriod().hasExpired() && !PersistenceManager.getInstance()
        .getBoolean(HAS_LOGGED_TRIAL_END, false)) {

      PersistenceManager.getInstance()
          .putBoolean(HAS_LOGGED_TRIAL_END, true);
      getInstance().registerEvent(
          "EVENT_SDK_INGAME_TRIAL_STOPPED");
      Log.d(TAG, "Logged trial end");
    }

    return isInGameTrial;
  }

  public void setTrialPeriod(TrialPeriod trialPeriod) {
    // Activation stamps the start and end times before saving, and the saved object is what
    // TrialPeriod.init restores on the next launch.
    trialPeriod.setTrialActivated(true);
    PersistenceManager.getInstance().putObject(ENDING_TRIAL_TIME, trialPeriod);
  }

  public TrialPeriod getTrialPeriod() {
    return TrialPeriod.getInstance();
  }

  public long getTrialTimeLeft() {

    return getTrialPeriod().getTrialTimeLeft();
  }

  public String getTrialLeftFormatted() {
    // While in trial, counts are rounded up by one unit; for example, 36 h left shows 2 days in
    // trial and 1 day otherwise.
    boolean singular = !isInTrial();
    return getTrialPeriod().getTimeLeftFormatted(mApplication, singular);
  }

  public int getTrialDays() {
    // Whole days, truncated, so 36 h gives 1.
    return (int) (mInGameTrialDuration / TrialPeriod.ONE_DAY);
  }

  public long getTrialPeriodDuration() {
    return mInGameTrialDuration;
  }

  public boolean isProjectActive() {
    // True until a status fetch stores false, through the mIsActive default.
    return PersistenceManager.getInstance().getBoolean(IS_ACTIVE, mIsActive);
  }

  public boolean inGameTrialAllowed() {
    // Uses the duration passed to init, not one from the server; 0, NO_GAME_TRIAL and
    // NO_GAME_TRIAL_SET all mean no trial.
    return getInstance().getTrialPeriodDuration() > 0;
  }

  @Override
  public String getSDKKey() {
    return sdkKey;
  }

}
