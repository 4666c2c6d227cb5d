/*
 * Runs one step of the accessibility service's lifecycle, selected by taskId: 0 passes an
 * interrupt to the input service, and 1 applies stored preferences and sets up initial focus. 2
 * builds and starts a new LoganCore, then handles version, metrics, conflict and sign-on work, 3
 * tears the service down, and any other value performs a global action. The state they share is
 * the service's components field. Case 2 assigns it, cases 0 and 1 dereference it without a null
 * check and so need case 2 to have run first, and case 3 shuts it down only when it is set.
 */
package accessibility.tasks;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;

import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.R;
import com.amazon.logan.metrics.AppUsageMetricsLauncher;
import com.amazon.logan.preference.MainPreferenceActivity;
import com.amazon.logan.provider.PreferenceSettings;
import com.amazon.logan.speech.Utterance;
import com.amazon.logan.utils.AccessibilityToggleService;

import app.dialogs.BuildUtils;
import accessibility3.LocaleUtils;
import app.accessibility3.BackgroundExecutor;
import app.accessibility3.ConfigChangeReceiver;
import app.accessibility3.LoganCore;
import app.accessibility3.SoundAlertPlayer;
import app.accessibility3.SystemStatusWatcher;
import cursor.CursorPositioningFeature;
import feature.AccessibilityShortcutFeature;
import feature.VoiceBroadcastReceiver;
import app.magnifier.ScreenMagnifier;
import com.amazon.logan.provider.MultiUserA11yProvider;
import profile.ProfileHelper;
import app.speech.SpeechEngine;
import app.dialogs.AccessibilityServiceHelper;
import app.dialogs.JapaneseHelper;
import app.dialogs.NotificationHelper;
import app.dialogs.PlatformSettings;
import app.dialogs.SettingsWriter;
import app.dialogs.StringConstants;
import app.dialogs.SystemUtils;
import app.dialogs.ToggleUtils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class ServiceLifecycleTask implements Runnable {
    /**
     * Selects the branch of run; values other than 0 to 3 all take the global-action branch.
     */
    public final int taskId;
    public final LoganAccessibilityService service;

    public ServiceLifecycleTask(LoganAccessibilityService loganAccessibilityService, int i) {
        this.taskId = i;
        this.service = loganAccessibilityService;
    }

    @Override
    public final void run() {
        String message;
        switch (this.taskId) {
            case 0:
                // Reads components without a null check; the field is assigned by case 2.
                this.service.components.inputService.processInterrupt();
                return;
            case 1:
                LoganAccessibilityService loganAccessibilityService = this.service;
                PreferenceSettings pref = loganAccessibilityService.components.preferences;
                // Speech feedback is forced on and the screen curtain off on every run of this
                // case; each preference is written only when its stored value differs.
                if (!pref.getBoolean("pref_toggle_speech_feedback", true)) {
                    pref.putBoolean("pref_toggle_speech_feedback", true);
                }
                if (pref.getBoolean("pref_screen_curtain", false)) {
                    pref.putBoolean("pref_screen_curtain", false);
                }
                LoganCore loganCore = loganAccessibilityService.components;
                PreferenceSettings corePrefs = loganCore.preferences;
                loganCore.applyPunctuationLevel(corePrefs);
                // Caps modes outside 0..2 fall back to 1; a stored 5 or -1, for example, reaches
                // the speech manager as 1.
                int capsMode = corePrefs.getInt("pref_identify_caps", 1);
                if (capsMode < 0 || capsMode > 2) {
                    capsMode = 1;
                }
                loganCore.speechManager.setIdentifyCapsMode(capsMode);
                loganCore.soundAlertPlayer.getClass();
                // The volume preference is a percentage turned into a 0..1 float on a static field
                // shared by every SoundAlertPlayer; a stored 75 gives 0.75. Case 2 sets the same
                // field during startup.
                SoundAlertPlayer.volume = ((float) corePrefs.getInt("pref_soundback_volume", ReadingSpeedDefaults.soundVolumeDefault)) * 1.0f / 100.0f;
                // Speech and input settings are loaded after the caps mode and volume, then mute
                // and banner settings are applied from the same preferences.
                loganCore.speechManager.loadSettingsFromPreferences(corePrefs);
                loganCore.inputService.loadSettingsFromPreferences(corePrefs);
                loganCore.applyMuteSettings(corePrefs, false);
                loganCore.applyBannerSetting(corePrefs);
                PreferenceSettings startTimePrefs = loganAccessibilityService.components.preferences;
                startTimePrefs.getClass();
                // Stores whole seconds as a string, dropping the milliseconds: 12,345,678 ms
                // becomes "12345".
                startTimePrefs.putString("pref_voiceview_on_start_time", Long.toString(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())));
                // When isKnightVariant is true, the banner preference is forced to 1 before the
                // tutorial check.
                if (SystemUtils.isKnightVariant()) {
                    PreferenceSettings bannerPrefs = loganAccessibilityService.components.preferences;
                    if (bannerPrefs.getInt("pref_banner_enabled", 0) != 1) {
                        bannerPrefs.putInt("pref_banner_enabled", 1);
                    }
                }
                // When the tutorial is shown, firstTime is set and the initial focus step is
                // skipped. Otherwise focus goes to the control for the active window's root, or,
                // with the screen off, a device-specific announce id is played; other device
                // families with the screen off get nothing.
                if (loganAccessibilityService.showTutorialIfNeeded()) {
                    loganAccessibilityService.firstTime = true;
                } else {
                    LoganCore loganCore2 = loganAccessibilityService.components;
                    if (loganCore2.screenStateMonitor.screenOn) {
                        AccessibilityNodeInfo rootInActiveWindow = loganAccessibilityService.getRootInActiveWindow();
                        // getRootInActiveWindow returns null when there is no active window, and
                        // then no focus change is sent.
                        if (rootInActiveWindow != null) {
                            loganCore2.dispatchFocusChange(loganCore2.getControl(rootInActiveWindow, true));
                        }
                    } else if (SystemUtils.isFireTablet()) {
                        loganCore2.soundAlertPlayer.announce(2);
                    } else if (SystemUtils.isFireTV()) {
                        loganCore2.soundAlertPlayer.announce(23);
                    }
                }
                loganAccessibilityService.refreshServiceInfo();
                ContentResolver contentResolver = loganAccessibilityService.components.service.getContentResolver();
                String profileId = PlatformSettings.cachedProfileId;
                // The global flag is written only when it is not already 1, on a separate thread,
                // so the settings write does not hold up this run.
                if (!(Settings.Global.getInt(contentResolver, "device_has_screen_reader_user", 0) == 1)) {
                    ContentResolver contentResolver2 = loganAccessibilityService.components.service.getContentResolver();
                    if (contentResolver2 == null || TextUtils.isEmpty("device_has_screen_reader_user")) {
                        Log.e("PlatformSettingsUtils", "Invalid parameters to perform write in Settings.Global");
                    } else {
                        new Thread(new SettingsWriter(contentResolver2, "device_has_screen_reader_user", 1, 1)).start();
                    }
                }
                // draw_accessibility_rect defaults to 1, so the focus appearance is on unless the
                // setting holds some value other than 1.
                loganAccessibilityService.setFocusAppearance(Settings.Secure.getInt(loganAccessibilityService.components.service.getContentResolver(), "draw_accessibility_rect", 1) == 1);
                // Any other device family clears screenMagnifier to null.
                loganAccessibilityService.screenMagnifier = SystemUtils.isFireTV() ? new ScreenMagnifier(loganAccessibilityService.components) : null;
                return;
            case 2:
                LoganAccessibilityService loganAccessibilityService2 = this.service;
                boolean debug = LoganAccessibilityService.debug;
                boolean receiverRegistered = false;
                Looper.myLooper();
                // A new LoganCore replaces components before any later step, and all of those
                // steps reach the core through this field.
                loganAccessibilityService2.components = new LoganCore(loganAccessibilityService2);
                LoganAccessibilityService loganAccessibilityService3 = loganAccessibilityService2;
                if (amazon.fluid.widget.IntEnums.ordinal(LocaleUtils.compareLocales(Locale.JAPANESE, LocaleUtils.getCurrentLocale(loganAccessibilityService3))) >= 1) {
                    JapaneseHelper.loadKanjiTables(loganAccessibilityService3);
                }
                LoganCore loganCore3 = loganAccessibilityService2.components;
                ScreenWakeHandler screenTimeoutMonitor = loganCore3.powerKeeper;
                PowerManager powerManager = (PowerManager) screenTimeoutMonitor.context.getSystemService("power");
                // The assignment inside the condition stores the new wake lock on the monitor.
                // wakeLockReady is true only when the power service exists and returned a lock,
                // and it stays true only if a content resolver is available too.
                boolean wakeLockReady = powerManager != null && (screenTimeoutMonitor.wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "com.amazon.logan.USER_ACTIVITY_TIMEOUT_WAKELOCK")) != null;
                if (wakeLockReady) {
                    screenTimeoutMonitor.settingsResolver = screenTimeoutMonitor.context.getContentResolver();
                    ContentResolver contentResolver3 = screenTimeoutMonitor.settingsResolver;
                    wakeLockReady = contentResolver3 != null;
                    if (wakeLockReady) {
                        // The observer is registered before the current timeout is read, so a
                        // change made after the read still reaches it; a missing setting reads as
                        // 0.
                        contentResolver3.registerContentObserver(Settings.System.getUriFor("screen_off_timeout"), false, screenTimeoutMonitor.screenObserver);
                        screenTimeoutMonitor.screenOffTimeout = Settings.System.getInt(screenTimeoutMonitor.settingsResolver, "screen_off_timeout", 0);
                    }
                }
                // Without a wake lock and resolver, the whole core startup below is skipped, but
                // the version, metrics, conflict and settings work later in this case still runs.
                if (wakeLockReady) {
                    LoganCore loganCore4 = loganCore3;
                    // Each thread is started and then waited on through its own monitor. The
                    // worker thread starts only after refreshThread has notified.
                    // Each start is made under the thread's monitor, so its notify cannot come
                    // before the wait.
                    try {
                        synchronized (loganCore4.refreshThread) {
                            loganCore4.refreshThread.start();
                            loganCore4.refreshThread.wait();
                        }
                        try {
                            synchronized (loganCore4.eventProcessor) {
                                loganCore4.eventProcessor.start();
                                loganCore4.eventProcessor.wait();
                            }
                            // Each failed step below logs, calls shutdown and skips every later
                            // startup step, so started is not set to true here.
                            SpeechEngine speechEngine = loganCore4.speechEngineSupplier.get();
                            if (!loganCore4.speechManager.init(speechEngine)) {
                                message = "Error initializing speech manager";
                                Log.e("LoganCore", message);
                                loganCore4.shutdown();
                            } else {
                                loganCore4.speechManager.loadSettingsFromPreferences(loganCore4.preferences);
                                // Only the presence of the activity service is checked; the
                                // manager itself is not kept.
                                if (((ActivityManager) loganCore4.service.getSystemService("activity")) == null) {
                                    loganCore4.shutdown();
                                    Log.e("LoganCore", "can't connect to to activity manager.");
                                } else if (!loganCore4.brailleManager.init()) {
                                    message = "Error initializing Braille manager";
                                    Log.e("LoganCore", message);
                                    loganCore4.shutdown();
                                } else {
                                    SoundAlertPlayer soundAlertPlayer = loganCore4.soundAlertPlayer;
                                    synchronized (soundAlertPlayer) {
                                        // The pool plays at most 4 streams at once, with media
                                        // usage and music content type. It is built under the
                                        // player's lock, so other code synchronized on the player
                                        // cannot run while the pool and its sounds are being set
                                        // up.
                                        soundAlertPlayer.soundPool = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()).build();
                                        if (soundAlertPlayer.soundPool != null) {
                                            // The listener is attached before any sound is loaded,
                                            // so the load-complete callbacks for the sounds
                                            // registered below reach the player.
                                            soundAlertPlayer.soundPool.setOnLoadCompleteListener(soundAlertPlayer);
                                            // The && chain stops at the first sound that fails to
                                            // register. progressSoundId is then set only when all
                                            // of them succeeded.
                                            if (soundAlertPlayer.registerSound(R.string.sound_path_screen_reader_on, 1) && soundAlertPlayer.registerSound(R.string.sound_path_no_next_item, 4, 5, 12) && soundAlertPlayer.registerSound(R.string.sound_path_select_item, 6) && soundAlertPlayer.registerSound(R.string.sound_path_activate_selected_item, 7) && soundAlertPlayer.registerSound(R.string.sound_path_new_window, 10) && soundAlertPlayer.registerSound(R.string.sound_path_open_popup, 11) && soundAlertPlayer.registerSound(R.string.sound_path_jogwheel_start, 18) && soundAlertPlayer.registerSound(R.string.sound_path_jogwheel_increment, 19) && soundAlertPlayer.registerSound(R.string.sound_path_jogwheel_decrement, 20) && soundAlertPlayer.registerSound(R.string.sound_path_jogwheel_end, 21) && soundAlertPlayer.registerSound(R.string.sound_path_empty_screen_area, 13) && soundAlertPlayer.registerSound(R.string.sound_path_progress, 26) && soundAlertPlayer.registerSound(R.string.sound_path_wrap_to_previous, 27) && soundAlertPlayer.registerSound(R.string.sound_path_wrap_to_next, 28)) {
                                                // The progress sound, already passed to
                                                // registerSound with 26 in the chain, is loaded
                                                // again, and its pool id is kept in progressSoundId.
                                                soundAlertPlayer.progressSoundId = soundAlertPlayer.loadSound(soundAlertPlayer.host.service.getString(R.string.sound_path_progress));
                                            }
                                        }
                                    }
                                    SoundAlertPlayer soundAlertPlayer2 = loganCore4.soundAlertPlayer;
                                    PreferenceSettings volumePrefs = loganCore4.preferences;
                                    soundAlertPlayer2.getClass();
                                    // Same percentage-to-float conversion as case 1, applied to
                                    // the static volume field.
                                    SoundAlertPlayer.volume = ((float) volumePrefs.getInt("pref_soundback_volume", ReadingSpeedDefaults.soundVolumeDefault)) * 1.0f / 100.0f;
                                    // hoverHandler is built only after the sound player has its
                                    // pool.
                                    loganCore4.hoverHandler = new LoganCore.FocusResetHandler(soundAlertPlayer2, loganCore4);
                                    SystemStatusWatcher systemStatusWatcher = loganCore4.deviceReceiver;
                                    Context context = systemStatusWatcher.service.service;
                                    IntentFilter intentFilter = new IntentFilter();
                                    intentFilter.addAction("android.intent.action.SCREEN_ON");
                                    intentFilter.addAction("android.intent.action.SCREEN_OFF");
                                    intentFilter.addAction("android.intent.action.USER_PRESENT");
                                    intentFilter.addAction("android.intent.action.BATTERY_CHANGED");
                                    intentFilter.addAction("android.net.wifi.STATE_CHANGE");
                                    intentFilter.addAction("com.amazon.speech.ALEXA_SPEAK");
                                    intentFilter.addAction("amazon.speech.VOICE_INTERACTION");
                                    intentFilter.addAction("amazon.speech.VOICE_INTERACTION_COMPLETE");
                                    intentFilter.addAction("com.amazon.accessibility.RECORD_GESTURE_COUNTS");
                                    intentFilter.addAction("com.amazon.accessibility.RECORD_COMPONENT_GESTURE_COUNTS");
                                    intentFilter.addAction("amazon.intent.action.PRIVACY_MODE_ON");
                                    intentFilter.addAction("amazon.intent.action.PRIVACY_MODE_OFF");
                                    // The first filter accepts broadcasts from any sender; the
                                    // actions in the second filter are accepted only from senders
                                    // holding the VOICE_INTERACTION permission. registered is set
                                    // once both registrations are made.
                                    context.registerReceiver(systemStatusWatcher, intentFilter, Context.RECEIVER_EXPORTED);
                                    IntentFilter intentFilter2 = new IntentFilter();
                                    intentFilter2.addAction("com.amazon.logan.action.VOICE_INTERACTION");
                                    intentFilter2.addAction("com.amazon.logan.action.VOICE_INTERACTION_COMPLETE");
                                    context.registerReceiver(systemStatusWatcher, intentFilter2, "com.amazon.logan.permission.VOICE_INTERACTION", null, Context.RECEIVER_EXPORTED);
                                    systemStatusWatcher.registered = true;
                                    ConfigChangeReceiver configChangeReceiver = loganCore4.configReceiver;
                                    IntentFilter intentFilter3 = new IntentFilter();
                                    intentFilter3.addAction("android.intent.action.CONFIGURATION_CHANGED");
                                    // Configuration changes reach configReceiver, which is marked
                                    // registered right after.
                                    configChangeReceiver.context.registerReceiver(configChangeReceiver, intentFilter3, Context.RECEIVER_EXPORTED);
                                    configChangeReceiver.registered = true;
                                    VoiceBroadcastReceiver voiceBroadcastReceiver = loganCore4.featureRegistry.receiver;
                                    // mActive keeps the receiver from being registered twice.
                                    // receiverRegistered turns true only when this call registers
                                    // it, so a receiver that is already active leads to the error
                                    // branch and shutdown below.
                                    if (!voiceBroadcastReceiver.mActive) {
                                        IntentFilter intentFilter4 = new IntentFilter();
                                        intentFilter4.addAction("amazon.speech.VOICE_INTERACTION");
                                        intentFilter4.addAction("amazon.speech.VOICE_INTERACTION_COMPLETE");
                                        intentFilter4.addAction("com.amazon.speech.ALEXA_SPEAK");
                                        voiceBroadcastReceiver.mContext.registerReceiver(voiceBroadcastReceiver, intentFilter4, Context.RECEIVER_EXPORTED);
                                        IntentFilter intentFilter5 = new IntentFilter();
                                        intentFilter5.addAction("com.amazon.logan.action.VOICE_INTERACTION");
                                        intentFilter5.addAction("com.amazon.logan.action.VOICE_INTERACTION_COMPLETE");
                                        voiceBroadcastReceiver.mContext.registerReceiver(voiceBroadcastReceiver, intentFilter5, "com.amazon.logan.permission.VOICE_INTERACTION", null, Context.RECEIVER_EXPORTED);
                                        voiceBroadcastReceiver.mActive = true;
                                        receiverRegistered = true;
                                    }
                                    if (receiverRegistered) {
                                        // A failed cursor feature only logs, and startup
                                        // continues. The shortcut feature is tried only where
                                        // isFireTablet is true, with the same log-only handling.
                                        if (!loganCore4.registerFeature(new CursorPositioningFeature(loganCore4))) {
                                            Log.e("LoganCore", "Could not enable CursorPositioningFeature");
                                        }
                                        int defaultState = AccessibilityShortcutFeature.DEFAULT_STATE;
                                        if (SystemUtils.isFireTablet() && !loganCore4.registerFeature(new AccessibilityShortcutFeature(loganCore4.service, loganCore4))) {
                                            Log.e("LoganCore", "Could not enable DefaultAccessibilityShortcutFeature");
                                        }
                                        // started is set to true only after every earlier step has
                                        // succeeded.
                                        loganCore4.started = true;
                                    } else {
                                        message = "Error initializing feature manager.";
                                        Log.e("LoganCore", message);
                                        loganCore4.shutdown();
                                    }
                                }
                            }
                        } catch (InterruptedException interrupted) {
                            // Restores the thread's interrupt status; the startup steps after the
                            // interrupted wait are skipped.
                            Thread.currentThread().interrupt();
                        }
                    } catch (InterruptedException interrupted) {
                    }
                }
                PreferenceSettings settings = loganAccessibilityService2.components.preferences;
                PackageManager packageManager = loganAccessibilityService2.getPackageManager();
                int versionCode;
                try {
                    try {
                        // Any failure to read the version code, not only a missing package, leaves
                        // versionCode at 0.
                        versionCode = packageManager.getPackageInfo(loganAccessibilityService2.getPackageName(), 0).versionCode;
                    } catch (PackageManager.NameNotFoundException notFound) {
                        Log.e("LoganUpdateHelper", "Package Manager cannot find Logan package.");
                        versionCode = 0;
                    }
                } catch (Throwable failure) {
                    versionCode = 0;
                }
                boolean versionChanged = false;
                // A version code of 0 skips the comparison with the stored version, so
                // versionChanged stays false.
                if (versionCode == 0) {
                    Log.w("LoganUpdateHelper", "Logan APK version code is 0.");
                } else {
                    // Defaulting to the current version makes a missing stored value count as
                    // unchanged. Stored 100 and current 101 give versionChanged true, and the new
                    // version is stored either way.
                    int storedVersion = settings.getInt("app_version", versionCode);
                    settings.putInt("app_version", versionCode);
                    if (storedVersion != versionCode) {
                        versionChanged = true;
                        // After an update the What's New dialog waits for the first touch.
                        loganAccessibilityService2.pendingSetup = true;
                    }
                }
                boolean metricsJobPending = false;
                // The pending-job lookup is only needed when the app version did not change
                if (!versionChanged) {
                    JobScheduler jobScheduler = (JobScheduler) loganAccessibilityService2.getSystemService("jobscheduler");
                    if (jobScheduler != null) {
                        // The loop keeps scanning after a match; the flag only ever goes from
                        // false to true.
                        Iterator<JobInfo> jobs = jobScheduler.getAllPendingJobs().iterator();
                        while (jobs.hasNext()) {
                            if (11857377 == jobs.next().getId()) {
                                metricsJobPending = true;
                            }
                        }
                    }
                }
                // The metrics launch broadcast goes out after an update, or when no job with that
                // id is pending; an unchanged version with the job pending sends nothing.
                if (versionChanged || !metricsJobPending) {
                    Intent intent = new Intent("com.amazon.logan.metrics.LAUNCH_A11Y_METRICS");
                    // setClass makes the broadcast explicit, so it is delivered only to
                    // AppUsageMetricsLauncher.
                    intent.setClass(loganAccessibilityService2, AppUsageMetricsLauncher.class);
                    loganAccessibilityService2.sendBroadcast(intent);
                }
                if (SystemUtils.isFireTVVariant()) {
                    loganCore3.speechManager.verifyTVTouchAudioVolume();
                }
                // conflictState starts at 2 and becomes 1 only when no conflicting service is
                // found or no AccessibilityManager is available.
                int conflictState = 2;
                // Uses the static instance, not this task's service; case 3 clears it to null.
                Context serviceContext = LoganAccessibilityService.instance;
                boolean helperDebug = AccessibilityServiceHelper.DEBUG;
                boolean flagsDebug = BuildUtils.isDevBuild;
                Object accessibilityService = serviceContext.getSystemService("accessibility");
                AccessibilityManager accessibilityManager;
                // instanceof is false for null, so a missing service also takes the no-manager
                // path.
                if (accessibilityService instanceof AccessibilityManager) {
                    accessibilityManager = (AccessibilityManager) accessibilityService;
                } else {
                    accessibilityManager = null;
                }
                if (accessibilityManager != null) {
                    List<AccessibilityServiceInfo> enabledServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
                    HashSet<String> conflictingIds = new HashSet<>();
                    for (AccessibilityServiceInfo info : enabledServices) {
                        String id = info.getId();
                        // Other services that can request touch exploration conflict with this one
                        if (StringConstants.defaultKey.equals(id) || (info.getCapabilities() & AccessibilityServiceInfo.CAPABILITY_CAN_REQUEST_TOUCH_EXPLORATION) == 0) {
                            continue;
                        }
                        conflictingIds.add(id);
                    }
                    // A single other enabled service that has the touch exploration capability and
                    // an id other than defaultKey leaves conflictState at 2. That leads to the
                    // toggle intent below.
                    if (!conflictingIds.isEmpty()) {
                        Log.w("LoganOnOff", "Disabling Voice View because other accessibility services using explore by touch are already enabled: " + Arrays.toString(conflictingIds.toArray()));
                    } else {
                        conflictState = 1;
                    }
                } else {
                    conflictState = 1;
                }
                if (1 == conflictState) {
                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                    // service context, and FLAG_IMMUTABLE keeps the wrapped intent from being
                    // changed by whoever sends the PendingIntent.
                    Intent intent2 = SystemUtils.isFireTV() ? new Intent("com.amazon.logan.settings.TV_CONTROL_PANEL") : new Intent(loganAccessibilityService2, MainPreferenceActivity.class);
                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent activity = PendingIntent.getActivity(loganAccessibilityService2, 0, intent2, PendingIntent.FLAG_IMMUTABLE);
                    int sdkInt = Build.VERSION.SDK_INT;
                    // startForeground with notification id 1 puts the service in the foreground;
                    // case 3 takes it out again with stopForeground(true).
                    loganAccessibilityService2.startForeground(1, NotificationHelper.createServiceNotification("Starting Logan", loganAccessibilityService2.getString(SystemUtils.isFireTV() ? R.string.settings_notification_title_tv : R.string.settings_notification_title), loganAccessibilityService2, activity));
                    String signOnMessage = loganAccessibilityService2.getString(R.string.signon_message);
                    String debugSuffix = "";
                    if (LoganAccessibilityService.debug) {
                        // cachedFlag is filled once from the system feature check and then reused;
                        // the debug suffix is added only when that feature is absent.
                        if (SystemUtils.cachedFlag == null) {
                            SystemUtils.cachedFlag = loganAccessibilityService2.getPackageManager().hasSystemFeature("com.amazon.feature.cloudstreaming");
                        }
                        if (!SystemUtils.cachedFlag) {
                            String versionName = "unknown";
                            try {
                                // Drops everything from the first hyphen on, so a version name
                                // "2.5-rc1" becomes "2.5".
                                versionName = loganAccessibilityService2.getPackageManager().getPackageInfo(loganAccessibilityService2.getPackageName(), 0).versionName.replaceAll("-.*$", "");
                            } catch (PackageManager.NameNotFoundException notFound) {
                                // keep "unknown" as the version name
                            }
                            debugSuffix = " DEBUG " + versionName + " running on API " + sdkInt;
                        }
                    }
                    message = signOnMessage + debugSuffix;
                    Log.i("LoganAccessibilityService", message);
                    // The sign-on message is spoken only when feedback is not disabled and
                    // voiceview_on is true, which defaults to false. The message cannot be
                    // interrupted, and announce(1) plays after it is queued.
                    if (!loganAccessibilityService2.isFeedbackDisabled() && settings.getBoolean("voiceview_on", false)) {
                        Utterance utterance = new Utterance(message);
                        utterance.setInterruptible(false);
                        loganCore3.speechManager.addUtterance(utterance);
                        loganCore3.speechManager.speak();
                        loganCore3.soundAlertPlayer.announce(1);
                    }
                    // A sticky broadcast keeps the last ready state for receivers registered
                    // later; case 3 sends the same action with isReady false.
                    Intent intent3 = new Intent("com.amazon.logan.api.ACTION_ACCESSIBILITY_SERVICE_READY");
                    intent3.putExtra("isReady", true);
                    loganAccessibilityService2.sendStickyBroadcast(intent3);
                } else {
                    message = "Execution conflict, disabling Logan : ".concat(android.support.v7.widget.IntConstants.conflictStateName(conflictState));
                    Log.w("LoganAccessibilityService", message);
                    // The explicit intent asks AccessibilityToggleService, started as a foreground
                    // service, to toggle the service while speaking the conflict message. A null
                    // return means no such service was found.
                    Intent intent4 = new Intent("com.amazon.logan.settings.TOGGLE_ON_OFF", null, loganAccessibilityService2, AccessibilityToggleService.class);
                    intent4.putExtra("com.amazon.logan.SPEAK_SIGNOFF_MESSAGE", true);
                    intent4.putExtra("com.amazon.logan.SIGNOFF_MESSAGE_TEXT", loganAccessibilityService2.getString(R.string.conflict_message));
                    if (loganAccessibilityService2.startForegroundService(intent4) == null) {
                        Log.wtf("LoganAccessibilityService", "Couldn't find service for toggling VoiceView intent");
                    }
                }
                if (SystemUtils.isFireTV()) {
                    Collection supportedTechs = ToggleUtils.supportedTechs;
                    String cachedProfileId = PlatformSettings.cachedProfileId;
                    // The cleanup runs until it has finished once: the preference becomes "true"
                    // after the loops, and any other stored value, null included, runs it again.
                    if (MultiUserA11yProvider.getStringPref(loganAccessibilityService2, "cleared_unhashed_pids") == null || !"true".equals(MultiUserA11yProvider.getStringPref(loganAccessibilityService2, "cleared_unhashed_pids"))) {
                        Iterator techIterator = supportedTechs.iterator();
                        while (techIterator.hasNext()) {
                            String tech = (String) techIterator.next();
                            Iterator pidIterator = PlatformSettings.getPipeSeparatedList(loganAccessibilityService2, tech).iterator();
                            while (pidIterator.hasNext()) {
                                String pid = (String) pidIterator.next();
                                // An entry made of that prefix followed only by letters, digits or
                                // underscores matches and is removed from the tech's list; one
                                // with a further dot or hyphen after the prefix is kept.
                                if (pid.matches("amzn1\\.actor\\.person\\.did\\.\\w+")) {
                                    PlatformSettings.updatePipeList(loganAccessibilityService2, tech, pid, false);
                                }
                            }
                        }
                        MultiUserA11yProvider.putStringPref(loganAccessibilityService2, "cleared_unhashed_pids", "true");
                    }
                }
                ContentResolver contentResolver4 = loganAccessibilityService2.getContentResolver();
                String screenReaderSettingKey = null;
                try {
                    Class<?> settingsClass;
                    try {
                        // The constant is looked up by reflection, first under one class name and
                        // then under the other. Any failure, or a value that is not a String,
                        // leaves the key null, and that null key is still passed on below.
                        settingsClass = Class.forName("com.amazon.android.internal.settings.accessibility.AccessibilitySettings$Secure");
                    } catch (ClassNotFoundException classNotFound) {
                        settingsClass = Class.forName("com.amazon.android.settings.accessibility.AccessibilitySettings$Secure");
                    }
                    Field field = settingsClass.getField("ACCESSIBILITY_SCREEN_READER_ENABLED");
                    field.setAccessible(true);
                    Object value = field.get(null);
                    if (value instanceof String) {
                        screenReaderSettingKey = (String) value;
                    }
                } catch (Exception e) {
                    Log.w("LoganHiddenApiReflector", "Exception caught while retrieving SECURE_SETTING_ACCESSIBILITY_SCREEN_READER_ENABLED: ", e);
                }
                PlatformSettings.writeSecureStringAsync(contentResolver4, screenReaderSettingKey, "1");
                // pushDefaults runs after the core and settings work, even when the core startup
                // was skipped.
                loganCore3.preferences.pushDefaults();
                // The profile update runs only on API 34 and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    ProfileHelper.getInstance().updateProfile(loganAccessibilityService2.components.service, true);
                    return;
                }
                return;
            case 3:
                LoganAccessibilityService loganAccessibilityService4 = this.service;
                boolean debugStopping = LoganAccessibilityService.debug;
                // Ready false is broadcast before the core shuts down, replacing the sticky true
                // sent by case 2.
                Intent intent5 = new Intent("com.amazon.logan.api.ACTION_ACCESSIBILITY_SERVICE_READY");
                intent5.putExtra("isReady", false);
                loganAccessibilityService4.sendStickyBroadcast(intent5);
                LoganCore loganCore5 = loganAccessibilityService4.components;
                // components is null when case 2 never ran, and then shutdown is skipped.
                if (loganCore5 != null) {
                    loganCore5.shutdown();
                }
                // stopForeground(true) also removes the notification posted by case 2.
                loganAccessibilityService4.stopForeground(true);
                LoganAccessibilityService.instance = null;
                BackgroundExecutor backgroundExecutor = loganAccessibilityService4.worker;
                if (backgroundExecutor != null) {
                    // quitSafely lets messages that are already due run before the worker's looper
                    // stops; a null worker is skipped.
                    backgroundExecutor.thread.quitSafely();
                    return;
                }
                return;
            default:
                boolean debugGlobalAction = LoganAccessibilityService.debug;
                // Every taskId other than 0 to 3 ends here; the two ints are passed as they stand.
                this.service.performGlobalActionCompat(4, 1);
                return;
        }
    }
}
