/*
 * Plays short sound alerts and speaks fixed announcements for alert reasons, using the SoundPool
 * held in soundPool and the host's SpeechManager. registerSound loads an asset into the pool and
 * maps reasons to its pool id. announce or announceForced then plays the mapped sound, or queues
 * it until onLoadComplete reports it loaded, and for some alerts also stops current speech and
 * speaks a message. soundPool must be assigned before registerSound runs, since loadSound calls it
 * directly.
 */
package app.accessibility3;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.annotation.WorkerThread;

import accessibility.tasks.ReadingSpeedDefaults;
import app.dialogs.BuildUtils;
import com.amazon.logan.R;
import com.amazon.logan.speech.SpeechManager;
import com.amazon.logan.speech.Utterance;

import java.io.IOException;

public final class SoundAlertPlayer implements SoundPool.OnLoadCompleteListener {

    public static final boolean DEBUG = BuildUtils.isDevBuild;

    /**
     * The alert volume is a fraction of full volume: the default percentage divided by 100, so a
     * default of 50 gives 0.5.
     */
    public static float volume = ((float) ReadingSpeedDefaults.soundVolumeDefault) * 1 / 100;
    /** For each alert: maps the alert to its pool sound id. */
    @NonNull
    public final SparseIntArray soundIds = new SparseIntArray();
    /** Pool sound ids that have finished loading. */
    @NonNull
    public final SparseArray<Boolean> loaded = new SparseArray<>();
    /** Pool sound ids to play once they have loaded. */
    @NonNull
    public final SparseArray<Boolean> playWhenLoaded = new SparseArray<>();
    /** The sound pool. */
    @Nullable
    public volatile SoundPool soundPool;
    public int progressSoundId;
    /**
     * When true, announce does nothing, and only announceForced with force true gets through.
     */
    public volatile boolean suppressed;
    /** Set once Alexa has spoken while the service runs. */
    public volatile boolean alexaHasSpoken;
    @NonNull
    public final LoganCore host;

    @WorkerThread
    public SoundAlertPlayer(@NonNull final LoganCore host) {
        this.host = host;
    }

    @AnyThread
    public synchronized void announce(@NonNull final int reason) {
        announceForced(reason, false);
    }

