package preferences;

import android.preference.PreferenceFragment;

/** The preference list the settings screens build on. */
public class PreferenceListFragment extends PreferenceFragment {
}
