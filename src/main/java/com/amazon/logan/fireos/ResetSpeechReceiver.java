/*
 * Restores speech defaults when a reset broadcast arrives. The reading speed preference is set to
 * 100 and the speech volume to ReadingSpeedDefaults.speechVolumeDefault. Other actions are
 * ignored.
 */
package com.amazon.logan.fireos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.amazon.logan.provider.PreferenceSettings;

import accessibility.tasks.ReadingSpeedDefaults;

public class ResetSpeechReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(@Nullable Context context, @Nullable Intent intent) {
        if (context == null || intent == null || intent.getAction() == null) return;

        // Looper.myLooper() returns the current thread's looper. This is the main looper when the
        // receiver runs on the main thread.
        PreferenceSettings settings = new PreferenceSettings(context, Looper.myLooper());
        String action = intent.getAction();
        switch (action) {
            case "com.amazon.logan.settings.RESET_SPEECH_SETTINGS":
                // Restore the reading speed and speech volume settings to their defaults.
                settings.putInt("pref_reading_speed", 100);
                settings.putInt("pref_speech_volume", ReadingSpeedDefaults.speechVolumeDefault);
                break;
            default:
                break;
        }
    }
}
