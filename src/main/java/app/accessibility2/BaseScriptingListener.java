/*
 * Base for scripting listeners: it keeps the navigation environment the listener is bound to and
 * gives every subclass the same DebugUtils-based string form.
 */
package app.accessibility2;

import androidx.annotation.NonNull;

import accessibility3.DebugUtils;

public abstract class BaseScriptingListener implements ScriptingEventListener {
    @NonNull
    public final NavigationEventHandler environment;

    public BaseScriptingListener(@NonNull final NavigationEventHandler env) {
        super();

        environment = env;
    }

    @NonNull
    @Override
    public final String toString() {
        // Final, so subclasses cannot override this shared description.
        return DebugUtils.describe(this);
    }
}
