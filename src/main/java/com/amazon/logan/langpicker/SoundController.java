package com.amazon.logan.langpicker;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.logan.R;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The language picker's speech queue. Each {@link SoundItem} is a text spoken by the picker's own
 * text-to-speech or a recorded prompt from the app's assets; items play one after another, and an
 * item's callback runs once it has played to its end. Touch events play the screen reader's
 * earcons.
 */
public final class SoundController implements LangPickSpeechManager.Listener, Handler.Callback {
    private static final String TAG = "LoganSoundController";

    private static final int MSG_PLAY = 0;
    private static final int MSG_STOP = 1;
    private static final int MSG_DONE = 2;

    /**
     * Told about the picker's speech and about the screen reader being turned on.
     */
    public interface SoundListener {
        void onSpeechStarted();

        void onSpeechStopped();

        void onSpeechError();

        void onSpeechRestart();

        void onScreenReaderOn();
    }

    /**
     * Events that play an earcon.
     */
    public enum SoundEvent {
        SelectItem,
        ActivateSelectedItem,
        ScreenReaderOn
    }

    /**
     * One prompt: a text to speak, or the id of a recorded prompt from {@link #load(String)}.
     */
    public static final class SoundItem {
        /**
         * Runs once the item has played to its end.
         */
        public interface SoundItemCallback {
            void onComplete();
        }

        @Nullable
        public Locale locale;
        @Nullable
        public final String text;
        @Nullable
        public final Integer soundId;
        @Nullable
        public SoundItemCallback callback;
        public final long timestamp = SystemClock.uptimeMillis();

        public SoundItem(@Nullable Locale locale, @Nullable String text) {
            this.locale = locale;
            this.text = text;
            this.soundId = null;
        }

        public SoundItem(@Nullable Locale locale, @Nullable Integer soundId) {
            this.locale = locale;
            this.text = null;
            this.soundId = soundId;
        }

        @Override
        @NonNull
        public String toString() {
            return locale + " " + (text != null ? text : "sound " + soundId);
        }
    }

    public final Context context;
    @NonNull
    public final CopyOnWriteArraySet<SoundListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Items waiting to play. Callers lock the controller to change it.
     */
    @NonNull
    public final ArrayDeque<SoundItem> pending = new ArrayDeque<>();
    /**
     * Message 1 stops the item that is playing.
     */
    @NonNull
    public final Handler handler = new Handler(Looper.getMainLooper(), this);
    @NonNull
    public final LangPickSpeechManager speechManager;
    /**
     * Paths of the recorded prompts; a prompt's id is its index plus one.
     */
    @NonNull
    public final ArrayList<String> soundPaths = new ArrayList<>();
    @Nullable
    public final SoundPool earcons;
    public final int[] earconIds = new int[SoundEvent.values().length];
    @Nullable
    public MediaPlayer player;
    @Nullable
    public SoundItem current;

    public SoundController(@NonNull Context context, @NonNull SoundListener listener) {
        this.context = context;
        listeners.add(listener);
        speechManager = new LangPickSpeechManager(context);
        speechManager.listeners.add(this);
        earcons = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY).build()).build();
        earconIds[SoundEvent.SelectItem.ordinal()] = loadEarcon(R.string.sound_path_select_item);
        earconIds[SoundEvent.ActivateSelectedItem.ordinal()] = loadEarcon(R.string.sound_path_activate_selected_item);
        earconIds[SoundEvent.ScreenReaderOn.ordinal()] = loadEarcon(R.string.sound_path_screen_reader_on);
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (manager != null) {
            manager.addTouchExplorationStateChangeListener(enabled -> {
                if (enabled) {
                    for (SoundListener soundListener : listeners) {
                        soundListener.onScreenReaderOn();
                    }
                }
            });
        }
    }

    public int loadEarcon(int pathRes) {
        try (AssetFileDescriptor afd = context.getAssets().openFd(context.getString(pathRes))) {
            return earcons.load(afd, 1);
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Register a recorded prompt.
     *
     * @param path The prompt's path in the app's assets; null gives no prompt.
     * @return The prompt's id, or 0 when there is none.
     */
    public int load(@Nullable String path) {
        if (path == null) {
            return 0;
        }
        soundPaths.add(path);
        return soundPaths.size();
    }

    public boolean isReady() {
        return speechManager.ready;
    }

    public synchronized void enqueue(@NonNull SoundItem item) {
        pending.add(item);
    }

    /**
     * Start playing the queue unless an item is playing already.
     */
    public void play() {
        handler.sendEmptyMessage(MSG_PLAY);
    }

    /**
     * Play the earcon of an event.
     */
    public void dispatch(@NonNull SoundEvent event) {
        int id = earconIds[event.ordinal()];
        if (id != 0) {
            earcons.play(id, 1.0f, 1.0f, 0, 0, 1.0f);
        }
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        switch (msg.what) {
            case MSG_PLAY:
                if (current == null) {
                    playNext();
                }
                return true;
            case MSG_STOP:
                stopCurrent();
                return true;
            case MSG_DONE:
                SoundItem done = current;
                if (done != null && msg.obj == done) {
                    current = null;
                    if (done.callback != null) {
                        done.callback.onComplete();
                    }
                    playNext();
                }
                return true;
            default:
                return false;
        }
    }

    public void playNext() {
        SoundItem item;
        synchronized (this) {
            item = pending.poll();
        }
        if (item == null) {
            for (SoundListener listener : listeners) {
                listener.onSpeechStopped();
            }
            return;
        }
        current = item;
        for (SoundListener listener : listeners) {
            listener.onSpeechStarted();
        }
        if (item.text != null) {
            speechManager.speak(item.text, item.locale != null ? item.locale : Locale.US);
        } else if (item.soundId != null && item.soundId > 0 && item.soundId <= soundPaths.size()) {
            playSound(item);
        } else {
            // Nothing to play: the item counts as played.
            handler.sendMessage(handler.obtainMessage(MSG_DONE, item));
        }
    }

    public void playSound(@NonNull SoundItem item) {
        if (player != null) {
            player.release();
        }
        MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        try (AssetFileDescriptor afd = context.getAssets().openFd(soundPaths.get(item.soundId - 1))) {
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mediaPlayer.setOnCompletionListener(mp -> handler.sendMessage(handler.obtainMessage(MSG_DONE, item)));
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot play " + item, e);
            for (SoundListener listener : listeners) {
                listener.onSpeechError();
            }
            handler.sendMessage(handler.obtainMessage(MSG_DONE, item));
        }
    }

    public void stopCurrent() {
        current = null;
        speechManager.stop();
        MediaPlayer mediaPlayer = player;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            player = null;
        }
    }

    @Override
    public void onEngineReady() {
        for (SoundListener listener : listeners) {
            listener.onSpeechRestart();
        }
    }

    @Override
    public void onQueueDrained() {
        SoundItem item = current;
        if (item != null && item.text != null) {
            handler.sendMessage(handler.obtainMessage(MSG_DONE, item));
        }
    }
}
