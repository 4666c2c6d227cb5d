/*
 * Binds three magnifier switches to Secure settings: the on/off switch mirrors
 * accessibility_display_magnification_enabled, and the keyboard-and-navbar and auto-pan switches
 * each mirror bits of accessibility_display_magnification_mode. onCreate finds the switches and
 * routes their changes to onPreferenceChange, which writes the settings asynchronously through
 * PlatformSettings, for the main switch only after a confirmation dialog. Between onStart and
 * onStop a SettingsChangeObserver watches those settings and calls refreshVoiceViewState, which,
 * like onResume, re-reads them into the switches. pendingPrefId and enabledValue carry the tapped
 * switch and its new value from onPreferenceChange to the dialog's click listener.
 */
package app.accessibility5;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.logan.R;
import com.amazon.logan.preference.AccessibleSwitchPreference;

import app.dialogs.PlatformSettings;
import dialog.AlertController;
import dialog.AlertDialog2;
import preferences.PreferenceListFragment;

public final class ScreenMagnifierFragment extends PreferenceListFragment implements Preference.OnPreferenceChangeListener {
    public ContentResolver resolver;
    public Activity activity;
    public AccessibleSwitchPreference magnifierPref;
    public AccessibleSwitchPreference magnifyKeyboardNavbarPref;
    public AccessibleSwitchPreference autoPanPref;
    public SettingsChangeObserver settingsObserver;
    /**
     * Id of the switch last passed to onPreferenceChange, or 0 when its key matched none; read
     * later by confirmClickListener.
     */
    public int pendingPrefId;
    /**
     * New value of that switch, kept until a dialog is confirmed.
     */
    public boolean enabledValue;

