/*
 * Watches the "tutorial_exited" preference. The first time it is reported as true while the local
 * flag is still set, and the platform shortcut is "screen_reader_off", it records a metric and
 * asynchronously switches the shortcut to "screen_reader_on_off". The constructor creates
 * PreferenceSettings on the calling thread's looper and registers this object as its listener.
 * Only then does it read the starting flag, which defaults to true when the preference is absent.
 */
package feature;

import android.content.ContentResolver;
import android.os.Looper;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.provider.PreferenceSettings;

import app.accessibility3.LoganCore;
import app.metrics2.ShortcutMetrics;
import app.dialogs.BuildUtils;
import app.dialogs.PlatformSettings;

public final class AccessibilityShortcutFeature extends FeatureBase implements
    PreferenceSettings.PreferenceListener {
  public static final int DEFAULT_STATE = 0;
  private static final boolean DEBUG = BuildUtils.isDevBuild;
  public final ContentResolver resolver;
  public boolean tutorialExited;
  @NonNull
  public final PreferenceSettings preferences;

  public AccessibilityShortcutFeature(@NonNull LoganAccessibilityService context, @NonNull LoganCore feature) {
    super(feature, "com.amazon.logan.feature.DefaultAccessibilityShortcutFeature");
    resolver = context.getContentResolver();
    preferences = new PreferenceSettings(context, Looper.myLooper());
    preferences.registerListener(this);
    tutorialExited = preferences.getBoolean("tutorial_exited", true);
  }

  @Override
  public final void onDatabaseChanged() {
  }

  @Override
  @MainThread
  public final void onPreferenceChanged(@NonNull String db, @Nullable String context) {
    // Boolean.parseBoolean is true only for "true" in any letter case and false for null, so a
    // null or other value is ignored.
    if ("tutorial_exited".equals(db) && Boolean.parseBoolean(context)) {
      // The stored preference is written back to false. If that write fires this callback again,
      // the value "false" fails the check above, so the block does not run twice.
      preferences.putBoolean("tutorial_exited", false);
      if (tutorialExited) {
        // Switch the shortcut on when it was used while the tutorial was shown
        String id = PlatformSettings.getAccessibilityShortcut(resolver);
        if ("screen_reader_off".equals(id)) {
          ShortcutMetrics.recordShortcut("ShortcutUsedInOOBE", 1L);
          PlatformSettings.writeSecureStringAsync(resolver, "accessibility_shortcut",
              "screen_reader_on_off");
        }
        // Cleared whether or not the shortcut was changed, so later reports in this instance only
        // reset the preference.
        tutorialExited = false;
      }
    }
  }
}
