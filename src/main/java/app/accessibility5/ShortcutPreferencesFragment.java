/*
 * Builds the accessibility shortcut screen. It inflates a radio group, checks the button matching
 * the shortcut name stored in platform settings, and then installs ScreenReaderShortcutListener so
 * that later choices are written back. The stored name is mapped in two steps: first to an index
 * from 0 to 14, then to a radio button id, with any unmatched name falling back to
 * turn_voiceview_off. The speak selection button is removed unless a package version check passes.
 */
package app.accessibility5;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.amazon.logan.R;

import app.dialogs.PlatformSettings;

public final class ShortcutPreferencesFragment extends Fragment {
    public static final int defaultValue = 0;

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.accessibility_shortcut_preferences, viewGroup, false);
        // 65535 is the largest char value and matches no case below, so an unlisted name,
        // including screen_reader_off and none, leaves the default button. A null name makes the
        // String switch throw NullPointerException.
        char option = 65535;
        switch (PlatformSettings.getAccessibilityShortcut(getActivity().getContentResolver())) {
            case "screen_reader_on_off":
                option = 0;
                break;
            case "accessibility_captioning_enabled":
                option = 1;
                break;
            case "master_mono":
                option = 2;
                break;
            case "font_normal_large":
                option = 3;
                break;
            case "font_large_huge":
                option = 4;
                break;
            case "font_normal_huge":
                option = 5;
                break;
            case "accessibility_settings":
                option = 6;
                break;
            case "cc_settings":
                option = 7;
                break;
            case "protanomaly_on_off":
                option = 8;
                break;
            case "deuteranomaly_on_off":
                option = 9;
                break;
            case "tritanomaly_on_off":
                option = 10;
                break;
            case "color_inversion_on_off":
                option = 11;
                break;
            case "high_contrast_text_on_off":
                option = 12;
                break;
            case "screen_magnifier_on_off":
                option = 13;
                break;
            case "speak_selection_on_off":
                option = 14;
                break;
        }
        // This default holds for an unmatched index, and the second switch replaces it for 0 to
        // 14; for example, master_mono gives index 2 and then toggle_mono. The button is checked
        // before the listener is attached, so building the view writes nothing back.
        int i = R.id.turn_voiceview_off;
        switch (option) {
            case 0:
                i = R.id.toggle_voiceview;
                break;
            case 1:
                i = R.id.toggle_closed_captioning;
                break;
            case 2:
                i = R.id.toggle_mono;
                break;
            case 3:
                i = R.id.toggle_normal_large_font;
                break;
            case 4:
                i = R.id.toggle_large_largest_font;
                break;
            case 5:
                i = R.id.toggle_normal_largest_font;
                break;
            case 6:
                i = R.id.launch_accessibility_settings;
                break;
            case 7:
                i = R.id.launch_cc_settings;
                break;
            case 8:
                i = R.id.toggle_protanomaly;
                break;
            case 9:
                i = R.id.toggle_deuteranomaly;
                break;
            case 10:
                i = R.id.toggle_tritanomaly;
                break;
            case 11:
                i = R.id.toggle_color_inversion;
                break;
            case 12:
                i = R.id.toggle_high_contrast_text;
                break;
            case 13:
                i = R.id.toggle_screen_magnifier;
                break;
            case 14:
                i = R.id.toggle_speak_selection;
                break;
        }
        ((RadioButton) view.findViewById(i)).setChecked(true);
        ((RadioGroup) view.findViewById(R.id.accessibility_shortcut_options)).setOnCheckedChangeListener(new ScreenReaderShortcutListener(this));
        // The speak selection option is only offered when com.amazon.speakscreen is recent enough
        boolean supported = false;
        try {
            // getLongVersionCode needs API level 28 or later. A missing package throws
            // NameNotFoundException, which is caught, and a version code below 200000 also leaves
            // supported false.
            if (getActivity().getPackageManager().getPackageInfo("com.amazon.speakscreen", 0).getLongVersionCode() >= 200000) {
                supported = true;
            }
        } catch (PackageManager.NameNotFoundException unused) {
        }
        // Removing the button takes it out of the group's view hierarchy, so it cannot be chosen.
        if (!supported) {
            RadioButton radioButton = view.findViewById(R.id.toggle_speak_selection);
            ((RadioGroup) view.findViewById(R.id.accessibility_shortcut_options)).removeView(radioButton);
        }
        return view;
    }
}
