/*
 * Turns the screen reader on or off by changing two pairs of secure system settings through
 * AccessibilityServiceSettings, then copies the new state into the profile database's prefs table
 * and notifies observers of the matching content URI. The first pair is the enabled-services list
 * with the global accessibility flag. The second is the touch-exploration granted list with the
 * touch-exploration flag. The disable and enable paths run the same steps in the same order and
 * differ only in the settings call used and the boolean written. isScreenReaderEnabled reads the
 * state back from the global flag and the enabled-services list.
 */
package app.dialogs;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Settings;
import android.util.Pair;

import androidx.annotation.NonNull;

import accessibility3.AccessibilityServiceSettings;
import com.amazon.logan.provider.ProfileDatabaseHelper;

public final class AccessibilityServiceHelper {
    /**
     * Mirrors BuildUtils.isDevBuild, so the debug-only branches below run only on builds whose
     * tags contain "dev-keys".
     */
    public static final boolean DEBUG = BuildUtils.isDevBuild;

    /**
     * Helper to disable the screen reader service.
     *
     * @param context Context to be used for db update
     */
    public static void disableScreenReader(@NonNull final Context context) {
        // The service name is logged before each settings change, and only when
        // AccessibilityServiceSettings has its own debug logging turned on.
        if (AccessibilityServiceSettings.debugEnabled) {
            AccessibilityServiceSettings.logServiceName();
        }
        AccessibilityServiceSettings.disableService(context, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                Settings.Secure.ACCESSIBILITY_ENABLED);
        if (AccessibilityServiceSettings.debugEnabled) {
            AccessibilityServiceSettings.logServiceName();
        }
        // The touch-exploration pair is changed after the main accessibility pair. The database
        // write runs only after both settings calls have returned.
        AccessibilityServiceSettings.disableService(context,
                "touch_exploration_granted_accessibility_services",
                Settings.Secure.TOUCH_EXPLORATION_ENABLED);
        // Stores "false" so that readers of the prefs table see the same state as the system
        // settings.
        updateLoganDb(context, false);
    }

    /**
     * Helper to enable the screen reader service.
     *
     * @param context Context to be used for db update
     */
    public static void enableScreenReader(@NonNull final Context context) {
        if (AccessibilityServiceSettings.debugEnabled) {
            AccessibilityServiceSettings.logServiceName();
        }
        AccessibilityServiceSettings.enableService(context, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                Settings.Secure.ACCESSIBILITY_ENABLED);
        if (AccessibilityServiceSettings.debugEnabled) {
            AccessibilityServiceSettings.logServiceName();
        }
        AccessibilityServiceSettings.enableService(context,
                "touch_exploration_granted_accessibility_services",
                Settings.Secure.TOUCH_EXPLORATION_ENABLED);
        // Stores "true" so that readers of the prefs table see the same state as the system
        // settings.
        updateLoganDb(context, true);
    }

    /**
     * Helper to retrieve the service state.
     *
     * @param context Context to be used for settings retrieval
     * @return <code>true</code> if service is turned on; <code>false</code> otherwise
     */
    public static boolean isScreenReaderEnabled(@NonNull final Context context) {
        final ContentResolver contentResolver = context.getContentResolver();
        // A missing setting reads as 0, so a device where the flag was never written reports the
        // reader as off without consulting the service list.
        final boolean hasAccessibility = 1 == Settings.Secure.getInt(
                contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 0);
        if (!hasAccessibility) {
            return false;
        }

        final String fullComponentName = AccessibilityServiceSettings.getFullComponentName();
        // Only an exact string match with the full component name counts, so an entry with
        // different formatting gives false.
        return AccessibilityServiceSettings
                .getEnabledServices(context, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
                .anyMatch(fullComponentName::equals);
    }

    /**
     * Writes the state as the string "true" or "false" under the key pref_toggle_screen_reader. It
     * then looks up that row's id and notifies the prefs content URI with the id appended; for
     * example, an id of 7 gives a URI ending in prefs/7.
     */
    public static void updateLoganDb(@NonNull final Context context, final boolean screenReaderEnabled) {
        if (DEBUG) {
            String.format("updateLoganDb %b", screenReaderEnabled);
        }
        final ProfileDatabaseHelper profileDatabaseHelper =
                ProfileDatabaseHelper.getInstanceForProfile(context, false);
        final SQLiteDatabase db = profileDatabaseHelper.getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put("key", "pref_toggle_screen_reader");
        values.put("value", String.valueOf(screenReaderEnabled));
        // With CONFLICT_REPLACE, an insert that violates a constraint removes the conflicting row
        // and inserts the new one, so repeated calls do not fail with a constraint error.
        db.insertWithOnConflict("prefs", null, values, SQLiteDatabase.CONFLICT_REPLACE);

        final Pair<Integer, ?> idEnabled =
                profileDatabaseHelper.getPrefByKey(db, "pref_toggle_screen_reader");
        // getPrefByKey reports a missing row as -1 in the first element of the pair; in that case
        // no change notification is sent.
        if (-1 != idEnabled.first) {
            final String id = idEnabled.first.toString();
            final StringBuilder builder =
                    new StringBuilder("content://com.amazon.logan.provider.LoganProvider/prefs");
            if (id != null) {
                builder.append('/');
                builder.append(id);
            }
            final Uri uri = Uri.parse(builder.toString());
            // A null observer argument means that no registered observer of this URI is excluded
            // from the notification.
            context.getContentResolver().notifyChange(uri, null);
            if (DEBUG) {
                String.format("updateLoganDb %s", uri.toString());
            }
        }
    }
}
