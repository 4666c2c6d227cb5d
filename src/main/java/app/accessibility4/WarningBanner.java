/*
 * Shows an accessibility overlay banner with a hint for turning the screen reader off, on Fire
 * tablets, on isKnightVariant devices or when enabledViaTouch is set. showBanner inflates the
 * layout, picks the hint from the device and the accessibility shortcut, registers a
 * SettingsObserver and posts the window add to the overlay handler. hideBanner undoes these steps,
 * and locale or orientation changes rebuild the banner by calling hide then show. On
 * isKnightVariant devices, speech state changes reach uiHandler after a 50 ms debounce and pulse
 * the banner while speech plays.
 */
package app.accessibility4;

import app.accessibility3.ConfigChangeReceiver;
import app.accessibility3.LoganCore;
import app.metrics2.SystemMetrics;
import accessibility.tasks.ServiceTask;
import app.dialogs.PlatformSettings;
import app.dialogs.SystemUtils;

public final class WarningBanner implements ConfigChangeReceiver.ConfigListener , com.amazon.logan.speech.SpeechManager.StateListener {
  /**
   * TimeUnit.MILLISECONDS.toMillis returns its input, so these are simply 50 ms and 350 ms.
   */
  public static final long debounceMs = java.util.concurrent.TimeUnit.MILLISECONDS.toMillis(50);

  public static final long animationMs = java.util.concurrent.TimeUnit.MILLISECONDS.toMillis(350);

  @androidx.annotation.NonNull()
  public final android.os.Handler uiHandler = new android.os.Handler(android.os.Looper.myLooper()) {
    @java.lang.Override
    public void handleMessage(@androidx.annotation.NonNull()
    android.os.Message msg) {
      if (bannerView == null) {
        return;
      }
      final android.view.View layout = bannerView.findViewById(com.amazon.logan.R.id.bannerLayout);
      final android.view.View icon = bannerView.findViewById(com.amazon.logan.R.id.bannerIcon);
      if ((layout == null) || (icon == null)) {
        return;
      }
      final boolean visibility = msg.what == 0;
      // A repeat of the current state is dropped, so the animators restart only on a real
      // transition.
      if (visibility == bannerVisible) {
        return;
      }
      bannerVisible = visibility;
      // The animators are built once per view. hideBanner sets both to null so the next view gets
      // fresh ones bound to its own background and icon.
      if ((bannerAnimator == null) || (iconAnimator == null)) {
        final android.graphics.drawable.Drawable background = layout.getBackground();
        bannerAnimator = android.animation.ObjectAnimator.ofInt(background, "alpha", (bannerVisible) ? 255 : 1, (bannerVisible) ? 1 : 255);
        iconAnimator = android.animation.ObjectAnimator.ofFloat(icon, "alpha", (bannerVisible) ? 1.0F : 0.0F, (bannerVisible) ? 0.0F : 1.0F);
        bannerAnimator.setDuration(WarningBanner.animationMs);
        iconAnimator.setDuration(WarningBanner.animationMs);
        bannerAnimator.setRepeatMode(android.animation.ObjectAnimator.REVERSE);
        iconAnimator.setRepeatMode(android.animation.ObjectAnimator.REVERSE);
      }
      // Restarting at 1 minus the old fraction keeps the alpha continuous when the direction
      // flips. For example, 0.3 into 255→1 gives 255−0.3×254 ≈ 179, and 0.7 into 1→255 gives
      // 1+0.7×254 ≈ 179.
      final float oldFraction = bannerAnimator.getAnimatedFraction();
      bannerAnimator.cancel();
      iconAnimator.cancel();
      bannerAnimator.setIntValues((bannerVisible) ? 255 : 1, (bannerVisible) ? 1 : 255);
      iconAnimator.setFloatValues((bannerVisible) ? 1.0F : 0.0F, (!bannerVisible) ? 1.0F : 0.0F);
      // While speaking, the animators repeat forever and REVERSE makes each 350 ms cycle run back,
      // so the banner pulses. When idle, they run once back to full background and hidden icon.
      bannerAnimator.setRepeatCount((bannerVisible) ? android.animation.ValueAnimator.INFINITE : 0);
      iconAnimator.setRepeatCount((bannerVisible) ? android.animation.ValueAnimator.INFINITE : 0);
      bannerAnimator.setCurrentFraction(1.0F - oldFraction);
      iconAnimator.setCurrentFraction(1.0F - oldFraction);
      bannerAnimator.start();
      iconAnimator.start();
    }
  };

  public boolean bannerVisible = false;

  public final boolean enabledViaTouch;

  @androidx.annotation.Nullable()
  public android.widget.FrameLayout bannerView;

  @androidx.annotation.Nullable()
  public android.animation.ObjectAnimator bannerAnimator;

