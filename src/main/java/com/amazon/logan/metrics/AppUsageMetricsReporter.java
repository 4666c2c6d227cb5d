/*
 * Runs as a scheduled job that finds which accessibility features are on and records each app's
 * foreground hours against each of them. onStartJob starts two low-priority threads, a
 * CaptionSettingsThread and a UsageMetricsTask. The task builds the set of enabled settings,
 * queries daily usage stats since the last run, and records one event per app and setting plus one
 * per setting alone. It then waits for the settings thread and calls jobFinished. onStopJob
 * interrupts both threads, and the task checks for that interrupt before its stats query and again
 * before recording.
 */
package com.amazon.logan.metrics;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.logan.R;
import com.amazon.logan.provider.PreferenceSettings;

import app.dialogs.BuildUtils;
import app.dialogs.PlatformSettings;

import app.metrics2.CaptionSettingsThread;
import app.metrics2.MetricsEvent;
import app.metrics2.UsageTimeMetrics;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * JobService which uploads app usage metrics for the enabled accessibility settings.
 * <p>
 * Launched by {@link AppUsageMetricsLauncher}.
 */

public class AppUsageMetricsReporter extends JobService {
    private static final String TAG = "AppUsageMetricsReporter";
    public static final boolean DEBUG = BuildUtils.isDevBuild;

    public static final long HOUR_MILLIS = TimeUnit.HOURS.toMillis(1);
    /**
     * Usage buckets whose first timestamp is 3 days or more before the run start are dropped.
     */
    public static final long MAX_STATS_AGE_MILLIS = TimeUnit.DAYS.toMillis(3);
    /**
     * Window used when no previous run is stored, so the stats query then starts 2 days before the
     * run start.
     */
    public static final long DEFAULT_LAST_RUN_OFFSET_MILLIS = TimeUnit.DAYS.toMillis(2);

    /**
     * Both threads are kept so that onStopJob can interrupt them, and jobParameters is kept for
     * the final jobFinished call.
     */
    public Thread metricsThread;
    public JobParameters jobParameters;
    public CaptionSettingsThread settingsWatcher;

    @Override
    public final boolean onStartJob(JobParameters jobParameters) {
        Log.i(TAG, "AppUsageMetricsReporter JobService started");
        this.jobParameters = jobParameters;
        settingsWatcher = new CaptionSettingsThread(this);
        settingsWatcher.setPriority(Thread.MIN_PRIORITY);
        settingsWatcher.start();

        metricsThread = new Thread(new UsageMetricsTask(this));
        metricsThread.setPriority(Thread.MIN_PRIORITY);
        metricsThread.start();

        // Returning true tells the scheduler that the work goes on in the threads started above,
        // so the job stays active until jobFinished is called.
        return true;
    }

    @Override
    public final boolean onStopJob(JobParameters jobParameters) {
        Log.w(TAG, "Early stop of AppUsageMetricsReporter JobService");
        if (metricsThread != null) {
            metricsThread.interrupt();
        }
        if (settingsWatcher != null) {
            settingsWatcher.interrupt();
        }

        // Returning false asks the scheduler not to retry this stopped run.
        return false;
    }

    /**
     * Worker that does the whole upload on a background thread and then ends the job. It receives
     * the service itself as its context.
     */
    public final class UsageMetricsTask implements Runnable {

        public final Context context;
        public long startTimeMillis;

        public UsageMetricsTask(Context context) {
            this.context = context;
        }

        @Override
        public final void run() {
            // The start time bounds the stats query, anchors the 3-day filter and becomes the
            // stored last-run time.
            startTimeMillis = System.currentTimeMillis();
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getResources().getString(R.string.a11y_metrics_shared_prefs),
                MODE_PRIVATE);

