/*
 * Receives system and app broadcasts and handles them on its own handler. onReceive only wraps
 * each Intent in message 1, and handleMessage picks a branch by action. Screen on and off go to
 * the ScreenStateWatcher, and screen off also logs preference values and flushes pending analytics
 * counters. Other branches cover unlock, battery, Wi-Fi, privacy mode, speech and
 * voice-interaction state, and gesture counts. The fields wifiConnected and charging keep the last
 * seen state between messages, so announcements fire only when that state flips.
 */
package app.accessibility3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.R;
import com.amazon.logan.provider.PreferenceSettings;

import app.dialogs.AnalyticsCounter;
import app.dialogs.BuildUtils;
import app.dialogs.SystemUtils;
import app.metrics.MetricGroup;
import app.metrics2.AtomicCountMetrics;
import app.metrics2.GestureMetrics;
import app.metrics2.KeyCountMetrics;
import app.metrics2.MetricsRecorder;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** Receives messages dispatched from all manner of broadcasts. */
public final class SystemStatusWatcher extends BroadcastReceiver implements Handler.Callback {

  public static final boolean DEBUG = BuildUtils.isDevBuild;

  public final LoganCore service;
  @NonNull public final Handler handler;
  @NonNull public final ScreenStateWatcher screenWatcher;
  public boolean registered;
  public boolean wifiConnected;

  public boolean charging;

  public int batteryLevel;

  /** Creates a new SystemStatusWatcher for the given core. */
  public SystemStatusWatcher(
      @NonNull LoganCore service, @NonNull ScreenStateWatcher screenWatcher) {
    this.service = service;
    new PreferenceSettings(service.service, Looper.myLooper());

    // Broadcasts are processed on this handler.
    this.handler = new Handler(this);

    // Screen state watcher.
    this.screenWatcher = screenWatcher;
  }

