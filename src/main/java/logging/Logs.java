/*
 * Writes info-level messages to the Android log, but only when BuildInfo does not report a user
 * build.
 */
package logging;

import android.util.Log;

/** Static class to enable/disable logging */
@SuppressWarnings("SameParameterValue")
public final class Logs {
  public static final boolean loggingEnabled = !BuildInfo.isUserBuild;

  public static void info(String tag, String message) {
    if (loggingEnabled) {
      Log.i(tag, message);
    }
  }
}
