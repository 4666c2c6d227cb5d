/*
 * defaultKey is set once, during class initialization, to the short component name returned by
 * AccessibilityServiceSettings.
 */
package app.dialogs;

import accessibility3.AccessibilityServiceSettings;

public final class StringConstants {
    public static final String defaultKey;

    static {
        AccessibilityServiceSettings.getFullComponentName();
        defaultKey = AccessibilityServiceSettings.getShortComponentName();
    }

}
