/*
 * Reads and writes string preferences through the content provider at prefsUri, with boolean and
 * int parsing built on getString, and copies keys listed in
 * ReadingSpeedDefaults.defaultPreferences to secure settings through PlatformSettings.
 * registerListener stores the listener, registers PrefsObserver on prefsUri and its descendants,
 * and adds observerRelay to ProfileDatabaseHelper.listeners. On a change, the observer queries the
 * changed URI and posts a BannerTask to the CallbackHandler, whose looper is the one given to the
 * constructor or else the main looper. unregisterListener undoes the registration on that
 * handler's thread; from any other thread it posts a ServiceTask and waits on a latch.
 */
package com.amazon.logan.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.accessibility4.BannerTask;
import app.accessibility6.DatabaseChangeForwarder;
import accessibility.tasks.ReadingSpeedDefaults;
import accessibility.tasks.ServiceTask;
import app.dialogs.BuildUtils;
import app.dialogs.PlatformSettings;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

public final class PreferenceSettings {

    public static final boolean debug = BuildUtils.isDevBuild;

    private static final String TAG = "PreferenceSettings";

    /**
     * Every read, every write and the observer registration use this one provider URI.
     */
    public static final Uri prefsUri = Uri.parse("content://com.amazon.logan.provider.LoganProvider/prefs");

    public static final String trueString = Boolean.TRUE.toString();
    public static final String falseString = Boolean.FALSE.toString();

    @NonNull
    public final Context context;

    /**
     * Set by registerListener and cleared by unregisterListener.
     */
    @Nullable
    public volatile PreferenceListener listener;

    @NonNull
    public final CallbackHandler handler;

    public final class PrefsObserver extends ContentObserver {

