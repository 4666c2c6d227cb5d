/*
 * Holds one engine's speech settings under a name: a changeable voice model, pitch, rate and
 * volume, guarded by the object lock in their accessors. Equality compares the engine, the model
 * and the three numbers but not the name. The hash uses only the engine and the model, so equal
 * voices always hash alike.
 */
package com.amazon.logan.speech;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.speech.SpeechEngine;

import java.util.Objects;

/**
 * A voice is a speech configuration of a specific {@link SpeechEngine}: its voice model,
 * pitch, rate and volume.
 */
public final class Voice {
    @NonNull
    public final String name;

    /**
     * Voice model to use for the engine.
     */
    @Nullable
    public String voiceName;

    /**
     * These public fields can also be written directly, which skips the lock that the synchronized
     * accessors take.
     */
    public float pitch;
    public float rate;
    public float volume;

    @NonNull
    public final SpeechEngine engine;

    /**
     * The voiceModelURL argument is stored as voiceName.
     */
    public Voice(@NonNull SpeechEngine engine, @NonNull String name, @Nullable String voiceModelURL,
          float pitch, float rate, float volume) {
        this.engine = engine;
        this.name = name;
        this.voiceName = voiceModelURL;
        this.pitch = pitch;
        this.rate = rate;
        this.volume = volume;
    }

    @NonNull
    public SpeechEngine getEngine() {
        return this.engine;
    }

    @NonNull
    public String getName() {
        return this.name;
    }

    public synchronized float getPitch() {
        return this.pitch;
    }

    public synchronized float getRate() {
        return this.rate;
    }

    @Nullable
    public synchronized String getVoiceName() {
        return this.voiceName;
    }

    public synchronized float getVolume() {
        return this.volume;
    }

    /**
     * @see #getPitch
     */
    public synchronized void setPitch(float pitch) {
        this.pitch = pitch;
    }

    /**
     * @see #getRate
     */
    public synchronized void setRate(float rate) {
        this.rate = rate;
    }

    /**
     * Sets the voice model to use.
     *
     * @see #getVoiceName
     */
    public synchronized void setVoiceName(String voiceName) {
        this.voiceName = voiceName;
    }

    /**
     * @see #getVolume
     */
    public synchronized void setVolume(float volume) {
        this.volume = volume;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (!(o instanceof Voice)) return false;
        Voice voice = (Voice) o;
        // Unlike ==, Float.compare treats NaN as equal to NaN and treats 0.0 as different from
        // -0.0.
        return Float.compare(pitch, voice.pitch) == 0 &&
                Float.compare(rate, voice.rate) == 0 &&
                Float.compare(volume, voice.volume) == 0 &&
                Objects.equals(engine, voice.engine) &&
                Objects.equals(voiceName, voice.voiceName);
    }

    @Override
    public int hashCode() {
        // Pitch, rate and volume are left out, which keeps the hash the same for equal objects;
        // setVoiceName changes the hash, so a voice held in a hash-based collection has to keep
        // its model.
        return Objects.hash(engine, voiceName);
    }
}
