package app.accessibility3;

import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.dialogs.BuildUtils;

import java.util.ArrayList;

/** Tracks whether the screen is on and notifies listeners when that changes. */
public final class ScreenStateWatcher {

  public interface ScreenStateListener {
    void onScreenOn();

    void onScreenOff();
  }

  public static final boolean DEBUG = BuildUtils.isDevBuild;

  @NonNull public final ArrayList<ScreenStateListener> listeners = new ArrayList<>();
  @Nullable public final PowerManager powerManager;

  public boolean screenOn;

  /** Creates a screen state watcher backed by the provided power manager. */
  public ScreenStateWatcher(@Nullable PowerManager powerManager) {
    this.powerManager = powerManager;
    Boolean iic;
    if (powerManager == null) {
      iic = null;
    } else {
      iic = powerManager.isInteractive();
    }
    // Without a power manager the screen is assumed on until an intent says otherwise.
    this.screenOn = (iic == null) || iic;
  }

  /**
   * Processes a screen on or off intent. The power manager's interactive state is preferred over
   * the intent when available. If the screen's state has changed, the listeners are notified.
   */
  public void processScreenStateIntent(@NonNull Intent screenStateIntent) {
    boolean intentSaysScreenOn;
    String action = screenStateIntent.getAction();

    if (Intent.ACTION_SCREEN_ON.equals(action)) {
      intentSaysScreenOn = true;
    } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
      intentSaysScreenOn = false;
    } else {
      Log.e(
          "ScreenStateWatcher", "Unknown intent passed into processScreenStateIntent. Ignoring.");
      return;
    }

    // The power manager's live interactive state wins over the intent, which decides only when
    // there is no power manager. For example, a late SCREEN_OFF while the device is interactive
    // leaves screenOn true.
    Boolean iic;
    if (powerManager == null) {
      iic = null;
    } else {
      iic = powerManager.isInteractive();
    }
    if (iic == null) {
      if (DEBUG) {
        Log.w(
            "ScreenStateWatcher",
            "Cannot verify the screen state with a null PowerManager object. "
                + "Assuming the screen is "
                + (intentSaysScreenOn ? "on." : "off."));
      }
      iic = intentSaysScreenOn;
    }

    // Listeners run only on an actual change, on the caller's thread, in list order.
    if (iic != screenOn) {
      screenOn = iic;
      if (screenOn) {
        for (ScreenStateListener listener : listeners) listener.onScreenOn();
      } else {
        for (ScreenStateListener listener : listeners) listener.onScreenOff();
      }
    }
  }
}
