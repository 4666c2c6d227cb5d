/*
 * Runs the action named by the system's accessibility shortcut setting when the service is started
 * with the shortcut intent. onStartCommand promotes the service to the foreground and, for the
 * matching action, posts message 0 to the service's own handler. handleMessage then reads the
 * setting, toggles the matching display, audio, caption or font setting or opens a settings
 * screen, records a shortcut metric, and stops the service. Before device setup is complete it
 * instead closes an open language picker or toggles the screen reader. Color correction is split
 * between a predictor of the resulting state and the writer, and these must be called in that
 * order so the prediction sees the old settings.
 */
package com.amazon.logan.utils;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.amazon.logan.R;
import com.amazon.logan.langpicker.LangPickerActivity;

import app.dialogs.PlatformSettings;
import app.dialogs.NotificationHelper;
import app.dialogs.BuildUtils;
import app.dialogs.AccessibilityServiceHelper;

import app.metrics.MetricsManager;

import app.metrics2.ShortcutMetrics;

/**
 * Handles the accessibility shortcut by performing the action that is assigned to it in Settings.
 */
public class AccessibilityShortcutService extends Service implements Handler.Callback {
    private static final String TAG = "AccessibilityShortcut";

    // Used to toggle the screen magnifier.
    public static AccessibilityToggleService toggleService;

    /**
     * Built with this service as its callback, so every posted message is handled by handleMessage
     * on the looper of the thread that constructed the service.
     */
    @NonNull
    public final Handler handler = new Handler(this);

    static {
        // Reading the field makes sure BuildUtils is initialized.
        boolean isDebug = BuildUtils.isDevBuild;
    }

    /**
     * Each new instance replaces the shared static toggleService, so the magnifier case uses the
     * helper created by the most recent construction.
     */
    public AccessibilityShortcutService() {
        toggleService = new AccessibilityToggleService();
    }

