/*
 * Reacts to the boot-completed broadcast or a custom launch action by deleting the stored
 * accessibility-settings CSV and scheduling AppUsageMetricsReporter as a periodic job. An intent
 * with any other action, or a null context, is logged and ignored before anything is deleted or
 * scheduled.
 */
package com.amazon.logan.metrics;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

/**
 * Starts a repeating job to process the accessibility service's metrics data.
 * @see AppUsageMetricsReporter
 */

public class AppUsageMetricsLauncher extends BroadcastReceiver {
    private static final String TAG = "AppUsageMetricsLauncher";
    @Override
    public final void onReceive(@Nullable Context context, @NonNull Intent intent) {
        // A null action fails this check instead of throwing, because getAction() is tested for
        // null before either equals call.
        boolean correctAction = intent.getAction() != null && (intent.getAction().equals("android.intent.action.BOOT_COMPLETED") || intent.getAction().equals("com.amazon.logan.metrics.LAUNCH_A11Y_METRICS"));
        if (!correctAction) {
            Log.e(TAG, "Received intent but it did not have the correct action string: ");
            return;
        }
        if (context == null) {
            Log.e(TAG, "Received null context");
            return;
        }
        Log.i(TAG, "Received start intent, scheduling metrics job");
        // The CSV in the app's files directory is deleted on every accepted broadcast, before the
        // job is scheduled.
        String metricsFile = context.getFilesDir().getPath() + "/A11ySettingsChanges.csv";
        File settingsChanges = new File(metricsFile);
        if (settingsChanges.exists()) {
            settingsChanges.delete();
        }

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler == null) {
            Log.e(TAG, "Could not get job scheduler");
            return;
        }
        // The job ID is fixed, so scheduling again on a later boot or launch replaces the pending
        // job with this ID rather than adding a second one.
        JobInfo.Builder builder = new JobInfo.Builder(11857377, new ComponentName(context, AppUsageMetricsReporter.class));

        // Repeat every 12 hours
        builder.setPeriodic(43200000L);

        jobScheduler.schedule(builder.build());
    }
}