        public PrefsObserver() {
            // With no Handler given to ContentObserver, onChange runs on whichever thread delivers
            // the notification, so the work is reposted to handler below.
            super(null);
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        @MainThread
        public final void onChange(boolean selfChange, @Nullable Uri uri) {
            Objects.toString(uri);

            if (null != uri) {
                final String[] projection = {"key", "value"};
                // The URI given by the notification is queried directly, which lets a per-row URI
                // under prefsUri resolve to its single key/value pair.
                try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                    if (null != cursor) {
                        // Only a result of exactly one row is forwarded; zero or several rows drop
                        // the change without logging.
                        if (1 == cursor.getCount()) {
                            String name;
                            String value;

                            cursor.moveToFirst();
                            name = cursor.getString(0);
                            value = cursor.getString(1);
                            // Deliver the change on the handler's thread
                            try {
                                // A failing post is logged and not rethrown, so the notification
                                // thread never sees the exception.
                                handler.post(new BannerTask(handler, name, value, 1));
                            } catch (Exception e) {
                                Log.e(TAG, "Unable to handle preference change with handler", e);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * One observer instance per settings object, so unregisterContentObserver removes the same
     * object that registerListener added.
     */
    @NonNull
    public final PrefsObserver observer = new PrefsObserver();
    /**
     * This relay is what gets added to and removed from ProfileDatabaseHelper.listeners, which
     * calls onDatabaseChanged on each entry when a profile switch changes the database.
     */
    public final DatabaseChangeForwarder observerRelay = new DatabaseChangeForwarder(this);

    public PreferenceSettings(@NonNull final Context context, @Nullable final Looper looper) {
        this.context = context;
        // A null looper falls back to the main looper, which then also decides the thread check in
        // unregisterListener.
        handler = new CallbackHandler(looper == null ? Looper.getMainLooper() : looper);
    }

    public final boolean getBoolean(@NonNull final String key, final boolean defaultValue) {
        boolean value = defaultValue;
        String sValue;

        sValue = getString(key);
        if (null != sValue) {
            // Matching ignores case: "TRUE" gives true and "False" gives false whatever the
            // default, while any other text such as "yes" gives defaultValue.
            value = (trueString.equalsIgnoreCase(sValue) || (!falseString.equalsIgnoreCase(sValue) && defaultValue));
        }

        return value;
    }

    public final int getInt(@NonNull final String key, final int defaultValue) {
        int value = defaultValue;
        String sValue;

        sValue = getString(key);
        if (null != sValue) {
            try {
                // "12" gives 12, while "12.5" or "" throws and the default is kept.
                value = Integer.parseInt(sValue);
            } catch (NumberFormatException e) {
                // Keep the default value
            }
        }

        return value;
    }

    @Nullable
    public final String getString(@NonNull final String key) {
        String value = null;

        try {
            final String[] projection = {"key", "value"};
            final String[] selectionArgs = {key};

            ContentResolver contentResolver = null;
            try {
                // A ContextWrapper without a base context throws here; the method then logs and
                // returns null instead of failing.
                contentResolver = context.getContentResolver();
            } catch (NullPointerException e) {
                Log.w(TAG, "Couldn't retrieve contentResolver because base wasn't set in ContextWrapper");
            }

            if (null != contentResolver) {
                // The value (column 1) is taken only when exactly one row matches the key; a
                // missing key gives null.
                try (Cursor cursor = contentResolver.query(prefsUri, projection, "key=?", selectionArgs, null)) {
                    if (null != cursor) {
                        if (1 == cursor.getCount()) {
                            cursor.moveToFirst();
                            value = cursor.getString(1);
                        }
                    }
                }
            } else
                Log.w(TAG, "Failure getting Preference. No content resolver available.");
        } catch (IllegalStateException e) {
            // Provider failures surface as IllegalStateException; they are logged and the method
            // returns null.
            Log.e(TAG, "Failure getting Preference", e);
        }

        return (value);
    }

    @Nullable
    public final String getStringOrDefault(@NonNull final String key, @Nullable final String defaultValue) {
        String value = getString(key);

        // A stored value, even an empty one, wins; the default applies only when getString
        // returned null.
        return (null != value ? value : defaultValue);
    }

    public final void putBoolean(@NonNull final String key, final boolean value) {
        putString(key, Boolean.toString(value));
    }

    public final void putInt(@NonNull final String key, final int value) {
        putString(key, Integer.toString(value));
    }

    public final void putString(@NonNull final String key, @Nullable final String value) {
        // Mirrored preferences are also written to the secure settings
        if (ReadingSpeedDefaults.defaultPreferences.containsKey(key)) {
            // The secure-settings write is issued before the provider insert and does not depend
            // on whether that insert succeeds.
            PlatformSettings.writeSecureStringAsync(context.getContentResolver(), key, value);
        }

        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("key", key);
            contentValues.put("value", value);

            context.getContentResolver().insert(prefsUri, contentValues);
        } catch (IllegalStateException e) {
            // A failed insert is logged and dropped, so callers get no signal that the value was
            // not stored.
            Log.e(TAG, "Failure in Preference Settings.putString()", e);
        }
    }

    public final void pushDefaults() {
        String key, value;

        final ContentResolver contentResolver = context.getContentResolver();

        // Write each mirrored preference, or its default, to the secure settings
        for (Map.Entry<String, String> entry : ReadingSpeedDefaults.defaultPreferences.entrySet()) {
            key = entry.getKey();
            // A stored value beats the default, so a stored "3" is pushed in place of the default
            // entry.
            value = getStringOrDefault(key, entry.getValue());

            PlatformSettings.writeSecureStringAsync(contentResolver, key, value);
        }
    }

    public final void toggleBoolean(@NonNull final String key, final boolean defaultValue) {
        boolean currentValue;
        String sValue;

        sValue = getString(key);
        currentValue = defaultValue;
        if (null != sValue) {
            // Parsing matches getBoolean: with default false, a stored "maybe" counts as false, so
            // "true" is written.
            currentValue = (trueString.equalsIgnoreCase(sValue) || (!falseString.equalsIgnoreCase(sValue) && defaultValue));
        }

        putBoolean(key, !currentValue);
    }

    @AnyThread
    public final void registerListener(@NonNull final PreferenceListener v) {
        // A second call replaces the previous listener; the warning appears only in dev builds.
        if (debug && null != listener) {
            Log.w(TAG, "Callback already registered");
        }
        listener = v;
        // notifyForDescendants is true so that changes under child URIs of prefsUri also reach
        // onChange.
        context.getContentResolver().registerContentObserver(prefsUri, true, observer);

        // Forward database changes to the listener
        ProfileDatabaseHelper.listeners.add(observerRelay);
    }

    @AnyThread
    public final void unregisterListener() {
        // On the handler's own thread the work is done inline, because posting and waiting there
        // would block the thread that must run the task.
        if (Thread.currentThread() == handler.getLooper().getThread()) {
            context.getContentResolver().unregisterContentObserver(observer);
            listener = null;

            ProfileDatabaseHelper.listeners.remove(observerRelay);
        } else {
            // Run on the handler's thread and wait for it
            try {
                CountDownLatch latch = new CountDownLatch(1);
                handler.post(new ServiceTask(this, latch, 7));
                // The calling thread blocks until the latch passed to the ServiceTask is counted
                // down.
                latch.await();
            } catch (InterruptedException e) {
                // On interruption the interrupt flag is restored and the method returns, possibly
                // before unregistration has run.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Handler bound to the chosen looper; outer gives posted tasks access to the enclosing
     * settings and its listener.
     */
    public final class CallbackHandler extends Handler {

        /** The settings whose listener hears the changes this handler delivers. */
        public final PreferenceSettings outer = PreferenceSettings.this;

        public CallbackHandler(@NonNull final Looper looper) {
            super(looper);
        }
    }

    /**
     * A callback that handles Preference changes.
     */
    public interface PreferenceListener {
        /**
         * Deliver pertinent preference events
         *
         * @param name  the preference name
         * @param value the new preference value
         */
        @WorkerThread
        default void onPreferenceChanged(@NonNull final String name, @Nullable final String value) {
        }

        /**
         * Both callbacks default to no-ops, so a listener overrides only the events it needs.
         */
        @WorkerThread
        default void onDatabaseChanged() {
        }
    }
}
