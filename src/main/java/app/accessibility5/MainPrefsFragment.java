/*
 * Builds the main screen-reader settings screen. It loads preferences from XML, adds a feedback
 * row whose text depends on device type and locale, and routes changes and clicks back to itself.
 * Turning the screen reader on sends a toggle intent at once; turning it off first shows a
 * confirmation dialog, whose two listeners either proceed or re-check the switch. Other changed
 * values are copied as strings into a PreferenceSettings provider and logged. onResume hides
 * braille settings when braille is unsupported and re-reads the typing style from the provider.
 */
package app.accessibility5;

import amazon.fluid.preference.ListPreference;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.logan.R;
import com.amazon.logan.braille.BrailleManager;
import com.amazon.logan.preference.AccessibleSwitchPreference;
import com.amazon.logan.provider.PreferenceSettings;
import com.amazon.logan.utils.AccessibilityToggleService;
import com.amazon.logan.utils.DeviceEncryptionDialogActivity;

import accessibility3.LocaleUtils;
import app.dialogs.AnalyticsCounter;
import app.dialogs.SystemUtils;
import app.metrics2.SystemMetrics;
import app.metrics2.VoiceToggleCallback;
import app.metrics2.VoiceViewMetrics;

import dialog.AlertController;
import dialog.AlertDialog2;

import java.util.Locale;

