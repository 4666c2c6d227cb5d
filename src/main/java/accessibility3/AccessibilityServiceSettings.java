package accessibility3;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.amazon.logan.LoganAccessibilityService;

import java.util.Arrays;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** This class helps you manipulate the list of enabled accessibility services. */
public final class AccessibilityServiceSettings {
  public static final boolean debugEnabled = DebugUtils.isDebug;
  /**
   * Enabled-services settings are colon-separated component names.
   */
  public static final Pattern colonPattern = Pattern.compile(":");
  /**
   * Adds the service to the list of enabled Accessibility Services if it was not already enabled.
   *
   * @param context application context
   * @return `true` if the service was not already enabled and is now enabled, and `false` if it
   *     **was** already enabled or only its short component name was replaced.
   */
  public static boolean enableService(@NonNull final Context context,
                                      @NonNull final String settingsKey,
                                      @NonNull final String enabledKey) {
    // A Set drops duplicates and loses the original order, so the rewritten setting may list
    // services in a different order.
    final Set<String> existingServices = getEnabledServices(context, settingsKey).collect(
        Collectors.toSet());
    final String fullName = getFullComponentName();
    // Already enabled under the full name: nothing is written.
    if (existingServices.contains(fullName)) {
      return false;
    }

    // Measured before the short name is removed, so it reflects the setting as stored.
    final boolean wasEmpty = existingServices.isEmpty();
    // Any short-form entry is dropped, so the service is listed once under its full name.
    final boolean replacing = existingServices.remove(getShortComponentName());

    existingServices.add(fullName);
    final String setting = String.join(":", existingServices);
    Settings.Secure.putString(context.getContentResolver(), settingsKey, setting);
    // Turn accessibility on if no other service was enabled.
    if (wasEmpty) {
      // Accessibility is switched on only when this service is the first one enabled.
      Settings.Secure.putInt(context.getContentResolver(), enabledKey, 1);
    }
    // False when this only replaced a short-form entry.
    return !replacing;
  }

  @NonNull public static void logServiceName() {
    String serviceName = LoganAccessibilityService.class.getName().replaceFirst("^([^.]+\\.)*", "")
                                     .replaceFirst("(Accessibility)?Service$", "");
  }

    /**
     * Removes the service from the list of enabled Accessibility Services.
     *
     * @param context application context
     * @return `true` if the service was previously enabled and is now disabled,
     *      and `false` if there is no state change.
     */
  public static boolean disableService(@NonNull final Context context,
                                       @NonNull final String settingsKey,
                                       @NonNull final String enabledKey) {
    final Set<String> existingServices =
        getEnabledServices(context, settingsKey).collect(Collectors.toSet());
    // The short name is removed only when the full name was absent, because of short-circuit
    // evaluation.
    boolean changed = existingServices.remove(getFullComponentName())
        || existingServices.remove(getShortComponentName());
    if (changed) {
      final String setting = String.join(":", existingServices);
      Settings.Secure.putString(context.getContentResolver(), settingsKey, setting);
      // Turn accessibility off once no service is left.
      if (existingServices.isEmpty()) {
        // The enabled flag is cleared only when this removal left the list empty.
        Settings.Secure.putInt(context.getContentResolver(), enabledKey, 0);
      }
    }
    return changed;
  }

  @NonNull public static String getShortComponentName() {
    final String name = LoganAccessibilityService.class.getName();
    final int lastDot = name.lastIndexOf('.');
    // The substring starts at the dot and keeps it: "a.b.Svc" gives "a.b/.Svc".
    return name.substring(0, lastDot) + "/" + name.substring(lastDot);
  }

  @NonNull public static String getFullComponentName() {
    final String pkgName = LoganAccessibilityService.class.getPackage().getName();
    final String className = LoganAccessibilityService.class.getName();
    // Package plus fully qualified class, for example "a.b/a.b.Svc".
    return pkgName + "/" + className;
  }

  @TargetApi(Build.VERSION_CODES.P)
  @NonNull
  public static Stream<String> getEnabledServices(@NonNull final Context context,
                                                  @NonNull final String settingsKey) {
    final String settingValue = Settings.Secure.getString(context.getContentResolver(), settingsKey);
    // A missing or empty setting yields an empty stream rather than one blank entry.
    if (settingValue == null || settingValue.isEmpty()) {
      return Stream.empty();
    }
    // Limit 0 drops trailing empty strings, and mapper 0 expands short forms. "a/.B:c/d.E" gives
    // "a/a.B" and "c/d.E".
    return Arrays.stream(colonPattern.split(settingValue, 0))
                   .map(new ResultMapper(0));
  }
}
