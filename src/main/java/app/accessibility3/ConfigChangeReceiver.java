/*
 * Turns system configuration-change broadcasts into change bits for registered listeners, tracking
 * only the primary locale and the default display's rotation. The constructor records a first
 * snapshot. Each ACTION_CONFIGURATION_CHANGED broadcast builds a fresh copy, compares it with the
 * snapshot, calls every listener, and then updates the snapshot, so the next broadcast is compared
 * against this one. Other intent actions are ignored.
 */
package app.accessibility3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import accessibility3.LocaleUtils;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Detects configuration changes: locale / orientation.
 */
public final class ConfigChangeReceiver extends BroadcastReceiver {

    /** Receives observed configuration changes. */
    public interface ConfigListener {
        @MainThread
        public abstract void onConfigurationChanged(@NonNull Configuration config,
                                                    final int changebits);
    }

    /**
     * This is a copy-on-write list, so addListener may run on any thread while onReceive iterates
     * a snapshot; a listener added during delivery receives only later broadcasts.
     */
    @NonNull
    public final CopyOnWriteArrayList<ConfigListener> listeners
                    = new CopyOnWriteArrayList<>();

    @NonNull
    public final Context context;

    /** Default display, whose rotation is reported as the orientation. */
    @NonNull
    public final DisplayHolder display;

    /**
     * Holds the last seen primary locale and rotation, updated in place after each broadcast's
     * listeners have run.
     */
    @NonNull
    public final ConfigSnapshot lastConfig;

    public boolean registered;

    public ConfigChangeReceiver(@NonNull Context context) {
        this.context = context;
        this.display = new DisplayHolder(context);
        // Display.getRotation returns a Surface.ROTATION_* value, so the orientation field holds a
        // rotation, not Configuration.ORIENTATION_*; turning from 0 to 180 degrees therefore
        // counts as a change.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        // Report the default display's rotation as the orientation.
        config.orientation = display.display.getRotation();
        lastConfig = new ConfigSnapshot(config);
    }

    /**
     * Registers a configuration change listener.
     * @param listener the listener to register
     */
    @AnyThread
    public void addListener(@NonNull ConfigListener listener) {
        listeners.add(listener);
    }

    @MainThread
    @Override
    public void onReceive(final @NonNull Context context, final @NonNull Intent i) {
        if (!Intent.ACTION_CONFIGURATION_CHANGED.equals(i.getAction())) {
            return;
        }
        // Reads the receiver's stored context, not the broadcast's context parameter.
        final Configuration config = new Configuration(this.context.getResources().getConfiguration());
        // Report the default display's rotation as the orientation.
        config.orientation = display.display.getRotation();
        int changebits = 0;
        // Objects.equals treats two null locales as equal, so no locale on either side sets no
        // bit.
        if (!Objects.equals(lastConfig.locale, LocaleUtils.getPrimaryLocale(config))) {
            changebits |= ActivityInfo.CONFIG_LOCALE;
        }
        // Example: a snapshot rotation of ROTATION_0 (0) and a current ROTATION_90 (1) set
        // CONFIG_ORIENTATION; if the locale also changed, both bits are ORed together.
        if (lastConfig.orientation != config.orientation) {
            changebits |= ActivityInfo.CONFIG_ORIENTATION;
        }
        // Notify all registered listeners.
        for (ConfigListener listener : listeners) {
            // Listeners are called even when changebits is 0, and the bits they see are relative
            // to the snapshot from before this broadcast.
            listener.onConfigurationChanged(config, changebits);
        }
        // Keep track of values that interest us.
        lastConfig.locale = LocaleUtils.getPrimaryLocale(config);
        lastConfig.orientation = config.orientation;
    }

    /** Holds the default display. */
    public static final class DisplayHolder {
        /** The default display. */
        public final @NonNull Display display;

        public DisplayHolder(final @NonNull Context context) {
            // Android R and later take the default display from DisplayManager, while older
            // releases use WindowManager.getDefaultDisplay; a missing or mistyped system service
            // throws IllegalStateException, so construction fails early.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Object instance = context.getSystemService(Context.DISPLAY_SERVICE);
                if (!(instance instanceof DisplayManager)) {
                    throw new IllegalStateException("Display manager not available");
                }
                DisplayManager manager = (DisplayManager) instance;
                display = manager.getDisplay(Display.DEFAULT_DISPLAY);
            } else {
                Object instance = context.getSystemService(Context.WINDOW_SERVICE);
                if (!(instance instanceof WindowManager)) {
                    throw new IllegalStateException("Window manager not available");
                }
                WindowManager manager = (WindowManager) instance;
                display = manager.getDefaultDisplay();
            }
        }
    }

    /** Simple encapsulation of configuration information that we track. */
    public static final class ConfigSnapshot {
        @Nullable public Locale locale;
        public int orientation;

        public ConfigSnapshot(@Nullable Configuration config) {
            locale = LocaleUtils.getPrimaryLocale(config);
            orientation = config.orientation;
        }
    }
}
