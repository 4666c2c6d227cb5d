/*
 * Holds state shared by every feature: the host core, a name, a registry reference with an
 * attached flag, and two raw lists. Subclasses queue voice listeners and context event listeners
 * in those lists. The constructor sets only the name and host, so registry starts null and
 * attached starts false.
 */
package feature;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import app.accessibility3.LoganCore;

public abstract class FeatureBase {
    public FeatureRegistry registry;
    public boolean attached;
    @NonNull
    public final ArrayList listeners = new ArrayList();
    @NonNull
    public final ArrayList pendingListeners = new ArrayList();
    @NonNull
    public final String featureName;
    @NonNull
    public final LoganCore host;

    public FeatureBase(@NonNull LoganCore feature, @NonNull String name) {
        featureName = name;
        this.host = feature;
    }

}
