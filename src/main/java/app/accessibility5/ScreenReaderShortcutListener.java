/*
 * Reacts to a choice in the accessibility shortcut radio group. It turns the checked button's id
 * into a shortcut name, writes that name to the secure setting accessibility_shortcut through an
 * async helper, and submits a metrics event carrying it. ShortcutPreferencesFragment maps the
 * stored name back to a button when it builds its view, so the two mappings must stay aligned.
 */
package app.accessibility5;

import android.app.Activity;
import android.widget.RadioGroup;

import com.amazon.logan.R;
import com.amazon.minerva.client.api.Predefined;

import accessibility.controls.LoggingCallback;
import app.dialogs.AccessibilityServiceHelper;
import app.dialogs.PlatformSettings;
import app.metrics.MetricGroup;
import app.metrics2.MetricsRecorder;

public final class ScreenReaderShortcutListener implements RadioGroup.OnCheckedChangeListener {
    public final ShortcutPreferencesFragment fragment;

    public ScreenReaderShortcutListener(ShortcutPreferencesFragment shortcutPreferencesFragment) {
        this.fragment = shortcutPreferencesFragment;
    }

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int i) {
        String shortcut;
        ShortcutPreferencesFragment shortcutPreferencesFragment = this.fragment;
        // This button stores screen_reader_off only while the screen reader is on, and none
        // otherwise. ShortcutPreferencesFragment matches neither name, so when the view is rebuilt
        // it shows this same button again.
        if (i == R.id.turn_voiceview_off) {
            if (AccessibilityServiceHelper.isScreenReaderEnabled(shortcutPreferencesFragment.getActivity())) {
                shortcut = "screen_reader_off";
            } else {
                shortcut = "none";
            }
        } else if (i == R.id.toggle_voiceview) {
            shortcut = "screen_reader_on_off";
        } else if (i == R.id.toggle_closed_captioning) {
            shortcut = "accessibility_captioning_enabled";
        } else if (i == R.id.toggle_mono) {
            shortcut = "master_mono";
        } else if (i == R.id.toggle_normal_large_font) {
            shortcut = "font_normal_large";
        } else if (i == R.id.toggle_large_largest_font) {
            shortcut = "font_large_huge";
        } else if (i == R.id.toggle_normal_largest_font) {
            shortcut = "font_normal_huge";
        } else if (i == R.id.launch_accessibility_settings) {
            shortcut = "accessibility_settings";
        } else if (i == R.id.launch_cc_settings) {
            shortcut = "cc_settings";
        } else if (i == R.id.toggle_protanomaly) {
            shortcut = "protanomaly_on_off";
        } else if (i == R.id.toggle_deuteranomaly) {
            shortcut = "deuteranomaly_on_off";
        } else if (i == R.id.toggle_tritanomaly) {
            shortcut = "tritanomaly_on_off";
        } else if (i == R.id.toggle_color_inversion) {
            shortcut = "color_inversion_on_off";
        } else if (i == R.id.toggle_high_contrast_text) {
            shortcut = "high_contrast_text_on_off";
        } else if (i == R.id.toggle_screen_magnifier) {
            shortcut = "screen_magnifier_on_off";
        } else if (i == R.id.toggle_speak_selection) {
            shortcut = "speak_selection_on_off";
        } else {
            // An id outside this list returns before anything is written or logged.
            return;
        }
        PlatformSettings.writeSecureStringAsync(shortcutPreferencesFragment.getActivity().getContentResolver(), "accessibility_shortcut", shortcut);
        Activity activity = shortcutPreferencesFragment.getActivity();
        // The event records the device id and the chosen name under SelectedShortcut, and it is
        // submitted with a LoggingCallback built from the activity and that same name.
        LoggingCallback loggingCallback = new LoggingCallback(activity, shortcut);
        MetricGroup createEvent = MetricsRecorder.createEvent("lgh2/2/02330410", "yh7eidcy");
        createEvent.addPredefined(Predefined.DEVICE_ID);
        createEvent.addString("SelectedShortcut", shortcut);
        MetricsRecorder.submitEvent(createEvent, loggingCallback);
    }
}
