/*
 * Reads which assistive technologies are on and asks AccessibilityToggleService to move to a
 * chosen set. getEnabledTechs builds the current set of tech IDs from the screen-reader state,
 * stored preferences and a secure setting. transitionToState sends a desired set of IDs to the
 * service in a foreground-service intent. The IDs used match the four strings in supportedTechs.
 */
package app.dialogs;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.logan.provider.PreferenceSettings;
import com.amazon.logan.utils.AccessibilityToggleService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public final class ToggleUtils {

    /**
     * @param ctx context to look in
     * @return the IDs of the assistive technologies that are currently enabled
     */
    @NonNull
    public static HashSet getEnabledTechs(@NonNull Context ctx) {

        final HashSet enabled = new HashSet();

        final PreferenceSettings prefs = new PreferenceSettings(ctx, Looper.myLooper());
        final boolean screenReaderEnabled = AccessibilityServiceHelper.isScreenReaderEnabled(ctx);

        // While the toggle service is exiting, voice_view, screen_magnifier and text_banner are
        // never reported; only high-contrast text can be.
        if (!AccessibilityToggleService.exiting) {
            // The labelled block lets the break skip adding voice_view when feedback.disabled is 1
            // without leaving the method. Example: screen reader on and feedback.disabled=1 give
            // no voice_view, yet text_banner can still be added below, because that check uses
            // only screenReaderEnabled.
            CheckScreenReader:
            if (screenReaderEnabled) {
                if (prefs.getInt("com.amazon.logan.feedback.disabled", 0) == 1) {
                    break CheckScreenReader;
                }
                enabled.add("voice_view");
            }

            if (PlatformSettings.isMagnificationEnabled(ctx.getContentResolver())) {
                enabled.add("screen_magnifier");
            }

            if (screenReaderEnabled) {
                if (prefs.getBoolean("text_banner_on", false)) {
                    enabled.add("text_banner");
                }
            }
        }

        final ContentResolver cr = ctx.getContentResolver();
        // Counts only when the secure setting is exactly 1; a missing setting reads as 0.
        final boolean systemSetting = Settings.Secure.getInt(cr, "high_text_contrast_enabled", 0) == 1;

        if (systemSetting) {
            enabled.add("high_contrast_text");
        }

        if (ToggleUtils.debugEnabled) {
            enabled.toString();
        }

        return enabled;
    }

    /**
     * transitionToState passes in a list of enabled tech IDs and asks AccessibilityToggleService to make the
     * technology changes to reach that state; the sign-off flag is passed along when signOffMessage is set
     */
    public static void transitionToState(@NonNull Collection tech, @NonNull Context ctx, boolean override) {


        // ignore_profile_list carries override, the tutorial-skip flag is always true, and
        // desired_techs is copied into a new ArrayList, so tech is expected to hold String IDs.
        final Intent intent = new Intent("com.amazon.logan.settings.TRANSITION_TO_STATE", null, ctx, AccessibilityToggleService.class);
        intent.putExtra("ignore_profile_list", override);
        intent.putExtra("com.amazon.logan.settings.IGNORE_TUTORIAL", true);
        intent.putStringArrayListExtra("desired_techs", new ArrayList(tech));

        // The static flag is read once. When it is null the sign-off extra is omitted; otherwise
        // its value is passed as is.
        final Boolean signOff = signOffMessage;
        if (signOff != null) {
            intent.putExtra("com.amazon.logan.SPEAK_SIGNOFF_MESSAGE", signOff);
        }

        ComponentName maybeComponent = ctx.startForegroundService(intent);
        // A null result means no matching service was found; it is only logged.
        if (maybeComponent == null) {
            Log.wtf("ToggleUtils", "Couldn't find service for updating state of Assistive Tech");
        }

    }

    @NonNull
    public static final List<String> supportedTechs = Collections.unmodifiableList(
            Arrays.asList("screen_magnifier", "high_contrast_text", "text_banner", "voice_view")
    );

    public static final boolean debugEnabled = BuildUtils.isDevBuild;

    @Nullable
    public static Boolean signOffMessage = null;
}