public final class MainPrefsFragment extends VoiceViewBaseFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    /**
     * Separate provider from the base class's m_settings; onPreferenceChange writes to it and
     * onResume reads the typing style back from it.
     */
    public PreferenceSettings settingsProvider2;
    /**
     * Set in onCreate and read by refreshVoiceViewState and by the dialog's cancel listener, so
     * onCreate must run before either.
     */
    public AccessibleSwitchPreference m_voiceViewPref;
    public ListPreference typingStylePref;
    public Activity m_activity;

    @Override
    public final void refreshVoiceViewState() {
        super.refreshVoiceViewState();
        // Keeps the switch in step with the stored voiceview_on state each time the base class
        // refreshes it.
        this.m_voiceViewPref.setChecked(this.m_voiceViewEnabled);
    }

    /**
     * Makes this fragment the click and change listener of the named preference; a missing key is
     * only logged, and that row then gets no callbacks.
     */
    public final void bindPreferenceListeners(String key) {
        Preference findPreference = findPreference(key);
        if (findPreference != null) {
            findPreference.setOnPreferenceClickListener(this);
            findPreference.setOnPreferenceChangeListener(this);
            return;
        }
        Log.e("MainPrefsFragment", String.format("Preference with name '%s' not found.", new Object[]{key}));
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.m_activity = getActivity();
        // Without an activity the method returns before any preference is loaded, leaving the
        // provider and preference fields null.
        if (this.m_activity == null) {
            Log.e("MainPrefsFragment", "Context is null.");
            return;
        }
        this.settingsProvider2 = new PreferenceSettings(this.m_activity, Looper.myLooper());
        // The preferences must be inflated before the findPreference calls below can return them.
        addPreferencesFromResource(R.xml.main_preferences);
        Activity activity = this.m_activity;
        boolean debug = SystemUtils.LOG;
        boolean isUsLocale = LocaleUtils.getCurrentLocale(activity).getCountry().equals(Locale.US.getCountry());
        boolean isFireTV = SystemUtils.isFireTablet();
        String contentDescription = "";
        String summary;
        // The summary depends on isFireTablet and on a US locale. A content description is
        // built only when isFireTablet is false; otherwise FeedbackPreference gets null.
        if (isFireTV) {
            summary = isUsLocale ? this.m_activity.getResources().getString(R.string.subtext_customer_feedback_pref_tablet_usa) : this.m_activity.getResources().getString(R.string.subtext_customer_feedback_pref_tablet);
        } else if (isUsLocale) {
            contentDescription = contentDescription + this.m_activity.getResources().getString(R.string.content_description_customer_feedback_pref_mm_usa);
            summary = this.m_activity.getResources().getString(R.string.subtext_customer_feedback_pref_mm_usa);
        } else {
            contentDescription = contentDescription + this.m_activity.getResources().getString(R.string.content_description_customer_feedback_pref_mm);
            summary = this.m_activity.getResources().getString(R.string.subtext_customer_feedback_pref_mm);
        }
        // The last argument turns on email links in the summary only when isFireTablet is
        // true.
        FeedbackPreference feedbackPreference = new FeedbackPreference(this.m_activity, isFireTV ? null : contentDescription, isFireTV);
        feedbackPreference.setTitle(this.m_activity.getResources().getString(R.string.title_customer_feedback_pref));
        feedbackPreference.setSummary(summary);
        getPreferenceScreen().addPreference(feedbackPreference);
        this.m_voiceViewPref = (AccessibleSwitchPreference) findPreference("pref_toggle_screen_reader");
        this.typingStylePref = (ListPreference) findPreference("pref_typing_style");
        bindPreferenceListeners("pref_toggle_screen_reader");
        // Only one of the two key sets is wired. Tablets get the typing style, speech and braille
        // rows; other devices get the reading speed, volume, echo, punctuation, caps and verbosity
        // rows.
        if (SystemUtils.isFireTablet()) {
            bindPreferenceListeners("pref_typing_style");
            bindPreferenceListeners("pref_speech_preferences");
            bindPreferenceListeners("pref_braille_preferences");
        } else {
            bindPreferenceListeners("pref_reading_speed");
            bindPreferenceListeners("pref_speech_volume");
            bindPreferenceListeners("pref_soundback_volume");
            bindPreferenceListeners("pref_key_echo");
            bindPreferenceListeners("pref_punctuation_level");
            bindPreferenceListeners("pref_identify_caps");
            bindPreferenceListeners("pref_verbosity");
        }
        bindPreferenceListeners("pref_screen_reader_tutorial");
        // Called after addPreference so the row is already attached when the dependency is
        // registered; the row is then disabled while that preference is off.
        feedbackPreference.setDependency(this.m_activity.getResources().getString(R.string.pref_toggle_screen_reader));
        // Clearing this keeps refreshVoiceViewState from finishing the activity when voiceview_on
        // reads false.
        this.finishOnDisable = false;
    }

    @Override
    public final boolean onPreferenceChange(@NonNull Preference preference, @Nullable Object obj) {
        // Returning false rejects the change, so the preference keeps its old value; this happens
        // for a null value or a preference without a key.
        if (obj == null) {
            return false;
        }
        String key = preference.getKey();
        if (key == null) {
            return false;
        }
        if (key.equals("pref_toggle_screen_reader")) {
            // The value is cast to Boolean, so the toggle key must belong to a two-state
            // preference.
            boolean booleanValue = ((Boolean) obj).booleanValue();
            // The field is updated before confirmation. Returning true lets the switch show off
            // while the dialog is up, and the cancel listener checks it again.
            this.m_voiceViewEnabled = booleanValue;
            if (!booleanValue) {
                // Ask for confirmation before turning the screen reader off
                AlertDialog2.Builder builder = new AlertDialog2.Builder(this.m_activity);
                String title = getString(R.string.accessibility_screen_reader_title);
                AlertController.AlertParams alertParams = builder.params;
                alertParams.title = title;
                alertParams.message = alertParams.context.getText(R.string.accessibility_screen_reader_alert_dialog_message);
                // The dialog cannot be dismissed by back or outside taps, so the user has to pick
                // Continue or Cancel.
                alertParams.cancelable = false;
                String continueText = getString(R.string.accessibility_screen_reader_alert_dialog_continue);
                ScreenReaderContinueListener screenReaderContinueListener = new ScreenReaderContinueListener(this);
                builder.setPositiveButton(continueText, screenReaderContinueListener);
                String cancelText = getString(R.string.cancel);
                ScreenReaderCancelListener screenReaderCancelListener = new ScreenReaderCancelListener(this);
                alertParams.negativeButtonText = cancelText;
                alertParams.negativeButtonListener = screenReaderCancelListener;
                builder.create().show();
            } else {
                AccessibilityToggleService.sendToggleIntent(this.m_activity, true);
                VoiceViewMetrics.recordVoiceViewToggle(true, new VoiceToggleCallback(this.m_activity, true));
                Context context = this.m_activity;
                boolean debug = SystemUtils.LOG;
                boolean encrypted = false;
                if (context != null) {
                    DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                    // A missing DevicePolicyManager yields 0, which never equals
                    // ENCRYPTION_STATUS_ACTIVE, so the dialog activity starts only when encryption
                    // is reported active.
                    if ((devicePolicyManager != null ? devicePolicyManager.getStorageEncryptionStatus() : 0) == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE) {
                        encrypted = true;
                    }
                }
                if (encrypted) {
                    startActivity(new Intent(this.m_activity, DeviceEncryptionDialogActivity.class));
                }
            }
        } else {
            if (key.equals("pref_typing_style")) {
                // Choosing a typing style also records that a style was chosen, by setting
                // typing_style_selected to true.
                this.settingsProvider2.putBoolean("typing_style_selected", true);
            }
            // Every other value is stored as its toString text; for example, a Boolean true
            // becomes "true". The change is then counted for analytics.
            this.settingsProvider2.putString(key, obj.toString());
            AnalyticsCounter.logPreferenceChange(this.m_activity, this.settingsProvider2, key);
        }
        return true;
    }

    @Override
    public final boolean onPreferenceClick(@NonNull Preference preference) {
        // Only records the click; returning false leaves default click handling, such as opening a
        // nested screen, to run.
        SystemMetrics.recordPreferenceClick(preference.getKey());
        return false;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Checked on every resume; the braille row is removed from the screen rather than
        // disabled.
        if (!BrailleManager.isBrailleSupported(this.m_activity)) {
            String brailleKey = getString(R.string.pref_braille_preferences);
            if (brailleKey != null) {
                Preference findPreference = findPreference(brailleKey);
                PreferenceGroup preferenceScreen = getPreferenceScreen();
                if (!(findPreference == null || preferenceScreen == null)) {
                    preferenceScreen.removePreference(findPreference);
                }
            }
        }
        // The list is reset from the provider copy so it shows what onPreferenceChange stored; a
        // null stored value leaves the list as it is.
        if (this.typingStylePref != null) {
            String typingStyle = this.settingsProvider2.getString("pref_typing_style");
            if (typingStyle != null) {
                this.typingStylePref.setValue(typingStyle);
            }
        }
    }
}
