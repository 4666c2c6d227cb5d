/*
 * Holds whether debug-only behaviour is on, read once at class load from BuildUtils.isDevBuild.
 */
package accessibility.controls;

import app.dialogs.BuildUtils;

public final class DebugFlags {
    public static final boolean enabled = BuildUtils.isDevBuild;
}
