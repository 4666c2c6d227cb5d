/*
 * Writes and reads per-user string values through the provider's static helpers. Checks that a key
 * never written reads as null, and that writing one key leaves the others unchanged.
 */
package com.amazon.logan.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Per-user values go through the provider's content URI into its multiUser table. */
@RunWith(RobolectricTestRunner.class)
public class MultiUserA11yProviderTest {
    @Test
    public void readsAndOverwritesPerUserValues() {
        Context context = RuntimeEnvironment.getApplication();
        // Nothing has been written yet, so the read finds no row.
        assertNull(MultiUserA11yProvider.getStringPref(context, "latest_active_profile_id"));

        MultiUserA11yProvider.putStringPref(context, "latest_active_profile_id", "p1");
        MultiUserA11yProvider.putStringPref(context, "voice_view", "p1|");
        assertEquals("p1", MultiUserA11yProvider.getStringPref(context, "latest_active_profile_id"));

        // The key is unique, so a second write replaces the first.
        MultiUserA11yProvider.putStringPref(context, "latest_active_profile_id", "p2");
        assertEquals("p2", MultiUserA11yProvider.getStringPref(context, "latest_active_profile_id"));
        // The other key keeps the value it was first given.
        assertEquals("p1|", MultiUserA11yProvider.getStringPref(context, "voice_view"));
    }
}
