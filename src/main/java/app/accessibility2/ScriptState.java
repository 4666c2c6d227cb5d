/*
 * Tracks the scripting listeners: all scripts loaded at startup, the ones active for the current
 * package, and that package's name. Copy-on-write lists let callbacks iterate the scripts while
 * another thread changes the active set.
 */
package app.accessibility2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import accessibility3.DebugUtils;

import app.dialogs.BuildUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ScriptState {
    public static final boolean DEBUG = BuildUtils.isDevBuild;

    @NonNull
    public final CopyOnWriteArrayList<ScriptingEventListener> scripts;

    @NonNull
    public final CopyOnWriteArrayList<ScriptingEventListener> activeScripts = new CopyOnWriteArrayList<>();

    @Nullable
    public CharSequence packageName;

    @WorkerThread
    public ScriptState(@NonNull final List<ScriptingEventListener> loaded) {
        super();

        // Copies the given list, so later changes to the caller's list do not affect the loaded
        // scripts.
        scripts = new CopyOnWriteArrayList<>(loaded);
    }

    @WorkerThread
    @Override
    @NonNull
    public final String toString() {
        // Shows the package name and the active scripts.
        return DebugUtils.describe(this)
                + "{mCurrentPackageName="  + packageName
                + " mLoadedScripts=" + activeScripts
                + '}';
    }
}
