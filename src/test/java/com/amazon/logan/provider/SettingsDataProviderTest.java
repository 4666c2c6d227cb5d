/*
 * Queries SettingsDataProvider as settings search would, with the platform search feature set on
 * or off in the package manager before the provider is built. With the feature on, the xml
 * resource path lists five screens. The first row is the speech screen, ranked 1 and opened by a
 * main-action intent that names its activity, and the non-indexable keys path is empty. With the
 * feature off, the query answers null.
 */
package com.amazon.logan.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.amazon.logan.R;
import com.amazon.logan.preference.SpeechPreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings search reads the preference screens through SettingsDataProvider where the platform indexes them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDataProviderTest {
    private static final String AUTHORITY = "com.amazon.logan.provider.SettingsDataProvider";
    /**
     * The path that lists the preference screens by their xml resources.
     */
    private static final Uri XML_RES = Uri.parse("content://" + AUTHORITY + "/settings/indexables_xml_res");

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void listsThePreferenceScreensWhenTheFeatureIsPresent() {
        shadowOf(app.getPackageManager()).setSystemFeature("com.fireos.sdk.fireos_search_indexable_provider", true);
        // Creates a new provider under the authority after the feature flag is set, so the
        // resolver queries below reach it.
        Robolectric.buildContentProvider(SettingsDataProvider.class).create(AUTHORITY);

        try (Cursor cursor = app.getContentResolver().query(XML_RES, null, null, null, null)) {
            // Only the first of the five rows is checked field by field.
            assertEquals(5, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow("rank")));
            assertEquals(R.xml.speech_preference, cursor.getInt(cursor.getColumnIndexOrThrow("xmlResId")));
            assertEquals(Intent.ACTION_MAIN, cursor.getString(cursor.getColumnIndexOrThrow("intentAction")));
            assertEquals("com.amazon.logan", cursor.getString(cursor.getColumnIndexOrThrow("intentTargetPackage")));
            assertEquals(SpeechPreferenceActivity.class.getName(),
                    cursor.getString(cursor.getColumnIndexOrThrow("intentTargetClass")));
        }
        try (Cursor keys = app.getContentResolver().query(
                Uri.parse("content://" + AUTHORITY + "/settings/non_indexables_key"), null, null, null, null)) {
            // No keys are excluded from the index.
            assertEquals(0, keys.getCount());
        }
    }

    @Test
    public void answersNothingWithoutTheFeature() {
        shadowOf(app.getPackageManager()).setSystemFeature("com.fireos.sdk.fireos_search_indexable_provider", false);
        Robolectric.buildContentProvider(SettingsDataProvider.class).create(AUTHORITY);
        // Answers null, not an empty cursor.
        assertNull(app.getContentResolver().query(XML_RES, null, null, null, null));
    }
}
