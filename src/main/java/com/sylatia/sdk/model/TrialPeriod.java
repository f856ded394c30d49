/*
 * Tracks the in-game trial as a process-wide singleton whose whole state is persisted under
 * ENDING_TRIAL_TIME. init must run before getInstance is used: it restores the saved object, or
 * builds a new one whose duration comes from the cached server value or the given default.
 * setTrialActivated stamps start and end times, after which time left counts down to the end time,
 * while before activation the full duration is reported. Negative durations mark no trial or no
 * trial set, and such trials never expire.
 */
package com.sylatia.sdk.model;

import android.content.Context;

import com.sylatia.commonlib.PersistenceManager;
import com.sylatia.sdk.R;

import java.util.Date;

public class TrialPeriod {

  /**
   * All values are in milliseconds; the GAME_TRIAL constants are ready-made trial durations.
   */
  public static long ONE_MINUTE = 1000 * 60; //1 minute
  public static long ONE_HOUR = 1000 * 60 * 60; // 1 hour
  public static long ONE_DAY = 1000 * 60 * 60 * 24; // 24 hours
  public static final long ONE_SECOND_GAME_TRIAL = 1000;
  public static final long ONE_MINUTE_GAME_TRIAL = ONE_MINUTE;
  public static final long ONE_HOUR_GAME_TRIAL = ONE_HOUR;
  public static final long ONE_DAY_GAME_TRIAL = ONE_DAY;
  public static final long ONE_WEEK_GAME_TRIAL = ONE_DAY * 7;
  /**
   * Negative sentinels: -1 means no trial and -2 means none has been set, and hasExpired treats
   * both as never expiring.
   */
  public static final long NO_GAME_TRIAL = -1;
  public static final long NO_GAME_TRIAL_SET = -2;
  private long duration = NO_GAME_TRIAL_SET;

  private boolean trialActivated;
  private long startTime;
  private long endTime;
  /**
   * Set only by init and setDurationFromServer, so it is null before either runs.
   */
  private static TrialPeriod instance;

  private long getDifferenceMilliseconds(Date d1, Date d2) {
    return d2.getTime() - d1.getTime();
  }

  private long getEndTime() {
    return endTime;
  }

  static void init(long trialDuration) {
    TrialPeriod trial =
        (TrialPeriod) PersistenceManager.getInstance().getObject(SDKServiceBroker.ENDING_TRIAL_TIME, TrialPeriod.class);
    if (trial == null) {
      trial = new TrialPeriod();
      // A duration cached from an earlier server response wins over the init argument.
      trial.duration = PersistenceManager.getInstance().getLong(SDKServiceBroker.CACHED_TRIAL_PERIOD, trialDuration);
    }
    instance = trial;
  }

  public static TrialPeriod getInstance() {
    return instance;
  }

  private TrialPeriod() {
  }

  static void setDurationFromServer(long durationFromServer) {
    TrialPeriod trial =
        (TrialPeriod) PersistenceManager.getInstance().getObject(SDKServiceBroker.ENDING_TRIAL_TIME, TrialPeriod.class);
    // Applies only when no trial object is saved. A saved trial keeps its own duration and end
    // time, and the cached value is used only by later inits.
    if (trial == null) {
      trial = new TrialPeriod();
      trial.duration = durationFromServer;
      PersistenceManager.getInstance().putLong(SDKServiceBroker.CACHED_TRIAL_PERIOD, durationFromServer);
    }
    instance = trial;

  }

  public String getTimeLeftFormatted(Context context, boolean singular) {
    // Before activation the full duration counts as time left; after it, the time until endTime
    // counts, floored at 0.
    long end = isTrialActivated()
        ? getDifferenceMilliseconds(new Date(), new Date(getEndTime()))
        : duration;
    end = end < 0 ? 0 : end;
    if (end / ONE_DAY != 0) {
      // Example: 36 h left gives 1 day when singular and 2 otherwise, 30 min gives 30 or 31
      // minutes, and anything under a minute gives 0 or 1.
      int days = (int) (end / ONE_DAY) + (singular ? 0 : 1);
      return context.getResources().getQuantityString(R.plurals.trial_period_days_left, days, days);
    } else if (end / ONE_HOUR != 0) {
      int hours = (int) (end / ONE_HOUR) + (singular ? 0 : 1);
      return context.getResources().getQuantityString(R.plurals.trial_period_hours_left, hours, hours);
    } else {
      int minutes = (int) (end / ONE_MINUTE) + (singular ? 0 : 1);
      return context.getResources().getQuantityString(R.plurals.trial_period_minutes_left, minutes, minutes);
    }

  }

  public long getTrialTimeLeft() {
    long end = isTrialActivated()
        ? getDifferenceMilliseconds(new Date(), new Date(getEndTime()))
        : duration;
    end = end < 0 ? 0 : end;
    return end;
  }

  public boolean hasExpired() {
    // No game trial, or no trial duration set
    if (duration == NO_GAME_TRIAL || duration == NO_GAME_TRIAL_SET) {
      return false;
    } else {
      return isTrialActivated() && (new Date().getTime() > getEndTime());
    }
  }

  public boolean isTrialActivated() {
    return trialActivated;
  }

  void setTrialActivated(boolean trialActivated) {
    // This also fixes endTime as now plus duration, so it must be called after the duration is
    // known.
    this.trialActivated = trialActivated;
    startTime = new Date().getTime();
    endTime = startTime + duration;
  }

}
