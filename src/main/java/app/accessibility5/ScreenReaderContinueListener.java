/*
 * Handles the Continue button of the dialog that confirms turning the screen reader off. It sends
 * the toggle intent through the fragment's activity and records a disable event with a callback
 * built for the off state.
 */
package app.accessibility5;

import android.content.DialogInterface;

import com.amazon.logan.utils.AccessibilityToggleService;

import app.metrics2.VoiceToggleCallback;
import app.metrics2.VoiceViewMetrics;

public final class ScreenReaderContinueListener implements DialogInterface.OnClickListener {
    public final MainPrefsFragment fragment;

    public ScreenReaderContinueListener(MainPrefsFragment mainPrefsFragment) {
        this.fragment = mainPrefsFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainPrefsFragment mainPrefsFragment = this.fragment;
        AccessibilityToggleService.sendToggleIntent(mainPrefsFragment.m_activity, true);
        VoiceViewMetrics.recordVoiceViewToggle(false, new VoiceToggleCallback(mainPrefsFragment.m_activity, false));
    }
}
