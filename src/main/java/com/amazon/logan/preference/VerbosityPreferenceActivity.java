/*
 * Settings screen whose fragment passes all of its setup to a VerbosityPrefsController built in
 * onCreate.
 */
package com.amazon.logan.preference;

import android.os.Bundle;

import com.amazon.logan.R;

import app.accessibility5.VerbosityPrefsController;
import app.accessibility5.VoiceViewBaseFragment;

public class VerbosityPreferenceActivity extends MainPreferenceActivity {
    @Override
    public final void showPreferenceFragment() {
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.preference_fragment, new VerbosityPreferenceFragment())
                .commit();
    }

    public static final class VerbosityPreferenceFragment extends VoiceViewBaseFragment {
        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The controller receives the fragment and its activity, and no reference to it is
            // kept here.
            new VerbosityPrefsController(this, getActivity());
        }
    }
}
