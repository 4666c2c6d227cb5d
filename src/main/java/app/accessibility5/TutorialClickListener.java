/*
 * Click listener that starts a tutorial activity with the tapped tutorial's position attached as
 * an extra.
 */
package app.accessibility5;

import android.content.Intent;
import android.preference.Preference;

public final class TutorialClickListener implements Preference.OnPreferenceClickListener {
    public final TutorialPrefsFragment fragment;
    public final int titleResId;
    public final int tutorialIndex;
    public final Intent tutorialIntent;

    public TutorialClickListener(TutorialPrefsFragment tutorialPrefsFragment, int titleResId, int tutorialIndex, Intent tutorialIntent) {
        fragment = tutorialPrefsFragment;
        this.titleResId = titleResId;
        this.tutorialIndex = tutorialIndex;
        this.tutorialIntent = tutorialIntent;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        fragment.getString(titleResId);
        // The intent may be shared among listeners, so the extra is set again on each click just
        // before starting; it holds the tutorial's position in the fragment's id array.
        tutorialIntent.putExtra("TutorialIntentStartWith", tutorialIndex);
        fragment.startActivity(tutorialIntent);
        return true;
    }
}
