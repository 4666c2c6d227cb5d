/*
 * Settings screen that reuses MainPreferenceActivity's toolbar and layout but places
 * ShortcutPreferencesFragment in the preference frame.
 */
package com.amazon.logan.preference;

import com.amazon.logan.R;

import app.accessibility5.ShortcutPreferencesFragment;

public class AccessibilityShortcutPreferenceActivity extends MainPreferenceActivity {
    @Override
    public final void showPreferenceFragment() {
        getFragmentManager()
            .beginTransaction()
            .replace(R.id.preference_fragment, new ShortcutPreferencesFragment())
            .commit();
    }
}
