package com.amazon.logan.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import accessibility.tasks.ServiceTask;

import app.accessibility4.BannerTask;
import app.dialogs.AccessibilityServiceHelper;
import app.dialogs.NotificationHelper;
import app.dialogs.PlatformSettings;
import app.dialogs.SpeechCallbacks;
import app.dialogs.SystemUtils;
import app.dialogs.ToggleUtils;

import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.R;
import com.amazon.logan.langpicker.LangPickerActivity;
import com.amazon.logan.provider.PreferenceSettings;
import com.amazon.logan.speech.Utterance;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Turns the assistive technologies (screen reader, text banner, screen magnifier and high-contrast
 * text) on and off. It is started in the foreground by the toggle intents, which flip one
 * technology, and by TRANSITION_TO_STATE, which names the whole set that should be on.
 */
public class AccessibilityToggleService extends Service implements Handler.Callback {
    private static final String TAG = "AccessibilityToggle";

    /** How long the sign-off may take before the screen reader is turned off anyway. */
    public static final long SIGNOFF_TIMEOUT_MILLIS = 5000L;

    /**
     * True while the screen reader speaks its sign-off before being turned off; the technologies
     * then count as off.
     */
    public static volatile boolean exiting;

    /** Message 1 is the sign-off timeout. */
    public final Handler handler = new Handler(Looper.getMainLooper(), this);

    public PreferenceSettings settings;

    @Override
    public void onCreate() {
        super.onCreate();
        settings = new PreferenceSettings(this, Looper.getMainLooper());
    }

