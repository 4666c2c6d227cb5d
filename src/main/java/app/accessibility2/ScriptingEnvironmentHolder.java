/*
 * Creates the one scripting environment at construction, registers it right away and hands it out
 * to callers.
 */
package app.accessibility2;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import accessibility3.ResultMapper;

import app.accessibility3.LoganCore;

public final class ScriptingEnvironmentHolder {
    /**
     * The current scripting environment.
     */
    @NonNull
    public volatile NavigationEventHandler environment;

    @WorkerThread
    public ScriptingEnvironmentHolder(@NonNull final LoganCore core) {
        final ResultMapper resultMapper = new ResultMapper(0x3);

        environment = new NavigationEventHandler(core, resultMapper);
        // Registered immediately, so the environment is live as soon as the holder exists.
        environment.register();
    }

    /**
     * @return The current scripting environment.
     */
    @WorkerThread
    @NonNull
    public NavigationEventHandler getCurrentEnvironment() {
        return environment;
    }
}