    /**
     * Handles the shortcut message by performing the action assigned to the accessibility shortcut in Settings.
     */
    @Override
    public final boolean handleMessage(@NonNull Message message) {
        // Only message 0, the one onStartCommand posts, does any work. Any other message is still
        // reported as handled by the final return true, and stopSelf is not called for it.
        if (message.what == 0) {
            Log.i(TAG, "handle accessibility shortcut");

            // Setup completion decides between running the assigned action and the out-of-box
            // fallback below.
            if (PlatformSettings.isSetupComplete(getContentResolver())) {
                final String shortcutAssignment = PlatformSettings.getAccessibilityShortcut(getContentResolver());
                // Read once before the switch, so both screen reader cases act on the state as it
                // was before any toggle is requested.
                final boolean isVoiceviewOn = AccessibilityServiceHelper.isScreenReaderEnabled(this);

                ContentResolver contentResolver;
                int currentValue;
                boolean isEnabled;
                // Each case derives its metric name and any toast text from the state read before
                // it writes, so they describe the state the press leads to.
                switch (shortcutAssignment) {
                    case "screen_reader_on_off": {
                        // Metric
                        String metricName;
                        // The metric names the resulting state: a screen reader that is currently
                        // off records ScreenReaderOn.
                        if (!isVoiceviewOn) {
                            metricName = "ScreenReaderOn";
                        } else {
                            metricName = "ScreenReaderOff";
                        }
                        ShortcutMetrics.recordShortcut(metricName, 1L);
                        // Functionality
                        toggleScreenReader();
                        break;
                    }
                    case "screen_reader_off":
                        // If VoiceView is on, toggle it off.
                        // If VoiceView is already off, the assignment is wrong and is reset to none.
                        if (isVoiceviewOn) {
                            toggleScreenReader();
                        } else {
                            // Writing none clears an assignment that cannot take effect, so later
                            // presses land in the none case instead of this one. The
                            // ScreenReaderOff metric below is recorded on both branches.
                            Log.e(TAG,
                                    "VoiceView incorrectly assigned this user's shortcut to be = " +
                                            "SHORTCUT_SCREEN_READER_OFF when VoiceView is already off. " +
                                            "Reassigning the shortcut value to NONE but this should be investigated.");
                            PlatformSettings.writeSecureStringAsync(getContentResolver(), "accessibility_shortcut",
                                    "none");
                        }
                        // Metric
                        ShortcutMetrics.recordShortcut("ScreenReaderOff", 1L);
                        break;
                    case "color_inversion_on_off": {
                        // Functionality
                        contentResolver = getContentResolver();
                        currentValue = 0;
                        // A missing setting reads as the default 0, so inversion counts as off and
                        // the first press turns it on.
                        isEnabled = Settings.Secure.getInt(contentResolver, "accessibility_display_inversion_enabled",
                                currentValue) == 1;
                        Log.i(TAG, "toggling color inversion ".concat(isEnabled ? "off" : "on"));
                        // Flips between 0 and 1. For example, a stored 1 gives newValue 0 and the
                        // ColorInversionOff metric.
                        int newValue = isEnabled ? 0 : 1;
                        // Metric
                        ShortcutMetrics.recordShortcut(newValue != 0 ? "ColorInversionOn" : "ColorInversionOff", 1L);
                        PlatformSettings.writeSecureIntAsync(contentResolver, "accessibility_display_inversion_enabled", newValue);
                        break;
                    }
                    case "high_contrast_text_on_off": {
                        // Functionality
                        contentResolver = getContentResolver();
                        isEnabled = Settings.Secure.getInt(contentResolver, "high_text_contrast_enabled", 0) == 1;
                        Log.i(TAG, "toggling high contrast text ".concat(isEnabled ? "off" : "on"));
                        int newValue = isEnabled ? 0 : 1;
                        // Metric
                        ShortcutMetrics.recordShortcut(newValue != 0 ? "HighContrastTextOn" : "HighContrastTextOff",
                                1L);
                        PlatformSettings.writeSecureIntAsync(contentResolver, "high_text_contrast_enabled", newValue);
                        break;
                    }
                    case "protanomaly_on_off":
                        // Functionality
                        isEnabled = isColorCorrectionOnAfterToggle(getContentResolver(), 11);
                        toggleColorCorrection(getContentResolver(), 11);
                        // Metric
                        ShortcutMetrics.recordShortcut(
                                isEnabled ? "LaunchProtanomalyOn" : "LaunchProtanomalyOff",
                                1L);
                        break;
                    case "deuteranomaly_on_off":
                        // Functionality
                        isEnabled = isColorCorrectionOnAfterToggle(getContentResolver(), 12);
                        toggleColorCorrection(getContentResolver(), 12);
                        // Metric
                        ShortcutMetrics.recordShortcut(
                                isEnabled ? "LaunchDeuteranomalyOn" : "LaunchDeuteranomalyOff",
                                1L);
                        break;
                    case "tritanomaly_on_off":
                        // Functionality
                        isEnabled = isColorCorrectionOnAfterToggle(getContentResolver(), 13);
                        toggleColorCorrection(getContentResolver(), 13);
                        // Metric
                        ShortcutMetrics.recordShortcut(
                                isEnabled ? "LaunchTritanomalyOn" : "LaunchTritanomalyOff",
                                1L);
                        break;
                    // Nothing is toggled here; the case only produces an error log and the
                    // LaunchNone metric.
                    case "none": {
                        // Functionality
                        Log.e(TAG,
                                "Framework incorrectly notified us of a device whose shortcut = NONE. " +
                                        "Framework investigation needed for the accessibility shortcut.");
                        // Metric
                        ShortcutMetrics.recordShortcut("LaunchNone", 1L);
                        break;
                    }
                    case "accessibility_settings": {
                        Log.i(TAG, "launching the logan control panel");
                        // Metric
                        ShortcutMetrics.recordShortcut("LaunchAccessibilitySettings", 1L);
                        // Functionality
                        Intent intent = new Intent("android.settings.ACCESSIBILITY_SETTINGS");
                        // NEW_TASK is needed because the activity is started from a service
                        // context, which has no task of its own.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        break;
                    }
                    case "cc_settings": {
                        Log.i(TAG, "launching the closed captioning settings panel");
                        // Metric
                        ShortcutMetrics.recordShortcut("LaunchCCSettings", 1L);
                        // Functionality
                        Intent cc_intent = new Intent("android.settings.CAPTIONING_SETTINGS");
                        cc_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(cc_intent);
                        break;
                    }
                    case "speak_selection_on_off": {
                        // Functionality
                        Log.i(TAG, "Sending toggle intent to Speak Selection");
                        // Delegates the toggle to another package's TOGGLE action as a foreground
                        // service start. Unlike the other cases, no metric is recorded here.
                        startForegroundService(
                                new Intent("com.amazon.speakscreen.TOGGLE").setPackage("com.amazon.speakscreen"));
                        break;
                    }
                    case "screen_magnifier_on_off":
                        // Functionality
                        Log.i(TAG, "toggling screen magnifier");
                        // Read before toggling so the toast and metric describe the change: if
                        // magnification is on, the disabled message is shown and
                        // ScreenMagnifierOff is recorded.
                        final boolean isMagnificationOn = PlatformSettings.isMagnificationEnabled(getContentResolver());
                        showToast(getResources().getString(
                                isMagnificationOn ?
                                        R.string.screen_magnifier_shortcut_disabled :
                                        R.string.screen_magnifier_shortcut_enabled));
                        toggleService.toggleScreenMagnifier(getApplicationContext(), true, false);
                        // Metric
                        ShortcutMetrics.recordShortcut(!isMagnificationOn ? "ScreenMagnifierOn" : "ScreenMagnifierOff",
                                1L);
                        break;
                    case "font_normal_large": {
                        // Functionality
                        // Normal to Large, otherwise back to Normal
                        final boolean isNotSwitchingToLarge = isFontScaleEqualTo("1.0");
                        Settings.System.putString(getApplicationContext().getContentResolver(),
                                Settings.System.FONT_SCALE, (isNotSwitchingToLarge ? "1.25" : "1.0"));
                        // Metric
                        String metricName = (isNotSwitchingToLarge ? "LaunchFontNormalLargeToLarge" :
                                "LaunchFontNormalLargeToNormal");
                        ShortcutMetrics.recordShortcut(metricName, 1L);
                        break;
                    }
                    case "font_large_huge": {
                        // Functionality
                        // Large to Huge, otherwise back to Large
                        final boolean isNotSwitchingToHuge = isFontScaleEqualTo("1.25");
                        Settings.System.putString(getApplicationContext().getContentResolver(),
                                Settings.System.FONT_SCALE, (isNotSwitchingToHuge ? "1.5" : "1.25"));
                        // Metric
                        String metricName = (isNotSwitchingToHuge ? "LaunchFontLargeHugeToHuge" :
                                "LaunchFontLargeHugeToLarge");
                        ShortcutMetrics.recordShortcut(metricName, 1L);
                        break;
                    }
                    case "font_normal_huge": {
                        // Functionality
                        // Normal to Huge, otherwise back to Normal
                        final boolean isNotSwitchingToHuge = isFontScaleEqualTo("1.0");
                        Settings.System.putString(getApplicationContext().getContentResolver(),
                                Settings.System.FONT_SCALE, (isNotSwitchingToHuge ? "1.5" : "1.0"));

                        // Metric
                        String metricName = (isNotSwitchingToHuge ? "LaunchFontNormalHugeHuge" :
                                "LaunchFontNormalHugeNormal");
                        ShortcutMetrics.recordShortcut(metricName, 1L);
                        break;
                    }
                    case "master_mono": {
                        final String toastString;
                        // Functionality
                        contentResolver = getContentResolver();
                        currentValue = 0;
                        // This setting lives in the System table rather than Secure. It is written
                        // with a direct putInt below so that the result can be checked.
                        isEnabled = Settings.System.getInt(contentResolver, "master_mono", currentValue) == 1;
                        Log.i(TAG, "Toggling Master Mono to be " + (isEnabled ? "stereo" : "mono"));
                        int newValue = isEnabled ? 0 : 1;
                        // Metric
                        ShortcutMetrics.recordShortcut(newValue != 0 ? "LaunchMasterMono" : "LaunchMasterStereo",
                                1L);
                        // The toast is chosen from the old state and shown before the write, so it
                        // appears even if putInt returns false; that failure is only logged.
                        toastString = getResources()
                                .getString(isEnabled ? R.string.mono_shortcut_disabled : R.string.mono_shortcut_enabled);
                        showToast(toastString);
                        if (!Settings.System.putInt(contentResolver, "master_mono", newValue)) {
                            Log.e(TAG,
                                    "Error setting Master Mono to ".concat(newValue == 1 ? "mono" : "stereo"));
                        }
                        break;
                    }
                    case "accessibility_captioning_enabled": {
                        int newValue;
                        // Functionality
                        contentResolver = getContentResolver();
                        // The default of 0 means captions count as off when the setting is absent,
                        // so the first press enables them and shows the enabled toast.
                        isEnabled = Settings.Secure.getInt(contentResolver, "accessibility_captioning_enabled", 0) == 1;
                        Log.i(TAG, "toggling closed captioning ".concat(isEnabled ? "off" : "on"));
                        newValue = isEnabled ? 0 : 1;
                        // Metric
                        ShortcutMetrics.recordShortcut(newValue != 0 ? "LaunchCaptioningEnabled" : "LaunchCaptioningDisabled",
                                1L);
                        showToast(getResources().getString(isEnabled ? R.string.closed_captioning_shortcut_disabled :
                                R.string.closed_captioning_shortcut_enabled));
                        PlatformSettings.writeSecureIntAsync(contentResolver, "accessibility_captioning_enabled",
                                newValue);
                        break;
                    }
                    // Any assignment string not matched above is only logged and counted as
                    // LaunchUnknown.
                    default:
                        // Functionality
                        Log.e(TAG, "Unknown shortcutAssignment = " + shortcutAssignment);
                        // Metric
                        ShortcutMetrics.recordShortcut("LaunchUnknown", 1L);
                        break;
                }

                // Setup is not complete yet (out of box experience)
            } else {
                // During setup, an active language picker that is not already exiting is closed
                // instead of toggling the screen reader. The ShortcutUsedInOOBE metric is recorded
                // only on the toggle path.
                if (LangPickerActivity.instance != null && !LangPickerActivity.exiting) {
                    LangPickerActivity.instance.exitPicker(false);
                } else {
                    ShortcutMetrics.recordShortcut("ShortcutUsedInOOBE", 1L);
                    toggleScreenReader();
                }
            }
            // The service stops after every message 0, on both the setup-complete and setup paths,
            // so it lives for a single press.
            stopSelf();
        }
        // Returning true tells the Handler that the message is consumed, for every message value.
        return true;
    }

