/*
 * Relays database-change callbacks to a PreferenceSettings. It acts directly when already on its
 * handler's looper thread, and otherwise posts the work to that handler.
 */
package app.accessibility6;

import braille.ActionRunnable;

import com.amazon.logan.provider.PreferenceSettings;
import com.amazon.logan.provider.ProfileDatabaseHelper;

/**
 * Forwards database change events to the owning settings, running them on the settings' handler thread.
 */
public final class DatabaseChangeForwarder implements ProfileDatabaseHelper.DatabaseChangeListener {
	public final PreferenceSettings owner;

	public DatabaseChangeForwarder(PreferenceSettings settings) {
		this.owner = settings;
	}

	@Override
	public final void onDatabaseChanged() {
		PreferenceSettings settings = owner;
		// The caller is compared with the looper thread, so the listener and pushDefaults run
		// inline only there, with the listener first.
		if (Thread.currentThread() == settings.handler.getLooper().getThread()) {
			if (settings.listener != null) settings.listener.onDatabaseChanged();
			settings.pushDefaults();
		} else {
			settings.handler.post(new ActionRunnable(5, settings));
		}
	}
}
