/*
 * Checks both halves of usage metrics under Robolectric. A launch broadcast to the launcher must
 * leave a periodic job pending in the job scheduler, and that job must target the reporter
 * service. Running the job must record an event that pairs an app's foreground time with an
 * enabled accessibility setting. The second test seeds a secure setting and daily usage stats,
 * starts the job directly, waits for its two worker threads, then moves the main looper clock
 * forward so the recorder posts what it holds.
 */
package com.amazon.logan.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import app.metrics.MetricsManager;

import com.amazon.minerva.client.api.AmazonMinerva;
import com.amazon.minerva.client.api.MetricEvent;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

/** Usage metrics: the launcher schedules the job, the job records usage per app and setting. */
@RunWith(RobolectricTestRunner.class)
public class AppUsageMetricsTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The manager and its recorder live in static fields. Clearing them makes each test build
        // new ones rather than see events left by an earlier test.
        MetricsManager.instance = null;
        MetricsManager.recorder = null;
    }

    @Test
    public void launchBroadcastSchedulesTheTwelveHourJob() {
        context.sendBroadcast(new Intent("com.amazon.logan.metrics.LAUNCH_A11Y_METRICS")
                .setClass(context, AppUsageMetricsLauncher.class));
        // The broadcast is delivered on the main looper, so the looper has to be idled before the
        // scheduler holds the job.
        shadowOf(Looper.getMainLooper()).idle();

        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // The job is looked up by the fixed id the launcher schedules it under.
        JobInfo job = scheduler.getPendingJob(11857377);
        assertNotNull(job);
        assertTrue(job.isPeriodic());
        assertEquals(Duration.ofHours(12).toMillis(), job.getIntervalMillis());
        assertEquals(AppUsageMetricsReporter.class.getName(), job.getService().getClassName());
    }

    @Test
    public void jobRecordsHoursOfUsePerAppAndEnabledSetting() throws Exception {
        Settings.Secure.putInt(context.getContentResolver(), "high_text_contrast_enabled", 1);
        long now = System.currentTimeMillis();
        UsageStatsManager usage = context.getSystemService(UsageStatsManager.class);
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                        .setPackageName("com.example.reader")
                        .setFirstTimeStamp(now - Duration.ofHours(2).toMillis())
                        .setLastTimeStamp(now - 1000L)
                        .setTotalTimeInForeground(Duration.ofMinutes(90).toMillis())
                        .build());

        AppUsageMetricsReporter reporter = Robolectric.setupService(AppUsageMetricsReporter.class);
        // The job parameters are passed as null. A true result means the job says its work is
        // still running on its threads.
        assertTrue(reporter.onStartJob(null));
        // Each thread is waited on for at most ten seconds, so a stuck thread fails the lookup
        // below rather than hanging the run.
        reporter.metricsThread.join(10000);
        reporter.settingsWatcher.join(10000);
        // The recorder posts what it holds every five minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));

        AmazonMinerva client = MetricsManager.recorder.client;
        MetricEvent found = null;
        // If several events name the app, the loop keeps the last one.
        for (MetricEvent event : client.recorded) {
            if ("com.example.reader".equals(event.values.get("AppInUse"))) {
                found = event;
            }
        }
        assertNotNull(client.recorded.toString(), found);
        assertEquals("high_text_contrast_enabled", found.values.get("AtInUse"));
        // Ninety minutes in the foreground is 90 / 60 = 1.5 hours.
        assertEquals(1.5, (Double) found.values.get("UsageTimeInHours"), 1e-9);
    }
}
