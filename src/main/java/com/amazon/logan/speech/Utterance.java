package com.amazon.logan.speech;

import android.text.TextUtils;

import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.dialogs.BuildUtils;
import app.accessibility3.ComponentSupplier;
import accessibility3.ResultMapper;

import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collector;

/**
 * Represents a single utterance to be spoken by the TTS engine.
 */
@SuppressWarnings("WeakerAccess")
public final class Utterance {

  /**
   * Creation traces are captured only when this is true, because building a Throwable records a
   * full stack trace.
   */
  public static final boolean DEBUG = BuildUtils.isDevBuild;

  /**
   * Shared by every utterance in the process; incrementAndGet makes the first id 1, and ids wrap
   * to negative values after Integer.MAX_VALUE.
   */
  public static final AtomicInteger idCounter = new AtomicInteger(0);

  /**
   * Interface for consumers of utterances.
   */
  @FunctionalInterface
  public interface UtteranceConsumer {
    void onUtterance(@NonNull Utterance utterance);
  }

  /**
   * Mapped onto INTERRUPTIBLE_FLAG and INTERRUPTIBLE_BY_USER_FLAG by setInterruptibility.
   */
  public enum Interruptibility {
    /**
     * The utterance can be interrupted by any source.
     */
    ALWAYS_INTERRUPTIBLE,
    /**
     * The utterance can never be interrupted.
     */
    NEVER_INTERRUPTIBLE,
    /**
     * The utterance can only be interrupted by the {@link Utterance.Source#UserInteraction} source.
     */
    INTERRUPTIBLE_BY_USER,
  }

  /**
   * Flag indicating that the utterance can be interrupted by any source.
   */
  private static final int INTERRUPTIBLE_FLAG = 0x01;
  /**
   * Flag indicating that the utterance can only be interrupted by user interaction.
   * It takes precedence over {@link #INTERRUPTIBLE_FLAG}.
   */
  private static final int INTERRUPTIBLE_BY_USER_FLAG = 0x20;
  /**
   * Flag indicating that the utterance was ended early, so its listener gets onStopped.
   */
  private static final int IGNORABLE_FLAG = 0x04;
  /**
   * Flag indicating that the utterance has been marked done: a single character is spoken
   * without its letter name.
   */
  private static final int DONE_FLAG = 0x08;
  /**
   * Flag indicating that the utterance is paused and resumable.
   */
  private static final int MUTED_FLAG = 0x10;
  /**
   * Flag indicating that the utterance interrupts the queue.
   */
  private static final int INTERRUPTS_QUEUE_FLAG = 0x02;

  /**
   * Type of an utterance that carries text to be spoken.
   */
  private static final int TYPE_SPEECH = 0x01;

  /**
   * Type of an utterance that is a pause; see {@link #pause(long)}.
   */
  private static final int TYPE_PAUSE = 0x04;

  /**
   * A debug stack trace created at the time this utterance was created.
   */
  public final @Nullable Throwable creationTrace;

  /**
   * Progress listener for this utterance.
   */
  @GuardedBy("this")
  public @Nullable
  Listener listener;

  /**
   * Pause duration in ms.
   */
  @GuardedBy("this")
  public long durationMs;

  /**
   * Set of flags indicating special properties of this utterance. A newly created utterance
   * is interruptible.
   */
  @GuardedBy("this")
  public int flags = INTERRUPTIBLE_FLAG;

  /**
   * Unique id of this utterance.
   */
  public final int id = idCounter.incrementAndGet();

  /**
   * Time this utterance was queued, or -1 if unset.
   */
  public long enqueueTime = -1L;

  /**
   * Where this utterance was added in the queue.
   */
  public int queuePosition = -1;

  /**
   * The voice that should be used to speak this utterance.
   */
  @GuardedBy("this")
  public @Nullable Voice voice;

  /**
   * The source of this utterance.
   */
  @GuardedBy("this")
  public @NonNull Source source;

  /**
   * The text to be spoken.
   */
  @GuardedBy("this")
  public @NonNull CharSequence text;

  /**
   * Type of utterance.
   */
  @GuardedBy("this")
  public int type;

  /**
   * Progress listener for an utterance.
   */
  public interface Listener {
    /**
     * Both callbacks default to no-ops, so a listener overrides only the events it needs.
     * SpeechManager calls onFinished when the utterance has been spoken to its end, and onStopped
     * when it was stopped or removed before its end.
     */
    default void onFinished() {};
    default void onStopped() {};
  }

  /**
   * Where the utterance came from.
   */
  public enum Source {
    Default,
    Notification,
    QuickSettings,
    UserInteraction,
  }

  public Utterance(@NonNull final int type, @NonNull final CharSequence text) {
    this(type, text, Source.Default);
  }

  /**
   * Text-only utterances are always TYPE_SPEECH from Source.Default.
   */
  public Utterance(
    @NonNull final CharSequence text) {
    this(TYPE_SPEECH, text, Source.Default);
  }

  public Utterance(@NonNull final int type,
                   @NonNull final CharSequence text,
                   @NonNull final Source source) {
    this.type = type;
    this.text = text;
    this.source = source;

    // The trace message escapes newlines so it stays on one line, e.g. text "Hi\nthere" is shown
    // as |Hi\nthere|.
    if (DEBUG) {
      String traceMessage = "Utterance #" + id + " creation";
      // Pauses carry empty text, so the trace labels them instead of printing it.
      if (TYPE_PAUSE == type) {
        traceMessage += " PAUSE";
      } else {
        traceMessage += (" text=|" + String.valueOf(text).replace("\n", "\\n") + "|");
      }
      creationTrace = new Throwable(traceMessage);
    } else {
      creationTrace = null;
    }
  }