    public final DialogInterface.OnClickListener confirmClickListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which) {
            // Only the positive button (-1, DialogInterface.BUTTON_POSITIVE) writes, storing "1"
            // or "0" from enabledValue; any other button writes nothing.
            if (which == -1) {
                PlatformSettings.writeSecureStringAsync(resolver, android.support.v7.widget.IntConstants.magnifierSecureSetting(pendingPrefId), enabledValue ? "1" : "0");
            }
        }
    };

    /**
     * Reads every value fresh from the settings, with 0 when a setting is absent; the main switch
     * is on only when the enabled flag equals exactly 1.
     */
    public final void refreshVoiceViewState() {
        boolean magnifierEnabled = true;
        if (Settings.Secure.getInt(resolver, "accessibility_display_magnification_enabled", 0) != 1) {
            magnifierEnabled = false;
        }
        magnifierPref.setChecked(magnifierEnabled);
        boolean magnifyKeyboardNavbar = false;
        // Keyboard-and-navbar counts as on only when both low bits are set: mode 3 or 7 checks it,
        // mode 1 or 2 does not.
        if ((Settings.Secure.getInt(resolver, "accessibility_display_magnification_mode", 0) & 3) == 3) {
            magnifyKeyboardNavbar = true;
        }
        magnifyKeyboardNavbarPref.setChecked(magnifyKeyboardNavbar);
        // Auto-pan is inverted: bit 4 set means auto-pan is off, so mode 4 unchecks it and mode 3
        // checks it.
        autoPanPref.setChecked((Settings.Secure.getInt(resolver, "accessibility_display_magnification_mode", 0) & 4) != 4);
    }

    public final void attachChangeListener(AccessibleSwitchPreference preference) {
        // A missing switch is only logged, so the screen still loads without it.
        if (preference != null) {
            preference.setOnPreferenceChangeListener(this);
        } else {
            Log.e("ScreenMagPrefFragment", String.format("Preference not found."));
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        addPreferencesFromResource(R.xml.screen_magnifier_preferences);
        PreferenceGroup preferenceScreen = getPreferenceScreen();
        if (preferenceScreen != null) {
            // The reset-zoom switch is taken off the screen, leaving three switches for the user
            // to change.
            Preference findPreference = preferenceScreen.findPreference(getString(R.string.pref_toggle_reset_zoom_on_new_window));
            if (findPreference != null) {
                preferenceScreen.removePreference(findPreference);
            }
        }
        activity = getActivity();
        String errorMessage;
        // Without an activity or a resolver the switch fields stay null and only the error is
        // logged; the successful path returns before the log.
        if (activity == null) {
            errorMessage = "Context is null.";
        } else {
            resolver = activity.getApplicationContext().getContentResolver();
            if (resolver != null) {
                magnifierPref = (AccessibleSwitchPreference) findPreference(activity.getResources().getString(R.string.pref_toggle_screen_magnifier));
                magnifyKeyboardNavbarPref = (AccessibleSwitchPreference) findPreference(activity.getResources().getString(R.string.pref_toggle_magnify_keyboard_and_navbar));
                autoPanPref = (AccessibleSwitchPreference) findPreference(activity.getResources().getString(R.string.pref_toggle_auto_pan_to_screen_updates));
                attachChangeListener(magnifierPref);
                attachChangeListener(magnifyKeyboardNavbarPref);
                attachChangeListener(autoPanPref);
                return;
            } else {
                errorMessage = "ContentResolver is null.";
            }
        }
        Log.e("ScreenMagPrefFragment", errorMessage);
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object obj) {
        // A null value is rejected, leaving the switch unchanged.
        if (obj == null) {
            return false;
        }
        String key = preference.getKey();
        int prefId = 0;
        // Finds the id whose magnifierPrefKey equals the trimmed key; prefId stays 0 when the key
        // is empty or matches no id, and 0 then rejects the change.
        if (!TextUtils.isEmpty(key)) {
            String trim = key.trim();
            int[] prefIds = amazon.fluid.widget.IntEnums.values(4);
            int length = prefIds.length;
            int index = 0;
            while (index < length) {
                int candidate = prefIds[index];
                if (!android.support.v7.widget.IntConstants.magnifierPrefKey(candidate).equals(trim)) {
                    index++;
                } else {
                    prefId = candidate;
                    break;
                }
            }
        }
        pendingPrefId = prefId;
        if (prefId == 0) {
            return false;
        }
        // A non-Boolean value is accepted without writing any setting.
        if (obj instanceof Boolean) {
            enabledValue = ((Boolean) obj).booleanValue();
            String prefKey = android.support.v7.widget.IntConstants.magnifierPrefKey(pendingPrefId);
            // The main switch returns false so it does not flip on tap; it changes only when a
            // confirmed write updates the setting and the observer refreshes it.
            if (prefKey.equals("pref_toggle_screen_magnifier")) {
                // 1 asks to confirm enabling, 2 asks to confirm disabling; the setting is written on confirmation.
                int dialogId;
                if (enabledValue) {
                    dialogId = 1;
                } else {
                    dialogId = 2;
                }
                Dialog dialog = null;
                // The enable dialog is not cancelable and has only an OK button, so each enabling
                // tap ends in a write.
                if (dialogId == 1) {
                    AlertDialog2.Builder builder = new AlertDialog2.Builder(getActivity());
                    String title = getString(R.string.title_screen_magnifier_preferences);
                    AlertController.AlertParams params = builder.params;
                    params.title = title;
                    params.message = params.context.getText(R.string.screenmagnification_dialog_message);
                    params.cancelable = false;
                    builder.setPositiveButton(getString(R.string.ok), confirmClickListener);
                    dialog = builder.create();
                } else if (dialogId == 2) {
                    AlertDialog2.Builder builder = new AlertDialog2.Builder(getActivity());
                    String title = getString(R.string.title_screen_magnifier_preferences);
                    AlertController.AlertParams params = builder.params;
                    params.title = title;
                    params.message = params.context.getText(R.string.accessibility_screen_magnifier_alert_dialog_message);
                    builder.setPositiveButton(getString(R.string.accessibility_screen_reader_alert_dialog_continue), confirmClickListener);
                    // Cancel has no listener, so it just closes the dialog and the setting stays
                    // as it was.
                    params.negativeButtonText = params.context.getText(android.R.string.cancel);
                    params.negativeButtonListener = null;
                    dialog = builder.create();
                }
                if (dialog != null) {
                    dialog.show();
                } else {
                    Log.e("ScreenMagPrefFragment", "showDialog called with an invalid dialogId");
                }
                return false;
            } else if (prefKey.equals("pref_toggle_magnify_keyboard_and_navbar")) {
                // Read-modify-write keeps the other mode bits: enabling from mode 4 gives 7, and
                // disabling from 7 clears the low two bits with & -4 to give 4.
                int mode = Settings.Secure.getInt(resolver, "accessibility_display_magnification_mode", 0);
                if (enabledValue) {
                    mode |= 3;
                } else {
                    mode &= -4;
                }
                PlatformSettings.writeSecureIntAsync(resolver, android.support.v7.widget.IntConstants.magnifierSecureSetting(pendingPrefId), mode);
            } else if (prefKey.equals("pref_toggle_auto_pan_to_screen_updates")) {
                int mode = Settings.Secure.getInt(resolver, "accessibility_display_magnification_mode", 0);
                if (enabledValue) {
                    // & -5 clears bit 4 to turn auto-pan on and | 4 sets it to turn it off: from
                    // mode 3, disabling gives 7, and enabling from 7 gives 3.
                    mode &= -5;
                } else {
                    mode |= 4;
                }
                PlatformSettings.writeSecureIntAsync(resolver, android.support.v7.widget.IntConstants.magnifierSecureSetting(pendingPrefId), mode);
            } else if (prefKey.equals("pref_toggle_reset_zoom_on_new_window")) {
                ContentResolver contentResolver = resolver;
                // Written directly as 1 or 0, without a dialog.
                PlatformSettings.writeSecureIntAsync(contentResolver, android.support.v7.widget.IntConstants.magnifierSecureSetting(pendingPrefId), enabledValue ? 1 : 0);
            }
        }
        // Accepted changes other than the main switch return true so the switch shows the new
        // value at once.
        return true;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Re-reads the settings so the switches match any change made while the fragment was
        // paused.
        refreshVoiceViewState();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // A new observer is made on each start; new Handler() binds it to the calling thread's
        // looper, so onChange runs on that thread. The mode is watched under both the Secure and
        // System URIs.
        settingsObserver = new SettingsChangeObserver(this, new Handler());
        resolver.registerContentObserver(Settings.Secure.getUriFor("accessibility_display_magnification_enabled"), true, settingsObserver);
        resolver.registerContentObserver(Settings.Secure.getUriFor("accessibility_display_magnification_mode"), true, settingsObserver);
        resolver.registerContentObserver(Settings.System.getUriFor("accessibility_display_magnification_mode"), true, settingsObserver);
    }

    @Override
    public final void onStop() {
        super.onStop();
        // One unregister call removes the observer from all three URIs registered in onStart.
        activity.getApplicationContext().getContentResolver().unregisterContentObserver(settingsObserver);
    }
}