  @androidx.annotation.Nullable()
  public android.animation.ObjectAnimator iconAnimator;

  public java.lang.String hintText;

  public android.content.Context context;

  public android.content.ContentResolver contentResolver;

  public com.amazon.logan.provider.PreferenceSettings prefs;

  public OverlayWindow overlay;

  public com.amazon.logan.speech.SpeechManager speechManager;

  public SettingsObserver settingsObserver;

  @androidx.annotation.WorkerThread()
  public WarningBanner(final com.amazon.logan.LoganAccessibilityService service, @androidx.annotation.NonNull()
  final LoganCore core) {
    final com.amazon.logan.provider.PreferenceSettings prefs = core.preferences;
    // This is computed before anything else because isBannerNeeded reads it.
    enabledViaTouch = (SystemUtils.isFireTVVariant()) && (prefs.getBoolean("enabledViaFireTVTouch", false));
    // If no banner is needed, context, prefs, overlay and speechManager stay null. hideBanner and
    // showBanner check isBannerNeeded before using them.
    if (isBannerNeeded()) {
      hintText = "";
      context = service;
      contentResolver = service.getApplicationContext().getContentResolver();
      this.prefs = new com.amazon.logan.provider.PreferenceSettings(context, android.os.Looper.myLooper());
      overlay = new OverlayWindow(service, android.os.Looper.myLooper());
      final ConfigChangeReceiver configChangeReceiver = core.configReceiver;
      configChangeReceiver.addListener(this);
      speechManager = core.speechManager;
    }
  }

  @java.lang.Override
  @androidx.annotation.WorkerThread()
  public void onStateChanged(@androidx.annotation.NonNull()
  final com.amazon.logan.speech.SpeechManager.PlaybackState2 state) {
    // Both pending codes are removed before the delayed send, so a burst of changes within 50 ms
    // yields one message carrying the last state.
    uiHandler.removeMessages(0);
    uiHandler.removeMessages(1);
    uiHandler.sendEmptyMessageDelayed((state == (com.amazon.logan.speech.SpeechManager.PlaybackState2.Speaking)) ? 0 : 1, WarningBanner.debounceMs);
  }

  @androidx.annotation.WorkerThread()
  public void hideBanner() {
    if (isBannerNeeded()) {
      if (bannerView != null) {
        // The view is handed to a task on the overlay handler and the field is cleared, so a
        // second hide does not post it again.
        overlay.handler.post(new ServiceTask(overlay, bannerView, 5));
        bannerView = null;
      }
      if (SystemUtils.isKnightVariant()) {
        if (speechManager != null) {
          speechManager.removeStateChangedCallback(this);
        }
      }
      // The animators are stopped and dropped so the next show builds them for the new view.
      if (bannerAnimator != null) {
        bannerAnimator.cancel();
      }
      if (iconAnimator != null) {
        iconAnimator.cancel();
      }
      bannerAnimator = null;
      iconAnimator = null;
      hintText = "";
      // The field still holds the old observer after this. showBanner replaces it with a new one
      // on each show.
      if (settingsObserver != null) {
        contentResolver.unregisterContentObserver(settingsObserver);
      }
    }
  }

  public boolean isBannerNeeded() {
    return ((SystemUtils.isFireTablet()) || (SystemUtils.isKnightVariant())) || (enabledViaTouch);
  }

