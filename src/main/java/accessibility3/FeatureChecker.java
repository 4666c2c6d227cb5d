/*
 * Reports whether the device declares a given system feature through PackageManager, and logs a
 * warning under the tag FeatureStatus when it does not.
 */
package accessibility3;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.util.Log;

public final class FeatureChecker {
  public static boolean hasFeature(@NonNull final Context context,
                                   @NonNull final String feature) {
    final PackageManager packageManager = context.getPackageManager();
    if (!packageManager.hasSystemFeature(feature)) {
      Log.w("FeatureStatus", feature.concat(" unavailable."));
      return false;
    }

    return true;
  }
}
