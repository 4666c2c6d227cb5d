/*
 * Receives voice-data download and install status updates as intent extras and applies them to the
 * default Android speech engine of the running accessibility service. Each start command first
 * moves the service to the foreground on newer Android versions. It then checks that the service
 * instance, its components, the speech manager, the engine, the locale, the status and the action
 * are all present, and logs and returns early if any is missing. A DOWNLOAD_STARTED status records
 * its locale on the engine, and later WIFI_NOT_CONNECTED or INSTALL_SUCCEEDED statuses act only
 * when they name that same locale. Every path returns START_STICKY.
 */
package com.amazon.logan.speech;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.R;

import app.speech.AndroidSpeechEngine;
import app.metrics2.SystemMetrics;
import app.dialogs.NotificationHelper;

import java.util.Locale;

public class DownloadVoiceDataService extends Service {

    /**
     * Key of a Locale extra; it is read with a cast, so a value of any other type fails with
     * ClassCastException.
     */
    public static final String LOCALE_FOR_DOWNLOAD_EXTRA = "LOCALE_FOR_DOWNLOAD_EXTRA";
    /**
     * Key of the status string that selects the branch in onStartCommand; a value no case matches
     * changes nothing.
     */
    public static final String DOWNLOAD_STATUS_EXTRA = "DOWNLOAD_STATUS_EXTRA";
    private static final String TAG = "DownloadVoiceDataService";

    @Override
    public final void onCreate() {
    }

    @Override
    @Nullable
    public final IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start commands.
        return null;
    }

    @Override
    public final int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // On Android 14 and later the service enters the foreground with the special-use type and
        // notification id 1, before any of the checks below can return.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Notification notification = NotificationHelper.createServiceNotification(
                    "Updating download status", getString(R.string.download_notification_title), this,
                    null);
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        }

        // The engine is reached through this static instance, and a null instance or missing
        // components end the command with only a log entry.
        LoganAccessibilityService envService = LoganAccessibilityService.instance;
        String message;
        if (intent == null || intent.getExtras() == null || envService == null ||
                envService.components == null || envService.components.speechManager == null) {
            message = "Intent or LoganAccessibilityService or Core are null";
            Log.w(TAG, message);
            return START_STICKY;
        }
        // The default engine is cast to AndroidSpeechEngine, so an engine of another type would
        // throw ClassCastException here.
        AndroidSpeechEngine androidEngine =
                (AndroidSpeechEngine) envService.components.speechManager.getDefaultSpeechEngine();
        if (androidEngine == null) {
            message = "Android Engine is null, stopping service";
            Log.w(TAG, message);
            return START_STICKY;
        }
        Locale locale = (Locale) intent.getExtras().get(LOCALE_FOR_DOWNLOAD_EXTRA);
        String downloadStatus = (String) intent.getExtras().get(DOWNLOAD_STATUS_EXTRA);
        // The action must match exactly, and a matching action is still rejected when either extra
        // is missing.
        if (locale == null || downloadStatus == null ||
                !"com.amazon.devicea11y.action.ACTION_DOWNLOAD_VOICE_DATA".equals(intent.getAction())) {
            message = "locale or status are null or incorrect action provided, stopping service";
            Log.w(TAG, message);
            return START_STICKY;
        }

        switch (downloadStatus) {
            case "DOWNLOAD_STARTED":
                // Remembering the locale is what lets the later WIFI_NOT_CONNECTED and
                // INSTALL_SUCCEEDED statuses recognise their own download.
                androidEngine.downloadLocale = locale;
                androidEngine.awaitDownload();
                break;
            case "DOWNLOAD_FAILED":
                message = "Download failed for locale: " + locale;
                Log.w(TAG, message);
                break;
            case "DOWNLOAD_SUCCEEDED":
                break;
            case "WIFI_NOT_CONNECTED":
                // only react if this locale's download was the one being waited for
                if (locale.equals(androidEngine.downloadLocale)) {
                    message = "The device is in an unavailable language and not connected to Wifi.";
                    Log.w(TAG, message);
                    // The locale is cleared before the fallback, so a repeated status for it is
                    // ignored.
                    androidEngine.downloadLocale = null;
                    Log.w("LoganAndroidEngine",
                            "The device is using a locale with no installed voice and is not connected to Wifi.");
                    androidEngine.fallBackToDefaultVoice();
                }
                break;
            case "LANGUAGE_NOT_AVAILABLE":
                message = "Language is unavailable on TTS.";
                Log.w(TAG, message);
                break;
            case "INSTALL_SUCCEEDED":
                // Install completion for any other locale is ignored.
                if (locale.equals(androidEngine.downloadLocale)) {
                    androidEngine.downloadLocale = null;
                    androidEngine.installed = true;
                    androidEngine.voiceAvailable = true;
                    androidEngine.downloadInProgress = false;
                    // The wait screen is closed by a broadcast limited to the com.amazon.logan
                    // package.
                    Intent closeWaitDialog = new Intent(
                            "com.amazon.logan.action.CLOSE_WAIT_ACTIVITY");
                    closeWaitDialog.setPackage("com.amazon.logan");
                    androidEngine.context.sendBroadcast(closeWaitDialog);


                    // The applied locale keeps the language and country and appends "24" to the
                    // variant; for example, en_US with an empty variant becomes en_US_24.
                    String countryCode = locale.getVariant() + "24";
                    Locale androidLocale =
                            new Locale(locale.getLanguage(), locale.getCountry(), countryCode);

                    androidEngine.applyLocale(androidLocale);

                    SystemMetrics.recordIvonaStatus(true);
                }
                break;
            case "INSTALL_FAILED":
                message = "Install failed for locale: " + locale;
                Log.w(TAG, message);
                break;
        }
        return START_STICKY;
    }
}