  @androidx.annotation.WorkerThread()
  public void showBanner() {
    if (isBannerNeeded()) {
      // new Handler() binds onChange callbacks to the calling thread's looper, so showBanner must
      // run on a thread that has one.
      settingsObserver = new SettingsObserver(this, new android.os.Handler());
      // Only changes to the accessibility_shortcut secure setting trigger the observer.
      final android.net.Uri mAccessibilityUri = android.provider.Settings.Secure.getUriFor("accessibility_shortcut");
      contentResolver.registerContentObserver(mAccessibilityUri, false, settingsObserver);
      if (SystemUtils.isKnightVariant()) {
        // The current state is pushed at once, so the banner starts pulsing if speech is already
        // under way. Like any state change, it arrives after the debounce.
        speechManager.addStateChangedCallback(this);
        final boolean isSpeaking = speechManager.isSpeaking();
        onStateChanged((isSpeaking) ? com.amazon.logan.speech.SpeechManager.PlaybackState2.Speaking : com.amazon.logan.speech.SpeechManager.PlaybackState2.Idle);
      }
      bannerView = new android.widget.FrameLayout(context);
      final android.view.LayoutInflater inflater = android.view.LayoutInflater.from(context);
      // With attachToRoot set to true, inflate returns bannerView itself with the layout added as
      // a child. The layout is chosen by isKnightVariant.
      final android.view.View rootView = (inflater != null) ? inflater.inflate((SystemUtils.isKnightVariant()) ? com.amazon.logan.R.layout.warning_banner_mmtv : com.amazon.logan.R.layout.warning_banner, bannerView, true) : null;
      if (rootView != null) {
        final android.widget.TextView turnOffVoiceViewHint = rootView.findViewById(com.amazon.logan.R.id.turnOffVoiceViewHint);
        if (turnOffVoiceViewHint == null) {
          android.util.Log.e("AccessibilityOverlayBanner", ("No TextView found for turnOffVoiceViewHint id = " + (com.amazon.logan.R.id.turnOffVoiceViewHint)) + ". Cannot update the alternative VoiceView banner to display the correct text for FireTV touch devices and non-VoiceView custom accessibility shortcuts.");
          SystemMetrics.recordEvent("no_overlay_text");
        } else {
          if (enabledViaTouch) {
            turnOffVoiceViewHint.setText(context.getResources().getString(com.amazon.logan.R.string.voiceview_hint_banner_tv_touch));
            // hintText records the text actually displayed, which SettingsObserver compares
            // against to decide whether to rebuild.
            hintText = ((turnOffVoiceViewHint.getText()) != null) ? turnOffVoiceViewHint.getText().toString() : "";
          } else
            if (SystemUtils.isKnightVariant()) {
              turnOffVoiceViewHint.setText(context.getResources().getString(com.amazon.logan.R.string.voiceview_mm_ftv_hint_banner_settings));
              hintText = ((turnOffVoiceViewHint.getText()) != null) ? turnOffVoiceViewHint.getText().toString() : "";
            } else {
              final java.lang.String assignedShortcut = PlatformSettings.getAccessibilityShortcut(context.getContentResolver());
              // The layout's default text is recorded first and is overwritten only if the
              // shortcut does not toggle the screen reader.
              hintText = ((turnOffVoiceViewHint.getText()) != null) ? turnOffVoiceViewHint.getText().toString() : "";
              // The layout's default text applies only when the shortcut toggles the screen reader
              if (!"screen_reader_on_off".equals(assignedShortcut) && !"screen_reader_off".equals(assignedShortcut)) {
                turnOffVoiceViewHint.setText(context.getResources().getString(com.amazon.logan.R.string.voiceview_hint_banner_settings));
                hintText = ((turnOffVoiceViewHint.getText()) != null) ? turnOffVoiceViewHint.getText().toString() : "";
              }
            }
        }
        if (enabledViaTouch) {
          final android.widget.RelativeLayout layout = rootView.findViewById(com.amazon.logan.R.id.bannerLayout);
          if (layout == null) {
            android.util.Log.e("AccessibilityOverlayBanner", "Couldn't find the warning banner's layout. Unable to change gravity.");
            SystemMetrics.recordEvent("no_warning_layout");
          } else {
            final android.widget.FrameLayout.LayoutParams layoutParams = ((android.widget.FrameLayout.LayoutParams) (layout.getLayoutParams()));
            // The inner layout's params are reused with bottom gravity, so for touch setups the
            // banner sits at the bottom of the overlay.
            layoutParams.gravity = android.view.Gravity.BOTTOM;
            rootView.setLayoutParams(layoutParams);
          }
        }
      }
      final android.view.WindowManager.LayoutParams flags = new android.view.WindowManager.LayoutParams();
      flags.type = android.view.WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
      // The window takes no focus or touches, so input reaches what is below it. It is full
      // screen, placed in screen coordinates without limits, and has both screen-on flags cleared
      // so the banner never keeps the display awake.
      flags.flags = ((((((flags.flags | (android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)) | (android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)) | (android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)) | (android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)) | (android.view.WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)) & (~(android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON))) & (~(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
      flags.format = android.graphics.PixelFormat.TRANSPARENT;
      // The window add runs on the overlay handler through BannerTask kind 0. The view field is
      // already set, so a later hide can find it.
      overlay.handler.post(new BannerTask(overlay, bannerView, flags, 0));
    }
  }

  @java.lang.Override
  @androidx.annotation.WorkerThread()
  public void onConfigurationChanged(android.content.res.Configuration oldConfig, int diff) {
    // The banner is rebuilt only when the diff contains a locale or orientation bit and a view
    // exists. For example, a diff with just CONFIG_ORIENTATION rebuilds it, while a font scale
    // change does not.
    if (((diff & ((android.content.pm.ActivityInfo.CONFIG_LOCALE) | (android.content.pm.ActivityInfo.CONFIG_ORIENTATION))) != 0) && ((bannerView) != null)) {
      // bannerVisible is reset so the new view's animators start from the hidden state on the next
      // speech message.
      bannerVisible = false;
      hideBanner();
      showBanner();
    }
  }
}