    @Override
    public final int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        Log.i(TAG, "received intent=" + intent);
        final String intentAction = intent != null ? intent.getAction() : null;
        // startForeground runs on every start, before the action is checked, so even a null intent
        // or an unknown action promotes the service with notification id 1.
        startForeground(1, NotificationHelper.createServiceNotification("Toggling accessibility shortcut",
                getString(R.string.shortcut_notification_title), this, null));

        // Handle the shortcut on the service's handler
        if (intentAction != null && intentAction.equals("com.amazon.logan.settings." +
                "ACCESSIBILITY_SHORTCUT")) {
            // The work is posted to the handler rather than done here, so handleMessage runs after
            // onStartCommand has returned.
            handler.sendEmptyMessage(0);
        }

        // NOT_STICKY means that if the process is killed, the system does not restart the service
        // to redeliver anything.
        return START_NOT_STICKY;
    }

    @Override
    @Nullable
    public final IBinder onBind(Intent intent) {
        // Binding is not supported; clients can only start the service.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Metrics are initialized when the service is created, before any onStartCommand, so the
        // ShortcutMetrics calls in handleMessage run after this.
        MetricsManager.initialize(getApplicationContext());
    }

    @VisibleForTesting
    public final void showToast(String str) {
        Toast makeText = Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT);
        // Any exception from show is caught and logged, so a toast failure does not interrupt the
        // shortcut action that follows it.
        try {
            makeText.show();
        } catch (Exception e) {
            Log.e(TAG, "Couldn't show \"" + str + "\" Toast");
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    /**
     * Compares the stored font scale as text, so it matches only the exact string. For example, a
     * stored 1.25 equals 1.25 but not 1.250.
     */
    public final boolean isFontScaleEqualTo(String str) {
        String string = Settings.System.getString(getApplicationContext().getContentResolver(), "font_scale");
        // An absent font scale counts as the normal 1.0.
        if (string == null) {
            string = "1.0";
        }
        return string.equals(str);
    }

    /**
     * Asks the screen reader package to flip its own state with a TOGGLE_ON_OFF intent; this
     * service does not check whether the request succeeded.
     */
    @VisibleForTesting
    public final void toggleScreenReader() {
        Log.i(TAG, "toggling screen reader");

        // Ask the screen reader to toggle via an Intent.
        startForegroundService(new Intent("com.amazon.logan.settings.TOGGLE_ON_OFF")
                .setPackage("com.amazon.logan"));
    }

    /**
     * Applies the shortcut's color correction type with three outcomes. Disabled becomes enabled
     * with this type. Enabled with this type becomes disabled. Enabled with a different type
     * switches to this type and stays enabled. Types other than 11, 12 and 13 are logged and
     * ignored.
     */
    public static void toggleColorCorrection(ContentResolver contentResolver, int correctionType) {
        boolean enabled;
        if (correctionType != 12 && correctionType != 11 && correctionType != 13) {
            enabled = false;
        } else {
            enabled = true;
        }
        if (!enabled) {
            Log.e(TAG,
                    "Invalid correctionType received. Ignoring the toggle correction request. correctionType = " + correctionType);
            return;
        }

        // A missing enabled flag reads as 0 and a missing type as -1, which never equals an
        // accepted correction type. So when both are absent, the type is written and correction is
        // turned on.
        final boolean daltonizerEnabled = Settings.Secure.getInt(contentResolver,
                "accessibility_display_daltonizer_enabled",0) == 1;
        final int currentType = Settings.Secure.getInt(contentResolver,
                "accessibility_display_daltonizer", -1);
        if (!daltonizerEnabled || currentType == correctionType) {
            // Reaching here while enabled means the type already matches, so this press turns
            // correction off and leaves the stored type unchanged.
            if (daltonizerEnabled) {
                PlatformSettings.writeSecureIntAsync(contentResolver, "accessibility_display_daltonizer_enabled", 0);
                return;
            }
            // The type is written only when it differs, which avoids a redundant write before
            // enabling.
            if (currentType != correctionType) {
                PlatformSettings.writeSecureIntAsync(contentResolver, "accessibility_display_daltonizer", correctionType);
            }
            PlatformSettings.writeSecureIntAsync(contentResolver, "accessibility_display_daltonizer_enabled", 1);
            return;
        }
        // Enabled with another type: only the type changes, and the enabled flag stays 1. For
        // example, enabled with 12 and a press for 11 writes 11.
        if (currentType != correctionType) {
            PlatformSettings.writeSecureIntAsync(contentResolver, "accessibility_display_daltonizer", correctionType);
        }
    }

    /**
     * Returns true when correction will be on after toggleColorCorrection runs, which is every
     * case except enabled with this same type. For example, disabled, or enabled with type 12
     * while asking for 11, both give true.
     */
    private static boolean isColorCorrectionOnAfterToggle(ContentResolver contentResolver, int correctionType) {
        return Settings.Secure.getInt(contentResolver, "accessibility_display_daltonizer_enabled", 0) != 1
                || Settings.Secure.getInt(contentResolver, "accessibility_display_daltonizer", -1) != correctionType;
    }
}
