/*
 * Keeps per-profile toggle settings in step with profile lifecycle broadcasts. On removal or
 * unenrollment, it marks every supported tech off for the profile and deletes that profile's
 * database. On enrollment, it adds the new profile to each tech list that already contains the
 * current device profile. The ID from PROFILE_ID_EXTRA is passed through
 * SystemUtils.hashWithPrefix before any use.
 */
package com.amazon.logan.fireos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import app.dialogs.PlatformSettings;
import app.dialogs.SystemUtils;
import app.dialogs.ToggleUtils;
import profile.ProfileHelper;

public class PrismReceiver extends BroadcastReceiver {
    private static final String TAG = "PrismReceiver";

    @Override
    public final void onReceive(@Nullable Context context, @Nullable Intent intent) {
        if (intent == null || context == null || intent.getAction() == null) return;
        String action = intent.getAction();

        ProfileHelper profileHelper = ProfileHelper.getInstance();

        switch (action) {
            // Removal and unenrollment share one path.
            case "com.amazon.prism.ACTION_PROFILE_REMOVED_PROTECTED":
            case "com.amazon.prism.ACTION_PROFILE_UNENROLLED_PROTECTED":
                Log.i(TAG, "Received an intent signifying a profile deletion or unenrollment");
                // A missing or empty profile ID ends the case with a warning, leaving all lists
                // and databases untouched.
                if (TextUtils.isEmpty(intent.getStringExtra("PROFILE_ID_EXTRA"))) {
                    Log.w(TAG, "Received profile deleted or unenrolled action with no profileId!");
                    break;
                }

                // Profile whose toggle settings will now be reset.
                String profileToReset =
                        SystemUtils.hashWithPrefix(intent.getStringExtra("PROFILE_ID_EXTRA"));
                profileHelper.getClass();
                // Passes false for each supported tech. The database deleted afterwards is named
                // "loganDB" followed by the same hashed ID.
                for (String setting : ToggleUtils.supportedTechs) {
                    PlatformSettings.updatePipeList(context, setting, profileToReset, false);
                }

                // Also delete the profile's database.
                context.deleteDatabase("loganDB" + profileToReset);
                break;
            case "com.amazon.prism.ACTION_PROFILE_ENROLLED_PROTECTED":
                Log.i(TAG, "Received an intent signifying a profile has been enrolled");
                if (TextUtils.isEmpty(intent.getStringExtra("PROFILE_ID_EXTRA"))) {
                    Log.w(TAG, "Received profile enroll action with no profileId!");
                    break;
                }

                // Profile whose toggle settings will be set to match the current profile settings.
                String profileToBackup =
                        SystemUtils.hashWithPrefix(intent.getStringExtra("PROFILE_ID_EXTRA"));
                profileHelper.getClass();
                String currentProfileId = PlatformSettings.getDeviceProfileId(context);
                // Without a current profile there is nothing to copy from, so enrollment stops
                // with a warning.
                if (currentProfileId == null || currentProfileId.isEmpty()) {
                    Log.w("ProfileHelper", "Tried to enroll a profile but" +
                            " the currentprofile is null or the empty string");
                    break;
                }
                for (String setting : ToggleUtils.supportedTechs) {
                    // Only techs on for the current profile are copied. For example, if the
                    // current profile appears in two tech lists, the new profile is added to just
                    // those two, and the other lists are not touched.
                    if (PlatformSettings.getPipeSeparatedList(context, setting).contains(currentProfileId)) {
                        PlatformSettings.updatePipeList(context, setting, profileToBackup, true);
                    }
                }
                break;
            default:
                break;
        }
    }
}
