/*
 * Owns the voice broadcast receiver built from the core's service and keeps context event
 * listeners grouped by event type. register adds each listener at most once, tracking it in
 * registeredListeners. It then appends the listener to the list stored under its type in
 * typeListeners, creating that list on first use.
 */
package feature;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import app.accessibility3.ContextEvent;
import app.accessibility3.LoganCore;

public final class FeatureRegistry {
    @NonNull
    public final HashMap settingsMap = new HashMap();
    @NonNull
    public final HashSet listenerSet = new HashSet();
    public final HashMap typeListeners = new HashMap();
    public final HashSet<ContextEvent.ContextEventListener> registeredListeners = new HashSet<>();

    @NonNull
    public final VoiceBroadcastReceiver receiver;

    public FeatureRegistry(@NonNull LoganCore feature) {
        receiver = new VoiceBroadcastReceiver(feature.service);
    }

    /**
     * Returns false for a listener already in the set and true after adding a new one. Set
     * equality is object identity for listeners that do not override equals, such as anonymous
     * classes.
     */
    public final boolean register(@NonNull ContextEvent.ContextEventListener listener) {
        if (registeredListeners.contains(listener)) {
            return false;
        } else {
            // getType returns void, so it supplies no type here; only its body runs.
            listener.getType();
            // Every listener is filed under the NewWindow event type
            ContextEvent.ContextEventType type = ContextEvent.ContextEventType.NewWindow;
            // The raw list is fetched with a cast; the first listener for a type finds null and
            // creates the list.
            ArrayList typeSettings = (ArrayList)this.typeListeners.get(type);
            if (typeSettings == null) {
                typeSettings = new ArrayList();
                this.typeListeners.put(type, typeSettings);
            }

            typeSettings.add(listener);
            registeredListeners.add(listener);
            return true;
        }
    }
}
