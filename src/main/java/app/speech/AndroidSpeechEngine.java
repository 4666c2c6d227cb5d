package app.speech;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.speech.EngineCallback;
import com.amazon.logan.speech.Voice;
import com.amazon.logan.utils.TVConnectToNetworkActivity;
import com.amazon.logan.utils.VoiceDownloadingActivity;

import accessibility3.LocaleUtils;

import app.dialogs.BuildUtils;
import app.metrics2.SystemMetrics;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

/**
 * Speech engine on Android's {@link TextToSpeech}. Utterance ids are the manager's ids as strings;
 * progress, marks, stops and errors go back to the {@link EngineCallback}.
 */
public final class AndroidSpeechEngine implements SpeechEngine {
    public static boolean debugLogging = BuildUtils.isDevBuild;

    private static final String TAG = "LoganAndroidEngine";

    // How long to wait for the best-voice answer before falling back to Pico.
    private static final long BEST_VOICE_TIMEOUT_MS = 10000L;

    @NonNull
    public final Context context;

    @NonNull
    public final Handler handler = new Handler(Looper.getMainLooper());

    public TextToSpeech tts;

    // Package of the TTS engine in use, or null for the system default.
    @Nullable
    public String enginePackage;

    public boolean ready;
    public boolean usingPico;

    @Nullable
    public EngineCallback callback;

    @Nullable
    public Locale locale;

    // Locale whose voice download is awaited.
    @Nullable
    public Locale downloadLocale;
    public boolean installed;
    public boolean voiceAvailable;
    public boolean downloadInProgress;

    public float pitch;
    public float rate = 1.0F;
    public float volume = 1.0F;

    @Nullable
    public AudioAttributes audioAttributes;

    // Text of each utterance handed to the TTS, by id, so marks can be given as UTF-8 offsets.
    public final HashMap<String, String> texts = new HashMap<>();

    // An utterance sent before the TTS is ready; it is spoken on init.
    public int pendingId;
    @Nullable
    public CharSequence pendingText;

    public final TtsFallbackTask picoFallback = new TtsFallbackTask(this, 0);

