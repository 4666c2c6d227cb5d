/*
 * Builds the update summary activity directly and checks three things. Its list has one row for
 * each entry of the update summary string array. The documentation button starts an activity by
 * the help app's launch action with an application name extra. The close button finishes the
 * activity.
 */
package com.amazon.logan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The update summary lists the changes, opens the guide, and closes. */
@RunWith(RobolectricTestRunner.class)
public class UpdateSummaryActivityTest {
    @Test
    public void listsChangesOpensGuideAndCloses() {
        // Built without an intent; the activity only needs its layout and resources for these
        // checks.
        UpdateSummaryActivity activity = Robolectric.buildActivity(UpdateSummaryActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.update_summary_listview);
        assertEquals(activity.getResources().getStringArray(R.array.update_summary_items).length,
                list.getAdapter().getCount());

        activity.findViewById(R.id.voiceview_documentation).performClick();
        // The guide is started by action and extra; this check does not look at a component.
        Intent guide = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.amazon.kindle.otter.csapp.ACTION_LAUNCH_CS_APP", guide.getAction());
        assertEquals("VoiceView", guide.getStringExtra("ApplicationName"));

        activity.findViewById(R.id.update_summary_close).performClick();
        assertTrue(activity.isFinishing());
    }
}
