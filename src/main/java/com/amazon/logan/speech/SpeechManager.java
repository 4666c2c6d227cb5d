package com.amazon.logan.speech;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.AnyThread;
import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.R;
import com.amazon.logan.provider.PreferenceSettings;

import app.accessibility3.DurationTracker;
import app.accessibility3.LoganCore;
import app.accessibility3.SystemPropertyConfig;

import accessibility3.LocaleUtils;

import accessibility.tasks.ReadingSpeedDefaults;

import app.speech.SpeechEngine;

import app.dialogs.BuildUtils;
import app.dialogs.Deadline;
import app.dialogs.JapaneseHelper;
import app.dialogs.SystemUtils;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

/*
  Responsible for speech related functionality in Logan, including:
    . Interfacing with the speech engine
    . Managing the current queue of utterances
    . Audio focus management and speech started/stopped broadcasts
*/

public class SpeechManager implements
    EngineCallback,
    AudioManager.OnAudioFocusChangeListener,
    Handler.Callback {
  public static final boolean debugLogging = BuildUtils.isDevBuild;

  public static final String DEFAULT_ENGINE_NAME = "default";
  public static final String DEFAULT_VOICE_NAME = "default";

  /**
   * Defines the available speech playback states.
   */
  public enum PlaybackState2 {
    Mute,      // Muted, not playing any text
    Idle,      // Not yet playing any text, but not muted
    Pending,   // About to start playing text
    Speaking,  // TTS active
    Paused     // TTS is paused with utterances queued
  }

  // Listener for observing speech state changes.
  @FunctionalInterface
  public interface StateListener {
    // Notifies clients when the speech state changes.
    void onStateChanged(@NonNull PlaybackState2 state);
  }

  public interface SentUtteranceListener {
  }

  // The LoganCore instance.
  @NonNull
  public final LoganCore owner;

  // The LoganAccessibilityService instance.
  @NonNull
  public final LoganAccessibilityService accessibilityService;

  // Shared audio manager service instance.
  @NonNull
  public final AudioManager audioManager;

  /**
   * Messages: 0 break end, 1 started, 2 engine completion, 3 mute, 4 delayed focus release.
   */
  @NonNull
  public final Handler handler;

  public final long threadId;

  /**
   * Tracks the source of the active speech priority, such that Utterances can be filtered.
   */
  @NonNull
  public final SpeechPriorityGate activeSourceGuard;

  // How long to wait after speech stops before abandoning audio focus.
  public static final long stopBroadcastDelayMillis = TimeUnit.SECONDS.toMillis(2);

  public PunctuationProcessor punctuationProcessor;

  /**
   * Processes speech lists and filters any consecutively repeated phrases.
   */
  @Nullable
  public RepeatFilterProcessor repeatFilter;

  // The mapping of named speech engines in play.
  @NonNull
  public final HashMap<String, SpeechEngine> engines = new HashMap<>();

  // The mapping of named voices in play.
  @NonNull
  public final HashMap<String, Voice> voices = new HashMap<>();

  // The engine used in the most recent utterance.
  public SpeechEngine engine;

  // The voice most recently playing.
  @Nullable
  public Voice currentVoice;

  // The utterance most recently played.
  @Nullable
  public Utterance currentUtterance;

  /**
   * Tracks whether we currently /we want/ to have audio focus
   */
  public boolean audioFocusHeld;

  /**
   * Tracks whether our STOP event hasn't yet been sent
   */
  public boolean stoppedBroadcastPending;

  @GuardedBy("utteranceQueue")
  @NonNull
  public final LinkedList<Utterance> utteranceQueue = new LinkedList();

  /**
   * Utterances handed to the engine whose completion has not yet been processed.
   */
  @NonNull
  public final LinkedList<Utterance> sentUtterances = new LinkedList<Utterance>();

  /**
   * Copy-on-write, so processors can be added or removed while speakNextUtterance iterates.
   */
  @NonNull
  public final CopyOnWriteArrayList<Utterance.UtteranceConsumer> utteranceProcessors =
      new CopyOnWriteArrayList<Utterance.UtteranceConsumer>();

  @NonNull
  public final CopyOnWriteArraySet<StateListener> stateListeners = new CopyOnWriteArraySet();

  // The amount of time in ms to wait in the pending state before
  // resetting the manager to idle.
  public static final long pendingTimeoutMillis = TimeUnit.SECONDS.toMillis(30);

  // The current playback state.
  public PlaybackState2 state = PlaybackState2.Idle;

  // Flag indicating Alexa is speaking.
  public boolean alexaSpeaking;

  @WorkerThread
  public SpeechManager(@NonNull LoganCore owner) {
    this.owner = owner;
    this.accessibilityService = owner.service;
    this.audioManager = (AudioManager) accessibilityService.getSystemService(Context.AUDIO_SERVICE);
    // Handler(Callback) binds to the calling thread's Looper, so construction needs a thread with
    // a Looper. threadId records that thread for the cross-thread checks.
    this.handler = new Handler(this);
    this.threadId = Thread.currentThread().getId();
    this.activeSourceGuard = new SpeechPriorityGate(new Handler(Looper.myLooper()));
  }

  /**
   * The listener is read under the utterance lock and invoked outside it. Flag bit 4 selects
   * onStopped, otherwise onFinished.
   */
  public static void notifyUtteranceDone(@NonNull Utterance utterance) {
    final boolean endUtterance;
    synchronized (utterance) {
      endUtterance = (utterance.flags & 4) > 0;
    }
    if (endUtterance) {
      final Utterance.Listener listener;
      synchronized (utterance) {
        listener = utterance.listener;
      }
      if (listener != null) {
        utterance.getText().toString();
        listener.onStopped();
      }
    } else {
      final Utterance.Listener listener;
      synchronized (utterance) {
        listener = utterance.listener;
      }
      if (listener != null) {
        utterance.getText().toString();
        listener.onFinished();
      }
    }
  }

  /**
   * Checks if the timer for getting out of pending state has elapsed, and resets
   * the class to idle in that case.
   */
  public final synchronized void checkPendingTimeout() {
    // Pending ends only when the engine reports a start. This covers an engine that never calls
    // back: enqueued at uptime 10000, a check at 40001 is 30001 ms later and resets to Idle.
    if (state == PlaybackState2.Pending && null != currentUtterance) {
      final long now = SystemClock.uptimeMillis();
      final Utterance utterance = currentUtterance;
      final long enqueueTime;
      synchronized (utterance) {
        enqueueTime = utterance.enqueueTime;
      }
      // Is time exceeded?
      if (now - enqueueTime > pendingTimeoutMillis) {
        Log.e("LoganSpeechManager", "In pending state too long-- resetting manager.");
        // Leaving Pending for Idle also sends the stop broadcast and schedules the focus release.
        setState(PlaybackState2.Idle);
      }
    }
  }

  /**
   * Registers a listener for speech state changes.
   * Example pattern:
   * SpeechManager.StateListener listener =
   * playbackState -> {
   * mState = playbackState;
   * speechCompleted.countDown();
   * };
   */
  @AnyThread
  public synchronized void addStateChangedCallback(SpeechManager.StateListener listener) {
    stateListeners.add(listener);
  }

  /**
   * Adds a phrase to the speech queue using the default voice.
   * @param text the text to add
   */
  @AnyThread
  public void addText(@Nullable CharSequence text) {
    addText(text, DEFAULT_VOICE_NAME);
  }

  /**
   * Adds a phrase to the speech queue using the default voice, and registers a callback
   * to be notified when its processing is complete.
   * @param text the text to add
   * @param listener optional callback to be notifed when utterance is done
   */
  @AnyThread
  public void addText(@Nullable CharSequence text, Utterance.Listener listener) {
    addText(text, DEFAULT_VOICE_NAME, listener);
  }

  /**
   * Adds a phrase to the speech queue.
   * @param text the text to add
   * @param voiceName the voice to use when speaking the text
   */
  @AnyThread
  public void addText(@Nullable CharSequence text, String voiceName) {
    addText(text, voiceName, null);
  }

  /**
   * Adds a phrase to the speech queue, and registers a callback to be notified when its
   * processing is complete.
   * @param text the text to add
   * @param voiceName the voice to use when speaking the text
   * @param listener optional callback to be notifed when utterance is done
   */
  @AnyThread
  public void addText(@Nullable CharSequence text, String voiceName,
      @Nullable Utterance.Listener listener) {
    Utterance utterance = new Utterance(text);
    final Voice v = voices.get(voiceName);
    synchronized (utterance) {
      utterance.voice = v;
    }
    utterance.setListener(listener);
    addUtterance(utterance);
  }

  /**
   * Adds an utterance to the beginning of the speech queue. The current utterance is
   * removed from the queue first.
   * @param utterance the utterance to speak
   */
  @AnyThread
  public synchronized void addToFrontOfSpeechQueue(@Nullable Utterance utterance) {
    if (null != utterance) {
      final Voice voice;
      synchronized (utterance) {
        voice = utterance.voice;
      }
      if (null == voice) {
        final Voice defaultVoice = voices.get(DEFAULT_VOICE_NAME);
        synchronized (utterance) {
          utterance.voice = defaultVoice;
        }
      }

      // Removing the current utterance first means a requeued current utterance ends up at the
      // head exactly once.
      utteranceQueue.remove(currentUtterance);
      utteranceQueue.addFirst(utterance);
    }
  }

  /**
   * Adds an utterance to the speech queue. This utterance will be spoken after any
   * other pending utterances, and call the listener (if one was provided) when its
   * processing is complete.
   * @param utterance the utterance to speak
   */
  @AnyThread
  public synchronized void addUtterance(Utterance utterance) {
    addUtterance(utterance, true);
  }

  /**
   * Adds an utterance to the speech queue. This utterance will be spoken after any other
   * pending utterances, and call the listener (if one was provided) when its processing
   * is complete.
   * @param utterance the utterance to speak
   * @param useCustomCapitalization whether to use the custom "letter by letter
   *     capitalization mode" for capitalized letters.
   */
  @AnyThread
  public synchronized void addUtterance(@Nullable Utterance utterance,
      boolean useCustomCapitalization) {

    if (null == utterance) {
      if (debugLogging) {
        Log.getStackTraceString(new Throwable("addUtterance Stack Trace"));
      }
      return;
    }

    // While muted, utterances are dropped without queueing and their listeners are never called.
    if (state == PlaybackState2.Mute) {
      if (debugLogging) {
        String.format("addUtterance %1$d while muted", utterance.id);
      }
      return;
    }

    final Utterance.Source source;
    synchronized (utterance) {
      source = utterance.source;
    }
    if (!activeSourceGuard.isAllowed(source)) {
      return;
    }

    if (debugLogging) {
      if ((SystemPropertyConfig.getSpeechLogLevel() & 2) != 0) {
        Throwable trace = new Throwable(
            "Stack Trace for #" + utterance.id, utterance.creationTrace);
      }
      if ((SystemPropertyConfig.getSpeechLogLevel() & 1) != 0) {
        if (utterance.getType() != 4) {
          Objects.toString(utterance.getText());
        }
        long currentTime = SystemClock.uptimeMillis();
      }
    }

    // The character is queued before any spoken name, so it plays first, then a 500 ms break, then
    // the name.
    utteranceQueue.add(utterance);

    final CharSequence sequence = utterance.getText();
    final String str = sequence != null ? utterance.getText().toString() : null;
    final boolean isDone;
    synchronized (utterance) {
      isDone = (utterance.flags & 8) != 0;
    }
    // codePointCount treats a surrogate pair as one character. Text flagged with bit 8 never gets
    // a letter name or kana reading.
    if (!isDone && null != str && str.codePointCount(0, str.length()) == 1) {
      final int codeValue = str.codePointAt(0);
      if (Character.isAlphabetic(codeValue) && useCustomCapitalization) {
        // Needs init() to have set punctuationProcessor.
        final PunctuationProcessor processor = punctuationProcessor;
        final String modifiedText;
        if (processor.hasEnglishVoice) {
          modifiedText = processor.phoneticMap.get(new String(Character.toChars(codeValue)));
        } else {
          modifiedText = null;
        }
        if (modifiedText != null) {
          utteranceQueue.add(Utterance.pause(500L));
          addText(modifiedText);
        }
      }

      // Only the language is compared, so any Japanese-language locale matches. A character may
      // get both a letter name and a kana reading.
      if (LocaleUtils.getCurrentLocale(this.accessibilityService).getLanguage().equals(Locale.JAPAN.getLanguage())) {
        String japaneseKanaWord = null;
        final HashMap kanjiMap = JapaneseHelper.kanjiMap;
        if (null != kanjiMap) {
          // The map is keyed by the code point boxed as an Integer.
          japaneseKanaWord = (String) kanjiMap.get(codeValue);
        }

        if (null != japaneseKanaWord) {
          utteranceQueue.add(Utterance.pause(500L));
          addText(japaneseKanaWord);
        }
      }
    }
  }

  /**
   * Adds a processor that will be given every utterance right before
   * it is spoken.
   * @param processor a lambda or class that implements UtteranceConsumer.
   */
  @AnyThread
  public void addUtteranceProcessor(@NonNull Utterance.UtteranceConsumer processor) {
    utteranceProcessors.add(processor);
  }

  /**
   * Adjusts the strength of the speech volume.
   * @param direction direction to adjust the volume;
   *     one of ADJUST_RAISE, ADJUST_LOWER, and ADJUST_SAME
   */
  @AnyThread
  public synchronized void adjustAudioVolume(int direction) {
    int flags = 0;
    // When silent, FLAG_PLAY_SOUND plays a tone so the new level is audible.
    if (!isSpeaking()) {
      flags = AudioManager.FLAG_PLAY_SOUND;
    }

    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, flags);
  }

  public final synchronized void applyMute(boolean enabled) {
    // Acts only on a real change. Unmuting always goes to Idle, even with utterances queued.
    if (state != PlaybackState2.Mute && enabled) {
      setState(PlaybackState2.Mute);
      stop();
    } else if (state == PlaybackState2.Mute && !enabled) {
      setState(PlaybackState2.Idle);
    }
  }

  @WorkerThread
  public final void handleUtteranceCompleted(int utteranceId) {
    if (null != this.currentUtterance && this.currentUtterance.id == utteranceId) {
      final Utterance completed = this.currentUtterance;
      final boolean resumable;
      synchronized (completed) {
        resumable = (completed.flags & 0x10) > 0;
      }
      // Flag 0x10 marks a paused utterance. Its unspoken remainder goes back to the head of the
      // queue instead of completing, and no listener is notified.
      if (resumable) {
        // Requeue the unspoken remainder of the paused utterance.
        if (null == this.currentUtterance) {
          Log.w("LoganSpeechManager", " setResumeTextForCurrentUtterance can't process a null utterance");
        } else {
          this.currentUtterance.setResumable(false);
          final int position = this.currentUtterance.queuePosition;
          // -1 means no mark arrived since the text was last set, so the whole text is requeued.
          if (position != -1) {
            final CharSequence text = this.currentUtterance.getText();
            if (text != null) {
              // queuePosition is read as a UTF-8 byte offset into the text, so the remainder is
              // cut from the encoded bytes. For example, "héllo world" at position 7 leaves
              // "world", since é takes two bytes.
              final byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
              if (position < bytes.length) {
                final byte[] remainingBytes = Arrays.copyOfRange(bytes, position, bytes.length);
                final String remainingText = new String(remainingBytes, StandardCharsets.UTF_8);
                this.currentUtterance.setText(remainingText);
              }
            }
          }
          addToFrontOfSpeechQueue(this.currentUtterance);
        }
        return;
      }
    }

    if (null != this.currentUtterance) {
      final Utterance current = this.currentUtterance;
      final boolean resumable;
      synchronized (current) {
        resumable = (current.flags & 0x10) > 0;
      }
      if (!resumable) {
        if (current.id == utteranceId) {
          this.sentUtterances.remove(current);
          final Utterance currentUtterance = this.currentUtterance;
          this.currentUtterance = null;
          notifyUtteranceDone(currentUtterance);
        } else {
          if (debugLogging) {
            Log.e("LoganSpeechManager",
                String.format("Completed utterance not current utterance: %1$d != %2$d",
                    utteranceId, this.currentUtterance.id));
          }

          // An id mismatch means the engine and the manager disagree. Every sent utterance except
          // the current one is notified and dropped, and the queue is not advanced.
          final LinkedList<Utterance> toRemove = new LinkedList<Utterance>();
          for (Utterance u : this.sentUtterances) {
            if (u.id != this.currentUtterance.id) {
              toRemove.add(u);
            }
          }

          if (!toRemove.isEmpty()) {
            if (debugLogging) {
              final int size = toRemove.size();
              String.format("Removed %d utterances", size);
            }

            for (final Utterance u2 : toRemove) {
              notifyUtteranceDone(u2);
            }

            this.sentUtterances.removeAll(toRemove);
          }

          if (this.state != PlaybackState2.Mute) {
            this.setState(PlaybackState2.Idle);
          }

          return;
        }
      }
    }

    // Only the Speaking state advances the queue. Pending, Paused, Idle and Mute leave queued
    // utterances waiting for the next speak().
    if (this.state == PlaybackState2.Speaking) {
      speakNextUtterance();
    }
  }

  /**
   * Note: this unloads only the current utterence from the engine, not the list of pending
   * utterances.
   */
  @AnyThread
  public synchronized void clearCurrentVoice() {
    currentVoice = null;
  }

  /**
   * Create a new voice of the specified engine using the provided name as its id
   * @param name name of this voice. Utterances can then specify this voice by name
   * @return the voice (or existing voice, if one already exists from the default engine)
   */
  @AnyThread
  public Voice createVoice(@NonNull String name) {
    return createVoice(name, engines.get(DEFAULT_ENGINE_NAME));
  }

  /**
   * Create a new voice of the specified engine using the provided name as its id.
   * @param name name of this voice.
   *     Utterances can then specify this voice by name
   * @param engine the engine to be used when this voice is active.
   * @return the voice (or existing voice, if one already exists with the given name)
   */
  @AnyThread
  public synchronized Voice createVoice(@NonNull String name, @NonNull SpeechEngine engine) {
    // An existing voice is returned unchanged and the engine argument ignored. If getVoice returns
    // null, nothing is stored.
    return voices.computeIfAbsent(name, key -> engine.getVoice(key));
  }

  @WorkerThread
  public final void handleUtteranceStarted() {
    if (state != PlaybackState2.Speaking) {
      if (state != PlaybackState2.Mute) {
        setState(PlaybackState2.Speaking);
      }
      // A tracker with startTime -1 is not running.
      final DurationTracker tracker = owner.lastTouchTimestamp;
      if (null != tracker) {
        final boolean running;
        synchronized (tracker) {
          running = tracker.startTime != -1L;
        }
        if (running) {
          tracker.stop();
        }
      }
    }
  }

  @AnyThread
  public synchronized void disableRepeatFilter() {
    if (null != this.repeatFilter) {
      removeUtteranceProcessor(this.repeatFilter);
      this.repeatFilter = null;
    }
  }

  @AnyThread
  public void dump(FileDescriptor fd, @NonNull PrintWriter writer, String[] args) {
    writer.println("");
    writer.println("");
    writer.println("=== Logan SpeechManager Info ===");
    writer.printf("   state: %s%n", state.name());
  }

  @AnyThread
  public synchronized void enableRepeatFilter() {
    // Idempotent; the same filter is never registered twice.
    if (null != this.repeatFilter) {
      return;
    }

    this.repeatFilter = new RepeatFilterProcessor(this);
    addUtteranceProcessor(this.repeatFilter);
  }

  /**
   * Unloads the current utterance and gets set up to load the next.
   */
  public final synchronized void speakNextUtterance() {
    if (utteranceQueue.isEmpty()) {
      setState(PlaybackState2.Idle);
      return;
    }

    this.currentUtterance = utteranceQueue.remove(0);
    this.currentUtterance.setIsEndUtterance(false);
    this.currentUtterance.setResumable(false);

    // Cases 0 and 2 run the utterance processors, case 3 is a timed break, and other values send
    // the text as is.
    int type = amazon.fluid.widget.IntEnums.ordinal(this.currentUtterance.getType());
    switch (type) {
    case 0:
      for (final Utterance.UtteranceConsumer processor : this.utteranceProcessors) {
        processor.onUtterance(this.currentUtterance);
      }
      break;
    case 2:
      for (final Utterance.UtteranceConsumer processor : this.utteranceProcessors) {
        processor.onUtterance(this.currentUtterance);
      }
      // Processors run before the link wrapper, so the format string receives already processed
      // text.
      String linkStr = String.format(this.accessibilityService.getString(R.string.speak_link), this.currentUtterance.getText());
      this.currentUtterance.setText(linkStr);
      break;
    case 3:
      this.setState(PlaybackState2.Speaking);
      final Utterance pause = this.currentUtterance;
      final long delayMs;
      synchronized (pause) {
        delayMs = pause.durationMs;
      }
      // Use the utterance completion handler to end the break
      final Message message = this.handler.obtainMessage(0);
      message.arg1 = this.currentUtterance.id;
      this.handler.sendMessageDelayed(message, delayMs);
      return;
    default:
      break;
    }

    // Empty text is started and completed synchronously so listeners still fire and the queue
    // advances. Consecutive empty utterances nest these calls.
    if (TextUtils.isEmpty(this.currentUtterance.getText())) {
      this.handleUtteranceStarted();
      this.handleUtteranceCompleted(this.currentUtterance.id);
      return;
    }

    final Utterance next = this.currentUtterance;
    Voice voice;
    synchronized (next) {
      voice = next.voice;
    }
    if (null == voice) {
      voice = this.voices.get("default");
    }

    // Engine parameters are pushed only when the voice changes. Setting currentVoice to null
    // forces a re-push with the latest rate and volume.
    if (!Objects.equals(voice, this.currentVoice)) {
      this.engine = voice.getEngine();
      this.engine.setPitch(voice.getPitch());
      this.engine.setSpeechRate(voice.getRate());
      this.engine.setVolume(voice.getVolume());
      this.currentVoice = voice;
    }

    this.setState(PlaybackState2.Pending);
    if (debugLogging) {
      Log.i("LoganSpeechManager",
          "sendUtteranceToEngine id=" + this.currentUtterance.id + " text=|"
              + this.currentUtterance.getText() + "| uptime=" + SystemClock.uptimeMillis());
    }

    final Utterance sent = this.currentUtterance;
    // This stamp is what checkPendingTimeout measures against.
    final long enqueueTime = SystemClock.uptimeMillis();
    synchronized (sent) {
      sent.enqueueTime = enqueueTime;
    }
    // Kept until the engine reports completion; read by the mismatch cleanup in
    // handleUtteranceCompleted.
    this.sentUtterances.add(this.currentUtterance);
    this.engine.speak(this.currentUtterance.id, this.currentUtterance.getText());
  }

  public final void setState(@NonNull PlaybackState2 newState) {
    if (debugLogging) {
      Objects.toString(newState);
      if (this.state == newState) {
        String string = String.format("Transition to same state %1$s", newState);
        Log.getStackTraceString(new Throwable(string));
      }
    }

    Intent broadcast = null;
    // Broadcasts go out only when crossing between quiet (Idle/Mute) and active (Pending/Speaking)
    // states. Moves to or from Paused send nothing.
    if (this.state == PlaybackState2.Idle || this.state == PlaybackState2.Mute) {
      if (newState == PlaybackState2.Speaking || newState == PlaybackState2.Pending) {
        this.stoppedBroadcastPending = true;
        broadcast = new Intent("com.amazon.logan.api.ACTION_SPEECH_STARTED");
        // Cancels a scheduled focus release, so speech restarting within the 2 s window keeps the
        // focus it already holds.
        this.handler.removeMessages(4);
        // Acquire audio focus now if it is not already held
        if (!this.audioFocusHeld) {
          final boolean alexaMode = this.isAlexaSpeaking();
          // A denied request leaves audioFocusHeld false. Speech still proceeds, and the next
          // quiet-to-active transition asks again.
          final int focusType = alexaMode ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
              : AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;

          final int focusRequestStatus =
              this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, focusType);
          if (focusRequestStatus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            this.audioFocusHeld = true;
          }
        }
      }
    } else if ((this.state == PlaybackState2.Pending || this.state == PlaybackState2.Speaking) &&
        (newState == PlaybackState2.Idle || newState == PlaybackState2.Mute)) {
      this.stoppedBroadcastPending = false;
      broadcast = new Intent("com.amazon.logan.api.ACTION_SPEECH_STOPPED");
      // Focus is released by message 4 only if, after 2 s, the queue is empty and the state is
      // still Idle or Mute. Paused therefore keeps focus.
      this.handler.sendEmptyMessageDelayed(4,
          SpeechManager.stopBroadcastDelayMillis);
      // Note: audio focus is abandoned in the handler, once enough time has
      // passed after stopping speech.
    }

    if (null != broadcast) {
      this.accessibilityService.sendBroadcast(broadcast);
    }

    // Listeners run after the new state is stored, on the calling thread, usually with the manager
    // lock held.
    this.state = newState;
    for (final SpeechManager.StateListener callback : stateListeners) {
      callback.onStateChanged(this.state);
    }
  }

  @AnyThread
  @NonNull
  public Collection<Voice> getAllVoices() {
    return this.voices.values();
  }

  @AnyThread
  @NonNull
  public Context getContext() {
    return this.accessibilityService;
  }

  @AnyThread
  @Nullable
  public synchronized Utterance getCurrentUtterance() {
    return this.currentUtterance;
  }

  @AnyThread
  @Nullable
  public synchronized CharSequence getCurrentUtteranceText() {
    if (null != this.currentUtterance) {
      return this.currentUtterance.getText();
    }
    return null;
  }

  @AnyThread
  @Nullable
  public SpeechEngine getDefaultSpeechEngine() {
    return this.engines.get("default");
  }

  @AnyThread
  @Nullable
  public String getDefaultTtsPackageName() {
    SpeechEngine defaultEngine = engines.get(DEFAULT_ENGINE_NAME);
    return defaultEngine != null ? defaultEngine.getEngineId() : null;
  }

  @AnyThread
  @Nullable
  public Locale getDefaultTtsVoiceLocale() {
    SpeechEngine defaultEngine = engines.get(DEFAULT_ENGINE_NAME);
    return defaultEngine != null ? defaultEngine.getLocale() : null;
  }

  @AnyThread
  @Nullable
  public String getDefaultTtsVoiceName() {
    SpeechEngine defaultEngine = engines.get(DEFAULT_ENGINE_NAME);
    return defaultEngine != null ? defaultEngine.getVoiceName() : null;
  }

  @AnyThread
  public synchronized int getPendingUtterances() {
    return this.utteranceQueue.size();
  }

  @AnyThread
  public synchronized PunctuationProcessor getPunctuationProcessor() {
    return this.punctuationProcessor;
  }

  @AnyThread
  @Nullable
  public synchronized Voice getVoice(String voiceName) {
    return this.voices.get(voiceName);
  }

  // Interrupts the current utterance.
  public final void interruptCurrentUtterance(int behavior, Utterance.Source newSource) {
    if (null != this.currentUtterance && this.currentUtterance.isInterruptibleBy(newSource)) {
      if (!this.isMuted()) {
        // Idle is set first so the stop-side broadcast and the delayed focus release fire.
        // Behavior bit 2 then overrides the state to Paused.
        this.setState(PlaybackState2.Idle);
      }

      this.currentUtterance.setIsEndUtterance(false);
      this.currentUtterance.setResumable(false);
      // Bit 1 marks the end utterance, so notifyUtteranceDone later calls onStopped rather than
      // onFinished.
      if ((behavior & 1) != 0) {
        this.currentUtterance.setIsEndUtterance(true);
      }
      if ((behavior & 2) != 0) {
        this.currentUtterance.setResumable(true);
        this.setState(PlaybackState2.Paused);
      }
      if (this.currentUtterance.getType() == 4) {
        if (this.state == PlaybackState2.Paused) {
          // A break whose end message is still pending is requeued with its full durationMs, not
          // the time left.
          if (this.handler.hasMessages(0)) {
            // Cancel the pending end of the break and requeue it to resume later
            this.handler.removeMessages(0);
            addToFrontOfSpeechQueue(this.currentUtterance);
          } else {
            notifyUtteranceDone(this.currentUtterance);
          }
        } else {
          notifyUtteranceDone(this.currentUtterance);
        }
      }

      if (debugLogging) {
        if ((SystemPropertyConfig.getSpeechLogLevel() & 2) != 0) {
          final Throwable throwable = new Exception();
          Log.getStackTraceString(throwable);
        }

        final int id = this.currentUtterance.id;
        Objects.toString(this.currentUtterance.getText());
      }
      if (null != this.engine) {
        this.engine.stop();
      }
    }
  }

  /**
   * Logan speech-specific message handler. Runs on the thread that created this manager.
   * @param msg message
   */
  @Override
  @WorkerThread
  public synchronized boolean handleMessage(@NonNull Message msg) {
    Deadline timer = null;
    if (SpeechManager.debugLogging) {
      timer = new Deadline();
    }

    switch (msg.what) {
    case 0:
    case 2:
      this.handleUtteranceCompleted(msg.arg1);
      return true;
    case 1:
      this.handleUtteranceStarted();
      return true;
    case 3:
      this.applyMute((Boolean) msg.obj);
      return true;
    case 4:
      if (this.utteranceQueue.isEmpty() &&
          ((this.state == PlaybackState2.Idle || this.state == PlaybackState2.Mute))) {
        this.audioManager.abandonAudioFocus(this);
        this.audioFocusHeld = false;
        this.handler.removeMessages(4);
      }
      break;
    default:
    }
    if (SpeechManager.debugLogging) {
      timer.check();
    }

    return false;
  }

  public final void setMinimumStreamVolume(double percentage, int currentVolume) {
    // Stream 3 is STREAM_MUSIC. The volume only rises: max 15 at 0.35 gives 5 after truncation, so
    // 4 becomes 5 and 7 stays 7.
    int volumeThreshold = (int) ((double) this.audioManager.getStreamMaxVolume(3) * percentage);
    if (currentVolume < volumeThreshold) {
      Log.i("LoganSpeechManager",
          "Updating device volume stream level to " + volumeThreshold + ". Initial level = " +
              currentVolume);
      this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeThreshold, 0);
    }
  }

  /**
   * Initializes the speech engine properly.
   */
  @WorkerThread
  public boolean init(@NonNull SpeechEngine engine) {
    // The punctuation processor is registered first, so it runs before processors added later,
    // such as the repeat filter.
    engine.setCallback(this);
    engines.put(DEFAULT_ENGINE_NAME, engine);
    Voice defaultVoice = engine.getVoice(DEFAULT_VOICE_NAME);
    voices.put(DEFAULT_VOICE_NAME, defaultVoice);
    this.punctuationProcessor = new PunctuationProcessor(this);
    this.addUtteranceProcessor(this.punctuationProcessor);
    return true;
  }

  @AnyThread
  public synchronized boolean isAlexaSpeaking() {
    return alexaSpeaking;
  }

  @AnyThread
  public synchronized boolean isMuted() {
    return state == PlaybackState2.Mute;
  }

  @AnyThread
  public synchronized boolean isPaused() {
    return state == PlaybackState2.Paused;
  }

  @AnyThread
  public synchronized boolean isSpeaking() {
    return state == PlaybackState2.Speaking || state == PlaybackState2.Pending;
  }

  public final void saveSpeechVolume(int newVolume) {
    PreferenceSettings prefs = owner.preferences;
    float currentVolume = prefs.getInt("pref_speech_volume",
        ReadingSpeedDefaults.speechVolumeDefault) * 1.0F / 100.0F;
    final float newVolumeFloat = newVolume * 1.0F / 100.0F;

    // Compared as fractions. Nothing is written when the stored percentage already matches, e.g.
    // stored 80 and new 80.
    if (currentVolume != newVolumeFloat) {
      Log.i("LoganSpeechManager",
          "Updating VoiceView speech volume from " + currentVolume + " to " + newVolumeFloat);
      prefs.putInt("pref_speech_volume", newVolume);
    }
  }

  @AnyThread
  public synchronized void loadSettingsFromPreferences(@NonNull PreferenceSettings prefs) {
    Voice engine = this.voices.get("default");
    Voice charpUpper = this.voices.get("charp_upper");
    Voice charpLower = this.voices.get("charp_lower");

    // Raise the pitch of the voice used for capital letters.
    if (null != charpUpper) {
      charpUpper.setPitch(12.5F);
    }

    final int readingSpeed = prefs.getInt("pref_reading_speed", 100);

    // Percent to engine rate: 100 gives 1.0, 150 gives 1.5.
    final float engineRate = readingSpeed * 1.0F / 100.0F;

    final int speechVolume = prefs.getInt("pref_speech_volume",
        ReadingSpeedDefaults.speechVolumeDefault);

    final float engineVolume = speechVolume * 1.0F / 100.0F;

    if (null != engine) {
      engine.setRate(engineRate);
      engine.setVolume(engineVolume);
    }

    if (null != charpUpper) {
      charpUpper.setRate(engineRate);
      charpUpper.setVolume(engineVolume);
    }

    if (null != charpLower) {
      charpLower.setRate(engineRate);
      charpLower.setVolume(engineVolume);
    }

    // Forces the next utterance to push the new settings to the engine.
    currentVoice = null;
  }

  /**
   * mutes or unmutes speech
   */
  @AnyThread
  public synchronized void mute(boolean enabled) {
    // Off the owning thread, the mute is posted as message 3 with the Boolean boxed in obj.
    // handleMessage unboxes it.
    if (Thread.currentThread().getId() != this.threadId) {
      final Message msg = handler.obtainMessage(3);
      msg.obj = enabled;
      handler.sendMessage(msg);
    } else {
      applyMute(enabled);
    }
  }

  @Override
  @AnyThread
  public synchronized void onAudioFocusChange(int focusChange) {
    // -1, -2 and -3 are the loss, transient loss and duck codes, 1 is a gain. Loss only clears the
    // flag; speech is not stopped here.
    switch (focusChange) {
    case -3:
    case -2:
    case -1:
      this.audioFocusHeld = false;
      break;
    case 1:
      this.audioFocusHeld = true;
      break;
    default:
    }
  }

  @Override
  @AnyThread
  public synchronized void onMark(int utteranceId, int position, int endOfWord) {
    // Marks for utterances other than the current one are ignored.
    if (this.currentUtterance.id == utteranceId) {
      if (SpeechManager.debugLogging) {
        SystemPropertyConfig.getSpeechLogLevel();
      }
      this.currentUtterance.queuePosition = position;
    }
  }

  @AnyThread
  public synchronized void pauseSpeech(Utterance.Source source) {
    if (this.isSpeaking()) {
      // Behavior 2 makes the utterance resumable and moves to Paused.
      this.interruptCurrentUtterance(2, source);
      if (SpeechManager.debugLogging) {
        SystemPropertyConfig.getSpeechLogLevel();
      }
    }
  }

  @AnyThread
  public synchronized void registerSentUtteranceListener(SpeechManager.SentUtteranceListener listener) {
  }

  @AnyThread
  public synchronized int remove(Utterance.Source source) {
    int utterancesRemoved = 0;
    final Iterator<Utterance> iter = this.utteranceQueue.iterator();

    while (iter.hasNext()) {
      final Utterance utterance = iter.next();
      // Only exact source matches are removed, not child sources. Listeners are notified before
      // removal.
      if (!utterance.isInterruptibleBy(source)) {
        continue;
      }

      final Utterance.Source utteranceSource;
      synchronized (utterance) {
        utteranceSource = utterance.source;
      }
      if (utteranceSource != source) {
        // Here we only remove utterances that match the exact source and not
        // child sources
        continue;
      }

      SpeechManager.notifyUtteranceDone(utterance);
      iter.remove();
      ++utterancesRemoved;
    }
    return utterancesRemoved;
  }

  @AnyThread
  public synchronized void removeStateChangedCallback(SpeechManager.StateListener listener) {
    stateListeners.remove(listener);
  }

  @AnyThread
  public void removeUtteranceProcessor(@NonNull Utterance.UtteranceConsumer processor) {
    utteranceProcessors.remove(processor);
  }

  @AnyThread
  public synchronized void reset() {
    punctuationProcessor.loadMappings();
    for (final SpeechEngine e : engines.values()) {
      e.reset();
    }
  }

  @AnyThread
  public synchronized void resetActiveSource() {
    final SpeechPriorityGate gate = this.activeSourceGuard;
    synchronized (gate) {
      gate.currentPriority = Utterance.Source.Default;
      gate.handler.removeCallbacks(gate.timeoutTask);
      gate.pending = false;
    }
  }

  @AnyThread
  public synchronized boolean resumeSpeech() {
    if (SpeechManager.debugLogging) {
      SystemPropertyConfig.getSpeechLogLevel();
    }
    return this.speak();
  }

  @AnyThread
  public synchronized void setActiveSource(Utterance.Source source, long utteranceTimeout) {
    final SpeechPriorityGate gate = this.activeSourceGuard;
    // Re-setting the active source returns early, so its timeout is not restarted.
    if (source == gate.currentPriority) {
      // The source is already active; ignore the request
      return;
    }
    synchronized (gate) {
      gate.currentPriority = source;
      gate.timeoutMillis = utteranceTimeout;
      gate.handler.removeCallbacks(gate.timeoutTask);
      // A timeout of zero or less leaves the source active until it is reset or replaced.
      if (utteranceTimeout > 0L) {
        gate.handler.postDelayed(gate.timeoutTask, utteranceTimeout);
        gate.pending = true;
      } else {
        gate.pending = false;
      }
    }

    // Stopping as the new source clears speech it is allowed to interrupt.
    stop(source);
  }

  @AnyThread
  public synchronized void setAlexaSpeaking(boolean alexaSpeaking) {
    this.alexaSpeaking = alexaSpeaking;
    if (alexaSpeaking) {
      // Setting the flag true mutes; setting it false does not unmute.
      mute(true);
    }
  }

  @AnyThread
  public synchronized void setCurrentUtteranceText(String str) {
    if (null != this.currentUtterance) {
      // Mark offsets referred to the old text, so the resume position is cleared.
      this.currentUtterance.setText(str);
      if (null != this.currentUtterance) {
        this.currentUtterance.queuePosition = -1;
      }
    }
  }

  @AnyThread
  public void setIdentifyCapsMode(int mode) {
    // Values outside 0 to 2 are ignored.
    if (mode >= 0 && mode <= 2) {
      this.punctuationProcessor.capitalMode = mode;
    }
  }

  /**
   * Shuts down the speech engine. Subsequent calls to the Speech Manager
   * will not work.
   */
  @AnyThread
  public synchronized void shutdown() {
    // Clear existing handler commands.
    handler.removeMessages(0);
    // Message 4 is removed below only when focus is held.
    handler.removeMessages(1);
    handler.removeMessages(2);
    handler.removeMessages(3);

    if (this.audioFocusHeld) { // Clean up the audio focus if needed
      audioManager.abandonAudioFocus(this);
      this.audioFocusHeld = false;
      handler.removeMessages(4); // no need for the pending audio focus release
    }

    // Pairs a STARTED broadcast that never got its STOPPED.
    if (this.stoppedBroadcastPending) {
      accessibilityService.sendBroadcast(
          new Intent("com.amazon.logan.api.ACTION_SPEECH_STOPPED"));
      this.stoppedBroadcastPending = false;
    }

    for (SpeechEngine engine : engines.values()) {
      engine.shutdown();
    }

    // Engines are cleared but voices stay in the map.
    engines.clear();
  }

  /**
   * Speaks the current speech queue.
   */
  @AnyThread
  public boolean speak() {
    return this.speak(Utterance.Source.Default);
  }

  /**
   * Adds a phrase to the speech queue and speaks it.
   * @param interruptibility the policy by which this speech should be stopped
   * @param text the text to add
   * @return true if speech was successful
   */
  public boolean speak(@NonNull Utterance.Interruptibility interruptibility,
      @NonNull CharSequence text) {
    Utterance utterance = new Utterance(text);
    utterance.setInterruptibility(interruptibility);
    addUtterance(utterance);
    return speak();
  }

  @AnyThread
  public synchronized boolean speak(Utterance.Source source) {
    if (!activeSourceGuard.isAllowed(source)) {
      return false;
    }

    if (this.utteranceQueue.isEmpty()) {
      return false;
    }

    // Runs first so a stuck Pending state does not block this call.
    this.checkPendingTimeout();

    // Returns false while already active or muted; queued utterances play as completions advance.
    // From Paused this plays the requeued remainder.
    if (this.state != PlaybackState2.Speaking && this.state != PlaybackState2.Pending
        && this.state != PlaybackState2.Mute) {
      this.speakNextUtterance();
      return true;
    }

    return false;
  }

  /**
   * Adds a phrase to the speech queue and speaks it.
   * @return true if speech was successful
   */
  public boolean speak(@NonNull CharSequence msg) {
    return speak(Utterance.Interruptibility.ALWAYS_INTERRUPTIBLE, msg);
  }

  /**
   * Adds a phrase to the speech queue and speaks it with options indicating how interruptable this
   * speech is.
   * @param isInterruptible indicates whether this speech is allowed to be stopped by any action
   * @return true if speech was successful
   */
  public boolean speak(boolean isInterruptible, String message) {
    // false maps to INTERRUPTIBLE_BY_USER.
    Utterance.Interruptibility interruptibility =
        isInterruptible ?
            Utterance.Interruptibility.ALWAYS_INTERRUPTIBLE :
            Utterance.Interruptibility.INTERRUPTIBLE_BY_USER;
    return speak(interruptibility, message);
  }

  @Override
  @AnyThread
  public synchronized void speechStopped() {
    this.setState(PlaybackState2.Idle);
  }

  @AnyThread
  public synchronized void stop() {
    this.stop(Utterance.Source.Default);
  }

  @AnyThread
  public synchronized void stop(Utterance.Source source) {
    if (!activeSourceGuard.isAllowed(source)) {
      return;
    }

    // The break-end message is cancelled first so a running break cannot complete into the next
    // utterance after the stop.
    handler.removeMessages(0); // Cancel any pending end of a break utterance
    checkPendingTimeout();

    this.interruptCurrentUtterance(1, source);
    final LinkedList<Utterance> items = utteranceQueue;
    // Index-based removal with i and size adjusted together. Removed utterances get onStopped
    // directly, whatever their flags.
    for (int i = 0, size = items.size(); i < size; ++i) {
      Utterance u = items.get(i);
      if (!u.isInterruptibleBy(source)) {
        continue;
      }
      if (SpeechManager.debugLogging) {
        Objects.toString(u.getText());
      }

      final Utterance.Listener listener;
      synchronized (u) {
        listener = u.listener;
      }
      if (null != listener) {
        u.getText().toString();
        listener.onStopped();
      }

      items.remove(i);
      --i;
      --size;
    }

    // Whatever survives is not interruptible by this source and starts playing at once, unless
    // muted or the current utterance is still active.
    if (items.size() > 0 && this.state != PlaybackState2.Mute
        && this.state != PlaybackState2.Speaking && this.state != PlaybackState2.Pending) {
      this.speakNextUtterance();
    }
  }

  @AnyThread
  public synchronized void unregisterSentUtteranceListener(SpeechManager.SentUtteranceListener listener) {
  }

  @SuppressLint("WrongThread")
  @Override
  @AnyThread
  public synchronized void utteranceCompleted(int utteranceId) {
    // Engine callbacks may arrive on another thread. They are re-posted so queue and state changes
    // happen on the manager's own thread.
    if (Thread.currentThread().getId() != this.threadId) {
      final Message msg = handler.obtainMessage(2);
      msg.arg1 = utteranceId;
      handler.sendMessage(msg);
      return;
    }
    handleUtteranceCompleted(utteranceId);
  }

  @SuppressLint("WrongThread")
  @Override
  @AnyThread
  public synchronized void utteranceStarted(int utteranceId) {
    if (Thread.currentThread().getId() != this.threadId) {
      final Message msg = handler.obtainMessage(1);
      msg.arg1 = utteranceId;
      handler.sendMessage(msg);
      return;
    }
    handleUtteranceStarted();
  }

  /**
   * Updates device's stream volume to ensure that VoiceView is speaking at a reasonable level
   * over the connected audio device.
   */
  @AnyThread
  public synchronized void verifyTVTouchAudioVolume() {

    // Isolate behavior to make sure it only applies to Fire TV devices.
    if (!SystemUtils.isFireTVVariant()) {
      return;
    }

    // Query current volume value.
    int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    final AudioDeviceInfo[] audioDeviceInfos = audioManager.getDevices(
        AudioManager.GET_DEVICES_ALL);

    // The first matching device in getDevices order decides. Bluetooth gets a 75% floor and speech
    // volume 100, wired 25% and 60.
    for (AudioDeviceInfo audioDeviceInfo : audioDeviceInfos) {
      if (bluetoothDeviceTypes.contains(audioDeviceInfo.getType())) {
        setMinimumStreamVolume(.75d, currentVolume);
        saveSpeechVolume(100);
        return;
      } else if (wiredHeadsetDeviceTypes.contains(audioDeviceInfo.getType())) {
        setMinimumStreamVolume(.25d, currentVolume);
        saveSpeechVolume(60);
        return;
      }
    }

    // No bluetooth or wired device found; use the default levels.
    setMinimumStreamVolume(.35d, currentVolume);
    saveSpeechVolume(80);
  }

  /**
   * contains() on these boxed lists matches an int type through Integer equality.
   */
  public static final List<Integer> wiredHeadsetDeviceTypes = Arrays.asList(
      AudioDeviceInfo.TYPE_WIRED_HEADSET,
      AudioDeviceInfo.TYPE_WIRED_HEADPHONES
  );

  public static final List<Integer> bluetoothDeviceTypes = Arrays.asList(
      AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
      AudioDeviceInfo.TYPE_BLUETOOTH_SCO
  );
}
