package app.dialogs;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.android.amazonprofile.AmazonProfileManager;
import com.amazon.android.amazonprofile.Profile;

import app.accessibility4.BannerTask;
import com.amazon.logan.provider.MultiUserA11yProvider;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Utility methods for platform settings and pipe-separated preferences. */
public final class PlatformSettings {
    private static final boolean LOG = BuildUtils.isDevBuild;
    private static final String TAG = "PlatformSettingsUtils";

    /** Cached hashed profile ID; returned as is when set. */
    @Nullable
    public static String cachedProfileId = null;

    /**
     * Returns the hashed profile ID of the active profile for the device's default program.
     *
     * @return the cached value if set; otherwise the hashed profile ID, or an empty string if the
     * profile manager, the profile or its ID is missing.
     */
    @NonNull
    public static String getDeviceProfileId(final Context context) {
        /* Allow cached values to be returned even if the context is null. */
        if (cachedProfileId != null) {
            return cachedProfileId;
        }

        // The context is used only when no cached value exists.
        final AmazonProfileManager amazonProfileManager =
                AmazonProfileManager.getAmazonProfileManager(context);

        /* The profile manager may be unavailable; no profile can be fetched then. */
        if (amazonProfileManager == null) {
            Log.e(TAG, "AmazonProfileManager.getAmazonProfileManager returned null");
            return "";
        }

        // Looks up the active profile for the device's default program.
        final Profile defaultProfile =
                amazonProfileManager.getActiveProfileForProgramId(
                        amazonProfileManager.getDefaultProgramIdOnDevice());

        /* A missing profile or profile ID yields an empty string. */
        if (defaultProfile == null
                || defaultProfile.getProfileId() == null
                || defaultProfile.getProfileId().isEmpty()) {
            Log.e(TAG, "Returning because of null profile or profileId!");
            return "";
        }

        // The raw profile ID is never returned, only its prefixed SHA-1 hex. If SHA-1 is
        // unavailable, this is an empty string too.
        return SystemUtils.hashWithPrefix(defaultProfile.getProfileId());
    }

    /** Reads a preference consisting of pipe-separated values and returns the values as a list.
     * @return empty list if no such preference exists or its value is empty
     */
    @NonNull
    public static List<String> getPipeSeparatedList(@NonNull final Context context, final String pref) {
        final String pipeValues = MultiUserA11yProvider.getStringPref(context, pref);

        // if the preference doesn't exist or is empty, return empty list
        if (pipeValues == null || pipeValues.isEmpty()) {
            return Collections.emptyList();
        }

        // split takes a regex, so the pipe must be escaped. Trailing empty strings are dropped, so
        // "a|b|" gives [a, b]. The result from Arrays.asList is fixed-size: add and remove throw.
        final String[] splitValues = pipeValues.split("\\|");

        return Arrays.asList(splitValues);
    }

    /**
     * Gets accessibility shortcut setting and returns "none" if it's empty.
     *
     * @param contentResolver: System ContentResolver.
     */
    @NonNull
    public static String getAccessibilityShortcut(final ContentResolver contentResolver) {
        // Only a missing value becomes "none"; an empty string is returned unchanged.
        String a11yShortcut =
                Settings.Secure.getString(contentResolver, "accessibility_shortcut");

        if (a11yShortcut == null) {
            a11yShortcut = "none";
        }
        return a11yShortcut;
    }
    /**
     * True only when the setting equals 1; a missing setting counts as 0.
     */
    public static boolean isSetupComplete(final ContentResolver contentResolver) {
        return (Settings.Secure.getInt(contentResolver, "user_setup_complete", 0) == 1);
    }
    public static boolean isMagnificationEnabled(final ContentResolver contentResolver) {
        // True only when the setting equals 1; a missing setting counts as 0.
        return Settings.Secure.getInt(
                contentResolver, "accessibility_display_magnification_enabled", 0)
                == 1;
    }

    /** Add the given value as an entry on a preference that contains entries separated by pipes
     * ("|") if shouldAdd is true.  If shouldAdd is false, removes the value such that it should not
     * be in the local preference after this method returns.
     * @param pref is the preference, in MultiUserPrefs, that (should) have a list of
     *             pipe-separated entries.  If a preference value does not exist and shouldAdd is
     *             true, one will be created.
     * @param value is the value to add to the list in the preference.
     * @param shouldAdd is true if the value should be added to the existing list, or false if the
     *                  value should be removed from it.
     */
    public static void updatePipeList(
            @NonNull final Context context,
            final String pref, final String value, final boolean shouldAdd) {
        // Every entry is stored with a trailing pipe. For example, adding "a" and then "b" gives
        // "a|b|".
        final String prefList = MultiUserA11yProvider.getStringPref(context, pref);

        /* Current set is empty; if needed, create a new list where the given value is the only entry. */
        if ((prefList == null || prefList.isEmpty()) && shouldAdd) {
            // The first entry is written with its trailing pipe, like every later one. An empty
            // list with shouldAdd false writes nothing.
            MultiUserA11yProvider.putStringPref(context, pref, value + "|");
            return;
        }

        /* Update the existing list. */
        if (prefList != null && !prefList.isEmpty()) {
            String newPrefList = prefList;
            final String wrappedList = "|" + prefList;

            // Adding a value already present, or removing one that is absent, leaves the string as
            // it was.
            if (wrappedList.contains("|" + value + "|") && !shouldAdd) {
                newPrefList = wrappedList.replace("|" + value + "|", "|").substring(1);
            } else if (!wrappedList.contains("|" + value + "|") && shouldAdd) {
                newPrefList = prefList + value + "|";
            }

            // The preference is written even when nothing changed.
            MultiUserA11yProvider.putStringPref(context, pref, newPrefList);
        }
    }

    public static void writeSecureIntAsync(
            @Nullable final ContentResolver contentResolver, final String setting, final int value) {
        // A null resolver or an empty setting name is logged and nothing is written.
        if (contentResolver == null || TextUtils.isEmpty(setting)) {
            Log.e(TAG, "Invalid parameters to perform write in Settings.Secure");
            return;
        }

        // Each write runs on its own new thread and the caller does not wait. A read right after
        // this call may still see the old value.
        final Thread thread = new Thread(new SettingsWriter(contentResolver, setting, value, 0));
        thread.start();
    }

    public static void writeSecureStringAsync(
            @Nullable final ContentResolver contentResolver,
            final String setting,
            final String value) {
        // A null resolver or an empty setting name is logged and nothing is written.
        if (contentResolver == null || TextUtils.isEmpty(setting)) {
            Log.e(TAG, "Invalid parameters to perform write in Settings.Secure");
            return;
        }

        // Runs on a new thread; the caller returns before the value is stored.
        final Thread thread = new Thread(new BannerTask(contentResolver, setting, value, 3));
        thread.start();
    }

    public static void setMagnificationScale(final ContentResolver contentResolver, float scale) {
        // Scales below 1 are raised to 1.0. For example, 0.5 is written as "1.0" and 2.5 as "2.5".
        scale = (scale < 1) ? 1.0f : scale;
        writeSecureStringAsync(
                contentResolver, "accessibility_display_magnification_scale", Float.toString(scale));
    }
}
