/*
 * Copies a high-contrast-text setting change into the pipe list for the device's current profile,
 * using the broadcast's boolean extra as the new state.
 */
package com.amazon.logan.fireos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import app.dialogs.PlatformSettings;
import app.dialogs.SystemUtils;

public class HighContrastTextReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(@Nullable Context context, @Nullable Intent intent) {
        if (intent == null || context == null || intent.getAction() == null
                || intent.getExtras() == null) return;
        if (!SystemUtils.isFireTV()) return;

        Bundle extras = intent.getExtras();
        // The extra is unboxed, so a missing setting_value gives null and throws
        // NullPointerException, and a non-Boolean value throws ClassCastException.
        boolean settingValue = (boolean) extras.get("setting_value");

        String profileId = PlatformSettings.getDeviceProfileId(context);
        // An empty profile ID means no profile is known, so the pipe list is left unchanged.
        if (!profileId.isEmpty()) {
            PlatformSettings.updatePipeList(context, "high_contrast_text", profileId, settingValue);
        }
    }
}
