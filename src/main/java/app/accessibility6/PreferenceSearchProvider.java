/*
 * Feeds settings search with this app's indexable preference screens. queryXmlResources turns each
 * entry of the static resources array into one row naming an XML resource, an icon and the
 * activity to launch. Non-indexable keys and raw data are returned as empty cursors. Every query
 * builds a fresh MatrixCursor, and getType rejects every Uri.
 */
package app.accessibility6;

import amazon.provider.v25.SearchIndexablesContract;
import amazon.provider.v25.SearchIndexablesProvider;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.amazon.logan.R;
import com.amazon.logan.preference.BraillePreferenceActivity;
import com.amazon.logan.preference.ScreenMagnifierPreferenceActivity;
import com.amazon.logan.preference.SpeechPreferenceActivity;
import com.amazon.logan.preference.TutorialPreferenceActivity;
import com.amazon.logan.preference.VerbosityPreferenceActivity;

public final class PreferenceSearchProvider extends SearchIndexablesProvider {
	/** list of activities which can provide search results.  */
	public final static SearchIndexableEntry[] resources = new SearchIndexableEntry[]{
			new SearchIndexableEntry(SpeechPreferenceActivity.class.getName(), R.xml.speech_preference),
			new SearchIndexableEntry(BraillePreferenceActivity.class.getName(), R.xml.braille_preferences),
			new SearchIndexableEntry(TutorialPreferenceActivity.class.getName(), R.xml.tutorial_preferences),
			new SearchIndexableEntry(VerbosityPreferenceActivity.class.getName(), R.xml.verbosity_preferences),
			new SearchIndexableEntry(ScreenMagnifierPreferenceActivity.class.getName(), R.xml.screen_magnifier_preferences),
	};

	@Override
	public final boolean onCreate() {
		return true;
	}

	@Override // SearchIndexablesProvider
	public final Cursor queryXmlResources(String[] projection) {
		final MatrixCursor cursor = new MatrixCursor(SearchIndexablesContract.INDEXABLES_XML_RES_COLUMNS);

		for (SearchIndexableEntry data : resources) {
			// Each value is placed by the contract's column index, so it lands under the matching
			// column name in the MatrixCursor whatever order the assignments use.
			Object[] ref = new Object[7];
			ref[SearchIndexablesContract.COLUMN_INDEX_XML_RES_RANK] = data.rank;
			ref[SearchIndexablesContract.COLUMN_INDEX_XML_RES_RESID] = data.xmlResId; // R.xml.defined
			// The class-name column stays null, because the launch target is given through the
			// intent columns below.
			ref[SearchIndexablesContract.COLUMN_INDEX_XML_RES_CLASS_NAME] = null;
			ref[SearchIndexablesContract.COLUMN_INDEX_XML_RES_ICON_RESID] = data.iconResId; // R.drawable.icon
			ref[SearchIndexablesContract.COLUMN_INDEX_XML_RES_INTENT_ACTION] = Intent.ACTION_MAIN;
			ref[SearchIndexablesContract.COLUMN_INDEX_XML_RES_INTENT_TARGET_PACKAGE] = "com.amazon.logan";
			// The entry's fully qualified activity name is paired with the fixed package above, so
			// a search hit can start that activity with ACTION_MAIN.
			ref[SearchIndexablesContract.COLUMN_INDEX_XML_RES_INTENT_TARGET_CLASS] = data.className; // startActivity( full.path.to.Activity )
			cursor.addRow(ref);
		}

		return cursor;
	}

	@Override // SearchIndexablesProvider
	public final Cursor queryNonIndexableKeys(String[] projection) {
		// No keys are excluded: the cursor carries the contract's columns but has no rows.
		return new MatrixCursor(SearchIndexablesContract.NON_INDEXABLES_KEYS_COLUMNS);
	}

	@Override // SearchIndexablesProvider
	public final Cursor queryRawData(String[] projection) {
		return new MatrixCursor(SearchIndexablesContract.INDEXABLES_RAW_COLUMNS);
	}

	@Override // ContentProvider
	public final String getType(Uri uri) {
		// Every Uri, whatever its form, gets an exception rather than a MIME type.
		throw new IllegalArgumentException("Unknown URI " + uri);
	}
}
