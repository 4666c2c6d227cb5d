/*
 * Shows a dialog of touch-gesture hints. onCreate registers a VoiceViewObserver on the
 * enabled-accessibility-services secure setting, takes the SpeechManager and preferences from the
 * running service when present, and gives each hint TextView found a TouchHintDelegate and this
 * click listener. A click on any hint stops speech, clears enabledViaFireTVTouch and closes the
 * dialog. onStop also clears that preference, and onDestroy unregisters the observer.
 */
package com.amazon.logan.tutorial;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import app.accessibility3.LoganCore;
import app.tutorial.TouchHintDelegate;
import app.tutorial.VoiceViewObserver;

import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.R;
import com.amazon.logan.provider.PreferenceSettings;
import com.amazon.logan.speech.SpeechManager;
import com.amazon.logan.utils.AccessibilityToggleService;

/**
 * Dialog listing touch gesture hints for Fire TV.
 */
public class FireTVTouchExperienceDialog extends Activity implements View.OnClickListener {

  public static AccessibilityToggleService accessibilityToggleService;

  public VoiceViewObserver settingsObserver;

  public ContentResolver contentResolver;

  public SpeechManager speechManager;

  public PreferenceSettings preferences;

  @Override
  public final void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    contentResolver = getApplicationContext().getContentResolver();
    // Static field, so each onCreate replaces the instance shared across dialogs.
    accessibilityToggleService = new AccessibilityToggleService();
    settingsObserver = new VoiceViewObserver(
      this, new Handler(Looper.getMainLooper()));
    contentResolver.registerContentObserver(
      Settings.Secure.getUriFor(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES),
      false, settingsObserver);
    // If the service or its components are absent, speechManager and preferences stay null, and
    // onClick and onStop skip them.
    final LoganAccessibilityService l = LoganAccessibilityService.instance;
    if (l != null) {
      final LoganCore core = l.components;
      if (core != null) {
        speechManager = core.speechManager;
        preferences = core.preferences;
      }
    }

    setContentView(R.layout.tv_touch_dialog);
    final int[] hint_views = {
      R.id.basicNavigation,
      R.id.stopSpeech,
      R.id.videoPlayback,
      R.id.homeShortcut,
      R.id.backShortcut,
      R.id.menuShortcut,
      R.id.autoRead,
      R.id.hud,
      R.id.disable
    };
    for (final int id : hint_views) {
      final TextView v = findViewById(id);
      // Ids that the layout does not contain are skipped.
      if (v != null) {
        v.setAccessibilityDelegate(new TouchHintDelegate(this));
        v.setOnClickListener(this);
      }
    }
  }

  @Override
  public void onClick(View view) {
    if (speechManager != null) {
      speechManager.stop();
    }
    if (preferences != null) {
      preferences.putBoolean("enabledViaFireTVTouch", false);
    }
    finish();
  }

  @Override
  public final void onStop() {
    super.onStop();
    // Clear the Fire TV touch flag.
    if (preferences != null) {
      preferences.putBoolean("enabledViaFireTVTouch", false);
    }
  }

  @Override
  protected void onDestroy() {
    // The null check covers the case where onCreate did not get as far as registering the
    // observer.
    if (contentResolver != null && settingsObserver != null) {
      contentResolver.unregisterContentObserver(settingsObserver);
    }
    super.onDestroy();
  }
}
