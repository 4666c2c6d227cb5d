/*
 * Runs voice dictation around a touch gesture. Gesture 40 or 5203 mutes speech through LoganCore
 * and sends an explicit START_DICTATION intent to the REDSTONE package. The end of the touch
 * interaction sends STOP_DICTATION, unmutes, and re-announces the current control. The dictating
 * flag is the state the callbacks share. It is set only when the start intent reaches a service,
 * and it is cleared either by onTouchInteractionEnd or by an announcement from REDSTONE; the
 * announcement path unmutes without sending a stop intent.
 */
package accessibility;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.logan.LoganAccessibilityService;

import app.accessibility3.LoganCore;
import app.accessibility2.BaseScriptingListener;
import app.accessibility2.NavigationEventHandler;
import app.dialogs.AnalyticsCounter;
import app.dialogs.BuildUtils;
import app.dialogs.SystemUtils;

public final class KeyboardDictationHandler extends BaseScriptingListener {
  private static final boolean DEBUG = BuildUtils.isDevBuild;
  private static final String LOG_TAG = "LoganKeyboardDictation";
  private static final String REDSTONE = "com.amazon.redstone";
  private static final String START_DICTATION = "com.amazon.redstone.action.START_DICTATION";
  private static final String STOP_DICTATION = "com.amazon.redstone.action.STOP_DICTATION";

  @NonNull
  public final LoganCore core;
  @NonNull
  public final LoganAccessibilityService service;
  /**
   * True from a successful start until the touch ends or REDSTONE announces; it blocks a second
   * start and gates the stop.
   */
  public boolean dictating = false;

  public KeyboardDictationHandler(@NonNull final NavigationEventHandler navigationEventHandler) {
    super(navigationEventHandler);

    core = navigationEventHandler.environment;
    service = core.service;
  }

  @Override
  public boolean isActiveInPackage(@Nullable final CharSequence packageName) {
    // The package name is ignored; whether this handler runs depends only on the device check in
    // SystemUtils.
    return SystemUtils.isFireTablet();
  }

  @Override
  public void onAnnouncement(@Nullable final AccessibilityEvent event) {
    if (event == null) {
      return;
    }

    if (!TextUtils.equals(event.getPackageName(), REDSTONE)) {
      return;
    }

    if (!dictating) {
      return;
    }

    // An event from the dictation app while dictating ends the current dictation.
    dictating = false;
    core.updateMuteState(false);
  }

  @Override
  public boolean onGesture(final int gestureId) {
    // Gesture IDs 40 and 5203 are handled alike; any other ID returns false unhandled.
    if (gestureId == 40 || gestureId == 5203) {
      if (dictating) {
        Log.w(LOG_TAG, "TYPE_TOUCH_INTERACTION_END should have stopped dictation already.");
        return false;
      }
      // When core reports no input method window, the gesture is left to other listeners and
      // nothing is muted.
      if (!core.hasInputMethodWindow) {
        return false;
      }

      // Speech is muted before the intent is sent; each failure path below unmutes again, so a
      // failed start leaves speech unmuted.
      core.updateMuteState(true);

      final Intent startDictation = new Intent(START_DICTATION);
      startDictation.setPackage(REDSTONE);

      boolean dictationStarted;
      try {
        // Context.startService returns null when no matching service exists and may throw
        // SecurityException or IllegalStateException; all three outcomes count as a failed start.
        final Object startedComponent = service.startService(startDictation);
        dictationStarted = true;
        if (startedComponent == null) {
          dictationStarted = false;
          Log.w(LOG_TAG, "Failed to start dictation, sending intent returned null.");
        }
      } catch (@NonNull SecurityException | IllegalStateException ex) {
        dictationStarted = false;
        Log.w(LOG_TAG, "Failed to start dictation: " + Log.getStackTraceString(ex));
      }

      if (dictationStarted) {
        dictating = true;
        AnalyticsCounter.countEvent("StartDictation");
        return true;
      } else {
        core.updateMuteState(false);
      }
    }
    return false;
  }

  @Override
  public boolean onTouchInteractionEnd() {
    if (dictating) {
      // The flag is cleared before the stop intent is sent, so even a failed stop ends dictation
      // for this handler and the next gesture can start again.
      dictating = false;

      final Intent stopDictation = new Intent(STOP_DICTATION);
      stopDictation.setPackage(REDSTONE);

      boolean dictationStopped;
      try {
        final Object startedComponent = service.startService(stopDictation);
        dictationStopped = true;
        if (startedComponent == null) {
          dictationStopped = false;
          Log.w(LOG_TAG, "Failed to stop dictation, sending intent returned null.");
        }
      } catch (@NonNull SecurityException | IllegalStateException ex) {
        dictationStopped = false;
        Log.w(LOG_TAG, "Failed to stop dictation: " + Log.getStackTraceString(ex));
      }

      // The event is consumed either way and the mute is undone either way; only a successful
      // stop speaks the cursor node again.
      if (!dictationStopped) {
        core.updateMuteState(false);
        return true;
      } else {
        core.updateMuteState(false);
        environment.announceCurrentControl();
        return true;
      }
    }
    return false;
  }

}
