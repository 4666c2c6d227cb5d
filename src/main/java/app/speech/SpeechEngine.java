package app.speech;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.logan.speech.EngineCallback;
import com.amazon.logan.speech.Voice;

import java.util.Locale;

/**
 * Interface to a TTS engine.
 */
public interface SpeechEngine {

    /**
     * Returns the name of the engine.
     */
    @Nullable
    String getName();

    /**
     * Returns the engine identifier for this engine.
     */
    @Nullable
    String getEngineId();

    /**
     * Returns the voice with the given name.
     */
    Voice getVoice(@NonNull String voiceName);

    /**
     * Returns the current locale used by this engine.
     */
    @Nullable
    Locale getLocale();

    /**
     * Returns the name of the voice the engine speaks with.
     */
    @Nullable
    String getVoiceName();

    /**
     * Requests the TTS to speak the provided speech.
     */
    void speak(int type, @NonNull final CharSequence speech);

    /**
     * Stops the current speech utterance and scrubs the queue.
     */
    void stop();

    /**
     * Set the volume for this engine.
     */
    void setVolume(float value);

    /**
     * Set the speed for the speaking voice in the engine.
     */
    void setSpeechRate(float value);

    /**
     * Set the pitch for the speaking voice in the engine.
     */
    void setPitch(float value);

    /** Sets the callback that should receive any events for all utterances. */
    void setCallback(@Nullable EngineCallback callback);

    /**
     * Resets the current engine.
     */
    void reset();

    /**
     * Shuts down the speech engine to frees up resources.
     */
    void shutdown();

}
