/*
 * Handles account-removal broadcasts. It blanks the stored toggle state for every supported tech
 * and the latest active profile ID, then refreshes the profile helper.
 */
package com.amazon.logan.fireos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.amazon.logan.provider.MultiUserA11yProvider;
import app.dialogs.SystemUtils;
import app.dialogs.ToggleUtils;
import profile.ProfileHelper;

public class AccountDeregisterReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(@Nullable Context context, @Nullable Intent intent) {
        if (intent == null || context == null || intent.getAction() == null) return;
        // When SystemUtils.isFireTV() reports false, the broadcast is dropped before any action
        // check.
        if (!SystemUtils.isFireTV()) return;

        String action = intent.getAction();
        // Two distinct account-removed actions are accepted. Any other action falls through and
        // changes nothing.
        if (action.equals("com.amazon.dcp.sso.action.account.removed")
                || action.equals("com.amazon.identity.mobi.streamline.action.account.removed")) {
            // Remove the toggle states for the current user
            ProfileHelper profileHelper = ProfileHelper.getInstance();
            profileHelper.getClass();
            for (final String tech : ToggleUtils.supportedTechs) {
                // Each tech key is written with an empty string, not removed, so the same key is
                // overwritten per supported tech.
                MultiUserA11yProvider.putStringPref(context, tech, "");
            }
            // Remove latest profile ID as well
            MultiUserA11yProvider.putStringPref(context, "latest_active_profile_id",  "");
            // Runs last, after every preference above has been blanked.
            ProfileHelper.refreshProfile(context);
        }
    }
}
