/*
 * Moves the navigation cursor onto the control that has input focus. This happens when a context
 * event arrives or when speech ends, but only if the control carries a container-description extra
 * and cursorMode reads idle. The constructor wires up two listeners. A CursorVoiceListener writes
 * cursorMode from voice broadcasts, and an anonymous context event listener calls
 * repositionCursor. Each listener goes into a base-class list and, when the feature is attached to
 * a registry, is also handed to that registry.
 */
package cursor;

import androidx.annotation.NonNull;

import accessibility.controls.AccessibilityControl;
import accessibility.controls.NavigationCursor;

import app.accessibility3.ContextEvent;
import app.accessibility3.LoganCore;

import feature.FeatureBase;
import feature.FeatureRegistry;
import feature.VoiceBroadcastReceiver;

public final class CursorPositioningFeature extends FeatureBase {
  // 1: idle, 2: voice interaction running, 3: Alexa speaking
  @NonNull
  public int cursorMode = 1;

  public CursorPositioningFeature(LoganCore host) {
      super(host, "com.amazon.logan.feature.cursor.CursorPositioningFeature");

      CursorVoiceListener voiceListener = new CursorVoiceListener(this);
      if (!listeners.contains(voiceListener)) {
          listeners.add(voiceListener);
          if (attached) {
              FeatureRegistry feature = this.registry;
              if (feature != null) {
                  VoiceBroadcastReceiver receiver = feature.receiver;
                  if (!receiver.listeners.contains(voiceListener)) {
                      receiver.listeners.add(voiceListener);
                  }
              }
          }
      }

      // Every context event, whatever node it carries, leads to repositionCursor, which reads the
      // focus from the host rather than from the event.
      ContextEvent.ContextEventListener contextListener = new ContextEvent.ContextEventListener() {
          @Override
          public final void onEvent(@NonNull ContextEvent event) {
              AccessibilityControl control = event.node;
              repositionCursor();
          }
          @NonNull
          @Override
          public final void getType() {}
      };
      if (!pendingListeners.contains(contextListener)) {
          pendingListeners.add(contextListener);
          if (attached) {
              FeatureRegistry feature = this.registry;
              if (feature != null) {
                  feature.register(contextListener);
              }
          }
      }
  }

  /**
   * Returns without moving anything when the host has no input-focus control, when that control
   * lacks the container-description extra, or when cursorMode is 2 or 3. Otherwise it unmutes
   * through the host and then moves the cursor.
   */
  public final void repositionCursor() {
    AccessibilityControl control = host.getInputFocusControl();
    if (control == null) {
      return;
    }

    String containerDescription = control.getExtraString("com.amazon.accessibility.containerDescription");
    if (containerDescription == null) {
        return;
    }

    // A running voice interaction or speech leaves the cursor alone; the speech-ended callback
    // calls back here once cursorMode is back at 1.
    if (cursorMode != 1) {
        return;
    }

    host.updateMuteState(false);
    NavigationCursor cursor = host.cursor;
    // Clear first so the same control is focused again
    if (cursor.currentControl == control) {
        cursor.moveToControl(null);
    }
    cursor.moveToControl(control);
  }
}
