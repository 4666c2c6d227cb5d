/*
 * When the active profile changes, refreshes and reapplies accessibility settings for the newly
 * active profile. On API 34 and later, the profile comes from the intent's PROFILE_ID and
 * PROGRAM_ID extras. Its hashed ID sits in PlatformSettings.cachedProfileId only while the refresh
 * and apply calls run. On older releases, the active profile is queried from AmazonProfileManager
 * for the device's default program ID.
 */
package com.amazon.logan.fireos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.amazon.android.amazonprofile.AmazonProfileManager;
import com.amazon.android.amazonprofile.Profile;

import app.dialogs.PlatformSettings;
import app.dialogs.SystemUtils;
import profile.ProfileHelper;

public class ProfileReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(@Nullable Context context, @Nullable Intent intent) {
        if (intent == null || context == null || intent.getAction() == null) return;
        if (!SystemUtils.isFireTV()) return;

        String action = intent.getAction();
        Log.i("ProfileReceiver", "Received intent with action: " + action);
        if (action.equals("com.amazon.device.ACTION_ACTIVE_PROFILE_UPDATED")) {
            // Apply settings for the newly-activated profile
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                BaseBundle bundle = intent.getExtras();
                if (bundle == null) {
                    return;
                }
                // Both extras are cast to String, so a missing extra becomes null, which the check
                // below treats as a reason to skip.
                String profileId = (String) bundle.get("PROFILE_ID");
                String programId = (String) bundle.get("PROGRAM_ID");
                // Only a non-empty ID for the PCA_FIRE_TV program proceeds. A valid ID with a
                // different or missing PROGRAM_ID returns early.
                if (TextUtils.isEmpty(profileId) || !TextUtils.equals(programId, "PCA_FIRE_TV")) {
                    // Skip processing if an empty activeProfileID or another program ID is reported.
                    return;
                }

                // Set just before refreshProfile and applyProfile and reset to null right after
                // them, so the cached value exists only around those two calls.
                PlatformSettings.cachedProfileId = SystemUtils.hashWithPrefix(profileId);
                ProfileHelper profileHelper = ProfileHelper.getInstance();
                profileHelper.getClass();
                ProfileHelper.refreshProfile(context);
                profileHelper.applyProfile(context);
                PlatformSettings.cachedProfileId = null;
            } else {
                AmazonProfileManager amazonProfileManager =
                        AmazonProfileManager.getAmazonProfileManager(context);
                if (amazonProfileManager == null) {
                    return;
                }
                Profile activeProfile = amazonProfileManager.getActiveProfileForProgramId(
                        amazonProfileManager.getDefaultProgramIdOnDevice());
                // A missing profile or any non-adult profile ends processing, so nothing is
                // refreshed or applied.
                if (activeProfile == null
                        || activeProfile.getProfileType() != AmazonProfileManager.ADULT_PROFILE) {
                    // Skip processing if no active profile is reported or it is not an adult profile.
                    return;
                }

                ProfileHelper profileHelper = ProfileHelper.getInstance();
                profileHelper.getClass();
                ProfileHelper.refreshProfile(context);
                profileHelper.applyProfile(context);
            }
        }
    }
}
