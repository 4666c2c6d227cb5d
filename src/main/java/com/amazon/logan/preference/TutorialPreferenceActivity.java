/*
 * Settings screen that uses the base activity's layout and toolbar, with TutorialPrefsFragment
 * placed in the preference frame.
 */
package com.amazon.logan.preference;

import com.amazon.logan.R;

import app.accessibility5.TutorialPrefsFragment;

public class TutorialPreferenceActivity extends MainPreferenceActivity {
    @Override
    public final void showPreferenceFragment() {
        getFragmentManager()
            .beginTransaction()
            .replace(R.id.preference_fragment, new TutorialPrefsFragment())
            .commit();
    }
}
