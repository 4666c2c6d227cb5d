/*
 * Records whether Build.TYPE is "user", read once at class load.
 */
package logging;

import android.os.Build;

/** Build flags */
public final class BuildInfo {
  public static final boolean isUserBuild = "user".equals(Build.TYPE);
}