  public static @NonNull String join(@NonNull final List<Utterance> list) {
    // StringJoiner::merge is called only if the stream is processed in parallel.
    return (String) list.stream().map(new ResultMapper(4))
      .collect(Collector.of(new ComponentSupplier(18), StringJoiner::add, StringJoiner::merge,
        new ResultMapper(5)));
  }

  /**
   * A pause is a TYPE_PAUSE utterance with empty text whose only payload is durationMs.
   */
  public static @NonNull Utterance pause(final long durationMs) {
    final Utterance u = new Utterance(TYPE_PAUSE, "");
    // Written under the lock because durationMs is guarded by this, even though u is not yet
    // visible to other threads.
    synchronized (u) { u.durationMs = durationMs; }
    return u;
  }

  public final synchronized @NonNull CharSequence getText() {
    return text;
  }

  public final synchronized @NonNull int getType() {
    return type;
  }

  /**
   * @return {@code true} iff this utterance can be interrupted by a new utterance from
   * {@code source}.
   */
  public final synchronized boolean isInterruptibleBy(final Utterance.Source source) {
    // The user-only bit is checked first and overrides INTERRUPTIBLE_FLAG. For example, flags 0x21
    // lets only UserInteraction interrupt. The nested synchronized blocks re-enter the lock this
    // method already holds.
    final boolean userOnly;
    synchronized (this) { userOnly = ((flags & INTERRUPTIBLE_BY_USER_FLAG) > 0); }
    if (userOnly) {
      // Only user interaction may interrupt.
      return (source == Source.UserInteraction);
    } else {
      // Check if the main interruptible flag is set
      synchronized (this) { return ((flags & INTERRUPTIBLE_FLAG) > 0); }
    }
  }

  /**
   * Sets the progress listener of this utterance.
   */
  public final synchronized void setListener(final Listener listener) {
    this.listener = listener;
  }

  /**
   * Sets or clears the end-utterance flag.
   */
  public final synchronized void setIsEndUtterance(final boolean interruptible) {
    // Only IGNORABLE_FLAG changes; every other bit is kept.
    if (interruptible) {
      flags |= IGNORABLE_FLAG;
    } else {
      flags &= ~IGNORABLE_FLAG;
    }
  }

  /**
   * ALWAYS and NEVER both clear the user-only bit. INTERRUPTIBLE_BY_USER leaves INTERRUPTIBLE_FLAG
   * as it was and relies on the user-only bit taking precedence. A null argument throws
   * NullPointerException from the switch.
   */
  public final synchronized void setInterruptibility(@NonNull final Interruptibility i) {
    switch (i) {
      case ALWAYS_INTERRUPTIBLE:
        flags |= INTERRUPTIBLE_FLAG;
        flags &= ~INTERRUPTIBLE_BY_USER_FLAG;
        break;
      case NEVER_INTERRUPTIBLE:
        flags &= ~INTERRUPTIBLE_FLAG;
        flags &= ~INTERRUPTIBLE_BY_USER_FLAG;
        break;
      case INTERRUPTIBLE_BY_USER:
        flags |= INTERRUPTIBLE_BY_USER_FLAG;
        break;
    }
  }

  /**
   * Sets whether the utterance can be interrupted by another new utterance.
   * @param interruptible  Whether the utterance can be interrupted by other utterances.
   */
  public final synchronized void setInterruptible(final boolean interruptible) {
    // Either branch also clears the user-only restriction.
    setInterruptibility(interruptible
      ? Interruptibility.ALWAYS_INTERRUPTIBLE : Interruptibility.NEVER_INTERRUPTIBLE);
  }

  /**
   * Marks this utterance as done.
   */
  public final synchronized void markDone() {
    flags |= DONE_FLAG;
  }

  /**
   * Sets or clears the interrupts-queue flag.
   */
  public final synchronized void setInterruptsQueue(final boolean interrupts) {
    if (interrupts) {
      flags |= INTERRUPTS_QUEUE_FLAG;
    } else {
      flags &= ~INTERRUPTS_QUEUE_FLAG;
    }
  }

  /**
   * Sets or clears the resumable flag.
   * @param muted  Whether the utterance is paused and resumable.
   */
  public final synchronized void setResumable(final boolean muted) {
    if (muted) {
      flags |= MUTED_FLAG;
    } else {
      flags &= ~MUTED_FLAG;
    }
  }

  /**
   * Sets the text of the utterance.
   * @param text  The new text to use when speaking.
   */
  public final synchronized void setText(@NonNull final CharSequence text) { this.text = text; }

  @Override
  public final @NonNull String toString() {
    // Each guarded field is read under the lock, but in separate blocks, so the values may come
    // from different moments.
    final int currentFlags;
    synchronized (this) { currentFlags = flags; }
    final Source currentSource;
    synchronized (this) { currentSource = source; }
    final Voice currentVoice;
    synchronized (this) { currentVoice = voice; }
    // "" when interruptible, "+" when only user interaction may interrupt, "*" otherwise.
    return super.toString() + "[type="
      + android.support.v7.widget.IntConstants.utteranceTypeName(getType())
      + ((currentFlags & INTERRUPTIBLE_BY_USER_FLAG) > 0 ? "+"
        : ((currentFlags & INTERRUPTIBLE_FLAG) > 0 ? "" : "*"))
      + " id=" + id
      + (Source.Default == currentSource ? "" : " source=" + currentSource)
      + (currentVoice != null ? " voice=" + currentVoice : "")
      + (!TextUtils.isEmpty(getText()) ? " text=" + getText() : "")
      + ']';
  }
}
