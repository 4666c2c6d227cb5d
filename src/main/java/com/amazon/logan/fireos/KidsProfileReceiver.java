/*
 * Reacts to a switch-to-kids profile broadcast on Fire TV devices. Once a latest active profile id
 * has been stored through MultiUserA11yProvider, it reloads the profile data in ProfileHelper and
 * then applies it through the shared instance. A broadcast with a null context, intent or action
 * is ignored, as is one that arrives on any other device.
 */
package com.amazon.logan.fireos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.amazon.logan.provider.MultiUserA11yProvider;

import app.dialogs.SystemUtils;
import profile.ProfileHelper;

/**
 * Passes a switch-to-kids broadcast to ProfileHelper, but only on devices that support kids
 * profiles.
 */
public class KidsProfileReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(@Nullable Context context, @Nullable Intent intent) {
        if (intent == null || context == null) {
            return;
        }
        if (intent.getAction() == null) {
            return;
        }
        if (!SystemUtils.isFireTV()) {
            return;
        }
        String str = intent.getAction();
        Log.i("KidsProfileReceiver", "Received intent with action: " + str);
        // Both conditions must hold. A missing or empty stored id skips the switch; getStringPref
        // returns null whenever no row, or more than one row, matches the key.
        if ((str.equals("com.amazon.tahoe.broadcast.PROFILE_SWITCH_TO_KIDS")) && (!TextUtils.isEmpty(MultiUserA11yProvider.getStringPref(context, "latest_active_profile_id")))) {
            ProfileHelper switcher = ProfileHelper.getInstance();
            // The static refresh runs before applyProfile is called on the singleton.
            ProfileHelper.refreshProfile(context);
            switcher.applyProfile(context);
        }
    }
}