            // An absent privacy setting reads as 1, so the upload goes ahead unless the setting
            // exists with some other value.
            if (Settings.Secure.getInt(getContentResolver(), "settingsApp:appUsageData:value", 1) != 1) {
                Log.i(TAG, "Skipping metrics upload due to privacy setting");
            } else {
                Log.i(TAG, "Starting upload of accessibility app usage metrics");
                // With no stored value, lastRun falls back to 2 days before the start. For
                // example, a start of 1,000,000,000 ms gives 827,200,000 ms.
                long lastRun = sharedPreferences.getLong("last_app_usage_metrics_run",
                    startTimeMillis - DEFAULT_LAST_RUN_OFFSET_MILLIS);

                ContentResolver contentResolver = context.getContentResolver();
                // A TreeSet keeps the setting names sorted and free of duplicates, so each enabled
                // setting is recorded once per app and in a fixed order.
                TreeSet<String> usageSettings = new TreeSet<>();
                if (PlatformSettings.isMagnificationEnabled(contentResolver)) {
                    usageSettings.add("accessibility_display_magnification_enabled");
                }

                if ((Settings.Secure.getInt(contentResolver, "high_text_contrast_enabled", 0) == 1)) {
                    usageSettings.add("high_text_contrast_enabled");
                }
                if ((Settings.Secure.getInt(contentResolver, "accessibility_display_inversion_enabled", 0) == 1)) {
                    usageSettings.add("accessibility_display_inversion_enabled");
                }
                if ((Settings.Secure.getInt(contentResolver, "accessibility_display_daltonizer_enabled", 0) == 1)) {
                    String name = "accessibility_display_daltonizer_enabled";
                    // The daltonizer mode number is appended to the name, so each mode is counted
                    // separately. For example, mode 0 gives
                    // accessibility_display_daltonizer_enabled0.
                    name += Settings.Secure.getInt(contentResolver, "accessibility_display_daltonizer", 0);

                    usageSettings.add(name);
                }
                if ((Settings.Secure.getInt(contentResolver, "accessibility_captioning_enabled", 0) == 1)) {
                    usageSettings.add("accessibility_captioning_enabled");
                }
                if ((Settings.System.getInt(contentResolver, "master_mono", 0) == 1)) {
                    usageSettings.add("master_mono");
                }
                float fontScale = Settings.System.getFloat(contentResolver, Settings.System.FONT_SCALE, 1.0F);
                // Only a non-default scale is recorded, with its value appended. For example, 1.15
                // gives font_scale1.15.
                if (fontScale != 1.0) {
                    String name = Settings.System.FONT_SCALE;
                    name += fontScale;
                    usageSettings.add(name);
                }
                String displayDensityForced = Settings.Secure.getString(contentResolver, "display_density_forced");
                // Any non-empty forced density counts as on, and the density value itself is not
                // recorded.
                if (!TextUtils.isEmpty(displayDensityForced)) {
                    usageSettings.add("DisplaySizeOn");
                }
                if ((Settings.Secure.getInt(contentResolver, "accessibility_audio_descriptions_enabled", 0) == 1)) {
                    usageSettings.add("accessibility_audio_descriptions_enabled");
                }
                if ((Settings.Secure.getInt(contentResolver, "accessibility_alexa_captioning_enabled", 0) == 1)) {
                    usageSettings.add("accessibility_alexa_captioning_enabled");
                }
                if ((Settings.Secure.getInt(contentResolver, "accessibility_call_captioning_enabled", 0) == 1)) {
                    usageSettings.add("accessibility_call_captioning_enabled");
                }
                if ((Settings.Secure.getInt(contentResolver, "tap_to_alexa", 0) == 1)) {
                    usageSettings.add("tap_to_alexa");
                }
                String a11yServices = Settings.Secure.getString(contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                // The enabled-services setting is a single string of component names, so a
                // substring test decides whether this service is on. A null string counts as not
                // enabled.
                boolean isEnabled = a11yServices != null && a11yServices.contains("com.amazon.switchaccess.root/com.amazon.switchaccess.SwitchAccessService");
                if (isEnabled) {
                    usageSettings.add("SwitchAccess");
                }
                a11yServices = Settings.Secure.getString(contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                isEnabled = a11yServices != null && a11yServices.contains("com.amazon.speakscreen/com.amazon.speakscreen.SpeakScreenAccessibilityService");
                if (isEnabled) {
                    usageSettings.add("SpeakSelection");
                }
                a11yServices = Settings.Secure.getString(contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                isEnabled = a11yServices != null && a11yServices.contains("com.amazon.charles/com.amazon.charles.FOSVoiceControlService");
                if (isEnabled) {
                    usageSettings.add("VoiceAccess");
                }

                PreferenceSettings preferences = new PreferenceSettings(context, Looper.myLooper());
                // These two flags come from the app's own preference store rather than from system
                // settings, and both default to off.
                if (preferences.getBoolean("voiceview_on", false)) {
                    usageSettings.add("voiceview_on");
                }
                if (preferences.getBoolean("text_banner_on", false)) {
                    usageSettings.add("text_banner_on");
                }
                if (DEBUG) {
                    usageSettings.toString();
                }

                // onStopJob interrupts this thread, and this check skips the stats query and the
                // upload once the job has been stopped.
                if (Thread.currentThread().isInterrupted()) {
                    Log.i(TAG, "Thread was interrupted, exiting without uploading metrics");
                    return;
                }
                List<UsageStats> usageStats = null;
                UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
                if (manager == null) {
                    Log.e(TAG, "Could not get Usage Stats Manager");
                } else {
                    // Requests daily buckets covering the span from the last run to this run's
                    // start.
                    List<UsageStats> unfilteredUsageStats = manager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                        lastRun, startTimeMillis);
                    ArrayList<UsageStats> filteredUsageStats = new ArrayList<>();
                    for (UsageStats stats : unfilteredUsageStats) {
                        // A bucket is kept only if it began less than 3 days before the start and
                        // has some foreground time. For example, with the start at day 10, a
                        // bucket beginning exactly at day 7 is dropped and one beginning an hour
                        // later is kept.
                        boolean recent = stats.getFirstTimeStamp() > startTimeMillis - MAX_STATS_AGE_MILLIS;
                        boolean nonZero = stats.getTotalTimeInForeground() > 0;
                        if (recent && nonZero) {
                            filteredUsageStats.add(stats);
                        }
                    }
                    if (DEBUG) {
                        filteredUsageStats.size();
                    }
                    usageStats = filteredUsageStats;
                }
                // usageStats stays null only when the usage stats service was unavailable, and the
                // run then ends without recording anything.
                if (usageStats == null) {
                    Log.e(TAG, "Unable to get app usage stats, terminating metrics thread");
                    return;
                }
                if (Thread.currentThread().isInterrupted()) {
                    Log.i(TAG, "Thread was interrupted, exiting without uploading metrics");
                    return;
                }
                for (UsageStats stats : usageStats) {
                    String packageName = stats.getPackageName();
                    // Foreground milliseconds are converted to hours. For example, 5,400,000 ms
                    // divided by 3,600,000 gives 1.5.
                    double hoursOfUse = (double) stats.getTotalTimeInForeground() / HOUR_MILLIS;

                    // Every app with usage is paired with every enabled setting, so 3 apps and 2
                    // settings give 6 events.
                    for (String setting : usageSettings) {
                        MetricsEvent
                            event = new MetricsEvent(context, packageName, setting, hoursOfUse);
                        UsageTimeMetrics.recordUsageTime(packageName, setting, hoursOfUse, event);
                    }
                }

                //Record each enabled setting once with a usage duration of 1min
                for (String setting : usageSettings) {
                    double hours = 0.01666666753590107d;
                    MetricsEvent event = new MetricsEvent(context, "a11y_metrics_enabled", setting, hours);
                    UsageTimeMetrics.recordUsageTime("a11y_metrics_enabled", setting, hours, event);
                }
                // The last-run time is saved only after recording. A run that returns early keeps
                // the old time, so the next query window starts from it.
                sharedPreferences.edit()
                    .putLong("last_app_usage_metrics_run", startTimeMillis)
                    .apply();
            }
            // Waits up to 10 seconds for the settings thread before ending the job. If this wait
            // is interrupted, the settings thread is interrupted too.
            if (settingsWatcher != null) {
                try {
                    settingsWatcher.join(10000);
                } catch (InterruptedException e) {
                    settingsWatcher.interrupt();
                }
            }
            // Passing false tells the scheduler that this run needs no retry. This call is also
            // reached when the privacy setting skipped the upload.
            jobFinished(jobParameters, false);
        }
    }
}
