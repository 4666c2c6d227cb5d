/*
 * Queries the settings search provider's single URI and counts rows by the panel action each one
 * opens, then queries again with a projection. Eight TV panel rows and five banner rows add up to
 * all thirteen, so every row opens one of the two panels.
 */
package com.amazon.logan.settingssearch;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.net.Uri;

import com.amazon.logan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings search lists the TV panel and text banner entries with the panel each opens. */
@RunWith(RobolectricTestRunner.class)
public class AccessibilitySettingsSearchProviderTest {
    @Test
    public void listsEveryEntryWithItsPanel() {
        Uri uri = Uri.parse("content://com.amazon.logan.settingssearch.AccessibilitySettingsSearchProvider");
        int tv = 0;
        int banner = 0;
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            assertEquals(13, cursor.getCount());
            cursor.moveToFirst();
            // The first row is the screen reader entry.
            assertEquals("voiceview", cursor.getString(cursor.getColumnIndexOrThrow("key")));
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.accessibility_screen_reader_title),
                    cursor.getString(cursor.getColumnIndexOrThrow("title")));
            // A do-while loop, because the cursor already sits on the first row and that row must
            // be counted too.
            do {
                String action = cursor.getString(cursor.getColumnIndexOrThrow("action"));
                if ("com.amazon.logan.settings.TV_CONTROL_PANEL".equals(action)) {
                    tv++;
                } else if ("com.amazon.logan.settings.TEXT_BANNER_CONTROL_PANEL".equals(action)) {
                    banner++;
                }
            } while (cursor.moveToNext());
        }
        assertEquals(8, tv);
        assertEquals(5, banner);

        // A projection gives just the asked-for columns, in its order.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[] {"title", "action"}, null, null, null)) {
            // Two columns are named, so two are returned, and column 0 is title as asked.
            assertEquals(2, cursor.getColumnCount());
            cursor.moveToFirst();
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.accessibility_screen_reader_title),
                    cursor.getString(0));
        }
    }
}
