/*
 * Base for settings screens tied to the screen reader. It reads voiceview_on from a
 * PreferenceSettings provider created in onCreate, refreshes on every resume, and listens for
 * changes only between onResume and onPause. By default the hosting activity is finished whenever
 * the setting reads false; subclasses clear finishOnDisable to stay open.
 */
package app.accessibility5;

import android.os.Bundle;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.logan.provider.PreferenceSettings;

import preferences.PreferenceListFragment;

public abstract class VoiceViewBaseFragment extends PreferenceListFragment implements PreferenceSettings.PreferenceListener {
    public PreferenceSettings m_settings;
    public boolean m_voiceViewEnabled;
    public boolean finishOnDisable = true;

    public void refreshVoiceViewState() {
        this.m_voiceViewEnabled = this.m_settings.getBoolean("voiceview_on", false);
        if (this.finishOnDisable && !this.m_voiceViewEnabled) {
            getActivity().finish();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.m_settings = new PreferenceSettings(getActivity(), Looper.myLooper());
    }

    @Override
    public void onDatabaseChanged() {
        // A database change causes a refresh only when voiceview_on reads false, while
        // onPreferenceChanged refreshes for any new value of that key.
        if (!this.m_settings.getBoolean("voiceview_on", false)) {
            refreshVoiceViewState();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        this.m_settings.unregisterListener();
    }

    @Override
    public void onPreferenceChanged(@NonNull String key, @Nullable String value) {
        if ("voiceview_on".equals(key)) {
            refreshVoiceViewState();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing before registering makes the state current even if it changed while the
        // fragment was paused.
        refreshVoiceViewState();
        this.m_settings.registerListener(this);
    }
}
