/*
 * Content observer that, on any change to a watched setting, makes its ScreenMagnifierFragment
 * re-read the magnifier settings into its switches.
 */
package app.accessibility5;

import android.database.ContentObserver;
import android.os.Handler;

public final class SettingsChangeObserver extends ContentObserver {
    public final ScreenMagnifierFragment fragment;

    public SettingsChangeObserver(ScreenMagnifierFragment fragment, Handler handler) {
        super(handler);
        this.fragment = fragment;
    }

    @Override
    public final void onChange(boolean selfChange) {
        super.onChange(selfChange);
        this.fragment.refreshVoiceViewState();
    }
}