    @Nullable
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // Android requires startForeground soon after startForegroundService, whatever the intent.
        startForeground(1, NotificationHelper.createServiceNotification("Toggling accessibility",
                getString(R.string.toggle_notification_title), this, null));
        final String action = intent != null ? intent.getAction() : null;
        // The extras travel with the request under their own names.
        final Map prefs = new HashMap();
        final Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras != null) {
            for (String key : extras.keySet()) {
                prefs.put(key, extras.get(key));
            }
        }
        if (action == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        switch (action) {
            case "com.amazon.logan.settings.TOGGLE_ON_OFF":
                // During setup, turning on opens the language picker first; the picker sends this
                // intent again, with its sender extra, once a language is chosen.
                if (!isVoiceViewEnabled(this) && launchLanguagePickerIfOobe(this,
                        intent.getBooleanExtra("com.amazon.logan.EXTRA_SENDER_LOGAN_LANG_PICKER", false))) {
                    stopSelf(startId);
                    break;
                }
            case "com.amazon.logan.settings.TOGGLE_TEXT_BANNER_ON_OFF":
            case "com.amazon.screenmagnifier.settings.TOGGLE_ON_OFF":
                handler.post(new BannerTask(this, prefs, intent, 2));
                break;
            case "com.amazon.logan.settings.TRANSITION_TO_STATE":
                handler.post(new ServiceTask(this, prefs, 9));
                break;
            default:
                Log.w(TAG, "Unknown action " + action);
                stopSelf(startId);
                break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public final boolean handleMessage(@NonNull Message message) {
        // The sign-off did not finish in time.
        if (message.what == 1) {
            disableLogan(this);
        }
        return true;
    }

    /**
     * A toggle: "desired_techs" already holds the flipped technology. Turning the screen reader on
     * this way counts as a manual enablement, after which the tutorial may be offered.
     */
    public final void updatePreferences(@NonNull Map prefs) {
        if (((Collection) prefs.get("desired_techs")).contains("voice_view") && !isVoiceViewEnabled(this)) {
            settings.putBoolean("manual_voice_view_enablement", true);
        }
        applyDesiredTechs(prefs);
    }

    /**
     * Makes the technologies in "desired_techs" on and every other one off. Unless
     * "ignore_profile_list" is set, the new state is also recorded for the active profile.
     */
    public final void applyDesiredTechs(@NonNull Map prefs) {
        final Collection desired = (Collection) prefs.get("desired_techs");
        final HashSet enabled = ToggleUtils.getEnabledTechs(this);
        if (desired.contains("screen_magnifier") != enabled.contains("screen_magnifier")) {
            toggleScreenMagnifier(this, true, false);
        }
        if (desired.contains("high_contrast_text") != enabled.contains("high_contrast_text")) {
            new app.dialogs.ServiceTask(this, 0).run();
        }
        if (!Boolean.TRUE.equals(prefs.get("ignore_profile_list")) && SystemUtils.isFireTV()) {
            final String id = PlatformSettings.getDeviceProfileId(this);
            if (!id.isEmpty()) {
                for (String tech : ToggleUtils.supportedTechs) {
                    PlatformSettings.updatePipeList(this, tech, id, desired.contains(tech));
                }
            }
        }

        final boolean voiceView = desired.contains("voice_view");
        final boolean textBanner = desired.contains("text_banner");
        settings.putBoolean("text_banner_on", textBanner);
        settings.putBoolean("voiceview_on", voiceView);
        if (voiceView || textBanner) {
            // With only the banner on, the screen reader runs without spoken feedback.
            final int feedbackDisabled = voiceView ? 0 : 1;
            if (settings.getInt("com.amazon.logan.feedback.disabled", 0) != feedbackDisabled) {
                settings.putInt("com.amazon.logan.feedback.disabled", feedbackDisabled);
            }
            if (Boolean.TRUE.equals(prefs.get("com.amazon.logan.settings.IGNORE_TUTORIAL"))) {
                settings.putBoolean("shouldSkipTutorial", true);
            }
            setEnabled(this, true);
        } else if (AccessibilityServiceHelper.isScreenReaderEnabled(this)) {
            final LoganAccessibilityService service = LoganAccessibilityService.instance;
            if (Boolean.TRUE.equals(prefs.get("com.amazon.logan.SPEAK_SIGNOFF_MESSAGE"))
                    && service != null && service.components != null) {
                // Turned off once the sign-off is spoken, or after the timeout.
                exiting = true;
                final Object text = prefs.get("com.amazon.logan.SIGNOFF_MESSAGE_TEXT");
                final Utterance utterance = new Utterance(text != null ? text.toString() : getString(R.string.signoff_message));
                utterance.setInterruptible(false);
                utterance.setListener(new SpeechCallbacks(this, this));
                handler.sendEmptyMessageDelayed(1, SIGNOFF_TIMEOUT_MILLIS);
                service.components.speechManager.addUtterance(utterance);
                service.components.speechManager.speak();
                return;
            }
            disableLogan(this);
            return;
        }
        stopSelf();
    }

    /** Turns the screen reader off and ends this service. */
    public final void disableLogan(@NonNull Context context) {
        setEnabled(context, false);
        exiting = false;
        stopSelf();
    }

    public final void toggleHighContrastText() {
        final boolean on = Settings.Secure.getInt(getContentResolver(), "high_text_contrast_enabled", 0) == 1;
        Settings.Secure.putInt(getContentResolver(), "high_text_contrast_enabled", on ? 0 : 1);
    }

    /** With toggle set the magnifier flips; otherwise it is set to enable. */
    public final void toggleScreenMagnifier(@NonNull Context context, boolean toggle, boolean enable) {
        final boolean on = toggle ? !PlatformSettings.isMagnificationEnabled(context.getContentResolver()) : enable;
        Settings.Secure.putInt(context.getContentResolver(), "accessibility_display_magnification_enabled", on ? 1 : 0);
    }

    /** The screen reader is on with its spoken feedback. */
    public final boolean isVoiceViewEnabled(@NonNull Context context) {
        return AccessibilityServiceHelper.isScreenReaderEnabled(context)
                && new PreferenceSettings(context, Looper.getMainLooper()).getInt("com.amazon.logan.feedback.disabled", 0) != 1;
    }

    public final boolean isTextBannerEnabled(@NonNull PreferenceSettings preferences) {
        return AccessibilityServiceHelper.isScreenReaderEnabled(this) && preferences.getBoolean("text_banner_on", false);
    }

    /** Accessibility and touch exploration are on and spoken feedback is not disabled. */
    public final boolean canShowFeedback(@NonNull Context context) {
        final AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return manager != null && manager.isEnabled() && manager.isTouchExplorationEnabled()
                && new PreferenceSettings(context, Looper.getMainLooper()).getInt("com.amazon.logan.feedback.disabled", 0) == 0;
    }

    /** Asks the service to flip the screen reader; speakSignOff has it say goodbye when turned off. */
    public static void sendToggleIntent(@NonNull Context context, boolean speakSignOff) {
        final Intent intent = new Intent("com.amazon.logan.settings.TOGGLE_ON_OFF", null, context, AccessibilityToggleService.class);
        intent.putExtra("com.amazon.logan.SPEAK_SIGNOFF_MESSAGE", speakSignOff);
        if (context.startForegroundService(intent) == null) {
            Log.wtf(TAG, "Couldn't find service for toggling the screen reader");
        }
    }

    /** Adds or removes the screen reader in the platform's enabled accessibility services. */
    public static void setEnabled(@NonNull Context context, boolean enabled) {
        if (enabled) {
            AccessibilityServiceHelper.enableScreenReader(context);
        } else {
            AccessibilityServiceHelper.disableScreenReader(context);
        }
    }

    /** The running screen reader treats a showing tutorial as its first start. */
    public static void setTutorialActive(@NonNull Context context, boolean active) {
        final LoganAccessibilityService service = LoganAccessibilityService.instance;
        if (service != null) {
            service.firstTime = active;
        }
    }

    /** Records that the platform turned the screen reader on. */
    public static void enableVoiceView(@NonNull Context context, @NonNull PreferenceSettings preferences) {
        preferences.putBoolean("voiceview_on", true);
        AccessibilityServiceHelper.updateLoganDb(context, true);
    }

    /** Records that the screen reader is going off. */
    public static void disableVoiceView(@NonNull Context context, @NonNull PreferenceSettings preferences) {
        preferences.putBoolean("voiceview_on", false);
        AccessibilityServiceHelper.updateLoganDb(context, false);
    }

    /**
     * During setup, unless the language picker itself asked, opens the picker.
     *
     * @return true when the picker was opened and the screen reader must wait for it
     */
    public static boolean launchLanguagePickerIfOobe(@NonNull Context context, boolean fromLanguagePicker) {
        if (fromLanguagePicker || PlatformSettings.isSetupComplete(context.getContentResolver())) {
            return false;
        }
        final Intent intent = new Intent(context, LangPickerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }
}