    // The orchestrator's answer for the best voice: the Pico fallback is no longer needed.
    public final BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handler.removeCallbacks(picoFallback);
        }
    };

    // New content (voice data) was installed: restart the TTS so it is picked up.
    public final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    // A new voice was made the default for its language: speak that language, with that voice.
    public final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String language = intent.getStringExtra("language_of_new_voice");
            if (language != null) {
                applyLocale(new Locale(language));
            }
        }
    };

    public final UtteranceProgressListener progressListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
            final EngineCallback cb = callback;
            if (cb != null) {
                cb.utteranceStarted(Integer.parseInt(utteranceId));
            }
        }

        @Override
        public void onDone(String utteranceId) {
            completed(utteranceId);
        }

        @Override
        public void onError(String utteranceId) {
            completed(utteranceId);
        }

        @Override
        public void onStop(String utteranceId, boolean interrupted) {
            completed(utteranceId);
        }

        @Override
        public void onRangeStart(String utteranceId, int start, int end, int frame) {
            final EngineCallback cb = callback;
            final String text;
            synchronized (texts) {
                text = texts.get(utteranceId);
            }
            if (cb != null && text != null && end <= text.length()) {
                cb.onMark(Integer.parseInt(utteranceId),
                        text.substring(0, start).getBytes(StandardCharsets.UTF_8).length,
                        text.substring(0, end).getBytes(StandardCharsets.UTF_8).length);
            }
        }
    };

    public AndroidSpeechEngine(@NonNull LoganAccessibilityService service) {
        this.context = service;
        this.locale = LocaleUtils.getCurrentLocale(service);
        context.registerReceiver(eventReceiver, new IntentFilter("com.amazon.logan.SET_TTS_LANGUAGE"),
                Context.RECEIVER_NOT_EXPORTED);
        this.tts = new TextToSpeech(context, new TtsInitListener(this, 0));
    }

    public static void handleInit(AndroidSpeechEngine engine, int status) {
        if (status != TextToSpeech.SUCCESS) {
            Log.e(TAG, "TTS init failed: " + status);
            final EngineCallback cb = engine.callback;
            if (cb != null) {
                cb.speechStopped();
            }
            return;
        }
        final CharSequence pending;
        synchronized (engine) {
            engine.ready = true;
            engine.tts.setOnUtteranceProgressListener(engine.progressListener);
            if (engine.audioAttributes != null) {
                engine.tts.setAudioAttributes(engine.audioAttributes);
            }
            engine.setPitch(engine.pitch);
            engine.setSpeechRate(engine.rate);
            pending = engine.pendingText;
            engine.pendingText = null;
        }
        if (engine.locale != null) {
            engine.applyLocale(engine.locale);
            // No voice for the locale: wait for the best-voice answer, else fall back to Pico.
            if (!engine.voiceAvailable && !engine.usingPico) {
                engine.handler.postDelayed(engine.picoFallback, BEST_VOICE_TIMEOUT_MS);
            }
        }
        if (pending != null) {
            engine.speak(engine.pendingId, pending);
        }
    }

    /** Re-creates the TTS on the given engine package. */
    public synchronized void setEngine(@Nullable String pkg) {
        if (tts != null) {
            tts.shutdown();
        }
        enginePackage = pkg;
        ready = false;
        tts = new TextToSpeech(context, new TtsInitListener(this, 1), pkg);
    }

    public synchronized void setAudioAttributes(@NonNull AudioAttributes attributes) {
        audioAttributes = attributes;
        tts.setAudioAttributes(attributes);
    }

    /** Sets the TTS language; the voice is available when the TTS has it installed. */
    public synchronized void applyLocale(@NonNull Locale newLocale) {
        locale = newLocale;
        if (ready) {
            voiceAvailable = tts.setLanguage(newLocale) >= TextToSpeech.LANG_AVAILABLE;
        }
    }

    /** A voice download started: show the wait screen until it is installed. */
    public void awaitDownload() {
        downloadInProgress = true;
        handler.removeCallbacks(picoFallback);
        SystemMetrics.recordIvonaStatus(false);
        context.startActivity(new Intent(context, VoiceDownloadingActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** No voice and no network: speak with the TTS's default voice and ask for a network. */
    public void fallBackToDefaultVoice() {
        downloadInProgress = false;
        final String displayName = locale != null ? locale.getDisplayName() : null;
        final android.speech.tts.Voice defaultVoice = ready ? tts.getDefaultVoice() : null;
        if (defaultVoice != null) {
            applyLocale(defaultVoice.getLocale());
        }
        // Nothing is downloading any more: the wait prompt closes before the network prompt opens.
        context.sendBroadcast(new Intent("com.amazon.logan.action.CLOSE_WAIT_ACTIVITY").setPackage(context.getPackageName()));
        context.startActivity(new Intent(context, TVConnectToNetworkActivity.class)
                .putExtra("DISPLAY_NAME", displayName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Restarts the TTS on the engine's handler. */
    public void refresh() {
        handler.post(new TtsFallbackTask(this, 1));
    }

    public void completed(String utteranceId) {
        synchronized (texts) {
            texts.remove(utteranceId);
        }
        final EngineCallback cb = callback;
        if (cb != null) {
            cb.utteranceCompleted(Integer.parseInt(utteranceId));
        }
    }

    @Nullable
    @Override
    public String getName() {
        for (TextToSpeech.EngineInfo info : tts.getEngines()) {
            if (info.name.equals(getEngineId())) {
                return info.label;
            }
        }
        return getEngineId();
    }

    @Nullable
    @Override
    public String getEngineId() {
        return enginePackage != null ? enginePackage : tts.getDefaultEngine();
    }

    @Nullable
    @Override
    public String getVoiceName() {
        final android.speech.tts.Voice voice = ready ? tts.getVoice() : null;
        return voice != null ? voice.getName() : null;
    }

    @Override
    public Voice getVoice(@NonNull String voiceName) {
        return new Voice(this, voiceName, null, 0.0F, 1.0F, 1.0F);
    }

    @Nullable
    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    public synchronized void speak(int utteranceId, @NonNull CharSequence speech) {
        if (!ready) {
            pendingId = utteranceId;
            pendingText = speech;
            return;
        }
        final String id = String.valueOf(utteranceId);
        synchronized (texts) {
            texts.put(id, speech.toString());
        }
        final Bundle params = new Bundle();
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);
        if (tts.speak(speech, TextToSpeech.QUEUE_ADD, params, id) != TextToSpeech.SUCCESS) {
            completed(id);
        }
    }

    @Override
    public synchronized void stop() {
        pendingText = null;
        if (ready) {
            tts.stop();
        }
    }

    @Override
    public synchronized void setVolume(float value) {
        volume = value;
    }

    @Override
    public synchronized void setSpeechRate(float value) {
        rate = value;
        tts.setSpeechRate(value);
    }

    /** The pitch is an offset in percent: 0 is the voice's own pitch, 12.5 is 12.5% higher. */
    @Override
    public synchronized void setPitch(float value) {
        pitch = value;
        tts.setPitch(1.0F + value / 100.0F);
    }

    @Override
    public void setCallback(@Nullable EngineCallback callback) {
        this.callback = callback;
    }

    @Override
    public synchronized void reset() {
        // Starts over in the system's language, which a locale change resets speech for.
        locale = LocaleUtils.getCurrentLocale(context);
        setEngine(enginePackage);
    }

    @Override
    public synchronized void shutdown() {
        handler.removeCallbacksAndMessages(null);
        context.unregisterReceiver(eventReceiver);
        tts.shutdown();
        ready = false;
    }
}