  @Override
  public boolean handleMessage(@NonNull Message message) {
    // Returning false for any other what value leaves the message to the Handler's own
    // handleMessage.
    if (message.what != 1) {
      return false;
    }

    Intent intent = (Intent) message.obj;

    if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
      screenWatcher.processScreenStateIntent(intent);
    } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
      // Screen off first updates the shared screen state, then the block below reports usage.
      screenWatcher.processScreenStateIntent(intent);
      {
        // Unless feedback is disabled, log the current preference values; then submit the
        // pending metric counters.
        LoganAccessibilityService service = this.service.service;

        if (!service.isFeedbackDisabled()) {
          PreferenceSettings prefs = new PreferenceSettings(service, Looper.myLooper());
          AnalyticsCounter.logPreferenceChange(service, prefs, "pref_reading_speed");
          AnalyticsCounter.logPreferenceChange(service, prefs, "pref_speech_volume");
          AnalyticsCounter.logPreferenceChange(service, prefs, "pref_soundback_volume");
          AnalyticsCounter.logPreferenceChange(service, prefs, "pref_key_echo");
          AnalyticsCounter.logPreferenceChange(service, prefs, "pref_punctuation_level");
          AnalyticsCounter.logPreferenceChange(service, prefs, "pref_toggle_full_mute");
          AnalyticsCounter.logPreferenceChange(service, prefs, "currentBrailleTable");
          AnalyticsCounter.logPreferenceChange(
              service, prefs, "pref_toggle_braille_focus_indicator");
        }

        // Both counter maps are read and cleared under the AnalyticsCounter class lock, so a count
        // added at the same moment is either submitted now or kept for the next flush, and none is
        // submitted twice.
        synchronized (AnalyticsCounter.class) {
          HashMap counters = AnalyticsCounter.counters;
          if (!counters.isEmpty()) {
            AtomicCountMetrics.recordCounts(counters);
            counters.clear();
          }

          HashMap backgroundCounters = AnalyticsCounter.backgroundCounters;
          if (!backgroundCounters.isEmpty()) {
            KeyCountMetrics.recordCountsByKey(backgroundCounters);
            backgroundCounters.clear();
          }
        }

        if (AnalyticsCounter.count > 0) {
          long count = AnalyticsCounter.count;
          MetricGroup m = MetricsRecorder.createEvent("75vp/2/02330400", "yh7eidcy");
          m.addLong("BrailleCharactersWritten", count);
          MetricsRecorder.submitEvent(m, null);
        }
        // The count is reset even when it was zero or negative, so only counts above zero produce
        // an event.
        AnalyticsCounter.count = 0;
      }
    } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
      LoganCore accessibilityService = this.service;
      if (SystemUtils.isFireTablet()) {
        accessibilityService.soundAlertPlayer.announce(3);
      }
      if (accessibilityService.service != null) {
        accessibilityService.service.showTutorialIfNeeded();
      }
      // Unlock clears keyguardLocked, and the bound flag is cleared after unbinding so a second
      // unlock does not call unbind again.
      accessibilityService.keyguardLocked = false;
      if (accessibilityService.keyguardBound) {
        accessibilityService.keyguardManager.unbind();
        accessibilityService.keyguardBound = false;
      }
    } else if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
      // A missing scale reads as -1 and skips the update; a missing level reads as 0 and gives 0
      // percent. For example, level 150 on scale 200 gives 150 / 200 * 100 = 75.
      int maxCharge = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
      int currentCharge = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
      if ((currentCharge != -1) && (maxCharge != -1)) {
        this.batteryLevel = (int) ((float) currentCharge / maxCharge * 100.0F);

        // Check if charging state has changed.
        boolean isCharging =
            intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;

        // isCharging is true for any plugged power source. Listeners are called and the text is
        // spoken only when this flag flips, not on every level change.
        if (this.charging != isCharging) {
          // The new state is stored before the listeners and speech run, so a repeated broadcast
          // with the same plugged value is ignored.
          this.charging = isCharging;

          // Make announcement based on new charging state.
          String announcement =
              String.format(
                  this.service.service.getString(
                      isCharging
                          ? R.string.battery_level_charging
                          : R.string.battery_level_not_charging),
                  batteryLevel);
          // Each ControlListener gets the same formatted text that is then spoken.
          for (LoganCore.ControlListener listener : this.service.listeners) {
            listener.onChargingStateChanged(announcement);
          }
          service.speakText(announcement, true, null);
        }
      }
    } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
      NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
      WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);

      // A missing NetworkInfo extra counts as disconnected, which can itself flip wifiConnected
      // and show the disconnected toast.
      boolean isConnectedToAnyNetwork = (networkInfo != null) ? networkInfo.isConnected() : false;
      if (wifiConnected != isConnectedToAnyNetwork) {
        wifiConnected = isConnectedToAnyNetwork;

        String toastText = null;
        String ssid = (wifiInfo != null) ? wifiInfo.getSSID() : null;

        if (isConnectedToAnyNetwork && (ssid != null)) {

          int rssi = (wifiInfo != null) ? wifiInfo.getRssi() : 0;
          // calculateSignalLevel maps the RSSI onto levels 0 to 99, which fill the second slot of
          // the connected string.
          int quality = WifiManager.calculateSignalLevel(rssi, 100);
          toastText =
              String.format(service.service.getString(R.string.wifi_connected), ssid, quality);
        } else {
          toastText = service.service.getString(R.string.wifi_disconnected);
        }

        if (toastText != null) {
          // Display Toast with WiFi status information.
          Toast.makeText(service.service, toastText, Toast.LENGTH_SHORT).show();
        }
      }

    } else if ("amazon.intent.action.PRIVACY_MODE_ON".equals(intent.getAction())) {
      // Privacy mode on and off each play their own alert through soundAlertPlayer.
      this.service.soundAlertPlayer.announce(24);
    } else if ("amazon.intent.action.PRIVACY_MODE_OFF".equals(intent.getAction())) {
      this.service.soundAlertPlayer.announce(25);

    } else if ("com.amazon.speech.ALEXA_SPEAK".equals(intent.getAction())) {
      // A missing extra reads as not speaking. The flag on soundAlertPlayer is only ever set to
      // true here, never cleared.
      boolean isAlexaSpeaking =
          intent.getBooleanExtra("com.amazon.speech.EXTRA_IS_SPEAKING", false);
      this.service.speechManager.setAlexaSpeaking(isAlexaSpeaking);
      if (isAlexaSpeaking) {
        service.soundAlertPlayer.alexaHasSpoken = true;
      }

    } else if ("amazon.speech.VOICE_INTERACTION".equals(intent.getAction())
        || ("com.amazon.logan.action.VOICE_INTERACTION".equals(intent.getAction()))) {
      // Starting a voice interaction mutes output. If the screen is off at that time,
      // skipNextScreenOn is set so the core can treat the next screen on differently.
      service.updateMuteState(true);

      if (!service.screenStateMonitor.screenOn) {
        service.skipNextScreenOn = true;
      }
    } else if ("amazon.speech.VOICE_INTERACTION_COMPLETE".equals(intent.getAction())
        || ("com.amazon.logan.action.VOICE_INTERACTION_COMPLETE".equals(intent.getAction()))) {
      // Either completion action lifts the mute set above.
      service.updateMuteState(false);

    } else if ("com.amazon.accessibility.RECORD_COMPONENT_GESTURE_COUNTS"
        .equals(intent.getAction())) {
      // The casts are unchecked, so a wrongly typed key or value throws ClassCastException
      // part-way through. Components already recorded stay recorded, and the rest are dropped with
      // a warning.
      try {
        Map gestureCounts =
            (Map)
                intent.getSerializableExtra("com.amazon.accessibility.EXTRA_GESTURE_COUNTS");
        if (gestureCounts != null) {
          for (Map.Entry component : (Set<Map.Entry>) gestureCounts.entrySet()) {
            Map counts = (Map) component.getValue();
            GestureMetrics.recordGestures((String) component.getKey(), counts);
          }
        }
      } catch (ClassCastException ex) {
        Log.w(
            "LoganSystemStatusWatcher",
            "Type of multi-component gesture count extra is not correct.");
      }
    }
    return true;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // onReceive only hands the Intent over as message obj; all real work happens later in
    // handleMessage on the handler's thread.
    handler.sendMessage(handler.obtainMessage(1, intent));
  }
}
