/*
 * Base activity that finishes itself as soon as the "voiceview_on" preference reads as off. It
 * checks both on a database-change callback and on a named preference change. The listener is
 * registered in onResume and unregistered in onPause, so it only reacts while the activity is
 * resumed. The preferences object is created in onCreate, which the lifecycle runs before
 * onResume.
 */
package app.tutorial;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.logan.provider.PreferenceSettings;

/**
 * A base class for activities that should exit when VoiceView is turned off.
 */
public abstract class BaseVoiceViewActivity extends Activity implements PreferenceSettings.PreferenceListener
{

    // ================================================================================
    // Lifecycle
    // ================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Bound to the looper of the calling thread, which is the main thread during onCreate.
        preferences = new PreferenceSettings(this, Looper.myLooper());
    }

    @Override
    public final void onDatabaseChanged()
    {
        // The default of false means a missing setting also closes the activity.
        if (!preferences.getBoolean("voiceview_on", false))
        {
            finish();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        preferences.unregisterListener();
    }

    @Override
    public final void onPreferenceChanged(@NonNull String name, @Nullable String value)
    {
        if ("voiceview_on".equals(name))
        {
            // parseBoolean is true only for "true", ignoring case; null or any other text finishes
            // the activity.
            boolean enabled = Boolean.parseBoolean(value);
            if (!enabled)
            {
                finish();
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Paired with unregisterListener in onPause so that each registration has a matching
        // removal.
        preferences.registerListener(this);
    }

    // ================================================================================
    // Properties
    // ================================================================================

    /**
     * The {@link PreferenceSettings} registry used to watch the VoiceView setting.
     */
    public PreferenceSettings preferences;
}
