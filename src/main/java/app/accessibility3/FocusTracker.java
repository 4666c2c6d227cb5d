/*
 * Holds accessibility focus-tracking state: the listener, LoganCore service and verbosity manager
 * given at construction, plus a node set, the focused node and a key string. The constructor only
 * stores the three collaborators as given.
 */
package app.accessibility3;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import accessibility.controls.AccessibilityControl;
import app.speech.LoganVerbosityManager;

import java.util.HashSet;

/**
 * Holds the listener, service, verbosity controller and node state used to track accessibility
 * focus.
 */
public final class FocusTracker {

    public interface FocusListener {}

    public final LoganVerbosityManager verbosityController;

    @NonNull public final FocusListener listener;

    /**
     * Because this is a HashSet, adding a node already present has no effect, and membership
     * relies on AccessibilityControl's equals and hashCode.
     */
    @NonNull public final HashSet<AccessibilityControl> nodes = new HashSet<>();

    public final LoganCore service;

    @Nullable
    public AccessibilityControl focusedNode;

    @Nullable
    public String currentKey = new String();

    public FocusTracker(@NonNull final FocusListener listener,
                        @NonNull final LoganCore service,
                        @NonNull final LoganVerbosityManager verbosityController) {
        this.listener = listener;
        this.service = service;
        this.verbosityController = verbosityController;
    }

}
