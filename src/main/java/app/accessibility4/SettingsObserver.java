/*
 * Watches a setting for WarningBanner and, while the screen reader is on, works out which hint the
 * banner should show. If that hint differs from banner.hintText, ignoring case, the banner is
 * rebuilt when its preference is on and a view exists. Otherwise the stored hint is cleared and
 * this observer unregisters itself.
 */
package app.accessibility4;

import app.dialogs.AccessibilityServiceHelper;
import app.dialogs.PlatformSettings;

public final class SettingsObserver extends android.database.ContentObserver {
  public final WarningBanner banner;

  public SettingsObserver(WarningBanner banner, android.os.Handler handler) {
    super(handler);
    this.banner = banner;
  }

  @java.lang.Override
  public void onChange(boolean selfChange) {
    super.onChange(selfChange);
    final android.content.Context context = banner.context;
    if (AccessibilityServiceHelper.isScreenReaderEnabled(context)) {
      final java.lang.String newHint;
      if (banner.enabledViaTouch) {
        newHint = context.getResources().getString(com.amazon.logan.R.string.voiceview_hint_banner_tv_touch);
      } else {
        final java.lang.String assignedShortcut = PlatformSettings.getAccessibilityShortcut(context.getContentResolver());
        final java.lang.String newOtherHint = context.getResources().getString(com.amazon.logan.R.string.voiceview_hint_banner_settings);
        final java.lang.String newHintTriplePress = context.getResources().getString(com.amazon.logan.R.string.voiceview_hint_banner_triple_press);
        // Either screen reader shortcut value selects the triple-press hint. Any other value,
        // including null, selects the settings hint.
        if ("screen_reader_on_off".equals(assignedShortcut) || "screen_reader_off".equals(assignedShortcut)) {
          newHint = newHintTriplePress;
        } else {
          newHint = newOtherHint;
        }
      }
      if (!(newHint.equalsIgnoreCase(banner.hintText))) {
        // A missing preference counts as enabled (1).
        final int banner_enabled = banner.prefs.getInt("pref_banner_enabled", 1);
        if (banner_enabled == 1) {
          if (banner.bannerView != null) {
            // Resetting bannerVisible lets the uiHandler treat the next speech state as a real
            // change for the rebuilt view.
            banner.bannerVisible = false;
            banner.hideBanner();
            banner.showBanner();
          }
        } else {
          banner.hintText = "";
          if ((banner.settingsObserver) != null) {
            banner.contentResolver.unregisterContentObserver(banner.settingsObserver);
          }
        }
      }
    }
  }
}
