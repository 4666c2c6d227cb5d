package com.amazon.logan.langpicker;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.annotation.NonNull;

import app.tts.SpeechInitListener;

import java.util.ArrayDeque;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The language picker's own text-to-speech, used before the screen reader runs. Texts queued
 * before the engine is ready wait in pendingQueue; SpeechInitListener speaks them once it is.
 */
public final class LangPickSpeechManager {
    /**
     * Told when the engine becomes ready and when everything queued has been spoken.
     */
    public interface Listener {
        void onEngineReady();

        void onQueueDrained();
    }

    public final TextToSpeech tts;
    public volatile boolean ready = false;
    @NonNull
    public final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Texts with their locales, waiting for the engine.
     */
    @NonNull
    public final ArrayDeque<Object[]> pendingQueue = new ArrayDeque<>();
    /**
     * Id of the last utterance handed to the engine. Only its end drains the queue; the ends of
     * earlier or stopped utterances are ignored.
     */
    public int lastId = 0;

    public final UtteranceProgressListener utteranceListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
        }

        @Override
        public void onDone(String utteranceId) {
            finished(utteranceId);
        }

        @Override
        public void onError(String utteranceId) {
            finished(utteranceId);
        }
    };

    public LangPickSpeechManager(@NonNull Context context) {
        tts = new TextToSpeech(context, new SpeechInitListener(this));
    }

    /**
     * Speak the text in the locale once the engine is ready.
     */
    public synchronized void speak(@NonNull String text, @NonNull Locale locale) {
        pendingQueue.add(new Object[] {text, locale});
        if (ready) {
            processPending();
        }
    }

    /**
     * Hand every waiting text to the engine.
     */
    public synchronized void processPending() {
        Object[] item;
        while ((item = pendingQueue.poll()) != null) {
            tts.setLanguage((Locale) item[1]);
            tts.speak((String) item[0], TextToSpeech.QUEUE_ADD, new Bundle(), String.valueOf(++lastId));
        }
    }

    /**
     * Drop everything queued and stop speaking.
     */
    public synchronized void stop() {
        pendingQueue.clear();
        lastId++;
        tts.stop();
    }

    public void finished(String utteranceId) {
        boolean drained;
        synchronized (this) {
            drained = String.valueOf(lastId).equals(utteranceId) && pendingQueue.isEmpty();
        }
        if (drained) {
            for (Listener listener : listeners) {
                listener.onQueueDrained();
            }
        }
    }
}
