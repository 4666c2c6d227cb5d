/*
 * Reacts to settings HUD broadcasts, but only once ProfileDatabaseHelper.profileId is non-empty.
 * When the HUD is dismissed it reapplies the current profile. When the HUD appears it collects
 * each supported tech that is either currently enabled or has a non-empty pipe-separated list. It
 * then passes that set to ToggleUtils.transitionToState. Any other action is ignored.
 */
package com.amazon.logan.fireos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import app.dialogs.BuildUtils;
import app.dialogs.PlatformSettings;
import app.dialogs.ToggleUtils;
import com.amazon.logan.provider.ProfileDatabaseHelper;
import profile.ProfileHelper;

import java.util.HashSet;

public class HudReceiver extends BroadcastReceiver {
    public static final boolean DEBUG = BuildUtils.isDevBuild;

    @Override
    public final void onReceive(@Nullable Context context, @Nullable Intent intent) {
        if (intent == null || context == null || intent.getAction() == null) return;

        String intentAction = intent.getAction();

        // Nothing to do until a profile is set.
        if (TextUtils.isEmpty(ProfileDatabaseHelper.profileId)) return;

        // The instance is fetched before the switch and is only used by the dismissal case.
        ProfileHelper profileHelper = ProfileHelper.getInstance();

        switch(intentAction) {
            case "com.amazon.tv.settings.v2.HUD_DISMISSAL":
                profileHelper.applyProfile(context);
                break;
            case "com.amazon.tv.settings.v2.HUD_APPEARANCE":
                profileHelper.getClass();
                HashSet<String> enabledToggleList = new HashSet<>();
                HashSet<String> activeToggleList = ToggleUtils.getEnabledTechs(context);

                // A tech is included if either source reports it. For example, a tech that is off
                // now but whose pipe list still holds any entry is added to the set.
                for (String toggle : ToggleUtils.supportedTechs) {
                    if (activeToggleList.contains(toggle) || (!PlatformSettings
                                .getPipeSeparatedList(context, toggle)
                                .isEmpty())) {
                        enabledToggleList.add(toggle);
                    }
                }

                // Called once with the finished set, after every supported tech has been checked.
                ToggleUtils.transitionToState(enabledToggleList, context, true);
                break;
            default:
                break;
        }
    }
}
