package app.accessibility3;

import android.util.Log;

import androidx.annotation.AnyThread;

import app.dialogs.BuildUtils;
import app.dialogs.HiddenApiReflector;

@AnyThread
public final class SystemPropertyConfig {
  /** Indicates whether any Logan system logging is enabled. */
  public static final boolean ENABLED = BuildUtils.isDevBuild;

  /** Events log level. */
  public static volatile int eventsLevel;

  /** Speech log level. */
  public static volatile int speechLevel;

  /** Focus log level. */
  public static volatile int focusLevel;

  /** Perf log level. */
  public static volatile long perfLevel;

  /** Metrics log level. */
  public static volatile int metricsLevel;

  // Read the levels once when the class is loaded.
  static {
    // When ENABLED is false no level is read, and every field keeps the Java default 0, including
    // perf and metrics.
    if (ENABLED) {
      refresh();
    }
  }

  public static int getSpeechLogLevel() {
    // Callers get 0 whenever logging is disabled, whatever the field holds.
    return ENABLED ? speechLevel : 0;
  }

  /** Updates cached copies of the current log levels from the system. */
  public static synchronized void refresh() {
    // Synchronized on the class so concurrent refreshes do not interleave their writes. The fields
    // are volatile, so readers see new values without taking the lock.
    if (ENABLED) {
      final String TAG = "LoganSystemPropertyManager";
      // Events, speech and focus default to 0, and perf and metrics to -1. The same defaults apply
      // when the lookup returns null.
      Integer el = HiddenApiReflector.getSystemPropertyInt("debug.logan.log.events", 0);
      eventsLevel = ((el != null) ? el.intValue() : 0);

      Integer sl = HiddenApiReflector.getSystemPropertyInt("debug.logan.log.speech", 0);
      speechLevel = ((sl != null) ? sl.intValue() : 0);

      Integer fl = HiddenApiReflector.getSystemPropertyInt("debug.logan.log.focus", 0);
      focusLevel = ((fl != null) ? fl.intValue() : 0);

      Long pl = HiddenApiReflector.getSystemPropertyLong("debug.logan.log.perf", -1);
      perfLevel = ((pl != null) ? pl.longValue() : -1);

      Integer ml = HiddenApiReflector.getSystemPropertyInt("debug.logan.log.metrics", -1);
      metricsLevel = ((ml != null) ? ml.intValue() : -1);

      Log.i(
          TAG,
          String.format(
              "refresh: events=%1$d speech=%2$d focus=%3$d perf=%4$d metrics=%5$d", eventsLevel,
              speechLevel, focusLevel, perfLevel, metricsLevel));
    }
  }
}
