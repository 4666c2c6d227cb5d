/*
 * Fixes default speech and sound volumes once, at class load, from device checks tested in order,
 * and seeds a mutable shared preference map with a reading speed of 100.
 */
package accessibility.tasks;

import androidx.annotation.NonNull;

import app.dialogs.SystemUtils;

import java.util.HashMap;

public final class ReadingSpeedDefaults {
    public static final int speechVolumeDefault = SystemUtils.isFireTVVariant() ? 80 : (SystemUtils.isFireTV() ? 40 : 100);
    public static final int soundVolumeDefault = (SystemUtils.isFireTV() ? 40 : 100);

    @NonNull
    public static final HashMap<String, String> defaultPreferences = new HashMap<>();

    static {
        defaultPreferences.put("pref_reading_speed", Integer.toString(100));
    }
}
