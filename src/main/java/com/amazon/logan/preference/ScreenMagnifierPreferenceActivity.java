/*
 * Settings screen that uses the base activity's layout and toolbar, with ScreenMagnifierFragment
 * placed in the preference frame.
 */
package com.amazon.logan.preference;

import com.amazon.logan.R;

import app.accessibility5.ScreenMagnifierFragment;

public class ScreenMagnifierPreferenceActivity extends MainPreferenceActivity {
    @Override
    public final void showPreferenceFragment() {
        getFragmentManager()
            .beginTransaction()
            .replace(R.id.preference_fragment, new ScreenMagnifierFragment())
            .commit();
    }
}
