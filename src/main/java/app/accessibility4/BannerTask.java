/*
 * Runnable that carries one deferred action to whatever handler it is posted on. The action is
 * chosen by kind, and target, arg1 and arg2 are untyped and cast per kind. Kind 0 adds a view to
 * an overlay's window manager, and kind 1 forwards a preference change to the settings listener.
 * Kind 2 flips one accessibility technology in the desired set and saves preferences, and every
 * other kind writes a secure setting. The arguments must match the kind, or run throws
 * ClassCastException.
 */
package app.accessibility4;

import app.dialogs.PlatformSettings;
import app.dialogs.ToggleUtils;

public final class BannerTask implements java.lang.Runnable {
  public final int kind;

  public final java.lang.Object target;

  public final java.lang.Object arg1;

  public final java.lang.Object arg2;

  /**
   * kind is the last parameter. For example, WarningBanner posts (overlay, bannerView, layout
   * params, 0) to add its window.
   */
  public BannerTask(java.lang.Object target, java.lang.Object arg1, java.lang.Object arg2, int kind) {
    this.kind = kind;
    this.target = target;
    this.arg1 = arg1;
    this.arg2 = arg2;
  }

  @java.lang.Override
  public final void run() {
    switch (kind) {
      case 0: {
        OverlayWindow overlay = (OverlayWindow) (target);
        android.view.View view = (android.view.View) (arg1);
        android.view.WindowManager.LayoutParams params = (android.view.WindowManager.LayoutParams) (arg2);
        // Failures from addView are caught so the handler's looper keeps running. They are logged
        // only on dev builds.
        try {
          overlay.windowManager.addView(view, params);
        } catch (java.lang.Exception ex) {
          if (OverlayWindow.debug) {
            android.util.Log.e("AccessibilityOverlay", "addView exception", ex);
          }
        }
        return;
      }
      case 1: {
        com.amazon.logan.provider.PreferenceSettings.CallbackHandler handler = (com.amazon.logan.provider.PreferenceSettings.CallbackHandler) (target);
        java.lang.String key = (java.lang.String) (arg1);
        java.lang.String value = (java.lang.String) (arg2);
        com.amazon.logan.provider.PreferenceSettings settings = handler.outer;
        // The listener is read when the task runs, so if it was cleared after posting the callback
        // is simply skipped.
        if (settings.listener != null) {
          settings.listener.onPreferenceChanged(key, value);
        }
        return;
      }
      case 2: {
        com.amazon.logan.utils.AccessibilityToggleService service = (com.amazon.logan.utils.AccessibilityToggleService) (target);
        java.util.Map prefs = (java.util.Map) (arg1);
        android.content.Intent intent = (android.content.Intent) (arg2);
        java.lang.String action = intent.getAction();
        // The set starts from the techs enabled now, and each action inverts one member by its
        // live state. For example, with VoiceView on, "voice_view" is removed.
        java.util.HashSet techs = ToggleUtils.getEnabledTechs(service);
        java.lang.String tech;
        // Flip the requested technology in the desired set
        switch (action) {
          case "com.amazon.logan.settings.TOGGLE_ON_OFF":
            tech = "voice_view";
            if (service.isVoiceViewEnabled(service)) {
              techs.remove(tech);
            } else {
              techs.add(tech);
            }
            break;
          case "com.amazon.screenmagnifier.settings.TOGGLE_ON_OFF":
            tech = "screen_magnifier";
            if (PlatformSettings.isMagnificationEnabled(service.getContentResolver())) {
              techs.remove(tech);
            } else {
              techs.add(tech);
            }
            break;
          case "com.amazon.logan.settings.TOGGLE_TEXT_BANNER_ON_OFF":
            tech = "text_banner";
            if (service.isTextBannerEnabled(service.settings)) {
              techs.remove(tech);
            } else {
              techs.add(tech);
            }
            break;
          // An unrecognised action returns before the map is touched, so no preference update is
          // written.
          default:
            return;
        }
        // The caller's map is changed in place and then passed to updatePreferences.
        prefs.put("desired_techs", techs);
        service.updatePreferences(prefs);
        return;
      }
      default: {
        android.content.ContentResolver resolver = (android.content.ContentResolver) (target);
        java.lang.String name = (java.lang.String) (arg1);
        java.lang.String value = (java.lang.String) (arg2);
        // Any kind other than 0, 1 or 2 lands here.
        android.provider.Settings.Secure.putString(resolver, name, value);
        return;
      }
    }
  }
}