    @AnyThread
    public synchronized boolean announceForced(@NonNull final int reason, boolean force) {
        boolean handled = false;
        if (!force) {
            if (suppressed) {
                return handled;
            }
        }
        if (DEBUG) {
            if ((SystemPropertyConfig.getSpeechLogLevel() & 2) != 0) {
                Throwable stack = new Throwable("alert stack trace");
                String log = Log.getStackTraceString(stack);
            }
            android.support.v7.widget.IntConstants.soundReasonName(reason);
            SystemClock.uptimeMillis();
        }
        // Reason 0 is rejected, since alert = reason - 1 would be -1.
        if (reason == 0) {
            throw new NullPointerException();
        }
        // Example: reason 3 gives alert 2, which looks up soundIds key 2 and, in the switch below,
        // speaks the device-unlocked text.
        final int alert = reason - 1;
        int soundResId = soundIds.get(alert, -1);

        SpeechManager speechManager = host.speechManager;
        // Play a sound alert if one is registered for this alert.
        if (this.soundPool != null && soundResId != -1) {
            // A loaded sound plays at once at normal rate, while an unloaded one is flagged in
            // playWhenLoaded so onLoadComplete plays it; either path counts as handled.
            if (loaded.get(soundResId, false)) {
                playSound(soundResId, 1.0f);
                final DurationTracker cuedUtterance = host.lastKeyTimestamp;
                boolean captured;
                // A key timestamp whose startTime is not -1 is running; it is checked under its
                // own lock and then stopped once the alert sound has started.
                synchronized(cuedUtterance) {
                    captured = (cuedUtterance.startTime != -1L);
                }
                if (captured) {
                    cuedUtterance.stop();
                }
            } else {
                playWhenLoaded.put(soundResId, true);
            }
            handled = true;
        }
        switch (alert) {
            case 1:
            case 22:
                // The utterance listener updates the mute state once speech starts.
                speechManager.stop();
                // Alert 22 comes from reason 23 and speaks the screen-off text, while alert 1
                // (reason 2) speaks device-locked; only this utterance carries UtteranceCallback.
                @StringRes int unlockTextResId = (reason == 23)
                                ? R.string.screen_off : R.string.device_locked;
                Utterance utterance = new Utterance(host.service.getString(unlockTextResId));
                utterance.setListener(new UtteranceCallback(this));
                speechManager.addUtterance(utterance);
                speechManager.speak();
                return true;
            case 2:
                speechManager.stop();
                Utterance unlocked = new Utterance(host.service.getString(R.string.device_unlocked));
                // Marked non-interruptible, as is the spoken time below.
                unlocked.setInterruptible(false);
                speechManager.addUtterance(unlocked);
                speechManager.speak();
                return true;
            case 23:
                speechManager.stop();
                speechManager.addUtterance(new Utterance(host.service.getString(R.string.privacy_mode_on)));
                speechManager.speak();
                return true;
            case 24:
                speechManager.stop();
                speechManager.addUtterance(new Utterance(host.service.getString(R.string.privacy_mode_off)));
                speechManager.speak();
                return true;
            case 21:
                // Speaks the current time, in 24-hour form when the user's setting asks for it.
                boolean in24HourFormat = DateFormat.is24HourFormat(host.service);
                int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_CAP_NOON
                                | DateUtils.FORMAT_CAP_MIDNIGHT;
                if (in24HourFormat) {
                    flags |= DateUtils.FORMAT_24HOUR;
                }
                String when = DateUtils.formatDateTime(host.service, System.currentTimeMillis(), flags);
                Utterance text = new Utterance(when);
                text.setInterruptible(false);
                speechManager.addUtterance(text);
                speechManager.speak();
                return true;
            default:
                break;
        }
        return handled;
    }

    /**
     * Returns false and maps no reason when the asset fails to load; otherwise every given reason,
     * passed through IntEnums.ordinal, maps to the same pool sound id.
     */
    @WorkerThread
    public boolean registerSound(@StringRes int resourceString,
                                  @NonNull int... reasons) {
        final String soundName = host.service.getString(resourceString);
        final int resource = loadSound(soundName);
        if (resource == -1)
            return false;
        for (int reason : reasons) { soundIds.put(amazon.fluid.widget.IntEnums.ordinal(reason), resource); }
        return true;
    }

    @WorkerThread
    public int loadSound(@NonNull String sound) {
        int poolResource;
        // try-with-resources closes the descriptor after the pool has loaded from it, and an
        // IOException yields -1.
        try (AssetFileDescriptor afd = host.service.getAssets().openFd(sound)) {
            poolResource = soundPool.load(afd, 0);
        } catch (IOException e) {
            poolResource = -1;
        }
        return poolResource;
    }

    public void playSound(int soundResId, float rate) {
        // Left and right volumes scaled by the alert volume.
        float ftr = Math.min(1.0f, 1.0f) * 1.0f * volume;
        float ful = Math.min(1.0f, 1.0f) * 1.0f * volume;
        final int priority = 0;
        final int loop = 0;
        // Both channels get the same volume, and priority 0 with loop 0 plays the sound once.
        soundPool.play(soundResId, ftr, ful, priority, loop, rate);
    }

    @Override
    @WorkerThread
    public synchronized void onLoadComplete(SoundPool soundPool, int poolResource, int result) {
        // The sound is recorded as loaded before the queue is checked, so a later announce plays
        // it directly.
        loaded.put(poolResource, true);
        // When the sound was requested before loading completed, play it now.
        if (this.soundPool != null) {
            boolean play = playWhenLoaded.get(poolResource, false);
            if (play) {
                playSound(poolResource, 1.0f);
                // The queue flag is cleared after playing, so a queued request is honored once.
                playWhenLoaded.put(poolResource, false);
            }
        }
    }

}
