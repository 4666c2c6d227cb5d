/*
 * Handles the Cancel button of the dialog that confirms turning the screen reader off, checking
 * the fragment's switch again so it matches the unchanged state.
 */
package app.accessibility5;

import android.content.DialogInterface;

public final class ScreenReaderCancelListener implements DialogInterface.OnClickListener {
    public final MainPrefsFragment fragment;

    public ScreenReaderCancelListener(MainPrefsFragment mainPrefsFragment) {
        this.fragment = mainPrefsFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.fragment.m_voiceViewPref.setChecked(true);
    }
}
