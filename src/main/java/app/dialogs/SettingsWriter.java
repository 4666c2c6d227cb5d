/*
 * Wraps one integer write to Android's settings in a Runnable, so the write can be handed off and
 * run later. useGlobal picks the table.
 */
package app.dialogs;

import android.content.ContentResolver;
import android.provider.Settings;

import androidx.annotation.NonNull;

/**
 * Writes an integer to the secure or global settings table.
 */
public final class SettingsWriter implements Runnable {
  public final int useGlobal;
  public final @NonNull ContentResolver resolver;
  public final @NonNull String key;
  public final int value;
  public SettingsWriter(@NonNull ContentResolver resolver, @NonNull String key, int value,
                        int useGlobal) {
    this.useGlobal = useGlobal;
    this.resolver = resolver;
    this.key = key;
    this.value = value;
  }

  @Override
  public void run() {
    // Only 0 writes to the secure table. Any other value, positive or negative, writes to the
    // global table.
    switch (useGlobal) {
      case 0:
        Settings.Secure.putInt(resolver, key, value);
        break;
      default:
        Settings.Global.putInt(resolver, key, value);
    }
  }
}
